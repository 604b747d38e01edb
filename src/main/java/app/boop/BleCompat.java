/*
 * Static wrappers around two platform calls. One writes a characteristic, passing the value
 * directly and returning the status code; the other registers a back-invoked callback on a
 * dispatcher.
 */
package app.boop;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.window.OnBackInvokedDispatcher;

public abstract class BleCompat {
    public static int writeCharacteristicCompat(BluetoothGatt writeCharacteristicCompat, BluetoothGattCharacteristic characteristic, byte[] value) {
        return writeCharacteristicCompat.writeCharacteristic(characteristic, value, 2);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher registerBackCallback, BackInvokeListener callback) {
        registerBackCallback.registerOnBackInvokedCallback(0, callback);
    }
}
