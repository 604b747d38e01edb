/*
 * A SeekBar that draws itself: a rounded rail with a seven-stop hue gradient and a thumb filled
 * with the current hue and outlined in white. Progress runs from 0 to 359 and is the hue in
 * degrees. The constructor seeds it from the starting color and installs HueSeekListener, which
 * also writes hsv and calls listener. onSizeChanged rebuilds the gradient for the padded width,
 * and onDraw reuses the paint, bounds and hsv fields on every frame.
 */
package app.boop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.SeekBar;

import com.bradalix.boop.MainActivity;

/**
 * A compact gradient hue slider for the accent editor.
 */
public final class HueSlider extends SeekBar {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * Shared with HueSeekListener. Only index 0 varies, while saturation and value are always
     * forced to 0.52 and 0.95 before use.
     */
    public final float[] hsv = new float[3];
    public final SwitchFunction listener;
    public final float density = getResources().getDisplayMetrics().density;
    public LinearGradient gradient;

    public HueSlider(MainActivity activity, int color, SwitchFunction listener) {
        super(activity);
        this.listener = listener;
        setMax(359);
        Color.colorToHSV(color, hsv);
        // Only the hue of the starting color is kept as progress; its saturation and value are
        // overwritten when drawing.
        setProgress((int) hsv[0]);
        setContentDescription("Accent color hue");
        int edgePadding = (int) (18 * density);
        setPadding(edgePadding, 0, edgePadding, 0);
        int touchHeight = (int) (64 * density);
        setMinimumHeight(touchHeight);
        setOnSeekBarChangeListener(new HueSeekListener(this));
    }

    @Override public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Stops at 0, 60, ... 360 degrees, evenly spaced because positions are null. 360 is the
        // same hue as 0, so the rail starts and ends on the same color.
        int count = 7;
        int[] colors = new int[count];
        int i = 0;
        while (i < count) {
            float[] custom = {i * 60f, .52f, .95f};
            colors[i] = Color.HSVToColor(custom);
            i++;
        }
        gradient = new LinearGradient(getPaddingLeft(), 0, width - getPaddingRight(), 0,
                colors, null, Shader.TileMode.CLAMP);
    }

    @Override public void onDraw(Canvas canvas) {
        // The rail is 10 dp tall, centered vertically, with 5 dp corner radius.
        float railTop = getHeight()/2f - 5 * density;
        float railBottom = getHeight() / 2f + 5 * density;
        bounds.set(getPaddingLeft(), railTop, getWidth() - getPaddingRight(), railBottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(gradient);
        canvas.drawRoundRect(bounds, 5 * density, 5 * density, paint);
        paint.setShader(null);

        hsv[0] = getProgress();
        hsv[1] = .52f;
        hsv[2] = .95f;
        // Maps progress across the padded width. For example, at density 2, a width of 400 px with
        // 36 px padding on each side and progress 180 gives 36 + 180 * 328 / 359 ≈ 200.5.
        float x = getPaddingLeft() + (float) getProgress() * (getWidth() - getPaddingLeft() - getPaddingRight()) / 359f;
        paint.setColor(Color.HSVToColor(hsv));
        canvas.drawCircle(x, getHeight() / 2f, 13 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
        canvas.drawCircle(x, getHeight() / 2f, 13 * density, paint);
    }
}
