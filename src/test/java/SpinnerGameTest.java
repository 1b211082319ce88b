import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mini-game 5 (Main and Unit): the spinner (Unit type 17, Main.spinner) runs in the
 * direction of the last arrow key. Marks (type 20) come in at the right; the spinner takes one
 * and brings it to a guard (type 18) at the left whose bit is in table 12 column 2. Cars
 * (type 11) drive up and down 4 lanes in between and catch the spinner, which then starts again
 * at the right.
 */
public class SpinnerGameTest {
    private static final int LOOK = 12;

    private static int px(long pos) { return Main.fromFixed((int) (pos >> 32) - Main.boardOriginX); }
    private static int py(long pos) { return Main.fromFixed((int) pos - Main.boardOriginY); }

    /**
     * The first tick within LOOK ticks at which the spinner, running from (x, y) by (vx, vy)
     * pixels a tick and stopping at the edges, meets a car; LOOK + 1 if none.
     */
    private static int meets(double x, double y, double vx, double vy) {
        for (int t = 0; t <= LOOK; t++) {
            for (Sprite s = Main.firstActiveSprite; s != null; s = s.nextActive()) {
                if (s.type != 11) continue;
                double cy = py(s.position) + t * (int) s.velocity / 4096.0;
                if (Math.abs(x - px(s.position)) < 14.5 && Math.abs(y - cy) < 19) return t;
            }
            if (x + vx >= 27 && x + vx <= 128 && y + vy >= 0 && y + vy <= 104) { x += vx; y += vy; }
        }
        return LOOK + 1;
    }

    /** One step of play: the safe direction that comes nearest the next mark, or a guard with one. */
    static void step() {
        int key = 0;
        synchronized (Main.lock) {
            Unit u = Main.midlet.spinner;
            int x = px(u.position), y = py(u.position), tx = -1, ty = 0, d = Integer.MAX_VALUE;
            for (Sprite s = Main.firstActiveSprite; s != null; s = s.nextActive()) {
                boolean mark = s.type == 20 && !u.engaged;
                boolean guard = s.type == 18 && u.engaged && (((Unit) s).variant & Unit.guardMask) != 0;
                int sx = guard ? 28 : px(s.position), sy = py(s.position);
                if ((mark || guard) && Math.abs(sx - x) + Math.abs(sy - y) < d) {
                    d = Math.abs(sx - x) + Math.abs(sy - y);
                    tx = sx;
                    ty = sy;
                }
            }
            if (u.size == 2 || tx < 0) { tx = 122; ty = 48; }    // the start
            int[] keys = {GameRun.LEFT, GameRun.RIGHT, GameRun.UP, GameRun.DOWN};
            double v = 10922 / 4096.0, best = Double.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                double vx = k == 0 ? -v : k == 1 ? v : 0, vy = k == 2 ? -v : k == 3 ? v : 0;
                double nx = Math.max(27, Math.min(128, x + 4 * vx)), ny = Math.max(0, Math.min(104, y + 4 * vy));
                double cost = Math.abs(nx - tx) + Math.abs(ny - ty) + 1000 * (LOOK + 1 - meets(x, y, vx, vy));
                if (cost < best) { best = cost; key = keys[k]; }
            }
            int vx = (int) (u.velocity >> 32), vy = (int) u.velocity;
            if (u.size == 2 || u.size == 1 && key == (vx < 0 ? GameRun.LEFT : vx > 0 ? GameRun.RIGHT : vy < 0 ? GameRun.UP : GameRun.DOWN))
                key = 0;
        }
        if (key != 0) GameRun.tap(key);
        else GameRun.sleep(20);
    }

    @Test
    public void deliveringMarksWinsTheLevelThenTheCarsCatchTheSpinnerAndTheLevelIsLost() {
        FreePlayTest.toCard(5);
        GameRun.press(GameRun.FIRE);                 // level 1 and its goal, then the round
        GameRun.waitSlot(67, 10000);
        assertEquals(250, Main.targetScore);              // table 12 row 0: 6 x 45, down to 50
        assertEquals(7, Unit.guardMask);                  // table 12 row 0 column 2: all three guards
        int take = 5 * Main.dataTables[9][Main.rowStride[9] * 2];
        int deliver = 5 * Main.dataTables[9][Main.rowStride[9] * 2 + 1];   // + 2 x level
        int caughtWithMark = -5 * Main.dataTables[9][Main.rowStride[9] * 2 + 2];
        int caught = -5 * Main.dataTables[9][Main.rowStride[9] * 2 + 3];
        int best = Main.gameBestScores[5];
        ScoreWatch w = ScoreWatch.play(SpinnerGameTest::step);
        assertEquals(70, Main.getCurrentSlot());     // time up, goal reached: level won
        assertTrue(Main.roundTotal >= 250);
        assertTrue(w.points.toString(), w.points.contains(take) && w.points.contains(deliver));
        w.sumOf(take, deliver, caughtWithMark, caught);

        GameRun.waitSlot(69, 10000);                 // level 2 and its goal
        GameRun.waitSlot(67, 5000);
        // Straight into the lanes: each catch costs, then the spinner starts again at the right.
        Unit u = Main.midlet.spinner;
        ScoreWatch lost = new ScoreWatch();
        while (Main.getCurrentSlot() == 67) {
            boolean idle;
            synchronized (Main.lock) {
                idle = u.size == 0 && Main.tick > 20;
                if (idle) assertEquals(122, px(u.position));
            }
            lost.poll();
            if (idle) GameRun.tap(GameRun.LEFT);
            else GameRun.sleep(10);
        }
        lost.poll();
        assertTrue(lost.points.toString(), lost.points.contains(caught) || lost.points.contains(caughtWithMark));
        lost.sumOf(caught, caughtWithMark, take, deliver + 10 * Main.level);   // or a mark in the way
        assertEquals(68, Main.getCurrentSlot());     // below the goal: lost
        assertFalse(Main.roundWon);
        GameRun.waitSlot(74, 10000);                 // the free-play result
        assertEquals(Math.max(best, Main.roundTotal), Main.gameBestScores[5]);
        assertFalse(Main.gameCompleted[5]);
    }
}
