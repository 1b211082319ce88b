import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheat codes (keys * digits #) with the application property Enable-Cheats: true. */
public class CheatTest {
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) GameRun.press(keys.charAt(i));
    }


    @Test
    public void moneyCodeAndRoundTimeCode() {
        GameRun.toMainMenu("src/test/resources/Cheats.jad", GameRun.SOFT2);
        int money = Main.dayEarnings;
        type("*2274#");
        assertEquals(money + 10000, Main.dayEarnings);

        // Free play, first mini-game: its card (47), the count-in (66), the round (67).
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(72, 5000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(47, 10000);
        type("*3064#");                       // no round yet: nothing happens
        assertEquals(47, Main.getCurrentSlot());
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(67, 10000);
        assertTrue(Main.timeLeft > 10);
        type("*3064#");                       // the round's time runs out at once
        GameRun.waitSlot(68, 2000);
    }
}
