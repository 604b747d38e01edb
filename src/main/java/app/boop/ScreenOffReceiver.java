/*
 * Removes the overlay bubble through its manager when the screen turns off; broadcasts with any
 * other action are ignored.
 */
package app.boop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenOffReceiver extends BroadcastReceiver {
    public final OverlayBubbleManager controller;

    public ScreenOffReceiver(OverlayBubbleManager bubbleManager) {
        controller = bubbleManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), Intent.ACTION_SCREEN_OFF))
            controller.removeBubble();
    }
}
