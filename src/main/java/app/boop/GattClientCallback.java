/*
 * Bridges GATT client callbacks for one outgoing send to the controller's handler. Each event is
 * posted as a task carrying the controller and the gatt, so the connection, discovery, read and
 * write steps run on the handler thread. The peer, payload and request id fixed at construction
 * travel with the tasks.
 */
package app.boop;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

public final class GattClientCallback extends BluetoothGattCallback {
    public final BluetoothController owner;
    public final Peer device;
    public final byte[] payload;
    public final int requestId;

    public GattClientCallback(BluetoothController bluetoothController, Peer peer, byte[] bArr, int i) {
        this.owner = bluetoothController;
        this.device = peer;
        this.payload = bArr;
        this.requestId = i;
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        this.owner.handler.post(new GattCharacteristicTask(this.owner, gatt, status, value, this.device, this.payload));
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // requestId is passed on to GattWriteTask, which reads it as the emoji index of the
        // delivered message.
        this.owner.handler.post(new GattWriteTask(this.owner, gatt, status, this.requestId, this.device));
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        this.owner.handler.post(new ConnectionStateTask(this.owner, gatt, status, newState, 1));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.owner.handler.post(new GattTask(this.owner, gatt, status, 1));
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothController bluetoothController = this.owner;
        byte[] value = characteristic.getValue();
        // The older overload reads the value from the characteristic. A null becomes an empty
        // array, so the task never receives null.
        if (value == null) {
            value = new byte[0];
        }
        bluetoothController.handler.post(new GattCharacteristicTask(bluetoothController, gatt, status, value, this.device, this.payload));
    }
}
