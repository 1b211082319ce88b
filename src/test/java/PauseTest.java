/*
 * Checks pausing against Main's static state: hiding the canvas sets gameStatus to 2, freezes the
 * timer tick and frame counter, stops the menu music, swallows keys and paints a grey pause bar.
 * The left soft key then resumes at the same menu entry. pauseApp pauses the same way, and
 * destroyApp ends painting and sound. Frames are painted into an off-screen 128x128 image and
 * single pixels are sampled, so no display is needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
    /**
     * Index 0 is the menu music; the cast assumes that clip is a Player.
     */
    private static int state(int sound) {
        return ((Player) Main.soundClips[sound]).getState();
    }

    /** The grey line at the top of the pause bar, in a frame painted now. */
    private static boolean pauseBarShown() {
        Image img = Image.createImage(128, 128);
        Main.renderFrame(img.getGraphics(), 128, 128);
        int[] px = new int[1];
        // getRGB returns ARGB, so the alpha byte is masked off before comparing the colour.
        img.getRGB(px, 0, 1, 64, 86, 1, 1);
        return (px[0] & 0xFFFFFF) == 0xCCCCCC;
    }

    @Test
    public void hiddenCanvasPausesAndLeftSoftKeyResumesWhereItWas() {
        GameRun.toMainMenu(null, GameRun.FIRE);          // "Enable sound?" yes
        GameRun.press(GameRun.DOWN);                     // main menu: second entry
        assertEquals(Player.STARTED, state(0));          // menu music
        assertTrue(!pauseBarShown());

        // Called directly, as the platform does when the canvas stops being shown.
        Main.screen.hideNotify();
        // Snapshots taken before FIRE; equal values 300 ms later show neither the timer nor
        // painting ran while paused.
        int ticks = Main.getTimerTick(), frames = Main.frameNumber;
        GameRun.press(GameRun.FIRE);                     // swallowed while paused
        GameRun.sleep(300);
        assertEquals(2, Main.gameStatus);
        assertEquals(ticks, Main.getTimerTick());
        assertEquals(frames, Main.frameNumber);
        assertNotEquals(Player.STARTED, state(0));
        assertEquals(0, Main.pendingSound);              // looping music comes back on resume
        assertTrue(pauseBarShown());
        assertEquals(27, Main.getCurrentSlot());

        GameRun.press(GameRun.SOFT1);
        GameRun.sleep(300);
        assertEquals(1, Main.gameStatus);
        assertTrue(Main.getTimerTick() > ticks && Main.frameNumber > frames);
        assertEquals(Player.STARTED, state(0));
        assertEquals(27, Main.getCurrentSlot());
        assertEquals(1, Main.getSlotValueForCurrent());
        assertTrue(!pauseBarShown());

        Main.midlet.pauseApp();
        assertEquals(2, Main.gameStatus);
        // No extra sleep is needed: press already waits 300 ms in all.
        GameRun.press(GameRun.SOFT1);
        assertEquals(1, Main.gameStatus);

        Main.midlet.destroyApp(true);                    // stops the timers and the sound
        GameRun.sleep(100);                              // a frame already queued still paints
        frames = Main.frameNumber;
        GameRun.sleep(300);
        assertEquals(frames, Main.frameNumber);
        assertNotEquals(Player.STARTED, state(0));
    }
}
