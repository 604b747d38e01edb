/*
 * Robolectric tests for the Bluetooth path, along with helpers that the other test classes reuse.
 * The radio is simulated by calling the callbacks the app registers. Scan callbacks get crafted
 * advertising records, the GATT server callback gets service-added events and incoming write
 * requests, and the client GATT callback gets a connection. boopable and boopableAndAdvertising
 * bring the app to the state most tests start from. seePeer, peerAnswers and receive then play the
 * other phone. boop builds the same Boop frame the app sends, so tests compare raw bytes.
 */
package com.bradalix.boop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import app.boop.BluetoothController;
import app.boop.BoopManager;
import app.boop.BoopState;
import app.boop.Bubble;
import app.protocol.BoopCodec;

/** Jobs 6 to 10 and 14: Bluetooth, with Robolectric's shadows as the radio and the other phones. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The three nearby-device runtime permissions; boopable grants them and reports them back to
     * the activity.
     */
    static final String[] NEARBY = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Presses the positive button of the newest dialog, then idles a second so whatever the click
     * starts gets to run.
     */
    static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(1);
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Turns on "Be boopable" as a user does, answering the permission request with grant. */
    static MainActivity boopable(boolean grant) {
        MainActivity activity = SettingsTest.openSettings();
        // The adapter is switched on first, so the app does not find Bluetooth off when the toggle
        // is pressed.
        Shadows.shadowOf(adapter()).setEnabled(true);
        activity.bubbleToggle.performClick();
        TestSupport.idle(1);
        // Two dialogs come up in turn after the toggle, and both are confirmed before the
        // permission request.
        clickPositive();
        clickPositive();
        // The first requested permission being BLUETOOTH_SCAN shows the request was actually made.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEARBY);
        // Robolectric does not answer permission requests, so the test delivers the result itself
        // with request code 10. The int[3] is all zeros, which is PERMISSION_GRANTED, even when
        // grant is false. Since refusedPermissionLeavesItOff still ends up off, the outcome
        // follows the permissions actually held, not this array.
        activity.onRequestPermissionsResult(10, NEARBY, new int[3]);
        TestSupport.idle(1);
        return activity;
    }

    /** Boopable, with the GATT service added as the radio reports it, then back on the bubbles. */
    static MainActivity boopableAndAdvertising() {
        MainActivity activity = boopable(true);
        BluetoothController controller = BoopManager.bleSession;
        // The shadow server never calls onServiceAdded, so the test reports status 0 for the
        // service the app added; beBoopableAdvertisesUntilSwitchedOff shows advertising starts
        // only after this.
        controller.gattServerCallback.onServiceAdded(0, controller.gattServer.getService(BoopCodec.serviceUuid));
        TestSupport.idle(1);
        // Back leaves the settings screen and returns to the bubbles.
        activity.onBackPressed();
        TestSupport.idle(1);
        return activity;
    }

    /** The radio reports another phone advertising the Boop service data. */
    static BluetoothDevice seePeer(int id, String name) {
        byte[] data = BoopCodec.encodeMessage(id, name);
        // This builds one AD structure: a length byte, type 0x21 (service data with a 128-bit
        // UUID), then the UUID least significant half first in little-endian order, then the
        // payload. The length byte counts the type byte, the UUID and the data, but not itself.
        // For example, a 9-byte payload gives a length byte of 26 in a 27-byte record.
        ByteBuffer record = ByteBuffer.allocate(2 + 16 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) (1 + 16 + data.length)).put((byte) 0x21);
        record.putLong(BoopCodec.serviceUuid.getLeastSignificantBits()).putLong(BoopCodec.serviceUuid.getMostSignificantBits()).put(data);
        // The last two address bytes are the id's high and low bytes, so 4242 becomes
        // 11:22:33:44:10:92, and repeated sightings of one id come from the same device.
        BluetoothDevice device = adapter().getRemoteDevice(String.format("11:22:33:44:%02X:%02X", (id >> 8) & 255, id & 255));
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos());
        // Each registered scan callback receives the result with callback type 1, signal strength
        // -50 and the current time.
        for (ScanCallback callback : Shadows.shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) callback.onScanResult(1, result);
        TestSupport.idle(1);
        return device;
    }

    /** The other phone takes the Boop's connection: it connects, offers its service and takes the write. */
    static byte[] peerAnswers(int id, String name) {
        // The app's outgoing client connection, opened for the Boop, must already exist when this
        // is called.
        BluetoothGatt gatt = BoopManager.bleSession.gatt;
        BluetoothGattService service = new BluetoothGattService(BoopCodec.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(BoopCodec.readUuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The readable characteristic carries the peer's encoded id and name; the writable one is
        // where the Boop lands.
        read.setValue(BoopCodec.encodeMessage(id, name));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(BoopCodec.writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
        shadow.addDiscoverableService(service);
        // Status 0 with new state 2 reports a successful connection; the test then returns the
        // latest bytes the app wrote.
        shadow.getGattCallback().onConnectionStateChange(gatt, 0, 2);
        TestSupport.idle(1);
        return shadow.getLatestWrittenBytes();
    }

    /** Another phone writes a Boop to this phone's GATT server. */
    static void receive(BluetoothDevice from, byte[] payload) {
        BluetoothGattCharacteristic write = BoopManager.bleSession.gattServer.getService(BoopCodec.serviceUuid).getCharacteristic(BoopCodec.writeUuid);
        // A write with request id 1, not prepared, needing a response, at offset 0, delivered as
        // the app's GATT server would receive it.
        Shadows.shadowOf(BoopManager.bleSession.gattServer).notifyOnCharacteristicWriteRequest(from, 1, write, false, true, 0, payload);
        TestSupport.idle(1);
    }

    static byte[] boop(int emoji, int id, String name) {
        byte[] sender = BoopCodec.encodeMessage(id, name);
        // The frame is byte 1, the emoji byte, then the sender's encoded id and name. copyOf pads
        // the array with zeros to full length, and arraycopy then fills in the sender.
        // badOrTooFrequentWritesAreRefused shows a first byte of 2 is refused.
        byte[] payload = Arrays.copyOf(new byte[]{1, (byte) emoji}, 2 + sender.length);
        System.arraycopy(sender, 0, payload, 2, sender.length);
        return payload;
    }

    static Bubble bubbleOf(MainActivity activity, int id) {
        // Integer.valueOf(id).equals copes with bubbles whose peerId is null; the method returns
        // null if no bubble has that id.
        for (Bubble bubble : activity.bubbleView.bubbleWorld.bubbles) if (Integer.valueOf(id).equals(bubble.peerId)) return bubble;
        return null;
    }

    @Test
    public void beBoopableAdvertisesUntilSwitchedOff() {
        MainActivity activity = boopable(true);
        BluetoothController controller = BoopManager.bleSession;
        assertTrue(activity.settings.getEnabled());
        assertTrue(controller.running);
        // Before the server's service is reported, the status still reads as looking; after it,
        // one advertisement starts and the status changes.
        assertEquals("Looking for Boopers", BoopState.statusText);
        controller.gattServerCallback.onServiceAdded(0, controller.gattServer.getService(BoopCodec.serviceUuid));
        TestSupport.idle(1);
        assertEquals(1, Shadows.shadowOf(adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals("Boopable · finding nearby Boopers", BoopState.statusText);
        // Exactly one scan is active while boopable.
        assertEquals(1, Shadows.shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());

        activity.bubbleToggle.performClick();
        TestSupport.idle(1);
        assertFalse(activity.settings.getEnabled());
        assertFalse(controller.running);
        // Switching off stops the old controller and drops its GATT server, and a new session
        // takes its place.
        assertNull(controller.gattServer);
        // While the app is open it still looks for Boopers, but no longer advertises.
        BluetoothController exploring = BoopManager.bleSession;
        exploring.gattServerCallback.onServiceAdded(0, exploring.gattServer.getService(BoopCodec.serviceUuid));
        TestSupport.idle(1);
        assertEquals("Exploring nearby", BoopState.statusText);
        // The advertisement count falls from 1 to 0, even though the new session's service was
        // reported.
        assertEquals(0, Shadows.shadowOf(adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void refusedPermissionLeavesItOff() {
        MainActivity activity = boopable(false);
        assertFalse(activity.settings.getEnabled());
        assertNull(BoopManager.bleSession);
        // The refusal leaves no session at all and shows a dialog explaining that only decorative
        // bubbles remain.
        assertEquals("Nearby permission wasn’t granted. You can still pop decorative bubbles.", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void nearbyPhoneBecomesBubbleAndGoesWhenStale() {
        MainActivity activity = boopableAndAdvertising();
        seePeer(4242, "Ana");
        // nearbyById maps each peer id to its Peer, and a bubble with that peer's label is added
        // to the field.
        assertEquals("Ana", ((app.boop.Peer) BoopState.nearbyById.get(4242)).name);
        assertEquals("Ana", bubbleOf(activity, 4242).label);
        // A phone of our own id is not listed, and one not seen for 90 s is dropped on the next result.
        seePeer(activity.settings.id, "Booper");
        assertFalse(BoopState.nearbyById.containsKey(activity.settings.id));
        // 91 seconds passes the 90-second limit, and pruning happens only when the next result
        // arrives, so the set is exactly the newest peer.
        TestSupport.idle(91);
        seePeer(77, "Bo");
        assertEquals(java.util.Collections.singleton(77), BoopState.nearbyById.keySet());
    }

    @Test
    public void tappingBubbleDeliversBoop() {
        MainActivity activity = boopableAndAdvertising();
        seePeer(4242, "Ana");
        // boopById returns true for a bubble it knows; the Boop then stays in flight until the
        // peer answers.
        assertTrue(activity.bubbleView.boopById(bubbleOf(activity, 4242).id));
        TestSupport.idle(1);
        assertTrue(BoopState.boopInFlight);
        assertArrayEquals(boop(0, activity.settings.id, "Booper"), peerAnswers(4242, "Ana"));
        assertEquals("Boop delivered to Ana!", BoopState.tagline);
        assertFalse(BoopState.boopInFlight);
        // A delivered Boop ends the flight and clears the client connection.
        assertNull(BoopManager.bleSession.gatt);
    }

    @Test
    public void longNameTravelsShortened() {
        // A nine-letter name stored under "name" in the "boop" preferences still advertises, and
        // travels cut to its first eight letters; RulesTest shows the codec rejects nine-character
        // names.
        RuntimeEnvironment.getApplication().getSharedPreferences("boop", 0).edit().putString("name", "Alexandra").commit();
        MainActivity activity = boopableAndAdvertising();
        assertEquals(1, Shadows.shadowOf(adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        seePeer(4242, "Ana");
        activity.bubbleView.boopById(bubbleOf(activity, 4242).id);
        TestSupport.idle(1);
        assertArrayEquals(boop(0, activity.settings.id, "Alexandr"), peerAnswers(4242, "Ana"));
    }

    @Test
    public void boopWithoutReplyTimesOutAfterFifteenSeconds() {
        MainActivity activity = boopableAndAdvertising();
        seePeer(4242, "Ana");
        activity.bubbleView.boopById(bubbleOf(activity, 4242).id);
        // Still in flight at 13 seconds and timed out by 16 fits the 15-second limit in the test's
        // name.
        TestSupport.idle(13);
        assertTrue(BoopState.boopInFlight);
        TestSupport.idle(3);
        assertEquals("That Boop didn’t reach them. They may have drifted away.", BoopState.tagline);
        assertFalse(BoopState.boopInFlight);
    }

    @Test
    public void boopsQueueOneAtATimeAndFivePerMinute() {
        boopableAndAdvertising();
        seePeer(4242, "Ana");
        // Of seven queued Boops to one peer, one is sent at once, four wait, and the last two go
        // beyond five in a minute and are dropped.
        for (int i = 0; i < 7; i++) BoopManager.queueBoop(4242, 0);
        // One is in flight, four wait, and the sixth and seventh in the minute are refused.
        assertTrue(BoopState.boopInFlight);
        assertEquals(4, BoopManager.pendingBoops.size());
        BoopManager.queueBoop(99, 0);
        assertEquals("a phone that is not nearby gets nothing", 4, BoopManager.pendingBoops.size());
    }

    @Test
    public void receivedBoopShowsTaglineAndNotification() {
        boopableAndAdvertising();
        BluetoothDevice ana = seePeer(4242, "Ana");
        // The Boop comes from a device already seen, so it carries that peer's name.
        receive(ana, boop(0, 4242, "Ana"));
        assertEquals("Ana booped you.", BoopState.tagline);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification's tag is "incoming-boop" and its id is the sender's peer id; its first
        // action is the reply.
        Notification notification = Shadows.shadowOf(manager).getNotification("incoming-boop", 4242);
        assertEquals("Reply with an emoji", notification.actions[0].title.toString());
    }

    @Test
    public void unknownSendersNameIsFiltered() {
        boopableAndAdvertising();
        // An unseen device with a name that NameFilter replaces shows up under the fallback name.
        receive(adapter().getRemoteDevice("11:22:33:44:55:66"), boop(0, 99, "Sh1t"));
        assertEquals("Booper booped you.", BoopState.tagline);
    }

    @Test
    public void badOrTooFrequentWritesAreRefused() {
        boopableAndAdvertising();
        BluetoothDevice ana = seePeer(4242, "Ana");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        byte[] bad = boop(0, 4242, "Ana");
        bad[0] = 2;
        // After the frames with the wrong first byte and the unknown emoji 9, the tagline is still
        // the default and no notification is posted, so neither was taken.
        receive(ana, bad);
        receive(ana, boop(9, 4242, "Ana"));
        assertEquals("A tiny Boop. A real conversation.", BoopState.tagline);
        assertNull(Shadows.shadowOf(manager).getNotification("incoming-boop", 4242));
        for (int i = 0; i < 5; i++) receive(ana, boop(0, 4242, "Ana"));
        receive(ana, boop(1, 4242, "Ana"));
        assertEquals("Ana booped you.", BoopState.tagline);
    }

    @Test
    public void replyFromNotificationSendsChosenEmoji() {
        MainActivity activity = boopableAndAdvertising();
        BluetoothDevice ana = seePeer(4242, "Ana");
        receive(ana, boop(0, 4242, "Ana"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = Shadows.shadowOf(manager).getNotification("incoming-boop", 4242);
        // The reply action's saved intent is handed to onNewIntent, as opening the notification
        // action would do.
        activity.onNewIntent(Shadows.shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        TestSupport.idle(1);
        assertEquals("A tiny reply", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestSupport.idle(1);
        // The list item at index 2 goes out as emoji byte 3, and the tagline uses emojis.get(2).
        assertEquals(3, peerAnswers(4242, "Ana")[1]);
        assertEquals(BoopCodec.emojis.get(2) + " delivered to Ana!", BoopState.tagline);
    }

    @Test
    public void bluetoothOffStopsAndOnRestarts() {
        boopableAndAdvertising();
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        TestSupport.idle(1);
        // Turning the adapter off drops the session and shows the off status; turning it on starts
        // a new running session.
        assertEquals("Bluetooth is off", BoopState.statusText);
        assertNull(BoopManager.bleSession);
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        RuntimeEnvironment.getApplication().sendBroadcast(on);
        TestSupport.idle(1);
        assertTrue(BoopManager.bleSession.running);
        assertEquals("Looking for Boopers", BoopState.statusText);
    }
}
