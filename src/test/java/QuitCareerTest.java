import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Quit in the career (slot 23): No goes back, Yes saves (slot 51) and goes to the main menu. */
public class QuitCareerTest {
    @Test
    public void quitInTheCareerSavesAndGoesToTheMenu() {
        GameRun.toMainMenu(null, GameRun.FIRE);
        HelpTest.open(0, 3);                             // career: new career
        for (int i = 0; i < 30 && Main.getCurrentSlot() != 43; i++) {
            int s = Main.getCurrentSlot();              // intro story: skip; day card, goal: OK
            if (s == 55 || s == 56) GameRun.press(GameRun.SOFT2);
            else if (s == 3 || s == 7 || s == 8) GameRun.press(GameRun.FIRE);
            GameRun.sleep(500);
        }
        GameRun.waitSlot(43, 5000);                      // city map
        GameRun.press(GameRun.SOFT2);                    // Menu
        GameRun.waitSlot(50, 2000);
        HelpTest.open(4, 23);                            // Quit game: career is saved
        HelpTest.back(50);                               // No
        HelpTest.open(0, 23);
        GameRun.press(GameRun.FIRE);                     // Yes
        GameRun.waitSlot(51, 2000);
        GameRun.waitSlot(27, 5000);
        assertEquals(true, Main.careerSaved);
    }
}
