// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only the members this program uses.
package com.nokia.mid.ui;

/** Device hardware control. */
public class DeviceControl {

    /**
     * Sets the level of light number num (0 = display backlight) to level (0..100).
     * The emulator has no backlight, so this stand-in changes nothing.
     */
    public static void setLights(int num, int level) {
    }
}
