package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API, which no registry serves: draws an image, mirrored when asked,
 * through MIDP 2.0's drawRegion.
 */
public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Any other manipulation, such as a vertical flip or a rotation, draws the image unchanged
	 * here, unlike Nokia's DirectGraphics, which applies it.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform = manipulation == FLIP_HORIZONTAL
				? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
				: javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
