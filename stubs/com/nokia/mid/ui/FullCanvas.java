// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only the members this program uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that takes the whole screen, without title or soft-key bar. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
