import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start, the language list and the menu screens, in the order a user meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void j01_logoThenLanguageList() {
		// The time is taken before start so that the logo's on-screen time can be checked below.
		long started = System.currentTimeMillis();
		Phone.start();
		Phone.waitFor("the game screen", () -> Phone.game() != null, 5000);
		// Status -3 is the logo.
		assertEquals(-3, Phone.game().game_status);
		final int[] pixel = new int[1];
		Phone.serially(() -> {
			Image screen = Image.createImage(128, 128);
			// The frame is painted into an offscreen 128x128 image so that a pixel of the logo can
			// be read back.
			Phone.game().paint(screen.getGraphics());
			// the centre of the logo
			screen.getRGB(pixel, 0, 1, 64, 57, 1, 1);
		});
		assertEquals(0xE6A028, pixel[0] & 0xFFFFFF);
		Phone.waitFor("the language list", () -> Phone.game().game_status == -2, 5000);
		// The language list (status -2) comes only after the logo has shown for at least 1100 ms.
		assertTrue(System.currentTimeMillis() - started >= 1100);
		assertArrayEquals(new String[] {"English", "Français", "Deutsch", "Italiano", "Español"},
				(String[]) Phone.get("menuItems"));
	}

	@Test
	public void j02_languagePickedLoadsItsTextsAndImages() {
		// Index 2 is Deutsch, two down-steps from English.
		Phone.toMenu(2);
		assertEquals(103, Phone.get("loadImageCounter"));
		for (Object sprite : (Object[]) Phone.get("sprites")) {
			assertNotNull(sprite);
		}
		// The menu draws the best score, the current entry, the soft-key bar's rectangle and the
		// exit label.
		assertEquals(Arrays.asList("0", "Start", "rect", "Ende"), Phone.screen());
	}

	@Test
	public void j03_menuCyclesItsEntriesAndShowsTheBest() {
		// The best is set between frames so the sound entry shows it.
		Phone.serially(() -> Phone.game().hiscore = 4321);
		Phone.key(-4);
		assertEquals(Arrays.asList("4321", "Ton  An", "rect", "Ende"), Phone.screen());
		// no level is unlocked yet, so Level is skipped
		Phone.key(-4);
		assertEquals("Hilfe ", Phone.screen().get(1));
		// From Help, two more steps go through Info and wrap to Start, a cycle of four entries
		// while no level is unlocked.
		Phone.keys(-4, -4);
		assertEquals("Start", Phone.screen().get(1));
		Phone.key(-3);
		assertEquals("Info ", Phone.screen().get(1));
		// maxlevel 1 adds the Level entry, so three steps from Info reach it through Start and the
		// sound entry.
		Phone.serially(() -> Phone.game().maxlevel = 1);
		Phone.keys(-4, -4, -4);
		assertEquals("Level wählen", Phone.screen().get(1));
		// Left moves back to the sound entry, where j05 expects the menu to be.
		Phone.key(-3);
	}

	@Test
	public void j05_helpScrollsWithArrowsAndGoesBack() {
		// Two rights from the sound entry pass the Level entry and reach Help, and select opens
		// it.
		Phone.keys(-4, -4, -5);
		List<String> page = Phone.screen();
		assertEquals("Hilfe", page.get(0));
		String firstLine = page.get(1);
		// the soft-key bar and the down arrow, made of three rectangles
		assertEquals(4, page.stream().filter(s -> s.equals("rect")).count());
		Phone.key(-2);
		page = Phone.screen();
		assertFalse(page.contains(firstLine));
		// A page that can scroll both ways has the bar plus two arrows of three rectangles each:
		// 1+3+3 = 7.
		assertEquals(7, page.stream().filter(s -> s.equals("rect")).count());
		Phone.key(-1);
		assertEquals(firstLine, Phone.screen().get(1));
		// Back returns to the menu on the Help entry.
		Phone.key(-6);
		assertEquals("Hilfe ", Phone.screen().get(1));
		// a help text shorter than a page shows from its first line, with no arrows
		final String help = Phone.texts()[20];
		// The help text is swapped for one line and put back at the end, so later tests see the
		// real text.
		Phone.serially(() -> Phone.texts()[20] = "Kurz.");
		// Open the help and press down: a short text must not scroll.
		Phone.keys(-5, -2);
		// two paints in a row, and each draws the page
		Phone.serially(() -> {
			Graphics g = Image.createImage(128, 128).getGraphics();
			Phone.game().paint(g);
			Phone.game().paint(g);
		});
		// The page shows the one line, the bar, the back label and an empty right label.
		assertEquals(Arrays.asList("Hilfe", "Kurz.", "rect", "Zurück", ""), Phone.screen());
		Phone.key(-6);
		Phone.serially(() -> Phone.texts()[20] = help);
	}

	@Test
	public void j06_aboutShowsTheSuiteAndScrollsItsLastLine() {
		// One right from Help reaches Info, and select opens it.
		Phone.keys(-4, -5);
		// With positions, each text reads as its x and then the text, here x 6.
		List<String> page = Phone.screen(true);
		assertEquals("6 Jet Flyer ", page.get(1));
		assertEquals("6 Version 1.0.0 ", page.get(3));
		// the last line, below the page, is drawn twice side by side and moves each frame
		Phone.keys(-2, -2, -2, -2);
		String url = " www.example.com/games/jetflyer";
		page = Phone.screen(true);
		assertEquals(2, page.stream().filter(s -> s.endsWith(url)).count());
		// Two paints in a row differ because the last line moves each frame.
		assertNotEquals(page, Phone.screen(true));
		Phone.key(-6);
		assertEquals("Info ", Phone.screen().get(1));
	}

	@Test
	public void j15_levelChooserStartsTheChosenLevel() {
		Phone.serially(() -> Phone.game().maxlevel = 3);
		// Two lefts from Info go back past Help to the Level entry.
		Phone.keys(-3, -3);
		assertEquals("Level wählen", Phone.screen().get(1));
		Phone.key(-5);
		// The chooser opens on level 1, and right counts up to maxlevel and then wraps.
		assertEquals("Level 1", Phone.screen().get(1));
		Phone.keys(-4, -4);
		assertEquals("Level 3", Phone.screen().get(1));
		Phone.key(-4);
		assertEquals("Level 1", Phone.screen().get(1));
		// Left from level 1 wraps to level 3, and select starts it.
		Phone.keys(-3, -5);
		Phone.waitFor("level 3", () -> Phone.game().game_status == 3, 2000);
		assertEquals(3, Phone.game().level);
	}

	@Test
	public void j16_secretSequenceUnlocksLevel11AndRestartsOnAWrongKey() {
		Phone.menu();
		// A wrong key in the middle leaves maxlevel unchanged.
		Phone.keys('2', '4', '6', '3', '7', '1', '9');
		assertEquals(3, Phone.game().maxlevel);
		// a wrong key restarts the sequence even when it is the sequence's first key
		Phone.keys('2', '2', '4', '6', '3', '7', '9');
		assertEquals(3, Phone.game().maxlevel);
		// The whole sequence with no wrong key raises maxlevel to 11.
		Phone.keys('2', '4', '6', '3', '7', '9');
		assertEquals(11, Phone.game().maxlevel);
		// count2 is set to 2 before select opens the chooser; left from level 1 then wraps to the
		// new top, level 11.
		Phone.serially(() -> Phone.game().count2 = 2);
		Phone.keys(-5, -3);
		assertEquals("Level 11", Phone.screen().get(1));
	}

	@Test
	public void j20_releasingAnOlderKeyKeepsTheNewerOne() {
		Phone.press(-4);
		Phone.press(-3);
		// Releasing the older key keeps the newer one as lastKey, and releasing that one clears it
		// to 0.
		Phone.release(-4);
		Phone.frames(2);
		assertEquals(-3, Phone.get("lastKey"));
		Phone.release(-3);
		Phone.frames(2);
		assertEquals(0, Phone.get("lastKey"));
	}

	@Test
	public void j21_wrapTextBreaksAtDollarAndAtTheWidth() {
		Class<?>[] types = {String.class, int.class};
		// A '$' breaks the line even when the width has room.
		assertArrayEquals(new String[] {"ab", "cd"}, (String[]) Phone.call(Phone.game(), "wrapText", types, "ab$cd", 100));
		// The limit is the width of "aaa bbb" in the small plain system font.
		int width = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("aaa bbb");
		assertArrayEquals(new String[] {"aaa", "bbb ccc"},
				(String[]) Phone.call(Phone.game(), "wrapText", types, "aaa bbb ccc", width));
		// A '$' after bbb breaks there as well, giving three lines.
		assertArrayEquals(new String[] {"aaa", "bbb", "ccc"},
				(String[]) Phone.call(Phone.game(), "wrapText", types, "aaa bbb$ccc", width));
	}
}
