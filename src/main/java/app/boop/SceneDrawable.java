/*
 * Background drawable that paints a diagonal three-colour gradient, chosen by dark, and five
 * decorative bubbles straddling the left and right edges through BubbleRenderer. The gradient shader
 * is rebuilt on each bounds change. The bubbles are created once, and their size and position are
 * recomputed from the bounds on every draw.
 */
package app.boop;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class SceneDrawable extends Drawable {
    public final boolean dark;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final BubbleRenderer renderer = new BubbleRenderer();
    public final Bubble[] particles;

    public SceneDrawable(boolean dark) {
        this.dark = dark;
        Bubble[] items = new Bubble[5];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Bubble(i, null, "", null, 0f, 0f, 1f, 0f, 0f, i);
        }
        particles = items;
    }

    @Override
    public void draw(Canvas canvas) {
        // paint has no shader until onBoundsChange first runs.
        canvas.drawRect(getBounds(), paint);
        float width = getBounds().width();
        float height = getBounds().height();
        Bubble[] items = particles;
        for (int i = 0; i < items.length; i++) {
            Bubble particle = items[i];
            // Bubble 0 is 15% of the width and the rest 10%. Even indices sit past the right edge
            // and odd ones at -0.3·size, and y steps by 20% of the height from 11%. Example:
            // 1000×2000 bounds put bubble 1 at size 100, x -30, y 620.
            float size = (i == 0 ? 0.15f : 0.1f) * width;
            particle.size = size;
            particle.x = i % 2 == 0 ? size * 0.15f + width : 0.3f * -size;
            particle.y = (i * 0.2f + 0.11f) * height;
            BubbleRenderer.draw(renderer, canvas, particle, 0f, dark, 1f, false, 96);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter reach only the gradient paint.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // Null positions spread the three stops evenly from top-left to bottom-right, and CLAMP
        // repeats the end colours beyond them.
        paint.setShader(new LinearGradient(
                0f, 0f, bounds.width(), bounds.height(),
                dark
                        ? new int[]{0xFF182C46, 0xFF202238, 0xFF342440}
                        : new int[]{0xFFC6E5FF, 0xFFDCE9F8, 0xFFE8D7FA},
                null,
                Shader.TileMode.CLAMP
        ));
    }
}
