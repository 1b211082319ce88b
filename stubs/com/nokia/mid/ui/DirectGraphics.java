// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only the members this program uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Draws flipped and rotated images through MIDP 2.0 Graphics.drawRegion. */
public class DirectGraphics {

    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;

    // Sprite transforms by clockwise quarter turn: without mirror, then mirrored first.
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws img with anchor at (x, y). manipulation ORs the flip bits FLIP_HORIZONTAL and
     * FLIP_VERTICAL with a rotation of 0, 90, 180 or 270 degrees counter-clockwise; the image
     * is rotated, then the rotated image is flipped.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        // Sprite mirrors about the vertical axis first, then rotates clockwise:
        // a vertical flip is a mirror plus a half turn, and a mirror reverses the rotation.
        int clockwise;
        if (flipH == flipV) {
            clockwise = (flipH ? 180 : 0) - rotation;
        } else {
            clockwise = (flipV ? 180 : 0) + rotation;
        }
        clockwise = (clockwise % 360 + 360) % 360;
        int transform = TRANSFORMS[(flipH != flipV ? 4 : 0) + clockwise / 90];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
