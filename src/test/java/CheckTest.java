import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Without Enable-Cheats the codes do nothing; the text-fit check *787# works all the same. */
public class CheckTest {
    /** Colour of the status bar drawStatus paints over the frame (top half, right edge). */
    static int barColour() {
        Image img = Image.createImage(128, 128);
        Main.renderFrame(img.getGraphics(), 128, 128);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 127, 40, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void codesNeedEnableCheats() {
        GameRun.toMainMenu("src/main/jad/Main.jad", GameRun.SOFT2);
        int money = Main.dayEarnings;
        CheatTest.type("*2274#");
        assertEquals(money, Main.dayEarnings);
    }

    @Test
    public void textFitCheck() {
        GameRun.toMainMenu("src/main/jad/Main.jad", GameRun.SOFT2);
        CheatTest.type("*787#");              // every listed text fits: green bar
        assertEquals("", Main.checkResult);
        assertEquals(0x00FF00, barColour());
        CheatTest.type("*787#");              // again: the bar goes away
        assertEquals(null, Main.checkResult);

        String label = Main.names[3], page = Main.names[50], page2 = Main.names[51];
        Main.names[3] = "A soft-key label far too wide";      // one line, 60 px
        Main.names[50] = "Anunbreakablewordwiderthanthewholeline"; // wrapped, 120 px
        try {
            CheatTest.type("*787#");
            assertEquals("3, 50", Main.checkResult);
            assertEquals(0xFF0000, barColour());

            Main.names[3] = label;
            // a run of spaces ends the first line, the next one starts with "go"
            Main.names[50] = "Wait                                                  go";
            // an indented first line: its 113 px word fits in 120 px only without the indent
            Main.names[51] = "{i}Wordsthatneedtheroom of a line";
            CheatTest.type("*787#");              // the red bar goes away
            CheatTest.type("*787#");
            assertEquals("51", Main.checkResult);
        } finally {
            Main.names[3] = label;
            Main.names[50] = page;
            Main.names[51] = page2;
        }
    }
}
