package com.torderen.beatit;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.google.android.gms.games.Games;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.GRendererView;
import com.torderen.beatit.state.AppState;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AppTools;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.iapgooglev3.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone for the game under Robolectric: it creates the surface, lets time pass frame by
 * frame, touches, presses back, answers permission requests and activities started for a result,
 * and takes screenshots. AppTools' tamper check throws on the main looper with this build's
 * package: the device notes that as the check firing and goes on.
 */
public class Device {
    public static final int FRAME_MS = 16;
    /** How long the stand-in decoder says each sound lasts. */
    public static final int SOUND_MS = 2000;

    public final ActivityController<GActivity> controller;
    public final GActivity activity;
    /** What the tamper check threw, once it fired. */
    public Throwable tamperCrash;
    /** Called with each screen the game reaches. */
    public ScreenListener screenListener;

    private ScreenFactory.ScreenName lastScreen;
    /** The game reads the wall clock too: it is kept at least as far on as the device's clock. */
    private final long realStart = System.currentTimeMillis();
    private long elapsed;

    public interface ScreenListener {
        void onScreen(ScreenFactory.ScreenName name);
    }

    public static Device launch() {
        return launch(null);
    }

    /** Starts the launcher with the given intent, as the phone does, and creates its surface. */
    public static Device launch(Intent intent) {
        resetStatics();
        // Display frames come as time passes, every FRAME_MS.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        return new Device(intent);
    }

    private Device(Intent intent) {
        controller = intent == null ? Robolectric.buildActivity(GActivity.class)
                : Robolectric.buildActivity(GActivity.class, intent);
        activity = controller.setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(renderView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, activity.getScreenBitmap().getWidth(),
                    activity.getScreenBitmap().getHeight());
        }
    }

    /** Static state that a new process would not have. */
    static void resetStatics() {
        resetGameStatics();
        Games.resetForTest();
        FirebaseRemoteConfig.resetForTest();
        IabHelper.resetForTest();
        FacebookSdk.resetForTest();
    }

    /**
     * Starts the launcher again as a new process of the app would: the old activity ends, the
     * game's statics go, and the outside services (the stand-ins) keep what they hold.
     */
    public Device restart(Intent intent) {
        controller.pause().stop().destroy();
        resetGameStatics();
        return new Device(intent);
    }

    private static void resetGameStatics() {
        setStatic(AppState.class, "instance", null);
        setStatic(GameResources.class, "instance", null);
        setStatic(AnalyticsTools.class, "instance", null);
    }

    /** Taps the current screen's button held in the named field. */
    public Device tapButton(String name) {
        return tap((BitmapButton) field(activity.getCurrentScreen(), name));
    }

    /** A saved preferences file of the app, as the game and a restart read it. */
    public static SharedPreferences prefs(String file) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /** Whether an analytics hit holding all the parts was sent (the tracker logs each one). */
    public static boolean hasHit(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            boolean all = true;
            for (String part : parts) all &= item.msg.contains(part);
            if (all) return true;
        }
        return false;
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a game object, private or inherited too (a screen's button, a fragment...). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + owner.getClass());
    }

    /** The object the game uses for a screen. */
    public AbGameScreen screenObject(ScreenFactory.ScreenName name) {
        return activity.getScreenFactory().getScreen(name);
    }

    public GRendererView renderView() {
        return (GRendererView) activity.findViewById(R.id.gameRenderView);
    }

    /** Lets ms of time pass, a frame at a time. */
    public Device run(long ms) {
        for (long t = 0; t < ms; t += FRAME_MS) frame();
        return this;
    }

    /** One display frame; the tamper check's throw is noted, anything else fails the run. */
    public void frame() {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        } catch (Throwable t) {
            if (!AppTools.isTampered() || !isTamperThrow(t)) throw t;
            tamperCrash = t;
        }
        elapsed += FRAME_MS;
        long ahead = realStart + elapsed - System.currentTimeMillis();
        if (ahead > 0) {
            try {
                Thread.sleep(ahead);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        AbGameScreen screen = activity.getCurrentScreen();
        if (screen != null && screen.getScreenName() != lastScreen) {
            lastScreen = screen.getScreenName();
            if (screenListener != null) screenListener.onScreen(lastScreen);
        }
    }

    /** The tamper check throws one of these, with no message, from its delayed task. */
    private static boolean isTamperThrow(Throwable t) {
        return t.getMessage() == null && (t instanceof NullPointerException
                || t instanceof IndexOutOfBoundsException || t instanceof OutOfMemoryError
                || t instanceof IllegalThreadStateException);
    }

    /**
     * Lets ms pass on the wall clock too, for the waits the game measures with
     * System.currentTimeMillis: the wall clock may be ahead of the device's, so run(ms) alone may
     * take less real time.
     */
    public Device runWall(long ms) {
        long end = System.currentTimeMillis() + ms;
        run(ms);
        while (System.currentTimeMillis() < end) frame();
        return this;
    }

    /**
     * Runs frames until the condition holds, for at most maxMs on the device's clock and on the
     * wall clock both (work on other threads, such as loading, takes real time).
     */
    public boolean runUntil(BooleanSupplier condition, long maxMs) {
        long end = SystemClock.uptimeMillis() + maxMs;
        long wallEnd = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > end && System.currentTimeMillis() > wallEnd) return false;
            frame();
        }
        return true;
    }

    public ScreenFactory.ScreenName screen() {
        AbGameScreen screen = activity.getCurrentScreen();
        return screen == null ? null : screen.getScreenName();
    }

    /** Waits for the screen and for its fade-in to end. */
    public Device reach(ScreenFactory.ScreenName name) {
        if (!runUntil(() -> screen() == name && activity.isScreenActive(), 60000)) {
            throw new AssertionError("Screen " + name + " not reached; at " + screen());
        }
        run(400);
        return this;
    }

    public Device touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        renderView().dispatchTouchEvent(event);
        event.recycle();
        frame();
        return this;
    }

    /** A tap at a point of the screen, then time for what it starts. */
    public Device tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return run(300);
    }

    /** A tap on a game button, at its place. */
    public Device tap(BitmapButton button) {
        return tap(button.position.x, button.position.y);
    }

    public Device back() {
        activity.onBackPressed();
        return run(600);
    }

    /** Answers the last permission request, through the activity's own result path. */
    public Device answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        try {
            java.lang.reflect.Method dispatch = android.app.Activity.class.getDeclaredMethod(
                    "dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, request.requestCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return run(100);
    }

    /** Answers the next activity started for a result; returns what was started. */
    public Intent answerActivity(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) throw new AssertionError("No activity was started for a result");
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        run(100);
        return started.intent;
    }

    public Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sends a PendingIntent's broadcast as the system does: to the receiver of the app that its
     * intent names (the manifest's receivers are registered without an action to match).
     */
    public void sendBroadcast(PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        for (ShadowApplication.Wrapper receiver
                : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass().getName()
                    .equals(intent.getComponent().getClassName())) {
                receiver.broadcastReceiver.onReceive(activity.getApplication(), intent);
            }
        }
    }

    public NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** What the screen shows: the game bitmap with the Android views over it. */
    public Bitmap screenshot() {
        Bitmap game = activity.getScreenBitmap();
        Bitmap shot = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawBitmap(game, 0, 0, null);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view instanceof GRendererView || view.getVisibility() != View.VISIBLE) continue;
            canvas.save();
            canvas.translate(view.getLeft(), view.getTop());
            view.draw(canvas);
            canvas.restore();
        }
        return shot;
    }

    /** Saves the screenshot as target/screens/name.png and returns the file. */
    public File saveScreenshot(String name) {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
