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
    public AdvertiseRunnable(Object obj, int i, int type) {
        this.kind = type;
        this.target = obj;
        this.code = i;
    }

    @Override
    public final void run() {
        int i = this.kind;
        int i2 = this.code;
        Object obj = this.target;
        switch (i) {
            case 0:
                BluetoothController bleAdvertiserHost = (BluetoothController) obj;
                bleAdvertiserHost.deviceCallback.invoke("Cannot advertise (" + i2 + "). Turn off and try again.");
                bleAdvertiserHost.stop();
                return;
            case 1:
                BluetoothController bleAdvertiserHost2 = (BluetoothController) obj;
                bleAdvertiserHost2.scanning = false;
                String m = "Discovery is resting (" + i2 + "). It will try again shortly.";
                // The shared tagline is written first so listeners notified next read the new
                // text.
                BoopState.tagline = m;
                BoopState.notifyListeners();
                return;
            case 2:
                BluetoothController bleAdvertiserHost3 = (BluetoothController) obj;
                AppSettings appSettings = bleAdvertiserHost3.settings;
                kotlin.jvm.functions.Function1 boopListener = bleAdvertiserHost3.deviceCallback;

                // A result that arrives after the host has stopped is ignored.
                if (bleAdvertiserHost3.running) {
                    // Any nonzero code counts as failure and stops the host instead of
                    // advertising.
                    if (i2 != 0) {
                        boopListener.invoke("Bluetooth service failed. Turn off and retry.");
                        bleAdvertiserHost3.stop();
                    } else {
                        // When the enabled flag is off nothing is advertised and the status reads
                        // "Exploring nearby", yet the restart and stop tasks below still run.
                        if (appSettings.getEnabled()) {
                            try {
                                BluetoothAdapter adapter = bleAdvertiserHost3.bluetoothManager.getAdapter();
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

                                    advertiser.startAdvertising(settings, advertiseData, scanResponse, bleAdvertiserHost3.advertiseCallback);
                                }
                            } catch (RuntimeException ignored) {
                                bleAdvertiserHost3.stop();
                                boopListener.invoke("Advertising unavailable. Turn off and retry.");
                            }
                        } else {
                            boopListener.invoke("Exploring nearby");
                        }

                        // Both tasks run synchronously on this thread after either branch,
                        // including after a caught failure.
                        bleAdvertiserHost3.restartTask.run();
                        bleAdvertiserHost3.stopTask.run();
                    }
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) obj;
                // The dialog is shown only while the activity is resumed; the code is handed to
                // DialogChoiceListener for the chosen item.
                if (mainActivity.resumed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("A tiny reply");
                    builder.setItems(BoopCodec.emojis.toArray(new String[0]), new DialogChoiceListener(i2));
                    // A null listener means this button only dismisses the dialog.
                    builder.setNegativeButton("Go meet them", null);
                    builder.show();
                }
        }
    }
}
