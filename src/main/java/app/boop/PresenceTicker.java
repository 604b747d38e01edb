/*
 * Runs as a self-reposting loop on BoopManager.mainHandler while a BLE session exists. Each tick
 * prunes BoopState.nearbyById and the rate limiter, then computes the present ids. It compares
 * them with the previous tick's set kept in BoopManager.lastNearby.byId to find arrivals. It keeps
 * one arrival as BoopManager.selectedId until it can be announced or has left. It then refreshes
 * nearbyView and BoopState listeners.
 */
package app.boop;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import com.bradalix.boop.R;


import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Periodic presence tick: drops stale peers, notifies about a newly arrived one
 * and reschedules itself every two seconds.
 */
public final class PresenceTicker implements Runnable {
        @Override
        public void run() {
            // Returning here also skips the repost at the end, so the loop stops once the session
            // is gone and must be posted again to restart.
            if (BoopManager.bleSession == null) return;
            long now = SystemClock.elapsedRealtime();
            // Forget peers not seen for 90 seconds.
            BoopState.nearbyById.entrySet().removeIf(entry -> {
                Peer peer = (Peer) ((Map.Entry) entry).getValue();
                // With now = 100000 and lastSeen = 9000, the gap of 91000 exceeds 90000 and the
                // peer is removed.
                return now - peer.lastSeen > 90000L;
            });
            BoopManager.rateLimiter.prune(now);
            Context context = BoopManager.appContext;
            Set<Integer> present = BoopManager.nearbyIds(now);
            // Arrivals are ids present now but absent last tick; for example, {1,2,3} minus {2}
            // gives {1,3}.
            Set<Integer> arrivedIds = kotlin.collections.SetsKt.minus(present, (Set) BoopManager.lastNearby.byId);
            // A fresh set is stored so the next tick diffs against this tick's presence.
            BoopManager.lastNearby.byId = kotlin.collections.CollectionsKt.toSet(present);
            if (BoopManager.backgroundEnabled && !BoopState.suppressed) {
                if (!arrivedIds.isEmpty()) {
                    // The first arrival in the set's iteration order becomes the candidate; the
                    // empty-collection throws cannot fire because arrivedIds was checked
                    // non-empty.
                    Object first;
                    if (arrivedIds instanceof List) {
                        List list = (List) arrivedIds;
                        if (list.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        first = list.get(0);
                    } else {
                        Iterator iterator = arrivedIds.iterator();
                        if (!iterator.hasNext()) {
                            throw new NoSuchElementException("Collection is empty.");
                        }
                        first = iterator.next();
                    }
                    BoopManager.selectedId = (Integer) first;
                }
                Integer num = BoopManager.selectedId;
                // The candidate must still be present and 30 s must have passed since lastCheck;
                // with lastCheck 10000 and now 38000 the gap is 28000, so it waits.
                if (num != null && present.contains(num) && now - BoopManager.lastCheck >= 30000L) {
                    NotificationHelper notificationHelper = BoopManager.notifications;
                    if (notificationHelper == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("notifications");
                        throw null;
                    }
                    // The fixed tag and id make each post replace the previous one, and the open
                    // intent carries the candidate id.
                    Integer id = BoopManager.selectedId;
                    ((NotificationManager) notificationHelper.notificationManager).notify("nearby", 0, new Notification.Builder((Context) notificationHelper.context, "arrivals_v1")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle("Someone’s boopable.")
                            .setContentText("A nearby person is ready for a Boop.")
                            .setContentIntent(NotificationHelper.createMainIntent(notificationHelper, id, 2))
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .build());
                    // Clearing the candidate means a peer that stays present is not announced
                    // again until it leaves and re-arrives.
                    BoopManager.lastCheck = now;
                    BoopManager.selectedId = null;
                } else if (!present.contains(BoopManager.selectedId)) {
                    BoopManager.selectedId = null;
                }
            } else {
                BoopManager.selectedId = null;
            }
            OverlayBubbleManager nearbyView = BoopManager.nearbyView;
            if (nearbyView != null) {
                // Floating display needs background mode on, the floating setting on and no
                // suppression.
                boolean floating = false;
                if (BoopManager.backgroundEnabled) {
                    AppSettings appSettings = BoopManager.settings;
                    if (appSettings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }
                    floating = appSettings.getFloating() && !BoopState.suppressed;
                }
                nearbyView.update(present, floating);
            }
            BoopState.notifyListeners();
            // Reposting this same instance continues the loop.
            BoopManager.mainHandler.postDelayed(this, 2000L);
        }
    }
