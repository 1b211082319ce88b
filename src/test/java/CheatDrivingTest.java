import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat codes of the driving screen (slot 9), with Enable-Cheats: true. */
public class CheatDrivingTest {
    @Test
    public void itemBoostAndDayEndCodes() {
        GameRun.toMainMenu("src/test/resources/Cheats.jad", GameRun.SOFT2);
        // Career, New career; skip the stories (right soft key); the day's goal (slot 8), the city
        // map (43), the jobs of the vehicle (44), drive (9).
        boolean tried = false;
        for (long end = System.currentTimeMillis() + 30000; Main.getCurrentSlot() != 9; GameRun.sleep(500)) {
            int slot = Main.getCurrentSlot();
            if (System.currentTimeMillis() > end) throw new AssertionError("stuck in slot " + slot);
            if (slot == 8 && !tried) {
                CheatTest.type("*3329#");     // ends the day only on the driving screen
                assertEquals(8, Main.getCurrentSlot());
                tried = true;
            }
            if (slot == 44) CareerRun.farthestJob();   // the codes' 2s and 5s drive: no arriving meanwhile
            if (slot == 55 || slot == 56) GameRun.press(GameRun.SOFT2);
            else if (slot == 27 || slot == 3 || slot == 7 || slot == 8 || slot == 43 || slot == 44) GameRun.press(GameRun.FIRE);
        }
        assertTrue(tried);

        int type = Main.playerVehicle.type;
        CheatTest.type("*2425#");
        assertEquals((type + 1) % 3, Main.playerVehicle.type);
        CheatTest.type("*2633#");
        CheatTest.type("*2633#");
        assertEquals((type + 2) % 3, Main.playerVehicle.type);
        assertTrue(Main.boostCount < 5);
        CheatTest.type("*7278#");
        assertEquals(5, Main.boostCount);
        CheatTest.type("*3329#");
        GameRun.waitSlot(13, 5000);            // "Time up!"
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(14, 2000);            // day result
    }
}
