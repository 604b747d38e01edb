/*
 * Receives GATT server callbacks for the controller and posts each event as a runnable to the
 * controller's main-looper handler. The work therefore runs on the main thread rather than on the
 * callback's thread.
 */
package app.boop;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import kotlin.jvm.internal.Intrinsics;

public final class GattServerCallback extends BluetoothGattServerCallback
{
    public final BluetoothController controller;

    public GattServerCallback(BluetoothController controller) {
        this.controller = controller;
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int state, int newState)
    {
        Intrinsics.checkNotNullParameter(device, "device");
        // newState 2 is STATE_CONNECTED. Each connected device has its server connection cancelled
        // 20 seconds later by a DeviceTask, unless the handler's callbacks are cleared first.
        if (newState == 2) {
            this.controller.handler.postDelayed(
                    new DeviceTask(this, this.controller, device),
                    20000L);
        }

    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service)
    {
        Intrinsics.checkNotNullParameter(service, "service");
        // The add status is passed on to an AdvertiseRunnable together with the constant 2.
        this.controller.handler.post(
                new AdvertiseRunnable(this.controller, status, 2));
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int id, int offset, BluetoothGattCharacteristic characteristic)
    {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        this.controller.handler.post(
                new GattWriteTask(characteristic, controller, offset, device, id));
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
    {
        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        // The write's fields are packed into a WriteRequestHandler, and both validation and the
        // response happen there.
        this.controller.handler.post(
                new WriteRequestHandler(this.controller, preparedWrite, offset, characteristic, value, responseNeeded, device, requestId));
    }
}
