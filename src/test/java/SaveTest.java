import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and restoring: "gamedata" (settings, free-play bests, best career) and "emmagf" (the
 * career in progress). One MIDlet run per JVM, so a "next run" is the in-memory state wiped by the
 * game's own reset (resetAll) and read back through the game's own load path: loadRecord at
 * start, Career/Continue for the career. The methods run in name order on one run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static byte[] record(String name) {
        try {
            RecordStore s = RecordStore.openRecordStore(name, false);
            byte[] b = s.getRecord(1);
            s.closeRecordStore();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /** What a fresh start has before it reads "gamedata": the reset state, nothing of the last run. */
    static void nextRun() {
        Main.midlet.resetAll();
        Main.setSoundVolume(1);
        Main.cruiseControl = true;
        for (int i = 0; i < 5; i++) Main.jobCells[i] = Main.jobKinds[i] = 9;
        Main.loadRecord("gamedata");
    }

    /** Selects list entry n of the current screen (the list keeps its last position). */
    static void menu(int n) {
        for (int i = 0; i < 10 && Main.getSlotValueForCurrent() != n; i++) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
    }

    @Test
    public void a_missingRecordsStartFromTheResetState() {
        GameRun.toMainMenu("src/test/resources/Cheats.jad", GameRun.SOFT2);
        assertEquals(null, record("gamedata"));
        // resetState(true): no bests, no best career, cruise on, no saved career, and the volume of
        // the sound question's answer (No).
        assertEquals(Integer.MIN_VALUE, Main.gameBestScores[0]);
        assertEquals(Integer.MIN_VALUE, Main.bestWeekEarnings[6]);
        assertTrue(Main.cruiseControl);
        assertFalse(Main.careerSaved);
        assertEquals(0, Main.getSoundVolume());
        // No "emmagf": the career is reset (resetProgress).
        Main.currentDay = 3;
        Main.dayEarnings = 500;
        Main.weekEarnings[0] = 700;
        Main.loadRecord("emmagf");
        assertEquals(0, Main.currentDay);
        assertEquals(0, Main.dayEarnings);
        assertEquals(0, Main.weekEarnings[0]);
    }

    @Test
    public void b_settingsAndFreePlayBestsAreReadBack() {
        menu(4);                                      // Settings
        GameRun.waitSlot(32, 5000);
        GameRun.press(GameRun.LEFT);                  // volume 0 -> 4
        menu(1);                                      // cruise control off
        GameRun.press(GameRun.SOFT2);                 // back: saving (49), main menu
        GameRun.waitSlot(27, 5000);
        assertEquals(65, record("gamedata").length);  // 5 + 2 + 6 x 5 + 7 x 4 bytes

        menu(1);                                      // Free play, first mini-game
        GameRun.waitSlot(72, 5000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(47, 10000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(67, 10000);
        GameRun.sleep(2000);
        CheatTest.type("*3064#");                     // the round's time runs out
        GameRun.waitSlot(74, 15000);
        int best = Main.gameBestScores[0];
        GameRun.press(GameRun.SOFT2);
        GameRun.waitSlot(72, 5000);
        GameRun.press(GameRun.SOFT2);                 // back: saving (49), main menu
        GameRun.waitSlot(49, 5000);
        GameRun.waitSlot(27, 5000);
        byte[] saved = record("gamedata");

        nextRun();
        assertEquals(4, Main.getSoundVolume());
        assertFalse(Main.cruiseControl);
        assertEquals(best, Main.gameBestScores[0]);
        byte[] now = new byte[saved.length];
        Main.saveState(now, 0);
        assertArrayEquals(saved, now);

        // The free-play card shows the best score read back.
        menu(1);
        GameRun.waitSlot(72, 5000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(47, 10000);
        assertEquals(Main.formatScore(best), Main.midlet.getLabelForState().substring(12));
        GameRun.press(GameRun.SOFT2);
        GameRun.waitSlot(72, 5000);
        GameRun.press(GameRun.SOFT2);
        GameRun.waitSlot(27, 5000);
    }

    @Test
    public void c_careerInProgressIsReadBack() {
        menu(0);                                      // Career, New career (the only entry)
        GameRun.waitSlot(3, 5000);
        menu(0);
        // Day 0: story, goal, map, drive; with money from the cheat the day ends with its goal met.
        while (Main.getCurrentSlot() != 18) drive(true);
        menu(0);                                      // Continue: day 1
        while (Main.getCurrentSlot() != 9) drive(false);
        GameRun.sleep(1500);
        CheatTest.type("*2274#");
        GameRun.press(GameRun.SOFT2);                 // in-game menu, quit, yes: saving (51)
        GameRun.waitSlot(50, 5000);
        menu(4);
        GameRun.waitSlot(23, 5000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(27, 10000);
        byte[] saved = record("emmagf");
        assertEquals(78, saved.length);               // 1 + 3 x 4 + 7 x 4 + 5 + 32 bytes
        assertEquals(1, saved[0]);                    // day 1

        nextRun();
        assertEquals(0, Main.currentDay);
        assertTrue(Main.careerSaved);
        menu(0);                                      // Career, Continue
        GameRun.waitSlot(3, 5000);
        menu(0);
        GameRun.waitSlot(43, 10000);
        byte[] now = new byte[saved.length];
        Main.writeProgress(now, 0);
        assertArrayEquals(saved, now);
        assertEquals(1, Main.currentDay);
        assertTrue(Main.dayEarnings >= 10000 - 100);       // money of the cheat, less a crash or two
        assertTrue(Main.weekEarnings[0] >= 10000);

        // The records screen (Settings, Records) shows this career's days.
        GameRun.press(GameRun.SOFT2);
        GameRun.waitSlot(50, 5000);
        menu(4);
        GameRun.waitSlot(23, 5000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(27, 10000);
        menu(4);
        GameRun.waitSlot(32, 5000);
        menu(2);
        GameRun.waitSlot(15, 5000);
        assertTrue(Main.midlet.getLabelForState().indexOf("This career: " + Main.formatScore(Main.weekEarnings[0])) >= 0);
    }

    /** One step through a career day: skip the story, take the first job, money and day end by cheats. */
    static void drive(boolean endDay) {
        switch (Main.getCurrentSlot()) {
            case 55: case 56: GameRun.press(GameRun.SOFT2); break;
            case 43: GameRun.press(Main.countJobsInCategory(Main.getCurrentCategory()) > 0 ? GameRun.FIRE : GameRun.RIGHT); break;
            case 7: case 8: case 44: case 13: case 14: GameRun.press(GameRun.FIRE); break;
            case 9: if (endDay) { CheatTest.type("*2274#"); CheatTest.type("*3329#"); } GameRun.sleep(300); break;
            default: GameRun.sleep(50);
        }
    }
}
