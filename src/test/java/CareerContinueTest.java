import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quitting from the in-game menu saves the career; Continue reads it back, Restart day starts the day again. */
public class CareerContinueTest {
    @Test
    public void continueReadsTheSavedCareer() {
        CareerRun.toMainMenu();
        CareerRun.career();
        CareerRun.toMap();
        CareerRun.driveFirstJob();
        Main.countE = 345;                                 // the day so far
        GameRun.sleep(500);
        CareerRun.quitToMainMenu();
        assertTrue(Main.savedFlag);
        byte[] slots = Main.queueSlots.clone();
        int job = Main.getDirection(), wait = Main.cellPositions[0];

        // Values the running program still holds: Continue must take the saved ones instead.
        Main.countE = 0;
        Main.queueSize = 0;
        Main.cellPositions[0] = 0;
        GameRun.press(GameRun.FIRE);                       // Career
        GameRun.waitSlot(3, 3000);
        assertEquals(3, Main.getMaxValue());               // Continue, Restart day, New career
        CareerRun.trail();
        GameRun.press(GameRun.FIRE);                       // Continue: the day goes on, on the map
        GameRun.waitSlot(43, 5000);
        assertEquals("[3, 6, 43]", CareerRun.trail());
        assertEquals(345, Main.countE);
        assertEquals(3, Main.queueSize);
        assertArrayEquals(slots, Main.queueSlots);
        assertEquals(wait, Main.cellPositions[0]);
        assertEquals(job, Main.getDirection());

        // Restart day: the same day from its start, with no money.
        CareerRun.quitToMainMenu();
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(3, 3000);
        CareerRun.select(1);                               // Restart day
        GameRun.waitSlot(5, 3000);
        GameRun.press(GameRun.FIRE);                       // Yes
        GameRun.waitSlot(7, 5000);
        assertEquals(0, Main.countD);
        assertEquals(0, Main.countE);
    }
}
