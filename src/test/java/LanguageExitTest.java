import org.junit.Test;

/** Exit on the language list quits the MIDlet at once. */
public class LanguageExitTest {
    @Test
    public void exitOnTheLanguageListQuits() {
        GameRun.start();
        GameRun.waitSlot(2, 10000);
        GameRun.press(GameRun.SOFT2);
        QuitTest.assertQuit();
    }
}
