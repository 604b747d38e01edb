/*
 * Drives MainActivity's settings page under Robolectric by clicking real views and dialogs, then
 * checks stored preferences, widget state and started intents. Most tests begin with openSettings,
 * which resets process statics through TestSupport.start, clicks the gear and runs the main looper
 * so the page exists before views are searched by text prefix. Each dialog is read through
 * ShadowAlertDialog.getLatestAlertDialog, so a test must open a dialog right before it reads it.
 * The appearance test builds its own controller so it can read the activity again after the theme
 * change.
 */
package com.bradalix.boop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Jobs 2 to 5, 15 and 16: the settings page, its dialogs and the More menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static MainActivity openSettings() {
        MainActivity activity = TestSupport.start();
        activity.gearButton.performClick();
        // Runs queued main-looper work for one second so the settings views exist before any
        // lookup.
        TestSupport.idle(1);
        return activity;
    }

    static AlertDialog openMore(MainActivity activity) {
        TestSupport.find(TestSupport.screen(activity), "More").performClick();
        TestSupport.idle(1);
        // The menu is whatever AlertDialog was created last, so it has to be opened again before
        // each item click.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void gearOpensSettingsWithCurrentValues() {
        MainActivity activity = openSettings();
        assertTrue(activity.settingsShowing);
        List<String> shown = TestSupport.texts(TestSupport.screen(activity));
        // The row shows the default name "Booper" with a pencil mark; the message argument prints
        // every screen text if the check fails.
        assertTrue(shown.toString(), shown.contains("Name · Booper    ✎"));
        assertTrue(shown.contains("Accent color"));
        assertTrue(shown.contains("Boopable while the app is open"));
        assertNotNull(activity.backgroundToggle);
        // On a fresh process the background toggle starts inactive and the floating toggle
        // disabled.
        assertFalse(activity.backgroundToggle.getActive());
        assertFalse(activity.floatingToggle.isEnabled());
    }

    static EditText openNameDialog(MainActivity activity) {
        // Matching on the prefix "Name · " finds the row whatever the current name is.
        TestSupport.find(TestSupport.screen(activity), "Name · ").performClick();
        TestSupport.idle(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is cast straight to EditText, so the name dialog must set the
        // field itself as its view.
        return (EditText) Shadows.shadowOf(dialog).getView();
    }

    @Test
    public void validNameIsStoredAndShown() {
        MainActivity activity = openSettings();
        EditText field = openNameDialog(activity);
        // Surrounding spaces are expected to be trimmed, so "  Mia  " is stored as "Mia".
        field.setText("  Mia  ");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(1);
        assertEquals("Mia", activity.settings.prefs.getString("name", null));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNotNull(TestSupport.find(TestSupport.screen(activity), "Name · Mia"));
    }

    @Test
    public void invalidNameKeepsDialogOpenWithError() {
        MainActivity activity = openSettings();
        EditText field = openNameDialog(activity);
        // A name of only spaces trims to nothing and is rejected: the dialog stays open, the field
        // shows an error and the default name stays.
        field.setText("   ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No idle follows because validation is checked within the click itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(field.getError());
        assertEquals("Booper", activity.settings.getName());
    }

    @Test
    public void hueSliderStoresAccent() {
        MainActivity activity = openSettings();
        app.boop.HueSlider slider = (app.boop.HueSlider) findHue(TestSupport.screen(activity));
        // Calls the slider's listener directly with progress 120 and fromUser true, skipping touch
        // handling.
        Shadows.shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 120, true);
        // Progress 120 is expected to become hue 120 degrees with saturation 0.52 and value 0.95.
        int expected = Color.HSVToColor(new float[]{120f, .52f, .95f});
        assertEquals(expected, activity.settings.prefs.getInt("accent", 0));
        // The bubble toggle's accent is expected to change in the same call, without idling.
        assertEquals(expected, activity.bubbleToggle.accent);
    }

    /**
     * Depth-first search that returns the first HueSlider under root, or null when there is none.
     */
    static android.view.View findHue(android.view.View root) {
        if (root instanceof app.boop.HueSlider) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = findHue(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void appearanceStoresThemeAndRecreates() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Statics are reset after the controller is built but before setup, so the activity's
        // lifecycle sees the fresh values.
        TestSupport.freshProcess();
        MainActivity activity = controller.setup().get();
        activity.gearButton.performClick();
        AlertDialog more = openMore(activity);
        TestSupport.find(more.getWindow().getDecorView(), "Appearance").performClick();
        TestSupport.idle(1);
        AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = themes.getListView();
        // List position 2 is expected to be the "Dark" theme.
        Shadows.shadowOf(list).performItemClick(2);
        TestSupport.idle(1);
        assertEquals("Dark", activity.settings.getTheme());
        // The controller is read again so the checks apply to the activity after the theme change.
        MainActivity recreated = controller.get();
        assertTrue(recreated.dark);
        // Both sides are cast to long so the long overload of assertEquals is chosen.
        assertEquals((long) R.style.AppTheme_Dark, (long) Shadows.shadowOf(recreated).callGetThemeResId());
    }

    @Test
    public void moreMenuItemsDoWhatTheySay() {
        MainActivity activity = openSettings();
        String[] items = {"Bluetooth status", "Notification settings", "Battery help", "About Boop"};
        AlertDialog more = openMore(activity);
        TestSupport.find(more.getWindow().getDecorView(), items[0]).performClick();
        TestSupport.idle(1);
        // With nobody discovered in a fresh process, the Bluetooth status message reports "0
        // nearby people".
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("0 nearby people"));

        more = openMore(activity);
        TestSupport.find(more.getWindow().getDecorView(), items[1]).performClick();
        // Notification settings starts its intent at once, with no dialog or idle in between.
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        more = openMore(activity);
        TestSupport.find(more.getWindow().getDecorView(), items[2]).performClick();
        TestSupport.idle(1);
        // Battery help first shows a dialog; only its positive button starts the app details
        // settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(1);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());

        more = openMore(activity);
        TestSupport.find(more.getWindow().getDecorView(), items[3]).performClick();
        TestSupport.idle(1);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertTrue(TestSupport.texts(about.getWindow().getDecorView()).toString().contains("Privacy"));
    }

    @Test
    public void backClosesSettingsBeforeActivity() {
        MainActivity activity = openSettings();
        // The first back press only closes the settings page; the second finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.settingsShowing);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
