/*
 * Handles MainActivity dialog buttons, with kind choosing the action. Several kinds record a
 * pendingAction name such as "join", "background" or "overlay" before starting a Bluetooth or
 * settings step; kinds 1, 7 and 9 reset it to an empty string.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.bradalix.boop.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public DialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: {
                // Uses request code 11, while the default case uses 12.
                activity.requestNotificationPermission(11);
                break;
            }
            case 1: {
                activity.pendingAction = "";
                break;
            }
            case 2: {
                activity.pendingAction = "join"; activity.checkBluetoothReady();
                break;
            }
            case 3: {
                activity.pendingAction = "background"; activity.checkBluetoothReady();
                break;
            }
            case 4: {
                if (Settings.canDrawOverlays(activity)) {
                    // With the permission already granted, the bubble is enabled directly and no
                    // pending action is recorded.
                    final AppSettings settings = activity.settings; if (settings == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; } settings.setFloating(true); BoopManager.refreshAdvertising(false); activity.refreshUi();
                } else {
                    // If the permission screen cannot be opened, the pending action is cleared
                    // again and a message is shown, so "overlay" is not left waiting.
                    activity.pendingAction = "overlay"; Throwable failure = null; try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()))); } catch (Throwable e) { failure = e; } Throwable error = failure; if (error != null) { activity.pendingAction = ""; activity.showMessage("Overlay settings are unavailable on this phone."); } }
                break;
            }
            case 5: {
                // Opens this app's page in the system app settings.
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
                break;
            }
            case 6: {
                // All three Bluetooth permissions are requested together under request code 10.
                activity.requestPermissions(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT }, 10);
                break;
            }
            case 7: {
                activity.pendingAction = "";
                break;
            }
            case 8: {
                // When BLUETOOTH_CONNECT is not granted nothing happens and pendingAction keeps
                // its value. A SecurityException from the enable request clears it and asks the
                // user to retry; request code 15 marks the result.
                if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) { try { activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 15); } catch (SecurityException unused) { activity.pendingAction = ""; activity.showMessage("Bluetooth permission changed. Please try again."); } }
                break;
            }
            case 9: {
                activity.pendingAction = "";
                break;
            }
            default: {
                activity.requestNotificationPermission(12);
                break;
            }
        }
    }
}
