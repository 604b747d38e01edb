/*
 * Pads the given view so its content clears both the system bars and any display cutout, using
 * each side's inset as that side's padding.
 */
package app.boop;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            Intrinsics.checkNotNullParameter(v, "v");
            Intrinsics.checkNotNullParameter(insets, "insets");
            // Asking for the union of both types makes a cutout deeper than the status bar set the
            // top padding.
            Insets sysBars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Intrinsics.checkNotNullExpressionValue(sysBars, "getInsets(...)");
            v.setPadding(sysBars.left, sysBars.top, sysBars.right, sysBars.bottom);
            // The insets are returned as given, not consumed.
            return insets;
        }
    }
