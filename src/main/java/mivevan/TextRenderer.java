package mivevan;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

	static final Font digitFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * Draws text in white. anchor: 1 centres it across x and 2 centres it on y, as HCENTER and
	 * VCENTER do for images; style is the Font style used with the font's face and size.
	 */
	public static void drawString(Graphics gx, String text, int x, int y, int anchor,
			Font font, int style) {
		Font f = Font.getFont(font.getFace(), style, font.getSize());
		if ((anchor & Graphics.HCENTER) != 0) x -= f.stringWidth(text) / 2;
		if ((anchor & Graphics.VCENTER) != 0) y -= f.getHeight() / 2;
		gx.setFont(f);
		gx.setColor(0xFFFFFF);
		gx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
