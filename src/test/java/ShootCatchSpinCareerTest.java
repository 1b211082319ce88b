import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The mini-games 3, 4 and 5 as career jobs: drive to the job, play it until its time runs
 * out, and the money it made is paid with the job report. The first day offers only the kinds
 * 0-2 (table 16), so the chosen job is given the kind to play.
 */
public class ShootCatchSpinCareerTest {
    private static void play(int dx) {
        if (dx == 3) ShootingGameTest.aim();
        else if (dx == 4) CatchGameTest.step();
        else SpinnerGameTest.step();
    }

    @Test
    public void eachGameIsPlayedAsAJobAndPaid() {
        GameRun.toMainMenu("src/test/resources/Cheats.jad", GameRun.SOFT2);
        CareerRun.career();
        CareerRun.toMap();
        for (int dx = 3; dx <= 5; dx++) {
            GameRun.press(GameRun.FIRE);             // the scooter's jobs
            GameRun.waitSlot(44, 3000);
            synchronized (Main.lock) {
                Main.jobKinds[Main.selectedJob] = (byte) dx;
            }
            GameRun.press(GameRun.FIRE);             // drive there, holding 5
            GameRun.waitSlot(9, 3000);
            Main.screen.keyPressed('5');
            GameRun.waitSlot(65, 60000);
            Main.screen.keyReleased('5');
            assertEquals(dx, Main.miniGame);
            assertEquals(0, Main.level);             // the first day
            GameRun.waitSlot(47, 10000);
            GameRun.press(GameRun.FIRE);             // 3-2-1, then the job
            GameRun.waitSlot(67, 10000);
            assertTrue(Main.careerMode);
            int money = Main.dayEarnings;
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) play(dx);
            CheatTest.type("*3064#");                // its time runs out
            GameRun.waitSlot(68, 3000);
            assertTrue(Main.roundWon);                // a job always ends done, whatever it made
            GameRun.waitSlot(20, 8000);              // the job report
            assertEquals(money + Main.roundScore, Main.dayEarnings);
            CareerRun.pressUntil(GameRun.FIRE, 43);
        }

        // Mini-game 2 as a job (specials on): a special (type 16) takes a free place and is gone after
        // its time; the place must come free with it, so no more places are taken than units stand.
        for (int n = 0; TextPaginator.text.endsWith(" 0 jobs") && n < 3; n++) GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(44, 3000);
        synchronized (Main.lock) {
            Main.jobKinds[Main.selectedJob] = (byte) 2;
        }
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(9, 3000);
        Main.screen.keyPressed('5');
        GameRun.waitSlot(65, 60000);
        Main.screen.keyReleased('5');
        GameRun.waitSlot(47, 10000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(67, 10000);
        // Checked while the round runs (720 ticks, about 43 s): after it the units are cleared and
        // the places only at the next round's start.
        for (long end = System.currentTimeMillis() + 45000; System.currentTimeMillis() < end; GameRun.sleep(30)) {
            synchronized (Main.lock) {
                if (Main.getCurrentSlot() != 67) break;
                int taken = 0, units = 0;
                for (int i = 0; i < 5; i++) if (Unit.getSlotState(i) != 0) taken++;
                for (Sprite s = Main.firstActiveSprite; s != null; s = s.nextActive()) if (s.type == 10 || s.type == 16) units++;
                assertTrue(taken + " places taken, " + units + " units", taken <= units);
            }
        }
    }
}
