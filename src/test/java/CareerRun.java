import java.util.ArrayList;
import java.util.List;

/** Steps of the career that several career tests share, played with keys through GameRun. */
final class CareerRun {
    private static final List<Integer> trail = new ArrayList<Integer>();

    /** Start, language list, first-start sound question (No), main menu (slot 27). */
    static void toMainMenu() {
        GameRun.start();
        Thread t = new Thread() {
            public void run() {
                for (;; GameRun.sleep(5)) note();
            }
        };
        t.setDaemon(true);
        t.start();
        GameRun.toMainMenu(null, GameRun.SOFT2);
    }

    /** The slots entered since the last call (a slot shown for less than 5 ms may be missed). */
    static String trail() {
        synchronized (trail) {
            note();
            String s = trail.toString();
            trail.subList(0, trail.size() - 1).clear();
            return s;
        }
    }

    private static void note() {
        synchronized (trail) {
            int slot = Main.getCurrentSlot();
            if (trail.isEmpty() || trail.get(trail.size() - 1) != slot) trail.add(slot);
        }
    }

    /**
     * Presses key in the current slot (turning the pages of a text first) until it is left, then waits
     * for the slot; the slots between (saving) go on by themselves and get no key.
     */
    static void pressUntil(int key, int slot) {
        int from = Main.getCurrentSlot();
        for (long end = System.currentTimeMillis() + 10000; Main.getCurrentSlot() != slot; GameRun.sleep(200)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("stuck in slot " + Main.getCurrentSlot());
            if (Main.getCurrentSlot() == from) GameRun.press(key);
        }
        note();                          // the trail has it even if the next key leaves it at once
    }

    /** Job list (slot 44): selects the job whose caption ("Scooter job: 245 m") gives the longest drive. */
    static void farthestJob() {
        int best = -1, job = 0;
        for (int i = 0; i < 4; i++, GameRun.press(GameRun.RIGHT)) {
            int metres = Integer.parseInt(TextPaginator.text.replaceAll("\\D", ""));
            if (metres > best) { best = metres; job = Main.selectedJob; }
        }
        while (Main.selectedJob != job) GameRun.press(GameRun.RIGHT);
    }

    /** Main menu: Career, then the career list's first entry. */
    static void career() {
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(3, 3000);
        GameRun.press(GameRun.FIRE);
    }

    /** From a day start (slots 6, 55, 7, 56, 8): skip the stories, read the goal, reach the map (43). */
    static void toMap() {
        for (long end = System.currentTimeMillis() + 20000; Main.getCurrentSlot() != 43; GameRun.sleep(200)) {
            int slot = Main.getCurrentSlot();
            if (System.currentTimeMillis() > end) throw new AssertionError("stuck in slot " + slot);
            if (slot == 55 || slot == 56) GameRun.press(GameRun.SOFT2);   // Skip
            else if (slot == 7 || slot == 8) GameRun.press(GameRun.FIRE);  // any key / More / OK
        }
    }

    /** Map (43): the first vehicle with jobs (caption "Scooter: 3 jobs"), its first job (44), then drive (9). */
    static void driveFirstJob() {
        for (int n = 0; TextPaginator.text.endsWith(" 0 jobs"); n++) {
            if (n > 2) throw new AssertionError("no vehicle has a job");
            GameRun.press(GameRun.RIGHT);
        }
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(44, 3000);
        GameRun.press(GameRun.FIRE);
        GameRun.waitSlot(9, 3000);
    }

    /** Moves the list selection of the current slot to entry i and selects it. */
    static void select(int i) {
        for (int n = 0; Main.getSlotValueForCurrent() != i; n++) {
            if (n > 10) throw new AssertionError("no entry " + i + " in slot " + Main.getCurrentSlot());
            GameRun.press(GameRun.DOWN);
        }
        GameRun.press(GameRun.FIRE);
    }

    /** Main menu, from the in-game menu (slot 50, "Quit game" is its fifth entry) or from slot 9/43. */
    static void quitToMainMenu() {
        if (Main.getCurrentSlot() != 50) {
            GameRun.press(GameRun.SOFT2);                  // Menu
            GameRun.waitSlot(50, 3000);
        }
        select(4);
        GameRun.waitSlot(23, 3000);                        // "Quit to the main menu? Your career is saved."
        GameRun.press(GameRun.FIRE);                       // Yes: save (51), main menu
        GameRun.waitSlot(27, 10000);
    }
}
