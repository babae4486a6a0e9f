package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's SoundListener, which is the phone's own API and is served by no
 * registry: told when a Sound changes state.
 */
public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
