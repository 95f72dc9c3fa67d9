package mivevan;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator, headless, in the test's own JVM. Each test holds the
 * canvas lock, so the frame loop waits and the test steps frames itself.
 */
public abstract class Game {

	static GameCanvas canvas;
	static int startState;
	static Graphics g;
	static Image screen;

	@Rule
	public final TestRule lock = (base, description) -> new Statement() {
		public void evaluate() throws Throwable {
			synchronized (canvas()) {
				base.evaluate();
			}
		}
	};

	static synchronized GameCanvas canvas() throws InterruptedException {
		if (canvas == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"mivevan.GameMidlet"});
			for (int i = 0; i < 100 && canvas == null; i++) {
				Thread.sleep(50);
				if (MIDletBridge.getCurrentMIDlet() != null) {
					canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				}
			}
			startState = canvas.screenState;
			screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
			g = screen.getGraphics();
		}
		return canvas;
	}

	/** Steps and paints n frames. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) canvas.paint(g);
	}

	/** Steps n frames on a road kept clear of traffic and pickups. */
	static void drive(int n) {
		for (int i = 0; i < n; i++) {
			canvas.scene.obstacles.removeAllElements();
			canvas.scene.pickups.removeAllElements();
			canvas.paint(g);
		}
	}

	/** Starts a level as the level menu does and runs its intro. */
	static RoadScene level(int index) {
		canvas.startLevel(index);
		frames(60);
		return canvas.scene;
	}

	static void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** Adds a sprite of the given type whose top left corner lands at (x, y). */
	static Sprite add(int type, int x, int y) {
		Sprite s = new Sprite(canvas);
		s.init(type, x, y);
		s.x = x;
		s.collectible = type == 5;
		(type >= 11 ? canvas.scene.pickups : canvas.scene.obstacles).addElement(s);
		return s;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
