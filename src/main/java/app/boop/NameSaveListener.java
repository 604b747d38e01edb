/*
 * Handles the save button of a name dialog by trimming the entry, checking it with BoopCodec, and
 * on success storing it under the "name" preference, refreshing advertising, closing the dialog
 * and showing the settings screen. Invalid input leaves the dialog open with an error on the
 * field.
 */
package app.boop;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.bradalix.boop.MainActivity;

import app.protocol.BoopCodec;
import kotlin.text.StringsKt;

public final class NameSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText field;

    public NameSaveListener(AlertDialog alertDialog, EditText editText, MainActivity mainActivity) {
        field = editText;
        activity = mainActivity;
        dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        String name = StringsKt.trim((CharSequence) field.getText().toString()).toString();
        
        if (!BoopCodec.isValidName(name)) {
            field.setError("Use up to 12 characters (16 UTF-8 bytes); letters, numbers or emoji");
            // Returning here saves nothing and keeps the dialog open for correction.
            return;
        }
        
        AppSettings settings = activity.settings;
        
        // apply updates the in-memory preferences at once, so the advertising refresh that follows
        // can see the new name.
        settings.prefs.edit().putString("name", name).apply();
        BoopManager.refreshAdvertising(true);
        dialog.dismiss();
        activity.showSettingsScreen();
    }
}
