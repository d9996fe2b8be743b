/*
 * Checks daily reminders and Facebook login. Reminders are alarms set on each resume; firing an
 * alarm's pending intent posts a notification that reopens the game. Login and logout go through
 * the activity's Facebook switch, with test hooks on the SDK classes. Every test starts with
 * start(). Checks read Robolectric shadows of the alarm manager, notification manager, log and
 * toasts.
 */
package com.torderen.beatit;

import static com.torderen.beatit.Device.hasHit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Reminder notifications and Facebook. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReminderFacebookTest {

    /**
     * Launches the game and runs 300 ms before a test inspects alarms or logs in.
     */
    static Device start() {
        Device device = Device.launch();
        device.run(300);
        return device;
    }

    @Test
    public void reminderIsSetOnEachResumeAndItsNotificationOpensTheGame() {
        Device device = start();
        AlarmManager alarmManager =
                (AlarmManager) device.activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, first.type);
        // The first reminder is due 24 * 3600 * 1000 = 86,400,000 ms from now, within a 60-second
        // tolerance.
        assertEquals(24 * 3600 * 1000L, first.triggerAtTime - System.currentTimeMillis(), 60000);

        // The first alarm is cancelled, so the next scheduled alarm must be the one set by the
        // resume. Its later trigger time proves it is new.
        alarmManager.cancel(first.operation);
        device.run(100);
        device.controller.pause().resume();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > first.triggerAtTime);

        // Firing the alarm's pending intent posts notification 0 with the first message.
        device.sendBroadcast(alarm.operation);
        ShadowNotificationManager shown = shadowOf(device.notifications());
        assertEquals(GService.NOTIFICATION_MESSAGES[0],
                shown.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT));
        // The next reminder takes the next message, in place of the one shown.
        device.sendBroadcast(alarm.operation);
        // Notification 0 is gone and notification 1 carries the second message.
        assertNull(shown.getNotification(0));
        Notification last = shown.getNotification(1);
        assertEquals(GService.NOTIFICATION_MESSAGES[1],
                last.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The notification's intent opens GActivity and carries id 1 as an extra.
        Intent open = shadowOf(last.contentIntent).getSavedIntent();
        assertEquals(GActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("intentExtraNotificationId", -1));

        // The next start, from the notification.
        Device.launch(open).run(300);
        // Starting from the notification clears it and logs the app-opened hit with its id.
        assertNull(shown.getNotification(1));
        assertTrue(hasHit("action=Notification: App opened from notif ID = 1."));
    }

    @Test
    public void facebookLogsInAndOutAndTheProfileTrackerFollows() throws Exception {
        Device device = start();
        // Gives the friends request one friend, which the login callback logs under "Friend 0".
        GraphRequest.setFriendsForTest(new JSONArray("[{\"name\":\"Ann\"}]"));
        device.activity.setFacebookLogin(true);
        device.run(100);
        assertTrue(device.activity.isFacebookLoggedIn());
        assertNotNull(Profile.getCurrentProfile());
        // The activity's profile tracker holds the same profile object the SDK reports.
        assertSame(Profile.getCurrentProfile(), Device.field(device.activity, "currentProfile"));
        // The login callback's graph requests.
        assertEquals("player@example.com", ShadowLog.getLogsForTag("resp-email").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("Friend 0").get(0).msg.contains("Ann"));

        // Logging out clears the token and the activity's profile field.
        device.activity.setFacebookLogin(false);
        device.run(100);
        assertFalse(device.activity.isFacebookLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Device.field(device.activity, "currentProfile"));
    }

    @Test
    public void profileAndFriendsRequestsThatFailAfterALoginAreLeftAlone() {
        Device device = start();
        device.activity.setFacebookLogin(true);
        while (AccessToken.getCurrentAccessToken() == null) shadowOf(Looper.getMainLooper()).runOneTask();
        // The login's requests are answered after the token is gone: both fail.
        LoginManager.getInstance().logOut();
        // Running the looper now answers the login's requests after logout. The "B" log gets
        // "null" and no email is logged.
        device.run(100);
        assertEquals("null", ShadowLog.getLogsForTag("B").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("resp-email").isEmpty());
    }

    @Test
    public void facebookIsLoggedOutForAnExpiredTokenOrADeclinedPermission() {
        Device device = start();
        device.activity.setFacebookLogin(true);
        device.run(100);
        assertTrue(device.activity.isFacebookLoggedIn());
        // Expiring the token makes the activity report logged out and clears the profile and
        // token.
        AccessToken.expireCurrentForTest();
        assertFalse(device.activity.isFacebookLoggedIn());
        assertNull(Profile.getCurrentProfile());
        assertNull(AccessToken.getCurrentAccessToken());

        // Declining the friends permission makes the next login fail with a toast and leaves no
        // token.
        LoginManager.declinePermissionsForTest("user_friends");
        device.activity.setFacebookLogin(true);
        device.run(100);
        assertEquals("Log in failed - permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(device.activity.isFacebookLoggedIn());
    }
}
