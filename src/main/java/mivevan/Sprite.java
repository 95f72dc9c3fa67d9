package mivevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing on the road, by type: 0 to 4 the player's car, 5 a fuel can and 6 to 10 traffic, all
 * in road space (drawn at y - scrollY); 11 oil and 13 coins in screen space.
 */
public final class Sprite {

	private static final int JUMP_FRAMES = 20, MOMENTUM = 20;

	GameCanvas canvas; // main canvas
	int type, width, height, frame, state, slideTimer;
	float x, y;
	boolean crashed, collectible, expired, hitEdge;
	// A crashed sprite slides while momentum is above 0; it counts the frames left.
	int momentum, velocityX, velocityY;
	private int jumpTimer;

	public Sprite(GameCanvas parent) {
		canvas = parent;
	}

	/**
	 * Places the sprite centred on the lane value x, at y.
	 */
	public void init(int type, int x, int y) {
		RoadScene scene = canvas.scene;
		this.type = type;
		if (type <= 4) {
			width = scene.tileWidth;
			height = scene.tileHeight;
			state = 13;
			frame = 24;
		}
		else {
			width = image().getWidth();
			height = image().getHeight();
		}
		if (type >= 6 && type <= 10) {
			// trafficImage holds the five traffic cars side by side.
			width /= 5;
			velocityY = scene.levelSettings[scene.levelIndex][1];
		}
		momentum = MOMENTUM;
		this.x = x - width / 2;
		this.y = y;
	}

	private Image image() {
		RoadScene scene = canvas.scene;
		if (type <= 4) return scene.carImage;
		if (type == 5) return scene.fuelImage;
		if (type == 11) return scene.oilImage;
		if (type == 13) return scene.coinImage;
		return scene.trafficImage;
	}

	public void update() {
		RoadScene scene = canvas.scene;
		if (type <= 4) {
			updatePlayer(scene);
		}
		else if (type <= 10) {
			// A taken fuel can is crashed while still collectible.
			if (crashed && collectible) {
				expired = true;
			}
			if (crashed && (hitEdge || momentum == 0)) {
				velocityX = velocityY = 0;
			}
			y -= velocityY;
			x -= velocityX;
			if (crashed && momentum > 0) {
				// The velocities fade to 0 as momentum runs out.
				momentum--;
				velocityX = velocityX * momentum / (momentum + 1);
				velocityY = velocityY * momentum / (momentum + 1);
			}
		}
		else {
			y -= scene.speed;
			if (type == 13 && crashed) {
				expired = true;
			}
		}
	}

	private void updatePlayer(RoadScene scene) {
		if (crashed) return;
		y = scene.roadY + scene.scrollY;
		if (state == 14 && ++jumpTimer >= JUMP_FRAMES) {
			jumpTimer = 0;
			state = 13;
		}
		if (slideTimer > 0) {
			// Skidding: the car swerves to and fro and ignores the steering keys.
			slideTimer--;
			int d = (slideTimer / 5) % 2 == 0 ? 2 : -2;
			x += d;
			frame = 24 + d;
			return;
		}
		if (scene.pendingAction == -3) {
			x -= 3;
			if (frame > 20) frame--;
		}
		else if (scene.pendingAction == -4) {
			x += 3;
			if (frame < 28) frame++;
		}
		else if (frame < 24) {
			frame++;
		}
		else if (frame > 24) {
			frame--;
		}
	}

	public void paint(Graphics gx) {
		RoadScene scene = canvas.scene;
		int sx = (int)x;
		int sy = (int)y;
		int srcX = 0;
		if (type <= 4) {
			// carImage frames: tilted left, straight, tilted right, wrecked.
			srcX = width * (crashed ? 3 : (frame - 20) / 3);
			if (state == 14) sy -= 6;
		}
		else if (type <= 10) {
			srcX = type >= 6 ? width * (type - 6) : 0;
		}
		if (type <= 10) sy -= scene.scrollY;
		canvas.drawRegion(gx, image(), width, height, sx, sy, srcX, 0);
	}
}
