/*
 * Builds a settings row as a Button whose text holds a title and an optional subtitle. A
 * custom-drawn icon sits on the left, and on the right either an on/off switch or, for mode 2, a
 * chevron. Mode picks the icon colour and shape, and whether accessibility reports the row as a
 * checkable switch. setActive stores the state, rewrites the content description and invalidates,
 * so onDraw repaints the switch from the active field.
 */
package app.boop;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import com.bradalix.boop.MainActivity;
import com.bradalix.boop.R;

import kotlin.jvm.functions.Function0;

public final class ToggleButton extends Button {
    public boolean active;
    public final boolean dark;
    public final String title;
    public final String subtitle;
    public final int mode;
    public final Function0 callback;
    /**
     * Cached display density. onDraw scales the canvas by it so all drawing coordinates are in dp.
     */
    public final float density;
    /**
     * One Paint, Path and RectF are reused by every onDraw call, so each drawing step sets its own
     * style, colour and bounds before use.
     */
    public final Paint paint;
    public final Path path;
    public final RectF bounds;

    public ToggleButton(MainActivity activity, boolean dark, String title, String subtitle, int mode, Function0 callback) {
        super(activity);
        this.dark = dark;
        this.title = title;
        this.subtitle = subtitle;
        this.mode = mode;
        this.callback = callback;
        this.density = getResources().getDisplayMetrics().density;
        this.paint = new Paint(1);
        this.path = new Path();
        this.bounds = new RectF();
        setBackground(UiStyles.themedBackground(dark));
        setForeground(new RippleDrawable(ColorStateList.valueOf(dark ? 863805439 : 577803741), null, UiStyles.themedBackground(dark)));
        setAllCaps(false);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setMinHeight((int) (92 * this.density));
        setMinimumWidth(0);
        int dp14 = (int) (14 * this.density);
        // The 82 dp left padding clears the icon circle, which spans 17 to 63 dp. The right
        // padding is smaller for mode 2, whose chevron is narrower than the 44 dp switch track.
        setPadding((int) (82 * this.density), dp14, (int) ((mode == 2 ? 42 : 64) * this.density), dp14);
        setTextSize(17.0f);
        setTextColor(dark ? Color.rgb(245, 244, 255) : Color.rgb(15, 32, 83));
        CharSequence text;
        if (subtitle.length() == 0) {
            text = title;
        } else {
            // The subtitle goes on a second, smaller and dimmer line.
            SpannableString styled = new SpannableString(title + "\n" + subtitle);
            // The spans start after the title and the newline. For title "Boop", the subtitle
            // styling covers index 5 to the end.
            styled.setSpan(new RelativeSizeSpan(0.78f), title.length() + 1, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styled.setSpan(new ForegroundColorSpan(dark ? -3879965 : -11377789), title.length() + 1, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = styled;
        }
        setText(text);
        setOnClickListener(new ClickDispatcher(2, this));
        // Called here so the initial content description includes the off state.
        setActive(false);
        // Runs after setActive so a mode 2 row ends with only its title as description.
        if (mode == 2) {
            setContentDescription(title);
        }
    }

    public final boolean getActive() {
        return this.active;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The text is drawn first and the icon and switch on top of it. save and restore keep the
        // density scale inside this method.
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(this.density, this.density);
        float w = ((float) getWidth()) / this.density;
        // h is the vertical centre in dp. For a 92 dp tall row it is 46.
        float h = (((float) getHeight()) / this.density) / 2.0f;
        int iconColor = this.mode == 0 ? -8874497 : this.mode == 1 ? -12334625 : -2978832;
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(iconColor);
        // The filled circle is then outlined in white with the same geometry.
        canvas.drawCircle(40.0f, h, 23.0f, this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(-1);
        this.paint.setStrokeWidth(1.5f);
        canvas.drawCircle(40.0f, h, 23.0f, this.paint);
        this.paint.setStrokeWidth(2.0f);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        if (this.mode == 0) {
            canvas.drawLine(40.0f, h, 40.0f, 10.0f + h, this.paint);
            canvas.drawCircle(40.0f, h - 4.0f, 2.0f, this.paint);
            // Both arc pairs share the centre (40, h - 2): radius 12 for the outer box and radius
            // 7 for the inner one. Each pair draws a 90 degree arc on the right and one on the
            // left.
            this.bounds.set(28.0f, h - 14.0f, 52.0f, h + 10.0f);
            canvas.drawArc(this.bounds, -45.0f, 90.0f, false, this.paint);
            canvas.drawArc(this.bounds, 135.0f, 90.0f, false, this.paint);
            this.bounds.set(33.0f, h - 9.0f, 47.0f, h + 5.0f);
            canvas.drawArc(this.bounds, -45.0f, 90.0f, false, this.paint);
            canvas.drawArc(this.bounds, 135.0f, 90.0f, false, this.paint);
        } else if (this.mode == 1) {
            // Two 13 by 15 dp rounded rectangles, the second shifted 7 dp right and 7 dp down from
            // the first.
            this.bounds.set(30.0f, h - 10.0f, 43.0f, h + 5.0f);
            canvas.drawRoundRect(this.bounds, 2.0f, 2.0f, this.paint);
            this.bounds.set(37.0f, h - 3.0f, 50.0f, h + 12.0f);
            canvas.drawRoundRect(this.bounds, 2.0f, 2.0f, this.paint);
        } else {
            canvas.drawCircle(40.0f, h, 7.0f, this.paint);
            for (int ray = 0; ray < 8; ray++) {
                // ray times pi over 4 spaces the eight rays 45 degrees apart. Each ray runs from
                // radius 10 to radius 14 around the centre circle.
                double angle = (((double) ray) * 3.141592653589793d) / ((double) 4);
                float dx = (float) Math.cos(angle);
                float dy = (float) Math.sin(angle);
                canvas.drawLine((dx * 10.0f) + 40.0f, (10.0f * dy) + h, 40.0f + (dx * 14.0f), h + (14.0f * dy), this.paint);
            }
        }
        if (this.mode == 2) {
            // Chevron pointing to the right.
            this.path.reset();
            this.path.moveTo(w - 28.0f, h - 8.0f);
            this.path.lineTo(w - 20.0f, h);
            this.path.lineTo(w - 28.0f, h + 8.0f);
            this.paint.setColor(this.dark ? -3879965 : -9733993);
            // The paint is still in stroke style here, so the chevron is drawn as two lines.
            canvas.drawPath(this.path, this.paint);
        } else {
            // Switch track and thumb.
            this.paint.setStyle(Paint.Style.FILL);
            int trackColor = this.active ? iconColor : this.dark ? -10919559 : -5457455;
            this.paint.setColor(trackColor);
            this.bounds.set(w - 54.0f, h - 13.0f, w - 10.0f, h + 13.0f);
            canvas.drawRoundRect(this.bounds, 13.0f, 13.0f, this.paint);
            this.paint.setColor(-1);
            // The track spans w - 54 to w - 10 with radius 13. So the thumb centre sits at w - 23
            // when active and w - 41 when not, flush with each rounded end.
            canvas.drawCircle(w - ((float) (this.active ? 23 : 41)), h, 10.0f, this.paint);
        }
        canvas.restore();
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Mode 2 rows stay plain buttons for accessibility. The others expose their checked state
        // from active.
        if (this.mode != 2) {
            info.setClassName("android.widget.Switch");
            info.setCheckable(true);
            info.setChecked(this.active);
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
        String state = getContext().getString(active ? R.string.feature_on : R.string.feature_off);
        setContentDescription(this.title + ". " + this.subtitle + ". " + state);
        invalidate();
    }
}
