/*
 * Robolectric tests for background mode, arrival notifications and the floating bubble.
 * backgroundOn uses BluetoothTest's helpers to make the app boopable, then switches background
 * mode on from settings. The system does not run the service here, so the test takes the intent
 * the app started and runs BoopService with it. Each test then pauses, stops or resumes
 * TestSupport.host to leave and return to the app. TestSupport.idle(n) stands for n seconds
 * passing, as the 45-second wait built from idle(30) and idle(15) shows.
 */
package com.bradalix.boop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import app.boop.BluetoothController;
import app.boop.BoopManager;
import app.boop.BoopState;
import app.boop.BoopView;

/** Jobs 11 to 13: Background Boops, the floating bubble and arrival notifications. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Set by each call to backgroundOn, so a test can reach the activity that the helper built.
     */
    static MainActivity activity;

    /** Boopable, then Background Boops switched on in settings, with the service started as Android does. */
    static ServiceController<BoopService> backgroundOn() {
        activity = BluetoothTest.boopableAndAdvertising();
        Application app = RuntimeEnvironment.getApplication();
        // Grants the notification permission first, so the service and arrival notifications can
        // be posted.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.gearButton.performClick();
        TestSupport.idle(1);
        activity.backgroundToggle.performClick();
        TestSupport.idle(1);
        // The background toggle raises a confirmation dialog, and the setting is checked only
        // after its positive button is pressed.
        BluetoothTest.clickPositive();
        assertTrue(activity.settings.getBackground());
        // Robolectric records started services instead of running them, so the test takes the
        // exact intent the app sent.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(BoopService.class.getName(), started.getComponent().getClassName());
        // create then startCommand with flags 0 and startId 1 follows the calls the system makes
        // for a started service.
        ServiceController<BoopService> service = Robolectric.buildService(BoopService.class, started).create().startCommand(0, 1);
        TestSupport.idle(1);
        return service;
    }

    static Notification nearbyNotification() {
        // Null when nothing is posted under tag "nearby" with id 0, or once that notification is
        // cancelled.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification("nearby", 0);
    }

    @Test
    public void backgroundServiceKeepsBoopableUntilItsStopAction() {
        ServiceController<BoopService> service = backgroundOn();
        assertSame(service.get(), BoopState.service);
        Notification shown = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Background Boops is on", shown.extras.getString(Notification.EXTRA_TITLE));
        // The controller is kept so the test can check that the very same session survives the
        // activity stopping.
        BluetoothController controller = BoopManager.bleSession;
        // With background mode on, pausing and stopping the activity must leave the session in
        // place and running.
        TestSupport.host.pause().stop();
        TestSupport.idle(1);
        assertSame(controller, BoopManager.bleSession);
        assertTrue(controller.running);

        // actions[0] is the stop action; its saved intent arrives as a second start command with
        // startId 2, which takes onStartCommand's STOP branch.
        service.withIntent(Shadows.shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(activity.settings.getBackground());
        // isStoppedBySelf only records the stopSelf call, so the test destroys the service itself
        // to run onDestroy.
        assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        TestSupport.idle(1);
        assertNull(BoopState.service);
        // With background off and the activity stopped, destroying the service drops the session
        // and stops the controller.
        assertNull(BoopManager.bleSession);
        assertFalse(controller.running);
    }

    @Test
    public void arrivalIsNotifiedOnlyWhileTheAppIsAway() {
        backgroundOn();
        BluetoothTest.seePeer(4242, "Ana");
        TestSupport.idle(3);
        // A peer seen while the app is in front posts no arrival notification, even after three
        // seconds.
        assertNull(nearbyNotification());
        // The activity is only paused here, not stopped, and that is already enough for arrivals
        // to be notified.
        TestSupport.host.pause();
        BluetoothTest.seePeer(77, "Bo");
        TestSupport.idle(3);
        Notification arrival = nearbyNotification();
        assertEquals("arrivals_v1", arrival.getChannelId());
        assertEquals("Someone’s boopable.", arrival.extras.getString(Notification.EXTRA_TITLE));
        TestSupport.host.resume();
        TestSupport.idle(1);
        // Coming back to the app cancels the arrival notification.
        assertNull(nearbyNotification());
    }

    @Test
    public void floatingBubbleShowsWhileAwayUntilReturnOrScreenOff() {
        backgroundOn();
        activity.floatingToggle.performClick();
        TestSupport.idle(1);
        BluetoothTest.clickPositive();
        // Without the overlay permission the system screen for it opens; granted, it turns on on return.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        // Before the permission is granted, confirming the dialog leaves the floating setting off.
        assertFalse(activity.settings.getFloating());
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing then resuming stands for the user coming back from the system settings screen.
        TestSupport.host.pause().resume();
        TestSupport.idle(1);
        assertTrue(activity.settings.getFloating());

        BluetoothTest.seePeer(4242, "Ana");
        // A peer seen while the app is in front gets no floating bubble.
        assertNull(BoopManager.nearbyView.currentBubble);
        TestSupport.host.pause();
        TestSupport.idle(3);
        assertEquals("Ana", BoopManager.nearbyView.currentBubble.bubble.label);
        assertTrue(BoopManager.nearbyView.currentBubble.isAttachedToWindow());
        TestSupport.host.resume();
        TestSupport.idle(1);
        assertNull(BoopManager.nearbyView.currentBubble);
        // Leaving again brings the bubble back within three seconds, so returning to the app does
        // not hold it off the way screen-off does below.
        TestSupport.host.pause();
        TestSupport.idle(3);
        assertNotNull(BoopManager.nearbyView.currentBubble);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idle(1);
        assertNull(BoopManager.nearbyView.currentBubble);
        // Once gone, the same person floats again only 45 seconds after last shown.
        TestSupport.idle(30);
        assertNull(BoopManager.nearbyView.currentBubble);
        TestSupport.idle(15);
        assertNotNull(BoopManager.nearbyView.currentBubble);
        // A tap inside the circle but off its centre pops the bubble and Boops that person.
        BoopView floating = BoopManager.nearbyView.currentBubble;
        // Both coordinates are multiplied by floating.scale, so the tap lands on the same spot of
        // the bubble at any scale.
        float x = 102 * floating.scale, y = 72 * floating.scale;
        // A DOWN then an UP at the same point, with the same down time, makes a single tap.
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle(1);
        // The expected frame is a plain Boop (emoji 0) from this phone's id under the default
        // name; peerAnswers plays the other phone and returns what was written.
        assertArrayEquals(BluetoothTest.boop(0, activity.settings.id, "Booper"), BluetoothTest.peerAnswers(4242, "Ana"));
    }
}
