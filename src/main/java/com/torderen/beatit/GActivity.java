/*
 * Connects the game to the shared activity base by answering its hooks for scaling, purchases,
 * analytics, Google sign-in, achievements, the leaderboard and the saved game. Game progress from
 * getGamePrefs is the state these hooks read and write. getSnapshotData writes the saved game and
 * onSnapshotLoaded merges it back, both using a fixed 8 by 16 star grid. onFragmentHidden posts
 * its check to the UI thread before it touches the current screen.
 */
package com.torderen.beatit;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.torderen.AbGActivity;
import com.torderen.GDialog;
import com.torderen.GRendererView;
import com.torderen.beatit.state.Achievement2;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.iapgooglev3.Inventory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's activity, the launcher.
 */
public class GActivity extends AbGActivity {
    public static final String SKU_REMOVE_ADS = "com.torderen.beatit.iap.removeads";
    private static final String LEADERBOARD_STARS = "LEADERBOARD_ID_PLACEHOLDER_STARS";

    private final BackHandler backHandler = new BackHandler() {
        @Override
        public void onBackPressed() {
            // The volatile field is read once into a local, so the null check and the close act on
            // the same dialog. With no dialog shown, a back press does nothing here.
            GDialog shown = GDialog.getShown();
            if (shown != null) shown.close();
        }
    };

    public static GActivity getInstance() {
        return (GActivity) AbGActivity.getInstance();
    }

    /** The game's paid part is the removal of ads. */
    public boolean isFullVersion() {
        // The null check lets this run before progress exists, which counts as not full.
        return getGamePrefs() != null && getGamePrefs().getAdsRemoved();
    }

    public void recordPurchase(String sku) {
        // Other SKUs are ignored, and the flag is only ever set, never cleared.
        if (SKU_REMOVE_ADS.equals(sku)) getGamePrefs().setAdsRemoved(true);
    }

    /**
     * Runs once resources are loaded, from the main menu's constructor: the achievements get
     * their icons.
     */
    public void initAfterSurfaceReady() {
        GameResources resources = GameResources.getInstance();
        Achievement2[] achievements = getGamePrefs().getAchievements();
        // Icons are paired by index, so both icon arrays need at least as many entries as there
        // are achievements.
        for (int i = 0; i < achievements.length; i++) {
            achievements[i].setIcons(resources.achievementIcons[i],
                    resources.achievementIconsLarge[i]);
        }
    }

    /** Tries a silent sign-in, unless the user signed out by hand. */
    public void trySilentSignIn() {
        if (!isGoogleConnected() && !getGamePrefs().getPrefs().getBoolean(
                "prefOnlySignInManuallyIntoGoogleApi", false)) {
            setGoogleSignedIn(true, true, null);
        }
    }

    @Override
    public float computeScale(boolean landscapeMode, Resources res, float screenWidth) {
        // The art and the text are laid out for a screen 480 px wide.
        if (landscapeMode) return screenWidth / 480f;
        return res.getDisplayMetrics().density;
    }

    @Override
    protected void onInventoryLoaded(Inventory inv) {
        // The ad-free flag follows what the store reports as owned.
        if (inv.hasPurchase(SKU_REMOVE_ADS)) recordPurchase(SKU_REMOVE_ADS);
    }

    /** Keeps the local saved game unless the remote one holds more stars. */
    @Override
    protected boolean verifyPurchaseSignature(String data, String signature) {
        try {
            // Both strings are parsed as JSON and compared by their total field. Totals 40 and 35
            // give true, equal totals also give true, and a missing field or bad JSON gives false.
            return new JSONObject(data).getInt("total") >= new JSONObject(signature).getInt("total");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected Map<String, Object> getAnalyticsParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dont_show_banners", false);
        params.put("prevent_from_rating_app", false);
        params.put("use_admob_banner2", false);
        params.put("is_server_param", false);
        return params;
    }

    @Override
    protected ArrayList<String> getPurchaseSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(SKU_REMOVE_ADS);
        return skus;
    }

    /** Google's unlocked achievements unlock the game's, and the game's are sent to Google. */
    @Override
    protected void onAchievementsLoaded(AchievementBuffer achievements) {
        for (int i = 0; i < achievements.getCount(); i++) {
            Achievement remote = achievements.get(i);
            Achievement2 local = Achievement2.achievementsById.get(remote.getAchievementId());
            // Google achievements with no local counterpart are skipped.
            if (local == null) continue;
            // An unlock on either side wins. A remote unlock marks the local achievement, a
            // local-only unlock is sent up by its key, and nothing is ever locked.
            if (remote.getState() == Achievement.STATE_UNLOCKED) local.setUnlocked(true);
            else if (local.isUnlocked()) unlockAchievement(local.getKey());
        }
    }

    @Override
    protected void onSignedIn() {
        ((ScreenFactory) getScreenFactory()).refreshScreens();
    }

    @Override
    protected boolean shouldSyncSnapshot() {
        return getGamePrefs() != null;
    }

    /** The saved game: stars per level, the star total and the unlocked achievements. */
    @Override
    protected String getSnapshotData() {
        GameProgress progress = getGamePrefs();
        try {
            JSONObject data = new JSONObject();
            JSONArray stars = new JSONArray();
            // The grid of star counts is always 8 groups of 16 levels, matching LevelData.
            for (int g = 0; g < 8; g++) {
                JSONArray group = new JSONArray();
                for (int l = 0; l < 16; l++) group.put(progress.getLevel(g, l).getSavedStars());
                stars.put(group);
            }
            data.put("stars", stars);
            data.put("total", progress.getNumStars());
            JSONArray unlocked = new JSONArray();
            for (Achievement2 a : progress.getAchievements()) {
                if (a.isUnlocked()) unlocked.put(a.getKey());
            }
            data.put("achievements", unlocked);
            return data.toString();
        } catch (JSONException e) {
            // Checked JSON failures are rethrown unchecked, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    /** Takes into the running game whatever the saved game holds beyond it. */
    @Override
    protected void onSnapshotLoaded(String s) {
        GameProgress progress = getGamePrefs();
        try {
            JSONObject data = new JSONObject(s);
            JSONArray stars = data.getJSONArray("stars");
            // Each level keeps the larger of its local and saved stars: local 3 and saved 1 stay
            // 3, local 2 and saved 3 become 3.
            for (int g = 0; g < stars.length(); g++) {
                JSONArray group = stars.getJSONArray(g);
                for (int l = 0; l < group.length(); l++) {
                    if (group.getInt(l) > progress.getLevel(g, l).getSavedStars())
                        progress.getLevel(g, l).setSavedStars(group.getInt(l));
                }
            }
            if (data.getInt("total") > progress.getNumStars())
                progress.setNumStars(data.getInt("total"));
            JSONArray unlocked = data.getJSONArray("achievements");
            for (int i = 0; i < unlocked.length(); i++) {
                Achievement2 a = Achievement2.achievementsById.get(unlocked.getString(i));
                if (a != null) a.setUnlocked(true);
            }
        } catch (JSONException e) {
            // A parse failure is reported without ending the app, and whatever was merged before
            // it stays merged.
            AnalyticsTools.reportException(this, e, false);
        }
    }

    @Override
    protected String[] getLeaderboardIds() {
        return new String[]{LEADERBOARD_STARS};
    }

    /** No screen shows the ranks; a better one is told by a toast as it loads. */
    @Override
    protected void onScoresUpdated() {
    }

    @Override
    protected String getBillingKey() {
        return "BILLING_KEY_PLACEHOLDER";
    }

    @Override
    public BackHandler getBackHandler() {
        return backHandler;
    }

    /** Leaves FRAGMENT_HOLDER once, whichever frame tells it first. */
    @Override
    public void onFragmentHidden() {
        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbGameScreen screen = getCurrentScreen();
                // The check runs when the post executes. Posts that find another screen, or an
                // inactive one, do nothing.
                if (screen != null && isScreenActive()
                        && screen.getScreenName() == ScreenFactory.ScreenName.FRAGMENT_HOLDER) {
                    navigateBack();
                }
            }
        });
    }

    @Override
    public void onRoundFinished() {
        // The star total goes to the leaderboard first, then the saved game is synced.
        submitScore(LEADERBOARD_STARS, getGamePrefs().getNumStars(), true);
        syncSavedGame();
    }

    @Override
    public void shareScreenshot(int top, int bottom, String label) {
        Bitmap screen = getScreenBitmap();
        // The band is clamped to the bitmap, so top -10 and bottom 2000 on a 1920 px tall bitmap
        // become rows 0 to 1920. A band ending at or above its top gives a height of zero or less,
        // and createBitmap throws.
        top = Math.max(0, top);
        bottom = Math.min(screen.getHeight(), bottom);
        AnalyticsTools.sendGeneralEvent("Share: " + label);
        shareBitmap(Bitmap.createBitmap(screen, 0, top, screen.getWidth(), bottom - top));
    }

    @Override
    public GRendererView.EventsHandler getUpdater() {
        return getEventsHandler();
    }
}
