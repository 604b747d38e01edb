/*
 * Lets several small tasks share one Runnable class by holding a kind code and a target that run
 * casts according to that code. Kinds 0 to 3 act on a BluetoothController; any other kind treats the
 * target as MainActivity and dims its settings gear.
 */
package app.boop;

import android.animation.ValueAnimator;
import android.view.View;

import com.bradalix.boop.MainActivity;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int type, Object obj) {
        this.kind = type;
        this.target = obj;
    }

    @Override
    public final void run() {
        // The target must be of the type its kind expects, or the cast below throws
        // ClassCastException.
        int type = this.kind;
        Object obj = this.target;
        switch (type) {
            case 0:
                ((BluetoothController) obj).stopScan();
                return;
            case 1:
                ((BluetoothController) obj).disconnectClient();
                return;
            case 2:
                ((BluetoothController) obj).disconnectGatt(false, "No reply from their phone. They may have drifted away.");
                return;
            case 3:
                BluetoothController bleAdvertiserHost = (BluetoothController) obj;
                // The status is posted only while the host is still running; once stopped, this
                // kind does nothing.
                if (bleAdvertiserHost.running) {
                    bleAdvertiserHost.deviceCallback.invoke("Boopable · finding nearby Boopers");
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) obj;
                // Fade the settings gear unless it must stay fully visible.
                if (!mainActivity.settingsShowing && mainActivity.gearButton != null) {
                    // With animators disabled system-wide the alpha is set at once, so either path
                    // ends at 0.32.
                    boolean animatorsEnabled = ValueAnimator.areAnimatorsEnabled();
                    View gear = mainActivity.gearButton;
                    if (animatorsEnabled) {
                        gear.animate().alpha(0.32F).setDuration(1000L).start();
                    } else {
                        gear.setAlpha(0.32F);
                    }
                }
                return;
        }
    }
}
