// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only the members this program uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** Decodes an image (PNG) from length bytes of data starting at offset. */
    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /** Returns the Nokia drawing extension for g. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
