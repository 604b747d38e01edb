/*
 * Handles a system back event by calling the activity's showHomeScreen.
 */
package app.boop;

import android.window.OnBackInvokedCallback;

import com.bradalix.boop.MainActivity;

/** Back-invoked callback that returns the activity to its home screen. */
public final class BackInvokeListener implements OnBackInvokedCallback {
    public final MainActivity activity;
    public BackInvokeListener(MainActivity activity) { this.activity = activity; }
    @Override public void onBackInvoked() { activity.showHomeScreen(); }
}
