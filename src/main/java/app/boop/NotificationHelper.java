/*
 * Creates three notification channels and builds the ongoing background notification plus the
 * PendingIntents that open MainActivity. Each open intent gets an action naming the person and the
 * mode, and a request code equal to the person id, so intents for different people or modes stay
 * separate.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

import com.bradalix.boop.BoopService;
import com.bradalix.boop.MainActivity;
import com.bradalix.boop.R;

public final class NotificationHelper {
    public final Object context;
    public final Object notificationManager;
    public NotificationHelper(Context context) {
        Intrinsics.checkNotNullParameter(context, "context"); this.context = context; this.notificationManager = context.getSystemService(NotificationManager.class);
        // Re-creating an existing channel keeps the user's choices, so the importance, sound and
        // vibration set here apply only the first time an id is created.
        NotificationChannel background = new NotificationChannel("background_v1", "Background Boops", NotificationManager.IMPORTANCE_LOW); background.setDescription("Shows when optional background Bluetooth is running."); background.setSound(null, null); ((NotificationManager) notificationManager).createNotificationChannel(background);
        NotificationChannel arrivals = new NotificationChannel("arrivals_v1", "Someone’s boopable", NotificationManager.IMPORTANCE_LOW); arrivals.setDescription("Quietly announces new nearby people, once per arrival."); arrivals.setSound(null, null); arrivals.enableVibration(false); ((NotificationManager) notificationManager).createNotificationChannel(arrivals);
        NotificationChannel boops = new NotificationChannel("boops_mouth_v1", "Boops", NotificationManager.IMPORTANCE_HIGH); boops.setDescription("A Boop from someone nearby. Android controls sound and vibration."); boops.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/boop_notification_mouth"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()); boops.enableVibration(true); boops.setVibrationPattern(new long[] { 0, 110 }); ((NotificationManager) notificationManager).createNotificationChannel(boops);
    }
    public static PendingIntent createMainIntent(NotificationHelper helper, Integer personId, int mask) {
        // Bit 1 of mask drops personId. Mask 3, passed by buildServiceNotification, opens the main
        // screen; mask 0 keeps the person.
        return helper.createOpenIntent((mask & 1) != 0 ? null : personId, false);
    }
    public Notification buildServiceNotification() {
        Context c = (Context) context; PendingIntent stop = PendingIntent.getService(c, 1, new Intent(c, BoopService.class).setAction("com.example.boop.STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing keeps the notification from being swiped away. Alert-once keeps re-posts with
        // new status text, as ActionCallback makes, silent.
        Notification notification = new Notification.Builder(c, "background_v1").setSmallIcon(R.drawable.ic_notification).setContentTitle("Background Boops is on").setContentText("Looking for Boopers").setContentIntent(createMainIntent(this, null, 3)).setOngoing(true).setOnlyAlertOnce(true).addAction(new Notification.Action.Builder(null, "Turn off background", stop).build()).build(); Intrinsics.checkNotNullExpressionValue(notification, "build(...)"); return notification;
    }
    public PendingIntent createOpenIntent(Integer personId, boolean reply) {
        // Person 7 with reply true gives an action ending "OPEN.7.true" and the extra replyTo=7.
        // No person with reply false gives "OPEN.main.false" and no extra. Extras do not count
        // toward PendingIntent identity, so the distinct action keeps one person's reply and focus
        // intents from overwriting each other.
        Context c = (Context) context; Intent intent = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); Intrinsics.checkNotNullExpressionValue(intent, "setFlags(...)"); intent.setAction("com.example.boop.OPEN." + (personId == null ? "main" : personId) + "." + reply); if (personId != null) intent.putExtra(reply ? "replyTo" : "focusPerson", personId.intValue());
        PendingIntent result = PendingIntent.getActivity(c, personId != null ? personId.intValue() : 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); Intrinsics.checkNotNullExpressionValue(result, "getActivity(...)"); return result;
    }
}
