/*
 * Static fields shared by the activity, the service and the Bluetooth code: status and tagline
 * text, the suppression and in-flight flags, the nearby peer map keyed by id, and a set of
 * Function0 listeners that notifyListeners invokes after changes.
 */
package app.boop;

import com.bradalix.boop.BoopService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function0;

/**
 * Process-wide Boop state shared by the activity, the service and the Bluetooth code.
 */
public abstract class BoopState {
    public static String statusText = "Not boopable";
    public static String tagline = "A tiny Boop. A real conversation.";
    public static boolean suppressed, boopInFlight;
    public static BoopService service;
    /**
     * Maps peer id to Peer. BoopManager reads it for nearness and lastSeen, and stopAll clears it.
     */
    public static final LinkedHashMap nearbyById = new LinkedHashMap();
    public static final LinkedHashSet listeners = new LinkedHashSet();

    /** Calls every registered listener. */
    public static void notifyListeners() {
        Iterator iterator = kotlin.collections.CollectionsKt.toList(listeners).iterator();
        while (iterator.hasNext()) {
            ((Function0) iterator.next()).invoke();
        }
    }
}
