import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mini-game 3 (drawn by renderShooting): targets pop up in a 4 x 3 grid of
 * windows (cellStates: bits 0-2 type, bit 3 hit, bits 4-11 age). The player moves the sight
 * over the grid with the arrow keys and shoots with FIRE. Types 1 and 2 pay, type 3 costs when
 * hit, and a type 2 left standing shoots back.
 */
public class ShootingGameTest {
    /** The risen, unhit target of type 1 or 2 nearest to the sight, or -1. */
    private static int target() {
        int best = -1, dist = 99;
        for (int slot = 0; slot < 12; slot++) {
            int s = Main.cellStates[slot], type = s & 7, age = (s & 0xff0) >> 4;
            if ((s & 8) != 0 || (type != 1 && type != 2) || age < 1 || age > (type == 1 ? 24 : 40)) continue;
            int d = Math.abs((slot & 3) - Main.sightColumn) + Math.abs((slot >> 2) - Main.sightRow);
            if (d < dist) { dist = d; best = slot; }
        }
        return best;
    }

    /** One step of play: move the sight towards the nearest target, fire once the aim is on it. */
    static void aim() {
        int slot, key = 0;
        synchronized (Main.lock) {
            slot = target();
            if (slot >= 0) {
                if ((slot & 3) != Main.sightColumn) key = (slot & 3) < Main.sightColumn ? GameRun.LEFT : GameRun.RIGHT;
                else if ((slot >> 2) != Main.sightRow) key = (slot >> 2) < Main.sightRow ? GameRun.UP : GameRun.DOWN;
                else if (Main.findCellAt(Main.sightX, Main.sightY) == slot && Main.slotTop(slot) < Main.sightY - 2)
                    key = GameRun.FIRE;
            }
        }
        if (key != 0) GameRun.tap(key);
        else GameRun.sleep(20);
    }

    @Test
    public void shootingTargetsWinsTheLevelThenStandingTargetsShootBackAndTheLevelIsLost() {
        FreePlayTest.toCard(3);
        GameRun.press(GameRun.FIRE);                 // level 1 and its goal, then the round
        GameRun.waitSlot(67, 10000);
        assertEquals(250, Main.targetScore);              // table 14 row 0: 6 x 45, down to 50
        assertEquals(320, Main.timeLimit);
        assertEquals(48, Main.type1Interval);        // table 14 row 0 columns 1-3, x 1.6
        int hit = 5 * Main.dataTables[9][Main.rowStride[9] * 4];
        int lateHit = 5 * Main.dataTables[9][Main.rowStride[9] * 4 + 1];
        int wrong = -5 * Main.dataTables[9][Main.rowStride[9] * 4 + 2];
        int shotAt = -5 * Main.dataTables[9][Main.rowStride[9] * 4 + 3];

        int best = Main.gameBestScores[3];
        for (int i = 0; i < 6; i++) GameRun.tap(GameRun.LEFT);   // the sight stays inside the grid
        for (int i = 0; i < 5; i++) GameRun.tap(GameRun.UP);
        assertEquals(0, Main.sightColumn);
        assertEquals(0, Main.sightRow);
        ScoreWatch w = ScoreWatch.play(ShootingGameTest::aim);
        assertEquals(70, Main.getCurrentSlot());     // time up, goal reached: level won
        assertTrue(Main.roundTotal >= 250);
        assertTrue(w.points.contains(hit));
        w.sumOf(hit, lateHit, wrong, shotAt);

        GameRun.waitSlot(69, 10000);                 // level 2 and its goal
        GameRun.waitSlot(67, 5000);
        assertEquals(Main.computeTimeLimit(), Main.timeLimit);
        // No shot at all: each type 2 target fires once it has stood attackDelay ticks.
        int before = 0, shots = 0;
        while (Main.getCurrentSlot() == 67) {
            synchronized (Main.lock) {
                if (Main.roundScore != before) {
                    assertEquals(shotAt, Main.roundScore - before);
                    boolean standing = false;
                    for (int slot = 0; slot < 12; slot++)
                        standing |= (Main.cellStates[slot] & 15) == 2 && (Main.cellStates[slot] & 0xff0) >> 4 >= Main.attackDelay;
                    assertTrue(standing);
                    before = Main.roundScore;
                    shots++;
                }
            }
            GameRun.sleep(10);
        }
        assertTrue(shots > 0);
        assertEquals(68, Main.getCurrentSlot());     // below the goal: lost
        assertFalse(Main.roundWon);
        GameRun.waitSlot(74, 10000);                 // the free-play result
        assertEquals(Math.max(best, Main.roundTotal), Main.gameBestScores[3]);   // both levels' total
        assertFalse(Main.gameCompleted[3]);
    }
}
