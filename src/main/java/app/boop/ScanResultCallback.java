/*
 * Receives BLE scan results and keeps only those carrying service data under BoopCodec.serviceUuid
 * that decode to an id and a name. Each one is posted as a ScanUpdateTask to the controller's
 * handler. Scan failures are posted as an AdvertiseRunnable with the error code.
 */
package app.boop;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import app.protocol.BoopCodec;
import app.util.Pair;

public final class ScanResultCallback extends ScanCallback {
    public final BluetoothController owner;

    public ScanResultCallback(BluetoothController bluetoothController) {
        this.owner = bluetoothController;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        this.owner.handler.post(new AdvertiseRunnable(this.owner, errorCode, 1));
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            byte[] serviceData = scanRecord.getServiceData(new ParcelUuid(BoopCodec.serviceUuid));
            if (serviceData != null) {
                // A null Pair is skipped. Otherwise first holds the sender id and second the name
                // handed to the task.
                Pair decoded = BoopCodec.decodeMessage(serviceData);
                if (decoded != null) {
                    this.owner.handler.post(new ScanUpdateTask(this.owner, ((Number) decoded.first).intValue(), (String) decoded.second, result));
                }
            }
        }
    }
}
