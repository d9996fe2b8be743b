/*
 * Drives the game under Robolectric through Device and checks the achievements it shows and
 * unlocks. Each test seeds or plays to a state, waits for screens with reach or runUntil, and
 * reads the game's private fields by reflection. Results are checked through screen pixels, list
 * rows, the share content captured by ShareDialog's test hook and the started-activity intents.
 * One test runs Achievement2.checkAll against the live GameProgress and Google sign-in state.
 * Saved preferences outlive a relaunch, while Device.launch clears the game's statics.
 */
package com.torderen.beatit;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.torderen.beatit.ScreenFactory.ScreenName;
import com.torderen.beatit.state.Achievement2;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.geometry.Point;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the bitmaps hold real drawn pixels, which the colour and pixel-array
 * checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementsTest {

    /** Unlocks achievements in the saved game, as earlier play would have. */
    private static void saved(int improvedCount, int... unlocked) {
        // Written before launch into the file the game loads, so the achievements appear as saved
        // state: one PREF_ACH_ key per unlocked index, plus the progress count for index 3.
        SharedPreferences.Editor prefs = Device.prefs("GamePrefs").edit();
        for (int i : unlocked) prefs.putBoolean("PREF_ACH_" + i, true);
        // commit is synchronous, so the values are on disk before Device.launch reads them.
        prefs.putInt("PREF_ACH_3_PROGRESS", improvedCount).commit();
    }

    /**
     * A rough colour test: red above 150 and blue below 100. Translucent white fails it because
     * its blue channel is high.
     */
    private static boolean gold(int color) {
        return Color.red(color) > 150 && Color.blue(color) < 100;
    }

    /**
     * Reads the rectangle from left to right (exclusive) and top to bottom (exclusive) in row
     * order, with a stride of its width. For example, (0, 0, 10, 4) gives 40 ints.
     */
    private static int[] pixels(Bitmap b, int left, int top, int right, int bottom) {
        int[] p = new int[(right - left) * (bottom - top)];
        b.getPixels(p, 0, right - left, left, top, right - left, bottom - top);
        return p;
    }

    private static Device toList(Device device) {
        return device.tapButton("achievementsButton").reach(ScreenName.ACHIEVEMENTS);
    }

    /** The menu's ring, the count and the rows show what is unlocked; the screenshot shows the list. */
    @Test
    public void menuRingAndListShowTheUnlockedOnes() {
        // Eleven indices are unlocked and 3 is left locked, so Improver shows progress 2.
        saved(2, 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11);
        Device device = Device.launch();
        device.reach(ScreenName.MAIN_MENU).run(1500);
        // 11 of 22: the ring runs clockwise from the top to the bottom, over the right side only.
        Object menu = device.screenObject(ScreenName.MAIN_MENU);
        BitmapButton button = Device.field(menu, "achievementsButton");
        float r = Device.field(menu, "progressRingRadius");
        Bitmap shot = device.screenshot();
        // Samples the ring where it crosses the horizontal line through the button's centre. With
        // half unlocked, only the right crossing is in the green filled arc.
        int right = shot.getPixel((int) (button.position.x + r), (int) button.position.y);
        int left = shot.getPixel((int) (button.position.x - r), (int) button.position.y);
        // Green must lead red by more than 60 on the filled side and by less than 30 on the empty
        // side.
        assertTrue(Color.green(right) - Color.red(right) > 60);
        assertTrue(Color.green(left) - Color.red(left) < 30);

        device.tap(button);
        // runUntil rather than reach, so the next capture falls while the count is still
        // animating.
        device.runUntil(() -> device.screen() == ScreenName.ACHIEVEMENTS, 3000);
        Object screen = device.screenObject(ScreenName.ACHIEVEMENTS);
        device.run(100);
        // Copied so that this frame's pixels stay as they are while later frames are drawn.
        Bitmap early = device.activity.getScreenBitmap().copy(Bitmap.Config.ARGB_8888, false);
        device.reach(ScreenName.ACHIEVEMENTS).run(1500);
        Bitmap late = device.activity.getScreenBitmap();
        // The count rises to 11 left of "/ 22", which stays.
        int w = late.getWidth(), cx = w / 2, cy = (int) ((Point) Device.field(screen, "countPoint")).y;
        // The strip from cx - 8 rightwards must match between the two captures, while the strip
        // left of cx - 10 must differ.
        assertArrayEquals(pixels(early, cx - 8, cy - 20, w, cy + 20), pixels(late, cx - 8, cy - 20, w, cy + 20));
        assertFalse(Arrays.equals(pixels(early, 0, cy - 20, cx - 10, cy + 20), pixels(late, 0, cy - 20, cx - 10, cy + 20)));
        // After the animation, the screen's own count equals the eleven seeded unlocks.
        assertEquals(11, (int) Device.field(screen, "unlockedCount"));
        assertFalse((boolean) Device.field(screen, "animating"));
        device.saveScreenshot("achievements_list");

        // The list is at its top, so child index equals row position here.
        ListView list = (ListView) device.activity.findViewById(R.id.list_of_achievements);
        assertEquals(22, list.getCount());
        View novice = list.getChildAt(0), improver = list.getChildAt(3);
        assertEquals("Novice", ((TextView) novice.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Clear one level", ((TextView) novice.findViewById(R.id.textViewDesc)).getText().toString());
        // Novice has no progress text, so its extra line is hidden. Improver's line is built from
        // the saved progress count of 2.
        assertEquals(View.GONE, novice.findViewById(R.id.textViewAdditionlDesc).getVisibility());
        TextView progress = improver.findViewById(R.id.textViewAdditionlDesc);
        assertEquals("Improved 2 times", progress.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        Bitmap unlockedIcon = ((BitmapDrawable) ((ImageView) novice.findViewById(R.id.achievement_icon)).getDrawable()).getBitmap();
        Bitmap lockedIcon = ((BitmapDrawable) ((ImageView) improver.findViewById(R.id.achievement_icon)).getDrawable()).getBitmap();
        // The octagon around the icon: gold when unlocked, translucent white when not.
        assertTrue(gold(unlockedIcon.getPixel(unlockedIcon.getWidth() / 10, unlockedIcon.getHeight() / 2)));
        assertEquals(0x4DFFFFFF, lockedIcon.getPixel(lockedIcon.getWidth() / 10, lockedIcon.getHeight() / 2));
    }

    /** A row opens its fragment; Share and the Google Play button work there; back keeps the scroll. */
    @Test
    public void rowOpensItsFragmentToShareOrGoToGoogleAndBackKeepsTheScroll() {
        // Only Novice and Gamer are unlocked, and Improver keeps progress 2.
        saved(2, 0, 11);
        Device device = toList(Device.launch().reach(ScreenName.MAIN_MENU));
        ListView list = (ListView) device.activity.findViewById(R.id.list_of_achievements);
        // The game's own array; the assertSame checks below prove that the fragment holds these
        // exact objects.
        Achievement2[] all = device.activity.getGamePrefs().getAchievements();

        // Improver, locked, with its progress: no share.
        list.performItemClick(list.getChildAt(3), 3, 3);
        device.reach(ScreenName.FRAGMENT_HOLDER);
        Object fragment = Device.field(device.screenObject(ScreenName.FRAGMENT_HOLDER), "fragment");
        assertSame(all[3], Device.field(fragment, "achievement"));
        // The fragment wraps the progress text in parentheses.
        assertEquals("( Improved 2 times )", Device.field(fragment, "subtitle"));
        // The badge centre and radius are kept and reused for the second fragment, which draws
        // with the same layout.
        float badgeX = Device.field(fragment, "centerX"), badgeY = Device.field(fragment, "centerY");
        float badge = Device.field(fragment, "badgeRadius");
        // The sample sits 0.9 radius left of the centre, inside the badge's rim.
        assertFalse(gold(device.screenshot().getPixel((int) (badgeX - badge * .9f), (int) badgeY)));
        device.saveScreenshot("achievement_fragment_locked");
        // A tap under the badge at 92% of the height. A locked achievement opens no share dialog,
        // so the hook returns null.
        device.tap(badgeX, device.activity.getScreenBitmap().getHeight() * .92f);
        assertNull(ShareDialog.takeLastShownForTest());
        device.back();
        device.reach(ScreenName.ACHIEVEMENTS);

        // Scrolled down, Gamer (unlocked) shares the badge band and leaves for the list.
        list = (ListView) device.activity.findViewById(R.id.list_of_achievements);
        // Scrolls so that row 10 is the first visible one, which makes child 1 row 11.
        list.setSelection(10);
        device.run(200);
        list.performItemClick(list.getChildAt(1), 11, 11);
        device.reach(ScreenName.FRAGMENT_HOLDER);
        fragment = Device.field(device.screenObject(ScreenName.FRAGMENT_HOLDER), "fragment");
        assertSame(all[11], Device.field(fragment, "achievement"));
        // Unlocked achievements have no progress subtitle.
        assertNull(Device.field(fragment, "subtitle"));
        assertTrue(gold(device.screenshot().getPixel((int) (badgeX - badge * .9f), (int) badgeY)));
        device.saveScreenshot("achievement_fragment");
        // The band from above the badge to below its text, with the hashtag.
        Bitmap screen = device.activity.getScreenBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // The band runs from 1.5 radii above the badge centre to 0.3 radius below the content's
        // bottom. With badgeY 400 and a radius of 100, top is 250.
        int top = (int) (badgeY - badge * 1.5f);
        int bottom = (int) ((float) Device.field(fragment, "contentBottom") + badge * .3f);
        device.tap(badgeX, screen.getHeight() * .92f);
        SharePhotoContent shared = ShareDialog.takeLastShownForTest();
        // The shared photo must equal that full-width band cut from the screen, pixel for pixel.
        assertTrue(shared.getPhotos().get(0).getBitmap()
                .sameAs(Bitmap.createBitmap(screen, 0, top, screen.getWidth(), bottom - top)));
        assertEquals("#BeatIt", shared.getShareHashtag().getHashtag());
        assertTrue(Device.hasHit("action=Share: ACHIEVEMENT, "));
        // Sharing returns to the list, and the list's scroll position of 10 must survive the round
        // trip.
        device.reach(ScreenName.ACHIEVEMENTS);
        list = (ListView) device.activity.findViewById(R.id.list_of_achievements);
        assertEquals(10, list.getFirstVisiblePosition());

        // The Google Play button opens Google's achievements.
        list.performItemClick(list.getChildAt(1), 11, 11);
        device.reach(ScreenName.FRAGMENT_HOLDER);
        fragment = Device.field(device.screenObject(ScreenName.FRAGMENT_HOLDER), "fragment");
        // The Google Play button is the one kept at closeButtonPosition.
        Point google = Device.field(fragment, "closeButtonPosition");
        device.tap(google.x, google.y);
        device.run(300);
        // answerActivity takes the next activity started for a result, answers it with RESULT_OK
        // and returns its intent.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", device.answerActivity(Activity.RESULT_OK, null).getAction());
        device.back();
        device.reach(ScreenName.ACHIEVEMENTS);
        device.back();
        device.reach(ScreenName.MAIN_MENU);
    }

    /**
     * Builds one stats snapshot and returns the indices that checkAll unlocks for it. Ones already
     * unlocked do not come again, as the final empty result shows.
     */
    private static List<Integer> check(Achievement2[] all, boolean cleared, boolean improved,
            int beatStreak, int starStreak, boolean allCleared) {
        Achievement2.AchievementStats stats = new Achievement2.AchievementStats();
        stats.levelCleared = cleared;
        stats.improved = improved;
        stats.beatStreak = beatStreak;
        stats.starStreak = starStreak;
        stats.allLevelsCleared = allCleared;
        return Achievement2.checkAll(all, stats);
    }

    private static void stars(GameProgress p, int group, int stars) {
        // Sets the saved stars of all 16 levels of one group.
        for (int i = 0; i < 16; i++) p.getLevel(group, i).setSavedStars(stars);
    }

    /** Each rule of Achievement2 on either side of its condition, with the game's own progress. */
    @Test
    public void rulesUnlockWhereTheyBranch() {
        Device device = Device.launch().reach(ScreenName.MAIN_MENU);
        GameProgress p = device.activity.getGamePrefs();
        Achievement2[] all = p.getAchievements();
        // Waits for the start-up sign-in, then signs out, so the Google-only rule stays locked
        // until the end.
        assertTrue(device.runUntil(device.activity::isGoogleConnected, 3000));
        device.activity.setGoogleSignedIn(false, false, null);
        device.run(100);
        assertEquals(List.of(), check(all, false, false, 0, 0, false));

        p.setNumStars(24);
        // With 24 stars, a cleared level, a beat streak of 5 and a star streak of 2, four rules
        // unlock at once.
        assertEquals(List.of(0, 12, 13, 16), check(all, true, false, 5, 2, false));
        // Four improvements only raise the count. The fifth unlocks index 3, which then drops its
        // progress text.
        for (int i = 0; i < 4; i++) assertEquals(List.of(), check(all, false, true, 0, 0, false));
        assertEquals("Improved 4 times", all[3].getProgressText());
        assertEquals(List.of(3), check(all, false, true, 0, 0, false));
        assertNull(all[3].getProgressText());
        p.setNumStars(25);
        assertEquals(List.of(1, 4), check(all, false, false, 0, 3, false));

        // Group clears count only once the played group is all cleared; Perfectionist wants 3 stars
        // on each level of the current group.
        stars(p, 0, 3);
        p.getLevel(0, 15).setSavedStars(2);
        stars(p, 2, 1);
        assertEquals(List.of(), check(all, false, false, 0, 0, false));
        assertEquals(List.of(5), check(all, false, false, 0, 0, true));
        p.getLevel(0, 15).setSavedStars(3);
        // Group 0 complete with 3 stars each unlocks index 2 without the all-cleared flag.
        assertEquals(List.of(2), check(all, false, false, 0, 0, false));
        stars(p, 4, 1);
        assertEquals(List.of(7), check(all, false, false, 0, 0, true));
        for (int g : new int[] {1, 3, 5, 6, 7}) stars(p, g, 1);
        // Group 7 one level short unlocks 6 and 8. Finishing it then unlocks 9.
        p.getLevel(7, 15).setSavedStars(0);
        assertEquals(List.of(6, 8), check(all, false, false, 0, 0, true));
        p.getLevel(7, 15).setSavedStars(1);
        assertEquals(List.of(9), check(all, false, false, 0, 0, true));

        // The star totals 319, 350 and 380 each cross the thresholds of the listed rules. The last
        // also needs the beat streak of 7.
        p.setNumStars(319);
        assertEquals(List.of(17, 18, 19), check(all, false, false, 0, 0, false));
        p.setNumStars(350);
        assertEquals(List.of(10, 20), check(all, false, false, 0, 0, false));
        p.setNumStars(380);
        assertEquals(List.of(14, 15, 21), check(all, false, false, 7, 0, false));

        // Signing in again unlocks the Google-only index 11. With everything unlocked, a check
        // with all conditions true unlocks nothing.
        device.activity.setGoogleSignedIn(true, false, null);
        assertTrue(device.runUntil(device.activity::isGoogleConnected, 3000));
        assertEquals(List.of(11), check(all, false, false, 0, 0, false));
        assertEquals(List.of(), check(all, true, true, 7, 3, true));
    }

    /** Clearing the first level unlocks Novice, shown as won; a restart keeps it. */
    @Test
    public void clearingALevelUnlocksAndARestartKeepsIt() {
        Device device = Device.launch().reach(ScreenName.MAIN_MENU);
        device.tapButton("levelsButton").reach(ScreenName.LEVELS);
        device.tap(Device.<BitmapButton[]>field(device.screenObject(ScreenName.LEVELS), "levelButtons")[0]);
        device.reach(ScreenName.PLAY);
        // PlayTest.matchAll plays the level through, so clearing it goes through the game's own
        // path.
        PlayTest.matchAll(device);
        Achievement2 novice = device.activity.getGamePrefs().getAchievements()[0];
        // Up to 10 s, as the unlock follows the level's end.
        assertTrue(device.runUntil(novice::isUnlocked, 10000));
        device.run(1000);
        assertSame(novice, Device.field(Device.field(device.screenObject(ScreenName.PLAY), "fragment"), "achievement"));
        device.saveScreenshot("achievement_won");
        // Ends the activity's lifecycle before relaunching. The saved preferences carry the unlock
        // into the new launch.
        device.controller.pause().stop().destroy();

        device = toList(Device.launch().reach(ScreenName.MAIN_MENU));
        assertTrue(device.activity.getGamePrefs().getAchievements()[0].isUnlocked());
        // Novice and Gamer (signed in silently at the start); Google's copy was reset.
        assertEquals(2, (int) Device.field(device.screenObject(ScreenName.ACHIEVEMENTS), "unlockedCount"));
    }
}
