/*
 * Draws one wobbling bubble per call onto an Android Canvas, and separately a burst of small leaf
 * shapes flying out from a point. The constructor builds sine and cosine tables for 48 evenly
 * spaced directions once. Each draw call computes a radius scale per direction into scales, then
 * writes the outline into both a Path and a triangle-fan vertex array. drawArc and drawDots pass
 * their points through addPoint, which reads scales, so they only follow the outline when called
 * after draw has filled scales for the same bubble. Every call rewrites the shared paints, paths
 * and arrays.
 */
package app.boop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;

import kotlin.ranges.RangesKt;

public final class BubbleRenderer {
    /**
     * Shared by draw, drawBurst, drawArc and drawDots. drawArc and drawDots use whatever colour,
     * alpha, style and stroke the caller last set on it.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * Built point by point through addPoint; drawArc and drawDots rewind it before use.
     */
    public final Path scratchPath = new Path();
    public final Matrix matrix = new Matrix();

    /**
     * 48 directions, so neighbouring entries are 7.5 degrees apart.
     */
    public final int pointCount = 48;
    /**
     * One extra entry: index 48 holds the same values as index 0, so reading index + 1 for the
     * last segment wraps to angle 0 without a modulo.
     */
    public final float[] cosTable = new float[pointCount + 1];
    public final float[] sinTable = new float[pointCount + 1];
    /**
     * Outline scale per direction from the most recent draw; entry 48 is copied from entry 0.
     */
    public final float[] scales = new float[pointCount + 1];
    /**
     * 1 / sin(7.5°), about 7.66. In addPoint it divides out the cross product of two neighbouring
     * unit directions.
     */
    public final float invScale;
    /**
     * 50 x,y pairs (100 floats): pair 0 stays (0,0) as the fan centre, and pairs 1..49 hold
     * outline points 0..48, with the last repeating the first to close the fan.
     */
    public final float[] vertices;
    /**
     * Texture coordinates matching vertices: pair 0 is the centre and the rest lie on the unit
     * circle. The shaders are therefore sampled in unit space whatever the bubble's size.
     */
    public final float[] fanPoints;

    /**
     * The fifth colour repeats the first, so the sweep gradient has no seam at 360 degrees.
     */
    public final int[] palette = {0xFFA1F3ED, 0xFFC2A4FF, 0xFFFFBADC, 0xFFFFE4AB, 0xFFA1F3ED};
    public final SweepGradient sweep = new SweepGradient(0, 0, palette, null);
    /**
     * Defined with radius 1 so that it spans the unit-circle texture coordinates in fanPoints.
     */
    public final RadialGradient highlight = new RadialGradient(0, 0, 1f, new int[]{0x00C3DEF2, 0x02C3DEF2, 0x18ACB5E9, 0x5095BBDF, 0x12D090C9}, new float[]{0f, .65f, .85f, .95f, 1f}, Shader.TileMode.CLAMP);
    /**
     * Centre offset up and to the left of the origin, with radius 1.5 in the same unit space.
     */
    public final RadialGradient shade = new RadialGradient(-.32f, -.4f, 1.5f, new int[]{0x10FFFFFF, 0x00FFFFFF, 0x0FAAB1E6, 0x24B09BCD, 0x0886BFC9}, new float[]{0f, .38f, .72f, .91f, 1f}, Shader.TileMode.CLAMP);
    public final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    {
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i <= pointCount; i++) {
            // Using i % pointCount makes entry 48 exactly equal to entry 0, rather than a rounded
            // cos(2π).
            cosTable[i] = (float) Math.cos(i % pointCount * Math.PI * 2 / pointCount);
            sinTable[i] = (float) Math.sin(i % pointCount * Math.PI * 2 / pointCount);
        }
        // sinTable[1] is sin(2π/48); see invScale.
        invScale = 1f / sinTable[1];
        vertices = new float[(pointCount + 2) * 2];
        fanPoints = new float[vertices.length];
        for (int i = 0; i <= pointCount; i++) {
            // Written from pair index 1, so pair 0 keeps its default (0,0) as the fan centre.
            fanPoints[(i + 1) * 2] = cosTable[i];
            fanPoints[(i + 1) * 2 + 1] = sinTable[i];
        }
    }

    /**
     * Draws bubble b centred at (b.x, b.y). time drives the outline wobble, dark selects one of
     * two colour sets, labelScale sets the text size, and soft enables the selection ring.
     */
    public static void draw(BubbleRenderer renderer, Canvas canvas, Bubble b, float time, boolean dark, float labelScale, boolean soft, int mask) {
        // Bit 0x20 of mask drops the selection ring, bit 0x40 the dark outline behind the label.
        boolean ring = (mask & 0x20) != 0 ? false : soft;
        // When true, the label gets a dark stroke pass followed by a white fill pass; otherwise it
        // gets a single pass in the theme colour.
        boolean showTime = (mask & 0x40) == 0;
        Paint.FontMetrics fm = renderer.fontMetrics;
        float[] v = renderer.vertices;
        SweepGradient sg = renderer.sweep;
        Matrix sm = renderer.matrix;
        float[] sc = renderer.scales;
        Paint tp = renderer.textPaint;
        Paint p = renderer.fillPaint;
        int pointCount = renderer.pointCount;

        float size = b.size;
        // lift is 0.14 times the RangesKt.coerceIn result for b.pulse; a result of 1 gives lift
        // 0.14.
        float lift = RangesKt.coerceIn(b.pulse, 0f, 1f) * .14f;
        // Wobble amplitude: 0.032 with wobble 0, and 0.097 with wobble 1.
        float noisy = .032f + b.wobble * .065f;

        // The outer save keeps only the translation, used by the label and the ring. The inner
        // save adds the squash and is restored before the label is drawn.
        canvas.save();
        canvas.translate(b.x, b.y);
        canvas.save();
        canvas.rotate(b.angle);
        // Rotating by angle, scaling, then rotating back applies the squash along the bubble's own
        // axis. With lift 0.14 the factors are 0.86 across and 1.091 along.
        canvas.scale(1f - lift, 1f + lift * .65f);
        canvas.rotate(-b.angle);
        // The highlight arcs start at an angle offset by phase, which is fixed per bubble.
        float phaseDegrees = b.phase * 2f;

        Path base = renderer.path;
        base.rewind();
        for (int i = 0; i <= pointCount; i++) {
            // Two waves, with 3 and 2 lobes around the outline, so the scale stays within 1 ±
            // 1.5·noisy (0.952 to 1.048 when noisy is 0.032). Point 48 reuses sc[0] so that the
            // outline ends exactly where it began.
            float scale = i == pointCount ? sc[0] :
                    (float) Math.sin(6 * (i * Math.PI) / pointCount + 1.3f * time + b.phase) * noisy + 1f +
                            (float) Math.cos(4 * (i * Math.PI) / pointCount - time + b.phase) * (.5f * noisy);
            // Stored for addPoint, which warps the arcs and dots drawn below.
            sc[i] = scale;
            float x = renderer.cosTable[i] * size * scale;
            float y = renderer.sinTable[i] * size * scale;
            // Offset by one pair because pair 0 is the fan centre.
            v[(i + 1) * 2] = x;
            v[(i + 1) * 2 + 1] = y;
            if (i == 0) {
                base.moveTo(x, y);
            } else {
                base.lineTo(x, y);
            }
        }
        base.close();

        // visible multiplies every alpha below, and alphas are cast to int. For example, visible
        // 0.5 gives the shade pass alpha 95.
        float fadeIn = RangesKt.coerceIn(b.fadeIn / 1.1f, 0f, 1f);
        float visible = RangesKt.coerceIn((b.fadeOut - b.fadeIn) / 1.5f, 0f, 1f) * fadeIn;

        // Clears shader and colour left on the shared paint by earlier draw or drawBurst calls.
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        // With a shader set, only the alpha of the white colour still affects the output.
        p.setShader(renderer.shade);
        p.setAlpha((int) (190 * visible));
        // v.length is a count of floats (100, so 50 vertices). fanPoints ties each vertex to its
        // unit-circle position, so the gradient stretches with the wobbling outline.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLE_FAN, v.length, v, 0, renderer.fanPoints, 0, null, 0, null, 0, 0, p);
        p.setShader(renderer.highlight);
        p.setAlpha((int) (175 * visible));
        canvas.drawVertices(Canvas.VertexMode.TRIANGLE_FAN, v.length, v, 0, renderer.fanPoints, 0, null, 0, null, 0, 0, p);
        p.setShader(null);

        // A ring colour adds a faint tint (alpha at most 8) plus two strokes, 5.5 and 9 wide.
        if (b.ringColor != null) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(b.ringColor);
            p.setAlpha((int) (visible * 8));
            canvas.drawPath(base, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(5.5f);
            p.setAlpha((int) (visible * 110));
            canvas.drawPath(base, p);
            p.setStrokeWidth(9f);
            p.setAlpha((int) (visible * 32));
            canvas.drawPath(base, p);
        }

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.8f);
        // Theme-dependent dark or light base stroke under the coloured rim.
        p.setColor(dark ? 0xFFC9D4ED : 0xFF3B426C);
        p.setAlpha((int) ((dark ? 32 : 65) * visible));
        canvas.drawPath(base, p);

        // phase is final, so each bubble's sweep gradient stays rotated by a fixed phase·35
        // degrees from frame to frame.
        sm.setRotate(b.phase * 35f);
        sg.setLocalMatrix(sm);
        p.setShader(sg);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f);
        p.setAlpha((int) ((dark ? 185 : 225) * visible));
        canvas.drawPath(base, p);
        // A wider, faint second pass over the same outline softens the rim.
        p.setStrokeWidth(3.2f);
        p.setAlpha((int) (24 * visible));
        canvas.drawPath(base, p);

        p.setShader(null);
        p.setColor(dark ? 0xFFFFFFFF : 0xFFFAFCFF);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(3f);
        p.setAlpha((int) (35 * visible));
        // Placed at 0.95 of the unwobbled radius; addPoint then moves the points with the
        // outline's scale in their direction.
        float r = size * .95f;
        // A faint 39° arc from 214+phase, with a brighter 27° arc from 219+phase inside its span
        // (219..246 within 214..253).
        renderer.drawArc(canvas, r, 214 + phaseDegrees, 39);
        p.setStrokeWidth(1.4f);
        p.setAlpha((int) (visible * 210));
        renderer.drawArc(canvas, r, phaseDegrees + 219, 27);

        p.setColor(0xFFA1EFEB);
        p.setAlpha((int) (visible * 80));
        p.setStrokeWidth(1.1f);
        // Not offset by phase, so this arc stays at the same angle on every bubble.
        renderer.drawArc(canvas, r, 37, 41);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        p.setAlpha((int) (visible * 225));
        // Small filled ellipse (1.5 by 2.5) up and to the left of centre, since negative y points
        // up on the canvas.
        renderer.drawDots(canvas, -size * .57f + 1.5f, -size * .67f + 2.5f, 1.5f, 2.5f);
        p.setAlpha((int) (115 * visible));
        renderer.drawDots(canvas, size * .34f, -size * .88f, 1.1f, 1.1f);
        // Removes the squash, so the label and ring are drawn unstretched.
        canvas.restore();

        // Only whether peerId is null matters here; the text colour comes from dark.
        if (b.peerId != null) {
            tp.setColor(dark ? 0xFFF5F3FF : 0xFF30334E);
            tp.setAlpha((int) (visible * 255));
            // The text size is 15 times the RangesKt.coerceIn result for labelScale with bounds 1
            // and 1.45.
            float baseSize = RangesKt.coerceIn(labelScale, 1f, 1.45f);
            tp.setTextSize(baseSize * 15f);
            float textWidth = tp.measureText(b.label);
            // Shrinks the text to fit 1.68·size. For example, size 40 allows 67.2; text 84 wide at
            // size 15 becomes size 12.
            if (textWidth > 1.68f * size) tp.setTextSize(tp.getTextSize() * (1.68f * size / textWidth));
            tp.getFontMetrics(fm);
            // Centres the glyphs vertically on y = 0. For example, ascent -14 and descent 4 give
            // baseline 5.
            float baseline = -(fm.ascent + fm.descent) / 2f;
            if (showTime) {
                // The stroke pass goes first so that the fill drawn afterwards sits on top of it
                // as an outline.
                tp.setStyle(Paint.Style.STROKE);
                tp.setStrokeWidth(2.5f);
                tp.setColor(0xFF161B30);
                tp.setAlpha((int) (visible * 220));
                canvas.drawText(b.label, 0, baseline, tp);
                tp.setStyle(Paint.Style.FILL);
                tp.setColor(0xFFFFFFFF);
                tp.setAlpha((int) (visible * 255));
            }
            canvas.drawText(b.label, 0, baseline, tp);
        }

        if (ring) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(dark ? 0xFFFFFFFF : 0xFF444444);
            p.setAlpha(255);
            p.setStrokeWidth(2f);
            // Drawn after restore as a plain circle, so it ignores the squash and wobble and sits
            // 5 px outside size.
            canvas.drawCircle(0, 0, size + 5f, p);
        }
        canvas.restore();
    }

    /**
     * Draws one frame of a burst from p. wobbleAmplitudes, wobblePhases and wobbleSpeeds are used
     * as each piece's duration, extra travel and size, and must be at least as long as
     * wobbleAngles.
     */
    public final void drawBurst(Canvas canvas, WobbleParams p) {
        // The ring grows by 64·phase px while its alpha falls from 153 toward 0.
        float phase = RangesKt.coerceIn(p.phase / .7f, 0f, 1f);
        Paint paint = fillPaint;
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f);
        paint.setColor(0xFFB7A0E7);
        paint.setAlpha((int) ((1f - phase) * 153));
        canvas.drawCircle(p.originX, p.originY, p.radius + 64 * phase, paint);

        for (int i = 0; i < p.wobbleAngles.length; i++) {
            // Each piece has its own progress; once it reaches 1 the piece is skipped.
            float local = RangesKt.coerceIn(p.phase / p.wobbleAmplitudes[i], 0f, 1f);
            if (local >= 1f) continue;
            // Ease-out cubic: local 0.5 gives 0.875.
            float eased = 1f - (float) Math.pow(1f - local, 3);
            float angle = p.wobbleAngles[i];
            // Travels from 0.8·radius to 1.45·radius plus 30·wobblePhases. For example, radius 40,
            // wobblePhases 0.5 and eased 0.875 give 13.125 + 54.75 = 67.875.
            float r = eased * p.wobblePhases[i] * 30 + p.radius * (.80f + .65f * eased);
            canvas.save();
            // local² · 12 adds a growing downward drift.
            canvas.translate(p.originX + (float) Math.cos(angle) * r, p.originY + (float) Math.sin(angle) * r + local * local * 12);
            // Converts the radian angle to degrees so the piece points outward, then adds up to
            // 90° of spin.
            canvas.rotate(local * 90 + angle * 180 / 3.1415927f);
            // Shrinks to 0.1 of full size by the end.
            float scale = 1f - .9f * local;
            canvas.scale(scale, scale);
            float size = p.wobbleSpeeds[i];
            Path path = this.path;
            path.rewind();
            path.moveTo(0, 0);
            // Two quadratics from the origin to (3·size, 0) form a leaf that bulges by size on
            // each side.
            path.quadTo(2 * size, -2 * size, 3 * size, 0);
            path.quadTo(2 * size, 2 * size, 0, 0);
            path.close();

            paint.setStyle(Paint.Style.FILL);
            // i % 4 never picks the duplicated fifth palette entry; the alpha set below replaces
            // the colour's own alpha.
            paint.setColor(palette[i % (palette.length - 1)]);
            paint.setAlpha((int) (48 * (1f - local)));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(.7f);
            paint.setAlpha((int) (190 * (1f - local)));
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    /**
     * Fills a small closed ellipse around (x, y) with radii rx and ry. Its points are warped by
     * addPoint like the arcs.
     */
    public final void drawDots(Canvas canvas, float x, float y, float rx, float ry) {
        Path p = scratchPath;
        p.rewind();
        // Samples every third table direction, 22.5° apart, from index 0 until i equals the
        // ProgressionUtilKt.getProgressionLastElement result; the tables hold indices up to 48.
        int limit = kotlin.internal.ProgressionUtilKt.getProgressionLastElement(0, pointCount, 3);
        if (limit >= 0) {
            for (int i = 0; ; i += 3) {
                addPoint(x + cosTable[i] * rx, y + sinTable[i] * ry, i == 0);
                if (i == limit) break;
            }
        }
        // Closing the path lets the fill cover the whole ellipse.
        p.close();
        canvas.drawPath(p, fillPaint);
    }

    /**
     * Strokes an open arc of radius r from start through sweep degrees. The caller's paint style,
     * width and cap apply.
     */
    public final void drawArc(Canvas canvas, float r, float start, float sweep) {
        Path p = scratchPath;
        p.rewind();
        // Keeps each segment at most 3°: a 39° sweep gives 13 steps (14 points) and a 27° sweep
        // gives 9.
        int steps = (int) Math.ceil(sweep / 3f);
        if (steps >= 0) {
            for (int i = 0; ; i++) {
                double angle = (i * sweep / steps + start) * 3.1415927f / 180f;
                addPoint((float) Math.cos(angle) * r, (float) Math.sin(angle) * r, i == 0);
                if (i == steps) break;
            }
        }
        // The path is not closed, so a stroke leaves the ends open.
        canvas.drawPath(p, fillPaint);
    }

    // Splits the point along the two neighbouring outline directions and scales each part by that
    // direction's current outline scale, so the point follows the wobbling outline.
    public final void addPoint(float x, float y, boolean first) {
        // atan2 / 2π lies in [-0.5, 0.5]; adding 1 and taking % 1 gives a turn fraction in [0, 1).
        // For example, (0, -10) gives 0.75, which is index 36 at 270°.
        float angle = 1f + (float) Math.atan2(y, x) / 6.2831855f;
        angle %= 1f;
        // index + 1 is read below, so index must be at most 47.
        int index = RangesKt.coerceAtMost((int) (angle * pointCount), pointCount - 1);
        // Cross products with the two neighbour directions give the point's components along them,
        // once multiplied by invScale. A point lying exactly on direction index gives rx = sin
        // 7.5° and ry = 0, so it is scaled by scales[index] alone.
        float rx = x * sinTable[index + 1] - y * cosTable[index + 1];
        float ry = y * cosTable[index] - x * sinTable[index];
        float px = rx * invScale * scales[index];
        float py = ry * invScale * scales[index + 1];
        // Recombines the scaled components along the two directions into canvas coordinates.
        float sx = px * cosTable[index] + py * cosTable[index + 1];
        float sy = px * sinTable[index] + py * sinTable[index + 1];
        if (first) scratchPath.moveTo(sx, sy);
        else scratchPath.lineTo(sx, sy);
    }
}
