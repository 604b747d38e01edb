/*
 * Collects up to 16 ContactSound samples, at most one per pair key, and keeps the highest-energy
 * sample for each pair.
 */
package app.boop;

import java.util.ArrayList;
import java.util.HashMap;


public final class CandidateTracker {
    public long lastRefreshTime;
    public long lastUpdateTime;
    public final ArrayList candidates = new ArrayList(16);
    public final HashMap byKey = new HashMap();
    public final kotlin.collections.ArrayDeque rateBuffer = new kotlin.collections.ArrayDeque(0);

    public final void offer(ContactSound sample, float threshold) {
        float energy = sample.energy;
        // A sample is taken only when threshold is at least 45 and its energy is at least 350. For
        // example, energy 349 is dropped.
        if (!(threshold < 45.0f) && !(energy < 350.0f)) {
            int match = -1;
            for (int i = 0; i < this.candidates.size(); i++) {
                if (((ContactSound) this.candidates.get(i)).pairKey() == sample.pairKey()) {
                    match = i;
                    break;
                }
            }
            if (match >= 0) {
                // Keep only the strongest sample for each pair.
                if (energy > ((ContactSound) this.candidates.get(match)).energy) {
                    this.candidates.set(match, sample);
                }
            } else if (this.candidates.size() < 16) {
                this.candidates.add(sample);
            }
        }
    }
}
