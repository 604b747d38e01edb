/*
 * Keeps a deque of event times for each peer in a LinkedHashMap. tryRecord drops times at least
 * 60000 ms old and then accepts a new one only while fewer than five remain. For example, events
 * at 0, 10, 20, 30 and 40 s block one at 50 s, while one at 60 s passes because the 0 s event is
 * dropped. The int constructor holds other values or null in byId, and the map methods cast
 * byId to LinkedHashMap, so they only work on no-arg instances.
 */
package app.boop;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.ArrayDeque;

/**
 * Per-peer rate limiter. The int constructor uses {@link #byId} as a plain value holder.
 */
public final class RecentEventMap {
    public RecentEventMap() { this.byId = new LinkedHashMap(); }
    public Object byId;

    /** Drops events older than a minute and peers that have none left. */
    public void prune(long now) {
        for (Iterator iterator = ((LinkedHashMap) byId).entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ArrayDeque deque = (ArrayDeque) entry.getValue();
            // Times are appended in order, oldest first, so trimming stops at the first time still
            // inside the minute.
            while (!deque.isEmpty() && now - ((Number) deque.first()).longValue() >= 60000L)
                deque.removeFirst();
            // Removing peers with no remaining times keeps the map from growing with old ids.
            if (deque.isEmpty()) iterator.remove();
        }
    }

    /** Records an event unless the peer already had five within the last minute. */
    public boolean tryRecord(int peerId, long now) {
        prune(now);
        LinkedHashMap map = (LinkedHashMap) byId;
        ArrayDeque deque = (ArrayDeque) map.get(peerId);
        // A peer with no deque counts as zero events.
        if (!((deque == null ? 0 : deque.size()) < 5)) return false;
        Integer key = peerId;
        ArrayDeque times = (ArrayDeque) map.get(key);
        if (times == null) {
            times = new ArrayDeque();
            map.put(key, times);
        }
        times.addLast(now);
        return true;
    }

    public RecentEventMap(int ignored) {}
}
