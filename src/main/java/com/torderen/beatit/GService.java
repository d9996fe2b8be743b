/*
 * Runs a daily reminder. scheduleAlarm sets an alarm a day ahead whose broadcast comes back to
 * onReceive. onReceive picks the next message in turn and shows it as a notification that opens
 * GActivity. The message index and the shown notification id are kept in AppState, so the rotation
 * carries over between broadcasts.
 */
package com.torderen.beatit;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torderen.beatit.state.AppState;

/**
 * Reminds the player of the game a day after the last visit. Every resume moves the alarm; when
 * it goes off, the next of the messages is shown as a notification that opens the game.
 */
public class GService extends BroadcastReceiver {
    public static final String[] NOTIFICATION_MESSAGES = {
            "New beats are waiting for you!",
            "Can you match them all? Come back and play!",
            "Your stars are waiting. Beat your best!",
            "Time for a rhythm break!",
            "One more level? The beat goes on!",
    };
    /**
     * 24 h is 86,400,000 ms.
     */
    private static final long REMINDER_DELAY_MS = 24 * 60 * 60 * 1000L;
    private static final String CHANNEL_ID = "reminders";

    public static void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The broadcast PendingIntent always has request code 0 and the same intent, so each call
        // replaces the alarm set before it. RTC does not wake the device, so a due alarm waits
        // until the device is awake.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY_MS,
                PendingIntent.getBroadcast(context, 0, new Intent(context, GService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppState prefs = AppState.getInstance(context);
        // The rotation starts at 0 when nothing is stored (-1 + 1) and wraps: with 5 messages,
        // index 4 is followed by 0.
        int id = (prefs.getInt("prefsLastNotificationId", -1) + 1) % NOTIFICATION_MESSAGES.length;
        prefs.put("prefsLastNotificationId", id);

        Intent open = new Intent(context, GActivity.class)
                .putExtra("intentExtraNotificationId", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel; creating one that already exists changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Using request code id gives each message its own content PendingIntent, so one message's
        // extra does not overwrite another's.
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(NOTIFICATION_MESSAGES[id])
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Only the latest reminder stays shown; the next start cancels it.
        manager.cancel(prefs.getInt("currentlyShownNotificationId", -1));
        manager.notify(id, builder.build());
        prefs.put("currentlyShownNotificationId", id);
    }
}
