/*
 * Checks that the sound setting on the menu stops and restarts the tunes, and what SoundPlayer
 * does with the sound queued in pendingSound. Tunes are counted through the "play n" lines that
 * Phone collects from the game's output. Each Sound reports its tune's end to its listener after
 * Sound.TUNE_LENGTH ms, and that end is what advances the music chain that j04a checks.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The sound setting on the menu and what SoundPlayer does with the sounds the game queues.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	@BeforeClass
	public static void toMenu() {
		Phone.toMenu(0);
	}

	private static SoundPlayer sound() {
		return (SoundPlayer) Phone.get("soundPlayer");
	}

	@Test
	public void j04_soundEntryTurnsTheSoundsOffAndOn() {
		// Right moves to the sound entry and select toggles it off.
		Phone.keys(-4, -5);
		assertEquals("Sound Off", Phone.screen().get(1));
		final int played = Phone.plays().size();
		Phone.play(1);
		// Five frames into level 1 with the sound off add no play lines.
		Phone.frames(5);
		assertEquals(played, Phone.plays().size());
		Phone.menu();
		// Back on the menu, the same two keys turn the sound on again.
		Phone.keys(-4, -5);
		assertEquals("Sound  On", Phone.screen().get(1));
		Phone.play(1);
		Phone.waitFor("the intro tune", () -> Phone.plays().size() == played + 1, 2000);
		assertEquals("play 0", Phone.plays().get(played));
	}

	@Test
	public void j04a_playMusicChainsOneEightNineOne() {
		final int played = Phone.plays().size();
		Phone.serially(() -> {
			// Tune 1 is queued and played. Each next tune starts only when the previous one ends,
			// so four tunes need about four tune lengths, which is why the wait is 6000 ms.
			sound().pendingSound = 1;
			sound().playPending();
		});
		Phone.waitFor("four tunes", () -> Phone.plays().size() >= played + 4, 6000);
		assertEquals(Arrays.asList("play 1", "play 8", "play 9", "play 1"), Phone.plays().subList(played, played + 4));
	}

	@Test
	public void j04b_soundQueuedWhileSoundIsOffIsDropped() {
		Phone.serially(() -> {
			Phone.game().IsSound = 0;
			// Tune 5 is queued while the sound is off. Turning it on later never plays it, so the
			// queued sound was dropped and not kept.
			sound().pendingSound = 5;
			sound().playPending();
		});
		Phone.frames(3);
		Phone.serially(() -> Phone.game().IsSound = 1);
		Phone.frames(3);
		assertFalse(Phone.plays().contains("play 5"));
	}
}
