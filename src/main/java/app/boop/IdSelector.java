/*
 * Hands out ids from an eligible set, preferring the one whose last use is oldest. Each pick is
 * stamped with an increasing counter, so later calls rotate through the ids.
 */
package app.boop;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public final class IdSelector {
    public long counter;
    public final LinkedHashMap order = new LinkedHashMap();

    public final Integer nextId(Set eligible, Set recents) {
        // Drops ids that are no longer eligible, so the order map tracks only current ids.
        this.order.keySet().retainAll(eligible);
        Object best = null;
        // Candidates come from the eligible set, with SwitchFunction kind 0 testing that an id is
        // not in recents.
        Iterator it = kotlin.sequences.SequencesKt.filter(kotlin.collections.CollectionsKt.asSequence(eligible), new SwitchFunction(0, recents)).iterator();
        if (it.hasNext()) {
            // Pick the id used longest ago, ties broken by the smaller id.
            Object current = it.next();
            while (it.hasNext()) {
                Object candidate = it.next();
                Long lastUsed = (Long) this.order.get(Integer.valueOf(((Number) current).intValue()));
                if (lastUsed == null) {
                    // Ids never handed out count as Long.MIN_VALUE, so they win over any id
                    // already used.
                    lastUsed = Long.MIN_VALUE;
                }
                Long lastUsedCandidate = (Long) this.order.get(Integer.valueOf(((Number) candidate).intValue()));
                if (lastUsedCandidate == null) {
                    lastUsedCandidate = Long.MIN_VALUE;
                }
                int cmp = kotlin.jvm.internal.Intrinsics.compare(lastUsed, lastUsedCandidate);
                if (cmp == 0) {
                    cmp = kotlin.jvm.internal.Intrinsics.compare(((Number) current).intValue(), ((Number) candidate).intValue());
                }
                if (cmp > 0) {
                    current = candidate;
                }
            }
            best = current;
        }
        Integer selected = (Integer) best;
        if (selected == null) {
            // With no candidate, nothing is recorded and the counter is unchanged.
            return null;
        }
        long stamp = this.counter;
        this.counter = stamp + 1;
        // For example, with counter 5 the selected id is stamped 5 and the counter becomes 6,
        // making it the most recent.
        this.order.put(selected, Long.valueOf(stamp));
        return selected;
    }
}
