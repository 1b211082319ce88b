import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The city map (vehicles, jobs, distances), the drive to the chosen job, the job's start and report. */
public class CareerDriveTest {
    private static int distance(int job) {
        int cell = Main.jobCells[job], x = Main.jobCellX[0][cell], y = Main.jobCellY[0][cell];
        return 35 * (Math.abs(x - Main.vehicleStartX[0]) + Math.abs(y - Main.vehicleStartY[0]));
    }

    @Test
    public void chooseAJobAndDriveThere() {
        CareerRun.toMainMenu();
        CareerRun.career();
        CareerRun.toMap();

        // LEFT/RIGHT pick the vehicle; the truck has no job yet, so it cannot be chosen.
        assertEquals("Scooter: 3 jobs", TextPaginator.text);
        GameRun.press(GameRun.RIGHT);
        assertEquals("Truck: 0 jobs", TextPaginator.text);
        GameRun.press(GameRun.FIRE);
        GameRun.sleep(300);
        assertEquals(43, Main.getCurrentSlot());
        GameRun.press(GameRun.LEFT);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(44, 3000);

        // LEFT/RIGHT pick the job; the caption gives its distance from the scooter's base.
        int first = Main.selectedJob;
        assertEquals("Scooter job: " + distance(first) + " m", TextPaginator.text);
        GameRun.press(GameRun.RIGHT);
        int job = Main.selectedJob;
        assertNotEquals(first, job);
        assertEquals("Scooter job: " + distance(job) + " m", TextPaginator.text);
        CareerRun.farthestJob();                           // the longest road has the most cars
        job = Main.selectedJob;
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(9, 3000);
        CareerRun.trail();
        assertEquals(job, Main.getActiveJob());
        assertEquals(distance(job), Main.getScaledDistance());

        // UP (or 5) accelerates, DOWN brakes, * spends one of the three boosts.
        Main.screen.keyPressed(GameRun.UP);
        GameRun.sleep(800);
        Main.screen.keyReleased(GameRun.UP);
        int speed = Sprite2.player.speed;
        assertTrue(speed > 0);
        GameRun.press(GameRun.DOWN);
        assertTrue(Sprite2.player.speed < speed);
        GameRun.press('*');
        assertEquals(2, Main.boostCount);

        // LEFT/RIGHT steer across the road (x grows to the left).
        int x = Sprite2.player.x;
        GameRun.press(GameRun.RIGHT);
        assertTrue(Sprite2.player.x < x);
        x = Sprite2.player.x;
        GameRun.press(GameRun.LEFT);
        GameRun.press(GameRun.LEFT);
        assertTrue(Sprite2.player.x > x);

        // Driving into a car costs $10: put the car in the next car's lane ahead.
        final Sprite2 car;
        synchronized (Main.lock) {
            Sprite2 s = Sprite2.player.next;
            while (s.kind != 2) s = s.next;
            car = s;
            Sprite2.player.x = car.x;
            Sprite2.scrollX = car.x << 8;              // the steering keeps the car at scrollX
        }
        int cash = Main.dayEarnings;
        Main.screen.keyPressed(GameRun.UP);
        GameRun.waitFor(new GameRun.Cond() { public boolean ok() { return car.hit; } }, 10000);
        int lost = cash - Main.dayEarnings;                  // read at once: the car bounces back into others
        Main.screen.keyReleased(GameRun.UP);
        assertEquals(10, lost);

        // Holding 5 drives to the job; arriving (key 40) loads that job's mini-game and shows its card.
        Main.screen.keyPressed('5');
        GameRun.waitSlot(65, 60000);
        Main.screen.keyReleased('5');
        assertEquals(0, Main.getScaledTargetDistance());
        assertEquals(job, Main.currentJob);
        assertEquals(Main.jobKinds[job], Main.miniGame);
        GameRun.waitSlot(47, 10000);
        assertEquals("[9, 65, 47]", CareerRun.trail());

        // Giving the job up (Quit, Yes) ends it: the job report, then the map without that job.
        int money = Main.dayEarnings;
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(66, 5000);
        GameRun.press(GameRun.SOFT1);
        GameRun.waitSlot(48, 3000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(20, 5000);
        assertTrue(Main.roundScore <= -450 && Main.roundScore >= -750);   // as if it had expired
        assertEquals(money + Main.roundScore, Main.dayEarnings);
        assertTrue(TextPaginator.text, TextPaginator.text.contains("|Earned: -$" + -Main.roundScore + "|"));
        CareerRun.pressUntil(GameRun.FIRE, 43);
        assertEquals("[47, 66, 48, 20, 43]", CareerRun.trail());
        assertEquals(3, Main.jobCount);                   // a new job took its place

        // Reversing past the start of the route (key 46): the car stops, the vehicle panel, the map.
        CareerRun.driveFirstJob();
        Main.screen.keyPressed(GameRun.DOWN);
        GameRun.waitSlot(46, 10000);
        Main.screen.keyReleased(GameRun.DOWN);
        assertEquals("[43, 44, 9, 45, 46]", CareerRun.trail());
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(43, 3000);
    }
}
