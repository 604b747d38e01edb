/*
 * Relays Bluetooth LE advertising start results to the owning controller's handler: an
 * AdvertiseRunnable with the error code on failure, an ActionRunnable with code 3 on success.
 */
package app.boop;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class AdvertiseResultListener extends AdvertiseCallback {
   public final BluetoothController owner;

   public AdvertiseResultListener(BluetoothController owner) {
      this.owner = owner;
   }

   @Override
   public final void onStartFailure(int errorCode) {
      BluetoothController controller = this.owner;
      controller.handler.post(new AdvertiseRunnable(controller, errorCode, 0));
   }

   @Override
   public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
      BluetoothController controller = this.owner;
      controller.handler.post(new ActionRunnable(3, controller));
   }
}
