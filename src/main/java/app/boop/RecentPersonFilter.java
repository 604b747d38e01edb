/*
 * Keeps a peer seen within 90 seconds of cutoffTime that has fewer than five entries in the shared
 * limiter's history.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import java.util.LinkedHashMap;

public final class RecentPersonFilter implements kotlin.jvm.functions.Function1 {
    public final long cutoffTime;
    public RecentPersonFilter(long cutoffTime) {
        this.cutoffTime = cutoffTime;
    }
    @Override
    public final Object invoke(Object arg) {
        Peer it = (Peer) arg;
        Intrinsics.checkNotNullParameter(it, "it");
        long lastSeen = it.lastSeen;
        long now = this.cutoffTime;
        boolean allowed = false;
        if (now - lastSeen <= 90000L) {
            RecentEventMap limiter = BoopManager.rateLimiter;
            int id = it.peerId;
            // prune runs with cutoffTime first, so it trims the shared history as a side effect.
            // Example: lastSeen 10000 with a cutoff of 95000 gives 85000, which is inside the
            // window.
            limiter.prune(now);
            kotlin.collections.ArrayDeque events = (kotlin.collections.ArrayDeque) ((LinkedHashMap) limiter.byId).get(id);
            // Fewer than five recent events for this person.
            if ((events != null ? events.size() : 0) < 5) {
                allowed = true;
            }
        }
        return allowed;
    }
}
