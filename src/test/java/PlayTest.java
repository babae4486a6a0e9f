import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * A game from the menu: flying, what the map's tiles do, the stage clear, running out of energy,
 * pause, options and the high score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void toMenu() {
		Phone.toMenu(0);
	}

	@Test
	public void j08_newGameShowsTheIntroThenPlaysWithMusic() {
		// The menu opens on Start, so select begins a new game: status 3, the intro of level 1,
		// with three gold on the map.
		Phone.key(-5);
		Phone.waitFor("the intro", () -> Phone.game().game_status == 3, 2000);
		assertEquals(1, Phone.game().level);
		assertEquals(3, Phone.game().totalgold);
		// The game prints each tune as "play n" and Phone collects those lines; tune 0 plays
		// during the intro and tune 1 once play begins.
		Phone.waitFor("the intro tune", () -> Phone.plays().contains("play 0"), 2000);
		// The intro (status 3) is followed by the curtain (status 4) and then by play (status 0).
		Phone.waitFor("the curtain", () -> Phone.game().game_status == 4, 15000);
		Phone.waitFor("play", () -> Phone.game().game_status == 0, 10000);
		Phone.waitFor("the play music", () -> Phone.plays().contains("play 1"), 2000);
		assertTrue(Phone.screen().containsAll(Arrays.asList("Pause", "Options")));
	}

	@Test
	public void j09_thrustMovesTheShipAndScrollsThreeStarLayers() {
		Phone.emptyMapAt(5, 5);
		final int x = Phone.game().currentPosX;
		Phone.press(-4);
		// Thrust is held for 40 frames. Only the horizontal key is down, so momentY stays 0 while
		// momentX reaches 180.
		Phone.frames(40);
		Phone.release(-4);
		Phone.frames(2);
		assertEquals(180, Phone.game().momentX);
		assertEquals(0, Phone.game().momentY);
		assertNotEquals(x, Phone.game().currentPosX);
		Phone.serially(() -> {
			GameState g = Phone.game();
			// All three star layer offsets are zeroed so that, three frames later, they hold only
			// those frames' scroll and can be compared.
			g.bkl_x = 0;
			g.bkl_x2 = 0;
			g.bkl_x3 = 0;
		});
		Phone.frames(3);
		Phone.serially(() -> {
			GameState g = Phone.game();
			// 9, 13 and 18 px a frame at full speed: the nearer layers scroll faster
			assertTrue(g.bkl_x < 0);
			// A worked case: a first layer at -27 gives -27/9*13 = -39 for the second layer and
			// -54 for the third.
			assertEquals(g.bkl_x / 9 * 13, g.bkl_x2);
			assertEquals(g.bkl_x * 2, g.bkl_x3);
		});
	}

	@Test
	public void j09a_speedCapKeepsTheDirection() {
		Phone.emptyMapAt(5, 5);
		Phone.serially(() -> {
			// These values are put past the cap directly. Each component is clamped on its own
			// sign, so 150 becomes 127 and -150 becomes -128.
			Phone.game().momentX = 150;
			Phone.game().momentY = -150;
		});
		Phone.frames(2);
		assertEquals(127, Phone.game().momentX);
		assertEquals(-128, Phone.game().momentY);
	}

	@Test
	public void j09b_worldWrapsAtBothEdges() {
		Phone.emptyMapAt(5, 5);
		// Positions count 24 units to a tile, so the world's size in units is the map's tiles
		// times 24.
		final int width = Phone.mapWidth() * 24;
		final int height = (Integer) Phone.get("mapHeight") * 24;
		Phone.serially(() -> {
			Phone.game().currentPosX = 1;
			Phone.game().currentPosY = 1;
			// Starting 1 unit from the top-left corner and moving by -60 crosses zero, so the ship
			// must come out within 10 units of the far edges.
			Phone.game().momentX = -60;
			Phone.game().momentY = -60;
		});
		Phone.frames(2);
		assertTrue(Phone.game().currentPosX > width - 10);
		assertTrue(Phone.game().currentPosY > height - 10);
		Phone.serially(() -> {
			// The same check the other way: 1 unit short of the far edges, moving +60 lands near
			// zero.
			Phone.game().currentPosX = width - 1;
			Phone.game().currentPosY = height - 1;
			Phone.game().momentX = 60;
			Phone.game().momentY = 60;
		});
		Phone.frames(2);
		assertTrue(Phone.game().currentPosX < 10);
		assertTrue(Phone.game().currentPosY < 10);
	}

	@Test
	public void j09c_blockStopsTheShipOnItsSide() {
		Phone.emptyMapAt(5, 5);
		// Block tiles (code 5) go on both rows the ship spans at row 5, three columns to its
		// right, so it can't slip past above or below.
		Phone.tile(8, 5, 5);
		Phone.tile(8, 6, 5);
		Phone.press(-4);
		Phone.frames(30);
		Phone.release(-4);
		Phone.frames(2);
		// The block stops the ship instead of letting it pass, so its moment is zeroed and its
		// pixel x is 8*12+2-17 = 81.
		assertEquals(0, Phone.game().momentX);
		// the ship's right edge, 3 px inside its 20 px sprite, rests 2 px into the block's tile
		assertEquals(8 * 12 + 2 - 17, Phone.game().currentPosX_pixel);
	}

	@Test
	public void j09d_slopeLiftsTheShipOverIt() {
		Phone.emptyMapAt(5, 5);
		// A slope (code 6) lies under the ship's path on row 6.
		Phone.tile(8, 6, 6);
		Phone.press(-4);
		Phone.frames(30);
		Phone.release(-4);
		Phone.frames(2);
		// The ship ends beyond column 8 (pixel 96) and above the top of row 5 (pixel 60), so the
		// slope lifted it instead of stopping it.
		assertTrue(Phone.game().currentPosX_pixel > 8 * 12);
		assertTrue(Phone.game().currentPosY_pixel < 5 * 12);
	}

	@Test
	public void j10_goldEnergyBumpersAndWarps() {
		// gold counts up and rises as a pop-up
		Phone.emptyMapAt(5, 5);
		Phone.serially(() -> Phone.game().getgold = 0);
		// Gold (code 12) goes on the tile to the right of the ship.
		Phone.tile(6, 5, 12);
		Phone.frames(2);
		assertEquals(1, Phone.game().getgold);
		assertTrue(Phone.game().popupTimer[0] > 0);
		// with all three pop-ups still rising, more gold is taken with none
		Phone.serially(() -> Arrays.fill(Phone.game().popupTimer, 12));
		Phone.tile(6, 5, 12);
		Phone.frames(2);
		assertEquals(2, Phone.game().getgold);
		assertEquals(0, Phone.game().Map[5 * Phone.mapWidth() + 6]);
		// One paint while all three pop-ups are active. serially rethrows anything paint throws,
		// so this fails if drawing them throws.
		Phone.screen();
		// energy drains 2 a frame
		Phone.serially(() -> Phone.game().hp = 1000);
		final int[] before = new int[2];
		// hp and frameno are read in the same call so that both belong to the same frame.
		Phone.serially(() -> {
			before[0] = Phone.game().hp;
			before[1] = Phone.game().frameno;
		});
		Phone.frames(3);
		// The drain is 2 for every frame that passed: 3 frames from 1000 leave 994.
		Phone.serially(() -> assertEquals(before[0] - 2 * (Phone.game().frameno - before[1]), Phone.game().hp));
		// a refill is capped at full and pays out once
		Phone.serially(() -> Phone.game().hp = 1300);
		// An energy refill (code 1) lies below and to the right of the ship.
		Phone.tile(6, 6, 1);
		Phone.frames(2);
		// The result is at most 1400, and a few frames of drain after the refill may have taken up
		// to ten more.
		assertTrue(Phone.game().hp <= 1400 && Phone.game().hp > 1390);
		assertEquals(0, Phone.game().Map[6 * Phone.mapWidth() + 6]);
		// the bar blinks red when low
		Phone.serially(() -> Phone.game().hp = 450);
		boolean red = false;
		for (int i = 0; i < 16 && !red; i++) {
			Phone.frames(1);
			red = Phone.game().gameover_blink > 0;
		}
		assertTrue(red);
		// a bumper stops the ship, bounces it and locks the thrust
		Phone.emptyMapAt(5, 5);
		// A bumper (code 10) lies diagonally below and to the right of the ship.
		Phone.tile(6, 6, 10);
		Phone.frames(2);
		assertTrue(Phone.game().bounceTimer > 0);
		// A whole thrust key press while bounceTimer runs still leaves momentX at 0.
		Phone.key(-4);
		assertEquals(0, Phone.game().momentX);
		// a warp pulls the ship toward its centre
		Phone.emptyMapAt(5, 5);
		// The warp (code 14) lies below and to the right, so its pull adds +20 on both axes.
		Phone.tile(6, 6, 14);
		Phone.frames(2);
		assertTrue(Phone.game().warpTimer > 0);
		assertEquals(20, Phone.game().momentX);
		assertEquals(20, Phone.game().momentY);
	}

	@Test
	public void j11_exitOpensWithTheGoldThenTalliesAndLoadsTheNextLevel() {
		Phone.emptyMapAt(5, 5);
		// The exit (code 3) is two rows below the ship's start tile.
		Phone.tile(5, 7, 3);
		// resting on the exit
		Phone.serially(() -> {
			Phone.game().getgold = 2;
			Phone.game().score = 0;
			// 162 units is 81 px, 3 px above row 7 (pixel 84), so the ship rests just on top of
			// the exit.
			Phone.game().currentPosY = 162;
		});
		// With 2 of the 3 gold the exit stays shut and play goes on in mode 0.
		Phone.frames(3);
		assertEquals(0, Phone.game().game_mode);
		Phone.serially(() -> Phone.game().getgold = 3);
		Phone.waitFor("the exit", () -> Phone.game().game_mode == 2, 1000);
		// The bar is read when the exit starts (mode 2), before the tally; hp/23 is its length in
		// px, so 1380 hp gives 60 px and 3000 points.
		final int bar = Phone.game().hp / 23;
		Phone.waitFor("the tally", () -> Phone.game().game_status == 5, 10000);
		// all three gold: 3000, 10000 for all of it, 50 a bar pixel
		assertEquals(3000 + 10000 + bar * 50, Phone.game().score);
		// Clearing level 1 unlocks level 2.
		assertEquals(2, Phone.game().maxlevel);
		Phone.waitFor("level 2", () -> Phone.game().level == 2, 10000);
		// Status 3 is the intro of the next level.
		assertEquals(3, Phone.game().game_status);
	}

	@Test
	public void j11a_clearingLevel10UnlocksNothingMore() {
		Phone.play(10);
		Phone.emptyMapAt(5, 5);
		Phone.tile(5, 7, 3);
		Phone.serially(() -> {
			// Only needgold is taken, which the bonus check below treats as not all of the gold.
			Phone.game().getgold = Phone.game().needgold;
			Phone.game().score = 0;
			Phone.game().currentPosY = 162;
		});
		Phone.waitFor("the exit", () -> Phone.game().game_mode == 2, 1000);
		final int bar = Phone.game().hp / 23;
		Phone.waitFor("the tally", () -> Phone.game().game_status == 5, 10000);
		// not all the gold: no bonus
		assertEquals(Phone.game().needgold * 1000 + bar * 50, Phone.game().score);
		// maxlevel is still the 2 that j11 left, so clearing level 10 raised nothing.
		assertEquals(2, Phone.game().maxlevel);
	}

	/**
	 * Level 2 with 3 gold taken runs out of energy; its burst is skipped to the end.
	 */
	private static void runOutOfEnergy(final int score, final int best) {
		Phone.play(2);
		Phone.serially(() -> {
			Phone.game().score = score;
			Phone.game().hiscore = best;
			Phone.game().getgold = 3;
			// At 2 a frame, 30 energy runs out in about 15 frames, and the burst (mode 1) follows.
			Phone.game().hp = 30;
		});
		Phone.waitFor("the burst", () -> Phone.game().game_mode == 1, 2000);
		// Setting momentX to 110 during the burst is how the burst is skipped to its end.
		Phone.serially(() -> Phone.game().momentX = 110);
	}

	@Test
	public void j12_outOfEnergyScoresTheGoldAndReturnsToTheMenu() {
		runOutOfEnergy(5000, 9000);
		Phone.waitFor("the menu", () -> Phone.game().game_status == 1, 3000);
		// The 3 gold are scored at 1000 each on top of the 5000, with no bonus or bar: 8000.
		assertEquals(8000, Phone.game().score);
		// 8000 is below the best of 9000, so the best stays and the menu follows with no high
		// score screen.
		assertEquals(9000, Phone.game().hiscore);
	}

	@Test
	public void j13_pauseAndResume() {
		Phone.play(1);
		// The left soft key pauses play: mode 4.
		Phone.key(-6);
		assertEquals(4, Phone.game().game_mode);
		boolean blinkOn = false;
		boolean blinkOff = false;
		// Each screen() call is a serially round, so frames pass between the twelve paints and the
		// blinking "Pause" is caught both shown and hidden.
		for (int i = 0; i < 12; i++) {
			List<String> screen = Phone.screen();
			assertEquals("Resume", screen.get(screen.size() - 2));
			if (screen.contains("Pause")) {
				blinkOn = true;
			} else {
				blinkOff = true;
			}
		}
		assertTrue(blinkOn && blinkOff);
		Phone.key(-6);
		assertEquals(0, Phone.game().game_mode);
		// losing the screen pauses
		final GameState game = Phone.game();
		// Putting another screen in front is enough for the game to pause itself.
		Phone.serially(() -> Display.getDisplay(Phone.midlet).setCurrent(new Form("call")));
		Phone.frames(3);
		assertEquals(4, game.game_mode);
		Phone.serially(() -> Display.getDisplay(Phone.midlet).setCurrent(game));
		Phone.frames(3);
		// the suite resumed after a pause plays the pending sound again
		int played = Phone.plays().size();
		// The emulator pauses and restarts the suite. AppliMain.startApp then sets soundChanged to
		// 1 because the game already exists, and the game plays its pending sound and sets the
		// flag back to 0.
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		try {
			MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Phone.waitFor("the pending sound", () -> Phone.plays().size() > played, 2000);
		assertEquals(0, GameState.soundChanged);
	}

	@Test
	public void j14_optionsToggleTheMapAndSoundAndQuit() {
		Phone.play(1);
		// The right soft key opens the options: mode 3.
		Phone.key(-7);
		assertEquals(3, Phone.game().game_mode);
		assertTrue(Phone.screen().contains("== Options =="));
		// Down to the sound entry, then select toggles it off.
		Phone.keys(-2, -5);
		assertEquals(0, Phone.game().IsSound);
		// Select turns the sound back on, up moves to the map entry, and select turns the map off.
		Phone.keys(-5, -1, -5);
		assertEquals(1, Phone.game().IsSound);
		assertEquals(0, Phone.game().ShowMap);
		Phone.key(-5);
		Phone.key(-6);
		assertEquals(0, Phone.game().game_mode);
		// from the pause, back goes back to the pause
		Phone.keys(-6, -7, -6);
		assertEquals(4, Phone.game().game_mode);
		// From the pause, the right soft key opens the options and pressed again quits to the menu
		// (status 1).
		Phone.keys(-7, -7);
		assertEquals(1, Phone.game().game_status);
	}

	@Test
	public void j17_endingRunsItsCreditsAndFinalMessage() {
		Phone.serially(() -> {
			// Loading past level 10 (status 2 with level 10) starts the ending, which runs as
			// level 11 in status 0.
			Phone.game().level = 10;
			Phone.game().score = 0;
			Phone.game().game_status = 2;
		});
		Phone.waitFor("the ending", () -> Phone.game().level == 11 && Phone.game().game_status == 0, 3000);
		assertTrue(Phone.screen().contains("Skip"));
		final int frame = Phone.game().count_ending;
		Phone.frames(3);
		assertTrue(Phone.game().count_ending > frame);
		// count_ending is jumped ahead so the credits and the final message can be checked without
		// waiting.
		Phone.serially(() -> Phone.game().count_ending = 240);
		assertTrue(Phone.screen().contains("Staff"));
		Phone.serially(() -> Phone.game().count_ending = 340);
		assertTrue(Phone.screen().contains("Yamada"));
		Phone.serially(() -> Phone.game().count_ending = 770);
		List<String> end = Phone.screen();
		assertTrue(end.toString(), end.contains("Thank you"));
		// Once the final message is up, a digit key returns to the menu.
		Phone.key('5');
		assertEquals(1, Phone.game().game_status);
		// the right soft key skips it at any time
		Phone.serially(() -> {
			Phone.game().level = 10;
			Phone.game().game_status = 2;
		});
		Phone.waitFor("the ending", () -> Phone.game().level == 11 && Phone.game().game_status == 0, 3000);
		Phone.key(-7);
		assertEquals(1, Phone.game().game_status);
	}

	@Test
	public void j18_beatingTheBestShowsItUntilAKey() {
		// The best of 7000 is below the 8000 this game ends with, so the high score screen (status
		// 6) comes up.
		runOutOfEnergy(5000, 7000);
		// the best is raised only after the comparison, so the high score screen comes up
		Phone.waitFor("the high score", () -> Phone.game().game_status == 6, 3000);
		assertEquals(8000, Phone.game().hiscore);
		Phone.frames(3);
		// After a few frames on that screen, any key (here a digit) returns to the menu.
		Phone.key('1');
		assertEquals(1, Phone.game().game_status);
	}
}
