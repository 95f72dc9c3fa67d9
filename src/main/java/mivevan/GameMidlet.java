/*
 * Hosts the game: the first startApp builds the canvas and starts its frame loop on a thread, and
 * destroyApp stops that loop through running.
 */
package mivevan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	GameCanvas canvas; // created once, on the first startApp

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.running = false;
	}
}
