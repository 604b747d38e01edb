/*
 * Receives GATT callbacks and posts each one to the controller's handler as a task, so all
 * handling runs on that handler's thread in posting order. Connection changes go to
 * ConnectionStateTask mode 0, service discovery to GattTask mode 0, and characteristic reads to
 * GattCharacteristicTask along with the peer this callback was created for.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

public final class BleGattCallback extends BluetoothGattCallback {
    public final BluetoothController owner;
    public final Peer device;

    public BleGattCallback(BluetoothController owner, Peer device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        BluetoothController controller = this.owner;
        controller.handler.post(new ConnectionStateTask(controller, gatt, status, newState, 0));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        BluetoothController controller = this.owner;
        controller.handler.post(new GattTask(controller, gatt, status, 0));
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        BluetoothController controller = this.owner;
        controller.handler.post(new GattCharacteristicTask(controller, gatt, status, characteristic, value, this.device));
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        byte[] value = characteristic.getValue();
        if (value == null) {
            value = new byte[0];
        }
        BluetoothController controller = this.owner;
        controller.handler.post(new GattCharacteristicTask(controller, gatt, status, characteristic, value, this.device));
    }
}
