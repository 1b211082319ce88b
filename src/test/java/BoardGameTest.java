import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Mini-game 1: fires start in the 4 x 3 windows of a house (cellStates: kind 2
 * glowing, kind 1 burning). The arrow keys move the cursor; the water (waterPos) follows it, and
 * held on a burning window it puts the fire out. A wave of fires all out earns a bonus.
 */
public class BoardGameTest {
    private static int target = -1;

    private static long pos(String name) {
        try {
            Field f = Main.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getLong(Main.midlet);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void hold(int key, int ms) {
        Main.screen.keyPressed(key);
        GameRun.sleep(ms);
        Main.screen.keyReleased(key);
        GameRun.sleep(40);
    }

    /** One move of the cursor towards the nearest burning window (past the water, so it catches up). */
    private static void spray() {
        long water = pos("waterPos"), cursor = pos("cursorPos");
        int wx = Main.fromFixed((int) (water >> 32)), wy = Main.fromFixed((int) water);
        if (target < 0 || Main.cellStates[target] >> 24 != 1) {
            target = -1;
            int best = Integer.MAX_VALUE;
            for (int c = 0; c < 12; c++) {
                int kind = Main.cellStates[c] >> 24;
                int d = Math.abs(25 + 23 * (c & 3) - wx) + Math.abs(13 + 31 * (c >> 2) - wy) + (kind == 1 ? 0 : 1000);
                if (kind != 0 && d < best) { best = d; target = c; }
            }
        }
        if (target < 0) { GameRun.sleep(30); return; }
        int tx = 25 + 23 * (target & 3), ty = 13 + 31 * (target >> 2);
        tx = Math.max(0, Math.min(127, 3 * tx - 2 * wx));
        ty = Math.max(0, Math.min(103, 3 * ty - 2 * wy));
        int dx = tx - Main.fromFixed((int) (cursor >> 32)), dy = ty - Main.fromFixed((int) cursor);
        if (Math.abs(dx) > 2) hold(dx < 0 ? GameRun.LEFT : GameRun.RIGHT, Math.min(200, 11 * Math.abs(dx)));
        else if (Math.abs(dy) > 2) hold(dy < 0 ? GameRun.UP : GameRun.DOWN, Math.min(200, 11 * Math.abs(dy)));
        else GameRun.sleep(30);
    }

    @Test
    public void puttingOutFiresWinsTheLevelWithTable9PointsThenTheNextLevelIsLost() {
        FreePlayTest.toCard(1);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(67, 10000);
        int goal = Main.dataTables[11][0] * 45 / 50 * 50;
        assertEquals(goal, Main.targetScore);             // table 11 row 0 x 45, down to 50
        int[] t9 = new int[4];
        for (int i = 0; i < 4; i++) t9[i] = 5 * Main.dataTables[9][Main.rowStride[9] + i];
        int wave = Main.dataTables[11][1];
        ScoreWatch w = ScoreWatch.play(BoardGameTest::spray);
        assertEquals(70, Main.getCurrentSlot());
        assertEquals(1, Main.level);
        assertTrue(w.points.contains(t9[0]));        // a fire put out
        // out, wave all out (bonus per fire), person soaked or reached, window burnt out
        int sum = w.sumOf(t9[0], t9[1] * wave, -t9[2], -t9[3]);
        assertEquals(sum, Main.roundTotal);
        assertTrue(sum >= goal);

        GameRun.waitSlot(69, 10000);
        GameRun.waitSlot(67, 5000);
        assertEquals(Main.dataTables[11][Main.rowStride[11]] * 45 / 50 * 50, Main.targetScore);
        GameRun.waitSlot(68, 25000);                 // no water: fires burn out, time runs out
        assertFalse(Main.roundWon);
        GameRun.waitSlot(74, 10000);
        assertEquals(Main.roundTotal, Main.gameBestScores[1]);
        assertFalse(Main.gameCompleted[1]);
    }
}
