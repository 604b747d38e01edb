/*
 * Advances one floating bubble per frame and reschedules itself every 50 ms on the owner's
 * handler. Each frame updates the bubble's progress and pop timing, moves its window and redraws
 * it. This continues until the bubble is replaced, removed or fails to update.
 */
package app.boop;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.ViewManager;
import android.view.WindowManager;


public final class OverlayAnimator implements Runnable {
    public final OverlayBubbleManager owner;
    public final BoopView target;

    public OverlayAnimator(OverlayBubbleManager overlayBubbleManager, BoopView boopView) {
        this.owner = overlayBubbleManager;
        this.target = boopView;
    }

    @Override
    public final void run() {
        OverlayBubbleManager owner = this.owner;
        BoopView target = this.target;
        int radius = target.sizePx;
        // Once another bubble becomes current, this loop ends without rescheduling.
        if (owner.currentBubble != target) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        float elapsed = ((float) (now - target.createdTime)) / 1000.0f;
        // A bubble is removed 950 ms after popping, or after 16 s alive.
        if (target.poppedState && now - target.poppedTime > 950L || elapsed > 16.0f) {
            owner.removeBubble();
            return;
        }
        // Refresh the window bounds at most once per second.
        if (now >= target.frameTime) {
            Rect bounds = owner.getWindowManager().getCurrentWindowMetrics().getBounds();
            target.bounds = bounds;
            target.frameTime = now + ((long) 1000);
        }
        target.bubble.fadeIn = elapsed;
        target.wobble.phase = ((float) (now - target.poppedTime)) / 1000.0f;
        // Movement pauses while popped or during the first 750 ms of a press. Drawing and
        // rescheduling still continue.
        if ((!target.touching || now - target.downTime > 750L) && !target.poppedState) {
            // Drift across the screen over 16 seconds while bobbing up and down.
            WindowManager.LayoutParams layoutParams = target.layoutParams;
            int maxX = target.bounds.width() - radius;
            float range = maxX < 0 ? 0 : maxX;
            // For example, width 1080 and radius 200 give a range of 880. At 8 s x is 440, and
            // from 16 s on it stays at 880.
            layoutParams.x = (int) (kotlin.ranges.RangesKt.coerceIn(elapsed / 16.0f, 0.0f, 1.0f) * range);
            // The bubble starts 24% down the window and bobs by up to 28 dp on a sine of 0.35 rad
            // per second. The result is capped at height minus radius.
            int y = (int) (0.24f * ((float) target.bounds.height())) + ((int) (((float) Math.sin((double) (0.35f * elapsed))) * 28.0f * target.scale));
            int maxY = target.bounds.height() - radius;
            layoutParams.y = Math.min(y, maxY >= 0 ? maxY : 0);
            try {
                ViewManager windowManager = owner.getWindowManager();
                windowManager.updateViewLayout(target, target.layoutParams);
            } catch (RuntimeException e) {
                owner.removeBubble();
                return;
            }
        }
        target.invalidate();
        owner.handler.postDelayed(this, 50L);
    }
}
