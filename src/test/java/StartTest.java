/*
 * Starts the game, takes the first entry of the language list, answers the sound question with
 * FIRE, and checks that the main menu comes up in English.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void languageListThenLoadingReachesMainMenu() {
        GameRun.start();
        GameRun.waitSlot(2, 10000);
        GameRun.press(GameRun.FIRE);                     // English
        GameRun.waitSlot(36, 30000);                     // first start: "Enable sound?"
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(27, 5000);
        assertEquals("en", Main.midlet.languageCode);
    }
}
