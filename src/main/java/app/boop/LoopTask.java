/*
 * Runs one of three self-reposting loops, chosen by id. Id 0 picks a nearby peer and opens a GATT
 * client connection to it every 1.5 s. Id 1 starts a BLE scan filtered on the service UUID every
 * 30 s. Any other id advances the bubble field by one animation frame about every 33 ms, then
 * picks at most one contact sound. Each branch reposts this same instance and stops by breaking
 * without a repost once its running or animating flag is false. The connect loop keeps per-peer
 * attempt times in the controller's pendingResponses map, and the animation loop changes the
 * world's bubble, ghost, particle and pop collections in place.
 */
package app.boop;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.protocol.BoopCodec;
import kotlin.collections.ArrayDeque;

public final class LoopTask implements Runnable {

    /** Which of the loops this instance runs. */
    public final int id;
    /** The object the loop works on. */
    public final Object value;

    public LoopTask(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public void run() {
        switch (id) {
            case 0: {
                BluetoothController controller = (BluetoothController) this.value;

                Handler handler = controller.handler;
                // Once the controller stops, the loop ends because nothing is reposted.
                if (!controller.running) break;
                LinkedHashMap backoffByPeer = controller.pendingResponses;
                // While a client connection or status notifier is active, the loop only retries in
                // 1.5 s, so at most one outgoing connection is attempted at a time.
                if (controller.clientGatt != null || controller.statusNotifier != null || !controller.running) {
                    handler.postDelayed(this, 1500L);
                    break;
                }
                long now = SystemClock.elapsedRealtime();
                // Clears the cooldowns of peers that are gone
                Set knownPeers = backoffByPeer.keySet();
                LinkedHashMap nearby = BoopState.nearbyById;
                // retainAll on the key set removes entries from backoffByPeer itself, so attempt
                // times are kept only for peers still in nearbyById.
                knownPeers.retainAll(nearby.keySet());
                // Among peers seen recently and not tried for a minute, takes the one tried longest ago
                ArrayList candidates = new ArrayList<>();
                for (Object item : nearby.values()) {
                    Peer peer = (Peer) item;
                    // Peers must have been seen within 90 s and not tried within 60 s. A missing
                    // attempt counts as -60000, so never-tried peers always pass. Example: last
                    // try 59 s ago is skipped, 60 s ago is eligible.
                    if (now - peer.lastSeen < 90000L) {
                        Long last = (Long) backoffByPeer.get(peer.peerId);
                        if (now - (last != null ? last.longValue() : -60000L) >= 60000L) {
                            candidates.add(item);
                        }
                    }
                }

                Object best;
                Iterator candidateIterator = candidates.iterator();
                if (!candidateIterator.hasNext()) {
                    best = null;
                } else {
                    // Picks the candidate with the oldest attempt, and never-tried peers rank as
                    // Long.MIN_VALUE. The strict comparison keeps the earlier peer on ties.
                    // Example: A tried at 10000, B never, C at 5000 gives B.
                    best = candidateIterator.next();
                    if (candidateIterator.hasNext()) {
                        Long last = (Long) backoffByPeer.get(((Peer) best).peerId);
                        long bestAt = last != null ? last.longValue() : Long.MIN_VALUE;
                        do {
                            Object next = candidateIterator.next();
                            Long nextLast = (Long) backoffByPeer.get(((Peer) next).peerId);
                            long at = nextLast != null ? nextLast.longValue() : Long.MIN_VALUE;
                            if (bestAt > at) {
                                best = next;
                                bestAt = at;
                            }
                        } while (candidateIterator.hasNext());
                    }
                }

                Peer target = (Peer) best;
                if (target != null) {
                    // The attempt is recorded before connecting, so a failed or throwing connect
                    // still waits 60 s before this peer is tried again.
                    backoffByPeer.put(target.peerId, now);
                    BleGattCallback callback = new BleGattCallback(controller, target);

                    try {
                        // autoConnect false and transport 2 (TRANSPORT_LE) request a direct LE
                        // connection.
                        controller.clientGatt = target.device.connectGatt(controller.context, false, callback, 2);
                        // Deferred connect task after 4 s
                        ActionRunnable guard = new ActionRunnable(1, controller);
                        handler.postDelayed(guard, 4000L);
                        // clientTimeout keeps a reference to the guard posted 4 s ahead.
                        controller.clientTimeout = guard;
                    } catch (RuntimeException e) {
                        // A runtime failure, such as a permission SecurityException, is handed to
                        // disconnectClient, and the loop still reposts below.
                        controller.disconnectClient();
                    }
                }

                // Reposts whether or not a target was found.
                handler.postDelayed(this, 1500L);
                break;
            }
            case 1: {
                BluetoothController controller = (BluetoothController) this.value;

                Handler handler = controller.handler;
                if (!controller.running) break;
                // A scan starts only when none is marked active, and scanning must become false
                // elsewhere before another can start.
                if (controller.running && !controller.scanning) {
                    try {
                        BluetoothAdapter adapter = controller.bluetoothManager.getAdapter();
                        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
                        if (scanner != null) {
                            // The platform ORs the two filters, so a device matches if it
                            // advertises the service UUID or carries service data for it. Empty
                            // data matches any content. Scan mode 1 is SCAN_MODE_BALANCED.
                            scanner.startScan(kotlin.collections.CollectionsKt.listOf(new ScanFilter[]{
                                    new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BoopCodec.serviceUuid)).build(),
                                    new ScanFilter.Builder().setServiceData(new ParcelUuid(BoopCodec.serviceUuid), new byte[0]).build()}), new ScanSettings.Builder().setScanMode(1).build(), controller.scanCallback);
                        }

                        controller.scanning = true;
                        // The flag and the 12 s scanTimeout are set after any start attempt that
                        // did not throw, even when no scanner was available.
                        handler.postDelayed(controller.scanTimeout, 12000L);
                    } catch (RuntimeException e) {
                        // On failure only a message is shown, and the 30 s repost below still
                        // runs.
                        controller.deviceCallback.invoke("Discovery unavailable. Check Bluetooth permissions.");
                    }
                }

                handler.postDelayed(this, 30000L);
                break;
            }
            default: {
                BubbleField field = (BubbleField) this.value;

                // When animating is false, the branch reaches the final break without reposting,
                // which ends the frame loop.
                if (field.animating) {
                    // While the view is not shown, the tick is only rescheduled
                    if (!field.isShown()) {
                        // Polls 10 times a second without advancing time. animStartTime is
                        // untouched, so the first visible frame's dt is capped at 0.05.
                        field.postDelayed(this, 100L);
                        break;
                    }

                    long now = SystemClock.elapsedRealtime();
                    float dt;
                    // The first frame assumes 33 ms. Later frames use real elapsed seconds capped
                    // at 0.05, so a 200 ms stall advances the simulation by only 50 ms.
                    if (field.animStartTime == 0L) {
                        dt = 0.033f;
                    } else {
                        dt = (now - field.animStartTime) / 1000.0f;
                        if (dt > 0.05f) {
                            dt = 0.05f;
                        }
                    }
                    field.animStartTime = now;
                    // bubbleScale accumulates elapsed seconds across frames.
                    field.bubbleScale += dt;
                    BubbleWorld hoverWorld = field.bubbleWorld;
                    hoverWorld.focusPinnedId = field.focusedId;
                    ArrayList hoverList = hoverWorld.bubbles;
                    int hoveredId = field.hoveredId;
                    // Linear search for the bubble whose id equals hoveredId; it ends as null
                    // when none matches.
                    Iterator hoverSearch = hoverList.iterator();
                    Object obj;
                    do {
                        if (!hoverSearch.hasNext()) {
                            obj = null;
                            break;
                        }
                        obj = hoverSearch.next();
                    } while (((Bubble) obj).id != hoveredId);

                    Bubble hoveredBubble = (Bubble) obj;
                    // After 110 ms with no event, the hovered bubble is held still.
                    if (hoveredBubble != null && now - field.lastEventTime > 110L) {
                        hoveredBubble.velocityX = 0.0f;
                        hoveredBubble.velocityY = 0.0f;
                    }

                    BubbleWorld world = field.bubbleWorld;
                    ArrayList ghosts = world.ghosts;
                    ArrayList particles = world.particles;
                    ArrayList bubbles = world.bubbles;
                    // Physics runs only once the world is at least 80×80, but pops, sounds and
                    // redraws below still run for a smaller world.
                    if (!(world.w < 80.0f) && !(world.h < 80.0f)) {
                        float offsetDelta = kotlin.ranges.RangesKt.coerceIn(dt, 0.0f, 0.05f);
                        // time is a running clock that drives the drift waves further down.
                        world.time += offsetDelta;
                        // spawnDelay counts down to the next spawn attempt. At zero or below
                        // it resets to 0.1 s for an empty world and 0.35 s otherwise.
                        float remaining = world.spawnDelay - offsetDelta;
                        world.spawnDelay = remaining;
                        if (remaining <= 0.0F) {
                            world.spawnDelay = bubbles.isEmpty() ? 0.1f : 0.35f;
                            int labeled = 0;
                            if (!bubbles.isEmpty()) {
                                for (Object item : bubbles) {
                                    // Counts labelled bubbles. The exception can fire only if the
                                    // count wraps past Integer.MAX_VALUE.
                                    if (((Bubble) item).peerId != null && ++labeled < 0) {
                                        throw new ArithmeticException("Count overflow has happened.");
                                    }
                                }
                            }
                            int unlabeled = bubbles.size() - labeled;
                            // While fewer bubbles carry a label than min(onScreen size, 14),
                            // idSelector.nextId is asked for an id from onScreen given the peer
                            // ids already in use. The spawn flag is true while under 5 bubbles
                            // exist.
                            if (labeled < kotlin.ranges.RangesKt.coerceAtMost(world.onScreen.size(), 14)) {
                                IdSelector idSelector = world.idSelector;
                                Set onScreen = world.onScreen;
                                ArrayList shownIds = new ArrayList<>();

                                for (Object item : bubbles) {
                                    Integer peerId = ((Bubble) item).peerId;
                                    if (peerId != null) {
                                        shownIds.add(peerId);
                                    }
                                }

                                Number picked = idSelector.nextId(onScreen, kotlin.collections.CollectionsKt.toSet(shownIds));
                                if (picked != null) {
                                    world.spawnBubble(picked.intValue(), bubbles.size() < 5);
                                }
                            } else {
                                int off = world.onScreen.size();
                                // The cap on unlabelled bubbles is 14 minus onScreen size, with
                                // onScreen counted as at most 12, and it never falls below 2.
                                // Example: 3 on screen gives 11, 13 gives 2.
                                int limit = 14 - (off > 12 ? 12 : off);
                                if (unlabeled < (limit < 2 ? 2 : limit)) {
                                    world.spawnBubble(null, world.spawnCount > 0);
                                    int count = world.spawnCount;
                                    // spawnCount counts down by one per unlabelled spawn and stops
                                    // at 0, so the second spawn argument stays true only while it
                                    // is positive.
                                    if (count > 0) {
                                        count--;
                                        world.spawnCount = count;
                                    }
                                }
                            }
                        }

                        // Recounted here because the spawn above may have added a bubble.
                        int unlabeled = 0;
                        if (!(bubbles != null && bubbles.isEmpty())) {
                            for (Object item : bubbles) {
                                if (((Bubble) item).peerId == null && ++unlabeled < 0) {
                                    throw new ArithmeticException("Count overflow has happened.");
                                }
                            }
                        }

                        int onScreenCount = world.onScreen.size();
                        int keep = 14 - (onScreenCount > 12 ? 12 : onScreenCount);
                        if (keep < 2) {
                            keep = 2;
                        }

                        // Surplus unlabelled bubbles get a shorter life
                        for (Object item : bubbles) {
                            Bubble bubble = (Bubble) item;
                            // Walks the list in order and caps fadeOut at 3 s past the current
                            // fadeIn for each excess unpinned unlabelled bubble. Example: 6
                            // unlabelled with keep 2 shortens the first 4 unpinned ones.
                            if (bubble.peerId == null && unlabeled > keep && !world.isPinned(bubble)) {
                                bubble.fadeOut = Math.min(bubble.fadeOut, bubble.fadeIn + 3.0F);
                                unlabeled--;
                            }
                        }

                        // Fast bubbles are stepped in three substeps
                        int stepCount = 1;
                        for (Object item : bubbles) {
                            Bubble bubble = (Bubble) item;
                            // If any bubble's |vx|+|vy| exceeds 250, the frame runs as three
                            // substeps of dt/3 each, which limits how far a fast bubble moves
                            // between collision passes.
                            if (Math.abs(bubble.velocityY) + Math.abs(bubble.velocityX) > 250.0F) {
                                stepCount = 3;
                                break;
                            }
                        }

                        float stepDt = offsetDelta / stepCount;

                        for (int physStep = 0; physStep < stepCount; ++physStep) {
                            for (Object item : bubbles) {
                                Bubble bubble = (Bubble) item;
                                float seedOffset = bubble.phase;
                                if (!world.isPinned(bubble)) {
                                    // Each unpinned bubble's velocity eases toward a drift target
                                    // built from the clock plus its phase, scaled by 1.1, plus
                                    // tilt×2. The vertical target averages -9.9. k =
                                    // exp(-0.3·stepDt) keeps about 74% of the gap after 1 s and
                                    // about 99% after 33 ms.
                                    float targetVx = (float) Math.cos(world.time * 0.45f + seedOffset) * 13.0f * 1.1f + world.cosTilt * 2.0f;
                                    float targetVy = ((float) Math.sin(world.time * 0.65f + seedOffset) * 9.0f + -9.0f) * 1.1f + world.sinTilt * 2.0f;
                                    float k = (float) Math.exp(-stepDt * 0.3f);
                                    bubble.velocityX = (bubble.velocityX - targetVx) * k + targetVx;
                                    bubble.velocityY = (bubble.velocityY - targetVy) * k + targetVy;
                                    BubbleWorld.limitSpeed(bubble);
                                    // After the velocity is clamped, position advances by explicit
                                    // Euler.
                                    float x = bubble.velocityX * stepDt + bubble.x;
                                    bubble.x = x;
                                    float y = bubble.velocityY * stepDt + bubble.y;
                                    bubble.y = y;
                                    // A bubble stays free until it first lies fully inside, at
                                    // least size from each edge. From then on selected stays true
                                    // and keepInside holds it in bounds.
                                    if (!bubble.selected) {
                                        float size = bubble.size;
                                        if (x >= size && x <= world.w - size && y >= size && y <= world.h - size) {
                                            bubble.selected = true;
                                        }
                                    }

                                    if (bubble.selected) {
                                        world.keepInside(bubble);
                                    }
                                }
                            }

                            // Collisions and contacts are resolved once per substep, after every
                            // bubble has moved.
                            world.resolveCollisions(true);
                            world.keepAllInside();
                        }

                        // Iterating backwards keeps remove(index) from skipping the element after
                        // a removed one.
                        for (int index = kotlin.collections.CollectionsKt.getLastIndex(bubbles); index >= 0; --index) {
                            Bubble bubble = (Bubble) bubbles.get(index);
                            bubble.fadeIn += offsetDelta;
                            float back = -offsetDelta;
                            // Decay per frame is exp(-3.6·dt) for wobble and exp(-7·dt) for pulse;
                            // over 0.05 s that is ×0.835 and ×0.705.
                            bubble.wobble = bubble.wobble * (float) Math.exp(3.6f * back);
                            bubble.pulse *= (float) Math.exp(back * 7.0f);
                            if (world.isPinned(bubble)) {
                                // A pinned bubble always keeps at least 5 s of remaining life.
                                bubble.fadeOut = Math.max(bubble.fadeOut, bubble.fadeIn + 5.0F);
                            }

                            // A bubble is removed once fadeIn reaches fadeOut or its centre leaves
                            // the bounds widened by three sizes on each side. Example: size 40 and
                            // width 1000 keep x within [-120, 1120].
                            if (!(bubble.fadeIn >= bubble.fadeOut)) {
                                float size = bubble.size;
                                float minEdge = -size * 3;
                                float margin = size * 3;
                                if (!(bubble.x < minEdge) && !(bubble.x > world.w + margin)
                                        && !(bubble.y < minEdge) && !(bubble.y > margin + world.h)) {
                                    continue;
                                }
                            }

                            bubbles.remove(index);
                        }

                        for (int i = kotlin.collections.CollectionsKt.getLastIndex(ghosts); i >= 0; --i) {
                            ((WobbleParams) ghosts.get(i)).phase += offsetDelta;
                            // Ghosts are dropped once their phase passes 0.95, and particles below
                            // once angle reaches 0.3, both advancing by elapsed seconds.
                            if (((WobbleParams) ghosts.get(i)).phase > 0.95F) {
                                ghosts.remove(i);
                            }
                        }

                        for (int i = kotlin.collections.CollectionsKt.getLastIndex(particles); i >= 0; --i) {
                            ((Particle) particles.get(i)).angle += offsetDelta;
                            float angle = ((Particle) particles.get(i)).angle;
                            if (angle >= 0.3F) {
                                particles.remove(i);
                            }
                        }
                    }

                    // Drains every queued pop. Each one plays its sound and holds back contact
                    // sounds for 100 ms by moving lastRefreshTime and clearing pending candidates.
                    while (true) {
                        ArrayDeque pops = field.bubbleWorld.recentRadii;
                        Float pop = (Float) (pops.isEmpty() ? null : pops.removeFirst());
                        if (pop == null) {
                            break;
                        }
                        float popValue = pop;
                        CandidateTracker tracker = field.bubbleWorld.effects;
                        tracker.lastRefreshTime = now + 100;
                        tracker.candidates.clear();
                        BubbleSoundPlayer player = field.ripples;
                        if (player != null) {
                            player.playPop(popValue);
                        }
                    }

                    BubbleSoundPlayer sound = field.ripples;
                    if (sound != null) {
                        CandidateTracker effects = field.bubbleWorld.effects;
                        ArrayList candidates = effects.candidates;
                        HashMap byKey = effects.byKey;
                        // rateBuffer holds the times of recent contact sounds, oldest first.
                        ArrayDeque rateBuffer = effects.rateBuffer;

                        // Drops marks older than a second
                        while (!rateBuffer.isEmpty()) {
                            if (rateBuffer.isEmpty()) {
                                throw new NoSuchElementException("ArrayDeque is empty.");
                            }

                            // Peeks the head without removing it and drops timestamps 1 s old or
                            // more, leaving a one-second sliding window.
                            if (now - ((Number) rateBuffer.first()).longValue() < 1000L) {
                                break;
                            }

                            rateBuffer.removeFirst();
                        }

                        ContactSound bestContact;
                        // A contact sound may play only 120 ms after the last one, after any pop
                        // hold-off, and with fewer than 6 in the past second.
                        if (now >= effects.lastUpdateTime && now >= effects.lastRefreshTime && rateBuffer.size() < 6) {
                            Iterator candidateIterator = candidates.iterator();
                            bestContact = null;
                            while (candidateIterator.hasNext()) {
                                ContactSound cand = (ContactSound) candidateIterator.next();
                                // Takes the highest-energy candidate whose pair is past its
                                // cooldown: 280 ms for a rub, 180 ms for a wall, 220 ms otherwise.
                                // Pairs never heard count as -10000, so they are eligible at once.
                                int cooldown = cand.rub ? 280 : cand.wall ? 180 : 220;
                                Long last = (Long) byKey.get(cand.pairKey());
                                if (now - (last != null ? last.longValue() : -10000L) >= cooldown
                                        && (bestContact == null || cand.energy > bestContact.energy)) {
                                    bestContact = cand;
                                }
                            }

                            // Candidates are cleared in both branches, so each frame considers
                            // only contacts reported since the last one.
                            candidates.clear();
                            if (bestContact != null) {
                                byKey.put(bestContact.pairKey(), now);
                                rateBuffer.addLast(now);
                                effects.lastUpdateTime = now + 120;
                            }

                            // Past 80 tracked pairs, entries older than 2 s are removed through
                            // the iterator to keep the map small.
                            if (byKey.size() > 80) {
                                Iterator entries = byKey.entrySet().iterator();
                                while (entries.hasNext()) {
                                    Map.Entry entry = (Map.Entry) entries.next();
                                    if (now - ((Number) entry.getValue()).longValue() > 2000L) {
                                        entries.remove();
                                    }
                                }
                            }
                        } else {
                            candidates.clear();
                            bestContact = null;
                        }

                        if (!sound.released && bestContact != null) {
                            kotlin.random.Random defaultRandom = kotlin.random.Random.Default;
                            // Draws from 0..2 and shifts draws at or above lastStreamId up by one.
                            // The result is uniform over 0..3 minus the previous variant, so no
                            // variant plays twice in a row. Example: last 1, a draw of 1 gives 2
                            // and 0 stays 0.
                            int streamPick = kotlin.random.Random.Default.nextInt(3);
                            if (streamPick >= sound.lastStreamId) {
                                streamPick++;
                            }

                            sound.lastStreamId = streamPick;
                            ConcurrentHashMap cache = sound.cache;
                            float bandValue = bestContact.radius;
                            int[] bands = UiStyles.radiusBands;
                            // Finds the index in radiusBands closest to the radius clamped to [24,
                            // 76]; the strict comparison keeps the first index on ties.
                            kotlin.ranges.IntProgressionIterator bandIterator = (kotlin.ranges.IntProgressionIterator) new kotlin.ranges.IntRange(0, 7).iterator();
                            if (!bandIterator.hasNext()) {
                                throw new NoSuchElementException();
                            }

                            // The band nearest the radius
                            int band = bandIterator.nextInt();
                            if (bandIterator.hasNext()) {
                                float distance = Math.abs(bands[band] - kotlin.ranges.RangesKt.coerceIn(bandValue, 24.0F, 76.0F));
                                do {
                                    int nextBand = bandIterator.nextInt();
                                    float nextDistance = Math.abs(bands[nextBand] - kotlin.ranges.RangesKt.coerceIn(bandValue, 24.0F, 76.0F));
                                    if (Float.compare(distance, nextDistance) > 0) {
                                        band = nextBand;
                                        distance = nextDistance;
                                    }
                                } while (bandIterator.hasNext());
                            }

                            // The cache key packs band, wall, rub and variant in mixed radix.
                            // Example: band 3, wall, no rub, variant 2 gives ((6+1)·2+0)·4+2 = 58.
                            Integer soundId = (Integer) cache.get(((band * 2 + (bestContact.wall ? 1 : 0)) * 2
                                    + (bestContact.rub ? 1 : 0)) * 4 + streamPick);
                            if (soundId != null) {
                                int soundValue = soundId;
                                if (sound.loadedSounds.contains(soundId)) {
                                    float energy = bestContact.energy;
                                    boolean wall = bestContact.wall;
                                    boolean rub = bestContact.rub;
                                    kotlin.random.Random random = kotlin.random.Random.Default;
                                    float jitter = random.nextFloat();
                                    // Energy maps linearly from 350..60000 onto 0..1, then takes
                                    // its square root and scales by 0.0135, by 0.82 for walls and
                                    // by 0.7 for rubs. Example: energy 15262.5 gives 0.25, root
                                    // 0.5 and base 0.00675. Jitter then scales it by 0.94 to 1.06.
                                    float base = (float) Math.sqrt(kotlin.ranges.RangesKt.coerceIn((energy - 350.0f) / 59650.0f, 0.0f, 1.0f))
                                            * 0.0135f * (wall ? 0.82f : 1.0f) * (rub ? 0.7f : 1.0f);
                                    float gain = (kotlin.ranges.RangesKt.coerceIn(jitter, 0.0f, 1.0f) * 0.12f + 0.94f) * base;
                                    // Gains under 0.00025 are skipped. The last play argument
                                    // varies between 0.965 and 1.035.
                                    if (!(gain < 0.00025f)) {
                                        sound.streamId = sound.pool.play(soundValue, gain, gain, 0, 0, (random.nextFloat() - 0.5f) * 0.07f + 1.0f);
                                    }
                                }
                            }
                        }
                    }

                    // Accessibility is told only when the set of bubbles changes
                    Iterator idIterator = field.bubbleWorld.bubbles.iterator();
                    // Order-sensitive 31-based hash of the bubble ids, stored in pendingCount.
                    // 2048 is AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED.
                    int idHash = 0;
                    while (idIterator.hasNext()) {
                        idHash = idHash * 31 + ((Bubble) idIterator.next()).id;
                    }

                    if (idHash != field.pendingCount) {
                        field.pendingCount = idHash;
                        field.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                    }

                    field.invalidate();
                    // Redraws and reposts itself every 33 ms, about 30 frames a second.
                    field.postDelayed(this, 33L);
                    break;
                }
                break;
            }
        }

    }
}
