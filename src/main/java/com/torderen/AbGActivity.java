/*
 * Base activity for the game. It hosts the render view and runs a history of game screens that
 * change with fade transitions. It also wires up analytics, remote config, in-app billing, Google
 * Play Games (sign-in, saved-game snapshots, achievements, leaderboards) and Facebook login and
 * sharing. onCreate only prepares the window, the full-screen bitmap and the billing helper;
 * everything else starts in initAfterSurfaceReady once the render surface exists, which finally
 * sets initialized, the flag refreshRemoteConfig waits for together with resumed. switchScreen and
 * popScreen share currentScreen, screenStack, transitioning and screenActive with the lifecycle
 * methods. Subclasses supply game data through the abstract hooks, and purchaseOrRun casts this to
 * GActivity, so the concrete activity must be one.
 */
package com.torderen;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.beatit.GActivity;
import com.torderen.beatit.GameProgress;
import com.torderen.beatit.GameResources;
import com.torderen.beatit.GService;
import com.torderen.beatit.R;
import com.torderen.beatit.ScreenFactory;
import com.torderen.screen.AbGameScreen;
import com.torderen.screen.LoadingScreen;
import com.torderen.tool.AppTools;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.BackgroundExecutor;
import com.torderen.tool.GoogleHelper;
import com.torderen.tool.RemoteConfigValues;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.iapgooglev3.IabBroadcastReceiver;
import com.torderen.tool.iapgooglev3.IabHelper;
import com.torderen.tool.iapgooglev3.IabResult;
import com.torderen.tool.iapgooglev3.Inventory;
import com.torderen.tool.iapgooglev3.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity - base class for the specific game activities.
 * Hosts a GRendererView that performs the rendering and handles touch events.
 */
public abstract class AbGActivity extends Activity implements GameContext {
    /**
     * Set in onCreate to the newest activity. Background callbacks compare AbGActivity.this with
     * it, so an activity that has since been replaced does not run the pending sign-in callback,
     * open the achievements screen, show a rank toast or call onScoresUpdated.
     */
    private static volatile AbGActivity instance;
    public static AbGActivity getInstance() { return instance; }

    /**
     * History of screens left by switchScreen without reset; popScreen takes the last one back as
     * the current screen. Modal screens are never added. It is only changed inside the runnables
     * that switchScreen and popScreen post.
     */
    private final LinkedList<AbGameScreen> screenStack = new LinkedList<AbGameScreen>();

    /**
     * Source of permission request codes. Each requestPermission call that has to ask the system
     * takes the current value and advances it, so several requests can wait in
     * pendingPermissionCallbacks at once. Being static, the counter keeps counting across
     * recreated activities.
     */
    private static int nextRequestCode = 100117;

    private GRendererView renderView; // Initialized in onCreate
    /**
     * Null until then; switchScreen throws IllegalStateException when called before it exists.
     */
    private ScreenProvider screenFactory; // Initialized once the surface is ready
    /**
     * Created in initAfterSurfaceReady and null before that, while later code such as
     * initGoogleApi and setGoogleSignedIn reads preferences through it.
     */
    private GameProgress gamePrefs;
    private SurfaceHolder.Callback surfaceCallback;

    private PopupMenu popupMenu;
    private Dialog dialog;

    // Incremented on every screen switch.
    private volatile int screenVersion = 0;
    /**
     * Full-screen ARGB_8888 bitmap sized from the display metrics in onCreate. The loading image
     * is drawn into it when the surface first appears, and getScreenBitmap exposes it.
     */
    private Bitmap screenBitmap;
    private int screenWidth;
    private int screenHeight;

    /**
     * Read permissions asked for by setFacebookLogin(true). A login that declines any of them is
     * undone both in the login callback and in isFacebookLoggedIn.
     */
    public static final List<String> facebookReadPermissions = Arrays.asList(
            "public_profile", "email", "user_friends");

    /**
     * Set in onCreate and onResume and cleared in onStop.
     */
    private boolean visible;
    /**
     * True between onResume and onPause. refreshRemoteConfig does nothing while it is false, so
     * the current screen is only shown again and config only fetched while the activity is in the
     * foreground.
     */
    private boolean resumed;

    /**
     * Read once from the stored per-user preference in initAfterSurfaceReady and exposed through
     * isTrackingGameplay.
     */
    private boolean trackGameplayEvents;

    private ShareDialog shareDialog;
    private CallbackManager facebookCallbackManager;
    /**
     * Written by the profile tracker on Facebook profile changes and kept null whenever
     * isFacebookLoggedIn reports false.
     */
    private volatile Profile currentProfile;
    private ProfileTracker profileTracker;

    /**
     * Called by the profile tracker right after currentProfile has been updated.
     */
    private void onFacebookProfileChanged() {
    }

    /**
     * Screen being shown. It is replaced only inside the switch runnables of switchScreen and
     * popScreen and read by the lifecycle methods.
     */
    private volatile AbGameScreen currentScreen;
    /**
     * Name of the screen most recently left, set each time a screen is hidden during a switch or a
     * pop.
     */
    private volatile ScreenFactory.ScreenName startScreenName = ScreenFactory.ScreenName.LOADING;
    /**
     * True while currentScreen has been shown and not hidden again. Together with transitioning it
     * keeps show and hide alternating: onPause hides only an active screen, and
     * refreshRemoteConfig shows only an inactive one.
     */
    private volatile boolean screenActive = false;
    /**
     * Set before the fade starts and cleared right after the new screen is shown. While it is set,
     * switchScreen and popScreen drop requests and the pause and resume paths leave the screen
     * alone.
     */
    private volatile boolean transitioning; // If true, a scene switch is in progress.

    private IabBroadcastReceiver iapReceiver;
    private IabHelper iapHelper = null;
    private boolean billingReady = false;

    private Tracker analyticsTracker;
    private RemoteConfigValues remoteConfigHelper;

    private SensorManager sensorManager;

    // Indicates if the initialization (using all required "System" objects) is completed.
    private boolean initialized = false;

    /**
     * Maps each outstanding permission request code to the runnable that re-checks the permission
     * once the system answers. An entry is removed when its answer arrives.
     */
    private HashMap<Integer, GameRunnable> pendingPermissionCallbacks
            = new HashMap<Integer, GameRunnable>();
    /**
     * Built once in initGoogleApi and read from AsyncTask background threads as well as the UI
     * thread.
     */
    private volatile GoogleApiClient googleApiClient;
    private Player currentPlayer;
    /**
     * True while a resolution activity for a connection failure is open. Further connection
     * failures are ignored until onActivityResult clears it.
     */
    private boolean signInInProgress = false;
    private boolean signInRequested = false; // If false, do not resolve connection failures.
    private boolean resolveSignInOnInit = false; // Whether should resolve sign in automatically on init.
    /**
     * Created on the first successful connection and reused on later ones.
     */
    private volatile LeaderboardRanks leaderboardRanks; // An object that contains the ranks for all leaderboards.
    /**
     * Runnable to run once a sign-in attempt resolves, whether it connected or failed. It runs at
     * most once and is then cleared. A newer setGoogleSignedIn call replaces any callback still
     * waiting.
     */
    private GameRunnable pendingSignInCallback = null;

    /**
     * Sets instance and resets the lifecycle flags before anything else, so a recreated activity
     * starts with no screen shown and not initialized.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;

        initialized = false;
        visible = true;
        resumed = false;
        currentScreen = null;
        screenActive = false;

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The display size in pixels is read once here. screenWidth also feeds computeScale
        // through getScaleFactor.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

        ScreenTools.setScreenSize(this, screenWidth, screenHeight);

        setContentView(R.layout.game); // Chooses the main xml
        renderView = findViewById(R.id.gameRenderView);

        // Create the in-app purchases helper
        String billingKey = getBillingKey();
        // When the subclass returns no billing key, iapHelper stays null and every setup, purchase
        // and consume step is skipped.
        if (billingKey != null) {
            iapHelper = new IabHelper(this, billingKey);
            iapHelper.enableDebugLogging(false);
        }

        // Set the surfaceCallback to initialize after the screen resolution is determined.
        surfaceCallback = new SurfaceHolder.Callback() {
            // Draws the loading image, scaled for landscape, into screenBitmap and starts
            // rendering at once, then defers the full initialization by 50 ms. The callback then
            // removes itself, so initAfterSurfaceReady runs only after the first surface creation.
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                LoadingScreen.drawLoadingBitmap(AbGActivity.this,
                        getScaleFactor(true), screenBitmap);
                renderView.startRendering();
                ScreenTools.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initAfterSurfaceReady();
                        if (surfaceCallback != null)
                            renderView.getHolder().removeCallback(surfaceCallback);
                    }
                }, 50, false, AbGActivity.this);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        };
        // Add callback so that the class know when the surface is created.
        renderView.getHolder().addCallback(surfaceCallback);
    }

    /**
     * Order matters here. gamePrefs is created before initGoogleApi, which reads preferences from
     * it. screenFactory must exist before setScreen, which throws without it. initialized is set
     * only after the first screen has been requested, so refreshRemoteConfig cannot show a screen
     * earlier.
     */
    private void initAfterSurfaceReady() {
        AnalyticsTools.initialize(this);
        analyticsTracker = AnalyticsTools.getInstance().getTracker(
                AnalyticsTools.Target.APP);
        // The version is reported as versionName followed by versionCode in parentheses; for
        // example, name 2.1 and code 35 give 2.1(35). A missing package is ignored and leaves the
        // tracker without version and name.
        try {
            analyticsTracker.setAppVersion(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName +
                            "(" + getVersionCode() + ")");
            analyticsTracker.setAppName(getString(getApplicationInfo().labelRes));
        } catch (PackageManager.NameNotFoundException ignore) {}

        BackgroundExecutor.initialize(this);

        gamePrefs = new GameProgress(this);
        // The tracking choice is drawn only while the preference key is missing and is then
        // stored, so it stays fixed for this user. Math.random() < 0.1 picks about one user in
        // ten: a draw of 0.07 tracks and 0.4 does not.
        if (!gamePrefs.getPrefs().contains("prefTrackGameplayEventsForThisUser")) {
            boolean doTrack = Math.random() < 0.1; // 10%
            // While getDaysSince2000 is below the fixed threshold, tracking is forced on, whatever
            // the random draw was.
            if (AppTools.getDaysSince2000() < 6563) doTrack = true;
            gamePrefs.getPrefs().put("prefTrackGameplayEventsForThisUser", doTrack);
        }
        trackGameplayEvents =
                gamePrefs.getPrefs().getBoolean("prefTrackGameplayEventsForThisUser", false);

        // The subclass's analytics parameters are applied before Firebase is attached. If
        // FirebaseRemoteConfig.getInstance throws, the failure is reported and setRemoteConfig is
        // never called, which is why refreshRemoteConfig checks getRemoteConfig for null.
        remoteConfigHelper = new RemoteConfigValues();
        remoteConfigHelper.applyRemoteConfig(getAnalyticsParams(), this);
        try {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            remoteConfigHelper.setRemoteConfig(config);
        } catch (Exception e) {
            AnalyticsTools.reportException(this, new IllegalStateException(
                    "FirebaseRemoteConfig.getInstance() failed", e), false);
        }

        initGoogleApi();
        initFacebook();

        // Start billing setup (in background) and query the inventory
        if (iapHelper != null) {
            // Setup runs asynchronously. Once it succeeds, the inventory is queried with details
            // for the subclass's SKUs and handed to onInventoryLoaded. A failed setup, a failed
            // query or a query already in progress leaves the inventory unloaded without any
            // report.
            iapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override public void onIabSetupFinished(final IabResult result) {
                    // iapHelper can be null here if onStop disposed of it while setup was still
                    // running.
                    if (iapHelper == null || !result.isSuccess()) return;

                    ArrayList<String> skuList = getPurchaseSkus();
                    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
                            = new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (result.isSuccess()) onInventoryLoaded(inv);
                        }
                    };
                    try {
                        iapHelper.queryInventoryAsync(true, skuList,
                                null, mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException ignore) {}
                }
            });
        }

        // Set up the screen factory.
        screenFactory = new ScreenFactory(this, ScreenFactory.ScreenSet.FIRST_SET);

        // Start the game loading process
        screenVersion = new Random().nextInt();
        // Screen versions start from a random int and increase by one on every switch; on overflow
        // the int wraps, and each increment still changes the value. The first screen has no
        // previous screen, so switchScreen shows it without a fade.
        setScreen(ScreenFactory.ScreenName.LOADING);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        initialized = true;

        // A notification id stored in preferences is cancelled once the game has started, and the
        // stored value is reset to -1 so the same id is not cancelled again.
        int notificationId = gamePrefs.getPrefs().getInt("currentlyShownNotificationId", -1);
        if (notificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            gamePrefs.getPrefs().put("currentlyShownNotificationId", -1);
        }
        // Stores the index of the last entry of GService.NOTIFICATION_MESSAGES; for example, a
        // six-message array stores 5.
        gamePrefs.getPrefs().put("prefsLastNotificationId", GService.NOTIFICATION_MESSAGES.length - 1);

        // Covers the usual case where onResume ran before initialization finished: that earlier
        // refresh returned early because initialized was false, so the current screen and the
        // config fetch are brought up here.
        refreshRemoteConfig();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Resumes rendering, then shows the screen again and fetches config through
     * refreshRemoteConfig, reschedules the service alarm and reads the launch intent for a
     * notification id.
     */
    @Override
    public void onResume() {
        super.onResume();
        renderView.resumeRendering();
        visible = true;
        resumed = true;

        refreshRemoteConfig();

        GService.scheduleAlarm(this);
        handleIntent(getIntent());
    }

    private void refreshRemoteConfig() {
        // Do not activate things until the initialization is done and the activity is resumed.
        if (!initialized || !resumed) return;

        // Shows the current screen again after onPause hid it. screenActive keeps show from being
        // called twice, and a running transition is left alone because its switch runnable shows
        // the new screen itself.
        if (currentScreen != null && !screenActive && !transitioning) {
            screenActive = true;
            currentScreen.show();
        }

        try {
            if (remoteConfigHelper.getRemoteConfig() != null) {
                // The argument is the cache expiration in seconds, so values fetched within the
                // last 1800 seconds (30 minutes) are reused instead of being fetched again.
                remoteConfigHelper.getRemoteConfig()
                        .fetch(1800L)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // Fetched values are applied only when both the task and the last
                                // fetch status report success.
                                if (!task.isSuccessful()) return;

                                if (remoteConfigHelper.getRemoteConfig().getInfo().getLastFetchStatus()
                                        == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS)
                                    remoteConfigHelper.fetchValues(AbGActivity.this);
                            }
                        });
            }
        } catch (Exception e) {
            AnalyticsTools.reportException(this, e, true);
        }
    }

    /**
     * Every result goes to the billing helper first. The sign-in and snapshot request codes are
     * handled next, and Facebook's callback manager gets the result last. Any exception is
     * reported instead of being thrown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Pass on the activity result to the helper for handling
            if (iapHelper != null) iapHelper.handleActivityResult(requestCode, resultCode, data);

            // 9001 is the request code passed to resolveConnectionFailure in
            // onGoogleConnectionFailed. After a successful result with an idle client, the client
            // connects again, and the connection callbacks later run the pending callback. In
            // every other case the pending callback runs here, so the caller is not left waiting.
            if (requestCode == 9001) {
                signInInProgress = false;
                signInRequested = false;
                if (resultCode == RESULT_OK && googleApiClient != null
                        && !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                } else if (pendingSignInCallback != null) {
                    pendingSignInCallback.run();
                    pendingSignInCallback = null;
                }

            } else if (requestCode == 9009) {
                // The result carries snapshot extras. A request for a new snapshot only shows a
                // toast. Picking an existing snapshot loads it by its unique name, applies it to
                // the game and writes the current data back, with up to snapshotRetries restarts
                // after conflicts.
                if (data != null) {
                    if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                        ScreenTools.showToast(this, "Not Supported");
                    } else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                        // Load a snapshot.
                        SnapshotMetadata snapshotMetadata = data.getParcelableExtra(
                                "com.google.android.gms.games.SNAPSHOT_METADATA");
                        loadSnapshot(snapshotMetadata.getUniqueName(), true, true,
                                snapshotRetries);
                    }
                }
            }

            if (facebookCallbackManager != null) {
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            AnalyticsTools.reportException(this, e, true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);

        super.onNewIntent(intent);
    }

    private void handleIntent(Intent intent) {
        try {
            // Called from onResume and onNewIntent. An intent without the extra yields -1 and
            // nothing is sent. A RuntimeException from reading or changing the extras is swallowed
            // below.
            int notificationId = intent.getIntExtra("intentExtraNotificationId", -1);
            if (notificationId != -1) {
                AnalyticsTools.initialize(this);
                AnalyticsTools.sendGeneralEvent("Notification: App opened from notif ID = "
                        + notificationId + ".");
                // Counted once: the launch intent is read again on every resume.
                intent.removeExtra("intentExtraNotificationId");
            }
        } catch (RuntimeException e) {
            // Do nothing
        }
    }

    /**
     * resumed is cleared first so that no config refresh can show the screen again. The screen is
     * hidden with isFinishing() so it can tell a final exit from a pause. During a transition the
     * switch code handles hiding itself, so this step is skipped.
     */
    @Override
    public void onPause() {
        resumed = false;
        renderView.pauseRendering();
        if (currentScreen != null && screenActive && !transitioning) {
            screenActive = false;
            currentScreen.hide(isFinishing());
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        visible = false;
        if (popupMenu != null) popupMenu.dismiss();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Google, Facebook and billing resources are released only when the activity is finishing
        // or being recreated for a configuration change, not on every stop.
        if (isFinishing() || isChangingConfigurations()) {
            // Errors while releasing these resources are swallowed by the catch below.
            try {
                if (googleApiClient != null && googleApiClient.isConnected())
                    googleApiClient.disconnect();

                if (profileTracker != null && profileTracker.isTracking()) profileTracker.stopTracking();

                if (iapHelper != null) {
                    // iapHelper is nulled after dispose, so billing callbacks that arrive later,
                    // which check for null, return early.
                    try { iapHelper.dispose(); } catch (Exception ignore) {}
                    iapHelper = null;
                }

                if (iapReceiver != null) unregisterReceiver(iapReceiver);
            } catch (RuntimeException e) {
                // Do nothing
            }
        }

        super.onStop();
    }

    /**
     * A shown GDialog gets the back press first. Only if it does not take it does the screen
     * history pop, with exiting allowed.
     */
    @Override
    public void onBackPressed() {
        if (handleDialogBack(false)) return;

        popScreen(true);
    }

    /**
     * With removeFromStack the dialog is closed outright, as happens before every screen change;
     * otherwise it gets a normal back press. Returns whether the dialog handled it, and false when
     * no dialog is shown.
     */
    private boolean handleDialogBack(boolean removeFromStack) {
        GDialog visibleDialog = GDialog.getShown();

        if (visibleDialog != null) {
            if (removeFromStack) return visibleDialog.close();
            else return visibleDialog.handleBack(false, true);
        }

        return false;
    }

    public Bitmap getScreenBitmap() {
        return screenBitmap;
    }

    @Override
    public ScreenProvider getScreenFactory() {
        return screenFactory;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void navigateBack() {
        popScreen(false);
    }

    /**
     * Used to pop the current screen, or possibly exit.
     */
    private void popScreen(final boolean allowExit) {
        // Any shown dialog is closed first. On the UI thread, when exit is allowed the current
        // screen may take the back press itself, and a null current screen also ends the call. An
        // empty history finishes the activity. Otherwise the screen fades out, the current screen
        // is hidden for good, the last history entry becomes current, input is cleared, and the
        // fade-in is tied to the next drawn frame.
        handleDialogBack(true);

        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (allowExit && (currentScreen == null || currentScreen.onBackPressed(
                        AbGActivity.this))) return;

                if (transitioning) return;

                if (screenStack.isEmpty()) {
                    finish();
                } else {
                    transitioning = true;
                    screenActive = false;

                    GameRunnable finishSwitch = new GameRunnable() {
                        @Override
                        public void run() {
                            currentScreen.hide(true);
                            startScreenName = currentScreen.getScreenName();

                            // Checked again because the fade callback runs later than the first
                            // check.
                            if (screenStack.isEmpty()) {
                                finish();
                            } else {
                                currentScreen = screenStack.removeLast();
                                // Bumping screenVersion lets code that compares getScreenVersion
                                // notice that the screen changed. Queued events are cleared and
                                // reset before the restored screen is shown.
                                ++screenVersion;
                                getEventsHandler().clear();
                                getEventsHandler().reset();
                                currentScreen.show();
                                screenActive = true;
                                transitioning = false;

                                // The fade back in is attached to the next frame the render view
                                // draws, rather than run straight away.
                                renderView.setOnDrawFrameCallbackOnce(new GameRunnable() {
                                    @Override
                                    public void run() {
                                        ScreenTools.fadeScreenLayer(false, AbGActivity.this,
                                                null);
                                    }
                                });

                                AnalyticsTools.sendScreenView(
                                        currentScreen.getScreenName().name());
                            }
                        }
                    };

                    ScreenTools.fadeScreenLayer(true, AbGActivity.this, finishSwitch);
                }
            }
        });
    }

    /**
     * Switches to the given screen, keeping the current one in the history.
     */
    @Override
    public synchronized void setScreen(ScreenFactory.ScreenName screen) {
        switchScreen(screen, false);
    }

    /**
     * Used by game screens to transition to the next screen. The current screen is saved in
     * the history, so that user can navigate back to it.
     * The transition is done asynchronously.
     * @param screen Screen to transition to.
     * @param reset Reset the current screen instead of saving it to the history.
     */
    public synchronized void switchScreen(final ScreenFactory.ScreenName screen,
            final boolean reset) {
        // Dialogs are closed first. The request is dropped while a transition runs or when the
        // target is already the current screen. The flags are set before posting to the UI thread,
        // so a second call that arrives before the fade starts is dropped too. With no previous
        // screen, as on the first switch, the switch runs immediately and without any fade.
        handleDialogBack(true);

        if (screenFactory == null)
            throw new IllegalStateException("screenFactory isn't created yet.");

        // Ignore the request while another transition is in progress.
        if (transitioning) return;
        final AbGameScreen next = screenFactory.getScreen(screen);
        if (next == currentScreen) return; // Do not switch to same screen
        final AbGameScreen previous = currentScreen;

        transitioning = true;
        screenActive = false;

        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                GameRunnable onSwitch = new GameRunnable() {
                    @Override
                    public void run() {
                        // GL limits are read on the first switch that finds the texture size still
                        // unknown.
                        if (!ScreenTools.textureSizeKnown)
                            ScreenTools.initGlLimits();

                        if (previous != null) {
                            previous.hide(false);
                            startScreenName = previous.getScreenName();
                            // A reset switch, or a modal previous screen, leaves the history
                            // unchanged, so back navigation skips that screen.
                            if (!reset && !previous.isModal())
                                screenStack.add(previous);
                        }

                        currentScreen = next;

                        ++screenVersion;
                        getEventsHandler().clear();
                        getEventsHandler().reset();
                        currentScreen.show();
                        screenActive = true;
                        transitioning = false;

                        if (previous != null) {
                            renderView.setOnDrawFrameCallbackOnce(new GameRunnable() {
                                @Override
                                public void run() {
                                    ScreenTools.fadeScreenLayer(false,
                                            AbGActivity.this, null);
                                }
                            });
                        }

                        AnalyticsTools.sendScreenView(
                                currentScreen.getScreenName().name());
                    }
                };

                if (previous == null) {
                    onSwitch.run();
                } else {
                    ScreenTools.fadeScreenLayer(true, AbGActivity.this, onSwitch);
                }
            }
        });
    }

    public AbGameScreen getCurrentScreen() {
        return currentScreen;
    }

    @Override
    public int getScreenVersion() {
        return screenVersion;
    }

    public boolean isScreenActive() {
        return screenActive;
    }

    @Override
    public boolean isTrackingGameplay() {
        return trackGameplayEvents;
    }

    @Override
    public GameProgress getGamePrefs() {
        return gamePrefs;
    }

    @Override
    public GRendererView.EventsHandler getEventsHandler() {
        return renderView.getAllEvents();
    }

    @Override
    public void loadResources() {
        GameResources.init(this);
    }

    @Override
    public int getVersionCode() {
        int appVersion = -1;
        try {
            appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {}
        return appVersion;
    }

    /**
     * Gets the screen scale factor.
     * @param landscapeMode Whether the game is in landscape mode or not.
     */
    @Override
    public float getScaleFactor(boolean landscapeMode) {
        return computeScale(landscapeMode, getResources(), screenWidth);
    }

    @Override
    public void purchaseItem(String sku, GameRunnable onPurchased) {
        purchaseOrRun(sku, onPurchased, false, null);
    }

    @Override
    public RemoteConfigSource getRemoteConfigHelper() {
        return remoteConfigHelper;
    }

    /**
     * With the full version, onPurchased and onConsumed run at once and no store flow starts.
     * Otherwise the store flow uses request code 999 and also passes the SKU as its last argument.
     * On success the purchase is recorded and logged, onPurchased runs, and with consumeOnPurchase
     * the item is consumed before onConsumed runs. A failure, a disposed helper or a flow already
     * in progress runs neither callback.
     */
    private void purchaseOrRun(final String sku, final GameRunnable onPurchased,
            final boolean consumeOnPurchase, final GameRunnable onConsumed) {
        if (((GActivity) this).isFullVersion()) {
            // Immediately execute purchase actions
            if (onPurchased != null) onPurchased.run();
            if (onConsumed != null) onConsumed.run();
            return;
        }

        if (iapHelper != null) {
            try {
                iapHelper.launchPurchaseFlow(AbGActivity.this,
                        sku, 999, new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                if (iapHelper == null) return;

                                if (!result.isSuccess()) return;
                                ((GActivity) AbGActivity.this).recordPurchase(sku);
                                AnalyticsTools.sendGeneralEvent("Purchase successful: " + sku);

                                if (onPurchased != null) onPurchased.run();
                                if (consumeOnPurchase) consumePurchase(info, onConsumed);
                            }
                        }, sku);
            } catch (IabHelper.IabAsyncInProgressException ignore) {}
        }
    }

    /**
     * Consumes asynchronously, and onConsumed runs only after a successful consume. If the helper
     * was disposed of before the result came back, onConsumed still runs and the listener then
     * throws IllegalStateException.
     */
    public void consumePurchase(Purchase storeInfo, final GameRunnable onConsumed) {
        if (iapHelper != null) {
            try {
                iapHelper.consumeAsync(storeInfo, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (iapHelper == null) {
                            if (onConsumed != null) onConsumed.run();
                            throw new IllegalStateException(
                                    "Received onConsumeFinished callback when iapHelperIfAny == null");
                        }

                        if (!result.isSuccess()) return;

                        if (onConsumed != null) onConsumed.run();
                    }
                });
            } catch (IabHelper.IabAsyncInProgressException ignore) {}
        }
    }

    /**
     * Looks up the callback by request code and ignores codes that requestPermission did not
     * issue. The callback re-checks the permission itself, so permissions and grantResults are not
     * read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        if (pendingPermissionCallbacks.containsKey(requestCode)) {
            GameRunnable callback = pendingPermissionCallbacks.get(requestCode);
            pendingPermissionCallbacks.remove(requestCode);
            callback.run();
        }
    }

    /**
     * When the permission is already granted, onAllowed runs at once and no request is made.
     * Otherwise a fresh request code (100117 for the first request, then 100118, and so on) is
     * tied to a callback. When the answer arrives, that callback re-checks the permission and runs
     * onAllowed, or onDenied plus the optional toast.
     */
    public void requestPermission(final String permission, final GameRunnable onAllowed,
            final GameRunnable onDenied, final String toastWhyPermissionNeeded) {
        if (ContextCompat.checkSelfPermission(this.getActivity(), permission)
                != PackageManager.PERMISSION_GRANTED) {
            GameRunnable callback = new GameRunnable() {
                @Override
                public void run() {
                    boolean allowed = ContextCompat.checkSelfPermission(getActivity(), permission)
                            == PackageManager.PERMISSION_GRANTED;
                    if (allowed) {
                        if (onAllowed != null) onAllowed.run();
                    } else {
                        if (onDenied != null) onDenied.run();
                        if (toastWhyPermissionNeeded != null) {
                            ScreenTools.showToast(getActivity(), toastWhyPermissionNeeded, true);
                        }
                    }
                }
            };

            int requestCode = nextRequestCode++;
            pendingPermissionCallbacks.put(requestCode, callback);
            ActivityCompat.requestPermissions(this,
                    new String[]{permission}, requestCode);
            // Actual result will be received in onRequestPermissionsResult().

        } else if (onAllowed != null) {
            onAllowed.run();
        }
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this.getActivity(),
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On success or any other condition, will eventually call onConnected() or
     * onConnectionFailed(), with signed in status resolved.
     */
    private void initGoogleApi() {
        // The client asks for the games scope and the Drive app folder scope. Its connection
        // outcome goes to onGoogleConnected or onGoogleConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        onGoogleConnected(connectionHint);
                    }

                    // A suspended connection is reconnected straight away.
                    @Override
                    public void onConnectionSuspended(int cause) {
                        googleApiClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        onGoogleConnectionFailed(connectionResult);
                    }
                })
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
                .build();

        // Lets the first connection failure open the resolution screen once an earlier
        // user-requested sign-in has succeeded; the wrapped callback in setGoogleSignedIn stores
        // that preference.
        resolveSignInOnInit =
                gamePrefs.getPrefs().getBoolean("prefResolveInitSignInGoogleApi", false);

        // Connecting at startup is skipped when the user signed out through
        // setGoogleSignedIn(false, false, ...), which stores the manual-only preference.
        if (!gamePrefs.getPrefs().getBoolean("prefOnlySignInManuallyIntoGoogleApi", false) &&
                !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
            googleApiClient.connect();
            trySilentSignIn();
        }
    }

    private void trySilentSignIn() {
        // After a delay, try signing in to the Google account in the background,
        // with a second attempt if the first one does not connect.
        final boolean bgStarted;
        // The STARTED, SUCCESS and FAILED analytics events are sent only on the run that finds
        // this preference still unset, because it is switched to false here.
        if (getGamePrefs().getPrefs().getBoolean("prefStartInitAttemptToSigninInBg", true)) {
            getGamePrefs().getPrefs().put("prefStartInitAttemptToSigninInBg", false);
            bgStarted = true;
            AnalyticsTools.sendGeneralEvent("(v2)Init google signin in bg - STARTED");
        } else {
            bgStarted = false;
        }

        // After 7000 ms, if the client is still not connected and manual-only is off, a connect is
        // requested with onRequest true, so a failure opens resolution UI only when
        // resolveSignInOnInit allows it. If that attempt resolves without a connection, a second
        // attempt follows 500 ms later. The suffix 0, 1 or 2 in the event tells which check found
        // the client connected.
        ScreenTools.runDelayed(new Runnable() {
            @Override
            public void run() {
                if (isGoogleConnected()) {
                    if (bgStarted) AnalyticsTools.sendGeneralEvent("(v2)Init google signin in bg - SUCCESS-0");
                    return;
                }
                if (getGamePrefs().getPrefs().getBoolean("prefOnlySignInManuallyIntoGoogleApi", false)) return;

                setGoogleSignedIn(true, true, new GameRunnable() {
                    @Override
                    public void run() {
                        if (isGoogleConnected()) {
                            if (bgStarted) AnalyticsTools.sendGeneralEvent("(v2)Init google signin in bg - SUCCESS-1");
                            return;
                        }
                        ScreenTools.runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setGoogleSignedIn(true, true, new GameRunnable() {
                                    @Override
                                    public void run() {
                                        if (bgStarted) {
                                            if (!isGoogleConnected()) {
                                                AnalyticsTools.sendGeneralEvent(
                                                        "(v2)Init google signin in bg - FAILED");
                                            } else {
                                                AnalyticsTools.sendGeneralEvent(
                                                        "(v2)Init google signin in bg - SUCCESS-2");
                                            }
                                        }
                                    }
                                });
                            }
                        }, 500, false, AbGActivity.this);
                    }
                });
            }
        }, 7000, false, this);
    }

    /**
     * Runs on each successful connection. It caches the player, loads the save slot into the game
     * without writing it back when the subclass wants syncing, loads achievements and all
     * leaderboard ranks, and submits scores queued while offline. The pending sign-in callback
     * runs only in the current instance, and then the subclass is told through onSignedIn.
     */
    private void onGoogleConnected(Bundle connectionHint) {
        currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
        if (shouldSyncSnapshot()) loadSnapshot(saveSlotName, true, false, snapshotRetries);
        loadAchievements(false);

        String[] leaderboardIds = getLeaderboardIds();
        if (leaderboardIds != null) {
            if (leaderboardRanks == null) leaderboardRanks = new LeaderboardRanks(leaderboardIds);
            leaderboardRanks.loadAllRanks(googleApiClient);

            for (String lId : leaderboardIds) {
                // Queued scores are stored under the prefix plus the leaderboard id, where -1
                // means nothing is queued. The client is connected now, so submitScore sends the
                // score instead of queueing it again, and the queue entry is reset to -1.
                long scoreToSubmit = getGamePrefs().getPrefs().getLong(scorePrefKeyPrefix + lId, -1L);
                if (scoreToSubmit != -1) {
                    submitScore(lId, scoreToSubmit, false);
                    getGamePrefs().getPrefs().put(scorePrefKeyPrefix + lId, -1L);
                }
            }
        }

        if (pendingSignInCallback != null && this == instance) {
            pendingSignInCallback.run();
            pendingSignInCallback = null;
        }

        onSignedIn();
    }

    /**
     * Failures that arrive while a resolution is already open are ignored. Only a user-requested
     * sign-in or the stored resolveSignInOnInit flag may open resolution UI, and both flags are
     * cleared, so this happens at most once per request. If resolution was not allowed or could
     * not start, the pending callback runs now; if it started, onActivityResult with code 9001
     * finishes the attempt.
     */
    private void onGoogleConnectionFailed(ConnectionResult connectionResult) {
        if (signInInProgress) return;

        if (signInRequested || resolveSignInOnInit) {
            signInRequested = false;
            resolveSignInOnInit = false;
            signInInProgress = true;
            boolean isResolvingError = GoogleHelper.ErrorDialogHelper.resolveConnectionFailure(
                    this, googleApiClient, connectionResult,
                    9001, getString(R.string.google_api_signin_other_error));
            if (!isResolvingError) {
                signInInProgress = false;
                if (pendingSignInCallback != null && this == instance) {
                    pendingSignInCallback.run();
                    pendingSignInCallback = null;
                }
            }
        } else {
            if (pendingSignInCallback != null && this == instance) {
                pendingSignInCallback.run();
                pendingSignInCallback = null;
            }
        }
    }

    @Override
    public boolean isGoogleConnected() {
        return googleApiClient != null && googleApiClient.isConnected();
    }

    /**
     * Signs in or out of the Google API. The callback is run once the attempt is resolved,
     * whether it succeeded or failed.
     */
    @Override
    public void setGoogleSignedIn(boolean signedIn, boolean onRequest, final GameRunnable callback) {
        // With onRequest false the call is the user's own choice. Signing in then allows failure
        // resolution, clears the manual-only preference and wraps the callback so that a
        // successful connection stores prefResolveInitSignInGoogleApi; signing out stores
        // manual-only. With onRequest true, as from trySilentSignIn, no preference changes.
        // Signing out runs the callback at once; signing in leaves it to the connection outcome.
        if (signedIn) {
            pendingSignInCallback = callback;
            if (!onRequest) {
                signInRequested = true;
                gamePrefs.getPrefs().put("prefOnlySignInManuallyIntoGoogleApi", false);
                pendingSignInCallback = new GameRunnable() {
                    @Override
                    public void run() {
                        if (isGoogleConnected()) {
                            gamePrefs.getPrefs().put("prefResolveInitSignInGoogleApi", true);
                        }
                        if (callback != null) callback.run();
                    }
                };
            }
            googleApiClient.connect();
        } else {
            signInRequested = false;
            try { Games.signOut(googleApiClient); } catch (Exception ignore) {}
            googleApiClient.disconnect();
            if (!onRequest) gamePrefs.getPrefs().put("prefOnlySignInManuallyIntoGoogleApi", true);
            if (callback != null) callback.run();
        }
    }

    @Override
    public void syncSavedGame() {
        if (shouldSyncSnapshot()) loadSnapshot(saveSlotName, false, true, snapshotRetries);
    }

    /**
     * Runs on an AsyncTask and blocks on each Play Games result with await. The connection is
     * checked again before and after opening because it can drop meanwhile. On success the
     * contents are decoded as UTF-8. With updateGame, a non-empty string goes to onSnapshotLoaded;
     * with refreshSnapshot, the subclass's current data replaces the contents and is committed;
     * otherwise the snapshot is discarded. Any exception is reported without being rethrown.
     */
    private void loadSnapshot(final String snapshotName, final boolean updateGame,
            final boolean refreshSnapshot, final int tryCount) {
        if (snapshotName == null || !isGoogleConnected()) return;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                try {
                    if (!isGoogleConnected()) return null;
                    // The true argument creates the snapshot when none with this name exists yet.
                    Snapshots.OpenSnapshotResult open = Games.Snapshots.open(googleApiClient,
                            snapshotName, true).await();
                    if (!isGoogleConnected()) return null;

                    // Only a conflict is resolved and retried; any other failure status ends the
                    // load quietly.
                    if (!open.getStatus().isSuccess()) {
                        // Only a conflict is resolved and retried; any other failure ends this
                        // attempt.
                        if (open.getStatus().getStatusCode()
                                != GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) return null;

                        // The side chosen from the conflict is committed, and the whole load then
                        // starts again with one try fewer. Starting from 5, a load can restart up
                        // to five times; once tryCount reaches 0, a further conflict just ends it.
                        Snapshot snap = resolveSnapshotConflict(open.getSnapshot(),
                                open.getConflictingSnapshot());
                        if (open.getConflictId() != null && snap != null)
                            Games.Snapshots.resolveConflict(
                                    googleApiClient, open.getConflictId(), snap).await();

                        if (tryCount > 0) loadSnapshot(snapshotName, updateGame,
                                refreshSnapshot, tryCount - 1);

                    } else {
                        Snapshot snapshot = open.getSnapshot();
                        byte[] bytes;
                        String snapshotString;
                        try {
                            SnapshotContents contents = snapshot.getSnapshotContents();
                            bytes = contents.readFully();
                            snapshotString = new String(bytes, "UTF-8");
                        } catch (Exception e) {
                            // Contents that cannot be read or decoded are discarded so the
                            // snapshot is closed again.
                            Games.Snapshots.discardAndClose(googleApiClient, snapshot);
                            return null;
                        }

                        if (updateGame && snapshotString != null
                                && snapshotString.length() > 0) {
                            onSnapshotLoaded(snapshotString);
                        }

                        // With refreshSnapshot the game's own data wins: it is written over
                        // whatever was just read and committed with the developer name as the
                        // description.
                        if (refreshSnapshot) {
                            snapshotString = getSnapshotData();
                            bytes = snapshotString.getBytes("UTF-8");
                            snapshot.getSnapshotContents().writeBytes(bytes);

                            SnapshotMetadataChange change = new SnapshotMetadataChange.Builder()
                                    .setDescription(getString(R.string.devName)).build();

                            Games.Snapshots.commitAndClose(googleApiClient, snapshot, change)
                                    .await();
                        } else {
                            Games.Snapshots.discardAndClose(googleApiClient, snapshot);
                        }
                    }
                } catch (final Exception e) {
                    AnalyticsTools.reportException(AbGActivity.this, e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns local when both sides can be read and decoded and verifyPurchaseSignature(local,
     * remote) returns true, and remote when it returns false. If one side cannot be read or
     * decoded, the other side is returned with no check: a local failure picks remote, a remote
     * failure picks local.
     */
    private Snapshot resolveSnapshotConflict(Snapshot local, Snapshot remote) {
        // Get local snapshot data
        byte[] bytesLocal;
        try {
            bytesLocal = local.getSnapshotContents().readFully();
        } catch (Exception e) {
            return remote;
        }
        String stringLocal;
        try {
            stringLocal = new String(bytesLocal, "UTF-8");
        } catch (Exception e) {
            return remote;
        }

        // Get remote snapshot data
        byte[] bytesRemote;
        try {
            bytesRemote = remote.getSnapshotContents().readFully();
        } catch (Exception e) {
            return local;
        }
        String stringRemote;
        try {
            stringRemote = new String(bytesRemote, "UTF-8");
        } catch (Exception e) {
            return local;
        }

        if (!verifyPurchaseSignature(stringLocal, stringRemote)) return remote;
        return local;
    }

    /**
     * Returns false when not connected, and nothing is stored for a later unlock; true only means
     * the unlock request was sent.
     */
    @Override
    public boolean unlockAchievement(String achievementId) {
        if (isGoogleConnected()) {
            Games.Achievements.unlock(googleApiClient, achievementId);
            return true;
        }
        return false;
    }

    /**
     * When not connected, this counts as a user-requested sign-in, so the achievements screen
     * opens after a successful sign-in. The runnable re-checks the connection and that this is
     * still the current instance, so a failed sign-in shows nothing.
     */
    @Override
    public void showAchievements() {
        GameRunnable showRunnable = new GameRunnable() {
            @Override
            public void run() {
                if (isGoogleConnected() && AbGActivity.this == instance) {
                    startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient),
                            9101);
                }
            }
        };

        if (isGoogleConnected()) showRunnable.run();
        else setGoogleSignedIn(true, false, showRunnable);
    }

    /**
     * Passes the loaded buffer to onAchievementsLoaded and releases it right after that call
     * returns, then releases the result as well.
     */
    private void loadAchievements(final boolean forceReload) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... empty) {
                try {
                    if (isGoogleConnected()) {
                        Achievements.LoadAchievementsResult achievements = Games.Achievements.load(
                                googleApiClient, forceReload).await();
                        if (achievements.getStatus().isSuccess()) {
                            AchievementBuffer achBuffer = achievements.getAchievements();
                            onAchievementsLoaded(achBuffer);
                            achBuffer.release();
                        }
                        achievements.release();
                    }
                } catch (final Exception e) {
                    AnalyticsTools.reportException(AbGActivity.this, e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Null ids and negative scores are ignored. When connected, the score is sent at once on a
     * background thread and the player's ranks are refreshed, with a toast when notifyIfTop is set
     * and the rank improved. Offline, only the best score per leaderboard is kept: with 120
     * queued, 90 is dropped and 150 replaces it, and onGoogleConnected submits it later.
     */
    public void submitScore(final String leaderboardId, final long score,
            final boolean notifyIfTop) {
        if (leaderboardId == null || score < 0) return;

        if (isGoogleConnected()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... empty) {
                    try {
                        Leaderboards.SubmitScoreResult submitResponse
                                = Games.Leaderboards.submitScoreImmediate(
                                googleApiClient, leaderboardId, score).await();
                        if (submitResponse.getStatus().isSuccess()) {
                            leaderboardRanks.refreshRank(leaderboardId, notifyIfTop);
                        }
                        submitResponse.release();
                    } catch (final Exception e) {
                        AnalyticsTools.reportException(AbGActivity.this, e, false);
                    }
                    return null;
                }
            }.execute();
        } else { // Not signed in google api? Schedule score to be submitted later.
            long preferredScore = getGamePrefs().getPrefs().getLong(
                    scorePrefKeyPrefix + leaderboardId, -1L);
            if (score > preferredScore) {
                getGamePrefs().getPrefs().put(scorePrefKeyPrefix + leaderboardId, score);
            }
        }
    }

    /**
     * Any failure, including the Facebook SDK classes being absent at run time
     * (NoClassDefFoundError), is swallowed and leaves the fields assigned after that point unset;
     * onActivityResult and onStop check facebookCallbackManager and profileTracker for null.
     */
    private void initFacebook() {
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(getApplication());

            facebookCallbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(this);

            // Keep the current profile in sync with the Facebook login state.
            profileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                    if (AbGActivity.this.isFacebookLoggedIn()) {
                        currentProfile = newProfile;
                    } else {
                        currentProfile = null;
                    }
                    onFacebookProfileChanged();
                }
            };

            LoginManager.getInstance().registerCallback(facebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // A login that declined any requested permission is logged out again
                            // at once and reported with a toast.
                            if (AccessToken.getCurrentAccessToken().getDeclinedPermissions().size() > 0)
                            {
                                setFacebookLogin(false);
                                ScreenTools.showToast(AbGActivity.this,
                                        "Log in failed - permission denied");
                            }
                            else
                            {
                                try {
                                    // After a full grant, the user's id, name and email and then
                                    // the friends list are requested asynchronously; the responses
                                    // are only written to the log.
                                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                            new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(JSONObject object, GraphResponse response) {
                                                    Log.e("LoginActivity", response.toString());
                                                    // Get facebook data from login
                                                    try {
                                                        // object is null when the request failed.
                                                        if (object != null) Log.w("resp-email", object.getString("email"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });

                                    Bundle parameters = new Bundle();
                                    parameters.putString("fields", "id,name,email");
                                    request.setParameters(parameters);
                                    request.executeAsync();

                                    new GraphRequest(AccessToken.getCurrentAccessToken(),
                                            "/" + AccessToken.getCurrentAccessToken().getUserId() + "/friends",
                                            null, HttpMethod.GET, new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response)
                                        {
                                            try {
                                                Log.w("A", "" + response);
                                                Log.w("B", "" + response.getJSONObject());
                                                // No JSON object when the request failed.
                                                if (response.getJSONObject() == null) return;
                                                Log.w("C", "" + response.getJSONObject().getJSONArray("data"));
                                                JSONArray jaFriendsList = response.getJSONObject().getJSONArray("data");
                                                for (int i = 0; i < jaFriendsList.length(); i++)
                                                {
                                                    Log.e("Friend " + i, jaFriendsList.get(i).toString());
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).executeAsync();

                                } catch (Exception ignore) {}
                            }
                        }

                        @Override
                        public void onCancel()
                        {
                            ScreenTools.showToast(AbGActivity.this,
                                    "Log in failed");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            ScreenTools.showToast(AbGActivity.this,
                                    "Log in failed - error");
                        }
                    });
        } catch (NoClassDefFoundError | Exception ignore) {}
    }

    /**
     * Requires both a current profile and a usable token. An expired token or any declined
     * permission also logs the user out as a side effect, so calling this can change the login
     * state.
     */
    public boolean isFacebookLoggedIn()
    {
        if (Profile.getCurrentProfile() == null) return false;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()
                || accessToken.getDeclinedPermissions().size() > 0) {
            setFacebookLogin(false);
            return false;
        }
        return true;
    }

    /**
     * Logging in opens the SDK's login flow with facebookReadPermissions. Its result comes back
     * through onActivityResult and the callback registered in initFacebook.
     */
    public void setFacebookLogin(boolean loginYesLogoutNo)
    {
        if (loginYesLogoutNo)
            LoginManager.getInstance().logInWithReadPermissions(this,
                    facebookReadPermissions);
        else
            LoginManager.getInstance().logOut();
    }

    /**
     * Does nothing when the share dialog cannot show photo content. Otherwise it shares the bitmap
     * as a single photo tagged with the app's hashtag string.
     */
    public void shareBitmap(Bitmap bmp) {
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            SharePhoto photo = new SharePhoto.Builder().setBitmap(bmp).build();
            ShareHashtag hashtag = new ShareHashtag.Builder().setHashtag(
                    getString(R.string.facebook_share_hashtag)).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo)
                    .setShareHashtag(hashtag).build();
            shareDialog.show(content);
        }
    }

    /**
     * Caches the current player's rank on each leaderboard and refreshes it with blocking Play
     * Games calls on AsyncTasks. Each leaderboard id maps to an Integer[3][2] indexed
     * [timeSpan][collection]. Only time spans 1 and 2 and collections 0 and 1 are ever filled, so
     * row 0 stays null, and null means no rank is known.
     */
    protected class LeaderboardRanks {
        private final String[] leaderboardIds;
        // Ranks of each leaderboard, indexed by time span and collection.
        private final HashMap<String, Integer[][]> rankTable;

        /**
         * Rejects a null array or any null id with IllegalStateException, then creates an empty
         * rank grid for each id; a duplicate id shares a single entry.
         */
        public LeaderboardRanks(String[] leaderboardIds) {
            if (leaderboardIds == null) throw new IllegalStateException();
            for (int i = 0; i < leaderboardIds.length; ++i) {
                if (leaderboardIds[i] == null) throw new IllegalStateException();
            }

            this.leaderboardIds = leaderboardIds;
            this.rankTable = new HashMap<String, Integer[][]>();
            for (int i = 0; i < leaderboardIds.length; ++i) {
                String leaderboardId = leaderboardIds[i];
                rankTable.put(leaderboardId, new Integer[3][2]);
            }
        }

        /**
         * Without a connected client or a known player name, nothing is loaded and no notification
         * is sent. Otherwise all four time span and collection combinations are loaded for each
         * leaderboard, so two leaderboards mean eight blocking requests, and the subclass is
         * notified once at the end.
         */
        public void loadAllRanks(final GoogleApiClient googleApiClient) {
            if (googleApiClient == null || !googleApiClient.isConnected()) return;

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... empty) {
                    try {
                        String playerName = (currentPlayer != null) ?
                                currentPlayer.getDisplayName() : null;
                        if (playerName == null) return null;

                        for (int i = 0; i < leaderboardIds.length; ++i) {
                            String leaderboardId = leaderboardIds[i];
                            Integer[][] ranks = rankTable.get(leaderboardId);

                            // Update the ranks for the current player
                            for (int timeSpan = 1; timeSpan <= 2; ++timeSpan) {
                                for (int collection = 0; collection <= 1; ++collection) {
                                    loadRank(ranks, leaderboardId, playerName, timeSpan, collection);
                                }
                            }
                        }
                        notifyRanksLoaded();
                    } catch (Exception e) {
                        AnalyticsTools.reportException(AbGActivity.getInstance(), e, false);
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Compares the rank in ranks[1][0] before and after reloading. A toast with the display
         * rank is shown only for that cell, when a rank appears for the first time or drops to a
         * smaller number, for example from 57 to 42. notifyRanksLoaded runs even after an
         * exception, but not when the player name is unknown.
         */
        public void refreshRank(final String leaderboardId, final boolean notifyIfTop) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... empty) {
                    try {
                        String playerName = (currentPlayer != null) ?
                                currentPlayer.getDisplayName() : null;
                        if (playerName == null) return null;

                        Integer[][] ranks = rankTable.get(leaderboardId);
                        Integer prevRank = ranks[1][0];

                        // Update the ranks for the current player
                        for (int timeSpan = 1; timeSpan <= 2; ++timeSpan) {
                            for (int collection = 0; collection <= 1; ++collection) {
                                String displayRank = loadRank(ranks, leaderboardId,
                                        playerName, timeSpan, collection);
                                if (notifyIfTop) {
                                    if (displayRank != null
                                            && timeSpan == 1
                                            && collection == 0) {
                                        Integer newRank = ranks[1][0];
                                        // Notify if new rank is better than old rank
                                        if ((prevRank == null && newRank != null)
                                                || (prevRank != null
                                                && newRank < prevRank)) {
                                            if (AbGActivity.this == instance) {
                                                ScreenTools.showToast(AbGActivity.this, Html.fromHtml(
                                                        "Your new global ranking: <big><b>"
                                                                + displayRank + "</b></big>"), true);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        AnalyticsTools.reportException(AbGActivity.getInstance(), e, false);
                    }

                    notifyRanksLoaded();
                    return null;
                }
            }.execute();
        }

        /**
         * Only the current activity instance forwards this to onScoresUpdated. It runs on the
         * AsyncTask's background thread.
         */
        private void notifyRanksLoaded() {
            if (AbGActivity.this == instance) onScoresUpdated();
        }

        /**
         * Writes the numeric rank into ranks[timeSpan][collectionType] when a returned score
         * belongs to the named player, and returns that score's display rank. It returns null when
         * not connected, on any other failure status, or when no matching entry comes back,
         * leaving the old cell value unchanged. The loaded result is released on every path.
         */
        private String loadRank(Integer[][] ranks, String leaderboardId,
                String targetPlayerName, int timeSpan, int collectionType) {
            if (!isGoogleConnected()) return null;

            // Asks for a player-centred page of at most 1 score with forced reload. The player is
            // found by display name, so a different holder with the same name would also match.
            // Stale data is read the same as success.
            Leaderboards.LoadScoresResult loadedScores
                    = Games.Leaderboards.loadPlayerCenteredScores(googleApiClient,
                    leaderboardId, timeSpan, collectionType, 1, true).await();
            // Stale data counts as a usable result here, so cached ranks can still fill the table
            // when the network fails.
            if (loadedScores.getStatus().isSuccess() ||
                    loadedScores.getStatus().getStatusCode()
                            == GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA) {
                LeaderboardScoreBuffer res = loadedScores.getScores();
                String displayRank = null;

                if (res != null) {
                    for (int i = 0; i < res.getCount(); ++i) {
                        LeaderboardScore score = res.get(i);
                        if (score != null
                                && score.getScoreHolderDisplayName().equals(targetPlayerName)) {
                            ranks[timeSpan][collectionType] = (int) score.getRank();
                            displayRank = score.getDisplayRank();
                        }
                    }
                    res.release();
                }

                loadedScores.release();
                return displayRank;

            } else {
                loadedScores.release();
                return null;
            }
        }
    }

    /**
     * Computes scale based on current resolution and device in general.
     * @param landscapeMode - Whether device is in landscape mode or not.
     */
    public abstract float computeScale(boolean landscapeMode, Resources res,
            float screenWidth);
    /**
     * Receives the inventory after billing setup and the inventory query have both succeeded.
     */
    protected abstract void onInventoryLoaded(Inventory inv);
    /**
     * Also settles snapshot conflicts: it is called with the local and remote snapshot strings,
     * and true keeps the local one.
     */
    protected abstract boolean verifyPurchaseSignature(String data, String signature);
    /**
     * Passed to applyRemoteConfig during initialization, before Firebase remote config is
     * attached.
     */
    protected abstract Map<String, Object> getAnalyticsParams();
    /**
     * SKUs whose details are requested along with the inventory.
     */
    protected abstract ArrayList<String> getPurchaseSkus();
    /**
     * The buffer is released as soon as this returns.
     */
    protected abstract void onAchievementsLoaded(AchievementBuffer achievements);
    /**
     * Called at the end of every successful Google connection.
     */
    protected abstract void onSignedIn();
    /**
     * Checked on each connection and by syncSavedGame before the save slot is touched.
     */
    protected abstract boolean shouldSyncSnapshot();
    /**
     * Encoded as UTF-8 and written into the save slot whenever a load refreshes the snapshot.
     */
    protected abstract String  getSnapshotData();
    /**
     * Receives the non-empty UTF-8 contents of the save slot on a background thread.
     */
    protected abstract void onSnapshotLoaded(String s);
    /**
     * Returning null turns off rank loading and the sign-in submission of queued scores.
     */
    protected abstract String[] getLeaderboardIds();
    /**
     * Called from background threads when rank loads finish, and only for the current instance.
     */
    protected abstract void onScoresUpdated();
    /**
     * Returning null turns off in-app billing completely.
     */
    protected abstract String getBillingKey();

    /**
     * Unique name of the snapshot used by the automatic sync on connection and by syncSavedGame.
     */
    private final String saveSlotName = "PRIMARY_SAVE_GAME_SNAPSHOT_SLOT";
    /**
     * Preference key prefix for scores queued while signed out; the full key is this prefix
     * followed by the leaderboard id.
     */
    private final String scorePrefKeyPrefix = "prefScoreToSubmitOnSignIn_";
    /**
     * Number of extra load attempts allowed after snapshot conflicts.
     */
    private final int snapshotRetries = 5;
}
