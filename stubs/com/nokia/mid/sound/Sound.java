package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which is the phone's own API and is served by no
 * registry. It plays no audio and does not decode the tune: after play() it waits the length of a
 * tune and then tells its listener, from another thread, that the tune has ended (event 1), unless
 * stop() or release() came first.
 */
public class Sound {
	/**
	 * How long the stand-in takes a tune to last, in ms.
	 */
	static final long TUNE_LENGTH = 1000L;

	private SoundListener listener;
	// Each play() and stop() starts a new turn; a tune's end is reported only in its own turn.
	private int turn = 0;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		stop();
	}

	public void setSoundListener(SoundListener soundListener) {
		listener = soundListener;
	}

	public void setGain(int gain) {
	}

	public void play(int loops) {
		final int playTurn;
		synchronized (this) {
			playTurn = ++turn;
		}
		new Thread() {
			public void run() {
				try {
					Thread.sleep(TUNE_LENGTH);
				} catch (InterruptedException e) {
					return;
				}
				SoundListener ended;
				synchronized (Sound.this) {
					if (turn != playTurn) {
						return;
					}
					ended = listener;
				}
				if (ended != null) {
					// event 1: the tune has ended
					ended.soundStateChanged(Sound.this, 1);
				}
			}
		}.start();
	}

	public synchronized void stop() {
		turn++;
	}

	public void release() {
		stop();
	}
}
