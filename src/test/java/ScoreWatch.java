import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Collects the points of every score label (Projectile type 45, heading = points) the round shows. */
final class ScoreWatch {
    final List<Integer> points = new ArrayList<Integer>();
    private final Set<String> seen = new HashSet<String>();

    /** Plays the round (slot 67) to its end with the bot's steps; the points it showed. */
    static ScoreWatch play(Runnable bot) {
        ScoreWatch w = new ScoreWatch();
        while (Main.getCurrentSlot() == 67) {
            bot.run();
            w.poll();
        }
        w.poll();
        return w;
    }

    /** Asserts that every point shown is one of allowed; their sum. */
    int sumOf(int... allowed) {
        int sum = 0;
        for (int p : points) {
            boolean known = false;
            for (int a : allowed) known |= p == a;
            assertTrue(points.toString(), known);
            sum += p;
        }
        return sum;
    }

    void poll() {
        synchronized (Main.lock) {
            for (int i = 0; i < Main.projectileCount; i++) {
                Projectile p = Main.projectilePool[i];
                if (p.type == 45 && seen.add(System.identityHashCode(p) + ":" + p.position + ":" + p.range + ":" + p.heading))
                    points.add(p.heading);
            }
        }
    }
}
