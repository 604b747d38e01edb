/*
 * Performs one of several MainActivity actions chosen by kind and returns kotlin.Unit.INSTANCE in every case.
 * Kinds 0, 1, 3 and 4 refresh or switch screens, kind 2 builds the More menu, and kind 5 edits the
 * display name. Kinds 6, 7 and anything higher toggle the enabled, background and floating
 * settings. Switching a setting off happens at once; switching it on only shows a confirmation,
 * whose button is a DialogClickListener that does the rest.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bradalix.boop.BoopService;
import com.bradalix.boop.MainActivity;

public final class SettingsMenuAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MainActivity activity;
    public SettingsMenuAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override public final Object invoke() {
        int i = 0;
        switch (kind) {
            case 0: {
                activity.showSettingsScreen(); break;
            }
            case 1: {
                activity.refreshUi(); break;
            }
            case 2: {
                // settings must be set before this runs. When it is null,
                // Intrinsics.throwUninitializedPropertyAccessException is called with the field name and the method goes no further.
                AppSettings settings = activity.settings; if (settings == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; }
                // Each button is given its position in this array, so reordering these entries
                // changes which action each button triggers.
                String[] items = { "Appearance · ".concat(settings.getTheme()), "Bluetooth status", "Notification settings", "Battery help", "About Boop" };
                ScrollView scroll = new ScrollView(activity); LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(activity.dpToPx(22), activity.dpToPx(8), activity.dpToPx(22), activity.dpToPx(8)); scroll.addView(layout);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("More").setView(scroll).setNegativeButton("Close", null);
                // The click listeners are built around an empty dialogRef. It is filled with the
                // shown dialog only at the end, before the user can tap anything.
                kotlin.jvm.internal.Ref.ObjectRef dialogRef = new kotlin.jvm.internal.Ref.ObjectRef(); int index = 0;
                // i and index both run from 0 to 4, adding one full-width button per entry with a
                // 10 dp gap below it.
                while (i < 5) {
                    Button button = activity.createButton(items[i], new SettingsDialogAction(dialogRef, index, activity)); button.setBackground(UiStyles.roundedBackground(activity.dark)); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setPadding(activity.dpToPx(18), activity.dpToPx(10), activity.dpToPx(18), activity.dpToPx(10));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.bottomMargin = activity.dpToPx(10); layout.addView(button, params);
                    i++; index++;
                }
                Intrinsics.checkNotNull(builder); dialogRef.element = activity.showThemedDialog(builder); break;
            }
            case 3: {
                activity.showHomeScreen(); break;
            }
            case 4: {
                activity.showHomeScreen(); break;
            }
            case 5: {
                // LengthFilter caps typing at 24 UTF-16 units. Save has no listener here: the
                // dialog, the field and the activity go to DialogShowListener, which is attached
                // before show so it runs when the dialog appears.
                EditText input = new EditText(activity); AppSettings settings = activity.settings; if (settings == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; } input.setText(settings.getName()); input.setSingleLine(true); input.setFilters(new InputFilter.LengthFilter[] { new InputFilter.LengthFilter(24) }); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); input.setContentDescription("Your display name"); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Your name").setMessage("Up to 12 characters and 16 UTF-8 bytes, including letters, numbers or emoji. Visible nearby.").setView(input).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
                dialog.setOnShowListener(new DialogShowListener(dialog, input, activity)); dialog.show(); break;
            }
            case 6: {
                AppSettings settings = activity.settings; if (settings == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; }
                if (settings.getEnabled()) {
                    AppSettings current = activity.settings; if (current == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; }
                    // commit writes the disabled flag synchronously, so it is stored before
                    // refreshAdvertising(true) and refreshUi run.
                    current.prefs.edit().putBoolean("enabled", false).commit(); Context appContext = BoopManager.appContext; BoopManager.refreshAdvertising(true); activity.refreshUi();
                } else {
                    AlertDialog.Builder join = new AlertDialog.Builder(activity).setTitle("Join the nearby bubbles?"); AppSettings current = activity.settings; if (current == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; }
                    // Confirming runs DialogClickListener kind 2, which records "join" as the
                    // pending action and checks that Bluetooth is ready.
                    join.setMessage("Nearby phones will see " + current.getName() + " and your bubble color. They can boop you directly over Bluetooth. No pairing, account or Internet. Without Background Boops, you’re available only while Boop is open.").setPositiveButton("Be boopable", new DialogClickListener(activity, 2)).setNegativeButton("Later", null).show();
                } return kotlin.Unit.INSTANCE;
            }
            case 7: {
                AppSettings settings = activity.settings; if (settings == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; }
                if (settings.getBackground()) {
                    AppSettings current = activity.settings; if (current == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; }
                    // Turning background off clears the setting, stops BoopService and refreshes
                    // advertising with false, whereas turning off the enabled setting passes true.
                    current.setBackground(false); activity.stopService(new Intent(activity, BoopService.class)); BoopManager.refreshAdvertising(false); activity.refreshUi();
                } else {
                    // Confirming runs kind 3, which records "background" before the Bluetooth
                    // check.
                    new AlertDialog.Builder(activity).setTitle("Boops while you’re away?").setMessage("Boop can keep nearby Bluetooth discovery running when you use another app or lock your phone. Android requires a persistent notification with a turn-off action. New nearby people get a quiet notification. This uses some battery; delivery can still be delayed or stopped by Android.").setPositiveButton("Enable Background Boops", new DialogClickListener(activity, 3)).setNegativeButton("Later", null).show();
                } return kotlin.Unit.INSTANCE;
            }
            // Any kind outside 0 to 7 lands here and toggles the floating bubble.
            default: {
                AppSettings settings = activity.settings; if (settings == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; }
                if (settings.getFloating()) {
                    AppSettings current = activity.settings; if (current == null) { Intrinsics.throwUninitializedPropertyAccessException("settings"); throw null; }
                    current.setFloating(false); BoopManager.refreshAdvertising(false); activity.refreshUi();
                } else {
                    // Kind 4 enables the bubble at once if drawing over other apps is already
                    // allowed; otherwise it opens the system permission screen.
                    new AlertDialog.Builder(activity).setTitle("A bubble over other apps?").setMessage("A small named bubble from a real nearby person can drift over the app you’re using. Tap to boop, or swipe it away. No decorative bubbles appear there. Android’s ‘Display over other apps’ permission is required. Boop does not read the other app’s content.").setPositiveButton("Allow floating bubbles", new DialogClickListener(activity, 4)).setNegativeButton("Later", null).show();
                } return kotlin.Unit.INSTANCE;
            }
        }
        // Kinds 0 to 5 break out of the switch to reach this return.
        return kotlin.Unit.INSTANCE;
    }
}
