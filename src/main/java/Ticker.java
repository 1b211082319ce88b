import java.util.TimerTask;

/**
 * Runs one frame every Main.frameDelay ms while the game is active. The frame's steps run under
 * Main.lock, like key input and painting; the repaint request is served later by paint().
 */
public final class Ticker extends TimerTask {
    public final void run() {
        synchronized (Main.lock) {
            Main.sharedSource().update();
            Main.handleTick();
            Main.applyPendingChanges();
            // Releases deferred in this frame are applied once handleTick has seen the press.
            Main.clearPendingKeys();
            Main.incrementTick();
        }
        Main.screen.requestRepaint();
    }
}
