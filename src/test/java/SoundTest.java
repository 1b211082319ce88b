import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    private static void assertVolume(int volume, boolean menuMusicPlays) {
        assertEquals(volume, Main.getSoundVolume());
        assertEquals(menuMusicPlays, ((Player) Main.soundClips[0]).getState() == Player.STARTED);
    }

    @Test
    public void soundPlaysOnlyAtTheVolumeTheOptionsSet() {
        GameRun.toMainMenu(null, GameRun.SOFT2);         // "Enable sound?" no
        assertVolume(0, false);                          // the menu asked for its music: none

        GameRun.press(GameRun.UP);                       // last entry: settings
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(32, 5000);
        assertEquals(24, Main.getSlotKey(Main.getSlotValueForCurrent()));   // volume row
        GameRun.press(GameRun.RIGHT);
        assertVolume(1, true);                           // preview at the new volume
        GameRun.press(GameRun.LEFT);
        assertVolume(0, false);
        GameRun.press(GameRun.LEFT);                     // wraps to the top
        assertVolume(4, true);
        GameRun.press(GameRun.FIRE);                     // select: off
        assertVolume(0, false);
        GameRun.press(GameRun.FIRE);                     // select: on at 3
        assertVolume(3, true);

        GameRun.press(GameRun.SOFT2);                    // back: saved, main menu keeps its music
        GameRun.waitSlot(27, 5000);
        assertVolume(3, true);
    }
}
