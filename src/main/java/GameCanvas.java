/*
 * Runs a whole MIDP game on one full-screen Canvas. start runs init and then the first frame on a
 * new thread, and each run call queues the next one through Display.callSerially, so frames follow
 * one another about 125 ms apart. Each frame turns the last pressed key into a bit flag in keysNow
 * and keeps the previous flags in keysPrev so presses can be told from holds. It then calls the
 * update method chosen by screenState, advances the timers and repaints; paint picks a draw method
 * by the same screenState. Maps come from /map/mapN.dat, images from one archive named img and
 * strings from /all.txt, and four settings persist in the record store SR.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen Canvas that runs the whole game. Menus, map physics and drawing share one set of
 * fields, and many ints (tmpX, hitX, hitFlag, animStep, velX, spawnFrame, endingFrame) take
 * different meanings per screen state.
 */
final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * When nonzero, the next update that checks it replays the sound player's pending sound if sound
   * is on, and on most screens sets keysPrev to 1 so a key still held does not count as a new
   * press. It is then cleared. It is public and static, and init sets it to 0.
   */
  public static int pendingReset;
  /**
   * Map size in tiles, read from the first two bytes of the map file in loadLevel. mapTiles is
   * row-major, so tile (x, y) sits at y * mapWidth + x.
   */
  private int mapWidth;
  private int mapHeight;
  private Font font;
  private int fontHeight;
  private AppliMain app;
  /**
   * tmpX, tmpY, tileX and tileY are scratch values. updatePlay, drawGame, loadLevel and initStars
   * use them as loop counters or coordinates, so nothing in them lasts from one method to the
   * next.
   */
  int tmpX;
  int tmpY;
  int tileX;
  int tileY;
  /**
   * Tile at the top-left of the 6 by 6 collision window, four tiles left of and above the player's
   * tile and wrapped into the map. During the level transitions, mapOriginY instead holds the size
   * of the shapes drawn over the screen.
   */
  int mapOriginX;
  int mapOriginY;
  /**
   * During play, hitX and hitY hold a touched tile's pixel position after unwrapping across the
   * map edge. On the menu, hitFlag is the selected row (0 to 4), hitX the chosen level, and hitY
   * is nonzero while level choice is open. loadLevel leaves the start position, in world units, in
   * hitY and hitFlag until updateIntro copies it to the player.
   */
  int hitX;
  int hitY;
  int hitFlag;
  /**
   * Frame counter for updateSlowdown and updateResults. It is also the 4-unit push-back used by
   * the corner tiles in updatePlay and the pop-up slot index. loadLevel sets it to 1 so drawGame
   * hides the transition shapes until updateIntro clears it.
   */
  int animStep;
  /**
   * Frames since level 11 started; it times the images, credits and closing text of the ending.
   * While play is paused, drawGame reuses it as a blink counter.
   */
  int endingFrame;
  int spriteOffset;
  /**
   * Filled by loadImages from the img archive. Indexes are fixed across drawGame and drawMenu: for
   * example, digits are drawn as images[49 + digit], and map tiles as images[tile - 1 + frame
   * offset].
   */
  Image[] images = new Image[103];
  private String[] texts;
  private String[] menuItems;
  private int menuIndex = 0;
  private String[] statusLines;
  private static Image logoImage = null;
  private boolean ready = false;
  /**
   * Milliseconds of splash screen still to show; run counts it down by the real time between
   * frames and moves to screenState -2 once it reaches 0.
   */
  private long introRemaining = 1200L;
  /**
   * Images loaded so far. addProgress raises it by one per image, and drawLoading draws it against
   * a total of 104.
   */
  private int loadProgress = 0;
  /**
   * Scratch array shared by wrapText and the callers that draw its lines. Each wrapText call
   * replaces it.
   */
  private static String[] wrappedLines;
  /**
   * Bytes of the img archive from the first image to the end. imageOffsets holds each image's
   * absolute start, so image i begins at imageOffsets[i] - imageOffsets[0] in this array.
   */
  private byte[] imageData;
  private int[] imageOffsets;
  /**
   * Key codes that must be pressed in this order on the menu; cheatIndex is the position reached,
   * and it is static, so it survives between presses.
   */
  private static final int[] cheatKeys = { KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM3, KEY_NUM7, KEY_NUM9 };
  private static int cheatIndex = 0;
  private SoundPlayer sound;
  /**
   * Records whether the options overlay was opened from the pause screen, so that leaving the
   * overlay returns there and not to play.
   */
  private boolean isPaused = false;
  /**
   * Key code of the most recent press. keyToFlag reads it every frame, keyReleased clears it only
   * when that same key is released, and several menu actions clear it.
   */
  private int lastKey = 0;
  int screenWidth;
  int screenHeight;
  /**
   * Height of the play area. The 16 pixels below it hold the status bar drawn by drawStatusBar.
   */
  int playHeight;
  /**
   * Flags from keyToFlag for this frame and the previous one. A test of the form (keysNow & bit)
   * != 0 && (keysPrev & bit) == 0 fires once per press. Setting keysPrev to 1 makes keysPrev == 0
   * checks fail for one frame.
   */
  int keysNow;
  int keysPrev;
  /**
   * Advanced by updateTimers on each frame except while gamePhase is 3 or 4, so it stops while
   * paused or in options. Blinking, the sparkle and the star layers are timed from it.
   */
  int frameCounter;
  /**
   * The frame at which play began; drawGame shows images[81] for 20 frames after it. In gamePhase
   * 3 it is the options cursor row instead.
   */
  int spawnFrame;
  /**
   * Selects the update and draw pair. The values are -3 splash, -2 the five-item list, -1 loading,
   * 1 menus, 2 level load, 3 intro, 4 slowdown into play, 0 play, 5 results and 6 high score.
   */
  int screenState;
  /**
   * Bits read by drawGame: 0x2 draws map tiles, 0x4 the fuel and score bar, and 0x8 the player.
   * For example, 15 draws all three, and 1 draws none of them.
   */
  int drawFlags;
  /**
   * 0 or 1, flipped with ^= 1. showMap turns the minimap on; sfxOn gates every sound call and is
   * saved by saveSettings.
   */
  int showMap;
  int sfxOn;
  long lastFrameTime;
  String menuLabel;
  InputStream mapStream;
  /**
   * The player position in two scales. World units are half pixels, and screen values come from
   * halfOf, so a world x of 250 is pixel 125. prevWorldX and prevWorldY hold the position before
   * this frame's move, so collisions can put the player back.
   */
  int playerScreenX;
  int playerScreenY;
  int playerWorldX;
  int playerWorldY;
  int prevWorldX;
  int prevWorldY;
  /**
   * Where the player sprite is drawn, in the 156-unit design space that toScreenX scales. During
   * play it stays at (70, 60) while the map moves around it.
   */
  int spriteX;
  int spriteY;
  /**
   * Velocity. The world position moves by velocity / 20 per frame, so 28 moves one world unit.
   * updateSlowdown, the out-of-fuel phase and the goal phase reuse both fields as counters.
   */
  int velX;
  int velY;
  /**
   * Direction 0 to 5 taken from velocity. 0 to 2 mean negative x (level, negative y, positive y),
   * and 3 to 5 the same for positive x. drawGame draws the body sprite images[16 + facing * 3 +
   * moveState].
   */
  int facing;
  int animIndex;
  /**
   * 0 below a speed of 60, 1 above it, and 2 while thrust pushes against the current facing. The
   * end phases set it to 19 or 25, which only changes the sprite index.
   */
  int moveState;
  int blinkToggle;
  /**
   * Direction of the thrust key this frame, 0 to 7, chosen in updatePlay. It picks the flame image
   * and an entry in the offset tables.
   */
  int animType;
  /**
   * idleFlag is set when speed is above 120 and thrust points along the facing, and adds one to
   * the flame frame. idleCounter counts still frames, and drawGame shows idle images while it is
   * above 50.
   */
  int idleFlag;
  int idleCounter;
  boolean playerVisible;
  /**
   * Flame offsets indexed by animType + 8 * step, where step is moveState + idleFlag (0 to 2) and
   * is 0 while braking, so the highest index is 7 + 16 = 23.
   */
  int[] spriteXOffsets = { 16, 18, 20, -9, -8, -8, 4, 4, 16, 18, 20, -11, -8, -8, 4, 4, 16, 16, 18, -13, -10, -12, 4, 4 };
  int[] spriteYOffsets = { 6, 10, 0, 6, 12, 0, 16, -6, 6, 10, -4, 6, 12, 0, 16, -8, 6, 10, -6, 6, 10, -4, 16, -13 };
  /**
   * Replaced by loadLevel with an array of mapWidth * mapHeight bytes. 0 is empty, and touched
   * pickups are rewritten here, so the array changes during play.
   */
  byte[] mapTiles = new byte[1600];
  /**
   * Flips every fourth frame in drawGame; blinking sprites add it to their image index or are
   * skipped when it is 1.
   */
  int blinkPhase;
  /**
   * Tile of the last tile-3 cell found by loadLevel's column-first scan; the minimap marks it in
   * red.
   */
  int startX;
  int startY;
  /**
   * 0 when idle. Touching tile 10 sets it to 1; it counts up to 41, then jumps to -40 and counts
   * back to 0, so the effect lasts 40 frames and is followed by 40 frames in which the body sprite
   * blinks.
   */
  int switchTimer;
  /**
   * Advances every other frame through 0 to 10, matching the 11 entries of animFrames, which
   * drawGame adds to tile 10's image index.
   */
  int tick;
  int[] animFrames = { 0, 83, 0, 1, 0, 1, 83, 1, 83, 1, 83 };
  /**
   * Runs from 1 to 61 while tile 14 pulls the player toward slideTargetX and slideTargetY
   * (pixels), then -40 up to 0 as a cooldown during which the tile cannot pull again.
   */
  int slideTimer;
  int slideTargetX;
  int slideTargetY;
  /**
   * Star positions 0 to 255, shared by all three star layers; each layer scales and scrolls them
   * differently in drawGame.
   */
  int[] starX = new int[50];
  int[] starY = new int[50];
  /**
   * Scroll offsets for the three star layers. drawGame halves them, so the modulus of 512, 768 and
   * 1024 gives periods of 256, 384 and 512, which match each layer's wrap width.
   */
  int bgScrollX;
  int layer1ScrollX;
  int layer2ScrollX;
  int bgScrollY;
  int layer1ScrollY;
  int layer2ScrollY;
  /**
   * level runs 1 to 11, and 11 plays the ending. maxLevel is the highest level open on the menu:
   * it is saved, updatePlay raises it to at most 10, and the key sequence sets it to 11.
   */
  int level;
  int maxLevel;
  /**
   * Sub-state while screenState is 0: 0 flying, 1 out of fuel, 2 goal reached, 3 options overlay,
   * 4 paused.
   */
  int gamePhase;
  /**
   * Starts at 1402 and drops by 2 per frame. Screens show fuel / 23, so a full tank reads 60 units
   * and lasts 701 frames, about 88 seconds at 125 ms.
   */
  int fuel;
  /**
   * Items taken this level. targetCount is how many the goal needs, and levelCount is how many the
   * map holds; both come from the map header.
   */
  int score;
  int targetCount;
  int levelCount;
  int totalScore;
  int highScore;
  /**
   * A short moving line with a sprite. sparkleX of 0 means none is shown; sparkleDir 0 to 3 scales
   * its trail.
   */
  int sparkleX;
  int sparkleY;
  int sparkleDir;
  /**
   * Frames that the target-reached and all-items messages have shown; each message blinks until
   * its count reaches 50.
   */
  int winCounter;
  int winCounter2;
  /**
   * Red part of the play background, raised while fuel is low and faded back by 8 per frame.
   */
  int bgColor;
  /**
   * Three pop-up slots for taken items: a timer from 12 down to 0 and the on-screen position that
   * drawGame copies from the tile.
   */
  int[] slotTimers = new int[3];
  int[] slotScreenX = new int[3];
  int[] slotScreenY = new int[3];
  Random random;
  /**
   * 0 main menu, 1 exit question, 2 and 3 scrolling text pages, all drawn by drawMenu while
   * screenState is 1.
   */
  private int menuState = 0;
  /**
   * First visible line of a text page; scrollMenu moves it and drawMenu clamps it.
   */
  private int scrollOffset = 0;
  private int marqueeOffset = 0;

  public GameCanvas(AppliMain app)
  {
    this.app = app;
    // Full-screen mode must be set before init reads getWidth and getHeight, since those sizes fix
    // every layout value.
    setFullScreenMode(true);
  }

  /**
   * Runs the first frame on a new thread; each later frame is queued by run itself through
   * callSerially, so no loop runs here.
   */
  public final void start()
  {
    init();
    try {
      new Thread(this).start();
    } catch (Exception e) {
      logLine(">>>Stoped App By Err At Flg: " + this.screenState);
    }
  }

  /**
   * Resets all shared state, then loads settings, the five list entries and the stars.
   * loadSettings must come after the zeroing, because it overwrites sfxOn, menuIndex, maxLevel and
   * highScore. ready is set last, so paint draws nothing before this point.
   */
  private void init() {
    this.tmpX = 0;
    this.tmpY = 0;
    this.tileX = 0;
    this.tileY = 0;
    this.mapOriginX = 0;
    this.mapOriginY = 0;
    this.hitX = 0;
    this.hitY = 0;
    this.hitFlag = 0;
    this.animStep = 0;
    this.endingFrame = 0;
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    // 16 pixels are kept under the play area for the status bar.
    this.playHeight = (this.screenHeight - 16);
    // keysNow starts nonzero, so the first frame's keysPrev is not 0 and checks of the form
    // keysPrev == 0 skip that frame.
    this.keysNow = 1;
    this.frameCounter = 0;
    this.spawnFrame = 0;
    this.screenState = -3;
    this.drawFlags = 0;
    this.showMap = 1;
    this.sfxOn = 1;
    this.lastFrameTime = 0L;
    // Font.getFont(64, 0, 8) asks for the proportional face, plain style, small size, using the
    // MIDP Font constants.
    this.font = Font.getFont(64, 0, 8);
    this.fontHeight = this.font.getHeight();
    this.playerScreenX = 0;
    this.playerScreenY = 0;
    this.playerWorldX = 0;
    this.playerWorldY = 0;
    this.spriteX = 0;
    this.spriteY = 0;
    this.velX = 0;
    this.velY = 0;
    this.facing = 0;
    this.blinkToggle = 0;
    this.blinkPhase = 0;
    this.idleFlag = 0;
    this.idleCounter = 0;
    this.playerVisible = false;
    this.animType = 0;
    this.moveState = 0;
    this.fuel = 0;
    this.score = 0;
    this.level = 0;
    this.highScore = 0;
    this.maxLevel = 0;
    this.gamePhase = 0;
    this.switchTimer = 0;
    this.tick = 0;
    this.slideTimer = 0;
    this.slideTargetX = 0;
    this.slideTargetY = 0;
    this.targetCount = 0;
    this.levelCount = 0;
    this.totalScore = 0;
    this.sparkleX = 0;
    this.sparkleY = 0;
    this.sparkleDir = 0;
    this.winCounter = 0;
    this.winCounter2 = 0;
    this.bgColor = 0;
    this.mapWidth = 0;
    this.mapHeight = 0;
    this.startX = 0;
    this.startY = 0;
    this.bgScrollX = 0;
    this.bgScrollY = 0;
    this.layer1ScrollX = 0;
    this.layer1ScrollY = 0;
    this.layer2ScrollX = 0;
    this.layer2ScrollY = 0;
    pendingReset = 0;
    this.statusLines = new String[2];
    this.sound = new SoundPlayer(this);
    loadSettings();
    loadMenuText();
    initStars();
    this.ready = true;
  }

  /**
   * Fills 50 star positions with random values from 0 to 255 by masking the low byte of nextInt.
   * The same Random object later converts items in loadLevel and places the sparkle.
   */
  private void initStars() {
    this.random = new Random();
    for (this.tmpX = 0; this.tmpX < 50; this.tmpX += 1) {
      this.starX[this.tmpX] = (this.random.nextInt() & 0xFF);
      this.starY[this.tmpX] = (this.random.nextInt() & 0xFF);
    }
  }

  /**
   * One frame. Sound is serviced first and keys are sampled before the update, so every update in
   * this frame sees the same keysNow and keysPrev. The time is taken before the work, so the sleep
   * evens out the spacing between frame starts.
   */
  public final void run() {
    this.sound.play();
    this.keysPrev = this.keysNow;
    this.keysNow = keyToFlag();
    long now = System.currentTimeMillis();
    try {
      if (this.screenState == -2) {
        updateTitle();
      } else if (this.screenState == 0) {
        updatePlay();
      } else if (this.screenState == 3) {
        updateIntro();
      } else if (this.screenState == 4) {
        updateSlowdown();
      } else if (this.screenState == 5) {
        updateResults();
      } else if (this.screenState == 1) {
        // When updateMenu returns false, the next frame is queued at once, with no repaint, timers
        // or sleep, so a newly chosen state such as the level load runs without delay.
        if (!updateMenu()) {
          Display.getDisplay(this.app).callSerially(this);
          return;
        }
      } else if (this.screenState == 6) {
        updateHighScore();
      } else if (this.screenState == 2) {
        loadLevel();
      }

      // Timers stay frozen while paused, so blink phases and frameCounter do not advance behind
      // the pause screen.
      if (this.gamePhase != 4) {
        updateTimers();
      }

      // serviceRepaints blocks until paint has run, so the frame is on screen before the sleep and
      // the next update.
      repaint();
      serviceRepaints();

      // On the first frame lastFrameTime is 0 and nothing is subtracted; after that, the real time
      // between frame starts is taken off the 1200 ms splash.
      if (this.screenState == -3) {
        if (this.lastFrameTime > 0L) {
          this.introRemaining -= (now - this.lastFrameTime);
        }
        if (this.introRemaining <= 0L) {
          this.screenState = -2;
        }
      }

      // keep roughly 125 ms per frame
      Thread.sleep(now < this.lastFrameTime + 125L ? this.lastFrameTime + 125L - now : 10L);

      this.lastFrameTime = now;
      Display.getDisplay(this.app).callSerially(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Per-frame logic of screenState 0, split by gamePhase. Phase 0 reads input, moves and wraps the
   * player, resolves tile contacts and checks fuel. Phase 3 runs the options overlay and phase 4
   * the pause. Phase 1 animates running out of fuel, and the remaining phase animates leaving
   * through the goal and adds the level score.
   */
  private void updatePlay()
    throws IOException
  {
    if (this.gamePhase == 0) {
      if (pendingReset != 0) {
        if (this.sfxOn != 0) {
          this.sound.playPending();
        }
        this.keysPrev = 1;
        pendingReset = 0;
      }

      // Level 11 is the ending; input is skipped and the player is driven by the block near the
      // end of phase 0.
      if (this.level != 11) {
        // A fresh press of the flag keyToFlag gives for key code -7 opens options. isPaused false
        // tells the overlay to return to play.
        if (((this.keysNow & 0x400000) != 0) && ((this.keysPrev & 0x400000) == 0)) {
          setStatusLeft(this.texts[1]);
          setStatusRight(this.texts[2]);
          this.isPaused = false;
          this.spawnFrame = 0;
          this.gamePhase = 3;
          return;
        }

        // A fresh press of the flag for key code -6 pauses play and stops the sound.
        if (((this.keysNow & 0x200000) != 0) && ((this.keysPrev & 0x200000) == 0)) {
          setStatusLeft(this.texts[4]);
          this.spawnFrame = 0;
          if (this.sfxOn != 0) {
            this.sound.stopSound();
          }
          this.gamePhase = 4;
          return;
        }

        // Both are cleared every frame and set again only while a direction is held, so the flame
        // disappears as soon as thrust stops.
        this.moveState = 0;
        this.playerVisible = false;

        // Steering works only when neither timer is positive; during a cooldown (negative timer)
        // steering is allowed again.
        if ((this.switchTimer <= 0) && (this.slideTimer <= 0)) {
          // tmpX remembers which horizontal direction was pressed this frame
          this.tmpX = 0;

          // Negative x uses flags 0x10000, 0x2, 0x10 and 0x80 (codes -3, 1, 4, 7); positive x is
          // tried only when none of them is set. From rest a press gives 24 + 4 = 28, then +4 per
          // frame, +12 more while moving vertically and +7 more when facing the other way, which
          // also sets moveState 2 for the braking sprite.
          if (((this.keysNow & 0x10000) == 0) && ((this.keysNow & 0x2) == 0) && ((this.keysNow & 0x10) == 0) && ((this.keysNow & 0x80) == 0)) {
            if (((this.keysNow & 0x40000) != 0) || ((this.keysNow & 0x8) != 0) || ((this.keysNow & 0x40) != 0) || ((this.keysNow & 0x200) != 0)) {
              this.tmpX |= 262144;
              this.playerVisible = true;
              this.animType = 3;

              if (this.velX == 0) {
                this.velX += 24;
              }
              this.velX += 4;

              if (this.velY != 0) {
                this.velX += 12;
              }
              if (this.facing == 0) {
                this.moveState = 2;
                this.velX += 7;
              }
            }
          } else {
            this.tmpX |= 65536;
            this.animType = 0;
            this.playerVisible = true;

            if (this.velX == 0) {
              this.velX -= 24;
            }
            this.velX -= 4;

            if (this.velY != 0) {
              this.velX -= 12;
            }
            if (this.facing == 3) {
              this.moveState = 2;
              this.velX -= 7;
            }
          }

          // Vertical thrust uses negative-y flags 0x20000, 0x2, 0x4 and 0x8 and positive-y flags
          // 0x80000, 0x80, 0x100 and 0x200. From rest, negative y adds -20 and then -16 per frame
          // (another -8 while moving in x); positive y adds +22 and then +18. The nested tests
          // turn the thrust diagonal when the held key also names an x direction that agrees with
          // the one recorded in tmpX.
          if (((this.keysNow & 0x20000) == 0) && ((this.keysNow & 0x2) == 0) && ((this.keysNow & 0x4) == 0) && ((this.keysNow & 0x8) == 0)) {
            if (((this.keysNow & 0x80000) != 0) || ((this.keysNow & 0x80) != 0) || ((this.keysNow & 0x100) != 0) || ((this.keysNow & 0x200) != 0)) {
              this.playerVisible = true;
              this.animType = 7;

              if (this.velY == 0) {
                this.velY += 4;
              }
              this.velY += 14;
              this.velY += 4;

              if ((((this.keysNow & 0x10000) != 0) || ((this.keysNow & 0x80) != 0)) && ((this.tmpX & 0x40000) == 0)) {
                this.animType = 2;
                if (this.facing == 4) {
                  this.moveState = 2;
                  this.velX -= 7;
                  this.velY += 7;
                }
              } else if ((((this.keysNow & 0x40000) != 0) || ((this.keysNow & 0x200) != 0)) && ((this.tmpX & 0x10000) == 0)) {
                this.animType = 5;
                if (this.facing == 1) {
                  this.moveState = 2;
                  this.velX += 7;
                  this.velY += 7;
                }
              }
            }
          } else {
            this.playerVisible = true;
            this.animType = 6;

            if (this.velY == 0) {
              this.velY -= 4;
            }
            this.velY -= 12;
            this.velY -= 4;

            if (this.velX != 0) {
              this.velY -= 8;
            }
            if ((((this.keysNow & 0x10000) != 0) || ((this.keysNow & 0x2) != 0)) && ((this.tmpX & 0x40000) == 0)) {
              this.animType = 1;
              if (this.facing == 5) {
                this.moveState = 2;
                this.velX -= 7;
                this.velY -= 7;
              }
            } else if ((((this.keysNow & 0x40000) != 0) || ((this.keysNow & 0x8) != 0)) && ((this.tmpX & 0x10000) == 0)) {
              this.animType = 4;
              if (this.facing == 2) {
                this.moveState = 2;
                this.velX += 7;
                this.velY -= 7;
              }
            }
          }
        }
      }

      // limit the speed to a length of 180 (180 * 180 = 32400)
      this.tmpX = (this.velX * this.velX);
      this.tmpY = (this.velY * this.velY);

      if (this.tmpX + this.tmpY > 32400)
      {
        // Keeps the direction but shrinks the length. Example: velX = velY = 150 gives 45000 >
        // 32400. tmpX = 22500 * 10000 / 45000 * 32400 / 10000 = 16200. The loop finds the smallest
        // root whose square reaches it, 128, so velY = 128; then 32400 - 16384 = 16016 gives velX
        // = 127.
        this.tmpX = (this.tmpY * 10000 / (this.tmpX + this.tmpY) * 32400 / 10000);
        for (this.tmpY = 0; this.tmpY * this.tmpY < this.tmpX; this.tmpY += 1);
        this.velY = (this.velY < 0 ? -this.tmpY : this.tmpY);

        this.tmpX = (32400 - this.tmpY * this.tmpY);
        for (this.tmpY = 0; this.tmpY * this.tmpY < this.tmpX; this.tmpY += 1);
        this.velX = (this.velX < 0 ? -this.tmpY : this.tmpY);
      }

      this.tmpX = this.velX;
      this.tmpY = this.velY;

      // Counts frames with no key, speed under 20 in both axes and no timer running. Past 66 it
      // wraps to 0, so drawGame's idle images (above 50) repeat in cycles of 67 frames.
      if ((this.keysNow == 0) && (Math.abs(this.tmpX) < 20) && (Math.abs(this.tmpY) < 20) && (this.switchTimer == 0) && (this.slideTimer == 0))
      {
        if (++this.idleCounter > 66)
          this.idleCounter = 0;
      }
      else
        this.idleCounter = 0;

      this.prevWorldX = this.playerWorldX;
      this.prevWorldY = this.playerWorldY;

      // velocity / 20 is truncated toward zero, so a velocity below 20 in size leaves the position
      // unchanged; for example 28 moves 1 world unit and -45 moves -2.
      this.playerWorldX += this.tmpX / 2 / 10;
      this.playerWorldY += this.tmpY / 2 / 10;
      // The world is tile count × 12 pixels × 2 world units. A 40-tile-wide map wraps at 960.
      this.tmpX = doubleOf(this.mapWidth * 12);
      this.tmpY = doubleOf(this.mapHeight * 12);

      // the map wraps around at its edges
      if (this.playerWorldX < 0) {
        this.playerWorldX = this.tmpX + this.playerWorldX;
      }
      if (this.playerWorldX >= this.tmpX) {
        this.playerWorldX -= this.tmpX;
      }
      if (this.playerWorldY < 0) {
        this.playerWorldY = this.tmpY + this.playerWorldY;
      }
      if (this.playerWorldY >= this.tmpY) {
        this.playerWorldY -= this.tmpY;
      }
      this.playerScreenX = halfOf(this.playerWorldX);
      this.playerScreenY = halfOf(this.playerWorldY);
      // The window starts four tiles before the player's tile and wraps below 0. Example: pixel x
      // 30 is tile 2, 2 - 4 = -2, so mapOriginX = mapWidth - 2.
      this.mapOriginX = (this.playerScreenX / 12 - 4 < 0 ? this.mapWidth + (this.playerScreenX / 12 - 4) : this.playerScreenX / 12 - 4);

      this.mapOriginY = (this.playerScreenY / 12 - 4 < 0 ? this.mapHeight + (this.playerScreenY / 12 - 4) : this.playerScreenY / 12 - 4);

      // Checks the 6 by 6 tiles from origin + 1 to origin + 6, that is from three tiles before the
      // player's tile to two after it, row by row (tmpX is the row, tmpY the column). The scan
      // stops while a slide is running.
      for (this.tmpX = 1; (this.tmpX < 7) && (this.slideTimer <= 0); this.tmpX += 1)
      {
        this.hitFlag = 0;
        for (this.tmpY = 1; this.tmpY < 7; this.tmpY += 1)
        {
          // Java's % keeps the sign of the left operand, so a negative remainder is moved up by
          // the map size to give a valid index.
          this.tileX = ((this.mapOriginX + this.tmpY) % this.mapWidth < 0 ? this.mapWidth + (this.mapOriginX + this.tmpY) % this.mapWidth : (this.mapOriginX + this.tmpY) % this.mapWidth);

          this.tileY = ((this.mapOriginY + this.tmpX) % this.mapHeight < 0 ? this.mapHeight + (this.mapOriginY + this.tmpX) % this.mapHeight : (this.mapOriginY + this.tmpX) % this.mapHeight);

          if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 0)
            continue;
          this.hitX = this.tileX;
          this.hitY = this.tileY;
          // Moves a tile across the map edge next to the player so both are in one pixel frame.
          // Example: 40-tile map, player in tile 2, touched tile 38: hitX becomes -2, i.e. -24
          // pixels.
          if ((this.playerScreenX / 12 < 5) && (this.tileX > this.mapWidth - 5)) {
            this.hitX -= this.mapWidth;
          } else if ((this.playerScreenX / 12 > this.mapWidth - 5) && (this.tileX < 5)) {
            this.hitX += this.mapWidth;
          }

          if ((this.playerScreenY / 12 < 5) && (this.tileY > this.mapHeight - 5)) {
            this.hitY -= this.mapHeight;
          } else if ((this.playerScreenY / 12 > this.mapHeight - 5) && (this.tileY < 5)) {
            this.hitY += this.mapHeight;
          }

          this.hitX *= 12;
          this.hitY *= 12;

          // Tile 5 is a block. The player box spans pixels 3 to 17 of its 20, and the block spans
          // 2 to 10 across and 1 to 11 down. First the x overlap pushes the player out left or
          // right; then the y test pushes up or down. Only velocity toward the block is cut to 0.
          if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 5)
          {
            if ((this.playerScreenY + 3 < this.hitY + 10) && (this.playerScreenY + 20 - 3 > this.hitY + 2)) {
              if ((this.playerScreenX + 20 - 3 >= this.hitX + 2) && (this.playerScreenX + 20 - 3 < this.hitX + 10)) {
                this.playerWorldX = doubleOf(this.hitX + 2 - 20 + 3);
                this.playerScreenX = halfOf(this.playerWorldX);
                if (this.velX > 0) {
                  this.velX = 0;
                }
              } else if ((this.playerScreenX + 3 >= this.hitX + 2) && (this.playerScreenX + 3 < this.hitX + 10)) {
                this.playerWorldX = doubleOf(this.hitX + 10 - 3);
                this.playerScreenX = halfOf(this.playerWorldX);
                if (this.velX < 0) {
                  this.velX = 0;
                }
              }
            }
            if ((this.playerScreenX + 3 < this.hitX + 9) && (this.playerScreenX + 20 - 3 > this.hitX + 3)) {
              if ((this.playerScreenY + 20 - 3 >= this.hitY + 1) && (this.playerScreenY + 20 - 3 < this.hitY + 11)) {
                this.playerWorldY = doubleOf(this.hitY + 1 - 20 + 3);
                this.playerScreenY = halfOf(this.playerWorldY);
                if (this.velY > 0) {
                  this.velY = 0;
                }
              } else if ((this.playerScreenY + 3 >= this.hitY + 1) && (this.playerScreenY + 3 < this.hitY + 11)) {
                this.playerWorldY = doubleOf(this.hitY + 11 - 3);
                this.playerScreenY = halfOf(this.playerWorldY);
                if (this.velY < 0) {
                  this.velY = 0;
                }
              }
            }
          }
          else if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 6) {
            // Tiles 6 to 9 share one pattern with mirrored numbers. The first test pushes out
            // along x, the second along y. The third catches contact near the cut corner, which
            // includes a test that the x and y distances add up to at most 8 or 6, a diagonal
            // line. On that contact the speed is cut to 19/20 (20 keeps 19, 19 drops to 0) and the
            // player is put back 4 world units from the old position on one axis.
            if ((((this.playerScreenY + 3 > this.hitY + 4) && (this.playerScreenY + 3 < this.hitY + 11)) || ((this.playerScreenY + 10 > this.hitY + 4) && (this.playerScreenY + 10 < this.hitY + 11)) || ((this.playerScreenY + 20 - 3 > this.hitY + 4) && (this.playerScreenY + 20 - 3 < this.hitY + 11))) && (this.playerScreenX + 3 >= this.hitX + 5) && (this.playerScreenX + 3 < this.hitX + 13))
            {
              this.playerWorldX = doubleOf(this.hitX + 11 - 3);
              this.playerScreenX = halfOf(this.playerWorldX);
              if (this.velX < 0) {
                this.velX = 0;
              }
            }
            else if ((((this.playerScreenX + 3 > this.hitX + 4) && (this.playerScreenX + 3 < this.hitX + 11)) || ((this.playerScreenX + 10 > this.hitX + 4) && (this.playerScreenX + 10 < this.hitX + 11)) || ((this.playerScreenX + 20 - 3 > this.hitX + 4) && (this.playerScreenX + 20 - 3 < this.hitX + 11))) && (this.playerScreenY + 3 >= this.hitY + 5) && (this.playerScreenY + 3 < this.hitY + 13))
            {
              this.playerWorldY = doubleOf(this.hitY + 11 - 3);
              this.playerScreenY = halfOf(this.playerWorldY);
              if (this.velY < 0) {
                this.velY = 0;
              }
            }
            else if ((this.hitX + 2 >= this.playerScreenX + 3) && (this.hitX + 2 < this.playerScreenX + 20 - 3) && (this.hitY + 12 >= this.playerScreenY + 3) && (this.hitY + 12 < this.playerScreenY + 20 - 3) || (this.hitX + 12 >= this.playerScreenX + 3) && (this.hitX + 12 < this.playerScreenX + 20 - 3) && (this.hitY + 2 >= this.playerScreenY + 3) && (this.hitY + 2 < this.playerScreenY + 20 - 3) || (this.playerScreenX + 20 - 3 <= this.hitX + 12) && (this.playerScreenY + 20 - 3 <= this.hitY + 12) && (this.hitX + 12 - (this.playerScreenX + 20 - 3) + (this.hitY + 12 - (this.playerScreenY + 20 - 3)) <= 8))
            {
              // For tile 6 the push-back is toward negative x, or toward negative y when velY is
              // negative or x motion is clearly larger than y motion. The two snaps that follow
              // stop the box from sinking past the tile's lower-right part.
              this.animStep = 4;
              this.velX = (this.velX / 20 * 19);
              this.velY = (this.velY / 20 * 19);

              if (Math.abs(this.velX) < 20) {
                this.playerWorldY = this.prevWorldY;
                this.playerScreenY = halfOf(this.playerWorldY);
                if (this.velY > 0) {
                  this.velY = 0;
                }
              }
              if (this.velX < 0) {
                this.playerWorldX = (this.prevWorldX - this.animStep);
                this.playerScreenX = halfOf(this.playerWorldX);
              }
              else if ((this.velY < 0) || (this.velX * 10 / (this.velY + 1) > 10))
              {
                this.playerWorldY = (this.prevWorldY - this.animStep);
                this.playerScreenY = halfOf(this.playerWorldY);
              }
              else {
                this.playerWorldX = (this.prevWorldX - this.animStep);
                this.playerScreenX = halfOf(this.playerWorldX);
              }
              if ((this.playerScreenX + 20 - 3 >= this.hitX + 12) && (this.playerScreenY + 20 - 3 >= this.hitY))
              {
                this.playerScreenY = (this.hitY - 20 + 3 + 2);
                this.playerWorldY = doubleOf(this.playerScreenY);
              }
              if ((this.playerScreenY + 20 - 3 >= this.hitY + 12) && (this.playerScreenX + 20 - 3 >= this.hitX))
              {
                this.playerScreenX = (this.hitX - 20 + 3 + 2);
                this.playerWorldX = doubleOf(this.playerScreenX);
              }
            }
          }
          else if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 7) {
            // Tile 7 mirrors tile 6 left to right: the flat side faces negative x, pushes go
            // toward positive x, and the diagonal test limit is 6.
            if ((((this.playerScreenY + 3 > this.hitY + 4) && (this.playerScreenY + 3 < this.hitY + 11)) || ((this.playerScreenY + 10 > this.hitY + 4) && (this.playerScreenY + 10 < this.hitY + 11)) || ((this.playerScreenY + 20 - 3 > this.hitY + 4) && (this.playerScreenY + 20 - 3 < this.hitY + 11))) && (this.playerScreenX + 20 - 3 >= this.hitX) && (this.playerScreenX + 20 - 3 < this.hitX + 5))
            {
              this.playerWorldX = doubleOf(this.hitX - 20 + 3);
              this.playerScreenX = halfOf(this.playerWorldX);
              if (this.velX > 0) {
                this.velX = 0;
              }
            }
            else if ((((this.playerScreenX + 3 > this.hitX) && (this.playerScreenX + 3 < this.hitX + 8)) || ((this.playerScreenX + 10 > this.hitX) && (this.playerScreenX + 10 < this.hitX + 8)) || ((this.playerScreenX + 20 - 3 > this.hitX) && (this.playerScreenX + 20 - 3 < this.hitX + 8))) && (this.playerScreenY + 3 >= this.hitY + 5) && (this.playerScreenY + 3 < this.hitY + 13))
            {
              this.playerWorldY = doubleOf(this.hitY + 11 - 3);
              this.playerScreenY = halfOf(this.playerWorldY);
              if (this.velY < 0) {
                this.velY = 0;
              }
            }
            else if ((this.hitX + 9 >= this.playerScreenX + 3) && (this.hitX + 9 < this.playerScreenX + 20 - 3) && (this.hitY + 12 >= this.playerScreenY + 3) && (this.hitY + 12 < this.playerScreenY + 20 - 3) || (this.hitX >= this.playerScreenX + 3) && (this.hitX < this.playerScreenX + 20 - 3) && (this.hitY + 2 >= this.playerScreenY + 3) && (this.hitY + 2 < this.playerScreenY + 20 - 3) || (this.playerScreenX + 3 >= this.hitX) && (this.playerScreenY + 20 - 3 <= this.hitY + 12) && (this.playerScreenX - this.hitX + (this.hitY + 12 - (this.playerScreenY + 20 - 3)) <= 6))
            {
              this.velX = (this.velX / 20 * 19);
              this.velY = (this.velY / 20 * 19);

              this.animStep = 4;
              if (this.velX > 0) {
                this.playerWorldX = (this.prevWorldX + this.animStep);
                this.playerScreenX = halfOf(this.playerWorldX);
              }
              else if ((this.velY < 0) || (-this.velX * 10 / (this.velY + 1) > 10))
              {
                this.playerWorldY = (this.prevWorldY - this.animStep);
                this.playerScreenY = halfOf(this.playerWorldY);
              }
              else {
                this.playerWorldX = (this.prevWorldX + this.animStep);
                this.playerScreenX = halfOf(this.playerWorldX);
              }
              if ((this.playerScreenX + 3 <= this.hitX) && (this.playerScreenY + 20 - 3 >= this.hitY))
              {
                this.playerScreenY = (this.hitY - 20 + 3);
                this.playerWorldY = doubleOf(this.playerScreenY);
              }
              if ((this.playerScreenY + 20 - 3 >= this.hitY + 12) && (this.playerScreenX + 3 <= this.hitX) && (this.velX <= 0))
              {
                this.playerScreenX = (this.hitX + 9 - 3);
                this.playerWorldX = doubleOf(this.playerScreenX);
              }
            }
          }
          else if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 8) {
            // Tile 8 mirrors tile 6 top to bottom: pushes go toward positive y, and the flat side
            // is at the tile's top.
            if ((((this.playerScreenY + 3 > this.hitY) && (this.playerScreenY + 3 < this.hitY + 8)) || ((this.playerScreenY + 10 > this.hitY) && (this.playerScreenY + 10 < this.hitY + 8)) || ((this.playerScreenY + 20 - 3 > this.hitY) && (this.playerScreenY + 20 - 3 < this.hitY + 8))) && (this.playerScreenX + 3 >= this.hitX + 5) && (this.playerScreenX + 3 < this.hitX + 13))
            {
              this.playerWorldX = doubleOf(this.hitX + 11 - 3);
              this.playerScreenX = halfOf(this.playerWorldX);
              if (this.velX < 0) {
                this.velX = 0;
              }
            }
            else if ((((this.playerScreenX + 3 > this.hitX + 4) && (this.playerScreenX + 3 < this.hitX + 11)) || ((this.playerScreenX + 10 > this.hitX + 4) && (this.playerScreenX + 10 < this.hitX + 11)) || ((this.playerScreenX + 20 - 3 > this.hitX + 4) && (this.playerScreenX + 20 - 3 < this.hitX + 11))) && (this.playerScreenY + 20 - 3 >= this.hitY) && (this.playerScreenY + 20 - 3 < this.hitY + 5))
            {
              this.playerWorldY = doubleOf(this.hitY - 20 + 3);
              this.playerScreenY = halfOf(this.playerWorldY);
              if (this.velY > 0) {
                this.velY = 0;
              }
            }
            else if ((this.hitX + 2 >= this.playerScreenX + 3) && (this.hitX + 2 < this.playerScreenX + 20 - 3) && (this.hitY >= this.playerScreenY) && (this.hitY < this.playerScreenY + 20 - 3) || (this.hitX + 12 >= this.playerScreenX + 3) && (this.hitX + 12 < this.playerScreenX + 20) && (this.hitY + 8 >= this.playerScreenY + 3) && (this.hitY + 8 < this.playerScreenY + 20 - 3) || (this.playerScreenX + 20 - 3 <= this.hitX + 12) && (this.playerScreenY >= this.hitY) && (this.hitX + 12 - (this.playerScreenX + 20 - 3) + (this.playerScreenY - this.hitY) <= 6))
            {
              this.velX = (this.velX / 20 * 19);
              this.velY = (this.velY / 20 * 19);

              this.animStep = 4;
              if (this.velX < 0) {
                this.playerWorldX = (this.prevWorldX - this.animStep);
                this.playerScreenX = halfOf(this.playerWorldX);
              }
              else if ((this.velY > 0) || (this.velX * 10 / (-this.velY + 1) > 10))
              {
                this.playerWorldY = (this.prevWorldY + this.animStep);
                this.playerScreenY = halfOf(this.playerWorldY);
              }
              else {
                this.playerWorldX = (this.prevWorldX - this.animStep);
                this.playerScreenX = halfOf(this.playerWorldX);
              }
              if ((this.playerScreenX + 20 - 3 >= this.hitX + 12) && (this.playerScreenY + 3 <= this.hitY + 12))
              {
                this.playerScreenY = (this.hitY + 10 - 3);
                this.playerWorldY = doubleOf(this.playerScreenY);
              }
              if ((this.playerScreenY + 3 <= this.hitY) && (this.playerScreenX + 20 - 3 >= this.hitX))
              {
                this.playerScreenX = (this.hitX - 20 + 3 + 2);
                this.playerWorldX = doubleOf(this.playerScreenX);
              }
            }
          }
          else if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 9) {
            // Tile 9 mirrors tile 6 in both axes: pushes go toward positive x and positive y.
            if ((((this.playerScreenY + 3 > this.hitY) && (this.playerScreenY + 3 < this.hitY + 8)) || ((this.playerScreenY + 10 > this.hitY) && (this.playerScreenY + 10 < this.hitY + 8)) || ((this.playerScreenY + 20 - 3 > this.hitY) && (this.playerScreenY + 20 - 3 < this.hitY + 8))) && (this.playerScreenX + 20 - 3 >= this.hitX) && (this.playerScreenX + 20 - 3 < this.hitX + 5))
            {
              this.playerWorldX = doubleOf(this.hitX - 20 + 3);
              this.playerScreenX = halfOf(this.playerWorldX);
              if (this.velX > 0) {
                this.velX = 0;
              }
            }
            else if ((((this.playerScreenX + 3 > this.hitX) && (this.playerScreenX + 3 < this.hitX + 9)) || ((this.playerScreenX + 10 > this.hitX) && (this.playerScreenX + 10 < this.hitX + 9)) || ((this.playerScreenX + 20 - 3 > this.hitX) && (this.playerScreenX + 20 - 3 < this.hitX + 9))) && (this.playerScreenY + 20 - 3 >= this.hitY) && (this.playerScreenY + 20 - 3 < this.hitY + 5))
            {
              this.playerWorldY = doubleOf(this.hitY - 20 + 3);
              this.playerScreenY = halfOf(this.playerWorldY);
              if (this.velY > 0) {
                this.velY = 0;
              }
            }
            else if ((this.hitX + 9 >= this.playerScreenX + 3) && (this.hitX + 9 < this.playerScreenX + 20 - 3) && (this.hitY >= this.playerScreenY) && (this.hitY < this.playerScreenY + 20 - 3) || (this.hitX >= this.playerScreenX) && (this.hitX < this.playerScreenX + 20 - 3) && (this.hitY + 8 >= this.playerScreenY + 3) && (this.hitY + 8 < this.playerScreenY + 20 - 3) || (this.playerScreenX >= this.hitX) && (this.playerScreenY >= this.hitY) && (this.playerScreenX - this.hitX + (this.playerScreenY - this.hitY) <= 6))
            {
              this.velX = (this.velX / 20 * 19);
              this.velY = (this.velY / 20 * 19);

              this.animStep = 4;
              if (this.velX > 0) {
                this.playerWorldX = (this.prevWorldX + this.animStep);
                this.playerScreenX = halfOf(this.playerWorldX);
              }
              else if ((this.velY > 0) || (this.velX * 10 / (this.velY - 1) > 10))
              {
                this.playerWorldY = (this.prevWorldY + this.animStep);
                this.playerScreenY = halfOf(this.playerWorldY);
              }
              else {
                this.playerWorldX = (this.prevWorldX + this.animStep);
                this.playerScreenX = halfOf(this.playerWorldX);
              }
              if ((this.playerScreenX + 3 <= this.hitX) && (this.playerScreenY + 3 <= this.hitY + 12))
              {
                this.playerScreenY = (this.hitY + 10 - 3);
                this.playerWorldY = doubleOf(this.playerScreenY);
              }
              if ((this.playerScreenY + 3 <= this.hitY) && (this.playerScreenX + 3 <= this.hitX + 9))
              {
                this.playerScreenX = (this.hitX + 9 - 3);
                this.playerWorldX = doubleOf(this.playerScreenX);
              }
            }
          }
          else if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 1) {
            // fuel pickup
            if ((this.playerScreenX + 3 <= this.hitX + 10) && (this.playerScreenX + 20 - 3 >= this.hitX + 1) && (this.playerScreenY + 3 <= this.hitY + 12) && (this.playerScreenY + 20 - 3 >= this.hitY))
            {
              // 467 adds 20 shown units (467 / 23 = 20), and the cap of 1402 is the full 60 units.
              // Clearing the tile means each fuel tile works once.
              this.fuel += 467;
              if (this.fuel > 1402)
                this.fuel = 1402;
              this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] = 0;
            }
          }
          else if ((this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] != 12) && (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] != 100))
          {
            // The first touch of tile 10 starts switchTimer and sets hitFlag, so after this row
            // the player goes back to the previous position and stops. While the timer runs, the
            // same tile acts as a solid block with the inner limits below.
            if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 10) {
              if ((this.playerScreenX + 3 <= this.hitX + 9) && (this.playerScreenX + 20 - 3 >= this.hitX + 2) && (this.playerScreenY + 3 <= this.hitY + 11) && (this.playerScreenY + 20 - 3 >= this.hitY + 1))
              {
                if (this.switchTimer == 0)
                {
                  this.switchTimer = 1;
                  this.hitFlag = 1;
                }
                else
                {
                  if (((this.playerScreenY + 3 > this.hitY + 1) && (this.playerScreenY + 3 < this.hitY + 11)) || ((this.playerScreenY + 10 > this.hitY + 1) && (this.playerScreenY + 10 < this.hitY + 11)) || ((this.playerScreenY + 20 - 3 > this.hitY + 1) && (this.playerScreenY + 20 - 3 < this.hitY + 11)))
                  {
                    if ((this.playerScreenX + 20 - 3 >= this.hitX + 2) && (this.playerScreenX + 20 - 3 < this.hitX + 6 + 2))
                    {
                      this.playerWorldX = doubleOf(this.hitX + 2 - 20 + 3);
                      this.playerScreenX = halfOf(this.playerWorldX);
                      if (this.velX > 0)
                        this.velX = 0;
                    }
                    else if ((this.playerScreenX + 3 >= this.hitX + 6 - 3) && (this.playerScreenX + 3 < this.hitX + 9))
                    {
                      this.playerWorldX = doubleOf(this.hitX + 9 - 3);
                      this.playerScreenX = halfOf(this.playerWorldX);
                      if (this.velX < 0)
                        this.velX = 0;
                    }
                  }
                  if (((this.playerScreenX + 3 > this.hitX + 2) && (this.playerScreenX + 3 < this.hitX + 9)) || ((this.playerScreenX + 10 > this.hitX + 2) && (this.playerScreenX + 10 < this.hitX + 9)) || ((this.playerScreenX + 20 - 3 > this.hitX + 2) && (this.playerScreenX + 20 - 3 < this.hitX + 9)))
                  {
                    if ((this.playerScreenY + 20 - 3 >= this.hitY + 1) && (this.playerScreenY + 20 - 3 < this.hitY + 6 + 1))
                    {
                      this.playerWorldY = doubleOf(this.hitY + 1 - 20 + 3);
                      this.playerScreenY = halfOf(this.playerWorldY);
                      if (this.velY > 0)
                        this.velY = 0;
                    }
                    else if ((this.playerScreenY + 3 >= this.hitY + 6 - 1) && (this.playerScreenY + 3 < this.hitY + 11))
                    {
                      this.playerWorldY = doubleOf(this.hitY + 11 - 3);
                      this.playerScreenY = halfOf(this.playerWorldY);
                      if (this.velY < 0)
                        this.velY = 0;
                    }
                  }
                }
              }
            }
            else if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 14) {
              // Tile 14 reacts to a two-tile area (pixels 2 to 22) and only when slideTimer is 0.
              // The target is the area's center, and each axis gets a speed of ±20, one world unit
              // per frame, toward it. For example, a player center 10 pixels left of the target
              // gets velX = 20 and velY = 0.
              if ((this.playerScreenX + 3 <= this.hitX + 22) && (this.playerScreenX + 20 - 3 >= this.hitX + 2) && (this.playerScreenY + 3 <= this.hitY + 22) && (this.playerScreenY + 20 - 3 >= this.hitY + 2) && (this.slideTimer == 0))
              {
                this.slideTimer = 1;
                this.slideTargetX = (this.hitX + 12);
                this.slideTargetY = (this.hitY + 12);

                this.velX = 0;
                if (this.slideTargetX - (this.playerScreenX + 10) > 0)
                  this.velX = 20;
                if (this.slideTargetX - (this.playerScreenX + 10) < 0)
                  this.velX = -20;

                this.velY = 0;
                if (this.slideTargetY - (this.playerScreenY + 10) > 0)
                  this.velY = 20;
                if (this.slideTargetY - (this.playerScreenY + 10) < 0)
                  this.velY = -20;
              }
            }
            else if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 3)
            {
              // Tile 3 covers two tiles. Pixels 14 to 23 down are solid, so the player lands on
              // its lower part from either side or from above.
              if (((this.playerScreenY + 3 > this.hitY + 14) && (this.playerScreenY + 3 < this.hitY + 23)) || ((this.playerScreenY + 10 > this.hitY + 14) && (this.playerScreenY + 10 < this.hitY + 23)) || ((this.playerScreenY + 20 - 3 > this.hitY + 14) && (this.playerScreenY + 20 - 3 < this.hitY + 23)))
              {
                if ((this.playerScreenX + 20 - 3 >= this.hitX) && (this.playerScreenX + 20 - 3 < this.hitX + 12))
                {
                  this.playerWorldX = doubleOf(this.hitX - 20 + 3);
                  this.playerScreenX = halfOf(this.playerWorldX);
                  if (this.velX > 0)
                    this.velX = 0;
                }
                else if ((this.playerScreenX + 3 >= this.hitX + 12) && (this.playerScreenX + 3 < this.hitX + 24))
                {
                  this.playerWorldX = doubleOf(this.hitX + 24 - 3);
                  this.playerScreenX = halfOf(this.playerWorldX);
                  if (this.velX < 0)
                    this.velX = 0;
                }
              }
              if (((this.playerScreenX + 3 > this.hitX) && (this.playerScreenX + 3 < this.hitX + 23)) || ((this.playerScreenX + 10 > this.hitX) && (this.playerScreenX + 10 < this.hitX + 23)) || ((this.playerScreenX + 20 - 3 > this.hitX) && (this.playerScreenX + 20 - 3 < this.hitX + 23)))
              {
                if ((this.playerScreenY + 20 - 3 >= this.hitY + 14) && (this.playerScreenY + 20 - 3 < this.hitY + 14 + 5))
                {
                  this.playerWorldY = doubleOf(this.hitY + 14 - 20 + 3);
                  this.playerScreenY = halfOf(this.playerWorldY);
                  if (this.velY > 0)
                    this.velY = 0;
                }
                else if ((this.playerScreenY + 3 >= this.hitY + 12) && (this.playerScreenY + 3 < this.hitY + 24))
                {
                  this.playerWorldY = doubleOf(this.hitY + 24 - 3);
                  this.playerScreenY = halfOf(this.playerWorldY);
                  if (this.velY < 0)
                    this.velY = 0;
                }
              }
              // entering the goal once enough items were collected
              if ((this.playerScreenX <= this.hitX + 24 - 10) && (this.playerScreenX + 20 >= this.hitX + 10) && (this.playerScreenY <= this.hitY + 12 + 2) && (this.playerScreenY + 20 - 3 >= this.hitY + 12) && (this.score >= this.targetCount))
              {
                this.velX = 0;
                this.velY = 0;
                this.switchTimer = 0;
                this.slideTimer = 0;
                setStatusRight("");
                setStatusLeft("");
                if (this.sfxOn != 0)
                {
                  this.sound.stopSound();
                  // The sound player is told which sound to play by setting pendingSound and then
                  // calling playPending; the other sound calls in this class use the same order.
                  this.sound.pendingSound = 2;
                  this.sound.playPending();
                }
                this.gamePhase = 2;
              }
            }
          }
          else if ((this.playerScreenX + 3 <= this.hitX + 18) && (this.playerScreenX + 20 - 3 >= this.hitX) && (this.playerScreenY + 3 <= this.hitY + 12 + 3) && (this.playerScreenY + 20 - 3 >= this.hitY - 3))
          {
            // collected item: show it in a free pop-up slot
            this.score += 1;
            // After this loop animStep is the first free slot, or 3 when all three are busy.
            for (this.animStep = 0; this.animStep < 3; this.animStep += 1)
            {
              if (this.slotTimers[this.animStep] <= 0) {
                this.slotTimers[this.animStep] = 12;
                break;
              }
            }
            // The tile becomes 96 plus the slot index. drawGame stores that tile's screen position
            // for the pop-up and clears the tile once the slot timer has run out. With all three
            // slots busy the item is taken with no pop-up.
            this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] = (byte)(this.animStep < 3 ? 96 + this.animStep : 0);
          }
        }

        // hitFlag is set only by the first touch of tile 10. The undo runs after the row's scan,
        // and every later row is undone as well.
        if (this.hitFlag != 0) {
          this.playerWorldX = this.prevWorldX;
          this.playerWorldY = this.prevWorldY;
          this.playerScreenX = halfOf(this.playerWorldX);
          this.playerScreenY = halfOf(this.playerWorldY);
          this.velX = 0;
          this.velY = 0;
        }
      }

      // The three layers shift by 1, 1.5 and 2 times this frame's world step in the opposite
      // direction to movement. Because drawGame halves them, the farthest layer moves half a pixel
      // per world unit.
      this.bgScrollX -= this.velX / 2 / 10;
      this.bgScrollX %= 512;
      this.bgScrollY -= this.velY / 2 / 10;
      this.bgScrollY %= 512;

      this.layer1ScrollX -= this.velX / 2 / 10 + this.velX / 2 / 10 / 2;
      this.layer1ScrollX %= 768;
      this.layer1ScrollY -= this.velY / 2 / 10 + this.velY / 2 / 10 / 2;
      this.layer1ScrollY %= 768;

      this.layer2ScrollX -= this.velX / 2 / 10 * 2;
      this.layer2ScrollX %= 1024;
      this.layer2ScrollY -= this.velY / 2 / 10 + this.velY / 2 / 10;
      this.layer2ScrollY %= 1024;

      this.tmpX = Math.abs(this.velX);
      this.tmpY = Math.abs(this.velY);

      // Horizontal motion picks side 0 or 3, and y motion at least as large turns it to an upward
      // or downward pose. Pure vertical motion keeps the current side, and stopping returns to the
      // level pose. Example: velX = -30, velY = -40 gives -1 per frame in x, so side 0, and since
      // 30 <= 40 with velY < 0, facing becomes 1.
      if (this.velX / 2 / 10 < 0) {
        this.facing = 0;
        if (this.tmpX <= this.tmpY)
        {
          if (this.velY < 0)
          {
            this.facing = 1;
          }
          else
          {
            this.facing = 2;
          }
        }
      }
      else if (this.velX / 2 / 10 > 0) {
        this.facing = 3;
        if (this.tmpX <= this.tmpY)
        {
          if (this.velY < 0)
          {
            this.facing = 4;
          }
          else
          {
            this.facing = 5;
          }
        }
      }
      else if (this.velY / 2 / 10 < 0) {
        if ((this.facing == 0) || (this.facing == 2))
        {
          this.facing = 1;
        }
        if ((this.facing == 3) || (this.facing == 5))
        {
          this.facing = 4;
        }
      }
      else if (this.velY / 2 / 10 > 0) {
        if ((this.facing == 0) || (this.facing == 1))
        {
          this.facing = 2;
        }
        if ((this.facing == 3) || (this.facing == 4))
        {
          this.facing = 5;
        }
      }
      else {
        if ((this.facing == 1) || (this.facing == 2))
        {
          this.facing = 0;
        }
        if ((this.facing == 4) || (this.facing == 5))
        {
          this.facing = 3;
        }
      }
      this.fuel -= 2;

      this.idleFlag = 0;
      // Speed is compared squared: 3600 is 60 and 14400 is 120. The fast pose (idleFlag) needs
      // thrust along the facing; for up and down thrust (animType 6 and 7), either upward or
      // either downward facing counts.
      if ((this.moveState != 2) && (this.tmpX * this.tmpX + this.tmpY * this.tmpY > 3600))
      {
        this.moveState = 1;

        if (this.tmpX * this.tmpX + this.tmpY * this.tmpY > 14400)
        {
          if (this.facing == this.animType)
          {
            this.idleFlag = 1;
          }
          if ((this.animType == 6) && ((this.facing == 1) || (this.facing == 4)))
          {
            this.idleFlag = 1;
          }
          if ((this.animType == 7) && ((this.facing == 2) || (this.facing == 5)))
          {
            this.idleFlag = 1;
          }
        }
      }

      // Counts 1 to 41 and then becomes -40; it only moves while nonzero, so the cooldown climbs
      // to 0 and stops there.
      if ((this.switchTimer != 0) && (++this.switchTimer > 40)) {
        this.switchTimer = -40;
      }
      // Each axis stops once the player's center is within 1 pixel of the target. The timer passes
      // 60 and becomes -40, after which input comes back while tile 14 stays inactive until 0.
      if (this.slideTimer != 0) {
        if (this.slideTimer > 0) {
          if ((this.playerScreenX + 10 <= this.slideTargetX + 1) && (this.playerScreenX + 10 >= this.slideTargetX - 1)) {
            this.velX = 0;
          }
          if ((this.playerScreenY + 10 <= this.slideTargetY + 1) && (this.playerScreenY + 10 >= this.slideTargetY - 1)) {
            this.velY = 0;
          }
        }
        if (++this.slideTimer > 60) {
          this.slideTimer = -40;
        }
      }

      // out of fuel
      if (this.fuel / 23 <= 0) {
        this.fuel = 0;
        this.velX = 0;
        this.velY = 2;
        this.switchTimer = 0;
        this.slideTimer = 0;
        this.animStep = 9;
        setStatusRight("");
        setStatusLeft("");
        if (this.sfxOn != 0) {
          this.sound.stopSound();
          this.sound.pendingSound = 3;
          this.sound.playPending();
        }
        this.gamePhase = 1;
      }

      // The ending flies by itself. The sprite starts at -20 and moves one pixel every four
      // frames, and fuel stays at 128 so the fuel check never ends it. It is left by a fresh press
      // of the code -7 flag, or after frame 760 by any new press (keysPrev 0, keysNow not 0). It
      // then goes to the high score screen if the total is a new best, otherwise to the menu.
      if (this.level == 11) {
        this.velX = 38;
        this.spriteX = -20 + this.endingFrame / 4;
        this.spriteY = 60;
        this.facing = 3;
        this.fuel = 128;
        this.moveState = 1;
        this.playerVisible = true;
        this.animType = 3;
        this.endingFrame += 1;
        if (((this.keysNow & 0x400000) == 0) && ((this.endingFrame <= 760) || (this.keysPrev != 0) || (this.keysNow == 0))) {
          return;
        }
        this.hitX = 0;
        this.hitY = 0;
        this.hitFlag = 0;
        this.animStep = 0;
        if (this.sfxOn != 0) {
          this.sound.stopSound();
        }
        if (this.totalScore > this.highScore) {
          setStatusRight("");
          setStatusLeft("");
          this.screenState = 6;
        } else {
          setStatusRight(this.texts[3]);
          this.screenState = 1;
        }
        if (this.totalScore > this.highScore) {
          this.highScore = this.totalScore;
        }
      }
      return;
    }

    // gamePhase 3 is the options overlay. spawnFrame serves as its cursor (0 first row, 1 second).
    // Row 0 toggles showMap, which drawGame uses to show the minimap.
    if (this.gamePhase == 3)
    {
      if (pendingReset != 0) {
        if (this.sfxOn != 0) {
          this.sound.playPending();
        }
        this.keysPrev = 1;
        pendingReset = 0;
      }

      // Only frames after a frame with no key act, so holding a key does not repeat. Flags 0x20000
      // and 0x4 pick the first row, 0x80000 and 0x100 the second, and 0x100000 or 0x20 (codes -5
      // and 5) flip the row's setting.
      if (this.keysPrev == 0)
      {
        if (((this.keysNow & 0x20000) != 0) || ((this.keysNow & 0x4) != 0))
        {
          this.spawnFrame = 0;
        }
        if (((this.keysNow & 0x80000) != 0) || ((this.keysNow & 0x100) != 0))
        {
          this.spawnFrame = 1;
        }
        if (((this.keysNow & 0x100000) != 0) || ((this.keysNow & 0x20) != 0))
        {
          if (this.spawnFrame == 0)
          {
            this.showMap ^= 1;
          }
          else
          {
            this.sfxOn ^= 1;
            if (this.sfxOn != 0)
            {
              this.sound.pendingSound = 1;
              this.sound.playPending();
            }
            else {
              this.sound.stopSound();
            }
          }
        }
      }

      if (((this.keysNow & 0x200000) != 0) && ((this.keysPrev & 0x200000) == 0))
      {
        // isPaused records that the overlay was opened from pause, so 0x200000 returns to pause
        // instead of play.
        if (this.isPaused)
        {
          setStatusLeft(this.texts[4]);
          setStatusRight(this.texts[6]);
          this.gamePhase = 4;
          if (this.sfxOn != 0)
          {
            this.sound.stopSound();
          }
        }
        else
        {
          setStatusLeft(this.texts[15]);
          setStatusRight(this.texts[6]);
          this.gamePhase = 0;
        }
        return;
      }

      // A fresh press of the code -7 flag leaves the level for the menu; clearing hitX, hitY and
      // hitFlag sets the menu to its first row with level choice closed.
      if (((this.keysNow & 0x400000) != 0) && ((this.keysPrev & 0x400000) == 0))
      {
        setStatusLeft("");
        setStatusRight(this.texts[3]);
        this.hitX = 0;
        this.hitY = 0;
        this.hitFlag = 0;
        this.bgColor = 0;
        this.screenState = 1;

        if (this.sfxOn != 0) {
          this.sound.stopSound();
        }
        return;
      }
    }
    else if (this.gamePhase == 4)
    {
      // The status texts are set again on every paused frame, so the pause screen shows them even
      // when it is entered from outside updatePlay.
      setStatusLeft(this.texts[4]);
      setStatusRight(this.texts[6]);

      if (pendingReset != 0) {
        if (this.sfxOn != 0) {
          this.sound.playPending();
        }
        pendingReset = 0;
      }

      // A fresh press of the code -6 flag resumes play and starts sound 1 again.
      if (((this.keysNow & 0x200000) != 0) && ((this.keysPrev & 0x200000) == 0))
      {
        setStatusRight(this.texts[6]);
        setStatusLeft(this.texts[15]);
        this.gamePhase = 0;

        if (this.sfxOn != 0) {
          this.sound.pendingSound = 1;
          this.sound.playPending();
        }
        return;
      }
      if (((this.keysNow & 0x400000) != 0) && ((this.keysPrev & 0x400000) == 0))
      {
        setStatusLeft(this.texts[1]);
        setStatusRight(this.texts[2]);
        this.isPaused = true;
        this.spawnFrame = 0;
        this.gamePhase = 3;
        return;
      }
    }
    else if (this.gamePhase == 1)
    {
      this.moveState = 19;
      this.facing = 0;
      this.idleCounter = 0;
      this.idleFlag = 0;
      this.playerVisible = false;

      // velX counts frames of this phase from 0. Sound 7 starts on the frame it reaches 20.
      if ((this.velX == 20) && (this.sfxOn != 0))
      {
        this.sound.stopSound();
        this.sound.pendingSound = 7;
        this.sound.playPending();
      }

      // After 21 frames, the sprite moves to x 156 and velY grows by 3 each frame, widening the
      // ring drawn in drawGame. At velX 121 the items still count 1000 each, but there is no fuel
      // or all-items bonus and the level does not advance.
      if (this.velX++ > 20)
      {
        this.spriteX = 156;
        this.velY += 3;

        if (this.velX > 120)
        {
          this.totalScore += this.score * 1000;

          this.screenState = 1;
          if (this.totalScore > this.highScore)
          {
            this.screenState = 6;
          }
          else {
            setStatusRight(this.texts[3]);
          }
          if (this.totalScore > this.highScore)
          {
            this.highScore = this.totalScore;
          }
          this.hitX = 0;
          this.hitY = 0;
          this.hitFlag = 0;
          this.animStep = 0;
          return;
        }
      }
    }
    else
    {
      this.moveState = 25;
      this.facing = 0;
      this.idleCounter = 0;
      this.bgColor = 0;
      this.idleFlag = 0;
      this.playerVisible = false;

      // After 25 frames the sprite rises with growing speed: velY increases by (velX - 20) / 4,
      // and spriteY drops by velY each frame.
      if (this.velX++ > 24)
      {
        this.facing = 4;
        this.moveState = 0;
        this.animType = 6;
        this.playerVisible = true;
        this.velY += (this.velX - 20) / 4;
        this.spriteY -= this.velY;

        if (this.spriteY < -40)
        {
          // Example: 8 of 8 items and fuel 690 (30 units) give 8000 + 10000 + 30 * 50 = 19500.
          // updateResults redraws this sum row by row.
          this.totalScore = (this.totalScore + this.score * 1000 + (this.score == this.levelCount ? 10000 : 0) + this.fuel / 23 * 50);

          // Clearing a level opens the next one on the menu, but this never raises maxLevel above
          // 10.
          if ((this.level + 1 > this.maxLevel) && (this.level < 10))
          {
            this.maxLevel = (this.level + 1);
          }
          this.animStep = 0;
          this.idleFlag = 0;
          this.playerVisible = false;
          this.velX = 0;
          // drawFlags 1 hides the map, player and bar, so screenState 5 shows only the results.
          this.drawFlags = 1;
          this.screenState = 5;
        }
      }
    }
  }

  /**
   * Intro of screenState 3. The sprite starts at x -20 (set by loadLevel) and moves 2 per frame
   * while the star layers scroll. Since -20 + 2k reaches 68 at k = 44, it halts there, plays the
   * idle pose, and then leaves at an odd x, so it never halts again. Past x 176 the transition
   * shapes grow 6 per frame until they cover the screen, and then the player is placed at the
   * start and control passes to updateSlowdown.
   */
  private void updateIntro()
  {
    if (pendingReset != 0) {
      if (this.sfxOn != 0) {
        this.sound.playPending();
      }
      pendingReset = 0;
    }

    if (this.spriteX == 68) {
      this.moveState = 0;
      this.playerVisible = false;

      // hitX counts frames spent at x 68: at 8 the idle pose starts, and at 16 mapOriginY becomes
      // 1, which drawGame uses in this state to choose the second idle frame.
      if (this.hitX++ == 8) {
        this.idleCounter = 51;
      }
      if (this.hitX == 16) {
        this.mapOriginY = 1;
      }
      // mapOriginX holds frameCounter from the last moving frame, so the sprite leaves about 25
      // frames after it stopped, at x 69.
      if (this.frameCounter > this.mapOriginX + 24)
      {
        this.idleCounter = 0;
        this.playerVisible = true;
        this.spriteX += 1;
      }
    }
    else {
      this.bgScrollX -= 1;
      this.layer1ScrollX -= 2;
      this.layer2ScrollX -= 4;
      this.spriteX += 2;
      this.spriteY = 90;
      this.facing = 3;
      this.moveState = 1;
      this.playerVisible = true;
      this.animType = 3;

      // The shapes grow to 84 units, except the triangle fan of levels 1, 5, 8 and 10, which grows
      // to half the larger screen side because it is drawn in pixels.
      int limit = ((this.screenState != 3) && (this.screenState != 4)) || (this.animStep != 0) || ((this.level != 1) && (this.level != 5) && (this.level != 8) && (this.level != 10)) ? 84 : (this.playHeight > this.screenWidth ? this.playHeight : this.screenWidth) / 2;

      if (this.spriteX > 176)
      {
        this.mapOriginX = 0;
        this.mapOriginY += 6;
        this.animStep = 0;
        if (this.mapOriginY > limit)
        {
          this.spriteX = 70;
          this.spriteY = 60;
          // The start position that loadLevel stored in hitY and hitFlag becomes the player's
          // world position; velX takes the current shape size so updateSlowdown can shrink it.
          this.playerWorldX = this.hitY;
          this.playerWorldY = this.hitFlag;
          this.playerScreenX = halfOf(this.playerWorldX);
          this.playerScreenY = halfOf(this.playerWorldY);
          this.moveState = 0;
          this.playerVisible = false;
          this.velX = this.mapOriginY;
          this.drawFlags = 15;
          this.screenState = 4;
        }
      }
      else {
        this.mapOriginX = this.frameCounter;
        this.mapOriginY = 0;
        this.hitX = 0;
      }
    }
  }

  /**
   * Shrinks the transition shapes by 6 units per frame: drawGame copies velX into mapOriginY while
   * animStep is 0. animStep only starts counting once velX reaches 0, so image 80 appears and play
   * begins 22 frames later. spawnFrame then times image 81 at the start of play.
   */
  private void updateSlowdown() {
    this.velX -= 6;

    // The collision window is set here because updatePlay uses mapOriginX and mapOriginY after
    // moving, and drawGame needs them to draw the map around the start position.
    this.mapOriginX = (this.playerScreenX / 12 - 4 < 0 ? this.mapWidth + (this.playerScreenX / 12 - 4) : this.playerScreenX / 12 - 4);

    this.mapOriginY = (this.playerScreenY / 12 - 4 < 0 ? this.mapHeight + (this.playerScreenY / 12 - 4) : this.playerScreenY / 12 - 4);

    if ((this.velX <= 0) && (this.animStep++ > 20)) {
      this.velX = 0;
      this.spawnFrame = this.frameCounter;

      setStatusLeft(this.texts[15]);
      setStatusRight(this.texts[6]);
      if (this.sfxOn != 0)
      {
        this.sound.stopSound();
        this.sound.pendingSound = 1;
        this.sound.playPending();
      }
      this.screenState = 0;
    }
  }

  /**
   * Results screen of about 82 frames, after which screenState 2 loads the next level. drawGame
   * shows a new row when animStep passes 15, 23, 31, 39 and 51, and the sound cases mark the same
   * frames.
   */
  private void updateResults() {
    if (this.animStep++ > 80) {
      this.screenState = 2;
      return;
    }

    if (this.sfxOn != 0) {
      switch (this.animStep)
      {
      // Frame 15 sets sound 5 and falls through to stop the old one. Frames 23, 31 and 39 replay
      // sound 5 for each row, frame 51 plays sound 6, and other frames return before playPending.
      case 15:
        this.sound.stopSound();
        this.sound.pendingSound = 5;
        // falls through
      case 23:
      case 31:
      case 39:
        this.sound.stopSound();
        break;
      case 51:
        this.sound.stopSound();
        this.sound.pendingSound = 6;
        break;
      default:
        return;
      }
      this.sound.playPending();
    }
  }

  /**
   * Input for screenState 1. It returns false only when the state changes to a level load or the
   * app is told to exit, so run queues the next frame at once. The exit question and the text
   * pages read keys with no press-edge check.
   */
  private boolean updateMenu() {
    if (this.menuState == 1) {
      if ((this.keysNow & 0x200000) != 0) {
        this.app.exitApp();
        return false;
      }
      if ((this.keysNow & 0x400000) != 0) {
        setStatusLeft("");
        setStatusRight(this.texts[2]);
        this.menuState = 0;
      }
      return true;
    }
    if (this.menuState == 2) {
      if ((this.keysNow & 0x200000) != 0) {
        setStatusLeft("");
        setStatusRight(this.texts[2]);
        this.menuState = 0;
      }
      return true;
    }
    if (this.menuState == 3) {
      if ((this.keysNow & 0x200000) != 0) {
        setStatusLeft("");
        setStatusRight(this.texts[2]);
        this.menuState = 0;
      }
      return true;
    }
    if (pendingReset != 0) {
      this.keysPrev = 1;
      pendingReset = 0;
    }
    if (this.keysPrev == 0) {
      // The code -5 and 5 flags act on the selected row. Row 0 starts from level 0, which
      // loadLevel raises to 1. Row 1 flips sound, and rows 3 and 4 open the text pages. Row 2
      // opens level choice on the first press and starts level hitX on the second; level becomes
      // hitX - 1 because loadLevel adds one.
      if (((this.keysNow & 0x100000) != 0) || ((this.keysNow & 0x20) != 0)) {
        this.totalScore = 0;
        if (this.hitFlag == 0)
        {
          setStatusRight("");
          this.level = 0;
          this.screenState = 2;
          return false;
        }
        if (this.hitFlag == 1) {
          this.sfxOn ^= 1;
        }
        else if (this.hitFlag == 2) {
          if (this.hitY != 0) {
            setStatusLeft("");
            setStatusRight("");
            this.level = (this.hitX - 1);
            this.screenState = 2;
            return false;
          }
          this.hitY = 1;
          this.hitX = 1;
          setStatusLeft(this.texts[1]);
          setStatusRight("");
        }
        else if (this.hitFlag == 3) {
          setStatusLeft(this.texts[1]);
          setStatusRight("");
          this.menuState = 2;
          this.scrollOffset = 0;
        }
        else if (this.hitFlag == 4) {
          setStatusLeft(this.texts[1]);
          setStatusRight("");
          this.menuState = 3;
          this.scrollOffset = 0;
        }
      }

      // Flags 0x10000 and 0x10 step back, and 0x40000 and 0x40 step forward. With level choice
      // open they cycle hitX through 1 to maxLevel; otherwise they cycle rows 0 to 4.
      if (((this.keysNow & 0x10000) != 0) || ((this.keysNow & 0x10) != 0)) {
        if ((this.hitFlag == 2) && (this.hitY != 0)) {
          if (--this.hitX <= 0)
            this.hitX = this.maxLevel;
        } else {
          if (--this.hitFlag < 0)
            this.hitFlag = 4;
          // skip level select while no level is unlocked
          if ((this.hitFlag == 2) && (this.maxLevel == 0))
            this.hitFlag -= 1;
        }
      }
      else if (((this.keysNow & 0x40000) != 0) || ((this.keysNow & 0x40) != 0)) {
        if ((this.hitFlag == 2) && (this.hitY != 0)) {
          if (++this.hitX > this.maxLevel)
            this.hitX = 1;
        } else {
          if (++this.hitFlag > 4)
            this.hitFlag = 0;
          if ((this.hitFlag == 2) && (this.maxLevel == 0))
            this.hitFlag += 1;
        }
      }
      // The code -6 flag closes level choice; the code -7 flag asks about exiting, but not while
      // level choice is open.
      if ((this.hitY != 0) && ((this.keysNow & 0x200000) != 0)) {
        this.hitY = 0;
        setStatusLeft("");
        setStatusRight(this.texts[3]);
      }
      if (((this.keysNow & 0x400000) != 0) && ((this.hitFlag != 2) || (this.hitY == 0)))
      {
        this.menuState = 1;
        this.lastKey = 0;
        setStatusLeft(this.texts[21]);
        setStatusRight(this.texts[22]);
      }
    }
    return true;
  }

  /**
   * Shows the new best score until a new key press returns to the menu. animStep is kept nonzero,
   * so drawGame does not draw the transition shapes over this screen.
   */
  private void updateHighScore() {
    if (pendingReset != 0) {
      this.keysPrev = 1;
      pendingReset = 0;
    }

    if (this.animStep == 0) {
      this.animStep = 1;
    }
    this.drawFlags = 9;
    this.moveState = 25;
    this.facing = 0;
    this.idleCounter = 0;
    this.idleFlag = 0;
    this.playerVisible = false;

    this.spriteX = 73;
    this.spriteY = 78;

    if ((this.keysPrev == 0) && (this.keysNow != 0))
    {
      this.hitX = 0;
      this.hitY = 0;
      this.hitFlag = 0;

      setStatusRight(this.texts[3]);
      this.screenState = 1;
    }
  }

  /**
   * Prepares and reads the next level. Most play fields are reset first, and level is raised by
   * one, so callers set level to the one before. screenState 3 and drawFlags 9 (map and player, no
   * bar) make the next frames run the intro.
   */
  private void loadLevel()
    throws IOException
  {
    this.animStep = 1;
    this.endingFrame = 0;
    this.spriteX = -20;
    this.playerWorldX = 0;
    this.playerWorldY = 0;
    this.velX = 0;
    this.velY = 0;
    this.bgScrollX = 128;
    this.layer1ScrollX = 128;
    this.layer2ScrollX = 128;
    this.idleFlag = 0;
    this.winCounter = 0;
    this.winCounter2 = 0;
    this.idleCounter = 0;
    this.fuel = 1402;
    this.score = 0;
    this.switchTimer = 0;
    this.slideTimer = 0;
    this.slotTimers[0] = 0;
    this.slotTimers[1] = 0;
    this.slotTimers[2] = 0;
    this.level += 1;
    this.gamePhase = 0;
    this.drawFlags = 9;
    this.screenState = 3;
    // Map files are named by level number, for example /map/map3.dat for level 3.
    this.mapStream = getClass().getResourceAsStream("/map/map" + this.level + ".dat");

    // header: width, height, start x, start y, item count, items needed
    this.mapWidth = this.mapStream.read();
    this.mapHeight = this.mapStream.read();
    // Start tiles are turned into world units: 12 pixels per tile × 2, so tile 5 is 120. The
    // values wait in hitY and hitFlag until the intro or the level 11 branch below uses them.
    this.hitY = (this.mapStream.read() * 12 * 2);
    this.hitFlag = (this.mapStream.read() * 12 * 2);
    this.levelCount = this.mapStream.read();
    this.targetCount = this.mapStream.read();
    // The old tile array is dropped and the garbage collector is asked to run before the new one
    // is allocated.
    System.gc();
    this.mapTiles = new byte[this.mapWidth * this.mapHeight];
    for (this.tmpX = 0; this.tmpX < this.mapWidth * this.mapHeight; this.tmpX += 1)
      this.mapTiles[this.tmpX] = (byte)this.mapStream.read();
    this.mapStream.close();

    // Columns are scanned in the outer loop, so when the map has several tile-3 cells, the minimap
    // marks the one with the largest x, and for equal x the largest y.
    for (this.tmpX = 0; this.tmpX < this.mapWidth; this.tmpX += 1) {
      for (this.tmpY = 0; this.tmpY < this.mapHeight; this.tmpY += 1) {
        if (this.mapTiles[(this.tmpY * this.mapWidth + this.tmpX)] == 3) {
          this.startX = this.tmpX;
          this.startY = this.tmpY;
        }
      }
    }

    // turn half of the items into the second item kind at random
    this.tileX = 0;
    // Full passes repeat until levelCount / 2 item tiles have been changed, each tile 12 with a
    // one-in-two chance. Example: levelCount 9 changes 4 tiles and returns during the pass that
    // makes the fourth change.
    while (true) {
      for (this.tmpX = 0; this.tmpX < this.mapWidth; this.tmpX += 1) {
        for (this.tmpY = 0; this.tmpY < this.mapHeight; this.tmpY += 1) {
          if ((this.mapTiles[(this.tmpY * this.mapWidth + this.tmpX)] == 12) && ((this.random.nextInt() & 0x1) == 0)) {
            this.mapTiles[(this.tmpY * this.mapWidth + this.tmpX)] = 100;
            if (++this.tileX >= this.levelCount / 2) {
              // Level 11 skips the intro and starts play at once at the start position, with
              // drawFlags 11 (map and player, no bar).
              if (this.level == 11)
              {
                this.playerWorldX = this.hitY;
                this.playerWorldY = this.hitFlag;
                this.drawFlags = 11;
                this.screenState = 0;
                setStatusRight(this.texts[5]);

                // With sound off, the method returns without setting a pending sound.
                if (this.sfxOn == 0) return;
                this.sound.pendingSound = 4;
              }
              else
              {
                if (this.sfxOn == 0) return;
                this.sound.pendingSound = 0;
              }
              this.sound.playPending();
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Input for the five-item list (screenState -2). There is no press-edge check, so a held key
   * moves the choice on every frame. Selecting sets screenState -1 before loading, so the repaints
   * in addProgress draw the loading screen; the chosen index picks the block of strings loadTexts
   * reads.
   */
  private void updateTitle() {
    if (((this.keysNow & 0x20000) != 0) || ((this.keysNow & 0x4) != 0)) {
      this.menuIndex = (this.menuIndex == 0 ? 4 : this.menuIndex - 1);
      this.lastKey = 0;
    } else if (((this.keysNow & 0x80000) != 0) || ((this.keysNow & 0x100) != 0)) {
      this.menuIndex = (this.menuIndex == 4 ? 0 : this.menuIndex + 1);
      this.lastKey = 0;
    } else if (((this.keysNow & 0x100000) != 0) || ((this.keysNow & 0x20) != 0)) {
      this.screenState = -1;
      this.lastKey = 0;
      loadLevelAssets();
    }
  }

  /**
   * tick goes 0 to 10 and back to 0 every other frame. The sparkle and frameCounter stop while
   * options or pause are open.
   */
  private void updateTimers() {
    if (this.frameCounter % 2 == 0) {
      this.tick = (this.tick < 10 ? this.tick + 1 : 0);
    }
    if ((this.gamePhase != 3) && (this.gamePhase != 4)) {
      if (this.sparkleX == 0)
      {
        // A sparkle starts when frameCounter plus the player position is a multiple of 60; its
        // place is random between 0 and 155, and it moves +4, +2 per frame until it leaves that
        // square.
        if ((this.frameCounter + this.playerScreenX + this.playerScreenY) % 60 == 0)
        {
          this.sparkleX = (Math.abs(this.random.nextInt()) % 156);
          this.sparkleY = (Math.abs(this.random.nextInt()) % 156);
          this.sparkleDir = (this.frameCounter + 1 & 0x3);
        }
      } else {
        this.sparkleX += 4;
        this.sparkleY += 2;
        if ((this.sparkleX < 0) || (this.sparkleX >= 156) || (this.sparkleY < 0) || (this.sparkleY >= 156))
        {
          this.sparkleX = 0;
        }
      }
    }
    if ((this.gamePhase != 3) && (this.gamePhase != 4)) {
      this.frameCounter += 1;
    }
  }

  /**
   * Repaints at once, so the loading bar moves during the long load, which runs inside one frame
   * and blocks the normal repaint.
   */
  private void addProgress(int amount) {
    this.loadProgress += amount;
    repaint();
    serviceRepaints();
  }

  /**
   * A hidden screen pauses normal play (not the ending or the end phases) and stops sound.
   * pendingSound -1 leaves no sound to restart.
   */
  protected final void hideNotify() {
    if ((this.gamePhase == 0) && (this.screenState == 0) && (this.level != 11))
    {
      this.gamePhase = 4;
    }
    this.sound.stopSound();
    this.sound.pendingSound = -1;
  }

  protected final void showNotify()
  {
  }

  /**
   * ready is false until init finishes, and a repaint before that draws nothing. The clip is reset
   * to the full screen on every call. Every screenState not listed, including 0 and 2 to 6, is
   * drawn by drawGame, and the status bar is drawn last on every screen.
   */
  protected final void paint(Graphics graphics)
  {
    if (!this.ready) {
      return;
    }
    graphics.setFont(this.font);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

    if (this.screenState == -3)
      drawSplash(graphics);
    else if (this.screenState == -2)
      drawMainMenu(graphics);
    else if (this.screenState == -1)
      drawLoading(graphics, this.loadProgress, 104);
    else if (this.screenState == 1)
      drawMenu(graphics);
    else {
      drawGame(graphics);
    }
    drawStatusBar(graphics);
  }

  private void drawGame(Graphics graphics)
  {
    // flash the background while fuel is low
    if (this.gamePhase == 0) {
      // Between 16 and 20 fuel units the red part ramps 0 to 224 and back every 16 frames; for
      // example, at frameCounter 10 it is (7 - 2) * 32 = 160. Outside that band it fades by 8 per
      // frame.
      if ((this.fuel / 23 <= 20) && (this.fuel / 23 > 15))
      {
        if (this.frameCounter % 16 < 8) {
          this.bgColor = (this.frameCounter % 8 * 32);
        }
        else
          this.bgColor = ((7 - this.frameCounter % 8) * 32);
      }
      else if (this.bgColor != 0) {
        this.bgColor -= 8;
      }
    }

    graphics.setColor(this.bgColor, 0, 195);
    graphics.fillRect(0, 0, this.screenWidth, this.playHeight);

    // Far layer: x + bgScrollX / 2 is brought into the 256-wide period, and only stars inside the
    // 156-unit view are drawn. toScreenY stretches the 156 units to playHeight.
    for (this.tmpX = 0; this.tmpX < 50; this.tmpX += 1) {
      this.tmpY = (this.starX[this.tmpX] + this.bgScrollX / 2);
      if (this.starX[this.tmpX] + this.bgScrollX / 2 >= 156)
        this.tmpY = (this.starX[this.tmpX] - 256 + this.bgScrollX / 2);
      if (this.starX[this.tmpX] + this.bgScrollX / 2 < 0)
        this.tmpY = (this.starX[this.tmpX] + 256 + this.bgScrollX / 2);
      if ((this.tmpY >= 0) && (this.tmpY < 156)) {
        this.tileX = (this.starY[this.tmpX] + this.bgScrollY / 2);
        if (this.starY[this.tmpX] + this.bgScrollY / 2 >= 156)
          this.tileX = (this.starY[this.tmpX] - 256 + this.bgScrollY / 2);
        if (this.starY[this.tmpX] + this.bgScrollY / 2 < 0)
          this.tileX = (this.starY[this.tmpX] + 256 + this.bgScrollY / 2);
        if ((this.tileX >= 0) && (this.tileX < 156)) {
          graphics.setColor(255, 255, 255);
          graphics.fillRect(toScreenX(this.tmpY), toScreenY(this.tileX), toScreenX(1), toScreenX(1));
        }
      }
    }

    // Middle layer: positions are scaled by 1.5, so the period is 384; the stars are two units
    // wide.
    for (this.tmpX = 0; this.tmpX < 50; this.tmpX += 1) {
      this.tmpY = (this.starX[this.tmpX] + this.starX[this.tmpX] / 2 + this.layer1ScrollX / 2);

      if (this.starX[this.tmpX] + this.starX[this.tmpX] / 2 + this.layer1ScrollX / 2 >= 156)
        this.tmpY = (this.starX[this.tmpX] + this.starX[this.tmpX] / 2 - 384 + this.layer1ScrollX / 2);

      if (this.starX[this.tmpX] + this.starX[this.tmpX] / 2 + this.layer1ScrollX / 2 < 0)
        this.tmpY = (this.starX[this.tmpX] + this.starX[this.tmpX] / 2 + 384 + this.layer1ScrollX / 2);

      if ((this.tmpY >= 0) && (this.tmpY < 156)) {
        this.tileX = (this.starY[this.tmpX] + this.starY[this.tmpX] / 2 + this.layer1ScrollY / 2);

        if (this.starY[this.tmpX] + this.starY[this.tmpX] / 2 + this.layer1ScrollY / 2 >= 156)
          this.tileX = (this.starY[this.tmpX] + this.starY[this.tmpX] / 2 - 384 + this.layer1ScrollY / 2);

        if (this.starY[this.tmpX] + this.starY[this.tmpX] / 2 + this.layer1ScrollY / 2 < 0)
          this.tileX = (this.starY[this.tmpX] + this.starY[this.tmpX] / 2 + 384 + this.layer1ScrollY / 2);

        if ((this.tileX >= 0) && (this.tileX < 156)) {
          graphics.setColor(255, 255, 255);
          graphics.fillRect(toScreenX(this.tmpY), toScreenY(this.tileX), toScreenX(2), toScreenX(1));
        }
      }
    }

    if (this.sparkleX != 0) {
      graphics.setColor(200, 200, 255);
      graphics.drawLine(toScreenX(this.sparkleX), toScreenX(this.sparkleY), toScreenX(this.sparkleX - 4 * this.sparkleDir), toScreenX(this.sparkleY - 2 * this.sparkleDir));

      drawSprite(graphics, this.images[98], toScreenX(this.sparkleX), toScreenX(this.sparkleY - 1));
    }

    // blinkPhase is advanced here, during paint, so every blink in this class follows repaints and
    // not updates.
    if ((this.gamePhase != 3) && (this.gamePhase != 4) && (this.frameCounter % 4 == 0)) {
      this.blinkPhase ^= 1;
    }
    if ((this.drawFlags & 0x2) != 0) {
      // Rows run from -1 to 11 and then jump to the last two, and columns from -1 to 13 and then
      // the last four. After the modulo, those last offsets land on the rows and columns before
      // the origin, so only the cells near the view are visited. The jumps happen only when the
      // map is at least 13 rows and 15 columns.
      for (this.tmpX = -1; this.tmpX < this.mapHeight; this.tmpX += 1) {
        for (this.tmpY = -1; this.tmpY < this.mapWidth; this.tmpY += 1) {
          // only the rows and columns near the view are drawn
          if (this.tmpX == 12) {
            this.tmpX = (this.mapHeight - 2);
          }
          if (this.tmpY == 14) {
            this.tmpY = (this.mapWidth - 4);
          }
          this.tileX = Math.abs((this.mapOriginX + this.tmpY) % this.mapWidth);

          this.tileY = Math.abs((this.mapOriginY + this.tmpX) % this.mapHeight);

          if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 0) {
            continue;
          }
          this.hitX = this.playerScreenX;

          // Unwraps in the same way as the collision scan: a tile near one edge, seen while the
          // player is near the other, is moved by a whole map width or height.
          if ((this.tileX < 7) && (this.playerScreenX >= (this.mapWidth - 1) * 12 - 72))
          {
            this.hitX = (this.playerScreenX - this.mapWidth * 12);
          }
          if ((this.tileX > this.mapWidth - 8) && (this.playerScreenX <= 72))
          {
            this.hitX = (this.playerScreenX + this.mapWidth * 12);
          }
          this.hitY = this.playerScreenY;

          if ((this.tileY < 6) && (this.playerScreenY >= this.mapHeight * 12 - 72))
          {
            this.hitY = (this.playerScreenY - this.mapHeight * 12);
          }
          if ((this.tileY > this.mapHeight - 8) && (this.playerScreenY <= 72))
          {
            this.hitY = (this.playerScreenY + this.mapHeight * 12);
          }
          this.hitFlag = 0;

          // Items are drawn 3 units higher and alternate two frames by blinkPhase; after frame 760
          // of the ending they are hidden.
          if ((this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 12) || (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 100)) {
            this.hitY += 3;
            this.hitFlag = this.blinkPhase;
            if ((this.level == 11) && (this.endingFrame > 760))
            {
              continue;
            }
          }
          if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 10) {
            this.hitFlag = this.animFrames[this.tick];
          }
          if (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 14) {
            this.hitFlag = this.blinkPhase;
          }
          // Once enough items are held the goal blinks and images[42] is drawn above it on the
          // visible half of the blink.
          if ((this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] == 3) && (this.score >= this.targetCount) && (this.gamePhase == 0))
          {
            this.hitFlag = this.blinkPhase;
            if (this.blinkPhase == 0) {
              drawSprite(graphics, this.images[42], toScreenX(70 + (this.tileX * 12 - this.hitX) + 12 - 6), toScreenX(60 + (this.tileY * 12 - this.hitY) - 20));
            }
          }

          // Tiles 96 to 99 are pop-up markers from updatePlay: the slot gets this frame's screen
          // position, and the tile is cleared to 0 once the slot timer has run out.
          if ((this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] >= 96) && (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] < 100)) {
            this.animStep = (this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] - 96);

            this.slotScreenX[this.animStep] = (70 + (this.tileX * 12 - this.hitX));
            this.slotScreenY[this.animStep] = (60 + (this.tileY * 12 - this.hitY));
            if (this.slotTimers[this.animStep] <= 0) {
              this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] = 0;
            }
          }
          else
          {
            int drawX = toScreenX(70 + (this.tileX * 12 - this.hitX));

            int drawY = toScreenX(60 + (this.tileY * 12 - this.hitY));

            // Tiles more than 32 pixels outside the play area are skipped. A negative position
            // that is not a multiple of 4 is moved one pixel further left.
            if ((drawX > -32) && (drawX < this.screenWidth) && (drawY > -32) && (drawY < this.playHeight))
            {
              if ((drawX < 0) && (drawX % 4 != 0))
              {
                drawX -= 1;
              }
              if ((drawY < 0) && (drawY % 4 != 0))
              {
                drawY -= 1;
              }
              if (this.level == 11) {
                drawY += 18;
              }
              drawSprite(graphics, this.images[(this.mapTiles[(this.tileY * this.mapWidth + this.tileX)] - 1 + this.hitFlag)], drawX, drawY);
            }
          }
        }
      }
    }
    if ((this.drawFlags & 0x8) != 0) {
      if (this.playerVisible) {
        // thruster flame
        if ((this.frameCounter % 3 == 0) && (this.gamePhase != 3) && (this.gamePhase != 4))
        {
          this.blinkToggle ^= 1;
        }
        // Example flame: animType 3, moveState 1, idleFlag 0, blinkToggle 1 gives step 1, table
        // index 3 + 8 = 11 (offsets -11, 6) and frame 0 + 1 + 1 = 2, so images[61] is drawn. While
        // braking, the step and the frame part are 0.
        this.tmpX = (this.moveState + this.idleFlag);
        this.tmpY = ((this.moveState == 2 ? 0 : this.tmpX) * 8);
        this.tileX = 0;
        if ((this.animType == 2) || (this.animType == 4))
          this.tileX = 4;
        if ((this.animType == 1) || (this.animType == 5))
          this.tileX = 8;
        if ((this.animType == 6) || (this.animType == 7))
          this.tileX = 26;
        this.tileX = this.tileX + (this.moveState == 2 ? 0 : this.tmpX) + this.blinkToggle;
        this.spriteOffset = 0;
        if (this.tileX == 7)
          this.spriteOffset = -3;
        else if (this.tileX == 5)
          this.spriteOffset = 2;
        drawSprite(graphics, this.images[(59 + this.tileX)], toScreenX(this.spriteX + this.spriteXOffsets[(this.animType + this.tmpY)]), toScreenX(this.spriteY + this.spriteYOffsets[(this.animType + this.tmpY)] + this.spriteOffset));
      }

      // Body frame: facing * 3 + moveState, replaced by 18 plus the blink phase while switchTimer
      // is positive, 19 to 22 cycling during a slide, and 23 or 24 when idle; in the intro, the
      // idle frame follows mapOriginY.
      this.tmpX = (this.facing * 3 + this.moveState);
      if (this.switchTimer > 0)
        this.tmpX = (18 + this.blinkPhase);
      if (this.slideTimer > 0)
        this.tmpX = (19 + this.frameCounter % 4);
      if (this.idleCounter > 50)
        this.tmpX = (23 + (this.screenState == 3 ? this.mapOriginY : this.idleCounter < 58 ? 0 : 1));

      // During either cooldown (a negative timer) the body is drawn only on frames where
      // blinkPhase is 0.
      if (((this.switchTimer >= 0) && (this.slideTimer >= 0)) || (this.blinkPhase == 0))
      {
        drawSprite(graphics, this.images[(16 + this.tmpX)], toScreenX(this.spriteX), toScreenX(this.spriteY));
      }

      // Eight sprites on a ring of radius velY around the screen center. The diagonal ones use 42
      // * velY / 60, about 0.7 of the radius, so all eight are nearly the same distance out; for
      // example, at velY 30 they are 21 units out on each axis.
      if ((this.gamePhase == 1) && (this.velX > 20) && (this.velY < 60)) {
        this.tmpX = (42 * this.velY / 60);
        int centerX = this.screenWidth / 2 - 8;
        int centerY = this.playHeight / 2 - 8;
        drawSprite(graphics, this.images[(93 + this.blinkPhase)], centerX, centerY - toScreenX(this.velY));

        drawSprite(graphics, this.images[(93 + this.blinkPhase)], centerX + toScreenX(this.tmpX), centerY - toScreenX(this.tmpX));

        drawSprite(graphics, this.images[(93 + this.blinkPhase)], centerX + toScreenX(this.velY), centerY);

        drawSprite(graphics, this.images[(93 + this.blinkPhase)], centerX + toScreenX(this.tmpX), centerY + toScreenX(this.tmpX));

        drawSprite(graphics, this.images[(93 + this.blinkPhase)], centerX, centerY + toScreenX(this.velY));

        drawSprite(graphics, this.images[(93 + this.blinkPhase)], centerX - toScreenX(this.tmpX), centerY + toScreenX(this.tmpX));

        drawSprite(graphics, this.images[(93 + this.blinkPhase)], centerX - toScreenX(this.velY), centerY);

        drawSprite(graphics, this.images[(93 + this.blinkPhase)], centerX - toScreenX(this.tmpX), centerY - toScreenX(this.tmpX));
      }

      if ((this.idleFlag != 0) && (this.blinkToggle != 0) && (this.playerVisible)) {
        this.animIndex = 0;
        this.tmpX = 2;
        this.tmpY = 4;
        if ((this.facing == 2) || (this.facing == 5))
          this.animIndex += 1;
        else if (this.facing == 0) {
          this.animIndex += 2;
          this.tmpX = 4;
          this.tmpY = 0;
        }
        else if (this.facing == 3) {
          this.animIndex += 3;
          this.tmpX = 4;
          this.tmpY = 0;
        }
        drawSprite(graphics, this.images[(45 + this.animIndex)], toScreenX(70 - this.tmpX), toScreenX(60 - this.tmpY));
      }
    }

    // Near layer: positions are doubled (period 512) and drawn after the player, so these stars
    // pass in front of the ship.
    for (this.tmpX = 0; this.tmpX < 50; this.tmpX += 1) {
      this.tmpY = (this.starX[this.tmpX] * 2 + this.layer2ScrollX / 2);

      if (this.starX[this.tmpX] * 2 + this.layer2ScrollX / 2 >= 156)
        this.tmpY = (this.starX[this.tmpX] * 2 - 512 + this.layer2ScrollX / 2);

      if (this.starX[this.tmpX] * 2 + this.layer2ScrollX / 2 < 0)
        this.tmpY = (this.starX[this.tmpX] * 2 + 512 + this.layer2ScrollX / 2);

      if ((this.tmpY >= 0) && (this.tmpY < 156)) {
        this.tileX = (this.starY[this.tmpX] * 2 + this.layer2ScrollY / 2);

        if (this.starY[this.tmpX] * 2 + this.layer2ScrollY / 2 >= 156)
          this.tileX = (this.starY[this.tmpX] * 2 - 512 + this.layer2ScrollY / 2);

        if (this.starY[this.tmpX] * 2 + this.layer2ScrollY / 2 < 0)
          this.tileX = (this.starY[this.tmpX] * 2 + 512 + this.layer2ScrollY / 2);

        if ((this.tileX >= 0) && (this.tileX < 156)) {
          drawSprite(graphics, this.images[97], toScreenX(this.tmpY), toScreenY(this.tileX));
        }
      }
    }
    int barY = this.playHeight - 18;

    // The fuel bar is fuel / 23 units long in three bands, and turns red on alternate blinks at 20
    // units or less. Item counts are two digits each, tens from /10 and ones from %10.
    if ((this.drawFlags & 0x4) != 0) {
      drawSprite(graphics, this.images[44], 0, barY);
      this.tmpX = 0;
      if ((this.fuel / 23 <= 20) && (this.blinkPhase == 0)) {
        this.tmpX = 1;
      }
      graphics.setColor(200 * this.tmpX, 138, 233);
      graphics.fillRect(toScreenX(13), barY + 3, toScreenX(this.fuel / 23), toScreenX(10));

      graphics.setColor(200 * this.tmpX, 198, 252);
      graphics.fillRect(toScreenX(13), barY + 3 + 2, toScreenX(this.fuel / 23), toScreenX(6));

      graphics.setColor(200 * this.tmpX, 247, 252);
      graphics.fillRect(toScreenX(13), barY + 3 + 2 + 2, toScreenX(this.fuel / 23), toScreenX(2));

      drawSprite(graphics, this.images[(49 + this.score / 10)], toScreenX(106), barY + 1);
      drawSprite(graphics, this.images[(49 + this.score % 10)], toScreenX(112), barY + 1);
      drawSprite(graphics, this.images[(49 + this.targetCount / 10)], toScreenX(130), barY + 1);
      drawSprite(graphics, this.images[(49 + this.targetCount % 10)], toScreenX(136), barY + 1);
    }

    if (this.screenState == 3)
    {
      drawSprite(graphics, this.images[77], toScreenX(59), toScreenX(10));

      // For levels 10 and 11 the tens digit is always images[50], the digit 1, with level % 10
      // beside it.
      if (this.level >= 10) {
        drawSprite(graphics, this.images[(49 + this.level % 10)], toScreenX(103), toScreenX(10));

        drawSprite(graphics, this.images[50], toScreenX(97), toScreenX(10));
      }
      else {
        drawSprite(graphics, this.images[(49 + this.level)], toScreenX(97), toScreenX(10));
      }

      graphics.setColor(0, 128, 54);
      graphics.fillRect(0, toScreenX(30), toScreenX(156), toScreenX(33));

      graphics.setColor(109, 174, 0);
      graphics.fillRect(0, toScreenX(29), toScreenX(156), toScreenX(2));

      graphics.fillRect(0, toScreenX(63), toScreenX(156), toScreenX(2));

      graphics.setColor(255, 255, 0);
      graphics.fillRect(0, toScreenX(27), toScreenX(156), toScreenX(2));

      graphics.fillRect(0, toScreenX(65), toScreenX(156), toScreenX(2));

      // The intro shows the map's item count once the sprite passes x 30, and the needed count
      // after x 50.
      if (this.spriteX >= 30) {
        drawSprite(graphics, this.images[11], toScreenX(52) - 8, toScreenX(31));

        drawSprite(graphics, this.images[99], toScreenX(52) + 11, toScreenX(31));

        drawSprite(graphics, this.images[78], toScreenX(84), toScreenX(37));

        drawSprite(graphics, this.images[(49 + this.levelCount % 10)], toScreenX(103), toScreenX(33));

        if (this.levelCount >= 10) {
          drawSprite(graphics, this.images[(49 + this.levelCount / 10)], toScreenX(97), toScreenX(33));
        }
      }
      if (this.spriteX >= 50) {
        drawSprite(graphics, this.images[79], toScreenX(46), toScreenX(49));

        drawSprite(graphics, this.images[78], toScreenX(84), toScreenX(52));

        drawSprite(graphics, this.images[(49 + this.targetCount % 10)], toScreenX(103), toScreenX(48));

        if (this.targetCount >= 10) {
          drawSprite(graphics, this.images[(49 + this.targetCount / 10)], toScreenX(97), toScreenX(48));
        }
      }
    }

    if ((this.screenState == 4) && (this.animStep > 0)) {
      drawSprite(graphics, this.images[80], toScreenX(55), toScreenX(20));
    }
    if (this.screenState == 0)
    {
      if (this.level == 11) {
        if (this.endingFrame < 85) {
          if (this.endingFrame >= 20) {
            drawSprite(graphics, this.images[15], toScreenX(58), toScreenX(5));
          }

          if (this.endingFrame >= 35) {
            drawSprite(graphics, this.images[90], toScreenX(41), toScreenX(25));
          }
        }

        // The logo at images[91] opens from its middle: from frame 95 two covering bars shrink by
        // about half a pixel per frame, the upper one toward the top and the lower one moving
        // down, until both are gone by frame 149.
        if (this.endingFrame < 195) {
          int logoY = toScreenX(10);

          if (this.endingFrame >= 95) {
            drawSprite(graphics, this.images[91], (this.screenWidth - 95) / 2, logoY);
          }

          if ((this.endingFrame >= 95) && (this.endingFrame < 159)) {
            graphics.setColor(0, 0, 195);
            graphics.fillRect((this.screenWidth - 95) / 2, logoY, 95, (54 - (this.endingFrame - 95)) / 2);
            graphics.fillRect((this.screenWidth - 95) / 2, logoY + 27 + (this.endingFrame - 95) / 2, 95, (55 - (this.endingFrame - 95)) / 2);
          }
        }

        if ((this.endingFrame >= 230) && (this.endingFrame < 680)) {
          String[] credits = { this.texts[29], this.texts[30], "Yamakaze", this.texts[31], "Tsukimori", this.texts[32], "Hanabira", this.texts[33], "Kazetani" };

          graphics.setColor(255, 255, 255);
          // Each credit line is shown for 40 of every 50 frames. The index (endingFrame + 20 -
          // 250) / 50 goes from 0 at frame 230 to 8 at frame 679, so each of the nine entries
          // appears once.
          if ((this.endingFrame + 20) % 50 < 40)
          {
            drawText(graphics, credits[((this.endingFrame + 20 - 250) / 50)], (this.screenWidth - this.font.stringWidth(credits[((this.endingFrame + 20 - 250) / 50)])) / 2, toScreenX(27));
          }
        }

        if (this.endingFrame > 760) {
          wrappedLines = wrapText(this.texts[28], this.screenWidth / 2);
          graphics.setColor(255, 255, 255);
          // Lines are stacked upward from y toScreenX(72), the last line lowest.
          for (int i = wrappedLines.length - 1; i >= 0; i--)
            drawText(graphics, wrappedLines[i], (this.screenWidth - this.font.stringWidth(wrappedLines[i])) / 2, toScreenX(72) - (this.fontHeight + 4) * (wrappedLines.length - i));
        }
      }
      else
      {
        if (this.gamePhase == 3)
        {
          graphics.setColor(0, 0, 195);
          graphics.fillRect(0, 0, this.screenWidth, this.playHeight);

          graphics.setColor(150, 255, 200);

          drawText(graphics, "== " + this.texts[11] + " ==", (this.screenWidth - this.font.stringWidth("== " + this.texts[11] + " ==")) / 2, toScreenX(52));

          graphics.setColor(255, 255, 255);
          // Both option rows are centered on the width of the label with the second state text, so
          // switching a setting on or off does not move the row; the marker is placed left of that
          // same width.
          drawText(graphics, this.texts[12] + (this.showMap != 0 ? "    " + this.texts[13] : "   " + this.texts[14]), (this.screenWidth - this.font.stringWidth(this.texts[12] + "   " + this.texts[14])) / 2, toScreenX(72));

          drawText(graphics, this.texts[8] + (this.sfxOn != 0 ? "    " + this.texts[13] : "   " + this.texts[14]), (this.screenWidth - this.font.stringWidth(this.texts[8] + "   " + this.texts[14])) / 2, toScreenX(91));

          graphics.setColor(0, 255, 0);
          drawText(graphics, ">>", (this.screenWidth - this.font.stringWidth(this.texts[8] + "   " + this.texts[14])) / 2 - (10 + this.font.stringWidth(">>")), toScreenX(this.spawnFrame == 0 ? 72 : 91));
        }

        // minimap
        if (this.showMap != 0) {
          // The minimap uses one unit per tile, at the top-right of the view, with grid lines
          // every 10 tiles. The player dot uses the pixel position / 12, and the red dot marks
          // startX and startY.
          graphics.setColor(150, 255, 200);
          for (this.tmpX = (this.mapWidth / 10); this.tmpX >= 0; this.tmpX -= 1) {
            graphics.drawLine(toScreenX(155 - 10 * this.tmpX), toScreenX(1), toScreenX(155 - 10 * this.tmpX), toScreenX(1 + this.mapHeight));
          }
          for (this.tmpX = (this.mapHeight / 10); this.tmpX >= 0; this.tmpX -= 1) {
            graphics.drawLine(toScreenX(155 - this.mapWidth), toScreenX(1 + 10 * this.tmpX), toScreenX(155), toScreenX(1 + 10 * this.tmpX));
          }

          graphics.setColor(255, 200, 150);
          graphics.fillRect(toScreenX(155 - this.mapWidth + this.playerScreenX / 12), toScreenX(1 + this.playerScreenY / 12), toScreenX(2), toScreenX(2));

          graphics.setColor(255, 0, 0);
          graphics.fillRect(toScreenX(155 - this.mapWidth + this.startX), toScreenX(1 + this.startY), toScreenX(2), toScreenX(2));
        }

        if (this.gamePhase != 3) {
          // Only one message shows at a time, in this order: goal reached, lost (once velY passes
          // 120), all items, or target reached.
          if (this.gamePhase == 2)
          {
            drawSprite(graphics, this.images[83], toScreenX(51), toScreenX(20));
          }
          else if ((this.gamePhase == 1) && (this.velY > 120))
          {
            drawSprite(graphics, this.images[82], toScreenX(38), toScreenX(58));
          }
          else if (this.score == this.levelCount) {
            if ((this.gamePhase != 3) && (this.gamePhase != 4)) {
              this.winCounter2 += 1;
            }
            if ((this.winCounter2 < 50) && (this.blinkPhase == 0)) {
              drawSprite(graphics, this.images[95], toScreenX(32), toScreenX(20));
            }
          }
          else if (this.score >= this.targetCount) {
            // Clearing spawnFrame here ends the start-of-play image as soon as the target is
            // reached.
            this.spawnFrame = 0;
            if ((this.gamePhase != 3) && (this.gamePhase != 4)) {
              this.winCounter += 1;
            }
            if ((this.winCounter < 50) && (this.blinkPhase == 0)) {
              drawSprite(graphics, this.images[84], toScreenX(39), toScreenX(20));
            }
          }

          if (this.frameCounter < this.spawnFrame + 20) {
            drawSprite(graphics, this.images[81], toScreenX(66), toScreenX(20));
          }

          // A pop-up rises one unit per frame for 12 frames from where its item was; timers count
          // down in paint and hold while options or pause are open.
          for (this.tmpX = 0; this.tmpX < 3; this.tmpX += 1) {
            if (this.slotTimers[this.tmpX] <= 0)
              continue;
            drawSprite(graphics, this.images[89], toScreenX(this.slotScreenX[this.tmpX]), toScreenX(this.slotScreenY[this.tmpX] - (12 - this.slotTimers[this.tmpX])));

            if ((this.gamePhase != 3) && (this.gamePhase != 4)) {
              this.slotTimers[this.tmpX] -= 1;
            }
          }
        }

        // endingFrame is reused to blink the pause text: 5 frames on, 5 off. It advances only while
        // painting.
        if ((this.gamePhase == 4) && (this.endingFrame++ % 10 < 5))
        {
          graphics.setColor(255, 200, 0);
          drawText(graphics, this.texts[15], (this.screenWidth - this.font.stringWidth(this.texts[15])) / 2, toScreenX(60));
        }
      }
    }

    if (this.screenState == 5) {
      graphics.setColor(200, 200, 255);
      drawSprite(graphics, this.images[83], toScreenX(51), toScreenX(4));

      drawSprite(graphics, this.images[89], toScreenX(8), toScreenX(4));

      drawSprite(graphics, this.images[89], toScreenX(148) - 20, toScreenX(4));

      // The results layout is moved 20 pixels down; the translate at the end of this block moves
      // it back.
      graphics.translate(0, 20);
      drawSprite(graphics, this.images[77], toScreenX(59), toScreenX(22));

      if (this.level >= 10) {
        drawSprite(graphics, this.images[(49 + this.level % 10)], toScreenX(103), toScreenX(22));

        drawSprite(graphics, this.images[50], toScreenX(97), toScreenX(22));
      }
      else {
        drawSprite(graphics, this.images[(49 + this.level)], toScreenX(97), toScreenX(22));
      }
      drawSprite(graphics, this.images[11], toScreenX(18) - 10, toScreenX(37));

      drawSprite(graphics, this.images[99], toScreenX(18) + 10, toScreenX(37));

      drawSprite(graphics, this.images[78], toScreenX(42), toScreenX(43));

      drawSprite(graphics, this.images[(49 + this.score % 10)], toScreenX(57), toScreenX(40));

      if (this.score >= 10) {
        drawSprite(graphics, this.images[50], toScreenX(51), toScreenX(40));
      }
      drawSprite(graphics, this.images[72], toScreenX(10), toScreenX(54));

      drawSprite(graphics, this.images[71], toScreenX(10), toScreenX(68));

      graphics.drawLine(toScreenX(8), toScreenX(82), toScreenX(148), toScreenX(82));

      drawSprite(graphics, this.images[73], toScreenX(10), toScreenX(101));

      if (this.animStep > 15) {
        // tmpX is rebuilt on each paint from the rows shown so far. Item points are drawn as the
        // item digits followed by three fixed zeros.
        this.tmpX = (this.score * 1000);
        drawSprite(graphics, this.images[49], toScreenX(140), toScreenX(40));

        drawSprite(graphics, this.images[49], toScreenX(134), toScreenX(40));

        drawSprite(graphics, this.images[49], toScreenX(128), toScreenX(40));

        drawSprite(graphics, this.images[(49 + this.score % 10)], toScreenX(122), toScreenX(40));

        if (this.score >= 10) {
          drawSprite(graphics, this.images[50], toScreenX(116), toScreenX(40));
        }
      }

      if (this.animStep > 23) {
        drawSprite(graphics, this.images[49], toScreenX(140), toScreenX(54));

        // The all-items row shows 10000 as a 1 and four zeros; the bonus is added to tmpX only
        // when every item was taken.
        if (this.score == this.levelCount) {
          this.tmpX += 10000;
          for (this.tmpY = 0; this.tmpY < 3; this.tmpY += 1) {
            drawSprite(graphics, this.images[49], toScreenX(134 - this.tmpY * 6), toScreenX(54));
          }
          drawSprite(graphics, this.images[50], toScreenX(116), toScreenX(54));
        }
      }

      if (this.animStep > 31) {
        // Fuel points are fuel units × 50. Example: fuel 345 is 15 units, so 750: the ones zero is
        // fixed, 75 % 10 = 5 gives the tens, and 75 / 10 % 10 = 7 the hundreds. The thousands
        // digit appears only from 20 units.
        this.tmpX += this.fuel / 23 * 5 * 10;

        drawSprite(graphics, this.images[49], toScreenX(140), toScreenX(68));

        drawSprite(graphics, this.images[(49 + this.fuel / 23 * 5 % 10)], toScreenX(134), toScreenX(68));

        if (this.fuel / 23 > 1) {
          drawSprite(graphics, this.images[(49 + this.fuel / 23 * 5 / 10 % 10)], toScreenX(128), toScreenX(68));
        }

        if (this.fuel / 23 >= 20) {
          drawSprite(graphics, this.images[(49 + this.fuel / 23 * 5 / 100)], toScreenX(122), toScreenX(68));
        }
      }

      // The level sum and the total below always end in a fixed zero; higher digits are drawn only
      // when the value is large enough.
      if (this.animStep > 39) {
        drawSprite(graphics, this.images[49], toScreenX(140), toScreenX(84));

        drawSprite(graphics, this.images[(49 + this.tmpX / 10 % 10)], toScreenX(134), toScreenX(84));

        drawSprite(graphics, this.images[(49 + this.tmpX / 100 % 10)], toScreenX(128), toScreenX(84));

        if (this.tmpX >= 1000) {
          drawSprite(graphics, this.images[(49 + this.tmpX / 1000 % 10)], toScreenX(122), toScreenX(84));
        }

        if (this.tmpX >= 10000) {
          drawSprite(graphics, this.images[(49 + this.tmpX / 10000 % 10)], toScreenX(116), toScreenX(84));
        }
      }

      if (this.animStep > 51) {
        drawSprite(graphics, this.images[49], toScreenX(140), toScreenX(101));

        drawSprite(graphics, this.images[(49 + this.totalScore / 10 % 10)], toScreenX(134), toScreenX(101));

        drawSprite(graphics, this.images[(49 + this.totalScore / 100 % 10)], toScreenX(128), toScreenX(101));

        if (this.totalScore >= 1000) {
          drawSprite(graphics, this.images[(49 + this.totalScore / 1000 % 10)], toScreenX(122), toScreenX(101));
        }

        if (this.totalScore >= 10000) {
          drawSprite(graphics, this.images[(49 + this.totalScore / 10000 % 10)], toScreenX(116), toScreenX(101));
        }

        if (this.totalScore >= 100000) {
          drawSprite(graphics, this.images[(49 + this.totalScore / 100000 % 10)], toScreenX(110), toScreenX(101));
        }
      }

      graphics.translate(0, -20);
    }

    if (this.screenState == 6) {
      // New best score screen: the high score is right-aligned at x 120, and a row of six
      // alternating sprites is drawn along the bottom.
      drawSprite(graphics, this.images[101], (this.screenWidth - 131) / 2, toScreenX(10));

      drawSprite(graphics, this.images[102], toScreenX(22), toScreenX(40));

      drawSprite(graphics, this.images[49], toScreenX(120), toScreenX(40));

      drawSprite(graphics, this.images[(49 + this.highScore / 10 % 10)], toScreenX(114), toScreenX(40));

      drawSprite(graphics, this.images[(49 + this.highScore / 100 % 10)], toScreenX(108), toScreenX(40));

      if (this.highScore >= 1000) {
        drawSprite(graphics, this.images[(49 + this.highScore / 1000 % 10)], toScreenX(102), toScreenX(40));
      }

      if (this.highScore >= 10000) {
        drawSprite(graphics, this.images[(49 + this.highScore / 10000 % 10)], toScreenX(96), toScreenX(40));
      }

      if (this.highScore >= 100000) {
        drawSprite(graphics, this.images[(49 + this.highScore / 100000 % 10)], toScreenX(90), toScreenX(40));
      }

      int rowX = (this.screenWidth - 126) / 2;
      for (int i = 0; i < 6; i += 2)
      {
        drawSprite(graphics, this.images[11], rowX + i * 21, this.playHeight - 21 - 2);

        drawSprite(graphics, this.images[99], rowX + (i + 1) * 21, this.playHeight - 21 - 2);
      }
    }

    // level transition shapes
    if (((this.screenState == 3) || (this.screenState == 4)) && (this.animStep == 0)) {
      if (this.screenState == 4) {
        this.mapOriginY = this.velX;
      }

      graphics.setColor(255, 255, 255);
      switch (this.level) {
      case 1:
      case 5:
      case 8:
      case 10:
      {
        // The fan is drawn in a square whose side is the larger of width and play height, shifted
        // so its center is the play area's center. Eight triangles share that center, and each
        // widens by mapOriginY along one edge half.
        int size = this.playHeight > this.screenWidth ? this.playHeight : this.screenWidth;
        int offsetX = (size - this.screenWidth) / 2;
        int offsetY = this.playHeight > this.screenWidth ? 0 : (this.screenWidth - this.playHeight) / 2;

        graphics.translate(-offsetX, -offsetY);

        int[] xs = new int[3];
        int[] ys = new int[3];

        xs[0] = size / 2;
        xs[1] = size;
        xs[2] = size;
        ys[0] = size / 2;
        ys[1] = size / 2;
        ys[2] = size / 2 - this.mapOriginY;
        drawTriangle(graphics, xs, ys);

        xs[2] = size - this.mapOriginY;
        ys[1] = 0;
        ys[2] = 0;
        drawTriangle(graphics, xs, ys);

        xs[1] = size / 2;
        xs[2] = size / 2 - this.mapOriginY;
        drawTriangle(graphics, xs, ys);

        xs[1] = 0;
        xs[2] = 0;
        ys[2] = this.mapOriginY;
        drawTriangle(graphics, xs, ys);

        ys[1] = size / 2;
        ys[2] = size / 2 + this.mapOriginY;
        drawTriangle(graphics, xs, ys);

        xs[2] = this.mapOriginY;
        ys[1] = size;
        ys[2] = size;
        drawTriangle(graphics, xs, ys);

        xs[1] = size / 2;
        xs[2] = size / 2 + this.mapOriginY;
        drawTriangle(graphics, xs, ys);

        xs[1] = size;
        xs[2] = size;
        ys[2] = size - this.mapOriginY;
        drawTriangle(graphics, xs, ys);

        graphics.translate(offsetX, offsetY);
        return;
      }
      case 3:
      case 7:
      {
        // Four bands come in from the edges of the same square, each toScreenX(mapOriginY) thick.
        int size = this.playHeight > this.screenWidth ? this.playHeight : this.screenWidth;
        int offsetX = (size - this.screenWidth) / 2;
        int offsetY = this.playHeight > this.screenWidth ? 0 : (this.screenWidth - this.playHeight) / 2;

        graphics.translate(-offsetX, -offsetY);

        graphics.fillRect(0, 0, size, toScreenX(this.mapOriginY));

        graphics.fillRect(0, size - toScreenX(this.mapOriginY), size, toScreenX(this.mapOriginY));

        graphics.fillRect(0, toScreenX(this.mapOriginY), toScreenX(this.mapOriginY), size - toScreenX(this.mapOriginY) < 0 ? 0 : size - toScreenX(this.mapOriginY * 2));

        graphics.fillRect(size - toScreenX(this.mapOriginY), toScreenX(this.mapOriginY), toScreenX(this.mapOriginY), size - toScreenX(this.mapOriginY) < 0 ? 0 : size - toScreenX(this.mapOriginY * 2));

        graphics.translate(offsetX, offsetY);
        return;
      }
      case 2:
      case 4:
      case 6:
      case 9:
      default:
        // The intro drops five columns, alternating from the top and the bottom; an odd column
        // width is raised by one so the columns cover an odd-width screen.
        if (this.screenState == 3) {
          int columnWidth = this.screenWidth / 5 % 2 != 0 ? this.screenWidth / 5 + 1 : this.screenWidth / 5;

          for (this.tmpX = 0; this.tmpX < 5; this.tmpX += 2) {
            graphics.fillRect(columnWidth * this.tmpX, 0, columnWidth, toScreenX(this.mapOriginY * 2));
          }
          for (this.tmpX = 1; this.tmpX < 5; this.tmpX += 2) {
            graphics.fillRect(columnWidth * this.tmpX, this.playHeight - toScreenX(this.mapOriginY * 2), columnWidth, toScreenX(this.mapOriginY * 2));
          }
          return;
        }
        // The slowdown uses five rows that come in alternately from the left and right edges.
        int rowHeight = this.playHeight % 5 != 0 ? this.playHeight / 5 + 1 : this.playHeight / 5;

        for (this.tmpX = 0; this.tmpX < 5; this.tmpX += 2) {
          graphics.fillRect(0, rowHeight * this.tmpX, toScreenX(this.mapOriginY * 2), rowHeight);
        }
        for (this.tmpX = 1; this.tmpX < 5; this.tmpX += 2) {
          graphics.fillRect(toScreenX(156 - this.mapOriginY * 2), rowHeight * this.tmpX, toScreenX(this.mapOriginY * 2), rowHeight);
        }
        break;
      }
    }
  }

  /**
   * Called on every key press in any state. Key code -2 scrolls down and -1 up, and drawMenu
   * clamps the result when it draws a page.
   */
  private void scrollMenu(int key)
  {
    if (key == -2) this.scrollOffset += 1;
    if (key == -1) this.scrollOffset -= 1;
  }

  /**
   * Draws screenState 1 by menuState: the exit question, two scrolling text pages, or the main
   * menu. The pages clamp scrollOffset each time they are drawn.
   */
  private void drawMenu(Graphics graphics)
  {
    if (this.menuState == 1) {
      graphics.setColor(0, 0, 195);
      graphics.fillRect(0, 0, this.screenWidth, this.playHeight);

      graphics.setColor(255, 255, 255);
      // The exit question text is wrapped with 5 pixels of margin on each side and centered in
      // both directions.
      String[] lines = wrapText(this.texts[19], this.screenWidth - 10);

      int top = (this.screenHeight - this.fontHeight * lines.length) / 2;
      for (int j = 0; j < lines.length; j++)
        drawText(graphics, lines[j], (this.screenWidth - this.font.stringWidth(lines[j])) / 2, top + j * this.fontHeight);
    }
    else if (this.menuState == 2) {
      graphics.setColor(0, 0, 195);
      graphics.fillRect(0, 0, this.screenWidth, this.playHeight);

      graphics.setColor(255, 255, 255);
      int top = this.screenHeight / 50;
      // The heading is centered using the width of menuLabel, the text last built by the main menu
      // branch, not the width of the heading itself.
      drawText(graphics, this.texts[17], (this.screenWidth - this.font.stringWidth(this.menuLabel)) / 2, top);

      int margin = this.screenWidth / 20;
      int row = 0;

      // rows is how many lines fit under the heading with 20 pixels to spare.
      int rows = (this.playHeight - 20 - (top + this.fontHeight)) / this.fontHeight;
      String[] lines = wrapText(this.texts[20], this.screenWidth - margin * 2);

      // Example: 30 lines, 10 rows and an offset of 25 are clamped to 20. When there are fewer
      // lines than rows, the first clamp goes negative and the second sets 0.
      if (this.scrollOffset + rows > lines.length) {
        this.scrollOffset = (lines.length - rows);
      }
      if (this.scrollOffset < 0) {
        this.scrollOffset = 0;
      }

      int end = this.scrollOffset + rows < lines.length ? this.scrollOffset + rows : lines.length;
      for (int line = this.scrollOffset; line < end; line++) {
        drawText(graphics, lines[line], margin, 10 + (top + this.fontHeight) + row++ * this.fontHeight);
      }

      // Small stacked rectangles below and above the text show that more lines follow or precede.
      if (end < lines.length) {
        graphics.drawRect(this.screenWidth / 2 - 2, this.playHeight - 6 - 2, 5, 1);

        graphics.drawRect(this.screenWidth / 2 - 1, this.playHeight - 6 - 1, 3, 1);

        graphics.drawRect(this.screenWidth / 2, this.playHeight - 6, 1, 1);
      }

      if (this.scrollOffset != 0) {
        graphics.drawRect(this.screenWidth / 2, top + this.fontHeight + 8 - 2, 1, 1);

        graphics.drawRect(this.screenWidth / 2 - 1, top + this.fontHeight + 8 - 1, 3, 1);

        graphics.drawRect(this.screenWidth / 2 - 2, top + this.fontHeight + 8, 5, 1);
      }
    }
    else if (this.menuState == 3) {
      graphics.setColor(0, 0, 195);
      graphics.fillRect(0, 0, this.screenWidth, this.playHeight);

      graphics.setColor(255, 255, 255);
      int top = this.screenHeight / 50;
      drawText(graphics, this.texts[18], (this.screenWidth - this.font.stringWidth(this.menuLabel)) / 2, top);

      int margin = this.screenWidth / 20;

      int rows = (this.playHeight - 20 - (top + this.fontHeight)) / this.fontHeight;

      // '$' marks a line break for wrapText
      String separator = " $";
      // The about page is built from the MIDlet-Name and MIDlet-Version attributes and five texts,
      // joined with '$' breaks. texts[27] is added afterwards as one unwrapped line.
      String[] wrapped = wrapText(this.app.getAppProperty("MIDlet-Name") + separator + separator + this.texts[23] + " " + this.app.getAppProperty("MIDlet-Version") + separator + this.texts[25] + separator + this.texts[24] + separator + this.texts[26], this.screenWidth - margin * 2);

      String[] lines = new String[wrapped.length + 1];
      for (int i = 0; i < wrapped.length; i++)
        lines[i] = wrapped[i];
      lines[wrapped.length] = this.texts[27];

      if (this.scrollOffset + rows > lines.length) {
        this.scrollOffset = (lines.length - rows);
      }
      if (this.scrollOffset < 0) {
        this.scrollOffset = 0;
      }

      int end = this.scrollOffset + rows < lines.length ? this.scrollOffset + rows : lines.length;
      int lastWidth = this.font.stringWidth(this.texts[27]) + margin * 2;

      int row = 0;
      for (int line = this.scrollOffset; line < end; line++) {
        // the last line scrolls sideways when it is too wide
        if ((line == lines.length - 1) && (lastWidth >= this.screenWidth)) {
          drawText(graphics, lines[line], margin - this.marqueeOffset % lastWidth, 10 + (top + this.fontHeight) + row * this.fontHeight);

          drawText(graphics, lines[line], margin + lastWidth - this.marqueeOffset % lastWidth, 10 + (top + this.fontHeight) + row * this.fontHeight);

          this.marqueeOffset += 1;
          continue;
        }
        drawText(graphics, lines[line], margin, 10 + (top + this.fontHeight) + row++ * this.fontHeight);
      }

      if (end < lines.length) {
        graphics.drawRect(this.screenWidth / 2 - 2, this.playHeight - 6 - 2, 5, 1);

        graphics.drawRect(this.screenWidth / 2 - 1, this.playHeight - 6 - 1, 3, 1);

        graphics.drawRect(this.screenWidth / 2, this.playHeight - 6, 1, 1);
      }

      if (this.scrollOffset != 0) {
        graphics.drawRect(this.screenWidth / 2, top + this.fontHeight + 8 - 2, 1, 1);

        graphics.drawRect(this.screenWidth / 2 - 1, top + this.fontHeight + 8 - 1, 3, 1);

        graphics.drawRect(this.screenWidth / 2 - 2, top + this.fontHeight + 8, 5, 1);
      }
    }
    else
    {
      graphics.setColor(0, 0, 195);
      graphics.fillRect(0, 0, this.screenWidth, this.playHeight);

      drawSprite(graphics, this.images[43], (this.screenWidth - 176) / 2, 0);

      graphics.setColor(255, 255, 255);
      // The high score is drawn at fixed y 125 and the selected entry at y 167, so this layout
      // assumes the fixed positions of the images[43] picture above.
      this.menuLabel = "" + this.highScore;
      drawText(graphics, this.menuLabel, (this.screenWidth - this.font.stringWidth(this.menuLabel)) / 2, 125);

      String[] labels = { this.texts[7], this.texts[8] + " ", this.texts[9] + " ", this.texts[17] + " ", this.texts[18] + " " };

      // The label is the selected row's text; row 1 adds the sound state, and row 2 shows
      // texts[10] until level choice is opened, then the level number.
      this.menuLabel = labels[this.hitFlag];
      if (this.hitFlag == 1) {
        this.menuLabel = this.menuLabel + (this.sfxOn == 0 ? this.texts[14] : " " + this.texts[13]);
      }

      if (this.hitFlag == 2) {
        this.menuLabel = (this.hitY == 0 ? this.texts[10] : this.menuLabel + this.hitX);
      }

      this.tmpX = this.menuLabel.length();

      drawText(graphics, this.menuLabel, (this.screenWidth - this.font.stringWidth(this.menuLabel)) / 2, 167);

      drawSprite(graphics, this.images[96], 0, 167);
    }
  }

  /**
   * A 15-pixel bar under the play area, with the left text at x 1 and the right text
   * right-aligned; a null text is skipped.
   */
  private void drawStatusBar(Graphics graphics) {
    graphics.setColor(193, 212, 225);
    graphics.fillRect(0, this.playHeight, this.screenWidth - 1, 15);

    graphics.setColor(118, 141, 165);
    graphics.drawRect(0, this.playHeight, this.screenWidth - 1, 15);

    graphics.setColor(0, 0, 0);
    if (this.statusLines[0] != null) {
      drawText(graphics, this.statusLines[0], 1, this.playHeight);
    }
    if (this.statusLines[1] != null)
      drawText(graphics, this.statusLines[1], this.screenWidth - 1 - this.font.stringWidth(this.statusLines[1]), this.playHeight);
  }

  private void drawSplash(Graphics graphics)
  {
    try
    {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

      // The logo is read once and kept in a static field, shared with drawLoading.
      if (logoImage == null) {
        logoImage = Image.createImage("/logo.png");
      }
      drawSprite(graphics, logoImage, (this.screenWidth - logoImage.getWidth()) / 2, this.screenHeight / 3 + this.screenHeight / 10);
    }
    catch (Exception e)
    {
      logLine(e.getMessage() + " " + e.toString());
    }
  }

  private void drawMainMenu(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, this.screenWidth, this.playHeight);

    // The five entries are spaced a fifth of the play height apart; the selected one is yellow.
    for (int i = 0; i < 5; i++) {
      if (this.menuIndex == i)
      {
        graphics.setColor(255, 255, 0);
      }
      else
      {
        graphics.setColor(220, 220, 220);
      }
      drawText(graphics, this.menuItems[i], (this.screenWidth - this.font.stringWidth(this.menuItems[i])) / 2, this.playHeight / 5 * i + 10);
    }
  }

  private void drawLoading(Graphics graphics, int progress, int total)
  {
    // Undoes any translation left on the Graphics, so the loading screen is drawn from the
    // top-left even while a translated paint is pending.
    graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());

    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, this.screenWidth, this.playHeight);
    try {
      if (logoImage == null) {
        logoImage = Image.createImage("/logo.png");
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    drawSprite(graphics, logoImage, (this.screenWidth - logoImage.getWidth()) / 2, this.screenHeight / 3 + this.screenHeight / 10);

    graphics.setColor(255, 255, 255);
    wrappedLines = wrapText(this.texts[0], this.screenWidth - 10);

    int gap = wrappedLines.length > 1 ? 4 : 12;
    for (int j = wrappedLines.length - 1; j >= 0; j--) {
      drawText(graphics, wrappedLines[j], (this.screenWidth - this.font.stringWidth(wrappedLines[j])) / 2, 167 - this.fontHeight * (wrappedLines.length - j) - gap);
    }

    graphics.drawRect(10, 173, this.screenWidth - 20, 4);

    // The bar is scaled as progress / total: with a 240-pixel screen, 52 of 104 fills 218 * 52 /
    // 104 = 109 pixels.
    graphics.fillRect(12, 175, (this.screenWidth - 22) * progress / total, 1);
  }

  /**
   * Reads the offset table, then makes all 103 images from the buffer, raising the loading bar
   * after each one.
   */
  private void loadImages()
  {
    try {
      this.imageOffsets = new int[104];
      loadOffsets(this.imageOffsets, 103);
      for (int i = 0; i < 103; i++) {
        this.images[i] = loadImage(i);
        addProgress(1);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void loadOffsets(int[] offsets, int count)
    throws Exception
  {
    DataInputStream stream = null;
    try {
      // the image archive starts with the offsets of all images, followed by the image bytes
      stream = new DataInputStream(getClass().getResourceAsStream("img"));

      for (int i = 0; i < count; i++) {
        offsets[i] = stream.readInt();
      }

      // A 104th entry gives the archive end, so the last image's length is 35584 - offsets[102].
      offsets[103] = 35584;

      // The byte copy starts right after the table, at byte 103 × 4 = 412. For
      // imageData[offsets[i] - offsets[0]] to be the start of image i, offsets[0] must be 412.
      int size = 35584 - offsets[0];
      this.imageData = new byte[size];
      for (int i = 0; i < size; i++) {
        this.imageData[i] = stream.readByte();
      }
    }
    catch (Exception e) {
      logLine("loadOffsets " + e);
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (Exception e) {
      }
    }
  }

  private Image loadImage(int index) {
    try {
      // Each image is the slice from its offset to the next one, both taken relative to
      // offsets[0].
      return Image.createImage(this.imageData, this.imageOffsets[index] - this.imageOffsets[0], this.imageOffsets[(index + 1)] - this.imageOffsets[index]);
    }
    catch (Exception e)
    {
      logLine("loadImagesFromStream " + e);
      return null;
    } finally {
      System.gc();
    }
  }

  /**
   * The first five modified-UTF strings of /all.txt are the entries of the five-item list.
   */
  private final void loadMenuText() {
    DataInputStream stream = null;
    this.menuItems = new String[5];
    try {
      stream = new DataInputStream(getClass().getResourceAsStream("/all.txt"));
      for (int i = 0; i < 5; i++)
        this.menuItems[i] = stream.readUTF();
    }
    catch (Throwable e)
    {
      logLine("loadText " + e);
    }
    finally
    {
      if (stream != null)
        try {
          stream.close();
        } catch (Exception e) {
        }
    }
  }

  private final void loadTexts() {
    DataInputStream stream = null;
    this.texts = new String[34];
    try {
      stream = new DataInputStream(getClass().getResourceAsStream("/all.txt"));

      // skip the five menu entries and the texts of the other languages
      for (int i = 0; i < 5; i++) {
        stream.readUTF();
      }
      // Each block holds 34 strings; example: index 2 skips 5 + 68 = 73 strings before reading its
      // block.
      for (int i = 0; i < 34 * this.menuIndex; i++) {
        stream.readUTF();
      }
      for (int i = 0; i < 34; i++)
        this.texts[i] = stream.readUTF();
    }
    catch (Throwable e)
    {
      logLine("loadText " + e);
    }
    finally
    {
      if (stream != null)
        try {
          stream.close();
        }
        catch (Exception e) {
        }
    }
  }

  /**
   * Loads in the order texts, images, sounds, because the status text set next comes from texts,
   * and it moves to the menu only after everything is loaded.
   */
  private void loadLevelAssets()
  {
    loadTexts();
    loadImages();
    this.sound.loadSounds();
    this.lastKey = 0;
    setStatusRight(this.texts[3]);
    this.screenState = 1;
  }

  /**
   * Reads record 1 of store SR as four ints: sfxOn, menuIndex, maxLevel, highScore, the same order
   * saveSettings writes. Opening with create true makes an empty store on first run, and the
   * defaults from init stay.
   */
  private void loadSettings()
  {
    RecordStore store = null;
    try {
      try
      {
        store = RecordStore.openRecordStore("SR", true);
        if (store.getNumRecords() != 0)
        {
          byte[] record = store.getRecord(1);
          DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));

          this.sfxOn = stream.readInt();
          this.menuIndex = stream.readInt();
          this.maxLevel = stream.readInt();
          this.highScore = stream.readInt();
          stream.close();
        }
      }
      catch (Exception e)
      {
        logLine("loadScoresAndSettings inner: " + e);
      } finally {
        if (store != null)
          store.closeRecordStore();
      }
    } catch (Exception e) {
      logLine("loadScoresAndSettings: " + e);
    }
  }

  /**
   * The store is deleted and made again so it holds one record, which becomes record 1 that
   * loadSettings reads. If the delete or a write throws, nothing is saved and the exception is
   * swallowed.
   */
  public final void saveSettings()
  {
    RecordStore store = null;
    try
    {
      try {
        RecordStore.deleteRecordStore("SR");
        store = RecordStore.openRecordStore("SR", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream;
        (stream = new DataOutputStream(bytes)).writeInt(this.sfxOn);
        stream.writeInt(this.menuIndex);
        stream.writeInt(this.maxLevel);
        stream.writeInt(this.highScore);
        byte[] record = bytes.toByteArray();
        store.addRecord(record, 0, record.length);
      }
      finally
      {
        if (store != null)
          store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Remembers the code for keyToFlag, checks the unlock sequence only in screenState 1, and passes
   * every key to scrollMenu.
   */
  protected final void keyPressed(int key)
  {
    this.lastKey = key;

    // entering the key sequence on the menu unlocks every level
    if (this.screenState == 1)
      if (cheatKeys[cheatIndex] == key)
      {
        if (cheatIndex == cheatKeys.length - 1) {
          this.maxLevel = 11;
        }
        else
          cheatIndex += 1;
      }
      else {
        cheatIndex = 0;
      }
    scrollMenu(key);
  }

  /**
   * Only the release of the most recent key clears it, so releasing an older key while a newer one
   * is held keeps the newer one active.
   */
  protected final void keyReleased(int key) {
    if (key == this.lastKey)
      this.lastKey = 0;
  }

  /**
   * Scales the 156-unit design space by 4/3, so 156 becomes 208 and 60 becomes 80. It is used for
   * both x and y.
   */
  private static final int toScreenX(int value)
  {
    return value * 4 / 3;
  }

  /**
   * Scales a 156-unit value to the play height; for example, with playHeight 192, 78 becomes 96.
   */
  private final int toScreenY(int value)
  {
    return value * this.playHeight / 156;
  }

  private static void drawTriangle(Graphics graphics, int[] xs, int[] ys)
  {
    graphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
  }

  /**
   * Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x and y give the image's top-left
   * corner.
   */
  private static void drawSprite(Graphics graphics, Image image, int x, int y)
  {
    graphics.drawImage(image, x, y, 20);
  }

  /**
   * Draws top-left anchored, 2 pixels above the given y.
   */
  private static void drawText(Graphics graphics, String text, int x, int y)
  {
    graphics.drawString(text, x, y - 2, 20);
  }

  private void setStatusLeft(String text) {
    this.statusLines[0] = text;
  }

  private void setStatusRight(String text) {
    this.statusLines[1] = text;
  }

  // maps the held key code to a bit flag (soft keys, directions, number keys)
  private int keyToFlag() {
    // Only the last pressed key is mapped, so diagonals come from the corner number keys.
    switch (this.lastKey) {
    case -1:
      return 131072;
    case -2:
      return 524288;
    case KEY_NUM2:
      return 4;
    case -3:
      return 65536;
    case KEY_NUM4:
      return 16;
    case -4:
      return 262144;
    case KEY_NUM6:
      return 64;
    case -5:
      return 1048576;
    case KEY_NUM8:
      return 256;
    case -6:
      return 2097152;
    case KEY_NUM0:
      return 1;
    case KEY_NUM1:
      return 2;
    case KEY_NUM3:
      return 8;
    case KEY_NUM7:
      return 128;
    case KEY_NUM9:
      return 512;
    case -7:
      return 4194304;
    case KEY_NUM5:
      return 32;
    }
    return 0;
  }

  /**
   * World to pixel; Java division rounds toward zero, so halfOf(-3) is -1.
   */
  private static int halfOf(int value) {
    return value / 2;
  }

  private static int doubleOf(int value) {
    return value * 2;
  }

  private static void logLine(String text)
  {
    System.out.println(text);
  }

  // splits text into lines no wider than maxWidth; '$' forces a line break
  private String[] wrapText(String text, int maxWidth)
  {
    // Scans for spaces and '$'. At each one it checks whether the text since the line start is too
    // wide, and if so ends the line at the previous break. A final check uses the text without its
    // last character. Example: "one two three" with maxWidth just over the width of "one two": no
    // break fires in the loop, the end check finds "one two thre" too wide, and the result is "one
    // two" and "three". The lines go into the 25-entry shared array.
    int lastBreak = 0;
    int start = 0;
    int count = 0;
    wrappedLines = new String[25];
    for (int i = 0; i < text.length(); i++) {
      if ((text.charAt(i) != ' ') && (text.charAt(i) != '$'))
        continue;
      if (this.font.stringWidth(text.substring(start, i)) >= maxWidth) {
        wrappedLines[(count++)] = text.substring(start, lastBreak);
        start = lastBreak + 1;
      }
      // A '$' breaks the line also where the width has just broken it.
      if (text.charAt(i) == '$') {
        wrappedLines[(count++)] = text.substring(start, i);
        start = i + 1;
      }
      lastBreak = i;
    }

    if (this.font.stringWidth(text.substring(start, text.length() - 1)) >= maxWidth)
    {
      wrappedLines[(count++)] = text.substring(start, lastBreak);
      start = lastBreak + 1;
    }

    wrappedLines[(count++)] = text.substring(start);

    // Removes a '$' left at the start of any line, then copies the used lines into an array of the
    // exact size.
    for (int i = 0; i < count; i++) {
      if (wrappedLines[i].startsWith("$")) {
        wrappedLines[i] = wrappedLines[i].substring(1);
      }
    }
    String[] result = new String[count];
    System.arraycopy(wrappedLines, 0, result, 0, result.length);
    return result;
  }
}
