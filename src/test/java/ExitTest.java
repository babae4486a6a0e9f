import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Leaving the game from the menu, and the settings it keeps for the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
	@Test
	public void j07_exitAsksThenEndsTheSuite() {
		Phone.toMenu(2);
		Phone.keys(-4, -5);
		Phone.serially(() -> {
			// These are the values j19 expects to find saved, set between frames so no frame
			// overwrites them half-way.
			Phone.game().maxlevel = 4;
			Phone.game().hiscore = 12345;
		});
		Phone.key(-7);
		assertEquals(Arrays.asList("Spiel beenden?", "rect", "Ja", "Nein"), Phone.screen());
		// The right soft key answers the question with no: the menu is back on the sound entry,
		// which now reads off.
		Phone.key(-7);
		assertEquals("Ton Aus", Phone.screen().get(1));
		Phone.key(-7);
		// Only pressed, never released and no frames awaited, because this key confirms the exit
		// and the suite ends under it.
		Phone.press(-6);
		Phone.waitFor("the suite to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5000);
	}

	@Test
	public void j19_settingsAreSavedInOrderAndReadAtTheNextStart() throws Exception {
		// Opened with false, so the store must already exist; the exit in j07 wrote it.
		RecordStore store = RecordStore.openRecordStore("SR", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// sound off, Deutsch, level 4 unlocked, best 12345
		int[] saved = new int[4];
		for (int i = 0; i < 4; i++) {
			saved[i] = record.readInt();
		}
		assertArrayEquals(new int[] {0, 2, 4, 12345}, saved);
		GameState next = new GameState(Phone.midlet);
		// loadSettings is reached by reflection on a fresh GameState, which must come back with
		// exactly the values j07 saved.
		Phone.call(next, "loadSettings", new Class<?>[0]);
		assertEquals(0, next.IsSound);
		assertEquals(2, Phone.get(next, "languageIndex"));
		assertEquals(4, next.maxlevel);
		assertEquals(12345, next.hiscore);
	}
}
