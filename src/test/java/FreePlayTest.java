import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Free play (slot 72): the six mini-games level by level, best score and completion per game. */
public class FreePlayTest {
    /** Main menu, second entry (Free play): the list of the six mini-games. */
    static void toFreePlay() {
        GameRun.toMainMenu("src/test/resources/Cheats.jad", GameRun.SOFT2);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(72, 5000);
    }

    /** Free play, mini-game dx: its card (slot 47). */
    static void toCard(int dx) {
        toFreePlay();
        for (int i = 0; i < dx; i++) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(47, 10000);
    }

    /** Cheat keys: 1000 coins, then the round's time runs out. */
    static void winByCheat() {
        CheatTest.type("*6064#");
        CheatTest.type("*3064#");
    }

    /** FIRE until the slot changes (the first presses may turn the pages of the text). */
    static void fireUntilLeft(int slot) {
        for (int i = 0; i < 5 && Main.getCurrentSlot() == slot; i++) GameRun.press(GameRun.FIRE);
    }

    @Test
    public void lastLevelCompletesTheGameWithATickAndTheBestScoreIsKeptAndSaved() throws Exception {
        toFreePlay();
        assertEquals(6, Main.getMaxValue());
        for (int i = 0; i < 6; i++) {
            assertEquals(Main.getName(44 + i), Main.getSlotName(i));
            assertEquals(Integer.MIN_VALUE, Main.getSlotLimit(i));   // no tick yet
        }
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(47, 10000);
        assertEquals(2, Main.miniGame);
        assertEquals(Main.getName(98).replace("{0}", Main.getName(126)), Main.midlet.getLabelForState());  // no score yet

        GameRun.press(GameRun.FIRE);                 // level 1 and its goal, then the round
        GameRun.waitSlot(67, 10000);
        Main.level = 8;                              // as if levels 1 to 8 were won
        winByCheat();
        GameRun.waitSlot(70, 3000);                  // level won
        assertEquals(9, Main.level);
        GameRun.waitSlot(69, 10000);                 // next level and its goal
        assertEquals(650, Main.targetScore);              // table 13 row 9: 15 x 45, down to 50
        GameRun.waitSlot(67, 5000);
        assertEquals(720, Main.timeLimit);            // the longest time limit
        winByCheat();
        GameRun.waitSlot(74, 10000);                // level 10 reached: the result
        assertTrue(Main.gameCompleted[2]);
        assertEquals(Main.roundTotal, Main.gameBestScores[2]);
        assertTrue(Main.roundTotal >= 1400);
        String text = Main.midlet.getLabelForState();
        assertTrue(text, text.contains(Main.getName(121)) && text.contains(Main.getName(122)));

        GameRun.press(GameRun.SOFT2);                // back to the list: a tick for this game only
        GameRun.waitSlot(72, 3000);
        for (int i = 0; i < 6; i++)
            assertEquals(i == 2 ? Integer.MIN_VALUE + 1 : Integer.MIN_VALUE, Main.getSlotLimit(i));

        int best = Main.gameBestScores[2];
        GameRun.press(GameRun.FIRE);                 // again, lost at once: the best score stays
        GameRun.waitSlot(47, 10000);
        assertEquals(Main.getName(98).replace("{0}", Main.formatScore(best)), Main.midlet.getLabelForState());
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(67, 10000);
        CheatTest.type("*3064#");
        GameRun.waitSlot(68, 3000);
        GameRun.waitSlot(74, 10000);
        assertEquals(best, Main.gameBestScores[2]);
        assertTrue(Main.gameCompleted[2]);
        assertEquals(0, Main.roundResultFlags);
        text = Main.midlet.getLabelForState();
        assertTrue(text, text.contains(Main.getName(125).replace("{9}", "1")));

        fireUntilLeft(74);                           // retry: the card again
        GameRun.waitSlot(47, 3000);
        GameRun.press(GameRun.SOFT2);
        GameRun.waitSlot(72, 3000);
        GameRun.press(GameRun.SOFT2);                // back: saves "gamedata", then the main menu
        GameRun.waitSlot(27, 10000);
        RecordStore rs = RecordStore.openRecordStore("gamedata", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        int at = 5 + 2 + 2 * 5;                      // settings, 2 flags, then 5 bytes per game
        assertEquals(1, b[at]);
        assertEquals(best, (b[at + 1] & 255) | (b[at + 2] & 255) << 8 | (b[at + 3] & 255) << 16 | b[at + 4] << 24);
        assertFalse(b[at - 5] == 1);                 // game 1 not completed
    }
}
