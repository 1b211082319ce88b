import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The first-start sound question and the settings list (slot 32). */
public class OptionsTest {
    @Test
    public void soundAnswerAndCruiseRow() {
        GameRun.toMainMenu(null, GameRun.FIRE);                       // sound question: Yes
        assertEquals(3, Main.getSoundVolume());          // no "gamedata" yet: the answer's volume
        GameRun.press(GameRun.UP);                       // last entry: settings
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(32, 2000);
        int[] cmds = {24, 25, 28, 30, 31};
        assertEquals(cmds.length, Main.getSlotTotal());
        for (int i = 0; i < cmds.length; i++) assertEquals(cmds[i], Main.getSlotKey(i));

        GameRun.press(GameRun.DOWN);                     // cruise control row: on/off
        assertEquals(true, Main.cruiseControl);
        assertEquals(0x10000001, Main.getSettingIndicator(1));
        GameRun.press(GameRun.FIRE);
        assertEquals(false, Main.cruiseControl);
        assertEquals(0x10000000, Main.getSettingIndicator(1));
        GameRun.press(GameRun.LEFT);                     // LEFT/RIGHT only move the volume row
        GameRun.press(GameRun.RIGHT);
        assertEquals(false, Main.cruiseControl);
        assertEquals(3, Main.getSoundVolume());
        GameRun.press(GameRun.FIRE);
        assertEquals(true, Main.cruiseControl);

        GameRun.press(GameRun.SOFT2);                    // Back: save, then the main menu
        GameRun.waitSlot(49, 1000);
        GameRun.waitSlot(27, 5000);
    }
}
