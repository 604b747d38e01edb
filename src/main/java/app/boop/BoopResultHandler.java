/*
 * Turns a person id into a queued boop and records a boop's outcome in BoopState.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;

public final class BoopResultHandler implements kotlin.jvm.functions.Function1 {
    public BoopResultHandler() { super(); }
    /**
     * arg must be a non-null Integer, because unboxing null throws.
     */
    @Override public Object invoke(Object arg) { int id = (Integer) arg; Context appContext = BoopManager.appContext; BoopManager.queueBoop(id, 0); return kotlin.Unit.INSTANCE; }
    public static void reportResult(Boolean success, String message) {
        // On failure, message is replaced with a fixed line. ScanStarter is posted only after
        // listeners are notified.
        boolean reached = success; Intrinsics.checkNotNullParameter(message, "message"); BoopState.boopInFlight = false; BoopState.tagline = reached ? message : "That Boop didn’t reach them. They may have drifted away."; BoopState.notifyListeners(); BoopManager.mainHandler.post(new ScanStarter());
    }
}
