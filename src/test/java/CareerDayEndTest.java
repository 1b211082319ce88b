import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The day's time runs out on the road (key 41): the day result, then the goal missed (try again)
 * or met (next day); later in a day new jobs come in; after the seventh day the career is over.
 */
public class CareerDayEndTest {
    /** On the road, the day's time (3840 ticks from dayStartTime) runs out: the car stops, "Time up!". */
    private static void timeOver() {
        CareerRun.trail();
        Main.dayStartTime = Main.driveFrame - 3835;
        GameRun.waitSlot(13, 10000);
        assertEquals("[9, 12, 13]", CareerRun.trail());
        assertEquals(Main.names[149], TextPaginator.text);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(14, 3000);                        // the day result
        CareerRun.trail();
    }

    @Test
    public void dayEndsWithGoalMissedThenMetThenWeekOver() {
        CareerRun.toMainMenu();
        CareerRun.career();
        CareerRun.toMap();

        // Goal missed: "Failed!", the result, saving, "Try this day again?" - yes: day 1 again.
        CareerRun.driveFirstJob();
        timeOver();
        assertTrue(TextPaginator.text, TextPaginator.text.startsWith("Goal: $1,200|Earned: $0|"));
        CareerRun.pressUntil(GameRun.FIRE, 19);
        assertFalse(Main.goalMet);
        assertEquals(3, Main.dayState);
        assertTrue(Main.careerSaved);
        GameRun.press(GameRun.FIRE);                       // Yes
        GameRun.waitSlot(7, 5000);
        assertEquals("[14, 22, 19, 6, 7]", CareerRun.trail());
        assertEquals(0, Main.currentDay);

        // Goal met: "Success!", the day's money is kept, Continue starts day 2.
        CareerRun.toMap();
        CareerRun.driveFirstJob();
        Main.dayEarnings = 1200;                                // the money earned with the day's jobs
        timeOver();
        CareerRun.pressUntil(GameRun.FIRE, 18);
        assertTrue(Main.goalMet);
        assertEquals(1, Main.currentDay);
        assertEquals(1200, Main.weekEarnings[0]);
        assertEquals(3, Main.getMaxValue());               // Continue, Restart day, Main menu
        GameRun.press(GameRun.FIRE);                       // Continue
        GameRun.waitSlot(7, 5000);
        assertEquals("[14, 22, 18, 6, 7]", CareerRun.trail());
        assertEquals(0, Main.dayEarnings);

        // Day 2, 1300 ticks on: the queue may now hold 5 jobs, and a new job comes when it is due.
        CareerRun.toMap();
        CareerRun.driveFirstJob();
        Main.dayStartTime = Main.driveFrame - 1300;
        Main.nextSpawnTime = Main.driveFrame;
        GameRun.waitFor(new GameRun.Cond() { public boolean ok() { return Main.jobCount == 4; } }, 2000);
        assertTrue(Main.labelText[0], Main.labelText[0].startsWith("New "));
        assertTrue(Main.nextSpawnTime > Main.driveFrame);

        // The seventh day met: the career is over (records, then the main menu).
        Main.currentDay = 6;                                   // days 2 to 6 played
        Main.dayEarnings = Main.getDayGoal(6);
        timeOver();
        CareerRun.pressUntil(GameRun.FIRE, 71);            // "You made it through the whole week."
        assertEquals(7, Main.currentDay);
        assertFalse(Main.careerSaved);
        assertTrue(Main.careerCompleted);
        CareerRun.pressUntil(GameRun.FIRE, 15);            // records
        CareerRun.pressUntil(GameRun.FIRE, 27);
        assertEquals("[14, 21, 71, 15, 27]", CareerRun.trail());
        GameRun.press(GameRun.FIRE);                       // Career: only "New career" again
        GameRun.waitSlot(3, 3000);
        assertEquals(1, Main.getMaxValue());
    }
}
