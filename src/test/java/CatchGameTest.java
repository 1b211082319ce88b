import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mini-game 4: things are thrown from 4 rows (cellStates[0..3]: column, hops,
 * type, timer) and land on one of 5 places; the catcher (catcherPosition 0..4) moves with LEFT and
 * RIGHT. A thing caught near the start bounces on (table 9 row 0 column 1), one caught at the
 * far end flies off (column 0); a dropped one falls as a Unit of type 19 and costs money.
 */
public class CatchGameTest {
    /** The place the next thing lands on, or -1. */
    private static int next() {
        int place = -1, soonest = Integer.MAX_VALUE;
        for (int slot = 0; slot < 4; slot++) {
            int s = Main.cellStates[slot], timer = s & 0xffff, hops = s >> 20 & 15, left, at;
            if ((s >> 16 & 15) == 1) { left = (slot + 1) * 13 + 41 - timer; at = slot; }
            else if ((s >> 16 & 15) == 2) { left = 5 + hops * 9 - timer; at = (s >>> 24) + hops - 1; }
            else continue;
            if (left > -3 && left < soonest) { soonest = left; place = at; }
        }
        return place;
    }

    /** One step of play: the catcher moves one place towards the next landing. */
    static void step() {
        int place, at;
        synchronized (Main.lock) {
            place = next();
            at = Main.midlet.catcherPosition;
        }
        if (place < 0 || place == at) GameRun.sleep(20);
        else GameRun.tap(place < at ? GameRun.LEFT : GameRun.RIGHT);
    }

    @Test
    public void catchingWinsTheLevelThenEverythingDroppedCostsMoneyAndTheLevelIsLost() {
        FreePlayTest.toCard(4);
        GameRun.press(GameRun.FIRE);                 // level 1 and its goal, then the round
        GameRun.waitSlot(67, 10000);
        assertEquals(250, Main.targetScore);              // table 10 row 0: 6 x 45, down to 50
        assertEquals(30, Main.midlet.spawnInterval); // table 10 row 0 column 1
        int flyOff = 5 * Main.dataTables[9][0];
        int bounce = 5 * Main.dataTables[9][1];
        int dropped = -5 * Main.dataTables[9][2];
        int bounceDropped = -5 * Main.dataTables[9][3];
        int best = Main.gameBestScores[4];
        ScoreWatch w = ScoreWatch.play(CatchGameTest::step);
        assertEquals(70, Main.getCurrentSlot());     // time up, goal reached: level won
        assertTrue(Main.roundTotal >= 250);
        assertTrue(w.points.toString(), w.points.contains(bounce) && w.points.contains(flyOff));
        w.sumOf(flyOff, bounce, dropped, bounceDropped);

        GameRun.waitSlot(69, 10000);                 // level 2 and its goal
        while (Main.midlet.catcherPosition < 4) GameRun.tap(GameRun.RIGHT);   // nothing lands there first
        GameRun.waitSlot(67, 5000);
        int before = 0, drops = 0;
        boolean falls = false;
        while (Main.getCurrentSlot() == 67) {
            synchronized (Main.lock) {
                if (Main.roundScore != before) {
                    assertEquals(dropped, Main.roundScore - before);
                    before = Main.roundScore;
                    drops++;
                }
                for (Sprite s = Main.firstActiveSprite; s != null; s = s.nextActive()) falls |= s.type == 19;
            }
            GameRun.sleep(10);
        }
        assertTrue(drops > 0 && falls);
        assertEquals(68, Main.getCurrentSlot());     // below the goal: lost
        assertFalse(Main.roundWon);
        GameRun.waitSlot(74, 10000);                 // the free-play result
        assertEquals(Math.max(best, Main.roundTotal), Main.gameBestScores[4]);
        assertFalse(Main.gameCompleted[4]);
    }
}
