import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mini-game 0 (Main and Unit): cars drive up and down 4 lanes, people (Unit types 13-15)
 * cross from right to left; the guard (the collector, type 12) moves over 2 rows of 4 cells and
 * stops the cars of its lane: in the top row those coming down, in the bottom row those coming up.
 */
public class CollectorGameTest {
    /** One move of the guard towards the cell the next car comes through. */
    private static void guard() {
        int want = -1, nearest = Integer.MAX_VALUE;
        synchronized (Main.lock) {
            for (Sprite s = Main.firstActiveSprite; s != null; s = s.nextActive()) {
                if (s.type != 11) continue;
                int x = Main.fromFixed((int) (s.position >> 32)) - 48, y = Main.fromFixed((int) s.position) - 48;
                int vy = (int) s.velocity, lane = (x - 18) / 23;
                if (lane < 0 || lane > 3 || Math.abs(vy) > 7000) continue;     // a stopped car flies off
                if (vy > 0 && y < 26 && 26 - y < nearest) { nearest = 26 - y; want = lane; }
                if (vy < 0 && y > 70 && y - 70 < nearest) { nearest = y - 70; want = lane + 4; }
            }
        }
        int rank = Unit.playerCell;
        if (want < 0 || want == rank) GameRun.sleep(30);
        else if ((want & 3) != (rank & 3)) GameRun.tap((want & 3) < (rank & 3) ? GameRun.LEFT : GameRun.RIGHT);
        else GameRun.tap(want < 4 ? GameRun.UP : GameRun.DOWN);
    }

    @Test
    public void stoppingCarsWinsTheLevelWithTable9PointsThenTheNextLevelIsLost() {
        FreePlayTest.toCard(0);
        GameRun.press(GameRun.FIRE);                 // count-in, then the round
        GameRun.waitSlot(67, 10000);
        assertEquals(250, Main.targetScore);              // table 15 row 0: 6 x 45, down to 50
        assertEquals(320, Main.timeLimit);
        int person = 5 * Main.dataTables[9][Main.rowStride[9] * 5];
        int car = 5 * Main.dataTables[9][Main.rowStride[9] * 5 + 1];
        int hit = -5 * Main.dataTables[9][Main.rowStride[9] * 5 + 2];
        ScoreWatch w = ScoreWatch.play(CollectorGameTest::guard);
        assertEquals(70, Main.getCurrentSlot());     // time up, goal reached: level won
        assertEquals(1, Main.level);
        assertTrue(w.points.contains(car));
        int sum = w.sumOf(person, car, hit);
        assertEquals(sum, Main.roundTotal);
        assertTrue(sum >= 250);

        GameRun.waitSlot(69, 10000);                 // level 2 and its goal
        GameRun.waitSlot(67, 5000);
        assertEquals(300, Main.targetScore);
        synchronized (Main.lock) {                   // a person walking out past the grid's 20 columns
            Unit.spawnAtRandomPosition(Main.midlet, 13);
            Sprite p = Main.firstActiveSprite;
            while (p.type != 13) p = p.nextActive();
            int row = (int) p.position / 49152;
            p.updatePosition((long) (20 * 49152) << 32 | p.position & 0xffffffffL);
            assertNotSame(p, Main.cellOccupant(0, row + 1));   // is in no cell, not in the next row's first
            p.removeFromWorld();                     // and leaves none
        }
        CheatTest.type("*3064#");                    // its time runs out below the goal
        GameRun.waitSlot(68, 3000);
        assertFalse(Main.roundWon);
        GameRun.waitSlot(74, 10000);
        assertEquals(Main.roundTotal, Main.gameBestScores[0]);
        assertFalse(Main.gameCompleted[0]);
    }
}
