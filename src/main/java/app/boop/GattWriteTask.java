/*
 * Handles two GATT events on the controller's handler, chosen by kind. Kind 0 finishes an outgoing
 * write: on the controller's current connection it builds a delivered or rejected message and
 * passes it to disconnectGatt. Kind 1 answers a read request on the local GATT server. It builds
 * this device's profile bytes for the requested characteristic and returns them from the requested
 * offset. The two constructors fill the shared fields differently, so a field's meaning depends on
 * kind.
 */
package app.boop;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import app.protocol.BoopCodec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public final class GattWriteTask implements Runnable {
    public final int kind;
    public final BluetoothController owner;
    public final Object target;
    public final int status;
    public final int requestId;
    public final Object payload;

    public GattWriteTask(BluetoothController bluetoothController, BluetoothGatt bluetoothGatt, int status, int requestId, Peer peer) {
        this.kind = 0;
        this.owner = bluetoothController;
        this.target = bluetoothGatt;
        this.status = status;
        this.requestId = requestId;
        this.payload = peer;
    }

    /**
     * Here status holds the read offset and payload holds the requesting device.
     */
    public GattWriteTask(BluetoothGattCharacteristic bluetoothGattCharacteristic, BluetoothController bluetoothController, int offset, BluetoothDevice bluetoothDevice, int requestId) {
        this.kind = 1;
        this.target = bluetoothGattCharacteristic;
        this.owner = bluetoothController;
        this.status = offset;
        this.payload = bluetoothDevice;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object payload = this.payload;
        BluetoothController bluetoothController = this.owner;
        Object target = this.target;
        switch (kind) {
            case 0: {
                BluetoothGatt gatt = (BluetoothGatt) target;
                Peer peer = (Peer) payload;
                // Callbacks from an older connection no longer match the controller's gatt and are
                // ignored.
                if (bluetoothController.gatt == gatt) {
                    int status = this.status;
                    boolean success = status == 0;
                    String result;
                    if (status == 0) {
                        // requestId doubles as the emoji index: 0 means a plain "Boop", and 3, for
                        // example, selects emojis entry 2.
                        int emojiIndex = this.requestId;
                        result = (emojiIndex == 0 ? "Boop" : BoopCodec.emojis.get(emojiIndex - 1)) + " delivered to " + peer.name + "!";
                    } else {
                        result = "Not accepted. Give them a moment and try again.";
                    }
                    bluetoothController.disconnectGatt(success, result);
                }
                return;
            }
            default: {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) target;
                AppSettings appSettings = bluetoothController.settings;
                BluetoothDevice remoteDevice = (BluetoothDevice) payload;
                byte[] value;
                // The notify characteristic carries a 4-byte header plus the name, in ASCII if
                // every char is below 128 and in UTF-8 otherwise. Every other characteristic gets
                // the encoded id and sanitized name.
                if (Objects.equals(characteristic.getUuid(), BoopCodec.notifyUuid)) {
                    String name = appSettings.getName();
                    int rgb = appSettings.prefs.getInt("accent", -5337857);
                    // An invalid stored name throws here before any response is sent.
                    if (!BoopCodec.isValidName(name)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    boolean ascii = true;
                    for (int i = 0; i < name.length(); i++) {
                        if (name.charAt(i) >= 128) {
                            ascii = false;
                            break;
                        }
                    }
                    // Header: encoding flag followed by the accent colour as RGB.
                    byte[] header = new byte[]{ascii ? (byte) 1 : (byte) 2, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
                    // For name "Ana" with an accent whose low three bytes are 11 22 33 hex, the
                    // value is 01 11 22 33 followed by three ASCII bytes, 7 bytes in all.
                    Charset charset = ascii ? StandardCharsets.US_ASCII : StandardCharsets.UTF_8;
                    byte[] nameBytes = name.getBytes(charset);
                    value = Arrays.copyOf(header, 4 + nameBytes.length);
                    System.arraycopy(nameBytes, 0, value, 4, nameBytes.length);
                } else {
                    value = BoopCodec.encodeMessage(appSettings.id, BoopCodec.sanitizeName(appSettings.getName()));
                }
                int offset = this.status;
                int requestId = this.requestId;
                // Offsets from 0 up to value.length are accepted, and an offset equal to the
                // length returns an empty slice. A response also needs the service enabled and the
                // read or notify characteristic.
                if (appSettings.getEnabled() && kotlin.collections.ArraysKt.toSet(new UUID[]{BoopCodec.readUuid, BoopCodec.notifyUuid}).contains(characteristic.getUuid()) && offset >= 0 && offset <= value.length) {
                    BluetoothGattServer gattServer = bluetoothController.gattServer;
                    if (gattServer != null) {
                        gattServer.sendResponse(remoteDevice, requestId, 0, offset, kotlin.collections.ArraysKt.copyOfRange(value, offset, value.length));
                    }
                } else {
                    BluetoothGattServer gattServer = bluetoothController.gattServer;
                    if (gattServer != null) {
                        // Every other case gets status 7 with no value. With no server open, no
                        // response is sent at all.
                        gattServer.sendResponse(remoteDevice, requestId, 7, offset, null);
                    }
                }
                return;
            }
        }
    }
}
