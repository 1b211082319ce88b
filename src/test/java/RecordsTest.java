import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A whole week played (money and day end by cheats): the records show it as the best career, also in the next run. */
public class RecordsTest {
    @Test
    public void finishedWeekIsTheBestCareerAndIsReadBack() {
        GameRun.toMainMenu("src/test/resources/Cheats.jad", GameRun.SOFT2);
        SaveTest.menu(0);                             // Career, New career
        GameRun.waitSlot(3, 5000);
        SaveTest.menu(0);
        while (Main.getCurrentSlot() != 71) {         // "You finished the week!" after saving (21)
            if (Main.getCurrentSlot() == 18) SaveTest.menu(0);   // Continue: next day
            SaveTest.drive(true);
        }
        int[] week = (int[]) Main.weekEarnings.clone();
        assertArrayEquals(week, Main.bestWeekEarnings);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(15, 5000);
        String best = "Best career: " + Main.formatScore(Main.sumRange(week, 6, 0));
        String text = Main.midlet.getLabelForState();
        assertTrue(text, text.indexOf(best + "||" + Main.names[114]) >= 0);   // New record!
        assertEquals(-1, text.indexOf(Main.names[115]));                       // career completed

        SaveTest.nextRun();
        assertArrayEquals(week, Main.bestWeekEarnings);
        assertTrue(Main.careerCompleted);
        assertFalse(Main.careerSaved);                  // nothing to continue
        while (Main.getCurrentSlot() == 15) GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(27, 5000);
        SaveTest.menu(4);                             // Settings, Records
        GameRun.waitSlot(32, 5000);
        SaveTest.menu(2);
        GameRun.waitSlot(15, 5000);
        text = Main.midlet.getLabelForState();
        assertTrue(text, text.indexOf(best) >= 0);
        assertEquals(-1, text.indexOf(Main.names[115]));
    }
}
