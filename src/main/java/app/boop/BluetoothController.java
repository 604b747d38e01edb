/*
 * Owns the Bluetooth LE state for discovery and boops: the GATT server, two GATT connections with
 * their timeouts, scanning and advertising. Every timeout and callback is posted to one
 * main-looper handler, and each callback object is built with a reference back to this controller.
 * stop tears all of it down. It clears running, drops every pending handler task, closes both
 * connections, stops scanning and advertising, and finally closes and nulls the server.
 */
package app.boop;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class BluetoothController {
    public final Context context;
    public final AppSettings settings;
    public final kotlin.jvm.functions.Function1 deviceCallback;
    public final Handler handler;
    public final BluetoothManager bluetoothManager;
    public final RecentEventMap deviceRegistry;
    public final LinkedHashMap pendingResponses;
    public final LoopTask stopTask;
    public ActionRunnable connectTimeout;
    public BluetoothGatt gatt;
    public BoopResultHandler statusNotifier;
    public boolean running;
    public final LoopTask restartTask;
    public boolean scanning;
    public final ActionRunnable scanTimeout;
    public final ScanResultCallback scanCallback;
    public final AdvertiseResultListener advertiseCallback;
    public final GattServerCallback gattServerCallback;
    public BluetoothGattServer gattServer;
    public ActionRunnable clientTimeout;
    public BluetoothGatt clientGatt;

    public BluetoothController(Context context, AppSettings appSettings, kotlin.jvm.functions.Function1 resultCallback, kotlin.jvm.functions.Function1 statusCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appSettings, "settings");
        this.context = context;
        this.settings = appSettings;
        this.deviceCallback = resultCallback;
        // All posted work, including the connection cancels and the write handling, runs on the
        // main thread through this handler.
        this.handler = new Handler(Looper.getMainLooper());
        this.bluetoothManager = context.getSystemService(BluetoothManager.class);
        this.deviceRegistry = new RecentEventMap();
        this.pendingResponses = new LinkedHashMap();
        this.stopTask = new LoopTask(0, this);
        this.scanTimeout = new ActionRunnable(0, this);
        this.restartTask = new LoopTask(1, this);
        this.scanCallback = new ScanResultCallback(this);
        this.advertiseCallback = new AdvertiseResultListener(this);
        this.gattServerCallback = new GattServerCallback(this);
    }

    public final void disconnectClient() {
        if (this.clientTimeout != null) {
            this.handler.removeCallbacks(this.clientTimeout);
        }
        // The timeout and the GATT field are cleared before the disconnect calls, so the field is
        // already null even if those calls throw. Each call's failure is swallowed on its own, so
        // close still runs after a failed disconnect.
        this.clientTimeout = null;
        BluetoothGatt bluetoothGatt = this.clientGatt;
        this.clientGatt = null;
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (Throwable unused) {
            }
        }
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Throwable unused2) {
            }
        }
    }

    public final void disconnectGatt(boolean z, String str) {
        if (this.connectTimeout != null) {
            this.handler.removeCallbacks(this.connectTimeout);
        }
        this.connectTimeout = null;
        BluetoothGatt bluetoothGatt = this.gatt;
        this.gatt = null;
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (Throwable unused) {
            }
        }
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Throwable unused2) {
            }
        }
        // The notifier is taken and cleared before it reports, so a given notifier reports at most
        // once; when none is set, z and str are dropped.
        BoopResultHandler boopResultHandler = this.statusNotifier;
        this.statusNotifier = null;
        if (boopResultHandler != null) {
            BoopResultHandler.reportResult(z, str);
        }
    }

    public final void stop() {
        // running goes false first, so a WriteRequestHandler that still runs after this ignores
        // its write.
        this.running = false;
        disconnectClient();
        this.pendingResponses.clear();
        // Removing every callback and message also drops the scheduled connection cancels and
        // timeouts, so none of them fire after stopping.
        this.handler.removeCallbacksAndMessages(null);
        disconnectGatt(false, "Boop discovery stopped.");
        stopScan();
        try {
            BluetoothAdapter adapter = this.bluetoothManager.getAdapter();
            BluetoothLeAdvertiser bluetoothLeAdvertiser = adapter != null ? adapter.getBluetoothLeAdvertiser() : null;
            if (bluetoothLeAdvertiser != null) {
                bluetoothLeAdvertiser.stopAdvertising(this.advertiseCallback);
            }
        } catch (Throwable unused) {
        }
        try {
            BluetoothGattServer bluetoothGattServer = this.gattServer;
            if (bluetoothGattServer != null) {
                bluetoothGattServer.close();
            }
        } catch (Throwable unused2) {
        }
        // The server is nulled even if close threw, so later tasks that read gattServer skip it.
        this.gattServer = null;
    }

    public final void stopScan() {
        this.handler.removeCallbacks(this.scanTimeout);
        // The scanner is told to stop only when a scan is marked active, but the flag and the
        // pending scan timeout are cleared in every case.
        if (this.scanning) {
            try {
                BluetoothAdapter adapter = this.bluetoothManager.getAdapter();
                BluetoothLeScanner bluetoothLeScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(this.scanCallback);
                }
            } catch (Throwable unused) {
            }
        }
        this.scanning = false;
    }
}
