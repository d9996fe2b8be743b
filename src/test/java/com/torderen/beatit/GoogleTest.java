/*
 * Drives the launched game through a Device helper and checks its Google Play Games behaviour by
 * steering the Games API with its test hooks (connect failures, seeded scores, achievements and
 * snapshot conflicts) and reading results back. Each test starts its own Device, mostly through
 * menu(), which launches and waits on the main menu until its fly-in has ended. Sign-in state is
 * read from the activity, the menu's view of it from a pixel on the ring around the toggle button,
 * and the settings row's view from its icon bitmap. Reads go through the game's own client, so
 * they answer only while the game is signed in, and several tests sign in again before reading.
 */
package com.torderen.beatit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.torderen.beatit.ScreenFactory.ScreenName;
import com.torderen.beatit.state.Achievement2;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.geometry.Point;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Play Games through the game: sign-in at start, from the main menu and the settings row,
 * its resolution and failure, achievements, the leaderboard and the saved game, against the
 * in-memory stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleTest {
    /**
     * The board that star totals are submitted to; PENDING is built from it and holds a score made
     * while signed out until it can be sent.
     */
    private static final String BOARD = "LEADERBOARD_ID_PLACEHOLDER_STARS";
    private static final String SLOT = "PRIMARY_SAVE_GAME_SNAPSHOT_SLOT";
    /**
     * Once the waiting score is sent the key reads -1, which the score test tells apart by reading
     * it with a default of 0.
     */
    private static final String PENDING = "prefScoreToSubmitOnSignIn_" + BOARD;
    private static final String ACH = "ACHIEVEMENT_ID_PLACEHOLDER_0";

    /**
     * Set per test by Device.launch, either directly or through menu().
     */
    private Device device;

    @Test
    public void firstConnectFailingIsRetriedSilentlyAfterSevenSecondsAndTheMenuShowsIt()
            throws InterruptedException {
        // Taken before the launch so the silent retry's delay can be measured from the game's
        // start on the device clock.
        long start = SystemClock.uptimeMillis();
        device = Device.launch();
        // With this failure set, an asked-for sign-in starts a resolution screen (see
        // signInFailuresAreResolvedOrTold); here nothing asks, so the start's connect fails with
        // no screen shown.
        GoogleApiClient.setConnectFailureForTest(4, true);
        // The menu comes before the silent tries: loading, on the wall clock, is let finish
        // while the device's clock stands.
        device.runUntil(() -> !"NOT_STARTED".equals(loading()), 5000);
        while ("STARTED".equals(loading())) Thread.sleep(20);
        // The menu is then run for a further 1500 ms, so the ring is drawn in its settled state.
        reachMenu();
        assertFalse(signedIn());
        // Nothing asked for a sign-in: no sign-in screen, no message.
        assertNull(shadowOf(device.activity).getNextStartedActivityForResult());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The ring pixel while signed out is the baseline that the signed-in ring has to differ
        // from.
        int ringOut = ringPixel();
        // Clearing the failure lets the silent retry succeed; a sign-in within 9 s, at least 7000
        // ms after the launch, places the retry about 7 s after the start.
        GoogleApiClient.setConnectFailureForTest(0, false);
        assertTrue(device.runUntil(this::signedIn, 9000));
        assertTrue(SystemClock.uptimeMillis() - start >= 7000);
        // A further 100 ms lets the menu redraw the ring for the new state before its pixel is
        // read.
        device.run(100);
        assertNotEquals(ringOut, ringPixel());
    }

    @Test
    public void menuAndSettingsSignInAndOutAndAHandSignOutHoldsAcrossRestarts() {
        long start = SystemClock.uptimeMillis();
        device = Device.launch();
        // With no failure set, the start's own connect signs in within 2 s.
        assertTrue(device.runUntil(this::signedIn, 2000));
        // Signed out by hand while the game still loads (the menu's button and the settings row
        // make this call): the silent tries 7 s after the start leave that alone.
        device.activity.setGoogleSignedIn(false, false, null);
        // Runs to 8 s after the launch, past the silent retry, to show that the retry leaves the
        // sign-out made by hand alone.
        device.runUntil(() -> SystemClock.uptimeMillis() - start > 8000, 9000);
        assertFalse(signedIn());
        reachMenu();
        int ringOut = ringPixel();
        device.saveScreenshot("google-menu-signed-out");
        // Each tap on the toggle flips the sign-in, and the ring pixel follows it, returning to
        // exactly the signed-out colour.
        device.tapButton("toggleButton");
        assertTrue(signedIn());
        assertNotEquals(ringOut, ringPixel());
        device.saveScreenshot("google-menu-signed-in");
        device.tapButton("toggleButton");
        assertFalse(signedIn());
        assertEquals(ringOut, ringPixel());

        // The activity is destroyed and a new one launched through menu(); past the 7 s retry it
        // is still signed out, so the sign-out made by hand is kept across restarts.
        device.activity.finish();
        device.controller.pause().stop().destroy();
        long restart = SystemClock.uptimeMillis();
        menu();
        device.runUntil(() -> SystemClock.uptimeMillis() - restart > 8000, 9000);
        assertFalse(signedIn());

        // buttons[3] of the settings screen is the Google row, whose normalBitmap swaps between
        // googleIconOut and googleIconIn.
        device.tapButton("settingsButton").reach(ScreenName.SETTINGS);
        assertSame(GameResources.getInstance().googleIconOut, googleRowIcon());
        device.saveScreenshot("google-settings-signed-out");
        tapGoogleRow();
        assertEquals("Signing in ...", settingsMessage());
        assertTrue(signedIn());
        assertSame(GameResources.getInstance().googleIconIn, googleRowIcon());
        device.saveScreenshot("google-settings-signed-in");
        tapGoogleRow();
        assertEquals("Signed out.", settingsMessage());
        assertFalse(signedIn());
        assertSame(GameResources.getInstance().googleIconOut, googleRowIcon());
        // This last tap signs in again; the menu's ring, read after its 1500 ms settle, shows that
        // sign-in.
        tapGoogleRow();
        device.back().reach(ScreenName.MAIN_MENU).run(1500);
        assertNotEquals(ringOut, ringPixel());
    }

    @Test
    public void signInFailuresAreResolvedOrTold() {
        menu();
        // The first tap signs out of the start's sign-in, so the second tap is a sign-in that
        // meets the failure.
        device.tapButton("toggleButton");
        GoogleApiClient.setConnectFailureForTest(4, true);
        device.tapButton("toggleButton");
        // The resolution is peeked at, not taken from the queue: an intent with the action
        // RESOLVE_CONNECTION and request code 9001.
        assertResolutionStarted();
        GoogleApiClient.setConnectFailureForTest(0, false);
        // Answering the resolution with RESULT_OK after the failure has been cleared leaves the
        // game signed in.
        device.answerActivity(Activity.RESULT_OK, null);
        assertTrue(signedIn());

        // Cancelled, the waiting callback still runs, and no second sign-in screen opens.
        device.tapButton("toggleButton");
        GoogleApiClient.setConnectFailureForTest(4, true);
        boolean[] ran = {false};
        // Asks for a sign-in directly and passes a callback, so the test can check that the
        // callback still runs when the resolution is cancelled.
        device.activity.setGoogleSignedIn(true, false, () -> ran[0] = true);
        device.run(100);
        assertResolutionStarted();
        device.answerActivity(Activity.RESULT_CANCELED, null);
        assertTrue(ran[0]);
        assertFalse(signedIn());
        assertNull(shadowOf(device.activity).getNextStartedActivityForResult());

        // With this failure the tap shows a dialog with google_api_signin_other_error instead of
        // starting a resolution screen.
        GoogleApiClient.setConnectFailureForTest(8, false);
        device.tapButton("toggleButton");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(device.activity.getString(R.string.google_api_signin_other_error),
                shadowOf(dialog).getMessage().toString());
        assertFalse(signedIn());
        assertNull(shadowOf(device.activity).getNextStartedActivityForResult());
    }

    @Test
    public void achievementsMatchGoogleAndTheListOpensAfterSignIn() {
        menu();
        // Google knows 2 (unlocked there) and 3 (locked there, unlocked in the game while signed out).
        Games.seedAchievementsForTest(ACH + "2", ACH + "3");
        // The unlock goes through the game's client while the game is still signed in from the
        // start; the toggle then signs out before 3 and 1 are unlocked only in the game.
        Games.Achievements.unlock(google(), ACH + "2");
        device.tapButton("toggleButton");
        Achievement2.achievementsById.get(ACH + "3").setUnlocked(true);
        // Achievement 1 is not seeded, so Google does not know it.
        Achievement2.achievementsById.get(ACH + "1").setUnlocked(true);

        device.tapButton("achievementsButton").reach(ScreenName.ACHIEVEMENTS);
        openFirstAchievement();
        // The fragment's Google button signs in, then opens Google's achievements.
        float half = GameResources.getInstance().gamesAchievementsIcon.getWidth() / 2f;
        // The tap lands near the bottom left of the screen bitmap, half an icon up and 1.3
        // half-widths in from the left edge.
        device.tap(half * 1.3f, device.activity.getScreenBitmap().getHeight() - half);
        ShadowActivity.IntentForResult shown =
                shadowOf(device.activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
        // 9101 is the request code the game gives the achievements list.
        assertEquals(9101, shown.requestCode);
        assertTrue(signedIn());
        // Once signed in, the sync runs both ways: 2 comes from Google into the game, and 3 goes
        // from the game to Google.
        assertTrue(device.runUntil(() -> Achievement2.achievementsById.get(ACH + "2").isUnlocked()
                && Boolean.TRUE.equals(googleAchievements().get(ACH + "3")), 3000));
        // 1, unknown to Google, is sent as its fragment shows signed in.
        assertFalse(googleAchievements().containsKey(ACH + "1"));
        // Going back and opening the fragment again while signed in is what sends 1.
        device.back().reach(ScreenName.ACHIEVEMENTS);
        openFirstAchievement();
        assertEquals(Boolean.TRUE, googleAchievements().get(ACH + "1"));
    }

    @Test
    public void aBetterRankIsToldAndAScoreMadeSignedOutIsSentOnSignIn() {
        menu();
        // With a rival at 20 stars, 9 stars rank #2 and 25 rank #1, and each rank is told in a
        // toast ending in it.
        Games.seedScoreForTest(BOARD, "Rival", 20);
        GameProgress progress = device.activity.getGamePrefs();
        progress.setNumStars(9);
        device.activity.onRoundFinished();
        assertTrue(device.runUntil(() -> toast().endsWith("#2"), 3000));
        assertEquals("Your new global ranking: #2", toast());
        progress.setNumStars(25);
        device.activity.onRoundFinished();
        assertTrue(device.runUntil(() -> toast().endsWith("#1"), 3000));

        // Signed out, with the rival at 28: 30 and then 29 stars leave 30 waiting, the better
        // score. Signing in sends 30, which ranks 1 above 28.
        device.tapButton("toggleButton");
        Games.seedScoreForTest(BOARD, "Rival", 28);
        progress.setNumStars(30);
        device.activity.onRoundFinished();
        progress.setNumStars(29);
        device.activity.onRoundFinished();
        assertEquals(30, progress.getPrefs().getLong(PENDING, -1));
        device.tapButton("toggleButton");
        assertTrue(device.runUntil(() -> rank() == 1, 3000));
        assertEquals(-1, progress.getPrefs().getLong(PENDING, 0));
    }

    @Test
    public void savedGameSyncsAndConflictsAreDecidedByTheStarTotal() throws Exception {
        menu();
        GameProgress progress = device.activity.getGamePrefs();
        // Writes a save through the game's client and closes the slot; reconnect then makes the
        // game read it again at connect.
        Snapshot slot = Games.Snapshots.open(google(), SLOT, true).await().getSnapshot();
        slot.getSnapshotContents().writeBytes(save(40, 3).getBytes("UTF-8"));
        Games.Snapshots.commitAndClose(google(), slot, null).await();
        reconnect();
        assertTrue(device.runUntil(() -> progress.getNumStars() == 40, 3000));
        assertTrue("the slot read at connect is closed", device.runUntil(() -> !Games.isOpenForTest(SLOT), 3000));
        // The first level's 3 stars and the unlocked achievement 5 both come from the body that
        // save() builds.
        assertEquals(3, progress.getLevel(0, 0).getSavedStars());
        assertTrue(Achievement2.achievementsById.get(ACH + "5").isUnlocked());

        // The conflict's opened side is the local one: the remote wins with more stars.
        Games.seedSnapshotConflictForTest(SLOT, save(10, 1).getBytes("UTF-8"),
                save(50, 3).getBytes("UTF-8"));
        // Local 10 against remote 50: the remote wins, and its total is written back to the slot.
        reconnect();
        assertTrue(device.runUntil(() -> progress.getNumStars() == 50, 3000));
        assertEquals(50, saved().getInt("total"));
        Games.seedSnapshotConflictForTest(SLOT, save(60, 3).getBytes("UTF-8"),
                save(20, 1).getBytes("UTF-8"));
        // Local 60 against remote 20: the local side wins and is written to the slot.
        reconnect();
        assertTrue(device.runUntil(() -> progress.getNumStars() == 60, 3000));
        assertEquals(60, saved().getInt("total"));
    }

    @Test
    public void aPlayedRoundSubmitsTheStarsAndSavesTheGame() {
        menu();
        device.tapButton("levelsButton").reach(ScreenName.LEVELS);
        // levelButtons[0] is the first level of the group shown.
        device.tap(Device.<BitmapButton[]>field(device.activity.getCurrentScreen(), "levelButtons")[0]);
        device.reach(ScreenName.PLAY);
        // A rival at 2 stars, so a rank of 1 shows the round's stars were submitted, and the
        // slot's total of 3 shows the game was saved.
        Games.seedScoreForTest(BOARD, "Rival", 2);
        PlayTest.matchAll(device);
        // Rank 1 above a rival's 2 stars: the round's 3 stars were submitted.
        assertTrue(device.runUntil(() -> rank() == 1 && saved().optInt("total") == 3, 10000));
        assertEquals(3, device.activity.getGamePrefs().getNumStars());
    }

    private void menu() {
        device = Device.launch();
        reachMenu();
    }

    private void reachMenu() {
        // The intro's fly-in ends before the buttons are read.
        device.reach(ScreenName.MAIN_MENU).run(1500);
    }

    /**
     * Returns NOT_STARTED until a screen exists, then the screen's loadingState field as text; the
     * first test waits while it reads STARTED.
     */
    private String loading() {
        Object screen = device.activity.getCurrentScreen();
        return screen == null ? "NOT_STARTED" : String.valueOf((Object) Device.field(screen, "loadingState"));
    }

    private boolean signedIn() {
        return device.activity.isGoogleConnected();
    }

    /**
     * Toggling out and back in makes the game run its connect-time work again, such as reading the
     * saved slot; it needs the game signed in when called.
     */
    private void reconnect() {
        device.tapButton("toggleButton");
        device.tapButton("toggleButton");
        assertTrue(signedIn());
    }

    /** A point on the ring that the menu's Google button wears while signed in. */
    private int ringPixel() {
        Object menu = device.activity.getCurrentScreen();
        Point p = ((BitmapButton) Device.field(menu, "toggleButton")).position;
        float radius = Device.<Float>field(menu, "progressRingRadius");
        // The point lies one ring radius to the right of the button's centre, which is on the ring
        // drawn around the button.
        return device.screenshot().getPixel((int) (p.x + radius), (int) p.y);
    }

    private BitmapButton googleRow() {
        // Index 3 of the settings screen's buttons is the Google row.
        return Device.<BitmapButton[]>field(device.activity.getCurrentScreen(), "buttons")[3];
    }

    private Object googleRowIcon() {
        return Device.field(googleRow(), "normalBitmap");
    }

    private void tapGoogleRow() {
        device.tap(googleRow());
    }

    private String settingsMessage() {
        // Reads the screen's messageBox and then that box's text field.
        return Device.field(Device.field(device.activity.getCurrentScreen(), "messageBox"), "text");
    }

    private void assertResolutionStarted() {
        ShadowActivity.IntentForResult started =
                shadowOf(device.activity).peekNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.RESOLVE_CONNECTION",
                started.intent.getAction());
        assertEquals(9001, started.requestCode);
    }

    private void openFirstAchievement() {
        // Clicking position 0 of the achievements list opens the first achievement in the fragment
        // holder.
        ListView list = (ListView) device.activity.findViewById(R.id.list_of_achievements);
        list.performItemClick(null, 0, 0);
        device.reach(ScreenName.FRAGMENT_HOLDER);
    }

    private String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        // Gives an empty string when no toast has been shown, so the endsWith checks inside
        // runUntil never meet null.
        return text == null ? "" : text.toString();
    }

    /**
     * The game's own client: reads through it answer only while the game is signed in, and leave
     * its sign-in as it is (a client of the test's own would sign the player in).
     */
    private GoogleApiClient google() {
        return Device.field(device.activity, "googleApiClient");
    }

    private Map<String, Boolean> googleAchievements() {
        Map<String, Boolean> unlocked = new HashMap<String, Boolean>();
        // Loads with a forced reload and maps each id to whether Google has it unlocked; ids
        // Google does not know are absent, which the achievements test relies on for 1.
        AchievementBuffer buffer = Games.Achievements.load(google(), true).await()
                .getAchievements();
        for (int i = 0; i < buffer.getCount(); i++) {
            Achievement a = buffer.get(i);
            unlocked.put(a.getAchievementId(), a.getState() == Achievement.STATE_UNLOCKED);
        }
        return unlocked;
    }

    private long rank() {
        LeaderboardScoreBuffer page = Games.Leaderboards.loadPlayerCenteredScores(google(),
                BOARD, 1, 0, 1, true).await().getScores();
        // Asks for a page of one score centred on the player; it returns 0 when the player has no
        // score on the board.
        return page.getCount() == 0 ? 0 : page.get(0).getRank();
    }

    private JSONObject saved() {
        try {
            // Opens the slot without creating it; an empty slot gives an empty object, so
            // optInt("total") reads 0. Exceptions are rethrown unchecked so the method can be used
            // inside runUntil lambdas.
            String data = new String(Games.Snapshots.open(google(), SLOT, false).await()
                    .getSnapshot().getSnapshotContents().readFully(), "UTF-8");
            return data.isEmpty() ? new JSONObject() : new JSONObject(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A saved game with the total, the first level's stars and achievement 5 unlocked. */
    private static String save(int total, int firstLevelStars) throws Exception {
        // Builds 8 groups of 16 levels, where only group 0, level 0 carries firstLevelStars; for
        // example, save(40, 3) gives total 40, stars[0][0] = 3 and every other entry 0.
        JSONArray stars = new JSONArray();
        for (int g = 0; g < 8; g++) {
            JSONArray group = new JSONArray();
            for (int l = 0; l < 16; l++) group.put(g == 0 && l == 0 ? firstLevelStars : 0);
            stars.put(group);
        }
        return new JSONObject().put("stars", stars).put("total", total)
                .put("achievements", new JSONArray().put(ACH + "5")).toString();
    }
}
