/*
 * Stores the theme value picked from a list dialog under the "theme" preference, mapping the item
 * position to a string through values, then closes the dialog and recreates the activity.
 */
package app.boop;

import android.content.DialogInterface;

import com.bradalix.boop.MainActivity;

public final class ThemeChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] values;

    public ThemeChoiceListener(MainActivity mainActivity, String[] strArr) {
        activity = mainActivity;
        values = strArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String str = values[i];
        
        AppSettings appSettings = activity.settings;
        
        appSettings.prefs.edit().putString("theme", str).apply();
        dialogInterface.dismiss();
        // Recreating rebuilds the activity and its views after the preference has changed.
        activity.recreate();
    }
}
