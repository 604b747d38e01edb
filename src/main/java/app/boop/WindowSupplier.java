/*
 * Depending on kind, supplies either the WindowManager of the owning view's context or a window
 * context. The window context is created from the owner's context field for display 0, with window
 * type 2038.
 */
package app.boop;

import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import kotlin.jvm.functions.Function0;

public final class WindowSupplier implements Function0 {
    public final int kind;
    public final OverlayBubbleManager owner;

    public WindowSupplier(OverlayBubbleManager nearbyView, int i) {
        this.kind = i;
        this.owner = nearbyView;
    }

    @Override
    public final Object invoke() {
        // Any nonzero kind takes the WindowManager path.
        if (this.kind != 0) {
            return this.owner.getContext().getSystemService(WindowManager.class);
        }
        // Overlay window context on the default display.
        Display display = this.owner.context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        return this.owner.context.createWindowContext(display, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    }
}
