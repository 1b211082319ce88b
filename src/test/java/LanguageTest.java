import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language list (slot 2): UP/DOWN move and wrap, Select loads that language's strings. */
public class LanguageTest {
    @Test
    public void listMovesAndSelectLoadsThatLanguage() {
        GameRun.start();
        GameRun.waitSlot(2, 10000);
        Main m = Main.midlet;
        assertEquals(5, m.languageCount);                // act 1 counted en,de,es,fr,it
        assertEquals(0, m.languageIndex);
        GameRun.press(GameRun.UP);                       // wraps to the last: Italiano
        assertEquals(4, m.languageIndex);
        GameRun.press(GameRun.DOWN);                     // wraps to the first
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.DOWN);
        assertEquals(2, m.languageIndex);                // Español
        GameRun.press(GameRun.LEFT);                     // keys with no row do nothing
        GameRun.press('5');
        assertEquals(2, m.languageIndex);
        assertEquals(2, Main.getCurrentSlot());

        GameRun.press(GameRun.FIRE);
        assertEquals("es", m.languageCode);
        GameRun.waitSlot(36, 30000);                     // the sound question, from /es
        assertEquals("\u00bfActivar el sonido?", Main.names[62]);
        assertEquals("es", m.languageCode);
    }
}
