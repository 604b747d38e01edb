/*
 * Relays a dialog item pick to BoopManager.queueBoop, pairing the position fixed at construction
 * with the picked index shifted up by one.
 */
package app.boop;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Hands the stored position and the 1-based index of the chosen dialog item to BoopManager.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int position;

    public DialogChoiceListener(int position) {
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int choice) {
        Context context = BoopManager.appContext;
        // Dialog indexes start at 0, so the first item (choice 0) is queued as 1.
        BoopManager.queueBoop(position, choice + 1);
    }
}
