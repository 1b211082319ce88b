import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu (slot 27): its list, UP/DOWN, and where each entry and its Back lead. */
public class MenuTest {
    @Test
    public void entriesLeadWhereTheirCommandsSay() {
        GameRun.toMainMenu(null, GameRun.FIRE);
        int[] cmds = {21, 22, 23, 26, 27};               // no GameLinkEnabled: no link entry
        int[] slots = {3, 72, 57, 61, 32};               // career, free play, help, about, settings
        assertEquals(cmds.length, Main.getSlotTotal());
        GameRun.press(GameRun.UP);                       // wraps both ways
        assertEquals(4, Main.getSlotValueForCurrent());
        GameRun.press(GameRun.DOWN);
        assertEquals(0, Main.getSlotValueForCurrent());
        GameRun.press(GameRun.LEFT);                     // keys with no row do nothing
        GameRun.press('5');
        assertEquals(27, Main.getCurrentSlot());
        assertEquals(0, Main.getSlotValueForCurrent());

        for (int i = 0; i < cmds.length; i++) {
            assertEquals(i, Main.getSlotValueForCurrent());
            assertEquals(cmds[i], Main.getSlotKey(i));
            GameRun.press(i == 0 ? GameRun.SOFT1 : GameRun.FIRE);   // both run the selected entry
            GameRun.waitSlot(slots[i], 2000);
            GameRun.press(GameRun.SOFT2);                // Back (settings save on the way, slot 49)
            GameRun.waitSlot(27, 5000);
            GameRun.press(GameRun.DOWN);
        }
    }
}
