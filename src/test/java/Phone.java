import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * The phone the tests use: AppliMain started once per JVM on the headless emulator with a 128x128
 * device, keys sent through the emulator's display, and GameState's fields read or set between
 * frames. Lines the game prints are kept in out.
 */
final class Phone {
	static AppliMain midlet;
	static final List<String> out = Collections.synchronizedList(new ArrayList<String>());

	static synchronized void start() {
		if (midlet != null) {
			return;
		}
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			public synchronized void write(int b) {
				console.write(b);
				if (b == '\n') {
					out.add(line.toString().trim());
					line.reset();
				} else {
					line.write(b);
				}
			}
		}, true));
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "128", "128", "AppliMain", "--propertiesjad", "jetflyer.jad")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		midlet = (AppliMain) MIDletBridge.getCurrentMIDlet();
	}

	static GameState game() {
		return (GameState) Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Runs r between two game frames and waits for it.
	 */
	static void serially(final Runnable r) {
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				done.countDown();
			}
		});
		try {
			assertTrue("the game loop stopped", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			serially(() -> { });
		}
	}

	static void press(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
	}

	/**
	 * A key held for a few frames, then a few frames with no key.
	 */
	static void key(int code) {
		press(code);
		frames(3);
		release(code);
		frames(3);
	}

	static void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	static void waitFor(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Picks language index (down-key steps from English) on the language list and waits for the
	 * main menu.
	 */
	static void toMenu(int language) {
		start();
		waitFor("the language list", () -> game() != null && game().game_status == -2, 10000);
		for (int i = 0; i < language; i++) {
			key(-2);
		}
		key(-5);
		waitFor("the main menu", () -> game().game_status == 1, 20000);
		frames(2);
	}

	/**
	 * Loads a level the way the level chooser does, then skips its intro and curtain: the player
	 * stands on the map's start tile and play begins.
	 */
	static void play(final int level) {
		serially(() -> {
			game().level = level - 1;
			game().game_status = 2;
		});
		waitFor("level " + level, () -> game().game_status == 3 || game().game_status == 0, 5000);
		serially(() -> {
			GameState g = game();
			g.currentPosX = g.count;
			g.currentPosY = g.count2;
			g.currentPosX_pixel = g.count / 2;
			g.currentPosY_pixel = g.count2 / 2;
			g.player_x = 54;
			g.player_y = 48;
			g.momentX = 0;
			g.momentY = 0;
			g.drawflg = 15;
			g.cmpFlg = 0;
			g.game_mode = 0;
			g.game_status = 0;
		});
	}

	/**
	 * Back to the main menu, as quitting from the options does.
	 */
	static void menu() {
		serially(() -> {
			GameState g = game();
			g.h = 0;
			g.count = 0;
			g.count2 = 0;
			g.game_mode = 0;
			g.game_status = 1;
		});
	}

	/**
	 * Empties the loaded map and puts the player at the top-left of tile (col, row), at rest, with
	 * full energy and no bounce or warp running.
	 */
	static void emptyMapAt(final int col, final int row) {
		serially(() -> {
			GameState g = game();
			Arrays.fill(g.Map, (byte) 0);
			g.currentPosX = col * 24;
			g.currentPosY = row * 24;
			g.currentPosX_pixel = col * 12;
			g.currentPosY_pixel = row * 12;
			g.momentX = 0;
			g.momentY = 0;
			g.bounceTimer = 0;
			g.warpTimer = 0;
			g.hp = 1402;
		});
	}

	static void tile(final int col, final int row, final int code) {
		serially(() -> game().Map[row * mapWidth() + col] = (byte) code);
	}

	static int mapWidth() {
		return (Integer) get("mapWidth");
	}

	static Object get(String name) {
		return get(game(), name);
	}

	static Object get(GameState game, String name) {
		try {
			Field f = GameState.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object target, String name, Class<?>[] types, Object... args) {
		try {
			Method m = target.getClass().getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * What one frame shows: the texts drawn, each as "x text" with positions, and "rect" for each
	 * outlined rectangle (the help and about arrows are made of them).
	 */
	static List<String> screen(final boolean positions) {
		final List<String> drawn = new ArrayList<String>();
		serially(() -> Phone.game().paint(new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				drawn.add(positions ? x + " " + text : text);
			}

			public void drawRect(int x, int y, int width, int height) {
				drawn.add("rect");
			}

			public void setClip(int x, int y, int width, int height) {
			}

			public void setFont(Font font) {
			}

			public void setColor(int rgb) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void drawImage(Image image, int x, int y, int anchor) {
			}
		}));
		return drawn;
	}

	static List<String> screen() {
		return screen(false);
	}

	static String[] texts() {
		return (String[]) get("texts");
	}

	static List<String> plays() {
		List<String> plays = new ArrayList<String>();
		synchronized (out) {
			for (String line : out) {
				if (line.startsWith("play ")) {
					plays.add(line);
				}
			}
		}
		return plays;
	}
}
