/*
 * A parameterless function that first dismisses the menu dialog held in a shared ObjectRef and
 * then runs the menu action picked by its index. Index 0 is the theme picker, 1 the nearby
 * summary, 2 the system notification settings, 3 the battery explanation and 4 the about dialog;
 * any other index only dismisses. The holder is read when invoke runs, so the ref can be filled
 * after this object is created. It always returns Unit.INSTANCE, as Function0 requires a value.
 */
package app.boop;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bradalix.boop.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Closes the menu dialog and runs one of the menu's actions, chosen by index.
 */
public final class SettingsDialogAction implements Function0 {

    public final MainActivity activity;
    public final int action;
    public final ObjectRef dialogHolder;
    public SettingsDialogAction(ObjectRef dialogHolder, int action, MainActivity activity) {
        this.dialogHolder = dialogHolder;
        this.action = action;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        // The menu dialog may still be null if it was never stored; then nothing is dismissed.
        AlertDialog menuDialog = (AlertDialog) dialogHolder.element;
        if (menuDialog != null) menuDialog.dismiss();
        switch (action) {
            case 0: // appearance
                final String[] themes = {"System", "Light", "Dark"};
                String currentTheme = activity.settings.getTheme();
                // Stays -1 when the saved theme matches none of the three labels, and
                // setSingleChoiceItems then shows no checked item. A saved "Dark" gives 2.
                int checkedTheme = -1;
                for (int i = 0; i < themes.length; i++) {
                    if (currentTheme.equals(themes[i])) {
                        checkedTheme = i;
                        break;
                    }
                }
                // ThemeChoiceListener receives the same labels array as the list.
                android.app.AlertDialog.Builder themeBuilder =
                        new android.app.AlertDialog.Builder(activity)
                                .setTitle("Appearance")
                                .setSingleChoiceItems(themes, checkedTheme, new ThemeChoiceListener(activity, themes))
                                .setNegativeButton("Close", null);
                activity.showThemedDialog(themeBuilder);
                break;
            case 1: // nearby
                // Combines the current status with the number of peers nearbyIds counts at this
                // moment; three peers give "...\n\n3 nearby people...".
                String msg = BoopState.statusText + "\n\n" +
                        BoopManager.nearbyIds(SystemClock.elapsedRealtime()).size() +
                        " nearby people. Bluetooth range and delivery vary. No pairing is required.";
                activity.showMessage(msg);
                break;
            case 2: // notification settings
                // Opens the system notification settings screen for this app's package through the
                // APP_NOTIFICATION_SETTINGS action and the APP_PACKAGE extra.
                activity.startActivity(new Intent(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                break;
            case 3: // battery
                // This dialog is shown directly with show() rather than through showThemedDialog.
                // Its positive button is handled by DialogClickListener with code 5.
                new android.app.AlertDialog.Builder(activity)
                        .setTitle("Let background bubbles stay awake")
                        .setMessage("Only if you use Background Boops: Android or your phone " +
                                "maker may stop Bluetooth to save battery. You can choose " +
                                "Unrestricted battery use in app settings. This is optional, " +
                                "uses more battery, and cannot guarantee delivery. Boop never " +
                                "grants itself an exemption.")
                        .setPositiveButton("App battery settings", new DialogClickListener(activity, 5))
                        .setNegativeButton("Got it", null)
                        .show();
                break;
            case 4: // about
                // The content is a vertical LinearLayout inside a ScrollView, so long text can
                // scroll. Padding of 24, 8, 24 and 12 dp is converted with dpToPx.
                final ScrollView scroll = new ScrollView(activity);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(activity.dpToPx(24), activity.dpToPx(8),
                        activity.dpToPx(24), activity.dpToPx(12));
                scroll.addView(content);
                MainActivity.addSection(content, activity, "How to Boop",
                        "Nearby Boopers appear as named bubbles. Tap someone's bubble to Boop them.\n\n" +
                                "Drag and fling bubbles to toss them around. Swipe through empty space to stir the bubble field.\n\n" +
                                "Unnamed bubbles are just for playing with. Pop them, fling them, or knock them into each other!");
                MainActivity.addSection(content, activity, "Background and Floating Boops",
                        "Background Boops can look for nearby Boopers while you're using other apps.\n\n" +
                                "Floating Boops can show nearby people's bubbles over other apps.\n\n" +
                                "Both features are optional.");
                MainActivity.addSection(content, activity, "Privacy",
                        "Boop stays local. It has no Internet permission, trackers, analytics, ads, accounts, or cloud services. " +
                                "Discovery and Boops travel directly between nearby devices.\n\n" +
                                "Your display name, accent color, and stable random local identifier are visible to nearby devices while you're boopable. " +
                                "Sending a Boop or reply also shares your short name and identifier.\n\n" +
                                "Bluetooth messages are not encrypted or authenticated, so another device can imitate an identity. " +
                                "Boop does not save conversation history; Android may retain notifications.");
                MainActivity.addSection(content, activity, "Android behavior",
                        "Android may pause background operation. If Boop is force-stopped, it must be reopened.\n\n" +
                                "Floating Boops do not read the contents of other apps and do not appear over the lock screen.");
                MainActivity.addSection(content, activity, "About", "Boop 0.2.5\nApache-2.0 license");
                TextView sourceLink = activity.createText("", 16f);
                String url = "https://code.example/boop";
                SpannableString source = new SpannableString(
                        "Source code and issue tracker\n" + url);
                // The span starts where the link text begins and runs to the end, so only the
                // second line can be tapped. LinkMovementMethod is what makes the URLSpan respond
                // to taps.
                source.setSpan(new URLSpan(url),
                        source.toString().indexOf(url), source.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sourceLink.setText(source);
                sourceLink.setMovementMethod(LinkMovementMethod.getInstance());
                // The link color follows the activity's dark flag.
                sourceLink.setLinkTextColor(activity.dark ? 0xFFC4ADFF : 0xFF5638AE);
                content.addView(sourceLink);
                android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(activity)
                        .setTitle("About Boop")
                        .setView(scroll)
                        .setPositiveButton("Close", null);
                activity.showThemedDialog(dialogBuilder);
                break;
            default:
                break;
        }

        return Unit.INSTANCE;
    }
}
