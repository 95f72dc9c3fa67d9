package mivevan;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	int screenWidth, screenHeight, heightOffset;
	// The game plays no sound; startLevel flips and reads these.
	boolean restartToggle, soundMuted;
	// 8 is the level menu and 9 the driving scene.
	int screenState;
	LevelMenu levelMenu;
	Records records;
	RandomHelper random;
	RoadScene scene; // the level being played, null in the level menu
	volatile boolean running = true;

	public GameCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		heightOffset = screenHeight - 220;
		records = new Records();
		random = new RandomHelper();
		levelMenu = new LevelMenu(this);
		levelMenu.init();
		screenState = 8;
	}

	/**
	 * The frame loop: about 20 frames a second, each stepped and painted by paint.
	 */
	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long wait = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Starts a level from the level menu with a new scene that owns its images and vectors.
	 */
	final void startLevel(int level) {
		RoadScene s = new RoadScene(this);
		s.cloudImage = load("/banner.png");
		s.groundImage = load("/lights.png");
		s.scorePanel = load("/panel_top.png");
		s.bonusPanel = load("/panel_bonus.png");
		s.levelPanel = load("/panel_level.png");
		s.distancePanel = load("/panel_distance.png");
		s.carImage = load("/car.png");
		s.trafficImage = load("/traffic.png");
		s.fuelImage = load("/fuel.png");
		s.oilImage = load("/oil.png");
		s.coinImage = load("/coin.png");
		s.obstacles = new Vector();
		s.pickups = new Vector();
		scene = s;
		s.startLevel(level);
		screenState = 9;
	}

	private static Image load(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			System.out.println("missing " + name);
			return null;
		}
	}

	/**
	 * Lets go of the scene; the scene then opens the level menu itself.
	 */
	final void leaveGame() {
		scene = null;
	}

	protected synchronized void keyPressed(int keyCode) {
		if (screenState == 8) {
			levelMenu.keyPressed(keyCode);
		}
		else {
			scene.keyPressed(keyCode);
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		if (screenState == 9) {
			scene.keyReleased(keyCode);
		}
	}

	protected synchronized void paint(Graphics g) {
		if (screenState == 8) {
			levelMenu.paint(g);
			return;
		}
		RoadScene s = scene;
		switch (s.gameState) {
		case 5: // intro: the lights count down
			if (++s.animFrame >= 60) {
				s.gameState = 7;
			}
			break;
		case 7: // driving
			s.adjustSpeed(s.pendingAction);
			s.scrollY += s.speed;
			s.player.update();
			s.updateObstacles(g);
			s.updatePickups(g);
			if (s.gameState == 7 && s.runDistance >= s.goalDistance) {
				s.endRun(10);
			}
			break;
		}
		// Road tiles alternate and scroll with the scene: tile k covers road y k*h to (k+1)*h.
		int h = s.roadImage.getHeight();
		int k = s.scrollY / h;
		if (k * h > s.scrollY) k--;
		for (int y = k * h - s.scrollY; y < screenHeight; y += h, k++) {
			g.drawImage((k & 1) == 0 ? s.roadImage : s.roadAltImage, 0, y, 0);
		}
		s.paintScenery(g);
		s.paintHazards(g);
		s.paintCoins(g);
		s.paintObstacles(g);
		s.player.paint(g);
		s.paintHud(g);
		if (s.gameState == 9 || s.gameState == 10) {
			paintEndMenu(g, s);
		}
	}

	/**
	 * The game-over (9) or level-complete (10) picture and the three menu items.
	 */
	private void paintEndMenu(Graphics g, RoadScene s) {
		int cx = screenWidth / 2;
		if (s.gameState == 9) {
			g.drawImage(s.gameOverImage, cx, screenHeight / 2 - 20, 3);
		}
		else {
			g.setColor(0xFFFFFF);
			g.drawString("Level complete", cx, screenHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER);
		}
		Image[] items = {s.mainMenuPressed ? s.menuPressedImage : s.menuImage,
			s.restartPressed ? s.resetPressedImage : s.resetImage,
			s.quitPressed ? s.resetPressedImage : s.resetImage};
		int step = s.menuButtonWidth + 8;
		int x = cx - step * 3 / 2 + 4;
		int y = screenHeight - 60;
		for (int i = 0; i < 3; i++) {
			if (i == s.menuSelection) {
				g.drawImage(s.selectionImage, x + i * step + s.menuButtonWidth / 2,
						y + items[i].getHeight() / 2, 3);
			}
			g.drawImage(items[i], x + i * step, y, 0);
		}
	}

	/**
	 * Draws the width x height part of image that starts at (srcX, srcY) with its top left corner
	 * at (x, y).
	 */
	final void drawRegion(Graphics g, Image image, int width, int height, int x, int y,
			int srcX, int srcY) {
		// Transform 0 is no transform and anchor 0 is TOP | LEFT.
		g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
	}

	/**
	 * Whether the rectangle from (x1, y1) to (x2, y2) overlaps the one from (x3, y3) to (x4, y4).
	 */
	static boolean intersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		return x1 < x4 && x3 < x2 && y1 < y4 && y3 < y2;
	}

	/**
	 * Where the other box meets the player's: 1 top (the other is ahead), 2 right, 3 bottom or
	 * 4 left, whichever side overlaps least.
	 */
	static int hitSide(int otherX, int otherY, int otherW, int otherH,
			int playerX, int playerY, int playerW, int playerH) {
		int top = otherY + otherH - playerY;
		int right = playerX + playerW - otherX;
		int bottom = playerY + playerH - otherY;
		int left = otherX + otherW - playerX;
		int side = 1, least = top;
		if (right < least) {
			side = 2;
			least = right;
		}
		if (bottom < least) {
			side = 3;
			least = bottom;
		}
		if (left < least) {
			side = 4;
		}
		return side;
	}
}
