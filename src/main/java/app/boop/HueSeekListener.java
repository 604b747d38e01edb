/*
 * On user drags, writes the progress as the hue into the owner's shared hsv array, with saturation
 * 0.52 and value 0.95, and passes the resulting color to the owner's listener. Every change,
 * whether from the user or from code, redraws the slider.
 */
package app.boop;

import android.graphics.Color;
import android.widget.SeekBar;

/** Updates the hue slider's accent color while the user drags it. */
public final class HueSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final HueSlider owner;
    public HueSeekListener(HueSlider owner) { this.owner = owner; }
    @Override public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        if (fromUser) {
            owner.hsv[0] = progress;
            owner.hsv[1] = .52f;
            owner.hsv[2] = .95f;
            owner.listener.invoke(Color.HSVToColor(owner.hsv));
        }
        owner.invalidate();
    }
    @Override public void onStartTrackingTouch(SeekBar seek) {}
    @Override public void onStopTrackingTouch(SeekBar seek) {}
}
