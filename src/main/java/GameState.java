/*
 * Runs a small space-flight game on a full-screen canvas. run() handles one frame: it turns the
 * held key into a bit flag, updates the state game_status selects, repaints and sleeps toward an
 * 83 ms frame, then queues itself again with callSerially. paint() uses the same dispatch, and
 * update and draw code share fields; drawGame, for example, counts down pickup popups and clears
 * their tiles. A level is a wrapping tile grid read from /map/mapN.dat, where the player flies
 * under thrust and collects gold before the exit opens. Texts, sprites and sounds load only after
 * a language is chosen, and four settings persist in the record store "SR".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game loop. game_status selects the screen: -3 logo, -2 language choice, -1
 * loading, 0 play, 1 menu, 2 level load, 3 intro, 4 curtain opening, 5 stage tally, 6 high score.
 * Within play, game_mode selects the sub-state: 0 flying, 1 out of energy, 2 exit reached, 3
 * options, 4 paused. Generic fields such as h, j, w, count, count2, cmpFlg and selected mean
 * different things in each state, so each state change resets the ones the next state reads.
 */
final class GameState extends FullCanvas implements Runnable {
	/**
	 * Static flag that the update methods read and clear. When it is set, play plays SoundPlayer's
	 * pending sound, and the menu and options set prevKeyCode to 1, so for that frame the
	 * fresh-press tests that need prevKeyCode == 0 fail.
	 */
	public static int soundChanged;
	private int mapWidth;
	private int mapHeight;
	private Font font;
	private int fontHeight;
	private AppliMain midlet;
	int counter;
	int counter2;
	int ctry;
	int n;
	int j;
	int w;
	int h;
	int count;
	int count2;
	int cmpFlg;
	int count_ending;
	int timer;
	/**
	 * 103 images cut from the "img" resource by loadImages. Numbers are drawn digit by digit as
	 * sprites[49 + d], and a map tile with code c is drawn as sprites[c − 1 + variant].
	 */
	Image sprites[] = new Image[103];
	private String[] texts;
	private String[] menuItems;
	private int languageIndex = 0;
	/**
	 * Two soft-key labels painted by drawHud: slot 0 at the left edge, set by setTopText, and slot
	 * 1 right-aligned, set by setBottomText. A null slot is skipped.
	 */
	private String[] bottomText;
	private static Image logoImage = null;
	private boolean gameInitialised = false;
	/**
	 * Milliseconds the logo stays up; run() subtracts each frame's elapsed time while game_status
	 * is −3.
	 */
	private long timeCounter = 1200;
	/**
	 * Images loaded so far; drawLoading draws it against a total of 104.
	 */
	private int loadImageCounter = 0;
	/**
	 * 25-slot scratch buffer that wrapText fills and then copies into an exact-length array, so
	 * wrapped text must fit in 25 lines.
	 */
	private static String[] wrappedTextArray;
	/**
	 * Every image byte that follows the offset table; loadedImage[0] lines up with imgOffset[0].
	 */
	private byte[] loadedImage;
	private int[] imgOffset;
	/**
	 * Key sequence that keyPressed follows while the menu is shown; finishing it sets maxlevel to
	 * 11.
	 */
	private static final int[] cheatKeys = {KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM3, KEY_NUM7, KEY_NUM9};
	/**
	 * Position in cheatKeys of the next key that must match.
	 */
	private static int cheatIndex = 0;
	private SoundPlayer soundPlayer;
	private boolean isPaused = false;
	/**
	 * Raw code of the one key held, or 0. keyPressed sets it, keyReleased clears it only for that
	 * same key, and keyToFlag turns it into KeyCode each frame, so only one key counts at a time.
	 */
	private int lastKey = 0;

	int w_pixel;
	int h_pixel;
	/**
	 * Canvas height minus the 10-pixel strip at the bottom where drawHud paints the soft-key bar.
	 */
	int mapHeight_pixel;
	/**
	 * Flag of the held key for this frame. prevKeyCode keeps the last frame's flag, so a test like
	 * (KeyCode & f) != 0 && (prevKeyCode & f) == 0 fires once per press.
	 */
	int KeyCode;
	int prevKeyCode;
	/**
	 * Frame counter for animation timing; it does not advance in options or pause.
	 */
	int frameno;
	int selected;
	int game_status;
	/**
	 * Bit mask read by drawGame: 2 draws the map tiles, 8 the flame and player, 4 the energy bar
	 * and gold counters. The intro uses 9, play after the curtain uses 15, and the ending uses 11,
	 * which has no HUD.
	 */
	int drawflg;
	int ShowMap;
	/**
	 * 1 when sound is on. It is toggled with ^= 1 and saved as an int.
	 */
	int IsSound;
	long oldTime;
	String scoreText;

	InputStream mapStream;

	/**
	 * Player position in map pixels, kept equal to toPixel of currentPosX and currentPosY.
	 */
	int currentPosX_pixel;
	int currentPosY_pixel;
	/**
	 * Player position in half-pixel units, wrapped into the range 0 to map size × 24.
	 */
	int currentPosX;
	int currentPosY;
	int prevPosX;
	int prevPosY;
	/**
	 * Screen position of the player sprite in the 128-wide layout. During play it stays at (54,
	 * 48) and the map scrolls under it.
	 */
	int player_x;
	int player_y;
	/**
	 * Velocity in twentieths of a position unit per frame. updatePlay adds momentX / 2 / 10 each
	 * frame, so a magnitude below 20 moves nothing and 180 moves 9 units, 4.5 pixels.
	 */
	int momentX;
	int momentY;
	/**
	 * Facing taken from velocity: 0 left, 1 up-left, 2 down-left, 3 right, 4 up-right, 5
	 * down-right. The player sprite index is 16 + flip × 3 + char_no.
	 */
	int flip;
	int walk_count;
	int char_no;
	int blink;
	/**
	 * Thrust direction of the held key: 0 left, 1 up-left, 2 down-left, 3 right, 4 up-right, 5
	 * down-right, 6 up, 7 down. It also indexes ch_x and ch_y.
	 */
	int pos;
	int bal_char_no;
	/**
	 * Frames with neither input nor motion. updatePlay resets it, and above 50 the player shows
	 * the idle sprites 39 and 40.
	 */
	int count_nimiri;
	boolean on_off;
	/**
	 * Flame offsets from the player sprite: 24 entries in three rows of eight, indexed by pos + 8
	 * × (char_no + bal_char_no), or row 0 when char_no is 2.
	 */
	int[] ch_x = {16,18,20,-9,-8,-8,4,4,16,18,20,-11,-8,-8,4,4,16,16,18,-13,-10,-12,4,4};
	int[] ch_y = {6,10,0,6,12,0,16,-6,6,10,-4,6,12,0,16,-8,6,10,-6,6,10,-4,16,-13};
	/**
	 * Tile codes stored row by row at row × mapWidth + column; loadLevel replaces this with an
	 * array sized to the level. Codes handled: 0 empty, 1 energy, 3 exit, 5 block, 6–9 slopes, 10
	 * bumper, 12 and 100 gold, 14 warp hole, 96–98 pickup popup.
	 */
	byte[] Map = new byte[1600];
	/**
	 * Toggles every 4 frames outside options and pause, and picks between the two variants of
	 * blinking sprites.
	 */
	int blinkPhase;
	/**
	 * Exit tile shown on the mini map. loadLevel scans column by column and keeps the last code-3
	 * tile it finds.
	 */
	int exitTileX;
	int exitTileY;
	/**
	 * 0 when idle. After a bumper hit it counts 1 to 40, when thrust is off, then jumps to −40 and
	 * counts back to 0, when the player blinks and can thrust again.
	 */
	int bounceTimer;
	int tileAnimFrame;
	/**
	 * Sprite offset for each animation step of bumper tiles; tileAnimFrame walks 0 to 10,
	 * advancing every second frame.
	 */
	int[] tileAnimOffsets = {0, 83, 0, 1, 0, 1, 83, 1, 83, 1, 83};
	/**
	 * Works like bounceTimer: 1 to 60 while a warp hole pulls the player and tile collisions are
	 * skipped, then −40 back up to 0.
	 */
	int warpTimer;
	int warpX;
	int warpY;
	/**
	 * Star coordinates from 0 to 255, drawn in three parallax layers at 1×, 1.5× and 2× spacing.
	 */
	int st_x[] = new int[50];
	int st_y[] = new int[50];
	/**
	 * Scroll offsets of the three star layers, kept within ±512, ±768 and ±1024 by the % in
	 * updatePlay.
	 */
	int bkl_x;
	int bkl_x2;
	int bkl_x3;
	int bkl_y;
	int bkl_y2;
	int bkl_y3;
	int level;
	/**
	 * Highest level the menu's level select offers. It is saved with the settings, and 0 hides the
	 * level-select row.
	 */
	int maxlevel;
	int game_mode;
	/**
	 * Energy: 1402 when full, minus 2 per frame. The bar is hp / 23 pixels wide, 60 when full, and
	 * energy runs out once hp drops below 23.
	 */
	int hp;
	int getgold;
	/**
	 * Gold needed before the exit opens and ends the level.
	 */
	int needgold;
	/**
	 * Gold placed in the level; taking all of it adds 10000 to the stage score.
	 */
	int totalgold;
	int score;
	int hiscore;
	int star1_x;
	int star1_y;
	/**
	 * Tail length factor of the shooting star, from 0 to 3.
	 */
	int kirakira;
	/**
	 * Frames the "enough gold" and "all gold" banners have shown; each banner is drawn while its
	 * counter is below 50.
	 */
	int count_fade;
	int count_time2;
	/**
	 * Red part of the play background, which pulses while energy is low.
	 */
	int gameover_blink;
	/**
	 * Three slots for pickup popups: frames left, 12 at the start, and the screen position, which
	 * drawGame refreshes from the tile each frame.
	 */
	int popupTimer[] = new int[3];
	int popupX[] = new int[3];
	int popupY[] = new int[3];
	Random rand;
	/**
	 * 0 main menu, 1 exit confirmation, 2 help, 3 about.
	 */
	private int menuScreen = 0;
	/**
	 * First text line shown on the help and about screens; scrollMenu moves it and drawMenu clamps
	 * it.
	 */
	private int scrollLine = 0;
	/**
	 * Pixel offset of the sideways-scrolling last line on the about screen; it advances once per
	 * paint.
	 */
	private int marqueePos = 0;

	public GameState(AppliMain app) {
		midlet = app;
	}

	/**
	 * initState must run before the thread starts, so paint and run see the loaded settings and
	 * gameInitialised. The thread makes only the first run() call; later frames come through
	 * callSerially.
	 */
	public final void start() {
		initState();
		try {
			new Thread(this).start();
		} catch (Exception e) {
			logError(">>>Stoped App By Err At Flg: " + game_status);
		}
	}

	/**
	 * Puts every field at its start value, with game_status −3 for the logo. It then loads the
	 * saved settings, which replace IsSound, languageIndex, maxlevel and hiscore, and the language
	 * names. The per-language texts and the images wait for loadAssetsAndStart.
	 */
	private void initState() {
		counter = 0;
		counter2 = 0;
		ctry = 0;
		n = 0;
		j = 0;
		w = 0;
		h = 0;
		count = 0;
		count2 = 0;
		cmpFlg = 0;
		count_ending = 0;
		w_pixel = getWidth();
		h_pixel = getHeight();
		// The bottom 10 pixels are left for the soft-key bar.
		mapHeight_pixel = h_pixel - 10;
		// Starting KeyCode at 1 makes the first frame's prevKeyCode nonzero, so a key held at
		// launch does not count as a fresh press.
		KeyCode = 1;
		frameno = 0;
		selected = 0;
		game_status = -3;
		drawflg = 0;
		ShowMap = 1;
		IsSound = 1;
		oldTime = 0L;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		// player
		currentPosX_pixel = 0;
		currentPosY_pixel = 0;
		currentPosX = 0;
		currentPosY = 0;
		player_x = 0;
		player_y = 0;
		momentX = 0;
		momentY = 0;
		flip = 0;
		blink = 0;
		blinkPhase = 0;
		bal_char_no = 0;
		count_nimiri = 0;
		on_off = false;
		pos = 0;
		char_no = 0;
		hp = 0;
		getgold = 0;
		level = 0;
		hiscore = 0;
		maxlevel = 0;
		game_mode = 0;
		bounceTimer = 0;
		tileAnimFrame = 0;
		warpTimer = 0;
		warpX = 0;
		warpY = 0;
		needgold = 0;
		totalgold = 0;
		score = 0;
		star1_x = 0;
		star1_y = 0;
		kirakira = 0;
		count_fade = 0;
		count_time2 = 0;
		gameover_blink = 0;
		mapWidth = 0;
		mapHeight = 0;
		exitTileX = 0;
		exitTileY = 0;
		// parallax layers
		bkl_x = 0;
		bkl_y = 0;
		bkl_x2 = 0;
		bkl_y2 = 0;
		bkl_x3 = 0;
		bkl_y3 = 0;
		soundChanged = 0;
		bottomText = new String[2];

		soundPlayer = new SoundPlayer(this);
		// Runs after the defaults above, so saved values take their place.
		loadSettings();
		loadMenuTexts();
		rand = new Random();
		// Star coordinates are the low 8 bits of random ints, 0 to 255. counter is scratch here
		// and in many other places.
		for (counter = 0; counter < 50; counter++) {
			st_x[counter] = rand.nextInt() & 255;
			st_y[counter] = rand.nextInt() & 255;
		}
		// paint draws nothing until this is set.
		gameInitialised = true;
	}

	/**
	 * One frame. The next frame is queued with callSerially only at the end of the try block. When
	 * updateMenu returns false, the frame is queued at once and advanceFrame, repaint and the
	 * sleep are skipped.
	 */
	public final void run() {
		soundPlayer.play();
		// The last frame's flag is saved before KeyCode is read from the held key again.
		prevKeyCode = KeyCode;
		KeyCode = keyToFlag();
		long loopTimeStamp = System.currentTimeMillis();

		try {
			if (game_status == -2) {
				updateTitleMenu();
			} else if (game_status == 0) {
				updatePlay();
			} else if (game_status == 3) {
				updateIntro();
			} else if (game_status == 4) {
				updateCurtain();
			} else if (game_status == 5) {
				updateStageClear();
			} else if (game_status == 1) {
				if (!updateMenu()) {
					Display.getDisplay(midlet).callSerially(this);
					return;
				}
			} else if (game_status == 6) {
				updateHighScore();
			} else if (game_status == 2) {
				loadLevel();
			}

			// Nothing animates during pause (mode 4); advanceFrame makes its own checks for
			// options (mode 3).
			if (game_mode != 4) {
				advanceFrame();
			}
			repaint();
			serviceRepaints();

			// The logo lasts 1200 ms of real time. The first frame subtracts nothing because
			// oldTime is still 0.
			if (game_status == -3) {
				if (oldTime > 0L) {
					timeCounter -= (loopTimeStamp - oldTime);
				}

				if (timeCounter <= 0L) {
					game_status = -2;
				}
			}

			// keep a frame length of about 83 ms
			Thread.sleep(loopTimeStamp < oldTime + 83L ? oldTime + 83L - loopTimeStamp : 10L);

			// oldTime becomes this frame's start, so the sleep above waits until 83 ms after the
			// previous frame began. For example, a previous start at 1000 and a current one at
			// 1050 gives 33 ms; a frame that is already late still sleeps 10 ms.
			oldTime = loopTimeStamp;

			// Queues the next frame on the event thread, so key events are handled between frames.
			Display.getDisplay(midlet).callSerially(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Play logic for status 0, chosen by game_mode. Mode 0 turns the held key into thrust, caps
	 * the speed, moves the player on the wrapping map and handles the tiles around it, then
	 * updates parallax, facing, energy and the timers. Modes 1 and 2 script the out-of-energy and
	 * exit animations, which lead to the menu, the high-score screen or the tally.
	 */
	private void updatePlay() throws IOException {
		if (game_mode == 0) {
			if (soundChanged != 0) {
				if (IsSound != 0) {
					soundPlayer.playPending();
				}
				prevKeyCode = 1;
				soundChanged = 0;
			}
			// Level 11 is the ending, where thrust, pause and options keys are not read.
			if (level != 11) {
				// The flag of key code −7 opens options with isPaused false, so leaving options
				// goes back to flying.
				if ((KeyCode & 0x400000) != 0 && (prevKeyCode & 0x400000) == 0) {
					setTopText(texts[1]);
					setBottomText(texts[2]);
					isPaused = false;
					selected = 0;
					game_mode = 3;
					return;
				}
				// The flag of key code −6 pauses and stops the sound.
				if ((KeyCode & 0x200000) != 0 && (prevKeyCode & 0x200000) == 0) {
					setTopText(texts[4]);
					selected = 0;
					if (IsSound != 0) {
						soundPlayer.stopSound();
					}
					game_mode = 4;
					return;
				}
				// char_no and on_off start each frame as coasting; the thrust code below sets
				// them.
				char_no = 0;
				on_off = false;
				// thrust only while not bouncing or warping
				if (bounceTimer <= 0 && warpTimer <= 0) {
					// counter records the horizontal thrust applied, 0x40000 for right and 0x10000
					// for left, so the vertical code can choose the diagonal pos.
					counter = 0;
					// Keys 1, 4, 7 and the flag of key code −3 push left. Only when none of them
					// is held do keys 3, 6, 9 and the flag of −4 push right, so left wins when
					// both are held.
					if ((KeyCode & 0x10000) == 0 && (KeyCode & 2) == 0 && (KeyCode & 0x10) == 0 && (KeyCode & 0x80) == 0) {
						if ((KeyCode & 0x40000) != 0 || (KeyCode & 8) != 0 || (KeyCode & 0x40) != 0 || (KeyCode & 0x200) != 0) {
							counter |= 0x40000;
							on_off = true;
							pos = 3;
							// A horizontal push from rest adds 24 at once. Every push adds 4 per
							// frame, 12 more while the player moves vertically, and 7 more with
							// char_no 2 when it faces the other way. Pushing right from rest while
							// facing left (flip 0) gives 24 + 4 + 7 = 35.
							if (momentX == 0) {
								momentX += 24;
							}
							momentX += 4;
							if (momentY != 0) {
								momentX += 12;
							}
							if (flip == 0) {
								char_no = 2;
								momentX += 7;
							}
						}
					} else {
						counter |= 0x10000;
						pos = 0;
						on_off = true;
						if (momentX == 0) {
							momentX -= 24;
						}
						momentX -= 4;
						if (momentY != 0) {
							momentX -= 12;
						}
						if (flip == 3) {
							char_no = 2;
							momentX -= 7;
						}
					}

					// Keys 1, 2, 3 and the flag of −1 push up: momentY falls by 16 per frame, 8
					// more while moving sideways and 4 more from rest. Otherwise keys 7, 8, 9 and
					// the flag of −2 push down by 18, plus 4 from rest.
					if ((KeyCode & 0x20000) == 0 && (KeyCode & 2) == 0 && (KeyCode & 4) == 0 && (KeyCode & 8) == 0) {
						if ((KeyCode & 0x80000) != 0 || (KeyCode & 0x80) != 0 || (KeyCode & 0x100) != 0 || (KeyCode & 0x200) != 0) {
							on_off = true;
							pos = 7;
							if (momentY == 0) {
								momentY += 4;
							}
							momentY += 14;
							momentY += 4;
							// The horizontal keys turn the down thrust into the diagonal pos 5
							// (right) or 2 (left). counter settles a key such as 9 that sets both
							// a right bit and a down bit.
							if ((KeyCode & 0x10000) == 0 && (KeyCode & 0x80) == 0 || (counter & 0x40000) != 0) {
								if (((KeyCode & 0x40000) != 0 || (KeyCode & 0x200) != 0) && (counter & 0x10000) == 0) {
									pos = 5;
									if (flip == 1) {
										char_no = 2;
										momentX += 7;
										momentY += 7;
									}
								}
							} else {
								pos = 2;
								if (flip == 4) {
									char_no = 2;
									momentX -= 7;
									momentY += 7;
								}
							}
						}
					} else {
						on_off = true;
						pos = 6;
						if (momentY == 0) {
							momentY -= 4;
						}
						momentY -= 12;
						momentY -= 4;
						if (momentX != 0) {
							momentY -= 8;
						}
						if ((KeyCode & 0x10000) == 0 && (KeyCode & 2) == 0 || (counter & 0x40000) != 0) {
							if (((KeyCode & 0x40000) != 0 || (KeyCode & 8) != 0) && (counter & 0x10000) == 0) {
								pos = 4;
								if (flip == 2) {
									char_no = 2;
									momentX += 7;
									momentY -= 7;
								}
							}
						} else {
							pos = 1;
							if (flip == 5) {
								char_no = 2;
								momentX -= 7;
								momentY -= 7;
							}
						}
					}
				}
			}

			// limit the speed to 180
			counter = momentX * momentX;
			counter2 = momentY * momentY;
			// Above speed 180 (32400 squared), the vertical share of the squared speed is kept and
			// both parts are rebuilt with a counting integer square root. For momentX = momentY =
			// 150 the total is 45000. momentY² becomes 22500 × 10000 / 45000 × 32400 / 10000 =
			// 16200, so momentY is 128, the first n with n² ≥ 16200. momentX comes from 32400 −
			// 16384 = 16016, giving 127. Signs are kept.
			if (counter + counter2 > 32400) {
				counter = counter2 * 10000 / (counter + counter2) * 32400 / 10000;
				counter2 = 0;
				while (counter2 * counter2 < counter) {
					counter2++;
				}
				momentY = momentY < 0 ? -counter2 : counter2;
				counter = 32400 - counter2 * counter2;
				counter2 = 0;
				while (counter2 * counter2 < counter) {
					counter2++;
				}
				momentX = momentX < 0 ? -counter2 : counter2;
			}
			counter = momentX;
			counter2 = momentY;
			// The ++ runs only when every earlier term is false. Any key, a speed of at least 20,
			// a running bounce or warp, or passing 66 resets the idle count.
			if (KeyCode != 0 || Math.abs(counter) >= 20 || Math.abs(counter2) >= 20 || bounceTimer != 0 || warpTimer != 0 || ++count_nimiri > 66) {
				count_nimiri = 0;
			}
			prevPosX = currentPosX;
			prevPosY = currentPosY;
			// The player moves momentX / 20 position units per frame, truncated toward zero.
			currentPosX += counter / 2 / 10;
			currentPosY += counter2 / 2 / 10;
			// Map size in position units is tiles × 12 pixels × 2. A single correction wraps the
			// position, which is enough for any step smaller than the map.
			counter = toPosition(mapWidth * 12);
			counter2 = toPosition(mapHeight * 12);
			if (currentPosX < 0) {
				currentPosX = counter + currentPosX;
			}
			if (currentPosX >= counter) {
				currentPosX -= counter;
			}
			if (currentPosY < 0) {
				currentPosY = counter2 + currentPosY;
			}
			if (currentPosY >= counter2) {
				currentPosY -= counter2;
			}
			currentPosX_pixel = toPixel(currentPosX);
			currentPosY_pixel = toPixel(currentPosY);
			// j and w are the column and row four tiles before the player's tile, wrapped. The
			// loop below checks j + 1 to j + 6 and w + 1 to w + 6, which runs from 3 tiles before
			// the player's tile to 2 after it.
			j = currentPosX_pixel / 12 - 4 < 0 ? mapWidth + (currentPosX_pixel / 12 - 4) : currentPosX_pixel / 12 - 4;
			w = currentPosY_pixel / 12 - 4 < 0 ? mapHeight + (currentPosY_pixel / 12 - 4) : currentPosY_pixel / 12 - 4;

			// collisions with the tiles around the player
			for (counter = 1; counter < 7 && warpTimer <= 0; counter++) {
				// count2 becomes 1 when a bumper is first touched in this row; after the row the
				// move is undone. The outer loop stops as soon as a warp starts.
				count2 = 0;
				for (counter2 = 1; counter2 < 7; counter2++) {
					// ctry and n are the tile's column and row, wrapped into the grid.
					ctry = (j + counter2) % mapWidth < 0 ? mapWidth + (j + counter2) % mapWidth : (j + counter2) % mapWidth;
					n = (w + counter) % mapHeight < 0 ? mapHeight + (w + counter) % mapHeight : (w + counter) % mapHeight;
					if (Map[n * mapWidth + ctry] == 0) {
						continue;
					}
					// h and count become the tile's pixel origin. Near a map edge the tile is
					// shifted by one map size so it lands next to the player. With mapWidth 40, a
					// tile in column 38 counts as column −2 while the player is in column 2.
					h = ctry;
					count = n;
					if (currentPosX_pixel / 12 < 5 && ctry > mapWidth - 5) {
						h -= mapWidth;
					} else if (currentPosX_pixel / 12 > mapWidth - 5 && ctry < 5) {
						h += mapWidth;
					}
					if (currentPosY_pixel / 12 < 5 && n > mapHeight - 5) {
						count -= mapHeight;
					} else if (currentPosY_pixel / 12 > mapHeight - 5 && n < 5) {
						count += mapHeight;
					}
					h *= 12;
					count *= 12;
					// The player's hitbox spans 3 to 17 of its 20 pixels; a block is solid from 2
					// to 10 across and 1 to 11 down in its tile. When they overlap vertically, the
					// player is pushed out of the nearer side and any momentum into the block is
					// dropped. The vertical direction is then handled the same way.
					if (Map[n * mapWidth + ctry] == 5) {
						// block
						if (currentPosY_pixel + 3 < count + 10 && currentPosY_pixel + 20 - 3 > count + 2) {
							if (currentPosX_pixel + 20 - 3 >= h + 2 && currentPosX_pixel + 20 - 3 < h + 10) {
								currentPosX = toPosition(h + 2 - 20 + 3);
								currentPosX_pixel = toPixel(currentPosX);
								if (momentX > 0) {
									momentX = 0;
								}
							} else if (currentPosX_pixel + 3 >= h + 2 && currentPosX_pixel + 3 < h + 10) {
								currentPosX = toPosition(h + 10 - 3);
								currentPosX_pixel = toPixel(currentPosX);
								if (momentX < 0) {
									momentX = 0;
								}
							}
						}
						if (currentPosX_pixel + 3 < h + 9 && currentPosX_pixel + 20 - 3 > h + 3) {
							if (currentPosY_pixel + 20 - 3 >= count + 1 && currentPosY_pixel + 20 - 3 < count + 11) {
								currentPosY = toPosition(count + 1 - 20 + 3);
								currentPosY_pixel = toPixel(currentPosY);
								if (momentY > 0) {
									momentY = 0;
								}
							} else if (currentPosY_pixel + 3 >= count + 1 && currentPosY_pixel + 3 < count + 11) {
								currentPosY = toPosition(count + 11 - 3);
								currentPosY_pixel = toPixel(currentPosY);
								if (momentY < 0) {
									momentY = 0;
								}
							}
						}
					} else if (Map[n * mapWidth + ctry] == 6) {
						// slope
						if ((currentPosY_pixel + 3 > count + 4 && currentPosY_pixel + 3 < count + 11
								|| currentPosY_pixel + 10 > count + 4 && currentPosY_pixel + 10 < count + 11
								|| currentPosY_pixel + 20 - 3 > count + 4 && currentPosY_pixel + 20 - 3 < count + 11)
								&& currentPosX_pixel + 3 >= h + 5 && currentPosX_pixel + 3 < h + 13) {
							// Codes 6 to 9 follow one pattern. Two straight faces act like block
							// sides, and the third test covers the diagonal. Touching the diagonal
							// keeps 19/20 of the speed in whole steps of 20, so momentX 50 becomes
							// 50 / 20 × 19 = 38, and sets the player 4 position units (2 pixels)
							// from its previous position along an axis picked by the momentum
							// signs. The last two tests clamp a position still past the tile's
							// edge. Code 6 pushes out rightward and downward.
							currentPosX = toPosition(h + 11 - 3);
							currentPosX_pixel = toPixel(currentPosX);
							if (momentX < 0) {
								momentX = 0;
							}
						} else if ((currentPosX_pixel + 3 > h + 4 && currentPosX_pixel + 3 < h + 11
								|| currentPosX_pixel + 10 > h + 4 && currentPosX_pixel + 10 < h + 11
								|| currentPosX_pixel + 20 - 3 > h + 4 && currentPosX_pixel + 20 - 3 < h + 11)
								&& currentPosY_pixel + 3 >= count + 5 && currentPosY_pixel + 3 < count + 13) {
							currentPosY = toPosition(count + 11 - 3);
							currentPosY_pixel = toPixel(currentPosY);
							if (momentY < 0) {
								momentY = 0;
							}
						} else if (h + 2 >= currentPosX_pixel + 3 && h + 2 < currentPosX_pixel + 20 - 3
								&& count + 12 >= currentPosY_pixel + 3 && count + 12 < currentPosY_pixel + 20 - 3
								|| h + 12 >= currentPosX_pixel + 3 && h + 12 < currentPosX_pixel + 20 - 3
								&& count + 2 >= currentPosY_pixel + 3 && count + 2 < currentPosY_pixel + 20 - 3
								|| currentPosX_pixel + 20 - 3 <= h + 12 && currentPosY_pixel + 20 - 3 <= count + 12
								&& h + 12 - (currentPosX_pixel + 20 - 3) + (count + 12 - (currentPosY_pixel + 20 - 3)) <= 8) {
							// cmpFlg is scratch here and holds the push-back distance of 4
							// position units.
							cmpFlg = 4;
							momentX = momentX / 20 * 19;
							momentY = momentY / 20 * 19;
							// With less than 20 sideways speed the player cannot slide along the
							// slope: it keeps its previous row and loses any downward momentum.
							if (Math.abs(momentX) < 20) {
								currentPosY = prevPosY;
								currentPosY_pixel = toPixel(currentPosY);
								if (momentY > 0) {
									momentY = 0;
								}
							}
							if (momentX < 0) {
								currentPosX = prevPosX - cmpFlg;
								currentPosX_pixel = toPixel(currentPosX);
							} else if (momentY < 0 || momentX * 10 / (momentY + 1) > 10) {
								currentPosY = prevPosY - cmpFlg;
								currentPosY_pixel = toPixel(currentPosY);
							} else {
								currentPosX = prevPosX - cmpFlg;
								currentPosX_pixel = toPixel(currentPosX);
							}
							if (currentPosX_pixel + 20 - 3 >= h + 12 && currentPosY_pixel + 20 - 3 >= count) {
								currentPosY_pixel = count - 20 + 3 + 2;
								currentPosY = toPosition(currentPosY_pixel);
							}
							if (currentPosY_pixel + 20 - 3 >= count + 12 && currentPosX_pixel + 20 - 3 >= h) {
								currentPosX_pixel = h - 20 + 3 + 2;
								currentPosX = toPosition(currentPosX_pixel);
							}
						}
					} else if (Map[n * mapWidth + ctry] == 7) {
						// Code 7 mirrors code 6 and pushes out leftward and downward.
						if ((currentPosY_pixel + 3 > count + 4 && currentPosY_pixel + 3 < count + 11
								|| currentPosY_pixel + 10 > count + 4 && currentPosY_pixel + 10 < count + 11
								|| currentPosY_pixel + 20 - 3 > count + 4 && currentPosY_pixel + 20 - 3 < count + 11)
								&& currentPosX_pixel + 20 - 3 >= h && currentPosX_pixel + 20 - 3 < h + 5) {
							currentPosX = toPosition(h - 20 + 3);
							currentPosX_pixel = toPixel(currentPosX);
							if (momentX > 0) {
								momentX = 0;
							}
						} else if ((currentPosX_pixel + 3 > h && currentPosX_pixel + 3 < h + 8
								|| currentPosX_pixel + 10 > h && currentPosX_pixel + 10 < h + 8
								|| currentPosX_pixel + 20 - 3 > h && currentPosX_pixel + 20 - 3 < h + 8)
								&& currentPosY_pixel + 3 >= count + 5 && currentPosY_pixel + 3 < count + 13) {
							currentPosY = toPosition(count + 11 - 3);
							currentPosY_pixel = toPixel(currentPosY);
							if (momentY < 0) {
								momentY = 0;
							}
						} else if (h + 9 >= currentPosX_pixel + 3 && h + 9 < currentPosX_pixel + 20 - 3
								&& count + 12 >= currentPosY_pixel + 3 && count + 12 < currentPosY_pixel + 20 - 3
								|| h >= currentPosX_pixel + 3 && h < currentPosX_pixel + 20 - 3
								&& count + 2 >= currentPosY_pixel + 3 && count + 2 < currentPosY_pixel + 20 - 3
								|| currentPosX_pixel + 3 >= h && currentPosY_pixel + 20 - 3 <= count + 12
								&& currentPosX_pixel - h + (count + 12 - (currentPosY_pixel + 20 - 3)) <= 6) {
							momentX = momentX / 20 * 19;
							momentY = momentY / 20 * 19;
							cmpFlg = 4;
							if (momentX > 0) {
								currentPosX = prevPosX + cmpFlg;
								currentPosX_pixel = toPixel(currentPosX);
							} else if (momentY < 0 || -momentX * 10 / (momentY + 1) > 10) {
								currentPosY = prevPosY - cmpFlg;
								currentPosY_pixel = toPixel(currentPosY);
							} else {
								currentPosX = prevPosX + cmpFlg;
								currentPosX_pixel = toPixel(currentPosX);
							}
							if (currentPosX_pixel + 3 <= h && currentPosY_pixel + 20 - 3 >= count) {
								currentPosY_pixel = count - 20 + 3;
								currentPosY = toPosition(currentPosY_pixel);
							}
							if (currentPosY_pixel + 20 - 3 >= count + 12 && currentPosX_pixel + 3 <= h && momentX <= 0) {
								currentPosX_pixel = h + 9 - 3;
								currentPosX = toPosition(currentPosX_pixel);
							}
						}
					} else if (Map[n * mapWidth + ctry] == 8) {
						// Code 8 pushes out rightward and upward.
						if ((currentPosY_pixel + 3 > count && currentPosY_pixel + 3 < count + 8
								|| currentPosY_pixel + 10 > count && currentPosY_pixel + 10 < count + 8
								|| currentPosY_pixel + 20 - 3 > count && currentPosY_pixel + 20 - 3 < count + 8)
								&& currentPosX_pixel + 3 >= h + 5 && currentPosX_pixel + 3 < h + 13) {
							currentPosX = toPosition(h + 11 - 3);
							currentPosX_pixel = toPixel(currentPosX);
							if (momentX < 0) {
								momentX = 0;
							}
						} else if ((currentPosX_pixel + 3 > h + 4 && currentPosX_pixel + 3 < h + 11
								|| currentPosX_pixel + 10 > h + 4 && currentPosX_pixel + 10 < h + 11
								|| currentPosX_pixel + 20 - 3 > h + 4 && currentPosX_pixel + 20 - 3 < h + 11)
								&& currentPosY_pixel + 20 - 3 >= count && currentPosY_pixel + 20 - 3 < count + 5) {
							currentPosY = toPosition(count - 20 + 3);
							currentPosY_pixel = toPixel(currentPosY);
							if (momentY > 0) {
								momentY = 0;
							}
						} else if (h + 2 >= currentPosX_pixel + 3 && h + 2 < currentPosX_pixel + 20 - 3
								&& count >= currentPosY_pixel && count < currentPosY_pixel + 20 - 3
								|| h + 12 >= currentPosX_pixel + 3 && h + 12 < currentPosX_pixel + 20
								&& count + 8 >= currentPosY_pixel + 3 && count + 8 < currentPosY_pixel + 20 - 3
								|| currentPosX_pixel + 20 - 3 <= h + 12 && currentPosY_pixel >= count
								&& h + 12 - (currentPosX_pixel + 20 - 3) + (currentPosY_pixel - count) <= 6) {
							momentX = momentX / 20 * 19;
							momentY = momentY / 20 * 19;
							cmpFlg = 4;
							if (momentX < 0) {
								currentPosX = prevPosX - cmpFlg;
								currentPosX_pixel = toPixel(currentPosX);
							} else if (momentY > 0 || momentX * 10 / (-momentY + 1) > 10) {
								currentPosY = prevPosY + cmpFlg;
								currentPosY_pixel = toPixel(currentPosY);
							} else {
								currentPosX = prevPosX - cmpFlg;
								currentPosX_pixel = toPixel(currentPosX);
							}
							if (currentPosX_pixel + 20 - 3 >= h + 12 && currentPosY_pixel + 3 <= count + 12) {
								currentPosY_pixel = count + 10 - 3;
								currentPosY = toPosition(currentPosY_pixel);
							}
							if (currentPosY_pixel + 3 <= count && currentPosX_pixel + 20 - 3 >= h) {
								currentPosX_pixel = h - 20 + 3 + 2;
								currentPosX = toPosition(currentPosX_pixel);
							}
						}
					} else if (Map[n * mapWidth + ctry] == 9) {
						// Code 9 pushes out leftward and upward.
						if ((currentPosY_pixel + 3 > count && currentPosY_pixel + 3 < count + 8
								|| currentPosY_pixel + 10 > count && currentPosY_pixel + 10 < count + 8
								|| currentPosY_pixel + 20 - 3 > count && currentPosY_pixel + 20 - 3 < count + 8)
								&& currentPosX_pixel + 20 - 3 >= h && currentPosX_pixel + 20 - 3 < h + 5) {
							currentPosX = toPosition(h - 20 + 3);
							currentPosX_pixel = toPixel(currentPosX);
							if (momentX > 0) {
								momentX = 0;
							}
						} else if ((currentPosX_pixel + 3 > h && currentPosX_pixel + 3 < h + 9
								|| currentPosX_pixel + 10 > h && currentPosX_pixel + 10 < h + 9
								|| currentPosX_pixel + 20 - 3 > h && currentPosX_pixel + 20 - 3 < h + 9)
								&& currentPosY_pixel + 20 - 3 >= count && currentPosY_pixel + 20 - 3 < count + 5) {
							currentPosY = toPosition(count - 20 + 3);
							currentPosY_pixel = toPixel(currentPosY);
							if (momentY > 0) {
								momentY = 0;
							}
						} else if (h + 9 >= currentPosX_pixel + 3 && h + 9 < currentPosX_pixel + 20 - 3
								&& count >= currentPosY_pixel && count < currentPosY_pixel + 20 - 3
								|| h >= currentPosX_pixel && h < currentPosX_pixel + 20 - 3
								&& count + 8 >= currentPosY_pixel + 3 && count + 8 < currentPosY_pixel + 20 - 3
								|| currentPosX_pixel >= h && currentPosY_pixel >= count
								&& currentPosX_pixel - h + (currentPosY_pixel - count) <= 6) {
							momentX = momentX / 20 * 19;
							momentY = momentY / 20 * 19;
							cmpFlg = 4;
							if (momentX > 0) {
								currentPosX = prevPosX + cmpFlg;
								currentPosX_pixel = toPixel(currentPosX);
							} else if (momentY > 0 || momentX * 10 / (momentY - 1) > 10) {
								currentPosY = prevPosY + cmpFlg;
								currentPosY_pixel = toPixel(currentPosY);
							} else {
								currentPosX = prevPosX + cmpFlg;
								currentPosX_pixel = toPixel(currentPosX);
							}
							if (currentPosX_pixel + 3 <= h && currentPosY_pixel + 3 <= count + 12) {
								currentPosY_pixel = count + 10 - 3;
								currentPosY = toPosition(currentPosY_pixel);
							}
							if (currentPosY_pixel + 3 <= count && currentPosX_pixel + 3 <= h + 9) {
								currentPosX_pixel = h + 9 - 3;
								currentPosX = toPosition(currentPosX_pixel);
							}
						}
					} else if (Map[n * mapWidth + ctry] == 1) {
						// energy refill
						if (currentPosX_pixel + 3 <= h + 10 && currentPosX_pixel + 20 - 3 >= h + 1
								&& currentPosY_pixel + 3 <= count + 12 && currentPosY_pixel + 20 - 3 >= count) {
							// 467 is about a third of full energy (3 × 467 = 1401), 20 bar pixels.
							// The tile is removed, so each refill is taken once.
							hp += 467;
							if (hp > 1402) {
								hp = 1402;
							}
							Map[n * mapWidth + ctry] = 0;
						}
					} else if (Map[n * mapWidth + ctry] != 12 && Map[n * mapWidth + ctry] != 100) {
						if (Map[n * mapWidth + ctry] == 10) {
							// bumper
							if (currentPosX_pixel + 3 <= h + 9 && currentPosX_pixel + 20 - 3 >= h + 2
									&& currentPosY_pixel + 3 <= count + 11 && currentPosY_pixel + 20 - 3 >= count + 1) {
								// The first touch only starts bounceTimer and marks count2 so the
								// move is undone after the row. While bounceTimer runs, the bumper
								// blocks the player like a small solid square.
								if (bounceTimer == 0) {
									bounceTimer = 1;
									count2 = 1;
								} else {
									if (currentPosY_pixel + 3 > count + 1 && currentPosY_pixel + 3 < count + 11
											|| currentPosY_pixel + 10 > count + 1 && currentPosY_pixel + 10 < count + 11
											|| currentPosY_pixel + 20 - 3 > count + 1 && currentPosY_pixel + 20 - 3 < count + 11) {
										if (currentPosX_pixel + 20 - 3 >= h + 2 && currentPosX_pixel + 20 - 3 < h + 6 + 2) {
											currentPosX = toPosition(h + 2 - 20 + 3);
											currentPosX_pixel = toPixel(currentPosX);
											if (momentX > 0) {
												momentX = 0;
											}
										} else if (currentPosX_pixel + 3 >= h + 6 - 3 && currentPosX_pixel + 3 < h + 9) {
											currentPosX = toPosition(h + 9 - 3);
											currentPosX_pixel = toPixel(currentPosX);
											if (momentX < 0) {
												momentX = 0;
											}
										}
									}
									if (currentPosX_pixel + 3 > h + 2 && currentPosX_pixel + 3 < h + 9
											|| currentPosX_pixel + 10 > h + 2 && currentPosX_pixel + 10 < h + 9
											|| currentPosX_pixel + 20 - 3 > h + 2 && currentPosX_pixel + 20 - 3 < h + 9) {
										if (currentPosY_pixel + 20 - 3 >= count + 1 && currentPosY_pixel + 20 - 3 < count + 6 + 1) {
											currentPosY = toPosition(count + 1 - 20 + 3);
											currentPosY_pixel = toPixel(currentPosY);
											if (momentY > 0) {
												momentY = 0;
											}
										} else if (currentPosY_pixel + 3 >= count + 6 - 1 && currentPosY_pixel + 3 < count + 11) {
											currentPosY = toPosition(count + 11 - 3);
											currentPosY_pixel = toPixel(currentPosY);
											if (momentY < 0) {
												momentY = 0;
											}
										}
									}
								}
							}
						} else if (Map[n * mapWidth + ctry] == 14) {
							// warp hole pulls the player to its center
							if (currentPosX_pixel + 3 <= h + 22 && currentPosX_pixel + 20 - 3 >= h + 2
									&& currentPosY_pixel + 3 <= count + 22 && currentPosY_pixel + 20 - 3 >= count + 2
									&& warpTimer == 0) {
								// A warp hole covers 2 × 2 tiles, and its centre is 12 pixels in
								// from its origin. Momentum on each axis is set to ±20, one
								// position unit (half a pixel) per frame, toward that centre; the
								// warpTimer code further down stops each axis within a pixel of
								// it.
								warpTimer = 1;
								warpX = h + 12;
								warpY = count + 12;
								momentX = 0;
								if (warpX - (currentPosX_pixel + 10) > 0) {
									momentX = 20;
								}
								if (warpX - (currentPosX_pixel + 10) < 0) {
									momentX = -20;
								}
								momentY = 0;
								if (warpY - (currentPosY_pixel + 10) > 0) {
									momentY = 20;
								}
								if (warpY - (currentPosY_pixel + 10) < 0) {
									momentY = -20;
								}
							}
						} else if (Map[n * mapWidth + ctry] == 3) {
							// exit
							if (currentPosY_pixel + 3 > count + 14 && currentPosY_pixel + 3 < count + 23
									|| currentPosY_pixel + 10 > count + 14 && currentPosY_pixel + 10 < count + 23
									|| currentPosY_pixel + 20 - 3 > count + 14 && currentPosY_pixel + 20 - 3 < count + 23) {
								// The exit fills 2 × 2 tiles. Its lower band, 14 to 23 pixels
								// down, is solid from the sides, the top and the bottom.
								if (currentPosX_pixel + 20 - 3 >= h && currentPosX_pixel + 20 - 3 < h + 12) {
									currentPosX = toPosition(h - 20 + 3);
									currentPosX_pixel = toPixel(currentPosX);
									if (momentX > 0) {
										momentX = 0;
									}
								} else if (currentPosX_pixel + 3 >= h + 12 && currentPosX_pixel + 3 < h + 24) {
									currentPosX = toPosition(h + 24 - 3);
									currentPosX_pixel = toPixel(currentPosX);
									if (momentX < 0) {
										momentX = 0;
									}
								}
							}
							if (currentPosX_pixel + 3 > h && currentPosX_pixel + 3 < h + 23
									|| currentPosX_pixel + 10 > h && currentPosX_pixel + 10 < h + 23
									|| currentPosX_pixel + 20 - 3 > h && currentPosX_pixel + 20 - 3 < h + 23) {
								if (currentPosY_pixel + 20 - 3 >= count + 14 && currentPosY_pixel + 20 - 3 < count + 14 + 5) {
									currentPosY = toPosition(count + 14 - 20 + 3);
									currentPosY_pixel = toPixel(currentPosY);
									if (momentY > 0) {
										momentY = 0;
									}
								} else if (currentPosY_pixel + 3 >= count + 12 && currentPosY_pixel + 3 < count + 24) {
									currentPosY = toPosition(count + 24 - 3);
									currentPosY_pixel = toPixel(currentPosY);
									if (momentY < 0) {
										momentY = 0;
									}
								}
							}
							// Reaching the exit finishes the level only once the required gold
							// (needgold) is collected. Before that, the exit is just a solid frame.
							if (currentPosX_pixel <= h + 24 - 10 && currentPosX_pixel + 20 >= h + 10
									&& currentPosY_pixel <= count + 12 + 2 && currentPosY_pixel + 20 - 3 >= count + 12
									&& getgold >= needgold) {
								// Momentum and timers are cleared so mode 2 starts from rest; mode
								// 2 then uses momentX as its frame counter.
								momentX = 0;
								momentY = 0;
								bounceTimer = 0;
								warpTimer = 0;
								setBottomText("");
								setTopText("");
								if (IsSound != 0) {
									soundPlayer.stopSound();
									soundPlayer.pendingSound = 2;
									soundPlayer.playPending();
								}
								game_mode = 2;
							}
						}
					} else if (currentPosX_pixel + 3 <= h + 18 && currentPosX_pixel + 20 - 3 >= h
							&& currentPosY_pixel + 3 <= count + 12 + 3 && currentPosY_pixel + 20 - 3 >= count - 3) {
						// gold: the tile turns into a pickup popup with a free slot
						getgold++;
						// The popup takes the first slot whose timer has run out; cmpFlg ends at 3
						// when all are busy.
						for (cmpFlg = 0; cmpFlg < 3; cmpFlg++) {
							if (popupTimer[cmpFlg] <= 0) {
								popupTimer[cmpFlg] = 12;
								break;
							}
						}
						// Tile codes 96..98 mark a popup in progress. drawGame reads the slot from
						// code − 96 and clears the tile when the slot runs out. With all three
						// slots busy the gold is taken with no popup.
						Map[n * mapWidth + ctry] = (byte) (cmpFlg < 3 ? 96 + cmpFlg : 0);
					}
				}
				// After a first bumper touch in this row, the whole frame's move is undone and
				// momentum cleared; bounceTimer then blocks thrust.
				if (count2 != 0) {
					currentPosX = prevPosX;
					currentPosY = prevPosY;
					currentPosX_pixel = toPixel(currentPosX);
					currentPosY_pixel = toPixel(currentPosY);
					momentX = 0;
					momentY = 0;
				}
			}

			// parallax scrolling
			bkl_x -= momentX / 2 / 10;
			// Each star layer scrolls against the motion: the far layer by one step, the middle by
			// 1.5 steps and the near by 2. The % keeps each offset within one period of its layer,
			// since drawGame halves it.
			bkl_x %= 512;
			bkl_y -= momentY / 2 / 10;
			bkl_y %= 512;
			bkl_x2 -= momentX / 2 / 10 + momentX / 2 / 10 / 2;
			bkl_x2 %= 768;
			bkl_y2 -= momentY / 2 / 10 + momentY / 2 / 10 / 2;
			bkl_y2 %= 768;
			bkl_x3 -= momentX / 2 / 10 * 2;
			bkl_x3 %= 1024;
			bkl_y3 -= momentY / 2 / 10 + momentY / 2 / 10;
			bkl_y3 %= 1024;

			// facing direction
			counter = Math.abs(momentX);
			counter2 = Math.abs(momentY);
			// Facing follows the per-frame step. Horizontal motion picks left or right, turned
			// into an up or down diagonal when vertical speed is at least as large. With no
			// horizontal step, vertical motion turns the current side to its diagonal, and with no
			// motion at all it goes back to plain left or right.
			if (momentX / 2 / 10 < 0) {
				flip = 0;
				if (counter <= counter2) {
					flip = momentY < 0 ? 1 : 2;
				}
			} else if (momentX / 2 / 10 > 0) {
				flip = 3;
				if (counter <= counter2) {
					flip = momentY < 0 ? 4 : 5;
				}
			} else if (momentY / 2 / 10 < 0) {
				if (flip == 0 || flip == 2) {
					flip = 1;
				}
				if (flip == 3 || flip == 5) {
					flip = 4;
				}
			} else if (momentY / 2 / 10 > 0) {
				if (flip == 0 || flip == 1) {
					flip = 2;
				}
				if (flip == 3 || flip == 4) {
					flip = 5;
				}
			} else {
				if (flip == 1 || flip == 2) {
					flip = 0;
				}
				if (flip == 4 || flip == 5) {
					flip = 3;
				}
			}
			// Energy drains 2 per frame, so a full 1402 lasts 701 frames, about 58 seconds at 83
			// ms a frame.
			hp -= 2;
			bal_char_no = 0;
			// char_no is 1 above speed 60 (3600 = 60²) unless a turn frame was chosen. Above 120
			// (14400), bal_char_no 1 adds an extra sprite when thrust points along the facing; up
			// and down thrust match either diagonal on that side.
			if (char_no != 2 && counter * counter + counter2 * counter2 > 3600) {
				char_no = 1;
				if (counter * counter + counter2 * counter2 > 14400) {
					if (flip == pos) {
						bal_char_no = 1;
					}
					if (pos == 6 && (flip == 1 || flip == 4)) {
						bal_char_no = 1;
					}
					if (pos == 7 && (flip == 2 || flip == 5)) {
						bal_char_no = 1;
					}
				}
			}
			// bounceTimer runs 1 to 40, then −40 back up to 0, where the nonzero test stops it.
			if (bounceTimer != 0 && ++bounceTimer > 40) {
				bounceTimer = -40;
			}
			if (warpTimer != 0) {
				if (warpTimer > 0) {
					// While the hole pulls, each axis stops within 1 pixel of its centre.
					if (currentPosX_pixel + 10 <= warpX + 1 && currentPosX_pixel + 10 >= warpX - 1) {
						momentX = 0;
					}
					if (currentPosY_pixel + 10 <= warpY + 1 && currentPosY_pixel + 10 >= warpY - 1) {
						momentY = 0;
					}
				}
				if (++warpTimer > 60) {
					warpTimer = -40;
				}
			}
			// Energy runs out below 23. momentX is reset because mode 1 uses it to count frames.
			if (hp / 23 <= 0) {
				hp = 0;
				momentX = 0;
				momentY = 2;
				bounceTimer = 0;
				warpTimer = 0;
				cmpFlg = 9;
				setBottomText("");
				setTopText("");
				if (IsSound != 0) {
					soundPlayer.stopSound();
					soundPlayer.pendingSound = 3;
					soundPlayer.playPending();
				}
				game_mode = 1;
			}
			if (level == 11) {
				// ending sequence
				momentX = 38;
				// Level 11 is the scripted ending. count_ending counts its frames and moves the
				// player across at a quarter pixel per frame.
				player_x = -20 + count_ending / 4;
				// The ending fixes the sprite and puts hp back to 128 each frame (5 bar pixels),
				// so the energy check never fires. momentX 38 moves the view one position unit per
				// frame.
				player_y = 48;
				flip = 3;
				hp = 128;
				char_no = 1;
				on_off = true;
				pos = 3;
				count_ending++;
				// The ending continues until the flag of key code −7 is held, or a key is freshly
				// pressed after frame 760, when drawGame shows the closing text.
				if ((KeyCode & 0x400000) == 0 && (count_ending <= 760 || prevKeyCode != 0 || KeyCode == 0)) {
					return;
				}
				h = 0;
				count = 0;
				count2 = 0;
				cmpFlg = 0;
				if (IsSound != 0) {
					soundPlayer.stopSound();
				}
				// The best score is raised only after both comparisons. Updating hiscore first
				// would make score > hiscore false and skip the high-score screen.
				if (score > hiscore) {
					setBottomText("");
					setTopText("");
					game_status = 6;
				} else {
					setBottomText(texts[3]);
					game_status = 1;
				}
				if (score > hiscore) {
					hiscore = score;
				}
			}
			return;
		}
		// Options (mode 3) may be opened from flying or from pause; isPaused records which.
		if (game_mode == 3) {
			// pause options
			if (soundChanged != 0) {
				if (IsSound != 0) {
					soundPlayer.playPending();
				}
				prevKeyCode = 1;
				soundChanged = 0;
			}

			// Options react only to a fresh press (nothing held last frame). selected 0 is the
			// map row, 1 the sound row.
			if (prevKeyCode == 0) {
				if ((KeyCode & 0x20000) != 0 || (KeyCode & 4) != 0) {
					selected = 0;
				}
				if ((KeyCode & 0x80000) != 0 || (KeyCode & 0x100) != 0) {
					selected = 1;
				}
				if ((KeyCode & 0x100000) != 0 || (KeyCode & 0x20) != 0) {
					if (selected == 0) {
						ShowMap ^= 1;
					} else {
						IsSound ^= 1;
						if (IsSound != 0) {
							soundPlayer.pendingSound = 1;
							soundPlayer.playPending();
						} else {
							soundPlayer.stopSound();
						}
					}
				}
			}
			// Key −6 leaves options for where they were opened from: pause when isPaused is set,
			// flying otherwise.
			if ((KeyCode & 0x200000) != 0 && (prevKeyCode & 0x200000) == 0) {
				if (isPaused) {
					setTopText(texts[4]);
					setBottomText(texts[6]);
					game_mode = 4;
					if (IsSound != 0) {
						soundPlayer.stopSound();
					}
				} else {
					setTopText(texts[15]);
					setBottomText(texts[6]);
					game_mode = 0;
				}
				return;
			}
			// Key −7 quits to the menu. h, count and count2 are the menu's level, picking flag and
			// row, so they are reset here.
			if ((KeyCode & 0x400000) != 0 && (prevKeyCode & 0x400000) == 0) {
				setTopText("");
				setBottomText(texts[3]);
				h = 0;
				count = 0;
				count2 = 0;
				gameover_blink = 0;
				game_status = 1;
				if (IsSound != 0) {
					soundPlayer.stopSound();
				}
			}
		} else if (game_mode == 4) {
			// paused
			setTopText(texts[4]);
			// The labels are set every frame because hideNotify enters this mode without setting
			// them.
			setBottomText(texts[6]);
			if (soundChanged != 0) {
				if (IsSound != 0) {
					soundPlayer.playPending();
				}
				soundChanged = 0;
			}
			// Resuming plays sound 1.
			if ((KeyCode & 0x200000) != 0 && (prevKeyCode & 0x200000) == 0) {
				setBottomText(texts[6]);
				setTopText(texts[15]);
				game_mode = 0;
				if (IsSound != 0) {
					soundPlayer.pendingSound = 1;
					soundPlayer.playPending();
				}
				return;
			}
			if ((KeyCode & 0x400000) != 0 && (prevKeyCode & 0x400000) == 0) {
				setTopText(texts[1]);
				setBottomText(texts[2]);
				isPaused = true;
				selected = 0;
				game_mode = 3;
			}
		} else if (game_mode == 1) {
			// out of energy
			char_no = 19;
			flip = 0;
			count_nimiri = 0;
			bal_char_no = 0;
			on_off = false;
			// momentX counts frames from 0, and sound 7 starts at 20. After that the player sprite
			// moves off-screen (x 128) and momentY grows by 3 per frame: the burst is drawn below
			// 60 and a banner above 120. Once momentX passes 120, about 100 frames later, the gold
			// is scored and the game goes to the high-score screen or the menu.
			if (momentX == 20 && IsSound != 0) {
				soundPlayer.stopSound();
				soundPlayer.pendingSound = 7;
				soundPlayer.playPending();
			}
			if (momentX++ > 20) {
				player_x = 128;
				momentY += 3;
				if (momentX > 120) {
					// When energy runs out, only the gold collected counts toward the score.
					score += getgold * 1000;
					game_status = 1;
					if (score > hiscore) {
						game_status = 6;
					} else {
						setBottomText(texts[3]);
					}
					if (score > hiscore) {
						hiscore = score;
					}
					h = 0;
					count = 0;
					count2 = 0;
					cmpFlg = 0;
				}
			}
		} else {
			// stage clear: the player flies away
			char_no = 25;
			flip = 0;
			count_nimiri = 0;
			gameover_blink = 0;
			bal_char_no = 0;
			on_off = false;
			// momentX counts frames from 0. After 25 frames the player turns to fly up, with
			// momentY growing by (momentX − 20) / 4 each frame, and the stage is scored once the
			// sprite is 40 pixels above the top.
			if (momentX++ > 24) {
				flip = 4;
				char_no = 0;
				pos = 6;
				on_off = true;
				momentY += (momentX - 20) / 4;
				player_y -= momentY;
				if (player_y < -40) {
					// Stage score is 1000 per gold, 10000 when every gold was taken, and 50 per
					// bar pixel left. With 8 of 8 gold and hp 920 (40 pixels): 8000 + 10000 + 2000
					// = 20000. drawGame's tally adds the same sum row by row.
					score = score + getgold * 1000 + (getgold == totalgold ? 10000 : 0) + hp / 23 * 50;
					// Here maxlevel rises to 10 at most; keyPressed's key sequence sets 11.
					if (level + 1 > maxlevel && level < 10) {
						maxlevel = level + 1;
					}
					cmpFlg = 0;
					bal_char_no = 0;
					on_off = false;
					momentX = 0;
					// drawflg 1 leaves out the map, player and HUD on the tally screen.
					drawflg = 1;
					game_status = 5;
				}
			}
		}
	}

	/**
	 * Intro before a level (status 3). The player flies right across a banner with the level and
	 * gold counts and stops once at x 54 for an idle animation. Past x 148 the curtain closes by 6
	 * per frame, and when w passes the limit the start position is loaded and status 4 reopens it.
	 * Here j, w and h are frame marks and counters, not map coordinates.
	 */
	private void updateIntro() {
		if (soundChanged != 0) {
			if (IsSound != 0) {
				soundPlayer.playPending();
			}
			soundChanged = 0;
		}

		// From −20 in steps of 2, x 54 is reached after 37 frames. j holds the frame the stop
		// began, so the stop lasts about 25 frames, and player_x++ to 55 leaves this branch.
		if (player_x == 54) {
			char_no = 0;
			on_off = false;
			// On the ninth frame of the stop, count_nimiri 51 shows the idle sprite; at h 16, w 1
			// switches to its second frame, because drawGame uses w for this while the status is
			// 3.
			if (h++ == 8) {
				count_nimiri = 51;
			}
			if (h == 16) {
				w = 1;
			}
			if (frameno > j + 24) {
				count_nimiri = 0;
				on_off = true;
				player_x++;
			}
		} else {
			bkl_x--;
			bkl_x2 -= 2;
			bkl_x3 -= 4;
			player_x += 2;
			player_y = 78;
			flip = 3;
			char_no = 1;
			on_off = true;
			pos = 3;
			// The curtain closes to 70, or to half the longer screen side for levels 1, 5, 8 and
			// 10, whose bands grow by 2 × w; the second limit applies only once cmpFlg is 0.
			int curtainLimit = game_status != 3 && game_status != 4 || cmpFlg != 0
					|| level != 1 && level != 5 && level != 8 && level != 10
					? 70 : (mapHeight_pixel > w_pixel ? mapHeight_pixel : w_pixel) / 2;
			if (player_x > 148) {
				j = 0;
				w += 6;
				cmpFlg = 0;
				if (w > curtainLimit) {
					player_x = 54;
					player_y = 48;
					// count and count2 still hold the start position loadLevel read, already in
					// position units.
					currentPosX = count;
					currentPosY = count2;
					currentPosX_pixel = toPixel(currentPosX);
					currentPosY_pixel = toPixel(currentPosY);
					char_no = 0;
					on_off = false;
					// momentX carries the closed size into updateCurtain, which shrinks it by 6
					// per frame; drawflg 15 turns on the map, player and HUD.
					momentX = w;
					drawflg = 15;
					game_status = 4;
				}
			} else {
				j = frameno;
				w = 0;
				h = 0;
			}
		}
	}

	/**
	 * Status 4. momentX, which drawGame draws as w, shrinks by 6 per frame while the map shows.
	 * Once it reaches 0, cmpFlg counts to its 22nd frame, then play starts with sound 1. selected
	 * keeps the start frame, so drawGame shows the start banner for 20 frames.
	 */
	private void updateCurtain() {
		momentX -= 6;
		// j and w follow the player's tile as in updatePlay, so the map is drawn around the start
		// position.
		j = currentPosX_pixel / 12 - 4 < 0 ? mapWidth + (currentPosX_pixel / 12 - 4) : currentPosX_pixel / 12 - 4;
		w = currentPosY_pixel / 12 - 4 < 0 ? mapHeight + (currentPosY_pixel / 12 - 4) : currentPosY_pixel / 12 - 4;
		if (momentX <= 0 && cmpFlg++ > 20) {
			momentX = 0;
			selected = frameno;
			setTopText(texts[15]);
			setBottomText(texts[6]);
			if (IsSound != 0) {
				soundPlayer.stopSound();
				soundPlayer.pendingSound = 1;
				soundPlayer.playPending();
			}
			game_status = 0;
		}
	}

	/**
	 * Status 5 tally. cmpFlg counts frames, and drawGame reveals rows past 15, 23, 31, 39 and 51,
	 * the frames where a sound plays here; the next level loads on the 82nd frame. Case 15 queues
	 * sound 5 and falls through to play it, cases 23, 31 and 39 restart the pending sound, and
	 * case 51 queues sound 6.
	 */
	private void updateStageClear() {
		if (cmpFlg++ > 80) {
			game_status = 2;
			return;
		}
		if (IsSound != 0) {
			switch (cmpFlg) {
			case 15:
				soundPlayer.stopSound();
				soundPlayer.pendingSound = 5;
				// fall through
			case 23:
			case 31:
			case 39:
				soundPlayer.stopSound();
				break;
			case 51:
				soundPlayer.stopSound();
				soundPlayer.pendingSound = 6;
				break;
			default:
				return;
			}
			soundPlayer.playPending();
		}
	}

	/**
	 * Menu logic for status 1. It returns false when run must end the frame early: after exiting
	 * the app, or after choosing a game to load. count2 is the main-menu row (0 start, 1 sound, 2
	 * level select, 3 help, 4 about), count is nonzero while a level is being picked, and h is
	 * that level.
	 */
	private boolean updateMenu() {
		if (menuScreen == 1) {
			// Exit confirmation: key −6 exits and key −7 goes back. These subscreens react to held
			// keys, not only to fresh presses.
			if ((KeyCode & 0x200000) != 0) {
				// exit
				midlet.exitApp();
				return false;
			}
			if ((KeyCode & 0x400000) != 0) {
				setTopText("");
				setBottomText(texts[2]);
				menuScreen = 0;
			}
			return true;
		}
		if (menuScreen == 2) {
			if ((KeyCode & 0x200000) != 0) {
				setTopText("");
				setBottomText(texts[2]);
				menuScreen = 0;
			}
			return true;
		}
		if (menuScreen == 3) {
			if ((KeyCode & 0x200000) != 0) {
				setTopText("");
				setBottomText(texts[2]);
				menuScreen = 0;
			}
			return true;
		}
		if (soundChanged != 0) {
			prevKeyCode = 1;
			soundChanged = 0;
		}

		// The main menu reacts only to fresh presses.
		if (prevKeyCode == 0) {
			if ((KeyCode & 0x100000) != 0 || (KeyCode & 0x20) != 0) {
				// score is cleared on every select press, so each game starts from 0.
				score = 0;
				if (count2 == 0) {
					setBottomText("");
					level = 0;
					game_status = 2;
					return false;
				}
				if (count2 == 1) { // sound
					IsSound ^= 1;
				} else if (count2 == 2) {
					if (count != 0) {
						setTopText("");
						setBottomText("");
						// loadLevel increments level before loading, so h − 1 loads level h.
						level = h - 1;
						game_status = 2; // level
						return false;
					}
					// The first select on this row starts picking at level 1; the next select
					// loads that level.
					count = 1;
					h = 1;
					setTopText(texts[1]);
					setBottomText("");
				} else if (count2 == 3) {
					setTopText(texts[1]);
					setBottomText("");
					menuScreen = 2;
					scrollLine = 0;
				} else if (count2 == 4) {
					setTopText(texts[1]);
					setBottomText("");
					menuScreen = 3;
					scrollLine = 0;
				}
			}
			// Keys 6 or −4 step forward and keys 4 or −3 step back. While picking they move
			// through levels 1 to maxlevel, otherwise through rows 0 to 4; both wrap around, and
			// row 2 is skipped while maxlevel is 0.
			if ((KeyCode & 0x10000) == 0 && (KeyCode & 0x10) == 0) {
				if ((KeyCode & 0x40000) != 0 || (KeyCode & 0x40) != 0) {
					if (count2 == 2 && count != 0) {
						if (++h > maxlevel) {
							h = 1;
						}
					} else {
						if (++count2 > 4) {
							count2 = 0;
						}
						if (count2 == 2 && maxlevel == 0) {
							count2++;
						}
					}
				}
			} else if (count2 == 2 && count != 0) {
				if (--h <= 0) {
					h = maxlevel;
				}
			} else {
				if (--count2 < 0) {
					count2 = 4;
				}
				if (count2 == 2 && maxlevel == 0) {
					count2--;
				}
			}
			// Key −6 cancels level picking.
			if (count != 0 && (KeyCode & 0x200000) != 0) {
				count = 0;
				setTopText("");
				setBottomText(texts[3]);
			}
			// Key −7 opens the exit confirmation unless a level is being picked.
			if ((KeyCode & 0x400000) != 0 && (count2 != 2 || count == 0)) {
				menuScreen = 1;
				lastKey = 0;
				setTopText(texts[21]);
				setBottomText(texts[22]);
			}
		}
		return true;
	}

	/**
	 * Status 6 puts the player sprite in a fixed pose and returns to the menu on the first fresh
	 * key press, resetting the menu's row and level fields.
	 */
	private void updateHighScore() {
		if (soundChanged != 0) {
			prevKeyCode = 1;
			soundChanged = 0;
		}
		if (cmpFlg == 0) {
			cmpFlg = 1;
		}
		drawflg = 9;
		char_no = 25;
		flip = 0;
		count_nimiri = 0;
		bal_char_no = 0;
		on_off = false;
		player_x = 57;
		player_y = 66;
		if (prevKeyCode == 0 && KeyCode != 0) {
			h = 0;
			count = 0;
			count2 = 0;
			setBottomText(texts[3]);
			game_status = 1;
		}
	}

	/**
	 * Loads the next level, level + 1, and resets per-level state; the intro (status 3) follows.
	 */
	private void loadLevel() throws IOException {
		// cmpFlg 1 keeps the curtain from being drawn until updateIntro clears it.
		cmpFlg = 1;
		count_ending = 0;
		player_x = -20;
		currentPosX = 0;
		currentPosY = 0;
		momentX = 0;
		momentY = 0;
		bkl_x = 128;
		bkl_x2 = 128;
		bkl_x3 = 128;
		bal_char_no = 0;
		count_fade = 0;
		count_time2 = 0;
		count_nimiri = 0;
		// Full energy: 1402 / 23 = 60 bar pixels.
		hp = 1402;
		getgold = 0;
		bounceTimer = 0;
		warpTimer = 0;
		popupTimer[0] = 0;
		popupTimer[1] = 0;
		popupTimer[2] = 0;
		level++;
		game_mode = 0;
		drawflg = 9;
		game_status = 3;

		// The map file holds width, height, start column, start row, total gold and needed gold,
		// then width × height tile codes row by row, one byte each. The start tile is converted to
		// position units (× 12 × 2) and kept in count and count2 for updateIntro.
		mapStream = this.getClass().getResourceAsStream("/map/map" + level + ".dat");
		mapWidth = mapStream.read();
		mapHeight = mapStream.read();
		// start position
		count = mapStream.read() * 12 * 2;
		count2 = mapStream.read() * 12 * 2;
		totalgold = mapStream.read();
		needgold = mapStream.read();
		System.gc();
		Map = new byte[mapWidth * mapHeight];

		for (counter = 0; counter < mapWidth * mapHeight; counter++) {
			Map[counter] = (byte) mapStream.read();
		}

		mapStream.close();

		// exit position
		for (counter = 0; counter < mapWidth; counter++) {
			// The grid is scanned column by column, so the last code 3 in that order becomes the
			// exit on the mini map.
			for (counter2 = 0; counter2 < mapHeight; counter2++) {
				if (Map[counter2 * mapWidth + counter] == 3) {
					exitTileX = counter;
					exitTileY = counter2;
				}
			}
		}

		// turn randomly chosen gold tiles into their second kind
		ctry = 0;
		// Passes repeat until at least one tile, and at least totalgold / 2 tiles, of code 12 have
		// turned into 100, each candidate with chance 1/2. The method returns only from inside
		// this loop.
		while (true) {
			for (counter = 0; counter < mapWidth; counter++) {
				for (counter2 = 0; counter2 < mapHeight; counter2++) {
					if (Map[counter2 * mapWidth + counter] == 12 && (rand.nextInt() & 1) == 0) {
						Map[counter2 * mapWidth + counter] = 100;

						if (++ctry >= totalgold / 2) {
							// Level 11 skips the intro and curtain: it starts in play at the start
							// position with drawflg 11, which has no HUD, and sound 1. Other
							// levels queue sound 0 for the intro.
							if (level == 11) {
								currentPosX = count;
								currentPosY = count2;
								drawflg = 11;
								game_status = 0;
								setBottomText(texts[5]);
								if (IsSound == 0) {
									return;
								}
								soundPlayer.pendingSound = 1;
							} else {
								if (IsSound == 0) {
									return;
								}
								soundPlayer.pendingSound = 0;
							}
							soundPlayer.playPending();
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Language choice. Keys 2 or −1 and 8 or −2 move through five entries with wraparound, once
	 * per frame while held. Select (key 5 or −5) loads everything for that language and opens the
	 * menu.
	 */
	private void updateTitleMenu() {
		if ((KeyCode & 0x20000) != 0 || (KeyCode & 4) != 0) {
			languageIndex = ((languageIndex == 0) ? 4 : languageIndex - 1);
			lastKey = 0;
		} else if ((KeyCode & 0x80000) != 0 || (KeyCode & 0x100) != 0) {
			languageIndex = ((languageIndex == 4) ? 0 : languageIndex + 1);
			lastKey = 0;
		} else if ((KeyCode & 0x100000) != 0 || (KeyCode & 0x20) != 0) {
			// Status −1 makes paint show the loading screen while loadAssetsAndStart repaints
			// after each image.
			game_status = -1;
			lastKey = 0;
			loadAssetsAndStart();
		}
	}

	/**
	 * Animation outside pause. tileAnimFrame steps 0 to 10 every second frame. A shooting star may
	 * start when frameno plus the player's pixel x and y is a multiple of 60, then moves 4 right
	 * and 2 down per frame until it leaves the 128 × 128 area; star1_x of 0 means no star.
	 */
	private void advanceFrame() {
		if (frameno % 2 == 0) {
			tileAnimFrame = tileAnimFrame < 10 ? tileAnimFrame + 1 : 0;
		}

		// the shooting star stops while the game is paused
		if (game_mode != 3 && game_mode != 4) {
			if (star1_x == 0) {
				if ((frameno + currentPosX_pixel + currentPosY_pixel) % 60 == 0) {
					star1_x = Math.abs(rand.nextInt()) % 128;
					star1_y = Math.abs(rand.nextInt()) % 128;
					kirakira = (frameno + 1) & 3;
				}
			} else {
				star1_x += 4;
				star1_y += 2;
				if (star1_x < 0 || star1_x >= 128 || star1_y < 0 || star1_y >= 128) {
					star1_x = 0;
				}
			}
		}

		if (game_mode != 3 && game_mode != 4) {
			frameno++;
		}
	}

	/**
	 * Repaints at once, so the bar advances while every image loads within a single frame.
	 */
	private void addLoadProgress(int amount) {
		loadImageCounter += amount;
		repaint();
		serviceRepaints();
	}

	/**
	 * Hidden during normal flight outside the ending, the game switches to pause mode 4; sound
	 * stops in every state.
	 */
	protected final void hideNotify() {
		if (game_mode == 0 && game_status == 0 && level != 11) {
			game_mode = 4;
		}
		soundPlayer.stopSound();
	}

	protected final void showNotify() {
	}

	/**
	 * Draws the screen game_status selects: statuses 0 and 2 to 6 go to drawGame, and drawHud
	 * always paints the soft-key bar last.
	 */
	protected final void paint(Graphics g) {
		if (!gameInitialised) {
			return;
		}

		g.setFont(font);
		g.setClip(0, 0, w_pixel, h_pixel);
		if (game_status == -3) {
			drawLogo(g);
		} else if (game_status == -2) {
			drawTitle(g);
		} else if (game_status == -1) {
			drawLoading(g, loadImageCounter, 104);
		} else if (game_status == 1) {
			drawMenu(g);
		} else {
			drawGame(g);
		}
		drawHud(g);
	}

	/**
	 * Draws play and the screens that share its background: the intro (3), curtain (4), tally (5),
	 * high score (6) and the ending. Layers go from back to front: background, far and middle
	 * stars, shooting star, tiles, flame and player, near stars, HUD, then overlays. It also
	 * advances blinkPhase, the popup timers and the banner counters, so these change once per
	 * painted frame.
	 */
	private void drawGame(Graphics g) {
		if (game_mode == 0) {
			// red pulse while energy is low
			if (hp / 23 <= 20 && hp / 23 > 15) {
				// With hp / 23 from 16 to 20, the red part pulses through a 16-frame cycle of 0,
				// 32 … 224 and back; outside that range it fades by 8 per frame.
				if (frameno % 16 < 8) {
					gameover_blink = (frameno % 8) * 32;
				} else {
					gameover_blink = (7 - (frameno % 8)) * 32;
				}
			} else if (gameover_blink != 0) {
				gameover_blink -= 8;
			}
		}
		g.setColor(gameover_blink, 0, 195);
		g.fillRect(0, 0, w_pixel, mapHeight_pixel);
		// far star layer
		for (counter = 0; counter < 50; counter++) {
			// Far layer: st_x + bkl_x / 2, wrapped by its period of 256. Only 0 to 127 is visible,
			// so st_x 200 with offset 0 maps to −56 and is skipped. y is spread over the play
			// height by scaleY.
			counter2 = st_x[counter] + bkl_x / 2;
			if (st_x[counter] + bkl_x / 2 >= 128) {
				counter2 = st_x[counter] - 256 + bkl_x / 2;
			}
			if (st_x[counter] + bkl_x / 2 < 0) {
				counter2 = st_x[counter] + 256 + bkl_x / 2;
			}
			if (counter2 >= 0 && counter2 < 128) {
				ctry = st_y[counter] + bkl_y / 2;
				if (st_y[counter] + bkl_y / 2 >= 128) {
					ctry = st_y[counter] - 256 + bkl_y / 2;
				}
				if (st_y[counter] + bkl_y / 2 < 0) {
					ctry = st_y[counter] + 256 + bkl_y / 2;
				}
				if (ctry >= 0 && ctry < 128) {
					g.setColor(255, 255, 255);
					g.fillRect(px(counter2), scaleY(ctry), px(1), px(1));
				}
			}
		}
		// middle star layer
		for (counter = 0; counter < 50; counter++) {
			// Middle layer: stars spaced 1.5 times wider, with a period of 384.
			counter2 = st_x[counter] + st_x[counter] / 2 + bkl_x2 / 2;
			if (st_x[counter] + st_x[counter] / 2 + bkl_x2 / 2 >= 128) {
				counter2 = st_x[counter] + st_x[counter] / 2 - 384 + bkl_x2 / 2;
			}
			if (st_x[counter] + st_x[counter] / 2 + bkl_x2 / 2 < 0) {
				counter2 = st_x[counter] + st_x[counter] / 2 + 384 + bkl_x2 / 2;
			}
			if (counter2 >= 0 && counter2 < 128) {
				ctry = st_y[counter] + st_y[counter] / 2 + bkl_y2 / 2;
				if (st_y[counter] + st_y[counter] / 2 + bkl_y2 / 2 >= 128) {
					ctry = st_y[counter] + st_y[counter] / 2 - 384 + bkl_y2 / 2;
				}
				if (st_y[counter] + st_y[counter] / 2 + bkl_y2 / 2 < 0) {
					ctry = st_y[counter] + st_y[counter] / 2 + 384 + bkl_y2 / 2;
				}
				if (ctry >= 0 && ctry < 128) {
					g.setColor(255, 255, 255);
					g.fillRect(px(counter2), scaleY(ctry), px(2), px(1));
				}
			}
		}

		if (star1_x != 0) {
			g.setColor(200, 200, 255);
			g.drawLine(px(star1_x), px(star1_y), px(star1_x - 4 * kirakira), px(star1_y - 2 * kirakira));
			drawImage(g, sprites[98], px(star1_x), px(star1_y - 1));
		}

		if (game_mode != 3 && game_mode != 4 && frameno % 4 == 0) {
			blinkPhase ^= 1;
		}
		if ((drawflg & 2) != 0) {
			// map tiles
			for (counter = -1; counter < mapHeight; counter++) {
				for (counter2 = -1; counter2 < mapWidth; counter2++) {
					// Rows and columns −1 to 11 around (w, j) are visited. The index then jumps to
					// size − 2, so the last two steps reach, through the modulo, the tiles just
					// before j and w.
					if (counter == 12) {
						counter = mapHeight - 2;
					}
					if (counter2 == 12) {
						counter2 = mapWidth - 2;
					}
					ctry = Math.abs((j + counter2) % mapWidth);
					n = Math.abs((w + counter) % mapHeight);
					if (Map[n * mapWidth + ctry] == 0) {
						continue;
					}
					// h and count are the player's pixel position, shifted by one map size when
					// the tile lies across the wrap seam from the player.
					h = currentPosX_pixel;
					if (ctry < 8 && currentPosX_pixel >= (mapWidth - 1) * 12 - 72) {
						h = currentPosX_pixel - mapWidth * 12;
					}
					if (ctry > mapWidth - 8 && currentPosX_pixel <= 72) {
						h = currentPosX_pixel + mapWidth * 12;
					}
					count = currentPosY_pixel;
					if (n < 6 && currentPosY_pixel >= mapHeight * 12 - 72) {
						count = currentPosY_pixel - mapHeight * 12;
					}
					if (n > mapHeight - 8 && currentPosY_pixel <= 72) {
						count = currentPosY_pixel + mapHeight * 12;
					}
					count2 = 0;
					// Gold is drawn 3 pixels lower and blinks between two sprites; during the
					// ending it is hidden after frame 760.
					if (Map[n * mapWidth + ctry] == 12 || Map[n * mapWidth + ctry] == 100) {
						// gold
						count += 3;
						count2 = blinkPhase;
						if (level == 11 && count_ending > 760) {
							continue;
						}
					}
					if (Map[n * mapWidth + ctry] == 10) {
						count2 = tileAnimOffsets[tileAnimFrame];
					}
					if (Map[n * mapWidth + ctry] == 14) {
						count2 = blinkPhase;
					}
					// An open exit blinks during flight and shows sprite 42 above itself.
					if (Map[n * mapWidth + ctry] == 3 && getgold >= needgold && game_mode == 0) {
						count2 = blinkPhase;
						if (blinkPhase == 0) {
							drawImage(g, sprites[42], px(54 + (ctry * 12 - h) + 12 - 6), px(48 + (n * 12 - count) - 20));
						}
					}
					if (Map[n * mapWidth + ctry] >= 96 && Map[n * mapWidth + ctry] < 100) {
						// pickup popup
						cmpFlg = Map[n * mapWidth + ctry] - 96;
						// The popup's screen position follows its tile.
						popupX[cmpFlg] = 54 + (ctry * 12 - h);
						popupY[cmpFlg] = 48 + (n * 12 - count);
						if (popupTimer[cmpFlg] <= 0) {
							Map[n * mapWidth + ctry] = 0;
						}
					} else {
						// Tiles are placed relative to the player at (54, 48) and skipped when
						// they lie wholly outside the play area.
						int tileX = px(54 + (ctry * 12 - h));
						int tileY = px(48 + (n * 12 - count));
						if (tileX > -24 && tileX < w_pixel && tileY > -24 && tileY < mapHeight_pixel) {
							drawImage(g, sprites[Map[n * mapWidth + ctry] - 1 + count2], tileX, tileY);
						}
					}
				}
			}
		}
		if ((drawflg & 8) != 0) {
			// jet flame
			if (on_off) {
				if (frameno % 3 == 0 && game_mode != 3 && game_mode != 4) {
					blink ^= 1;
				}
				// The flame's row in ch_x and ch_y is char_no + bal_char_no, or row 0 for a turn
				// frame. Its sprite is 59 plus a base by direction (4 for pos 2 and 4, 8 for pos 1
				// and 5, 26 for up and down), plus that row, plus blink. Totals of 7 and 5 get a
				// small vertical shift.
				counter = char_no + bal_char_no;
				counter2 = (char_no == 2 ? 0 : counter) * 8;
				ctry = 0;
				if (pos == 2 || pos == 4) {
					ctry = 4;
				}
				if (pos == 1 || pos == 5) {
					ctry = 8;
				}
				if (pos == 6 || pos == 7) {
					ctry = 26;
				}
				ctry = ctry + (char_no == 2 ? 0 : counter) + blink;
				timer = 0;
				if (ctry == 7) {
					timer = -3;
				} else if (ctry == 5) {
					timer = 2;
				}
				drawImage(g, sprites[59 + ctry], px(player_x + ch_x[pos + counter2]), px(player_y + ch_y[pos + counter2] + timer));
			}
			// player
			counter = flip * 3 + char_no;
			// The usual sprite 16 + flip × 3 + char_no is replaced during a bounce (34 or 35), a
			// warp pull (35 to 38) and the idle animation (39 or 40, or 39 + w in the intro). In
			// the negative phases of the timers the player is drawn only on blinkPhase 0.
			if (bounceTimer > 0) {
				counter = 18 + blinkPhase;
			}
			if (warpTimer > 0) {
				counter = 19 + frameno % 4;
			}
			if (count_nimiri > 50) {
				counter = 23 + (game_status == 3 ? w : count_nimiri < 58 ? 0 : 1);
			}
			if (bounceTimer >= 0 && warpTimer >= 0 || blinkPhase == 0) {
				drawImage(g, sprites[16 + counter], px(player_x), px(player_y));
			}

			// burst when out of energy
			if (game_mode == 1 && momentX > 20 && momentY < 60) {
				// Eight burst sprites spread from the screen centre as momentY grows. The diagonal
				// ones move 42/60 of that distance, close to 1/√2, so all eight stay about equally
				// far out.
				counter = 42 * momentY / 60;
				int centerX = w_pixel / 2 - 6;
				int centerY = mapHeight_pixel / 2 - 6;
				drawImage(g, sprites[93 + blinkPhase], centerX, centerY - px(momentY));
				drawImage(g, sprites[93 + blinkPhase], centerX + px(counter), centerY - px(counter));
				drawImage(g, sprites[93 + blinkPhase], centerX + px(momentY), centerY);
				drawImage(g, sprites[93 + blinkPhase], centerX + px(counter), centerY + px(counter));
				drawImage(g, sprites[93 + blinkPhase], centerX, centerY + px(momentY));
				drawImage(g, sprites[93 + blinkPhase], centerX - px(counter), centerY + px(counter));
				drawImage(g, sprites[93 + blinkPhase], centerX - px(momentY), centerY);
				drawImage(g, sprites[93 + blinkPhase], centerX - px(counter), centerY - px(counter));
			}
			// Drawn at high speed on blink frames next to the fixed player position; flip chooses
			// one of four sprites and its offset.
			if (bal_char_no != 0 && blink != 0 && on_off) {
				walk_count = 0;
				counter = 2;
				counter2 = 4;
				if (flip != 2 && flip != 5) {
					if (flip == 0) {
						walk_count += 2;
						counter = 4;
						counter2 = 0;
					} else if (flip == 3) {
						walk_count += 3;
						counter = 4;
						counter2 = 0;
					}
				} else {
					walk_count++;
				}
				drawImage(g, sprites[45 + walk_count], px(54 - counter), px(48 - counter2));
			}
		}

		// near star layer
		for (counter = 0; counter < 50; counter++) {
			// Near layer: stars at twice the spacing, with a period of 512, drawn with sprite 97.
			counter2 = st_x[counter] * 2 + bkl_x3 / 2;
			if (st_x[counter] * 2 + bkl_x3 / 2 >= 128) {
				counter2 = st_x[counter] * 2 - 512 + bkl_x3 / 2;
			}
			if (st_x[counter] * 2 + bkl_x3 / 2 < 0) {
				counter2 = st_x[counter] * 2 + 512 + bkl_x3 / 2;
			}
			if (counter2 >= 0 && counter2 < 128) {
				ctry = st_y[counter] * 2 + bkl_y3 / 2;
				if (st_y[counter] * 2 + bkl_y3 / 2 >= 128) {
					ctry = st_y[counter] * 2 - 512 + bkl_y3 / 2;
				}
				if (st_y[counter] * 2 + bkl_y3 / 2 < 0) {
					ctry = st_y[counter] * 2 + 512 + bkl_y3 / 2;
				}
				if (ctry >= 0 && ctry < 128) {
					drawImage(g, sprites[97], px(counter2), scaleY(ctry));
				}
			}
		}

		// The HUD row sits 14 pixels above the soft-key bar.
		int hudY = mapHeight_pixel - 14;
		if ((drawflg & 4) != 0) {
			// energy bar and gold counters
			drawImage(g, sprites[44], 0, hudY);
			counter = 0;
			// At 20 bar pixels or fewer the bar blinks red.
			if (hp / 23 <= 20 && blinkPhase == 0) {
				counter = 1;
			}
			g.setColor(200 * counter, 138, 233);
			g.fillRect(px(13), hudY + 2, px(hp / 23), px(10));
			g.setColor(200 * counter, 198, 252);
			g.fillRect(px(13), hudY + 2 + 2, px(hp / 23), px(6));
			g.setColor(200 * counter, 247, 252);
			g.fillRect(px(13), hudY + 2 + 2 + 2, px(hp / 23), px(2));
			// Gold counts are drawn as two digits each.
			drawImage(g, sprites[49 + getgold / 10], px(92), hudY + 1);
			drawImage(g, sprites[49 + getgold % 10], px(98), hudY + 1);
			drawImage(g, sprites[49 + needgold / 10], px(114), hudY + 1);
			drawImage(g, sprites[49 + needgold % 10], px(120), hudY + 1);
		}

		if (game_status == 3) { // intro
			drawImage(g, sprites[77], px(45), px(10));
			// Levels from 10 on are drawn as the digit one (sprite 50) followed by level % 10.
			if (level >= 10) {
				drawImage(g, sprites[49 + level % 10], px(89), px(10));
				drawImage(g, sprites[50], px(83), px(10));
			} else {
				drawImage(g, sprites[49 + level], px(83), px(10));
			}
			g.setColor(0, 128, 54);
			g.fillRect(0, px(30), px(128), px(33));
			g.setColor(109, 174, 0);
			g.fillRect(0, px(29), px(128), px(2));
			g.fillRect(0, px(63), px(128), px(2));
			g.setColor(255, 255, 0);
			g.fillRect(0, px(27), px(128), px(2));
			g.fillRect(0, px(65), px(128), px(2));

			// The gold lines appear as the flying player passes x 30 and x 50.
			if (player_x >= 30) {
				drawImage(g, sprites[11], px(38) - 6, px(31));
				drawImage(g, sprites[99], px(38) + 9, px(31));
				drawImage(g, sprites[78], px(70), px(37));
				drawImage(g, sprites[49 + totalgold % 10], px(89), px(33));
				if (totalgold >= 10) {
					drawImage(g, sprites[49 + totalgold / 10], px(83), px(33));
				}
			}
			if (player_x >= 50) {
				drawImage(g, sprites[79], px(32), px(49));
				drawImage(g, sprites[78], px(70), px(52));
				drawImage(g, sprites[49 + needgold % 10], px(89), px(48));
				if (needgold >= 10) {
					drawImage(g, sprites[49 + needgold / 10], px(83), px(48));
				}
			}
		}
		// Once the curtain has opened and cmpFlg is counting, sprite 80 shows until play starts.
		if (game_status == 4 && cmpFlg > 0) {
			drawImage(g, sprites[80], px(41), px(20));
		}

		if (game_status == 0) {
			// count_ending schedules the ending: two sprites from 20 and 35 until 85; sprite 91
			// from 95 to 194, uncovered by two shrinking bands until 137; credit lines from 230 to
			// 679; and the closing text after 760.
			if (level == 11) {
				// ending
				if (count_ending < 85) {
					if (count_ending >= 20) {
						drawImage(g, sprites[15], px(44), px(5));
					}
					if (count_ending >= 35) {
						drawImage(g, sprites[90], px(27), px(25));
					}
				}
				if (count_ending < 195) {
					int logoY = px(10);
					if (count_ending >= 95) {
						drawImage(g, sprites[91], (w_pixel - 57) / 2, logoY);
					}
					if (count_ending >= 95 && count_ending < 137) {
						g.setColor(0, 0, 195);
						g.fillRect((w_pixel - 57) / 2, logoY, 57, (32 - (count_ending - 95)) / 2);
						g.fillRect((w_pixel - 57) / 2, logoY + 16 + (count_ending - 95) / 2, 57, (33 - (count_ending - 95)) / 2);
					}
				}
				if (count_ending >= 230 && count_ending < 680) {
					String[] creditLines = {
						texts[29], texts[30], "Yamada", texts[31], "Suzuki",
						texts[32], "Tanaka", texts[33], "Sato"
					};
					g.setColor(255, 255, 255);
					// From frame 230 a new line shows every 50 frames, index (count_ending − 230)
					// / 50 from 0 to 8, each drawn during the first 40 frames of its 50.
					if ((count_ending + 20) % 50 < 40) {
						drawText(g, creditLines[(count_ending + 20 - 250) / 50],
								(w_pixel - font.stringWidth(creditLines[(count_ending + 20 - 250) / 50])) / 2, px(27));
					}
				}

				if (count_ending > 760) {
					// The closing text is wrapped to half the screen width and stacked upward from
					// y 72.
					wrappedTextArray = wrapText(texts[28], w_pixel / 2);
					g.setColor(255, 255, 255);
					for (int i = wrappedTextArray.length - 1; i >= 0; i--) {
						drawText(g, wrappedTextArray[i], (w_pixel - font.stringWidth(wrappedTextArray[i])) / 2,
								px(72) - (fontHeight + 4) * (wrappedTextArray.length - i));
					}
				}
			} else {
				// Options screen. Both rows are centred on the width of the "off" label, so the
				// text stays in place when toggled, and the arrow marks the row in selected.
				if (game_mode == 3) {
					g.setColor(0, 0, 195);
					g.fillRect(0, 0, w_pixel, mapHeight_pixel);
					g.setColor(150, 255, 200);
					String paused = "== " + texts[11] + " ==";
					drawText(g, paused, (w_pixel - font.stringWidth(paused)) / 2, px(52));
					g.setColor(255, 255, 255);
					drawText(g, texts[12] +
						(ShowMap != 0 ? "    " + texts[13] : "   " + texts[14]),
							(w_pixel - font.stringWidth(texts[12] + "   " + texts[14])) / 2, px(72));
					drawText(g, texts[8] +
						(IsSound != 0 ? "    " + texts[13] : "   " + texts[14]),
							(w_pixel - font.stringWidth(texts[8] +
								"   " + texts[14])) / 2, px(91));
					g.setColor(0, 255, 0); // menu arrow
					drawText(g, ">>", (w_pixel - font.stringWidth(texts[8] + "   " + texts[14])) / 2 - (10 + font.stringWidth(">>")), px(selected == 0 ? 72 : 91));
				}

				// The mini map shows one pixel per tile, right-aligned at x 127, with grid lines
				// every 10 tiles and dots for the player and the exit.
				if (ShowMap != 0) {
					// mini map
					g.setColor(150, 255, 200);
					for (counter = mapWidth / 10; counter >= 0; counter--) {
						g.drawLine(px(127 - 10 * counter), px(1), px(127 - 10 * counter), px(1 + mapHeight));
					}
					for (counter = mapHeight / 10; counter >= 0; counter--) {
						g.drawLine(px(127 - mapWidth), px(1 + 10 * counter), px(127), px(1 + 10 * counter));
					}
					// player
					g.setColor(255, 200, 150);
					g.fillRect(px(127 - mapWidth + currentPosX_pixel / 12), px(1 + currentPosY_pixel / 12), px(2), px(2));
					// exit
					g.setColor(255, 0, 0);
					g.fillRect(px(127 - mapWidth + exitTileX), px(1 + exitTileY), px(2), px(2));
				}

				// At most one banner shows per frame, in this order: stage clear, out of energy
				// once momentY passes 120, all gold (50 frames, blinking), enough gold (50
				// frames). Reaching enough gold also zeroes selected, which ends the start banner
				// shown while frameno < selected + 20.
				if (game_mode != 3) {
					if (game_mode == 2) {
						drawImage(g, sprites[83], px(37), px(20));
					} else if (game_mode == 1 && momentY > 120) {
						drawImage(g, sprites[82], px(24), px(44));
					} else if (getgold == totalgold) {
						if (game_mode != 3 && game_mode != 4) {
							count_time2++;
						}
						if (count_time2 < 50 && blinkPhase == 0) {
							drawImage(g, sprites[95], px(18), px(20));
						}
					} else if (getgold >= needgold) {
						selected = 0;
						if (game_mode != 3 && game_mode != 4) {
							count_fade++;
						}
						if (count_fade < 50 && blinkPhase == 0) {
							drawImage(g, sprites[84], px(23), px(20));
						}
					}
					if (frameno < selected + 20) {
						drawImage(g, sprites[81], px(52), px(20));
					}
					// Popups rise one pixel per frame over 12 frames; their timers count down
					// here, in the draw code.
					for (counter = 0; counter < 3; counter++) {
						if (popupTimer[counter] > 0) {
							// pickup popups
							drawImage(g, sprites[89], px(popupX[counter]), px(popupY[counter] - (12 - popupTimer[counter])));
							if (game_mode != 3 && game_mode != 4) {
								popupTimer[counter]--;
							}
						}
					}
				}
				// In pause, count_ending, which only the ending otherwise uses, blinks the text 5
				// frames on and 5 off.
				if (game_mode == 4 && count_ending++ % 10 < 5) {
					g.setColor(255, 200, 0);
					drawText(g, texts[15], (w_pixel - font.stringWidth(texts[15])) / 2, px(48));
				}
			}
		}

		if (game_status == 5) { // stage end
			g.setColor(200, 200, 255);
			drawImage(g, sprites[83], px(37), px(4));
			drawImage(g, sprites[89], px(8), px(4));
			drawImage(g, sprites[89], px(120) - 15, px(4));

			drawImage(g, sprites[77], px(45), px(22));
			if (level >= 10) {
				drawImage(g, sprites[49 + level % 10], px(89), px(22));
				drawImage(g, sprites[50], px(83), px(22));
			} else {
				drawImage(g, sprites[49 + level], px(83), px(22));
			}
			drawImage(g, sprites[11], px(18) - 8, px(37));
			drawImage(g, sprites[99], px(18) + 8, px(37));
			// gold count
			drawImage(g, sprites[78], px(42), px(43));
			drawImage(g, sprites[49 + getgold % 10], px(57), px(40));
			if (getgold >= 10) {
				drawImage(g, sprites[50], px(51), px(40));
			}
			drawImage(g, sprites[72], px(10), px(54));
			drawImage(g, sprites[71], px(10), px(68));
			g.drawLine(px(8), px(82), px(120), px(82));
			drawImage(g, sprites[73], px(10), px(101));

			// the tally appears step by step
			if (cmpFlg > 15) {
				// Rows appear as updateStageClear's cmpFlg passes 15, 23, 31, 39 and 51. counter
				// adds up the stage score as they appear, the same sum updatePlay used.
				counter = getgold * 1000;
				// Every score is a multiple of 10, so the last digit is always sprite 49 and the
				// rest come from the value / 10 upward.
				drawImage(g, sprites[49], px(112), px(40));
				drawImage(g, sprites[49], px(106), px(40));
				drawImage(g, sprites[49], px(100), px(40));
				drawImage(g, sprites[49 + getgold % 10], px(94), px(40));
				if (getgold >= 10) {
					drawImage(g, sprites[50], px(88), px(40));
				}
			}
			if (cmpFlg > 23) {
				drawImage(g, sprites[49], px(112), px(54));
				if (getgold == totalgold) {
					counter += 10000;
					for (counter2 = 0; counter2 < 3; counter2++) {
						drawImage(g, sprites[49], px(106 - counter2 * 6), px(54));
					}
					drawImage(g, sprites[50], px(88), px(54));
				}
			}

			if (cmpFlg > 31) {
				// Energy bonus is hp / 23 × 50; for example, 40 bar pixels give 2000.
				counter += hp / 23 * 5 * 10;
				drawImage(g, sprites[49], px(112), px(68));
				drawImage(g, sprites[49 + hp / 23 * 5 % 10], px(106), px(68));
				if (hp / 23 > 1) {
					drawImage(g, sprites[49 + hp / 23 * 5 / 10 % 10], px(100), px(68));
				}
				if (hp / 23 >= 20) {
					drawImage(g, sprites[49 + hp / 23 * 5 / 100], px(94), px(68));
				}
			}

			if (cmpFlg > 39) {
				drawImage(g, sprites[49], px(112), px(84));
				drawImage(g, sprites[49 + counter / 10 % 10], px(106), px(84));
				drawImage(g, sprites[49 + counter / 100 % 10], px(100), px(84));
				if (counter >= 1000) {
					drawImage(g, sprites[49 + counter / 1000 % 10], px(94), px(84));
				}
				if (counter >= 10000) {
					drawImage(g, sprites[49 + counter / 10000 % 10], px(88), px(84));
				}
			}

			if (cmpFlg > 51) {
				drawImage(g, sprites[49], px(112), px(101));
				drawImage(g, sprites[49 + score / 10 % 10], px(106), px(101));
				drawImage(g, sprites[49 + score / 100 % 10], px(100), px(101));
				if (score >= 1000) {
					drawImage(g, sprites[49 + score / 1000 % 10], px(94), px(101));
				}
				if (score >= 10000) {
					drawImage(g, sprites[49 + score / 10000 % 10], px(88), px(101));
				}
				if (score >= 100000) {
					drawImage(g, sprites[49 + score / 100000 % 10], px(82), px(101));
				}
			}
		}

		// new high score
		if (game_status == 6) {
			// Six gold sprites of both kinds alternate along the bottom of the screen.
			drawImage(g, sprites[101], (w_pixel - 99) / 2, px(10));
			drawImage(g, sprites[102], px(22), px(40));
			drawImage(g, sprites[49], px(92), px(40));
			drawImage(g, sprites[49 + hiscore / 10 % 10], px(86), px(40));
			drawImage(g, sprites[49 + hiscore / 100 % 10], px(80), px(40));
			if (hiscore >= 1000) {
				drawImage(g, sprites[49 + hiscore / 1000 % 10], px(74), px(40));
			}
			if (hiscore >= 10000) {
				drawImage(g, sprites[49 + hiscore / 10000 % 10], px(68), px(40));
			}
			if (hiscore >= 100000) {
				drawImage(g, sprites[49 + hiscore / 100000 % 10], px(62), px(40));
			}
			int starX = (w_pixel - 96) / 2;
			for (int i = 0; i < 6; i += 2) {
				drawImage(g, sprites[11], starX + i * 16, mapHeight_pixel - 16 - 2);
				drawImage(g, sprites[99], starX + (i + 1) * 16, mapHeight_pixel - 16 - 2);
			}
		}
		// Drawn while cmpFlg is 0 in statuses 3 and 4. w is the curtain's size: it closes in
		// updateIntro and opens in updateCurtain, taken from momentX. Levels 1, 5, 8 and 10 use
		// five 25-pixel bands from alternating sides, and levels 3 and 7 a square frame growing
		// inward. The others use stripes: vertical from top and bottom while closing, horizontal
		// from the sides while opening.
		if ((game_status == 3 || game_status == 4) && cmpFlg == 0) {
			// curtain that opens around the stage
			if (game_status == 4) {
				w = momentX;
			}
			g.setColor(255, 255, 255);
			switch (level) {
			case 1: case 5: case 8: case 10:
				for (counter = 0; counter < 5; counter += 2) {
					g.fillRect(0, px(25 * counter), px(w * 2), px(25));
				}
				for (counter = 1; counter < 5; counter += 2) {
					g.fillRect(px(128 - w * 2), px(25 * counter), px(w * 2), px(25));
				}
				break;
			case 3: case 7: {
				// The frame covers a square as large as the longer screen side, centred by moving
				// the origin, which is moved back before returning.
				int size = mapHeight_pixel > w_pixel ? mapHeight_pixel : w_pixel;
				int offsetX = (size - w_pixel) / 2;
				int offsetY = mapHeight_pixel > w_pixel ? 0 : (w_pixel - mapHeight_pixel) / 2;
				g.translate(-offsetX, -offsetY);
				g.fillRect(0, 0, size, px(w));
				g.fillRect(0, size - px(w), size, px(w));
				g.fillRect(0, px(w), px(w), size - px(w) < 0 ? 0 : size - px(w * 2));
				g.fillRect(size - px(w), px(w), px(w), size - px(w) < 0 ? 0 : size - px(w * 2));
				g.translate(offsetX, offsetY);
				return;
			}
			default:
				if (game_status == 3) {
					// A fifth of the width is rounded up to an even stripe width when it is odd.
					int stripeWidth = w_pixel / 5 % 2 != 0 ? w_pixel / 5 + 1 : w_pixel / 5;
					for (counter = 0; counter < 5; counter += 2) {
						g.fillRect(stripeWidth * counter, 0, stripeWidth, px(w * 2));
					}
					for (counter = 1; counter < 5; counter += 2) {
						g.fillRect(stripeWidth * counter, mapHeight_pixel - px(w * 2), stripeWidth, px(w * 2));
					}
					return;
				}
				int stripeHeight = mapHeight_pixel % 5 != 0 ? mapHeight_pixel / 5 + 1 : mapHeight_pixel / 5;
				for (counter = 0; counter < 5; counter += 2) {
					g.fillRect(0, stripeHeight * counter, px(w * 2), stripeHeight);
				}
				for (counter = 1; counter < 5; counter += 2) {
					g.fillRect(px(128 - w * 2), stripeHeight * counter, px(w * 2), stripeHeight);
				}
				break;
			}
		}
	}

	/**
	 * Key −2 scrolls the help and about text down a line and key −1 up. It runs on every press in
	 * every state, and drawMenu clamps the result.
	 */
	private void scrollMenu(int keyCode) {
		if (keyCode == -2) {
			scrollLine++;
		}
		if (keyCode == -1) {
			scrollLine--;
		}
	}

	/**
	 * Draws status 1: the exit confirmation, help, about, or the main menu with the logo sprite,
	 * the high score and the current row's label.
	 */
	private void drawMenu(final Graphics g) {
		if (menuScreen == 1) {
			// exit confirmation
			g.setColor(0, 0, 195);
			g.fillRect(0, 0, w_pixel, mapHeight_pixel);
			g.setColor(255, 255, 255);
			String[] labelStrings = wrapText(texts[19], w_pixel - 10);
			int textY = (h_pixel - fontHeight * labelStrings.length) / 2;
			for (int i = 0; i < labelStrings.length; i++) {
				drawText(g, labelStrings[i], (w_pixel - font.stringWidth(labelStrings[i])) / 2, textY + i * fontHeight);
			}
			return;
		}
		if (menuScreen == 2) {
			// help
			g.setColor(0, 0, 195);
			g.fillRect(0, 0, w_pixel, mapHeight_pixel);
			g.setColor(255, 255, 255);
			int titleY = h_pixel / 50;
			drawText(g, texts[17], (w_pixel - font.stringWidth(scoreText)) / 2, titleY);
			final int marginX = w_pixel / 20;
			// A page holds as many lines as fit between the title and the bottom 20 pixels.
			final int maxLinesPerPage = (mapHeight_pixel - 20 - (titleY + fontHeight)) / fontHeight;

			String[] lines = wrapText(texts[20], w_pixel - marginX * 2);

			// Clamping keeps the last page full and scrollLine at 0 or above; text shorter than a
			// page starts at 0.
			if (scrollLine + maxLinesPerPage > lines.length) {
				scrollLine = lines.length - maxLinesPerPage;
			}
			if (scrollLine < 0) {
				scrollLine = 0;
			}

			int endLine = maxLinesPerPage + scrollLine < lines.length ? maxLinesPerPage + scrollLine : lines.length;
			int line = 0;
			for (int i = scrollLine; i < endLine; i++) {
				drawText(g, lines[i], marginX, 10 + (titleY + fontHeight) + line++ * fontHeight);
			}

			if (endLine < lines.length) {
				// down arrow
				g.drawRect(w_pixel / 2 - 2, mapHeight_pixel - 6 - 2, 5, 1);
				g.drawRect(w_pixel / 2 - 1, mapHeight_pixel - 6 - 1, 3, 1);
				g.drawRect(w_pixel / 2, mapHeight_pixel - 6, 1, 1);
			}
			if (scrollLine != 0) {
				// up arrow
				g.drawRect(w_pixel / 2, titleY + fontHeight + 6 - 2, 1, 1);
				g.drawRect(w_pixel / 2 - 1, titleY + fontHeight + 6 - 1, 3, 1);
				g.drawRect(w_pixel / 2 - 2, titleY + fontHeight + 6, 5, 1);
			}
			return;
		}
		if (menuScreen == 3) {
			// about
			g.setColor(0, 0, 195);
			g.fillRect(0, 0, w_pixel, mapHeight_pixel);
			g.setColor(255, 255, 255);
			final int titleSpacing = h_pixel / 50;
			drawText(g, texts[18], (w_pixel - font.stringWidth(scoreText)) / 2, titleSpacing);
			final int marginX = w_pixel / 20;
			final int maxLinesPerPage = (mapHeight_pixel - 20 - (titleSpacing + fontHeight)) / fontHeight;

			// '$' makes wrapText break the line, so two separators in a row leave a line holding
			// only a space.
			final String separator = " $";
			final String aboutTxt = new StringBuffer()
			.append(midlet.getAppProperty("MIDlet-Name"))
			.append(separator)
			.append(separator)
			.append(texts[23])
			.append(" ")
			.append(midlet.getAppProperty("MIDlet-Version"))
			.append(separator)
			.append(texts[25])
			.append(separator)
			.append(texts[24])
			.append(separator).append(texts[26])
			.toString();

			String[] lines = wrapText(aboutTxt, w_pixel - marginX * 2);
			String[] wrappedTextAndLinkArray = new String[lines.length + 1];
			for (int i = 0; i < lines.length; i++) {
				wrappedTextAndLinkArray[i] = lines[i];
			}
			// texts[27] is added unwrapped as the last line; when it is wider than the screen it
			// scrolls sideways below.
			wrappedTextAndLinkArray[lines.length] = texts[27];

			if (scrollLine + maxLinesPerPage > wrappedTextAndLinkArray.length) {
				scrollLine = wrappedTextAndLinkArray.length - maxLinesPerPage;
			}
			if (scrollLine < 0) {
				scrollLine = 0;
			}

			int endLine = maxLinesPerPage + scrollLine < wrappedTextAndLinkArray.length ? maxLinesPerPage + scrollLine : wrappedTextAndLinkArray.length;
			int linksWidth = font.stringWidth(texts[27]) + marginX * 2;

			int line = 0;
			for (int i = scrollLine; i < endLine; i++) {
				// Two copies placed linksWidth apart move one pixel per paint, so the line scrolls
				// in a loop.
				if (i == wrappedTextAndLinkArray.length - 1 && linksWidth >= w_pixel) {
					// a too long last line scrolls sideways
					drawText(g, wrappedTextAndLinkArray[i], marginX - marqueePos % linksWidth, 10 + (titleSpacing + fontHeight) + line * fontHeight);
					drawText(g, wrappedTextAndLinkArray[i], marginX + linksWidth - marqueePos % linksWidth, 10 + (titleSpacing + fontHeight) + line * fontHeight);
					marqueePos++;
					continue;
				}
				drawText(g, wrappedTextAndLinkArray[i], marginX, 10 + (titleSpacing + fontHeight) + line++ * fontHeight);
			}
			if (endLine < wrappedTextAndLinkArray.length) {
				g.drawRect(w_pixel / 2 - 2, mapHeight_pixel - 6 - 2, 5, 1);
				g.drawRect(w_pixel / 2 - 1, mapHeight_pixel - 6 - 1, 3, 1);
				g.drawRect(w_pixel / 2, mapHeight_pixel - 6, 1, 1);
			}

			if (scrollLine != 0) {
				g.drawRect(w_pixel / 2, titleSpacing + fontHeight + 6 - 2, 1, 1);
				g.drawRect(w_pixel / 2 - 1, titleSpacing + fontHeight + 6 - 1, 3, 1);
				g.drawRect(w_pixel / 2 - 2, titleSpacing + fontHeight + 6, 5, 1);
			}
			return;
		}
		// main menu
		g.setColor(0, 0, 195);
		g.fillRect(0, 0, w_pixel, mapHeight_pixel);

		drawImage(g, sprites[43], (w_pixel - 120) / 2, 0);
		g.setColor(255, 255, 255);
		// scoreText holds the high score here, then the current row's label.
		scoreText = "" + hiscore;
		drawText(g, scoreText, (w_pixel - font.stringWidth(scoreText)) / 2, 86);

		String[] menuTextArray = {
			texts[7],
			texts[8] + " ",
			texts[9] + " ",
			texts[17] + " ",
			texts[18] + " ",
		};

		scoreText = menuTextArray[count2];
		// The sound row adds texts[13] or texts[14] according to IsSound.
		if (count2 == 1) {
			// sound
			scoreText += (IsSound == 0 ? texts[14] : " " + texts[13]);
		}
		// The level row shows texts[10] until picking starts, then its label followed by the level
		// h.
		if (count2 == 2) {
			// level select
			if (count == 0) {
				scoreText = texts[10];
			} else {
				scoreText = scoreText + h;
			}
		}

		counter = scoreText.length();

		drawText(g, scoreText, (w_pixel - font.stringWidth(scoreText)) / 2, 105);

		drawImage(g, sprites[96], 0, 103);
	}

	/**
	 * Maps the held key to one bit: the codes −1 to −7 to high bits, digits 0 to 9 to 1 << digit,
	 * anything else to 0. Only one bit is ever set, because lastKey holds a single key.
	 */
	private int keyToFlag() {
		switch (lastKey) {
			case -7:
				return 0x400000;
			case -6:
				return 0x200000;
			case -5:
				return 0x100000;
			case -4:
				return 0x40000;
			case -3:
				return 0x10000;
			case -2:
				return 0x80000;
			case -1:
				return 0x20000;
			case KEY_NUM0:
				return 1;
			case KEY_NUM1:
				return 2;
			case KEY_NUM2:
				return 4;
			case KEY_NUM3:
				return 8;
			case KEY_NUM4:
				return 16;
			case KEY_NUM5:
				return 32;
			case KEY_NUM6:
				return 64;
			case KEY_NUM7:
				return 128;
			case KEY_NUM8:
				return 256;
			case KEY_NUM9:
				return 512;
			default:
				return 0;
		}
	}

	/**
	 * Stores the key as lastKey, with code −10 taken as −5. While the menu shows, it follows the
	 * unlock sequence, and any wrong key restarts it. Every press is also passed to scrollMenu.
	 */
	protected final void keyPressed(int k) {
		if (k == -10) {
			k = -5;
		}

		lastKey = k;

		if (game_status == 1) {
			// key sequence that unlocks all levels
			if (cheatKeys[cheatIndex] == k) {
				if (cheatIndex == cheatKeys.length - 1) {
					maxlevel = 11;
				} else {
					cheatIndex++;
				}
			} else {
				cheatIndex = 0;
			}
		}

		scrollMenu(k);
	}

	/**
	 * lastKey is cleared only when the released key is the one held, so releasing an earlier key
	 * after pressing another keeps the newer one.
	 */
	protected final void keyReleased(int k) {
		if (k == -10) k = -5;
		if (k == lastKey)
			lastKey = 0;
	}

	/**
	 * Layout coordinates are in a 128-wide design space, and px returns them unchanged.
	 */
	private static final int px(int i) {
		return i;
	}

	/**
	 * Maps design y from 0 to 127 onto the play height; 64 on a 198-pixel area gives 64 × 198 /
	 * 128 = 99.
	 */
	private final int scaleY(int i) {
		return i * mapHeight_pixel / 128;
	}

	/**
	 * Images and text are anchored at their top-left corner.
	 */
	private static void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawText(Graphics g, String txt, int x, int y) {
		g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Sets slot 0, the left soft-key label.
	 */
	private void setTopText(String top) {
		bottomText[0] = top;
	}

	private void setBottomText(String bottom) {
		bottomText[1] = bottom;
	}

	/**
	 * Positions are in half pixels, so 25 becomes pixel 12.
	 */
	private static int toPixel(int position) {
		return position / 2;
	}

	private static int toPosition(int pixel) {
		return pixel * 2;
	}

	/**
	 * Soft-key bar in the strip below the play area, with slot 0 left-aligned and slot 1
	 * right-aligned.
	 */
	private void drawHud(Graphics g) {
		// soft key bar
		g.setColor(193, 212, 225);
		g.fillRect(0, mapHeight_pixel, w_pixel - 1, 9);
		g.setColor(118, 141, 165);
		g.drawRect(0, mapHeight_pixel, w_pixel - 1, 9);
		g.setColor(0, 0, 0);

		if (bottomText[0] != null) {
			drawText(g, bottomText[0], 1, mapHeight_pixel + 1);
		}
		if (bottomText[1] != null) {
			drawText(g, bottomText[1], w_pixel - 1 - font.stringWidth(bottomText[1]), mapHeight_pixel + 1);
		}
	}

	/**
	 * Loads /logo.png on first use into a static field that the loading screen also uses; a
	 * failure is only logged.
	 */
	private void drawLogo(Graphics g) {
		try {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, w_pixel, h_pixel);
			if (logoImage == null) {
				logoImage = Image.createImage("/logo.png");
			}
			drawImage(g, logoImage, (w_pixel - logoImage.getWidth()) / 2, h_pixel / 3 + h_pixel / 10);
		} catch (Exception e) {
			logError(e.getMessage() + " " + e.toString());
		}
	}

	/**
	 * Draws the five language names from menuItems, the chosen one in yellow, spaced a fifth of
	 * the play height apart.
	 */
	private void drawTitle(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w_pixel, mapHeight_pixel);
		for (int i = 0; i < 5; i++) {
			if (languageIndex == i) {
				g.setColor(255, 255, 0);
			} else {
				g.setColor(220, 220, 220);
			}
			drawText(g, menuItems[i], (w_pixel - font.stringWidth(menuItems[i])) / 2, mapHeight_pixel / 5 * i + 10);
		}
	}

	/**
	 * Loading screen: the logo, texts[0] wrapped above y 105, and a bar filled to progress /
	 * total. At width 128 with 52 of 104 done, it fills 106 × 52 / 104 = 53 pixels.
	 */
	private void drawLoading(Graphics g, int progress, int total) {
		// Removes any translation so drawing starts at the canvas origin.
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w_pixel, mapHeight_pixel);

		try {
			if (logoImage == null) {
				logoImage = Image.createImage("/logo.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		drawImage(g, logoImage, (w_pixel - logoImage.getWidth()) / 2, h_pixel / 3 + h_pixel / 10);

		g.setColor(255, 255, 255);

		wrappedTextArray = wrapText(texts[0], w_pixel - 10);

		int offset = 4;
		if (wrappedTextArray.length > 1) {
			offset = -4;
		}
		for (int i = wrappedTextArray.length - 1; i >= 0; i--) {
			drawText(g, wrappedTextArray[i], (w_pixel - font.stringWidth(wrappedTextArray[i])) / 2, 105 - fontHeight * (wrappedTextArray.length - i) - offset);
		}
		// progress bar
		g.drawRect(10, 109, w_pixel - 20, 4);
		g.fillRect(12, 111, (w_pixel - 22) * progress / total, 1);
	}

	/**
	 * Reads the offset table and image bytes, then cuts the 103 images, repainting after each so
	 * the bar moves. An exception ends the loop and is printed.
	 */
	private void loadImages() {
		try {
			imgOffset = new int[104];
			loadImageOffsets(imgOffset, 103);

			for (int i = 0; i < 103; i++) {
				sprites[i] = loadImage(i);
				addLoadProgress(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The "img" resource starts with one int per image, its start offset, followed by the image
	 * bytes. offsets[103] is set to a fixed end so the last image has a length too. loadedImage
	 * gets 30081 − offsets[0] bytes, so its index 0 matches offsets[0].
	 */
	private void loadImageOffsets(int[] offsets, int len)
		throws Exception {
			DataInputStream inOffsets = null;
			try {
				inOffsets =
					new DataInputStream(getClass().getResourceAsStream("img"));

				for (int i = 0; i < len; i++) {
					offsets[i] = inOffsets.readInt();
				}
				offsets[103] = 30081;
				int tempInt = 30081 - offsets[0];
				loadedImage = new byte[tempInt];
				for (int i = 0; i < tempInt; i++) {
					loadedImage[i] = inOffsets.readByte();
				}
			} catch (Exception error) {
				logError("loadOffsets " + error);
			}
			try {
				inOffsets.close();
			} catch (Exception e) {
			}
		}

	/**
	 * Image i is the bytes from imgOffset[i] to imgOffset[i + 1], shifted by imgOffset[0]; with
	 * offsets 400 and 600 for the first two images, image 0 is 200 bytes from index 0. A failure
	 * is logged and null is returned.
	 */
	private Image loadImage(int index) {
		Image retImg = null;
		try	{
			retImg = Image.createImage(
				loadedImage,
				imgOffset[index] - imgOffset[0],
				imgOffset[index + 1] - imgOffset[index]
			);
		} catch (Exception error) {
			logError("loadImagesFromStream " + error);
		}
		finally	{
			System.gc();
		}

		return retImg;
	}

	/**
	 * /all.txt is a run of writeUTF strings: five language names, then 34 texts per language in
	 * languageIndex order. Only the names are read here, for the language screen.
	 */
	private final void loadMenuTexts() {
		int textCount = 5;
		DataInputStream textReader = null;
		menuItems = new String[textCount];
		try	{
			textReader = new DataInputStream(getClass().getResourceAsStream("/all.txt"));
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = textReader.readUTF();
			}
		} catch (Throwable error) {
			logError("loadText " + error);
		}
		finally {
			try	{
				if (textReader != null)
					textReader.close();
			} catch (Exception error) {
			}
		}
	}

	/**
	 * Skips the five names and 34 × languageIndex strings (68 for language 2), then reads the 34
	 * texts of the chosen language.
	 */
	private final void loadTexts() {
		DataInputStream textReader = null;
		int textCount = 34;
		texts = new String[textCount];
		try	{
			textReader = new DataInputStream(getClass().getResourceAsStream("/all.txt"));
			// skip menu items
			for (int i = 0; i < 5; i++) {
				textReader.readUTF();
			}
			// skip the texts of the other languages
			for (int i = 0; i < textCount * languageIndex; i++) {
				textReader.readUTF();
			}
			// read current
			for (int i = 0; i < texts.length; i++) {
				texts[i] = textReader.readUTF();
			}
		} catch (Throwable error) {
			logError("loadText " + error);
		}
		finally {
			try	{
				if (textReader != null)
					textReader.close();
			} catch (Exception error) {
			}
		}
	}

	/**
	 * Runs within one frame while the status is −1: texts, then images with progress repaints,
	 * then sounds, then the menu in status 1. lastKey is cleared, so the select key used here does
	 * not act in the menu.
	 */
	private void loadAssetsAndStart() {
		loadTexts();
		loadImages();
		soundPlayer.loadSounds();

		lastKey = 0;
		setBottomText(texts[3]);
		game_status = 1;
	}

	/**
	 * Reads four ints in the order saveSettings writes them: IsSound, languageIndex, maxlevel,
	 * hiscore. The store is created when missing, and an empty store keeps the defaults.
	 */
	private void loadSettings() {
		RecordStore rs = null;
		try {
			try {
				rs = RecordStore.openRecordStore("SR", true);
				if (rs.getNumRecords() != 0) {
					byte[] recData = rs.getRecord(1);
					DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recData));

					IsSound = inputStream.readInt();
					languageIndex = inputStream.readInt();
					maxlevel = inputStream.readInt();
					hiscore = inputStream.readInt();

					inputStream.close();
				}
			} catch (Exception e) {
				logError("loadScoresAndSettings inner: " + e);
			} finally {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
		} catch (Exception e) {
			logError("loadScoresAndSettings: " + e);
		}
	}

	/**
	 * Deletes and recreates "SR", so its only record is record 1, the one loadSettings reads.
	 * Errors are dropped.
	 */
	public final void saveSettings() {
		RecordStore rs = null;
		try {
			try {
				RecordStore.deleteRecordStore("SR");
				rs = RecordStore.openRecordStore("SR", true);

				ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(baoStream);

				dataStream.writeInt(IsSound);
				dataStream.writeInt(languageIndex);
				dataStream.writeInt(maxlevel);
				dataStream.writeInt(hiscore);

				byte[] recData = baoStream.toByteArray();
				rs.addRecord(recData, 0, recData.length);
			} finally {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Splits the text into lines no wider than maxLength; '$' forces a line break.
	 */
	private String[] wrapText(String str, int maxLength) {
		int lastBreak = 0;
		int startPos = 0;
		int lineCount = 0;
		wrappedTextArray = new String[25];
		// For example, "ab$cd" becomes "ab" and "cd": the '$' at index 2 ends the first line, and
		// the tail becomes the last.
		for (int pos = 0; pos < str.length(); pos++) {
			if (str.charAt(pos) == ' ' || str.charAt(pos) == '$') {
				// At each space or '$', once the text since the line start has reached maxLength,
				// the line is cut at the previous break and that space is dropped.
				if (font.stringWidth(str.substring(startPos, pos)) >= maxLength) {
					wrappedTextArray[lineCount++] = str.substring(startPos, lastBreak);
					startPos = lastBreak + 1;
				}
				// A '$' breaks the line also where the width has just broken it.
				if (str.charAt(pos) == '$') {
					wrappedTextArray[lineCount++] = str.substring(startPos, pos);
					startPos = pos + 1;
				}
				lastBreak = pos;
			}
		}

		// After the loop the tail gets the same width check once, and what is left becomes the
		// last line.
		if (font.stringWidth(str.substring(startPos, str.length() - 1)) >= maxLength) {
			wrappedTextArray[lineCount++] = str.substring(startPos, lastBreak);
			startPos = lastBreak + 1;
		}
		wrappedTextArray[lineCount++] = str.substring(startPos);

		// removing beginning $
		for (int line = 0; line < lineCount; line++)
			if (wrappedTextArray[line].startsWith("$"))
				wrappedTextArray[line] = wrappedTextArray[line].substring(1);

		String[] result = new String[lineCount];
		System.arraycopy(wrappedTextArray, 0, result, 0, result.length);
		return result;
	}

	private static void logError(String err) {
		System.out.println(err);
	}
}
