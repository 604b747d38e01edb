/*
 * Reacts to a GATT connection-state change on the controller's handler. Mode 0 serves the client
 * connection in clientGatt, and any other mode serves the main connection in gatt. Events from a
 * gatt that is no longer current are ignored. A successful connect starts service discovery. A
 * failed discovery start, a disconnect or a nonzero status closes the matching connection, and the
 * main one closes with a user-facing message.
 */
package app.boop;

import android.bluetooth.BluetoothGatt;

public final class ConnectionStateTask implements Runnable {
    public final int mode;
    public final BluetoothGatt gatt;
    public final BluetoothController owner;
    public final int status;
    public final int newState;

    public ConnectionStateTask(BluetoothController owner, BluetoothGatt gatt, int status, int newState, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int newState = this.newState;
        int status = this.status;
        BluetoothGatt bluetoothGatt = this.gatt;
        BluetoothController controller = this.owner;
        switch (mode) {
            case 0:
                if (controller.clientGatt != bluetoothGatt) {
                    return;
                }
                // Status 0 is GATT_SUCCESS. newState 2 is BluetoothProfile.STATE_CONNECTED and 0
                // is STATE_DISCONNECTED.
                if (status == 0 && newState == 2) {
                    if (bluetoothGatt.discoverServices()) {
                        return;
                    }
                    controller.disconnectClient();
                    return;
                } else if (newState == 0 || status != 0) {
                    controller.disconnectClient();
                    return;
                } else {
                    // Intermediate states that arrive with success status, such as connecting, are
                    // left alone.
                    return;
                }
            default:
                if (controller.gatt != bluetoothGatt) {
                    return;
                }
                if (status == 0 && newState == 2) {
                    if (bluetoothGatt.discoverServices()) {
                        return;
                    }
                    controller.disconnectGatt(false, "Could not discover Boop. Try again.");
                    return;
                } else if (newState == 0 || status != 0) {
                    controller.disconnectGatt(false, "They may be out of range. Try again when they drift back.");
                    return;
                } else {
                    return;
                }
        }
    }
}
