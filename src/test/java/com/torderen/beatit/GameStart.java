package com.torderen.beatit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The start: runs the launcher on a 720x1280 portrait phone (360x640 dp, xhdpi) and plays only
 * the device's part: the surface is created, frames are drawn, time passes. It prints each screen
 * it reaches with a PNG of it, toasts, started intents and notifications, and ends when the game
 * ends. Not part of the test run: mvn -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    private static final long MAX_MS = 30000;

    private ScreenFactory.ScreenName reached;
    private long reachedAt;

    @Test
    public void start() {
        System.out.println("Starting GActivity on a 720x1280 portrait phone (360x640 dp, xhdpi)");
        Device device = Device.launch();
        device.screenListener = name -> {
            System.out.println("Screen: " + name);
            reached = name;
            reachedAt = 0;
        };
        int toasts = 0;
        int notifications = 0;
        int shots = 0;
        for (long t = 0; t < MAX_MS && device.tamperCrash == null; t += Device.FRAME_MS) {
            device.frame();
            if (reached != null && (reachedAt += Device.FRAME_MS) >= 500) {
                System.out.println("  saved " + device.saveScreenshot(++shots + "-" + reached));
                reached = null;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (Intent intent; (intent = device.nextStartedActivity()) != null; ) {
                System.out.println("Started: " + intent);
            }
            List<Notification> shown = shadowOf(device.notifications()).getAllNotifications();
            for (; notifications < shown.size(); notifications++) {
                System.out.println("Notification: "
                        + shown.get(notifications).extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        if (device.tamperCrash != null) {
            System.out.println("The game crashed by its own check: AppTools' tamper check threw "
                    + device.tamperCrash.getClass().getName() + " (this build's package name is "
                    + "not the one the check expects).");
        } else {
            System.out.println("The game ran for " + MAX_MS / 1000 + " s.");
        }
    }
}
