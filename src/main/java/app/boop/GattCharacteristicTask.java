/*
 * Runs on the controller's handler to finish one characteristic step of a Bluetooth GATT exchange
 * with a nearby peer. Mode 0 handles a read result: a message from the read characteristic is
 * checked against the peer's id and then chains a read of the notify characteristic, and any other
 * characteristic is parsed as a profile that refreshes the peer's entry in BoopState.nearbyById.
 * Mode 1 checks the decoded message the same way and then writes the outgoing payload to the write
 * characteristic. Both modes ignore results from a connection that is no longer current and close
 * the connection on any failure.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.SystemClock;

import app.protocol.BoopCodec;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public final class GattCharacteristicTask implements Runnable {

    /**
     * Set to 0 by the first constructor and to 1 by the second; run() handles 0 as a read result
     * and every other value as the write path.
     */
    public final int mode;

    public final BluetoothController owner;
    public final BluetoothGatt gatt;
    public final int status;
    // The characteristic that was read in mode 0, the outgoing payload in mode 1.
    public final Object extra;
    public final byte[] value;
    public final Peer device;

    /**
     * Mode 0: the read characteristic goes into extra and value holds the bytes read from it.
     */
    public GattCharacteristicTask(
            BluetoothController owner,
            BluetoothGatt gatt,
            int status,
            BluetoothGattCharacteristic characteristic,
            byte[] value,
            Peer device
    ) {
        this.mode = 0;
        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
        this.extra = characteristic;
        this.value = value;
        this.device = device;
    }

    /**
     * Mode 1: value is the message checked against device.peerId before payload is written.
     */
    public GattCharacteristicTask(
            BluetoothController owner,
            BluetoothGatt gatt,
            int status,
            byte[] value,
            Peer device,
            byte[] payload
    ) {
        this.mode = 1;
        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
        this.value = value;
        this.device = device;
        this.extra = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) this.extra;
                int expectedId = this.device.peerId;
                BluetoothController owner = this.owner;
                // A result from a gatt that has since been replaced is dropped without touching
                // the current client connection.
                if (owner.clientGatt != this.gatt) {
                    return;
                }
                // Status 0 is BluetoothGatt.GATT_SUCCESS; any other status ends the client
                // connection.
                if (this.status != 0) {
                    owner.disconnectClient();
                    return;
                }

                // The read characteristic carries the peer's id message. Any other characteristic,
                // such as the notify characteristic read below, comes back as a new task and takes
                // the else branch.
                if (Intrinsics.areEqual(characteristic.getUuid(), BoopCodec.readUuid)) {
                    BluetoothGatt localClientGatt = owner.clientGatt;
                    BluetoothGattService service = localClientGatt.getService(BoopCodec.serviceUuid);
                    BluetoothGattCharacteristic notifyCharacteristic = service != null
                            ? service.getCharacteristic(BoopCodec.notifyUuid)
                            : null;

                    app.util.Pair messageInfo = BoopCodec.decodeMessage(this.value);
                    // Each failure ends the connection: no message, a different peer id, a missing
                    // notify characteristic, or a read that did not start. On success the
                    // connection stays open for that read's callback.
                    if (messageInfo == null
                            || ((Number) messageInfo.first).intValue() != expectedId
                            || notifyCharacteristic == null
                            || !localClientGatt.readCharacteristic(notifyCharacteristic)) {
                        owner.disconnectClient();
                    }
                } else {
                    byte[] payload = this.value;
                    app.util.Pair profile = null;
                    // Payload layout: byte 0 is the encoding (1 ASCII, 2 UTF-8), bytes 1 to 3 are
                    // red, green and blue, and bytes 4 onward are the name. The 5 to 20 byte size
                    // check means the name is 1 to 16 bytes. For example, an 8-byte payload {1,
                    // 0x12, 0x34, 0x56, 'B', 'o', 'o', 'p'} yields the name "Boop".
                    int payloadSize = payload.length;

                    outer: {
                        if (payloadSize >= 5 && payloadSize < 21) {
                            byte encoding = payload[0];
                            if (encoding >= 1 && encoding < 3) {
                                Charset charset = encoding == 1 ? StandardCharsets.US_ASCII : StandardCharsets.UTF_8;
                            // REPORT makes decode throw on malformed or unmappable bytes, and the
                            // catch below then leaves profile null.
                            CharsetDecoder decoder = charset.newDecoder();
                            CodingErrorAction reportAction = CodingErrorAction.REPORT;
                            try {
                                String decoded = decoder.onMalformedInput(reportAction)
                                        .onUnmappableCharacter(reportAction)
                                        .decode(ByteBuffer.wrap(payload, 4, payload.length - 4))
                                        .toString();
                                Intrinsics.checkNotNull(decoded);
                                if (BoopCodec.isValidName(decoded)) {
                                    // ASCII names are limited in length and to letters, digits, '_' and spaces.
                                    if (payload[0] == 1) {
                                        // An ASCII payload over 16 bytes, which is a name over 12
                                        // characters, is rejected. UTF-8 names may use the full 16
                                        // bytes.
                                        if (payload.length > 16) {
                                            break outer;
                                        }
                                        for (int i = 0; i < decoded.length(); i++) {
                                            char ch = decoded.charAt(i);
                                            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != ' ') {
                                                break outer;
                                            }
                                        }
                                    }
                                    // Alpha is forced to 0xFF. The & 0xFF masks undo sign
                                    // extension, so the bytes 0x12, 0x34, 0x56 give 0xFF123456,
                                    // and a byte of 0x80 contributes 0x80 rather than a negative
                                    // value.
                                    int color = 0xFF000000
                                            | ((payload[1] & 0xFF) << 16)
                                            | ((payload[2] & 0xFF) << 8)
                                            | (payload[3] & 0xFF);
                                    profile = new app.util.Pair(decoded, Integer.valueOf(color));
                                }
                            } catch (CharacterCodingException codingException) {
                                break outer;
                            }
                            }
                        }
                    }

                    // The entry is updated only when a profile parsed, the peer is still listed,
                    // and Intrinsics.areEqual finds its advertisedName equal to the one this task
                    // was created with.
                    Peer currentPeer = (Peer) BoopState.nearbyById.get(expectedId);
                    if (!(profile == null
                            || currentPeer == null
                            || !Intrinsics.areEqual(
                                    currentPeer.advertisedName,
                                    this.device.advertisedName))) {
                        Integer key = Integer.valueOf(expectedId);
                        // The copy takes the sanitized name, the parsed color and the current
                        // elapsedRealtime. notifyListeners follows the put, so listeners see the
                        // new entry.
                        Peer updatedPeer = Peer.copy(
                                currentPeer,
                                NameFilter.sanitizeName((String) profile.first),
                                null,
                                0L,
                                (Integer) profile.second,
                                SystemClock.elapsedRealtime(),
                                77
                        );
                        BoopState.nearbyById.put(key, updatedPeer);
                        BoopState.notifyListeners();
                    }
                    // Reading the profile ends the client connection whether or not parsing
                    // succeeded.
                    owner.disconnectClient();
                }
                break;
            }
            default: {
                byte[] payload = (byte[]) this.extra;
                // The write path uses owner.gatt, a different connection from the clientGatt used
                // by mode 0.
                if (this.owner.gatt != this.gatt) {
                    return;
                }
                if (this.status != 0) {
                    this.owner.disconnectGatt(false, "That phone changed. Choose their next bubble.");
                    return;
                }
                app.util.Pair messageInfo = BoopCodec.decodeMessage(this.value);
                // An undecodable message or a different peer id is reported as the phone having
                // changed.
                if (messageInfo != null && ((Number) messageInfo.first).intValue() == this.device.peerId) {
                    BluetoothGatt currentGatt = this.owner.gatt;
                    BluetoothGattService service = currentGatt.getService(BoopCodec.serviceUuid);
                    BluetoothGattCharacteristic writeCharacteristic = service != null
                            ? service.getCharacteristic(BoopCodec.writeUuid)
                            : null;
                    if (writeCharacteristic == null) {
                        this.owner.disconnectGatt(false, "Boop is unavailable on that phone.");
                    } else {
                        boolean writeStarted = true;
                        int sdkInt = Build.VERSION.SDK_INT;
                    // On API 33 and later the BleCompat helper is used and a result of 0 counts as
                    // started. Older versions use the deprecated setValue and writeCharacteristic,
                    // and write type 2 is WRITE_TYPE_DEFAULT, which expects a response.
                    if (sdkInt >= 33) {
                        writeStarted = BleCompat.writeCharacteristicCompat(
                                this.owner.gatt,
                                writeCharacteristic,
                                payload
                        ) == 0;
                    } else {
                        writeCharacteristic.setWriteType(2);
                        writeCharacteristic.setValue(payload);
                        writeStarted = this.owner.gatt.writeCharacteristic(writeCharacteristic);
                    }
                        // Only a write that could not be queued is treated as a failure here.
                        if (!writeStarted) {
                            this.owner.disconnectGatt(false, "Could not send. Try again.");
                        }
                    }
                } else {
                    this.owner.disconnectGatt(false, "That phone changed. Choose their next bubble.");
                }
                break;
            }
        }
    }
}
