/*
 * Opens the settings screen from the main menu and taps its rows, colour swatches and links. It
 * checks the message box, the GamePrefs values and the checkbox images. Two tests then play a
 * level through AdsTest.playLevel to confirm the mechanics pick up the saved choices. openSettings
 * must run first, because it sets both device and settings.
 */
package com.torderen.beatit;

import static com.torderen.beatit.Device.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torderen.beatit.ScreenFactory.ScreenName;
import com.torderen.beatit.state.GameMechanics;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The settings: switches, colours and the links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Indices into the settings screen's row buttons.
     */
    private static final int PLAY_ON_TOUCH = 0, EQUALIZER = 1;

    private Device device;
    private AbGameScreen settings;

    private void openSettings() {
        device = Device.launch().reach(ScreenName.MAIN_MENU);
        device.tapButton("settingsButton").reach(ScreenName.SETTINGS);
        settings = device.screenObject(ScreenName.SETTINGS);
    }

    /**
     * The row button at the given index.
     */
    private BitmapButton row(int item) {
        return Device.<BitmapButton[]>field(settings, "buttons")[item];
    }

    private Object rowImage(int item) {
        return Device.field(row(item), "normalBitmap");
    }

    private String message() {
        return Device.field(Device.field(settings, "messageBox"), "text");
    }

    /** Back to the main menu, then level 3 of the first group through the level list. */
    private GameMechanics playALevel() {
        // Leaves settings with back, waits for the main menu, then plays a level so the mechanics
        // are built from the saved prefs.
        AdsTest.playLevel(device.back().reach(ScreenName.MAIN_MENU));
        return device.activity.getGamePrefs().getMechanics();
    }

    /**
     * Taps the first tile, which is one move, then reads the palette index the mechanics hold
     * after it.
     */
    private int paletteAfterAMove(GameMechanics mechanics) {
        Object tile = Device.<Object[]>field(mechanics, "tiles")[0];
        Point center = Device.field(tile, "center");
        device.tap(center.x, center.y);
        return Device.<Integer>field(mechanics, "paletteIndex");
    }

    @Test
    public void switchesFlipShowTheirStatusPersistAndTheNextLevelPlaysByThem() {
        openSettings();
        device.saveScreenshot("settings");
        // Each tap flips one switch and saves it. Play-on-touch goes on and the equalizer goes
        // off. Each pref is read with the opposite default, so a missing key fails the check.
        device.tap(row(PLAY_ON_TOUCH));
        assertEquals("Turned ON", message());
        device.tap(row(EQUALIZER));
        assertEquals("Equalizer OFF", message());
        assertTrue(prefs("GamePrefs").getBoolean("prefStartBeatRightAway", false));
        assertFalse(prefs("GamePrefs").getBoolean("prefShowEqualizer", true));
        // Gives the rows 100 ms to redraw with the new checkbox images.
        device.run(100);
        assertSame(GameResources.getInstance().checkboxOn, rowImage(PLAY_ON_TOUCH));
        assertSame(GameResources.getInstance().checkboxOff, rowImage(EQUALIZER));

        GameMechanics mechanics = playALevel();
        assertTrue(Device.<Boolean>field(mechanics, "startBeatRightAway"));
        assertFalse(Device.<Boolean>field(mechanics, "showEqualizer"));
    }

    @Test
    public void aChosenSwatchIsSavedAndTheNextLevelKeepsItsPalette() {
        openSettings();
        device.tap(Device.<BitmapButton[]>field(settings, "colorButtons")[5]);
        // Swatch 5 shows palette (3 + 5 - 1) mod 13, and that is what is saved.
        assertEquals(7, prefs("GamePrefs").getInt("prefPlayColor", -1));

        // The saved palette is used at the start of the level and is still in use after a move.
        GameMechanics mechanics = playALevel();
        assertEquals(7, (int) Device.<Integer>field(mechanics, "paletteIndex"));
        assertEquals(7, paletteAfterAMove(mechanics));
    }

    @Test
    public void theSavedColourIsShownAndTheDefaultGivesANewPaletteEachMove() {
        // Palette 7 is saved before the screen opens.
        prefs("GamePrefs").edit().putInt("prefPlayColor", 7).commit();
        openSettings();
        // The screen marks swatch 5, since (3 + 5 - 1) mod 13 = 7.
        assertEquals(5, (int) Device.<Integer>field(settings, "selectedColor"));
        // Swatch 0 saves -1. The default fallback of 0 keeps a missing key from passing.
        device.tap(Device.<BitmapButton[]>field(settings, "colorButtons")[0]);
        assertEquals(-1, prefs("GamePrefs").getInt("prefPlayColor", 0));

        GameMechanics mechanics = playALevel();
        int first = Device.<Integer>field(mechanics, "paletteIndex");
        // With -1 saved, a move changes the palette.
        assertNotEquals(first, paletteAfterAMove(mechanics));
    }

    @Test
    public void linksOpenMailWebsiteAndPrivacyAndBackReturnsToTheMenu() {
        openSettings();
        // Link positions in order: 0 is mail, 1 the website, 2 the privacy policy.
        Point[] links = Device.field(settings, "linkPositions");
        device.tap(links[0].x, links[0].y);
        Intent mail = device.nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(device.activity.getString(R.string.app_feedback_email),
                mail.getData().getSchemeSpecificPart());
        assertEquals(device.activity.getString(R.string.app_name) + " feedback",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        device.tap(links[1].x, links[1].y);
        assertEquals(device.activity.getString(R.string.app_website),
                device.nextStartedActivity().getDataString());
        device.tap(links[2].x, links[2].y);
        assertEquals(device.activity.getString(R.string.app_privacy_policy),
                device.nextStartedActivity().getDataString());
        // A phone with no email app: the link opens nothing, and the game goes on.
        shadowOf(device.activity.getApplication()).checkActivities(true);
        // With activity checks on and no app to handle the mail intent, nothing is started and no
        // exception reaches the test.
        device.tap(links[0].x, links[0].y);
        assertNull(device.nextStartedActivity());

        // Back from settings returns to the main menu.
        device.back().reach(ScreenName.MAIN_MENU);
    }
}
