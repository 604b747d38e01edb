/*
 * Holds the process-wide Bluetooth wiring in static fields and coordinates it with the shared
 * flags in BoopState. init creates settings, notifications and the overlay once.
 * refreshAdvertising checks suppression, the background settings and the three Bluetooth
 * permissions, then builds a BluetoothController and opens its GATT server with one service
 * holding two readable characteristics and one writable characteristic. stopAll tears all of this
 * down and resets the shared state. Outgoing Boops pass through queueBoop, which checks nearness,
 * queue size and per-peer rate, and then through sendNextBoop, which opens one GATT connection at
 * a time with the encoded payload and a 15-second timeout.
 */
package app.boop;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import app.protocol.BoopCodec;
import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Process-wide Bluetooth state: the BLE controller, the nearby overlay and the queue of
 * outgoing Boops.
 */
public final class BoopManager {

    /**
     * Set once by init, and its non-null value is what makes init run only once.
     * refreshAdvertising calls checkSelfPermission on it, so init must run before any refresh.
     */
    public static Context appContext;
    /**
     * The live controller, or null. stopAll nulls this field before calling stop on the old
     * instance.
     */
    public static BluetoothController bleSession;
    public static OverlayBubbleManager nearbyView;
    public static AppSettings settings;
    public static NotificationHelper notifications;
    /**
     * Main-thread handler whose pending callbacks and messages stopAll removes all at once.
     */
    public static final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * Shared per-peer limit used by queueBoop: at most five accepted Boops per peer within any
     * 60000 ms.
     */
    public static final RecentEventMap rateLimiter = new RecentEventMap();
    public static boolean backgroundEnabled;
    /**
     * Null until the first setBluetoothOn call, so that first call always passes the equality
     * check.
     */
    public static Boolean bluetoothOn;
    public static Integer selectedId;
    /**
     * Built with the int constructor, which leaves byId null; the static block below and stopAll
     * put EmptySet there.
     */
    public static final RecentEventMap lastNearby = new RecentEventMap(0);
    /**
     * FIFO of Pair(peerId, emojiIndex). queueBoop caps it at 16 entries and stopAll clears it.
     */
    public static final ArrayDeque pendingBoops = new ArrayDeque();
    public static long lastCheck = -60000L;
    public static final PresenceTicker retryTask = new PresenceTicker();

    static {
        lastNearby.byId = EmptySet.INSTANCE;
    }

    /** Ids of the nearby Boopers that were seen recently enough to count. */
    public static Set nearbyIds(long now) {
        // Wraps the current Peer values, filters them with a RecentPersonFilter for the given time,
        // and collects their peerIds in iteration order.
        Collection values = BoopState.nearbyById.values();
        Sequence source = CollectionsKt.asSequence(values);
        RecentPersonFilter filter = new RecentPersonFilter(now);
        // Lazily filters the peers with the time-window check.
        Sequence filtered = SequencesKt.filter(source, filter);
        Iterator iterator = filtered.iterator();
        // Returns the immutable EmptySet for no peers, a singleton for exactly one, and a
        // LinkedHashSet otherwise, so callers must not modify the result.
        if (!iterator.hasNext()) {
            return EmptySet.INSTANCE;
        }
        Peer first = (Peer) iterator.next();
        Integer firstId = first.peerId;
        if (!iterator.hasNext()) {
            return Collections.singleton(firstId);
        }
        LinkedHashSet ids = new LinkedHashSet();
        ids.add(firstId);
        while (iterator.hasNext()) {
            Peer peer = (Peer) iterator.next();
            ids.add(peer.peerId);
        }
        return ids;
    }

    /** Sends the next queued Boop, keeping at most one GATT operation active. */
    public static void sendNextBoop() {
        Pair next;
        // While one Boop is in flight nothing else starts, so at most one GATT connection is
        // opened at a time.
        if (BoopState.boopInFlight || pendingBoops.isEmpty()) return;
        next = (Pair) pendingBoops.removeFirst();
        int peerId = ((Number) next.getFirst()).intValue();
        int emojiIndex = ((Number) next.getSecond()).intValue();
        Peer target = (Peer) BoopState.nearbyById.get(peerId);
        BluetoothController session = bleSession;
        // Entries whose peer is gone, or that have no session, or whose peer was last seen more
        // than 90000 ms ago are dropped, and the next entry is tried by recursion. The depth is
        // bounded by the queue size, at most 16.
        if (target == null || session == null || SystemClock.elapsedRealtime() - target.lastSeen > 90000L) {
            sendNextBoop();
            return;
        }
        // The in-flight flag is set before the two guard checks below, which report failure
        // through BoopResultHandler.reportResult.
        BoopState.boopInFlight = true;
        BoopResultHandler statusCallback = new BoopResultHandler();
        if (session.statusNotifier != null) {
            BoopResultHandler.reportResult(Boolean.FALSE, "A boop is already on its way.");
            return;
        }
        if (!session.running) {
            BoopResultHandler.reportResult(Boolean.FALSE, "Boop discovery is not ready. Check Bluetooth.");
            return;
        }
        // Clears earlier Boop state, then stores the callback, so a second send that reaches the
        // check above sees statusNotifier non-null.
        session.disconnectGatt(false, "");
        session.statusNotifier = statusCallback;
        AppSettings sessionSettings = session.settings;
        int localId = sessionSettings.id;
        String shortName = BoopCodec.sanitizeName(sessionSettings.getName());
        // Indices below zero or above BoopCodec.emojis.size() throw IllegalArgumentException.
        if (emojiIndex < 0 || emojiIndex > BoopCodec.emojis.size()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Payload layout: byte 1, then the emoji index, then the encoded sender. For example,
        // emoji 3 with a 10-byte sender gives 12 bytes, [1, 3, sender...].
        byte[] header = {1, (byte) emojiIndex};
        byte[] sender = BoopCodec.encodeMessage(localId, shortName);
        int length = sender.length;
        // Arrays.copyOf pads the 2-byte header with zeros to full length, and arraycopy then fills
        // in the sender from offset 2.
        byte[] payload = Arrays.copyOf(header, 2 + length);
        System.arraycopy(sender, 0, payload, 2, length);
        GattClientCallback gattCallback = new GattClientCallback(session, target, payload, emojiIndex);
        // An ActionRunnable of kind 2 is posted on the session handler to run after 15000 ms, and
        // it is kept in session.connectTimeout.
        ActionRunnable timeout = new ActionRunnable(2, session);
        session.handler.postDelayed(timeout, 15000L);
        session.connectTimeout = timeout;
        try {
            // Connects directly (autoConnect false) over LE transport. A null result, or a
            // RuntimeException such as a SecurityException for a missing permission, ends the Boop
            // through disconnectGatt with a message.
            session.gatt = target.device.connectGatt(session.context, false, gattCallback,
                    BluetoothDevice.TRANSPORT_LE);
            if (session.gatt == null) {
                session.disconnectGatt(false, "Connection unavailable.");
            }
        } catch (RuntimeException e) {
            session.disconnectGatt(false, "Bluetooth unavailable. Check permissions.");
        }
    }

    /** Starts process-wide services without binding to any Activity lifecycle. */
    public static void init(ContextWrapper context) {
        // Later calls return at once, so the fields below are created only once per process.
        if (appContext != null) return;
        appContext = context.getApplicationContext();
        settings = new AppSettings(appContext);
        notifications = new NotificationHelper(appContext);
        nearbyView = new OverlayBubbleManager(appContext, new BoopResultHandler());
    }

    public static void setBluetoothOn(boolean enabled) {
        // Compares against the boxed field, so a repeated broadcast of the same state does
        // nothing.
        if (Boolean.valueOf(enabled).equals(bluetoothOn)) return;
        bluetoothOn = enabled;
        // Always tears everything down first; turning on then rebuilds through refreshAdvertising,
        // and turning off only publishes a status.
        stopAll();
        if (enabled) refreshAdvertising(false);
        else {
            BoopState.statusText = "Bluetooth is off";
            BoopState.notifyListeners();
        }
    }

    /**
     * Starts or stops the BLE controller and the floating overlay to match the settings,
     * the granted permissions and whether Boop is suppressed.
     */
    public static void refreshAdvertising(boolean restart) {
        if (restart) stopAll();

        // When not suppressed, running needs both backgroundEnabled and
        // settings.getBackground(). When suppressed, the code goes on regardless of those
        // two.
        if (!BoopState.suppressed && (!backgroundEnabled || !settings.getBackground())) {
            stopAll();
            return;
        }

        // All three runtime permissions are required; if any one is missing, everything is
        // stopped.
        if (appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != android.content.pm.PackageManager.PERMISSION_GRANTED ||
            appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) != android.content.pm.PackageManager.PERMISSION_GRANTED ||
            appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            stopAll();
            return;
        }

        // A controller is built only when none exists; otherwise an existing session is kept and
        // only the overlay is refreshed below.
        if (bleSession == null) {
            ActionCallback statusListener = new ActionCallback(1);
            ActionCallback messageListener = new ActionCallback(0);
            BluetoothController controller = new BluetoothController(appContext, settings, statusListener, messageListener);
            // If the new controller is not ready, the code checks permissions, then the adapter,
            // then advertiser support to choose a status. Only in the last case does it mark the
            // controller ready itself.
            if (!controller.running) {
                if (appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != android.content.pm.PackageManager.PERMISSION_GRANTED ||
                    appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) != android.content.pm.PackageManager.PERMISSION_GRANTED ||
                    appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    statusListener.invoke("Permissions needed \u00b7 open Boop");
                } else {
                    BluetoothManager manager = controller.bluetoothManager;
                    BluetoothAdapter adapter = manager.getAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        statusListener.invoke("Bluetooth off \u00b7 waiting for you to turn it on");
                    } else if (adapter.getBluetoothLeAdvertiser() == null) {
                        statusListener.invoke("This phone cannot advertise BLE");
                    } else {
                        // ready is set before the GATT server opens. A null server, a rejected
                        // addService or a RuntimeException leads to controller.stop() and an error
                        // status.
                        controller.running = true;
                        statusListener.invoke("Looking for Boopers");
                        try {
                            controller.gattServer = manager.openGattServer(appContext, controller.gattServerCallback);
                            BluetoothGattService service = new BluetoothGattService(BoopCodec.serviceUuid,
                                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
                            service.addCharacteristic(new BluetoothGattCharacteristic(BoopCodec.readUuid,
                                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
                            service.addCharacteristic(new BluetoothGattCharacteristic(BoopCodec.notifyUuid,
                                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
                            service.addCharacteristic(new BluetoothGattCharacteristic(BoopCodec.writeUuid,
                                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                            BluetoothGattServer server = controller.gattServer;
                            if (server == null || !server.addService(service)) {
                                controller.stop();
                                statusListener.invoke("Could not start BLE. Turn off and retry.");
                            }
                        } catch (RuntimeException e) {
                            controller.stop();
                            statusListener.invoke("Bluetooth unavailable. Check permissions and retry.");
                        }
                    }
                }
            }
            // The controller is stored even when it failed to become ready, so later refreshes
            // reuse it until a restart or stopAll clears bleSession.
            bleSession = controller;
            // Runs once, right after a new controller is stored.
            retryTask.run();
        }
        // The overlay gets the current nearby ids. It is shown only when backgroundEnabled is set,
        // the floating setting is on and Boop is not suppressed.
        if (nearbyView != null) {
            nearbyView.update(nearbyIds(SystemClock.elapsedRealtime()),
                    backgroundEnabled && settings.getFloating() && !BoopState.suppressed);
        }
    }

    /** Queues a Boop to a nearby peer, limited per peer and in total. */
    public static void queueBoop(int peerId, int emojiIndex) {
        // tryRecord comes last in the condition, so a Boop rejected for being out of range, having
        // no session or hitting a full queue does not use up a rate slot. For example, a sixth
        // accepted Boop to the same peer within 60000 ms is refused.
        long now = SystemClock.elapsedRealtime();
        if (nearbyIds(now).contains(peerId) && bleSession != null
                && pendingBoops.size() < 16
                && rateLimiter.tryRecord(peerId, now)) {
            pendingBoops.addLast(new Pair(peerId, emojiIndex));
            sendNextBoop();
            BoopState.notifyListeners();
        }
    }

    public static void stopAll() {
        // Requires init, because settings and notifications are dereferenced without checks. It
        // also cancels the "nearby" notification with id 0 and sets the status text from the
        // enabled setting.
        mainHandler.removeCallbacksAndMessages(null);
        pendingBoops.clear();
        BluetoothController controller = bleSession;
        bleSession = null;
        if (controller != null) controller.stop();
        BoopState.boopInFlight = false;
        if (nearbyView != null) nearbyView.update(EmptySet.INSTANCE, false);
        BoopState.nearbyById.clear();
        lastNearby.byId = EmptySet.INSTANCE;
        selectedId = null;
        ((NotificationManager) notifications.notificationManager).cancel("nearby", 0);
        BoopState.statusText = settings.getEnabled() ? "Boopable when Boop is open" : "Not boopable";
        BoopState.notifyListeners();
    }
}
