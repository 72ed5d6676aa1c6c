/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the members
 * that the game calls, handed on to MIDP 2.0 (Graphics.drawRegion).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    // MIDP transforms for clockwise quarter turns, plain and mirrored first
    private static final int[] ROTATE = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90,
                                         Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRROR = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
                                         Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the image turned counter-clockwise by the angle in the low bits of manipulation (0,
     * 90, 180 or 270), then flipped: 0x2000 mirrors it left to right, 0x4000 top to bottom.
     * TileMap.cellCollides maps a point of a drawn tile back to its source the opposite way.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int quarters = (manipulation & 0x1ff) / 90;
        boolean flipX = (manipulation & 0x2000) != 0, flipY = (manipulation & 0x4000) != 0;
        // a vertical flip is a horizontal one turned by a half
        if (flipY)
            quarters += 2;
        int transform = (flipX != flipY) ? MIRROR[quarters & 3] : ROTATE[-quarters & 3];
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
                            x, y, anchor);
    }
}
