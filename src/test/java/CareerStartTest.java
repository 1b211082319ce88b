import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new career: the intro story, the day's title and story with its speakers, the goal, the city map. */
public class CareerStartTest {
    @Test
    public void newCareerReachesTheDayIntroAndTheMap() {
        CareerRun.toMainMenu();
        GameRun.press(GameRun.FIRE);                       // Career
        GameRun.waitSlot(3, 3000);
        assertFalse(Main.careerSaved);                       // nothing to continue: "New career" only
        assertEquals(1, Main.getMaxValue());
        CareerRun.trail();
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(55, 10000);                       // loading the career (6), the intro story

        // The intro's steps, each on its page(s), until its last step leads to the day's title (7).
        int steps = 1;
        for (String step = Main.getLevelName(); Main.getCurrentSlot() == 55; GameRun.press(GameRun.FIRE)) {
            if (!Main.getLevelName().equals(step)) { steps++; step = Main.getLevelName(); }
        }
        assertEquals(11, steps);
        long shown = System.currentTimeMillis();
        GameRun.waitSlot(56, 4000);                        // "Day 1 / Monday" times out: the day's story
        long took = System.currentTimeMillis() - shown;
        assertTrue("title shown " + took + " ms", took > 2000);   // its timeout: 2500 ms
        assertEquals("[3, 6, 55, 7, 56]", CareerRun.trail());
        assertEquals(Main.names[154], Main.getLevelName());
        assertEquals(0, Main.getSpeakerCode(true));          // speaker code 4 of step 0 (table 16)
        while (Main.getLevelName().equals(Main.names[154])) GameRun.press(GameRun.FIRE);
        assertEquals(Main.names[155], Main.getLevelName());
        assertEquals(1, Main.getSpeakerCode(true));          // speaker code 5 of step 1
        GameRun.press(GameRun.SOFT2);                      // Skip
        GameRun.waitSlot(8, 3000);                         // today's goal
        assertTrue(TextPaginator.text, TextPaginator.text.startsWith("Your first day! Earn $1,200 "));
        CareerRun.pressUntil(GameRun.FIRE, 43);

        // Day 1 on the map: no money yet, three boosts, the first three jobs (table 16 column 7),
        // all scooter jobs until the first job is done.
        assertEquals(0, Main.currentDay);
        assertEquals(0, Main.dayEarnings);
        assertEquals(3, Main.boostCount);
        assertEquals(3, Main.jobCount);
        assertEquals("Scooter: 3 jobs", TextPaginator.text);
    }
}
