import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Collects the points of every score label (Projectile type 45, heading = points) the round shows. */
final class ScoreWatch {
    final List<Integer> points = new ArrayList<Integer>();
    private final Set<String> seen = new HashSet<String>();

    void poll() {
        synchronized (Main.lock) {
            for (int i = 0; i < Main.maxScore; i++) {
                Projectile p = Main.sprites[i];
                if (p.type == 45 && seen.add(System.identityHashCode(p) + ":" + p.position + ":" + p.range + ":" + p.heading))
                    points.add(p.heading);
            }
        }
    }
}
