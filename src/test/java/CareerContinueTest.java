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
        Main.dayEarnings = 345;                                 // the day so far
        GameRun.sleep(500);
        CareerRun.quitToMainMenu();
        assertTrue(Main.careerSaved);
        byte[] slots = Main.jobCells.clone();
        int job = Main.getActiveJob(), wait = Main.jobAges[0];

        // Values the running program still holds: Continue must take the saved ones instead.
        Main.dayEarnings = 0;
        Main.jobCount = 0;
        Main.jobAges[0] = 0;
        GameRun.press(GameRun.FIRE);                       // Career
        GameRun.waitSlot(3, 3000);
        assertEquals(3, Main.getMaxValue());               // Continue, Restart day, New career
        CareerRun.trail();
        GameRun.press(GameRun.FIRE);                       // Continue: the day goes on, on the map
        GameRun.waitSlot(43, 5000);
        assertEquals("[3, 6, 43]", CareerRun.trail());
        assertEquals(345, Main.dayEarnings);
        assertEquals(3, Main.jobCount);
        assertArrayEquals(slots, Main.jobCells);
        assertEquals(wait, Main.jobAges[0]);
        assertEquals(job, Main.getActiveJob());

        // Restart day: the same day from its start, with no money.
        CareerRun.quitToMainMenu();
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(3, 3000);
        CareerRun.select(1);                               // Restart day
        GameRun.waitSlot(5, 3000);
        GameRun.press(GameRun.FIRE);                       // Yes
        GameRun.waitSlot(7, 5000);
        assertEquals(0, Main.currentDay);
        assertEquals(0, Main.dayEarnings);
    }
}
