import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help topics and pages (57, 59), about (61), how to play and credits (33, 34), controls (39). */
public class HelpTest {
    static void open(int downs, int slot) {
        for (int i = 0; i < downs; i++) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(slot, 10000);
    }

    static void back(int slot) {
        GameRun.press(GameRun.SOFT2);
        GameRun.waitSlot(slot, 5000);
    }

    @Test
    public void pagesTurnWithTheirKeyAndGoBack() {
        GameRun.toMainMenu(null, GameRun.FIRE);
        open(2, 57);                                     // help topics
        open(0, 59);                                     // first topic: a text of several pages
        assertEquals(Main.names[50], TextPaginator.text);
        int pages = 1;
        while (TextPaginator.hasMore && pages < 10) {
            assertEquals(Main.names[14], Main.getLeftSoftKeyLabel());   // "More" on FIRE
            GameRun.press(GameRun.FIRE);
            pages++;
        }
        assertTrue(pages > 1 && TextPaginator.firstLine > 0);
        assertNull(Main.getLeftSoftKeyLabel());             // last page: FIRE has no entry
        GameRun.press(GameRun.FIRE);
        assertEquals(59, Main.getCurrentSlot());
        back(57);
        back(27);

        open(1, 61);                                     // about: text 76 with MIDlet-Version
        assertEquals("1.0", Main.appVersion);
        assertEquals(Main.names[76].replace("{0}", "1.0"), TextPaginator.text);
        back(27);
        open(1, 32);                                     // settings: how to play, credits
        open(3, 33);
        assertEquals(Main.names[66], TextPaginator.text);
        back(32);
        open(1, 34);
        assertEquals(Main.names[67], TextPaginator.text);
        back(32);
        back(27);

        open(2, 72);                                     // free play, first game, in play:
        open(0, 47);                                     // the in-game menu's controls page
        open(0, 66);
        GameRun.press(GameRun.SOFT2);
        GameRun.waitSlot(50, 2000);
        open(3, 39);
        back(50);
    }
}
