import org.microemu.app.Headless;

/** Starts the MIDlet Main once per test JVM in MicroEmulator without a window, and plays keys into it. */
final class GameRun {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static boolean started;

    static void start() {
        start("src/main/jad/Main.jad");
    }

    /** jad: the JAD file whose application properties the MIDlet reads (e.g. Enable-Cheats). */
    static synchronized void start(String jad) {
        if (started) return;
        started = true;
        // Record stores in memory: each test JVM starts with no saved "gamedata" / "emmagf".
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Main", "--propertiesjad", jad});
        waitFor(new Cond() { public boolean ok() { return Main.screen != null && Main.screen.isShown(); } }, 20000);
    }

    /**
     * Start (jad null: the default JAD), English, the sound question answered with the key answer
     * (FIRE yes, SOFT2 no), the main menu once its list is built (the frame after the slot is entered).
     */
    static void toMainMenu(String jad, int answer) {
        if (jad == null) start(); else start(jad);
        if (Main.getCurrentSlot() != 27) {
            waitSlot(2, 10000);
            press(FIRE);
            waitSlot(36, 30000);
            press(answer);
            waitSlot(27, 10000);
        }
        waitFor(new Cond() { public boolean ok() { return Main.getSlotTotal() > 0; } }, 5000);
    }

    interface Cond { boolean ok(); }

    static void waitFor(Cond c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; slot " + Main.getCurrentSlot());
            sleep(20);
        }
    }

    static void waitSlot(final int slot, long ms) {
        waitFor(new Cond() { public boolean ok() { return Main.getCurrentSlot() == slot; } }, ms);
    }

    static void press(int key) {
        Main.screen.keyPressed(key);
        sleep(150);
        Main.screen.keyReleased(key);
        sleep(150);
    }

    /** A short press, as the mini-game bots step: 70 ms down, 60 ms up. */
    static void tap(int key) {
        Main.screen.keyPressed(key);
        sleep(70);
        Main.screen.keyReleased(key);
        sleep(60);
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
