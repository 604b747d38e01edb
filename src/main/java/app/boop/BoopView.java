/*
 * Draws one peer as an overlay bubble and turns touches into either a pop or a dismissal. The
 * canvas is scaled by display density, so the bubble sits at (72, 72) in a square 144 units wide.
 * A short tap inside the circle pops the bubble once: it plays a sound sized by the radius and
 * reports the peer id to the manager's resultCallback. A drag past 24 units, or a second finger,
 * removes the bubble through the manager instead.
 */
package app.boop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

public final class BoopView extends View
{
    public long frameTime;
    public WindowManager.LayoutParams layoutParams;
    public final OverlayBubbleManager controller;
    public final int peerId;
    public final float scale;
    public final int sizePx;
    public final Bubble bubble;
    public final BubbleSoundPlayer player;
    public final BubbleRenderer renderer;
    public final long createdTime;
    public final WobbleParams wobble;
    public final OverlayAnimator dragHandler;
    public float downX;
    public float downY;
    public boolean touching;
    public boolean dragged;
    public long downTime;
    public boolean poppedState;
    public long poppedTime;
    public Rect bounds;

    public BoopView(OverlayBubbleManager controller, Peer peer) {
        super(controller.getContext());
        this.controller = controller;
        this.peerId = peer.peerId;
        this.scale = getResources().getDisplayMetrics().density;
        // sizePx is 144 units converted to pixels, for example 360 at density 2.5.
        this.sizePx = (int) (144 * this.scale);
        Rect rect = controller.getWindowManager().getCurrentWindowMetrics().getBounds();
        Intrinsics.checkNotNullExpressionValue(rect, "getBounds(...)");
        this.bounds = rect;
        Integer id = this.peerId;
        String name = peer.name;
        Integer color = peer.color;
        // The radius grows with name length; a 10-character name gives 10*0.7+49 = 56 units.
        float radius = name.length() * 0.7F + 49.0F;
        Bubble bubble = new Bubble(1, id, name, color, 72.0F, 72.0F, radius, 0.0F, 0.0F, 1.3F);
        bubble.fadeOut = 30.0F;
        this.bubble = bubble;
        Object sounds = BubbleSoundPlayer.sharedMap;
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        this.player = new BubbleSoundPlayer(context, false);
        this.renderer = new BubbleRenderer();
        this.createdTime = SystemClock.elapsedRealtime();
        this.wobble = new WobbleParams(72.0F, 72.0F, this.bubble.size, 0, 24);
        this.dragHandler = new OverlayAnimator(controller, this);
        this.setContentDescription("Boop " + name + ". Tap to pop; swipe to dismiss.");
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        this.setClickable(true);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        canvas.save();
        canvas.scale(this.scale, this.scale);
        // Masking uiMode with 0x30 keeps the night-mode bits, and a value of 32 means night mode
        // is on.
        int uiModeNightMask = getResources().getConfiguration().uiMode & 0x30;
        boolean dark = uiModeNightMask == 32;
        if (this.poppedState) {
            this.renderer.drawBurst(canvas, this.wobble);
        } else {
            float fadeIn = this.bubble.fadeIn;
            float fontScale = getResources().getConfiguration().fontScale;
            BubbleRenderer.draw(this.renderer, canvas, this.bubble, fadeIn, dark, fontScale, false, 32);
        }

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Intrinsics.checkNotNullParameter(event, "event");
        switch (event.getActionMasked()) {
        case 0:
            // ACTION_DOWN outside the circle is refused. At density 2.5 a touch at (300, 100) px
            // becomes (120, 40) units, 57.7 from the centre, so with radius 56 it is refused. A
            // view that refuses ACTION_DOWN gets no further events from that gesture.
            if ((float) Math.hypot(event.getX() / scale - 72.0F, event.getY() / scale - 72.0F) > this.bubble.size)
                return false;
            // Raw screen coordinates are stored so that later movement is measured in pixels
            // against 24 units times the density.
            this.downX = event.getRawX();
            this.downY = event.getRawY();
            this.touching = true;
            this.dragged = false;
            this.downTime = SystemClock.elapsedRealtime();
            return true;

        case 1:
            this.touching = false;
            // On release, any drag or a net move beyond 24 units dismisses the bubble. Otherwise
            // only a press shorter than the long-press timeout counts as a tap, so a long hold
            // does nothing.
            if (this.dragged || (float) Math.hypot(event.getRawX() - this.downX, event.getRawY() - this.downY) > 24 * this.scale) {
                this.controller.removeBubble();
                return true;
            }
            if (SystemClock.elapsedRealtime() - this.downTime < ViewConfiguration.getLongPressTimeout())
                this.performClick();
            return true;
        case 2:
            if ((float) Math.hypot(event.getRawX() - this.downX, event.getRawY() - this.downY) > 24 * this.scale) {
                // dragged stays set once the threshold is crossed, even if the finger comes back.
                this.dragged = true;
            }
            return true;
        case 3:
            this.touching = false;
            return true;
        case 5:
            // A second pointer marks the gesture as a drag, so lifting the finger ends in a
            // dismissal rather than a pop.
            this.dragged = true;
            return true;

        default:
            return true;
        }
    }

    @Override
    public boolean performClick()
    {
        super.performClick();
        // poppedState makes the pop one-shot: later clicks still run the base click handling but
        // play no sound and send no second report.
        if (this.poppedState)
            return true;
        else {
            this.poppedState = true;
            this.poppedTime = SystemClock.elapsedRealtime();
            float size = this.bubble.size;
            this.player.playPop(size);
            this.controller.resultCallback.invoke(this.peerId);
            return true;
        }
    }
}
