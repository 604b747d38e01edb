/*
 * Shared look and sound data: the rounded backgrounds of cards, menu rows, toggles and the back
 * button for the light and dark themes, the labels that keep equal names apart, and the contact
 * tones. radiusBands are the bubble radii that pick one of the eight waveTables; buildWav renders
 * one contact sound as a 16-bit mono PCM WAV file.
 */
package app.boop;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UiStyles {
    public static final int[] radiusBands = {24, 31, 39, 46, 54, 61, 69, 76};
    /** One row per radius band: {tone in Hz, decay per second}; bigger bubbles sound lower. */
    public static final float[][] waveTables = {
        {1320f, 38f}, {1180f, 34f}, {1040f, 30f}, {930f, 27f}, {820f, 24f}, {730f, 21f}, {650f, 18f}, {580f, 16f}};

    /** Equal names get " 2", " 3" and so on in id order, so every bubble reads differently. */
    public static LinkedHashMap uniqueLabels(Map names) {
        LinkedHashMap labels = new LinkedHashMap();
        HashMap seen = new HashMap();
        for (Iterator it = names.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getValue();
            Integer count = (Integer) seen.get(name);
            int n = count == null ? 1 : count + 1;
            seen.put(name, n);
            labels.put(entry.getKey(), n == 1 ? name : name + " " + n);
        }
        return labels;
    }

    public static GradientDrawable cardBackground(boolean dark) {
        return rounded(dark ? 0xFF2A2540 : 0xFFF3EEFF, 18);
    }

    public static GradientDrawable backgroundFor(boolean dark) {
        return rounded(dark ? 0x33FFFFFF : 0x14000000, 26);
    }

    public static GradientDrawable roundedBackground(boolean dark) {
        return rounded(dark ? 0xFF332D4D : 0xFFFFFFFF, 16);
    }

    public static GradientDrawable themedBackground(boolean dark) {
        return rounded(dark ? 0xFF1F1B30 : 0xFFFAF7FF, 22);
    }

    private static GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusDp * Resources.getSystem().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * A decaying tone from table; wall contacts are shorter and add the octave, rubs last longer
     * and wobble; each variant shifts the pitch by 3%.
     */
    public static byte[] buildWav(float[] table, boolean wall, boolean rub, int variant) {
        int rate = 22050;
        int samples = rate * (rub ? 180 : wall ? 70 : 110) / 1000;
        double frequency = table[0] * (1.0 + 0.03 * (variant - 1.5));
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double t = (double) i / rate;
            double phase = 2 * Math.PI * frequency * t;
            double wave = Math.sin(phase) + (wall ? 0.35 * Math.sin(2 * phase) : 0.0);
            if (rub) wave *= 0.6 + 0.4 * Math.sin(2 * Math.PI * 30 * t);
            double envelope = Math.exp(-table[1] * t) * Math.min(1.0, i / 40.0);
            wav.putShort((short) (wave * envelope * 0.7 * 32767 / (wall ? 1.35 : 1.0)));
        }
        return wav.array();
    }
}
