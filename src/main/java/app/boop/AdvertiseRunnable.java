/*
 * Carries a kind, a numeric code and a target so that several posted tasks share one class. Kind 0
 * reports an advertising failure code and stops the host; kind 1 marks scanning off and publishes
 * a resting message through BoopState; kind 2 acts on a service setup result, where code 0 starts
 * advertising; any other kind shows an emoji reply dialog on MainActivity.
 */
package app.boop;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import com.bradalix.boop.MainActivity;

import app.protocol.BoopCodec;

public final class AdvertiseRunnable implements Runnable {
    public final int code;
    public final int kind;
    public final Object target;

    /**
     * Arguments arrive as target, code, kind, an order unlike ActionRunnable's.
     */
    public AdvertiseRunnable(Object target, int code, int kind) {
        this.kind = kind;
        this.target = target;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BluetoothController failedController = (BluetoothController) this.target;
                failedController.deviceCallback.invoke("Cannot advertise (" + this.code + "). Turn off and try again.");
                failedController.stop();
                return;
            case 1:
                BluetoothController restingController = (BluetoothController) this.target;
                restingController.scanning = false;
                String m = "Discovery is resting (" + this.code + "). It will try again shortly.";
                // The shared tagline is written first so listeners notified next read the new
                // text.
                BoopState.tagline = m;
                BoopState.notifyListeners();
                return;
            case 2:
                BluetoothController controller = (BluetoothController) this.target;
                AppSettings appSettings = controller.settings;
                kotlin.jvm.functions.Function1 deviceCallback = controller.deviceCallback;

                // A result that arrives after the host has stopped is ignored.
                if (controller.running) {
                    // Any nonzero code counts as failure and stops the host instead of
                    // advertising.
                    if (this.code != 0) {
                        deviceCallback.invoke("Bluetooth service failed. Turn off and retry.");
                        controller.stop();
                    } else {
                        // When the enabled flag is off nothing is advertised and the status reads
                        // "Exploring nearby", yet the restart and stop tasks below still run.
                        if (appSettings.getEnabled()) {
                            try {
                                BluetoothAdapter adapter = controller.bluetoothManager.getAdapter();
                                // A missing adapter or advertiser skips advertising without any
                                // status message.
                                BluetoothLeAdvertiser advertiser = adapter != null ? adapter.getBluetoothLeAdvertiser() : null;
                                if (advertiser != null) {
                                    // Balanced mode, connectable so peers can open a GATT link,
                                    // and timeout 0, which Android treats as no time limit.
                                    AdvertiseSettings settings = new AdvertiseSettings.Builder()
                                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                                            .setConnectable(true)
                                            .setTimeout(0).build();

                                    ParcelUuid uuid = new ParcelUuid(BoopCodec.serviceUuid);
                                    // The primary packet holds only the service UUID for scanners
                                    // to filter on; the encoded id and sanitized name go in the
                                    // scan response.
                                    AdvertiseData advertiseData = new AdvertiseData.Builder().addServiceUuid(uuid).build();

                                    byte[] encoded = BoopCodec.encodeMessage(appSettings.id, BoopCodec.sanitizeName(appSettings.getName()));
                                    AdvertiseData scanResponse = new AdvertiseData.Builder().addServiceData(uuid, encoded).build();

                                    advertiser.startAdvertising(settings, advertiseData, scanResponse, controller.advertiseCallback);
                                }
                            } catch (RuntimeException ignored) {
                                controller.stop();
                                deviceCallback.invoke("Advertising unavailable. Turn off and retry.");
                            }
                        } else {
                            deviceCallback.invoke("Exploring nearby");
                        }

                        // Both tasks run synchronously on this thread after either branch,
                        // including after a caught failure.
                        controller.restartTask.run();
                        controller.stopTask.run();
                    }
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                // The dialog is shown only while the activity is resumed; the code is handed to
                // DialogChoiceListener for the chosen item.
                if (mainActivity.resumed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("A tiny reply");
                    builder.setItems(BoopCodec.emojis.toArray(new String[0]), new DialogChoiceListener(this.code));
                    // A null listener means this button only dismisses the dialog.
                    builder.setNegativeButton("Go meet them", null);
                    builder.show();
                }
        }
    }
}
