/*
 * Wraps the "boop" SharedPreferences: a random int id created once, a name, a theme and the
 * enabled, background and floating flags. Floating only counts while background is on, and turning
 * background off also clears floating.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class AppSettings {
    public final SharedPreferences prefs;
    public final int id;

    public AppSettings(Context context) {
        this.prefs = context.getSharedPreferences("boop", 0);
        // Once the id is stored it is reused, so it stays fixed across launches.
        if (this.prefs.contains("id")) {
            this.id = this.prefs.getInt("id", 0);
            return;
        }
        int value = new SecureRandom().nextInt();
        this.id = value;
        // commit writes synchronously, so the id is saved before the constructor returns.
        this.prefs.edit().putInt("id", value).commit();
    }

    public final String getName() {
        String str = this.prefs.getString("name", "Booper");
        Intrinsics.checkNotNull(str);
        return str;
    }

    public final String getTheme() {
        String str = this.prefs.getString("theme", "System");
        Intrinsics.checkNotNull(str);
        return str;
    }

    public final boolean getEnabled() {
        return this.prefs.getBoolean("enabled", false);
    }

    public final boolean getFloating() {
        // A stored true is ignored while background is off.
        return getBackground() && this.prefs.getBoolean("floating", false);
    }

    public final boolean getBackground() {
        return this.prefs.getBoolean("background", false);
    }

    public final void setBackground(boolean z) {
        this.prefs.edit().putBoolean("background", z).commit();
        if (!z) {
            setFloating(false);
        }
    }

    public final void setFloating(boolean z) {
        this.prefs.edit()
                .putBoolean("floating", z && getBackground())
                .commit();
    }
}
