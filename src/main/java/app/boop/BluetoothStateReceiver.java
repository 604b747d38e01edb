/*
 * Turns adapter broadcasts for STATE_OFF and STATE_ON into BoopManager.setBluetoothOn calls.
 * Intermediate states, and a missing extra that reads as -1, fall to the default case and are
 * ignored.
 */
package app.boop;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards Bluetooth adapter power changes to {@link BoopManager}. */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final int kind;

    public BluetoothStateReceiver(int kind) {
        this.kind = kind;
    }

    // Every receiver kind reacts to the adapter state in the same way.
    @Override public void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
            case BluetoothAdapter.STATE_OFF:
                BoopManager.setBluetoothOn(false);
                break;
            case BluetoothAdapter.STATE_ON:
                BoopManager.setBluetoothOn(true);
                break;
            default:
                break;
        }
    }
}
