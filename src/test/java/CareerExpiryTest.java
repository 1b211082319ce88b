import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs that wait too long expire and cost money; when it is the chosen one, the drive ends. */
public class CareerExpiryTest {
    @Test
    public void waitingJobsExpireAndCostMoney() {
        CareerRun.toMainMenu();
        CareerRun.career();
        CareerRun.toMap();
        CareerRun.driveFirstJob();

        // A job's wait grows by one each tick of the drive; at 2560 it expires. Another job than
        // the chosen one: 450..750 $ lost, "Job expired!" shown, and a new job fills its place.
        int chosen = Main.getActiveJob(), other = chosen == 0 ? 1 : 0;
        final int before = Main.dayEarnings;
        Main.jobAges[other] = 2559;
        GameRun.waitFor(new GameRun.Cond() { public boolean ok() { return Main.dayEarnings != before; } }, 1000);
        int lost = before - Main.dayEarnings;
        assertTrue(lost >= 450 && lost <= 750 && lost % 50 == 0);
        assertEquals(Main.names[118], Main.labelText[0]);
        assertTrue(Main.labelText[1].startsWith("New scooter job: "));
        assertEquals(3, Main.jobCount);
        assertEquals(9, Main.getCurrentSlot());

        // The chosen job expires (key 39): the car stops, the messages still on show run out (no new
        // one starts), the vehicle panel slides in with "Job expired!", then the map.
        chosen = Main.getActiveJob();
        int money = Main.dayEarnings;
        CareerRun.trail();
        Main.jobAges[chosen] = 2559;
        GameRun.waitSlot(11, 10000);
        assertEquals("[9, 10, 11]", CareerRun.trail());
        assertEquals(Main.names[118], TextPaginator.text);
        lost = money - Main.dayEarnings;
        assertTrue(lost >= 450 && lost <= 750);
        assertEquals(0, Sprite2.player.speed);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(43, 3000);
        assertEquals(3, Main.jobCount);
    }
}
