/*
 * Draws a round toggle view as a single bubble centred in its bounds, using BubbleRenderer for the
 * shape and this view's own paint for a label shrunk to fit. setActive keeps the drawn label, the
 * spoken description and the ring in step and redraws, while setAccent changes the ring colour
 * that shows only while active. A click is handed to the settings object, and accessibility
 * reports the view as a checkable toggle whose checked state is the active flag.
 */
package app.boop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bradalix.boop.MainActivity;

public final class BoopButton extends View {
    public final SettingsMenuAction settings;
    public final boolean dark;
    public final BubbleRenderer renderer;
    public final Paint paint;
    public boolean active;
    public int accent;

    public final Bubble bubble;

    public BoopButton(MainActivity activity, boolean dark, SettingsMenuAction settings) {
        super(activity);
        this.dark = dark;
        this.settings = settings;
        renderer = new BubbleRenderer();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint = textPaint;
        // The bubble is built once and reused for every frame; onDraw rewrites its position, size
        // and ring each time, so only the label and fade values set here carry over.
        Bubble centerBubble = new Bubble(1, 0, "Not boopable", -5337857, 0.0F, 0.0F, 65.0F, 0.0F, 0.0F, 1.1F);
        centerBubble.fadeIn = 2.0F;
        centerBubble.fadeOut = 100.0F;
        bubble = centerBubble;
        accent = -5337857;

        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(active ? "Boopable. Tap to stop advertising." : "Not boopable. Tap to join nearby people.");
    }

    public final int getAccent() {
        return accent;
    }

    public final boolean getActive() {
        return active;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        // Scaling by density lets every bubble coordinate below be in dp; a 600x600 px view at
        // density 3 becomes a 200x200 dp space.
        canvas.scale(density, density);
        bubble.x = getWidth() / density / 2f;
        bubble.y = getHeight() / density / 2f;
        // Size is half the smaller side minus a 12 dp margin, capped at 99; for 200x200 dp that is
        // min(99, 88) = 88.
        bubble.size = Math.min(99f, Math.min(getWidth() / density / 2f - 12f, getHeight() / density / 2f - 12f));
        // The accent ring is drawn only while active; null leaves the bubble without a ring.
        bubble.ringColor = active ? Integer.valueOf(accent) : null;
        String sourceLabel = bubble.label;
        // The bubble is drawn without its label; the label is drawn afterwards with this view's own paint.
        bubble.label = "";
        BubbleRenderer.draw(renderer, canvas, bubble, 0f, dark, getResources().getConfiguration().fontScale, isFocused(), 64);
        // Putting the label back keeps it for the text pass below and for later frames.
        bubble.label = sourceLabel;
        int text = dark ? Color.rgb(244, 242, 255) : Color.rgb(15, 32, 83);
        paint.setColor(text);
        // Text is 22 units times the font scale clamped to 1–1.45, so a system scale of 2 gives
        // 31.9.
        paint.setTextSize(22f * kotlin.ranges.RangesKt.coerceIn(getResources().getConfiguration().fontScale, 1f, 1.45f));
        float optimal = paint.measureText(sourceLabel);
        // A label wider than 1.7 times the bubble size is shrunk proportionally: at size 88 the
        // limit is 149.6, so a 200-wide label is scaled by 0.748.
        if (optimal > bubble.size * 1.7f) {
            paint.setTextSize(paint.getTextSize() * (bubble.size * 1.7f / optimal));
        }
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically on bubble.y.
        canvas.drawText(sourceLabel, bubble.x, bubble.y - (paint.ascent() + paint.descent()) / 2f, paint);
        canvas.restore();
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Announcing a ToggleButton with a checked state lets screen readers speak on or off from
        // the active flag.
        info.setClassName("android.widget.ToggleButton");
        info.setCheckable(true);
        info.setChecked(active);
    }

    @Override
    public final boolean performClick() {
        // The click is always consumed; active is not changed here and only changes through
        // setActive.
        super.performClick();
        settings.invoke();
        return true;
    }

    public final void setActive(boolean value) {
        active = value;
        // Label and description change together so the drawn text and the spoken text agree;
        // invalidate schedules onDraw.
        bubble.label = value ? "Boopable" : "Not boopable";
        setContentDescription(active ? "Boopable. Tap to stop advertising." : "Not boopable. Tap to join nearby people.");
        invalidate();
    }

    public final void setAccent(int value) {
        accent = value;
        invalidate();
    }
}
