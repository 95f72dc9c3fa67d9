/*
 * Lets the player pick one of five levels and shows the saved best distance and total bonus. The
 * canvas passes key presses here while screenState is 8, and Fire hands the chosen index to
 * canvas.startLevel, which builds the driving scene and switches the canvas to it.
 */
package mivevan;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The level menu (canvas.screenState 8): levels 1 to 5 and the saved records.
 */
public final class LevelMenu {

	GameCanvas canvas; // main canvas
	int selectedLevel; // level index, 0 to 4

	public LevelMenu(GameCanvas parent) {
		canvas = parent;
	}

	public void init() {
		selectedLevel = 0;
	}

	public void paint(Graphics gx) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// Each level line is the font height plus 4 pixels of gap, and level i sits at 12 + (i +
		// 1) lines: with a 16-pixel font, level 1 starts at y 32 and level 5 at y 112.
		int lineHeight = font.getHeight() + 4;
		int cx = canvas.screenWidth / 2;
		gx.setFont(font);
		gx.setColor(0x203040);
		gx.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
		gx.setColor(0xFFFFFF);
		gx.drawString("Select level", cx, 8, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < 5; i++) {
			int y = 12 + (i + 1) * lineHeight;
			if (i == selectedLevel) {
				gx.setColor(0xFFCC00);
				gx.fillRect(cx - 40, y - 2, 80, lineHeight);
				gx.setColor(0x000000);
			}
			else {
				gx.setColor(0xFFFFFF);
			}
			gx.drawString("Level " + (i + 1), cx, y, Graphics.TOP | Graphics.HCENTER);
		}
		gx.setColor(0xFFFFFF);
		gx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		gx.drawString("Best distance: " + canvas.records.bestDistance, cx,
				canvas.screenHeight - 36, Graphics.TOP | Graphics.HCENTER);
		gx.drawString("Total bonus: " + canvas.records.totalBonus, cx,
				canvas.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Up/2 and Down/8 move the selection within levels 1 to 5, and Fire/5 starts the level.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50:
			// Presses past either end do nothing, so the index stays from 0 to 4.
			if (selectedLevel > 0) selectedLevel--;
			break;
		case -2:
		case 56:
			if (selectedLevel < 4) selectedLevel++;
			break;
		case -5:
		case 53:
			canvas.startLevel(selectedLevel);
			break;
		}
	}
}
