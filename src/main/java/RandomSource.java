import java.util.Random;

/**
 * The random-number source, and a pausable clock that counts milliseconds. The root clock (no
 * parent) follows the system time; a child clock follows its parent's running time, so pausing
 * the root pauses every clock under it. A clock starts held and counts once start() is called.
 */
public final class RandomSource {
    private static final Random random = new Random();
    private final RandomSource parent;
    /** Milliseconds counted while running, as of the last update(). */
    public int time;
    // The parent's time (or the system time for the root) at the last update or reset.
    private long last;
    // pause() holds until start(); stop() holds until resume() or start().
    private boolean paused = true;
    private boolean stopped;

    public RandomSource(RandomSource parent) {
        this.parent = parent;
        last = source();
    }

    /** A full-range int: callers take % n (negative remainders included) or & mask of it. */
    public static int next() {
        return random.nextInt();
    }

    private long source() {
        return parent == null ? System.currentTimeMillis() : parent.time;
    }

    /** Adds the time that passed since the last update while this clock ran. */
    public void update() {
        long now = source();
        if (!paused && !stopped) {
            time += (int) (now - last);
        }
        last = now;
    }

    public void start() {
        update();
        paused = false;
        stopped = false;
    }

    public void pause() {
        update();
        paused = true;
    }

    public void stop() {
        update();
        stopped = true;
    }

    // Undoes stop() only; a clock held by pause() stays held.
    public void resume() {
        update();
        stopped = false;
    }

    /**
     * Counts on from now: the time since the last update is dropped (a screen's set-up, or a clock
     * left running but not updated). time never goes back, so times taken earlier stay comparable.
     */
    public void reset() {
        last = source();
    }
}
