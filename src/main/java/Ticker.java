import java.util.TimerTask;

/**
 * Runs one frame every Main.frameDelay ms while the game is active: it brings the root clock up
 * to date under Main.lock, like key input and painting, and asks for a repaint; paint() then
 * runs the frame's steps (drawScreen).
 */
public final class Ticker extends TimerTask {
    public final void run() {
        synchronized (Main.lock) {
            Main.getRootClock().update();
        }
        Main.screen.requestRepaint();
    }
}
