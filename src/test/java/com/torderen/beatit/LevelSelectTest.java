/*
 * Checks the level list screen through a Device helper: start() launches to the main menu and
 * takes the game's progress, and openLevels unlocks achievements and then opens the list from the
 * menu. The tests read the screen's fields by name (buttons, tap points, the message text, the
 * rating flag) and sample pixels to tell stars and locked groups apart. Back from the list goes
 * through backToMenu, which first lets the wall clock pass. Crashes from the game's package check
 * come through device.tamperCrash.
 */
package com.torderen.beatit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.torderen.beatit.ScreenFactory.ScreenName;
import com.torderen.beatit.screen.LevelSelectScreen;
import com.torderen.beatit.state.Achievement2;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.drawable.BitmapButton.ButtonState;
import com.torderen.tool.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The level list: levels, groups, the star holder, the rating dialog and the package check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelSelectTest {
    private Device device;
    private GameProgress progress;
    private LevelSelectScreen levels;

    private void start() {
        // Reaches the menu without waiting for its fly-in; progress is the activity's
        // GameProgress, set before the list opens.
        device = Device.launch().reach(ScreenName.MAIN_MENU);
        progress = device.activity.getGamePrefs();
    }

    /** From the main menu, with the first n achievements unlocked, as Play opens it. */
    private void openLevels(int unlocked) {
        // Unlocks achievements 0 to n-1 before the list opens, so the list sees that count on the
        // same visit.
        for (int i = 0; i < unlocked; i++) progress.getAchievements()[i].setUnlocked(true);
        device.tapButton("levelsButton").reach(ScreenName.LEVELS);
        levels = (LevelSelectScreen) device.screenObject(ScreenName.LEVELS);
    }

    /** Back is taken for the list's only 300 ms after it shows (by the wall clock). */
    private void backToMenu() {
        device.runWall(300).back().reach(ScreenName.MAIN_MENU);
    }

    private BitmapButton[] buttons(String name) {
        // buttons() and button() read the same kind of named field; the declared return type picks
        // the cast.
        return Device.field(levels, name);
    }

    private BitmapButton button(String name) {
        return Device.field(levels, name);
    }

    private String message() {
        return Device.field(Device.field(levels, "messagePopup"), "text");
    }

    private boolean ratingShown() {
        return Device.<Boolean>field(levels, "ratingDialogOpen");
    }

    private int pixel(float x, float y) {
        return device.activity.getScreenBitmap().getPixel((int) x, (int) y);
    }

    private int pixelUnder(BitmapButton level) {
        // A point 0.45 of the levelNums height below a button's centre lands on the stars drawn
        // under that level.
        float starY = 0.45f * GameResources.getInstance().levelNums.getHeight();
        return pixel(level.position.x, level.position.y + starY);
    }

    private void tap(String pointField) {
        Point point = Device.field(levels, pointField);
        device.tap(point.x, point.y);
    }

    @Test
    public void listShowsSavedStarsTellsTheTotalAndStartsTheTappedLevel() {
        start();
        progress.getLevel(0, 1).setSavedStars(3);
        progress.setNumStars(3);
        openLevels(0);
        BitmapButton[] grid = buttons("levelButtons");
        assertEquals(16, grid.length);
        // Level 1 has 3 saved stars and level 2 has none, so the pixels under the two differ.
        assertNotEquals(pixelUnder(grid[2]), pixelUnder(grid[1]));
        device.saveScreenshot("levels-open");

        tap("starPos");
        assertEquals("You have 3 stars", message());

        backToMenu();
        openLevels(0);
        // The sixth button starts level number 5 of group 0.
        device.tap(grid[5]).reach(ScreenName.PLAY);
        assertEquals(0, progress.getCurrentLevel().getGroupIndex());
        assertEquals(5, progress.getCurrentLevel().getLevelNumber());
    }

    @Test
    public void groupsChangeByButtonsAndArrowsAreKeptAndLockedOnesStayShut() {
        start();
        progress.setNumStars(30); // group 1 opens at 25, group 2 at 35
        openLevels(0);
        BitmapButton prev = button("prevButton");
        BitmapButton next = button("nextButton");
        BitmapButton[] groups = buttons("stageButtons");
        Point center = Device.field(levels, "center");
        // In group 0 the prev button is hidden; the centre pixel of an open group is the baseline
        // that a locked group must differ from.
        assertEquals(ButtonState.HIDDEN, Device.field(prev, "state"));
        int open = pixel(center.x, center.y);

        device.tap(next);
        assertEquals(1, progress.getGroupIndex());
        // Group 2 opens at 35 stars, so with 30 it is locked: the centre looks different, and a
        // tapped level shows "Level is locked." and the screen stays on LEVELS.
        device.tap(groups[2]);
        assertEquals(2, progress.getGroupIndex());
        assertNotEquals(open, pixel(center.x, center.y));
        device.saveScreenshot("levels-locked");
        device.tap(buttons("levelButtons")[0]).run(1000);
        assertEquals("Level is locked.", message());
        assertEquals(ScreenName.LEVELS, device.screen());

        // Group 7 is the last, so next hides; prev then goes to group 6 and next shows again.
        device.tap(groups[7]);
        assertEquals(ButtonState.HIDDEN, Device.field(next, "state"));
        device.tap(prev);
        assertEquals(6, progress.getGroupIndex());
        assertEquals(ButtonState.NORMAL, Device.field(next, "state"));
        // Group 1, chosen last, is kept after destroy and relaunch: the group index reads 1, and
        // the list opens on group 1 with glassyOverlays[1] on its level buttons.
        device.tap(groups[1]);
        backToMenu();

        device.controller.pause().stop().destroy();
        start();
        assertEquals(1, progress.getGroupIndex());
        openLevels(0);
        assertSame(GameResources.getInstance().glassyOverlays[1],
                Device.field(buttons("levelButtons")[3], "normalBitmap"));
        device.tap(buttons("levelButtons")[3]).reach(ScreenName.PLAY);
        assertEquals(1, progress.getCurrentLevel().getGroupIndex());
        assertEquals(3, progress.getCurrentLevel().getLevelNumber());
    }

    @Test
    public void ratingDialogComesOncePerTierAndBackClosesItOnlyAfterTwoSeconds() {
        start();
        openLevels(1); // the first visit sets the count the next one compares with
        assertFalse(ratingShown());
        backToMenu();

        openLevels(3);
        // Three unlocked since the first visit brings the dialog; Back at once leaves it open, and
        // after 2000 ms of wall clock Back closes it while the screen stays on LEVELS.
        assertTrue(device.runUntil(this::ratingShown, 1000));
        device.back();
        assertTrue(ratingShown());
        device.runWall(2000).back();
        assertFalse(ratingShown());
        assertEquals(ScreenName.LEVELS, device.screen());
        backToMenu();

        openLevels(5); // still the first tier
        assertFalse(ratingShown());
        backToMenu();

        // 8 reaches the next tier, so the dialog shows again; Later closes it and starts nothing.
        openLevels(8);
        assertTrue(ratingShown());
        device.saveScreenshot("levels-rating");
        tap("laterButtonPos");
        assertFalse(ratingShown());
        assertNull(device.nextStartedActivity());
    }

    private Intent rateOnSecondVisit() {
        // The first visit, with 1 unlocked, sets the baseline, and the second, with 3, shows the
        // dialog; Rate closes it and the started intent is returned.
        openLevels(1);
        backToMenu();
        openLevels(3);
        assertTrue(ratingShown());
        tap("rateButtonPos");
        assertFalse(ratingShown());
        return device.nextStartedActivity();
    }

    @Test
    public void rateOpensTheStorePageAndIsNotAskedAgain() {
        start();
        // With no activity checking, the market: link is started; after Rate the dialog is not
        // shown again, even at 8.
        assertEquals("market://details?id=com.torderen.beatit", rateOnSecondVisit().getDataString());
        backToMenu();
        openLevels(8);
        assertFalse(ratingShown());
    }

    @Test
    public void rateOpensTheWebPageWhenNoStoreAnswers() {
        start();
        // With activity checks on, only an http VIEW handler is registered, so the market link
        // finds no activity and the game starts the web link instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(device.activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(device.activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("http://play.google.com/store/apps/details?id=com.torderen.beatit",
                rateOnSecondVisit().getDataString());
    }

    @Test
    public void packageCheckThrowsAfterTheListOnceMoreThanTwelveAchievementsAreUnlocked() {
        start();
        // The check run at the start also throws; the field is cleared so any later crash comes
        // from the list.
        assertTrue(device.runUntil(() -> device.tamperCrash != null, 6000)); // the start's check
        device.tamperCrash = null;
        openLevels(12);
        // With 12 unlocked, no crash comes within 4 s of opening the list.
        device.run(4000);
        assertNull(device.tamperCrash);
        backToMenu();

        // With 13 unlocked, none comes in the first 2.5 s, but one comes within the next 2 s.
        openLevels(13);
        device.run(2500);
        assertNull(device.tamperCrash);
        assertTrue(device.runUntil(() -> device.tamperCrash != null, 2000));
    }
}
