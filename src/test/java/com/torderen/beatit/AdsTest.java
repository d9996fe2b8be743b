package com.torderen.beatit;

import static com.torderen.beatit.Device.hasHit;
import static com.torderen.beatit.Device.prefs;
import static com.torderen.beatit.ScreenFactory.ScreenName.LEVELS;
import static com.torderen.beatit.ScreenFactory.ScreenName.MAIN_MENU;
import static com.torderen.beatit.ScreenFactory.ScreenName.PLAY;
import static com.torderen.beatit.ScreenFactory.ScreenName.SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.geometry.Point;
import com.torderen.tool.iapgooglev3.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Removing ads, banners, remote config and analytics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    /**
     * The product id, expected in the purchase analytics hit.
     */
    private static final String SKU = "com.torderen.beatit.iap.removeads";

    /** Whether the screen shows the art centred at the point (a solid spot left of its word). */
    static boolean shows(Device device, Bitmap art, Point at) {
        // Compares one pixel, 2/5 of the art's width left of its centre, on screen and in the art.
        // With an art width of 100, dx is 40 and the art pixel sampled is at x = 10.
        int dx = art.getWidth() * 2 / 5;
        return device.screenshot().getPixel((int) at.x - dx, (int) at.y)
                == art.getPixel(art.getWidth() / 2 - dx, art.getHeight() / 2);
    }

    /** The settings' last row, Remove Ads. */
    static BitmapButton removeAdsRow(Device device) {
        BitmapButton[] rows =
                (BitmapButton[]) Device.field(device.activity.getCurrentScreen(), "buttons");
        return rows[rows.length - 1];
    }

    /** Into the third level of the first group (the first two are tutorials). */
    static Device playLevel(Device device) {
        // Taps through only from the menu; otherwise the level list must already be showing.
        if (device.screen() == MAIN_MENU) device.tapButton("levelsButton").reach(LEVELS);
        BitmapButton[] levels =
                (BitmapButton[]) Device.field(device.activity.getCurrentScreen(), "levelButtons");
        return device.tap(levels[2]).reach(PLAY);
    }

    /** The banner in the play screen's frame, once its load was due; null for none. */
    static AdView banner(Device device) {
        // Runs 3200 ms so that the banner's delayed load has happened before the frame is
        // inspected.
        device.run(3200);
        FrameLayout frame = (FrameLayout) device.activity.findViewById(R.id.bannerAdFrame);
        return frame.getChildCount() == 0 ? null : (AdView) frame.getChildAt(0);
    }

    @Test
    public void cornerIconBuysOnlyWhenTheStoreLetsItThrough() {
        // A saved star count seeded before launch.
        prefs("GamePrefs").edit().putInt("prefNumStars", 3).commit();
        Device device = Device.launch().reach(MAIN_MENU);
        Bitmap iconArt = GameResources.getInstance().removeAdsIcon;
        Point icon = (Point) Device.field(device.activity.getCurrentScreen(), "secretPosition");
        assertTrue(shows(device, iconArt, icon));

        // The store has not approved the purchase yet, so the tap leaves the ads and the icon in
        // place.
        device.tap(icon.x, icon.y);
        assertFalse(device.activity.isFullVersion());
        assertTrue(shows(device, iconArt, icon));

        IabHelper.approvePurchasesForTest(true);
        device.tap(icon.x, icon.y);
        assertTrue(device.activity.isFullVersion());
        assertTrue(hasHit("action=Purchase successful: " + SKU));
        assertFalse(shows(device, iconArt, icon));

        // A new start with an empty store: ads stay removed, the settings row is on and says so.
        device = Device.launch().reach(MAIN_MENU);
        assertTrue(device.activity.isFullVersion());
        assertFalse(shows(device, iconArt, icon));
        device.tapButton("settingsButton").reach(SETTINGS);
        Bitmap on = GameResources.getInstance().checkboxOn;
        assertTrue(shows(device, on, removeAdsRow(device).position));
        // The row of an owned purchase only reports "Done" in the screen's message box.
        device.tap(removeAdsRow(device));
        assertEquals("Done", Device.field(Device.field(device.activity.getCurrentScreen(),
                "messageBox"), "text"));
    }

    @Test
    public void settingsRowBuysAndTheInventoryRestoresWhatTheStoreHolds() {
        Device device = Device.launch().reach(MAIN_MENU);
        device.tapButton("settingsButton").reach(SETTINGS);
        Bitmap on = GameResources.getInstance().checkboxOn;
        assertFalse(shows(device, on, removeAdsRow(device).position));
        IabHelper.approvePurchasesForTest(true);
        device.tap(removeAdsRow(device));
        assertTrue(device.activity.isFullVersion());
        assertTrue(shows(device, on, removeAdsRow(device).position));

        // The app's data is cleared; the store still holds the purchase.
        IabHelper.approvePurchasesForTest(false);
        prefs("GamePrefs").edit().clear().commit();
        device = device.restart(null).reach(MAIN_MENU);
        assertTrue(device.activity.isFullVersion());
        assertTrue(prefs("GamePrefs").getBoolean("prefAreAdsRemovedWithIap", false));
        assertEquals(null, banner(playLevel(device)));
    }

    @Test
    public void serverValuesApplyOnResumeAndAreKeptForTheNextStart() {
        Device device = Device.launch();
        String unit2 = device.activity.getString(R.string.banner_ad_unit_id_v2);
        // Set after launch, so the value is taken up when the game fetches.
        FirebaseRemoteConfig.setServerValuesForTest(
                Collections.<String, Object>singletonMap("use_admob_banner2", true));
        AdView banner = banner(playLevel(device.reach(MAIN_MENU)));
        assertEquals(unit2, banner.getAdUnitId());
        // Fetched values are stored as strings in their own preferences file.
        assertEquals("true", prefs("remoteConfigPrefs").getString("use_admob_banner2", null));
        // The defaults are the game's own (getAnalyticsParams).
        assertEquals("false", prefs("remoteConfigPrefs").getString("dont_show_banners", null));

        // No server at the next start: what was fetched still holds.
        device = Device.launch().reach(MAIN_MENU);
        banner = banner(playLevel(device));
        assertEquals(unit2, banner.getAdUnitId());
    }

    @Test
    public void dontShowBannersAndPreventFromRatingAppTurnThemOff() {
        Map<String, Object> server = new HashMap<String, Object>();
        server.put("dont_show_banners", true);
        server.put("prevent_from_rating_app", true);
        // First pass without server values, then with both flags set from the server.
        for (boolean fromServer : new boolean[]{false, true}) {
            // A third achievement unlocked between two visits of the level list asks for a rating.
            prefs("GamePrefs").edit().clear().putBoolean("PREF_ACH_0", true)
                    .putBoolean("PREF_ACH_1", true).commit();
            Device device = Device.launch();
            if (fromServer) FirebaseRemoteConfig.setServerValuesForTest(server);
            device.reach(MAIN_MENU).tapButton("levelsButton").reach(LEVELS);
            // The list takes back only 300 ms of the wall clock after it showed.
            assertTrue(device.runUntil(() -> device.back().screen() == MAIN_MENU, 5000));
            device.reach(MAIN_MENU);
            device.activity.getGamePrefs().getAchievements()[2].setUnlocked(true);
            device.tapButton("levelsButton").reach(LEVELS);
            Object levels = device.activity.getCurrentScreen();
            assertEquals(!fromServer, Device.field(levels, "ratingDialogOpen"));
            if (!fromServer) {
                Point later = (Point) Device.field(levels, "laterButtonPos");
                // Dismisses the rating dialog with its Later button before playing.
                device.tap(later.x, later.y);
            }
            AdView banner = banner(playLevel(device));
            if (fromServer) {
                // With dont_show_banners set, the frame holds no banner; otherwise the first unit
                // is used.
                assertEquals(null, banner);
            } else {
                assertEquals(device.activity.getString(R.string.banner_ad_unit_id_v1),
                        banner.getAdUnitId());
            }
        }
    }

    @Test
    public void analyticsHitsGoThroughTheAppTracker() {
        SharedPreferences game = prefs("GamePrefs");
        Device device = Device.launch().reach(MAIN_MENU);
        device.tapButton("settingsButton").reach(SETTINGS).back().reach(MAIN_MENU);
        // Each hit starts with the tracker's resource id in hex.
        String tracker = "tracker 0x" + Integer.toHexString(R.xml.app_tracker) + ": ";
        List<String> views = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            String hit = item.msg;
            assertTrue(hit, hit.startsWith(tracker) && hit.contains("appName=Beat It"));
            if (hit.contains("hitType=screenview")) {
                // Keeps only the word after screenName= for each screen-view hit.
                views.add(hit.replaceAll(".*screenName=(\\w+).*", "$1"));
            }
        }
        // The screen views arrive in visiting order, with the menu counted again after back.
        assertEquals(Arrays.asList("LOADING", "MAIN_MENU", "SETTINGS", "MAIN_MENU"), views);
        assertTrue(hasHit("action=(v2)Init google signin in bg - STARTED, "));
        // The tamper check's report of this build's package.
        assertTrue(hasHit("Fatal NullPointerException(HACKING ATTEMPT: com.torderen.beatit) in: "));
        assertTrue(hasHit("fatal=true, hitType=exception"));

        // The gameplay sampling is chosen once per install and kept.
        assertEquals(device.activity.isTrackingGameplay(),
                game.getBoolean("prefTrackGameplayEventsForThisUser", false));
        assertTrue(game.contains("prefTrackGameplayEventsForThisUser"));
        game.edit().putBoolean("prefTrackGameplayEventsForThisUser", true).commit();
        device = Device.launch();
        device.run(200);
        assertTrue(device.activity.isTrackingGameplay());
    }
}
