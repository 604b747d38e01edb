/*
 * Handles one characteristic write on the controller's handler thread, and only while the
 * controller is running. The write is parsed as a boop, then accepted or refused, and it is
 * answered with a matching GATT status when the remote asked for a response. An accepted boop
 * updates the sender's nearby entry, the shared tagline and a per-sender notification, and then
 * notifies the BoopState listeners.
 */
package app.boop;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.os.SystemClock;

import com.bradalix.boop.R;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import app.protocol.BoopCodec;
import kotlin.jvm.internal.Intrinsics;

public final class WriteRequestHandler implements Runnable
{
    public final BluetoothController controller;
    public final boolean preparedWrite;
    public final int offset;
    public final BluetoothGattCharacteristic characteristic;
    public final byte[] value;
    public final boolean responseNeeded;
    public final BluetoothDevice device;
    public final int requestId;

    public WriteRequestHandler(BluetoothController controller, boolean preparedWrite, int offset, BluetoothGattCharacteristic characteristic, byte[] received, boolean responseNeeded, BluetoothDevice device, int requestId) {
        this.controller = controller;
        this.preparedWrite = preparedWrite;
        this.offset = offset;
        this.characteristic = characteristic;
        this.value = received;
        this.responseNeeded = responseNeeded;
        this.device = device;
        this.requestId = requestId;
    }

    @Override
    public void run()
    {
        BluetoothController controller = this.controller;
        boolean running = controller.running;
        AppSettings settings = controller.settings;
        if (running) {
            app.util.Triple receivedBoop;
            // Only a single, non-prepared write at offset 0 to BoopCodec.writeUuid is parsed;
            // anything else is refused.
            if (this.preparedWrite || this.offset != 0 || !Intrinsics.areEqual(this.characteristic.getUuid(), BoopCodec.writeUuid)) {
                receivedBoop = null;
            } else {
                byte[] received = this.value;
                int length = received.length;
                // A valid payload is 7 to 14 bytes long and its first byte equals 1. The second
                // byte is the emoji index, and the bytes from index 2 onward carry the encoded
                // sender.
                if (length >= 7 && length < 15 && received[0] == 1) {
                    int emojiCount = BoopCodec.emojis.size();
                    byte emojiByte = received[1];
                    // Java bytes are signed, so index bytes of 128 or more read as negative and
                    // fail here. An index of 0 is a plain boop, and 1 up to the emoji count
                    // selects an emoji.
                    if (!(0 <= emojiByte && emojiByte <= emojiCount)) {
                        receivedBoop = null;
                    } else {
                        // A null result from decodeMessage refuses the write; otherwise its two
                        // parts are taken as the sender id and the sender name.
                        app.util.Pair pair = BoopCodec.decodeMessage(kotlin.collections.ArraysKt.copyOfRange(received, 2, received.length));
                        if (pair == null) {
                            receivedBoop = null;
                        } else {
                            int senderId = ((Number) pair.first).intValue();
                            String senderName = (String) pair.second;
                            receivedBoop = new app.util.Triple(senderId, senderName, (int) received[1]);
                        }
                    }
                } else {
                    receivedBoop = null;
                }
            }

            long elapsedRealtime = SystemClock.elapsedRealtime();
            Number senderNumber;
            // A boop is accepted only while enabled, only when it is valid and its sender id
            // differs from this device's own id, and only when tryRecord returns true for that
            // sender and time. Short-circuiting skips the tryRecord call in every other case.
            boolean accepted = settings.getEnabled() && receivedBoop != null
                    && (senderNumber = (Number) receivedBoop.first).intValue() != settings.id
                    && controller.deviceRegistry.tryRecord(senderNumber.intValue(), elapsedRealtime);

            if (this.responseNeeded) {
                BluetoothGattServer gattServer = controller.gattServer;
                if (gattServer != null) {
                    // Status 0 is GATT_SUCCESS and 257 is GATT_FAILURE. No response is sent when
                    // the remote did not ask for one or when the server is already null.
                    int status = accepted ? 0 : 257;
                    gattServer.sendResponse(this.device, this.requestId, status, 0, null);
                }
            }

            if (accepted) {
                LinkedHashMap nearby = BoopState.nearbyById;
                Integer senderKey = receivedBoop.first;
                Peer peer = (Peer) nearby.get(senderKey);
                if (peer != null) {
                    // A known sender's entry is replaced with a copy that includes the device that
                    // wrote; unknown senders are not added.
                    nearby.put(senderKey, Peer.copy(peer, null, this.device, 0L, null, 0L, 123));
                }
                int senderId = senderKey;
                String nameString = (String) receivedBoop.second;
                int emojiIndex = receivedBoop.third;
                Intrinsics.checkNotNullParameter(nameString, "name");
                LinkedHashSet sanitizerEntries = NameFilter.blockedWords;
                Peer current = (Peer) nearby.get(senderKey);
                // The name already stored for a known peer wins over the transmitted one, and
                // whichever is used is sanitized before display.
                String finalNameString = NameFilter.sanitizeName(current != null ? current.name : nameString);
                String message;
                // Index 0 forms "<name> booped you."; index 3, for example, reads emojis.get(2)
                // and forms "<emoji> from <name>".
                if (emojiIndex == 0) {
                    message = finalNameString.concat(" booped you.");
                } else {
                    message = BoopCodec.emojis.get(emojiIndex - 1) + " from " + finalNameString;
                }

                Intrinsics.checkNotNullParameter(message, "<set-?>");
                BoopState.tagline = message;
                // The notification is posted with tag "incoming-boop" and the sender id, so a
                // newer boop from the same sender replaces the earlier notification. It also
                // offers an emoji reply action.
                NotificationHelper notifications = BoopManager.notifications;
                if (notifications == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("notifications");
                    throw null;
                }
                ((NotificationManager) notifications.notificationManager)
                        .notify("incoming-boop", senderId,
                        new Notification.Builder((Context) notifications.context, "boops_mouth_v1")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(emojiIndex == 0 ? "Boop!" : BoopCodec.emojis.get(emojiIndex - 1) + " from " + finalNameString)
                        .setContentText(emojiIndex == 0 ? finalNameString.concat(" booped you.") : "They sent you an emoji Boop!")
                        .setContentIntent(NotificationHelper.createMainIntent(notifications, senderKey, 2)).setAutoCancel(true).setCategory(Notification.CATEGORY_SOCIAL).setVisibility(Notification.VISIBILITY_PRIVATE)
                        .addAction(new Notification.Action.Builder(null, "Reply with an emoji", notifications.createOpenIntent(senderKey, true)).build())
                        .build());
                BoopState.notifyListeners();
            }
        }
    }
}
