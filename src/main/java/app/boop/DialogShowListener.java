/*
 * When the dialog is shown, puts a NameSaveListener on its positive button. The button exists only
 * once the dialog is shown, which is why this runs in onShow. A listener set this way replaces the
 * default click that would dismiss the dialog.
 */
package app.boop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.bradalix.boop.MainActivity;

/** Installs the name-saving click handler on the positive button once the dialog is shown. */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final MainActivity activity;
    public DialogShowListener(AlertDialog dialog, EditText input, MainActivity activity) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
    }
    @Override public void onShow(DialogInterface shown) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new NameSaveListener(dialog, input, activity));
    }
}
