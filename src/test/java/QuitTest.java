import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Quit: in play (slot 64) back to the menu; from the menu (slot 28) the MIDlet ends. No goes back. */
public class QuitTest {
    /** quitGame left slot 0, destroyApp stopped the frame timer, notifyDestroyed ended the MIDlet. */
    static void assertQuit() {
        assertEquals(0, Main.getCurrentSlot());
        GameRun.sleep(200);
        int frames = Main.frameNumber;
        GameRun.sleep(300);
        assertEquals(frames, Main.frameNumber);
        assertNotSame(Main.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void quitAsksAndNoGoesBack() {
        GameRun.toMainMenu(null, GameRun.FIRE);
        HelpTest.open(1, 72);                            // free play, first game, in play
        HelpTest.open(0, 47);
        HelpTest.open(0, 66);
        GameRun.press(GameRun.SOFT2);                    // in-game menu
        GameRun.waitSlot(50, 2000);
        int[] cmds = {23, 24, 25, 29, 33};               // help, volume, cruise, controls, quit
        for (int i = 0; i < cmds.length; i++) assertEquals(cmds[i], Main.getSlotKey(i));
        HelpTest.open(4, 64);                            // "Quit game": to the main menu?
        HelpTest.back(50);                               // No
        HelpTest.open(0, 64);
        HelpTest.open(0, 27);                            // Yes

        GameRun.press(GameRun.SOFT2);                    // Exit: quit the game?
        assertEquals(28, Main.getCurrentSlot());
        GameRun.press(GameRun.SOFT2);                    // No
        assertEquals(27, Main.getCurrentSlot());
        GameRun.press(GameRun.SOFT2);
        assertEquals(28, Main.getCurrentSlot());
        assertSame(Main.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        GameRun.press(GameRun.FIRE);                     // Yes
        assertQuit();
    }
}
