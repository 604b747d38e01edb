/*
 * Runs once to ask a connected GATT peer to read the Boop read characteristic, or to tear the
 * connection down when that cannot start. Mode 0 works on the controller's client connection and
 * closes it with disconnectClient. Any other mode works on owner.gatt and closes it with
 * disconnectGatt and a user-facing message. In both cases nothing happens if the controller has
 * moved on to a different connection object.
 */
package app.boop;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.protocol.BoopCodec;

public final class GattTask implements Runnable {
    public final BluetoothController owner;
    public final BluetoothGatt gatt;
    /**
     * Nonzero skips the read and disconnects at once.
     */
    public final int forced;
    public final int mode;

    public GattTask(final BluetoothController owner, final BluetoothGatt gatt, final int forced, final int mode) {
        this.owner = owner;
        this.gatt = gatt;
        this.forced = forced;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                final BluetoothController owner = this.owner;
                // Identity check, so a task queued for a connection that has since been replaced
                // does nothing.
                if (owner.clientGatt == this.gatt) {
                    final BluetoothGatt gatt = this.gatt;
                    final BluetoothGattService service = gatt.getService(BoopCodec.serviceUuid);
                    BluetoothGattCharacteristic characteristic = null;
                    if (service != null) {
                        characteristic = service.getCharacteristic(BoopCodec.readUuid);
                    }
                    // The short-circuit order means no read is requested when forced is set or the
                    // characteristic is missing. readCharacteristic returns false when the request
                    // could not be started.
                    if (this.forced != 0 || characteristic == null || !gatt.readCharacteristic(characteristic)) {
                        owner.disconnectClient();
                    }
                }
                return;
            default:
                final BluetoothController owner2 = this.owner;
                if (owner2.gatt == this.gatt) {
                    final BluetoothGatt gatt2 = this.gatt;
                    final BluetoothGattService service2 = gatt2.getService(BoopCodec.serviceUuid);
                    BluetoothGattCharacteristic characteristic2 = null;
                    if (service2 != null) {
                        characteristic2 = service2.getCharacteristic(BoopCodec.readUuid);
                    }
                    if (this.forced != 0 || characteristic2 == null || !gatt2.readCharacteristic(characteristic2)) {
                        // Covers every mode other than 0; false and the message are passed through
                        // to the controller.
                        owner2.disconnectGatt(false, "That phone is not ready for Boop.");
                    }
                }
        }
    }
}
