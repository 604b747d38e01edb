/*
 * Resets static app state, starts MainActivity and walks view trees for the tests. Robolectric
 * keeps static fields between tests, so freshProcess must run before each activity is set up, and
 * start does this before building a new controller kept in host. texts and find walk the view tree
 * depth-first in child order, while screen gives the decor view as the root of the whole window.
 */
package com.bradalix.boop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.boop.BoopManager;
import app.boop.BoopState;

/** Shared steps of the tests: a fresh process state, the activity, and finding views. */
final class TestSupport {
    /** Robolectric keeps static fields between tests, while the app expects a new process. */
    static void freshProcess() {
        BoopManager.appContext = null;
        BoopManager.bleSession = null;
        BoopManager.nearbyView = null;
        BoopManager.bluetoothOn = null;
        BoopManager.backgroundEnabled = false;
        BoopManager.selectedId = null;
        BoopManager.lastCheck = -60000L;
        BoopManager.pendingBoops.clear();
        // A new empty map replaces the rate limiter's record of recent ids.
        BoopManager.rateLimiter.byId = new LinkedHashMap();
        // This field holds a Kotlin Set, so it is reset to Kotlin's empty set.
        BoopManager.lastNearby.byId = kotlin.collections.SetsKt.emptySet();
        BoopState.nearbyById.clear();
        BoopState.listeners.clear();
        BoopState.service = null;
        BoopState.suppressed = false;
        BoopState.boopInFlight = false;
        // Status and tagline return to the texts the app shows at startup.
        BoopState.statusText = "Not boopable";
        BoopState.tagline = "A tiny Boop. A real conversation.";
    }

    /** The host's handle on the last started activity, for pausing and resuming it. */
    static ActivityController<MainActivity> host;

    static MainActivity start() {
        freshProcess();
        // setup runs create, start and resume, so host holds a resumed activity.
        host = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = host.get();
        idle(1);
        return activity;
    }

    static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    static List<String> texts(View view, List<String> out) {
        // Any TextView subclass, buttons included, adds its text.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static List<String> texts(View view) {
        return texts(view, new ArrayList<>());
    }

    /** The first view under root whose text starts with prefix. */
    static TextView find(View root, String prefix) {
        // Returns the first match in depth-first order, so an earlier view wins when two texts
        // share the prefix.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }
}
