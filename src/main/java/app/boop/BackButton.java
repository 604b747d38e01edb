/*
 * A textless Button that draws a left-pointing chevron scaled by screen density, with a stroke
 * colour and background chosen by darkMode, and sends clicks to a ClickDispatcher built with
 * settingsMenuAction. onSizeChanged rebuilds the chevron path for each new size, and onDraw
 * strokes it over the default button drawing.
 */
package app.boop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.Button;

import com.bradalix.boop.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class BackButton extends Button {
    public final Paint paint;
    public final float density;
    public final Path arrowPath;

    public BackButton(MainActivity activity, boolean darkMode, SettingsMenuAction settingsMenuAction) {
        super(activity);
        this.density = getResources().getDisplayMetrics().density;
        this.arrowPath = new Path();
        // Flag 1 turns on anti-aliasing; the stroke is 2.5 density units wide with round ends and
        // joints.
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(darkMode ? -658177 : -15785901);
        paint.setStrokeWidth(density * 2.5F);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint = paint;
        // The empty text leaves only the chevron visible, and the content description gives screen
        // readers a label.
        setText("");
        setPadding(0, 0, 0, 0);
        setBackground(UiStyles.backgroundFor(darkMode));
        setContentDescription("Back to bubbles");
        setOnClickListener(new ClickDispatcher(1, settingsMenuAction));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        canvas.drawPath(this.arrowPath, this.paint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f;
        float cy = h / 2f;
        // Example: a 48 by 48 view at density 2 puts the tip at (17, 24) and the ends at (31, 10)
        // and (31, 38).
        float s = density;
        Path path = this.arrowPath;
        // rewind clears the previous chevron so each resize draws only one.
        path.rewind();
        // left-pointing chevron centred in the button
        path.moveTo(cx + s * 3.5f, cy - s * 7.0f);
        path.lineTo(cx - s * 3.5f, cy);
        path.lineTo(cx + s * 3.5f, cy + s * 7.0f);
    }
}
