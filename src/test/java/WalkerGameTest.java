import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mini-game 2 (Main and Unit): guests (Unit type 10) come to 5 places at the counter and lose
 * patience (their charge drains); the walker (type 9) steps along the places with LEFT/RIGHT, and
 * each FIRE at a waiting guest adds to the charge until it is full (served) or empty (left).
 */
public class WalkerGameTest {
    /** One step: serve the guest at the walker's place, or walk towards the nearest waiting one. */
    private static void serve() {
        int place = -1, best = Integer.MIN_VALUE;
        synchronized (Main.lock) {
            for (Sprite s = Main.firstActiveSprite; s != null; s = s.nextActive()) {
                if (s.type != 10 || (s.size != 2 && s.size != 3)) continue;    // arrived, waiting
                int p = Math.round((Main.fromFixed((int) (s.position >> 32)) - 48 - 49.5f) / 17);
                int score = (s.size == 3 ? 1000 : 0) - 10 * Math.abs(p - Unit.playerCell);
                if (score > best) { best = score; place = p; }
            }
        }
        if (place < 0) GameRun.sleep(30);
        else if (place == Unit.playerCell) GameRun.tap(GameRun.FIRE);
        else GameRun.tap(place < Unit.playerCell ? GameRun.LEFT : GameRun.RIGHT);
    }

    @Test
    public void servingGuestsWinsTheLevelWithTable9PointsThenTheNextLevelIsLost() {
        FreePlayTest.toCard(2);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(67, 10000);
        assertEquals(250, Main.targetScore);              // table 13 row 0: 6 x 45, down to 50
        assertEquals(3, Unit.playerCell);                  // the walker starts at the fourth place
        for (int i = 0; i < 5; i++) GameRun.tap(GameRun.RIGHT);
        assertEquals(4, Unit.playerCell);                  // and stops at the last one
        int served = 5 * Main.dataTables[9][Main.rowStride[9] * 3];
        int left = -5 * Main.dataTables[9][Main.rowStride[9] * 3 + 2];
        ScoreWatch w = ScoreWatch.play(WalkerGameTest::serve);
        assertEquals(70, Main.getCurrentSlot());
        assertEquals(1, Main.level);
        assertTrue(w.points.contains(served));
        int sum = w.sumOf(served, left);
        assertEquals(sum, Main.roundTotal);
        assertTrue(sum >= 250);

        GameRun.waitSlot(69, 10000);
        GameRun.waitSlot(67, 5000);
        assertEquals(300, Main.targetScore);
        GameRun.waitSlot(68, 25000);                 // nobody served: guests leave, time runs out
        assertFalse(Main.roundWon);
        assertTrue(Main.roundScore < 0);
        GameRun.waitSlot(74, 10000);
        assertEquals(Main.roundTotal, Main.gameBestScores[2]);
        assertFalse(Main.gameCompleted[2]);
    }
}
