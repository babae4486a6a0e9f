/*
 * Plays short sound clips loaded from ten resources, and can loop clips 1, 8 and 9 in sequence. A
 * caller sets pendingSound and calls playPending, which stops any current sound and queues the
 * index; nothing sounds until play() runs. play() builds a Sound from the stored bytes and, for
 * indices 1, 8 and 9, registers this object as listener. When that listener callback reports event
 * 1, it queues the next clip of the loop. The owner's sound flag can cancel a queued request.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundPlayer implements SoundListener {
  private byte[][] soundData;
  private Sound sound = null;
  /**
   * Index that playPending copies into currentSound, so callers set it before calling playPending.
   */
  public int pendingSound = 0;
  private GameState state = null;
  private GameCanvas canvas = null;
  /**
   * -1 means no request is queued, and play() resets it to -1 once it has started a clip.
   */
  private int currentSound = -1;
  // Which step of the 1 -> 8 -> 9 -> 1 sound loop is playing (0 = none)
  private int chainState = 0;

  public SoundPlayer(GameState state) {
    this.soundData = new byte[10][];
    this.state = state;
  }

  public SoundPlayer(GameCanvas canvas) {
    this.soundData = new byte[10][];
    this.canvas = canvas;
  }

  // The owner's sound flag: GameState's IsSound or GameCanvas's sfxOn.
  private int soundSetting() {
    return this.state != null ? this.state.IsSound : this.canvas.sfxOn;
  }

  public final void playPending() {
    this.stopSound();
    this.currentSound = this.pendingSound;
  }

  public final void play() {
    // With sound turned off, a queued request is discarded rather than kept for later.
    if (this.soundSetting() == 0) {
      this.currentSound = -1;
    }

    if (this.currentSound != -1) {
      this.stopSound();
      int index = this.currentSound;

      try {
        if (this.soundData[index] != null) {
          this.sound = new Sound(this.soundData[index], 1);
          this.sound.init(this.soundData[index], 1);
        }

        // Only these three indices keep the loop going; any other index sets chainState to 0, so
        // the listener queues nothing after it.
        switch(index) {
        case 1:
          this.chainState = 1;
          this.sound.setSoundListener(this);
          break;
        case 8:
          this.chainState = 2;
          this.sound.setSoundListener(this);
          break;
        case 9:
          this.chainState = 3;
          this.sound.setSoundListener(this);
          break;
        default:
          this.chainState = 0;
        }

        this.sound.setGain(30);
        this.sound.play(1);
        System.out.println("play " + this.currentSound);
        this.currentSound = -1;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void stopSound() {
    // Clearing chainState ends any running loop, so a later callback queues no next clip.
    this.chainState = 0;

    try {
      if (this.sound != null) {
        this.sound.stop();
        this.sound.release();
        this.sound = null;
      }
    } catch (Exception e) {
    }
  }

  public final void loadSounds() {
    for(int i = 0; i < 10; ++i) {
      // The array index equals the number in the resource name, from /snd/0.ott to /snd/9.ott.
      this.soundData[i] = this.readResource("/snd/" + i + ".ott");
    }

  }

  private byte[] readResource(String path) {
    InputStream input = this.getClass().getResourceAsStream(path);
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    try {
      byte[] buffer = new byte[2048];

      int read;
      // Copies in 2048-byte chunks; if an IOException occurs, the bytes read so far are still
      // returned.
      while((read = input.read(buffer)) > 0) {
        output.write(buffer, 0, read);
      }

      input.close();
    } catch (IOException e) {
      System.out.println("LoadResources: " + e.getMessage());
    }

    return output.toByteArray();
  }

  public final void soundStateChanged(Sound changedSound, int event) {
    if (event == 1) {
      if (this.soundSetting() != 0) {
        // For example, chainState 2 (clip 8) queues clip 9, but it only sounds once play() is next
        // called.
        if (this.chainState == 1) {
          this.pendingSound = 8;
          this.playPending();
        } else if (this.chainState == 2) {
          this.pendingSound = 9;
          this.playPending();
        } else if (this.chainState == 3) {
          this.pendingSound = 1;
          this.playPending();
        }
      }

    }
  }
}
