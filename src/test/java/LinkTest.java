import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With GameLinkEnabled: true the main menu lists the link entry, labelled GameLinkName-<lang>. */
public class LinkTest {
    @Test
    public void linkEntryIsListedWithItsDecodedLabel() {
        GameRun.toMainMenu("src/test/resources/Link.jad", GameRun.FIRE);
        assertEquals(6, Main.getSlotTotal());
        assertEquals(34, Main.getSlotKey(5));
        assertEquals(Main.names[37], Main.getSlotName(5));   // drawn as linkUrl
        assertEquals("Our games \u00e0 la carte", Main.linkUrl);
        GameRun.press(GameRun.UP);                       // select it: it opens nothing
        GameRun.press(GameRun.FIRE);
        assertEquals(27, Main.getCurrentSlot());
        assertEquals(5, Main.getSlotValueForCurrent());
    }
}
