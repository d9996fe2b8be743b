/*
 * Drives whole levels the way a player would. Each test launches the game, goes from the main menu
 * through the level list into a level, and taps tiles at their centres. It then checks tile
 * states, the move count, colours, on-screen text, saved prefs and tracked hits. The helpers read
 * the game mechanics' tiles and counters by field name. songs() groups the tiles by song, play()
 * taps a tile and waits for it to play, waste() spends moves without a match, and matchAll()
 * clears a level. Every helper uses the shared device field, so launchAndPlay (or matchAll) must
 * set it first.
 */
package com.torderen.beatit;

import static com.torderen.beatit.Device.hasHit;
import static com.torderen.beatit.Device.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.media.audiofx.Visualizer;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.torderen.beatit.ScreenFactory.ScreenName;
import com.torderen.beatit.state.Achievement2;
import com.torderen.beatit.state.GameMechanics;
import com.torderen.screen.AbGameScreen;
import com.torderen.tool.drawable.BitmapButton;
import com.torderen.tool.geometry.Point;
import com.torderen.tool.geometry.Rectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A level chosen in the level list, played by tapping its tiles where the game put them. Group 0:
 * level 0 is a tutorial, level 2 has 3 songs on 2 tiles each (19, 12, 8 moves for 1, 2, 3 stars),
 * level 6 has 4 songs on 3 tiles each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    /**
     * Set by launchAndPlay, or by matchAll on a throwaway instance. No helper works before it is
     * set.
     */
    private Device device;

    /**
     * Taps the screen at the tile's centre point, as a finger would.
     */
    private void tapTile(Object tile) {
        Point p = Device.field(tile, "center");
        device.tap(p.x, p.y);
    }

    /** From the main menu to the level list, and the level tapped there. */
    private void chooseLevel(int level) {
        // The main-menu step is skipped when the level list is already showing. This happens when
        // a test comes back to the list and picks a level again.
        if (device.screen() == ScreenName.MAIN_MENU) device.tapButton("levelsButton").reach(ScreenName.LEVELS);
        // The level number is used directly as the index into the list's level buttons.
        device.tap(Device.<BitmapButton[]>field(device.activity.getCurrentScreen(), "levelButtons")[level]);
        device.reach(ScreenName.PLAY);
    }

    private void launchAndPlay(int level) {
        device = Device.launch().reach(ScreenName.MAIN_MENU);
        chooseLevel(level);
    }

    /** Plays each song's tiles in turn, each until it plays: the level in play is cleared. */
    static void matchAll(Device device) {
        // Static and on a fresh instance, so a caller that holds only a Device can clear a level
        // without running this class's tests.
        PlayTest test = new PlayTest();
        test.device = device;
        // Songs are played in order, each tile of a song right after the other. Level 2 has 3
        // songs of 2 tiles, so this costs 6 moves: after waste(4) that makes the 10 checked later.
        for (List<Object> song : test.songs()) for (Object tile : song) test.play(tile);
    }

    private GameMechanics mechanics() {
        return device.activity.getGamePrefs().getMechanics();
    }

    /** The tiles of each song, as the game laid them out. */
    private List<List<Object>> songs() {
        List<List<Object>> songs = new ArrayList<>();
        // A tile's songIndex picks its list. Lists are added until the index fits, so tiles stored
        // in any order still land with their song.
        for (Object tile : (Object[]) Device.field(mechanics(), "tiles")) {
            int song = (Integer) Device.field(tile, "songIndex");
            while (songs.size() <= song) songs.add(new ArrayList<>());
            songs.get(song).add(tile);
        }
        return songs;
    }

    private static String state(Object tile) {
        return Device.field(tile, "state").toString();
    }

    private boolean sounds(Object tile) {
        // Asks the level's song player, not the tile, so two tiles of the same song report the
        // same result.
        return device.activity.getGamePrefs().getCurrentLevel().getSongs()[(Integer) Device.field(tile, "songIndex")]
                .song.getPlayer().isPlaying();
    }

    private int moves() {
        return (Integer) Device.field(mechanics(), "movesUsed");
    }

    private int color() {
        // Lets 600 ms of game time pass before reading currentColor, so every call also moves the
        // game on.
        device.run(600);
        return (Integer) Device.field(mechanics(), "currentColor");
    }

    private Object text() {
        // The text currently held by the mechanics' text sink; it is null when nothing is shown.
        return Device.field(Device.field(mechanics(), "textSink"), "text");
    }

    /** Taps the tile and waits until it plays (a tile tapped while another plays waits for a beat). */
    private void play(Object tile) {
        tapTile(tile);
        // Fails the test if the tile has not reached PLAYING within 2500 ms.
        assertTrue(device.runUntil(() -> state(tile).equals("PLAYING"), 2500));
    }

    /** Moves without a match: the first tiles of two songs in turn. */
    private void waste(int moves) {
        List<List<Object>> songs = songs();
        // i % 2 alternates between the first tiles of songs 0 and 1, so no two taps in a row share
        // a song. For example, waste(4) plays 0, 1, 0, 1, and the tile left playing belongs to
        // song 1.
        for (int i = 0; i < moves; i++) play(songs.get(i % 2).get(0));
    }

    /** Runs until the result (banner and stars) is fully shown. */
    private void awaitResult(String screenshot) {
        // Waits up to 8000 ms for the level to finish, saves the screenshot, then gives the result
        // 400 ms more to settle.
        assertTrue(device.runUntil(() -> mechanics().isFinished(), 8000));
        device.saveScreenshot(screenshot);
        device.run(400);
    }

    private int bannerViews() {
        // Counts the views placed in the banner frame; it is 0 when no ad was added.
        return ((FrameLayout) device.activity.findViewById(R.id.bannerAdFrame)).getChildCount();
    }

    @Test
    public void tapPlaysQueuesAndStopsTilesCountingMoves() {
        // Gameplay tracking is switched on so the round start is recorded as a hit. The
        // failing-level test switches it off and expects no hit.
        prefs("GamePrefs").edit().putBoolean("prefTrackGameplayEventsForThisUser", true).commit();
        launchAndPlay(2);
        // The label "0-2" matches the group and level in the level-data pref key.
        assertTrue(hasHit("Start Round", "0-2"));
        assertTrue(((FrameLayout) device.activity.findViewById(R.id.bannerAdFrame)).getChildAt(0) instanceof AdView);
        List<List<Object>> songs = songs();
        Object a = songs.get(0).get(0);
        Object b = songs.get(1).get(0);

        // Nothing is playing, so the first tap starts the tile at once and costs one move.
        tapTile(a);
        assertEquals("PLAYING", state(a));
        assertTrue(sounds(a));
        assertEquals(1, moves());
        int color = color();
        assertTrue("progress ring", Device.field(a, "playPosition") != null);
        // Tapping the tile that is playing stops it, and the move count stays at 1.
        tapTile(a);
        assertEquals("NORMAL", state(a));
        assertFalse(sounds(a));
        assertEquals(1, moves());

        // Starts b, which is move 2. Then a is pressed while b still plays.
        tapTile(b);
        assertTrue(sounds(b));
        Point p = (Point) Device.field(a, "center");
        device.touch(MotionEvent.ACTION_DOWN, p.x, p.y).touch(MotionEvent.ACTION_UP, p.x, p.y);
        // With a song already sounding, the new tile waits as QUEUED while b keeps playing. When a
        // takes over, b stops, the count reaches 3 and the colour changes.
        assertEquals("QUEUED", state(a));
        assertTrue(sounds(b));
        assertTrue(device.runUntil(() -> state(a).equals("PLAYING"), 2500));
        assertEquals("NORMAL", state(b));
        assertFalse(sounds(b));
        assertTrue(sounds(a));
        assertEquals(3, moves());
        assertNotEquals(color, color());
    }

    @Test
    public void clearedLevelSavesImprovedStarsAndShowsEachWonAchievement() {
        // One star was saved for this level, out of 9 in total. Clearing it with 2 stars must
        // raise the saved value to 2 and the total by the difference, to 10.
        prefs("GamePrefs").edit().putInt("prefLevelData_0_2", 1).putInt("prefNumStars", 9).commit();
        launchAndPlay(2);
        // 4 wasted plus 6 matching moves gives 10. That is within the 12 allowed for 2 stars but
        // over the 8 for 3 stars.
        waste(4);
        List<List<Object>> songs = songs();
        // waste(4) ended on song 1's first tile, so this tap stops it rather than starting
        // anything.
        tapTile(songs.get(1).get(0)); // the tile playing last: its song stops
        assertEquals("NORMAL", state(songs.get(1).get(0)));
        device.saveScreenshot("play-level");
        matchAll(device);
        assertEquals(10, moves());
        // The finish starts once the covers are revealed.
        assertTrue(device.runUntil(() -> mechanics().isBusy(), 2000));
        // Pressed while the finish is busy, and expected to be ignored.
        device.back();
        assertEquals("back is swallowed while the level finishes", ScreenName.PLAY, device.screen());
        awaitResult("level-cleared");
        assertEquals(2, mechanics().getStars());

        assertEquals(2, device.activity.getGamePrefs().getCurrentLevel().getSavedStars());
        assertEquals(10, device.activity.getGamePrefs().getNumStars());
        // Each achievement won shows in turn (Next, Share); after the last, the level list.
        AbGameScreen screen = device.activity.getCurrentScreen();
        List<String> shown = new ArrayList<>();
        // Loops once per won achievement. For each one it waits until the fragment reaches SHOW,
        // records its title and checks its tracked hit, then taps Next. The loop ends when Next
        // after the last one leaves the play screen.
        while (device.screen() == ScreenName.PLAY) {
            assertTrue(device.runUntil(() -> Device.field(screen, "fragment") != null
                    && Device.field(Device.field(screen, "fragment"), "state").toString().equals("SHOW"), 3000));
            Object fragment = Device.field(screen, "fragment");
            shown.add(((Achievement2) Device.field(fragment, "achievement")).getTitle());
            assertTrue(hasHit("Achievement Won", shown.get(shown.size() - 1)));
            assertTrue(Device.field(fragment, "shareButton") != null);
            device.tap((BitmapButton) Device.field(fragment, "nextButton"));
            device.run(300);
        }
        assertEquals("Novice", shown.get(0));
        assertEquals("Rookie", shown.get(shown.size() - 1));
        device.reach(ScreenName.LEVELS);
    }

    @Test
    public void fewerStarsOnAThreeStarLevelEndTheThreeStarStreak() {
        // 3 stars are already saved and the 3-star streak stands at 4. A 2-star clear must leave
        // the saved 3 alone and reset the streak to 0.
        prefs("GamePrefs").edit().putInt("prefLevelData_0_2", 3).putInt("prefNumStars", 3)
                .putInt("prefNum3StarsInRow", 4).commit();
        launchAndPlay(2);
        waste(4);
        matchAll(device);
        awaitResult("level-cleared-again");
        assertEquals(2, mechanics().getStars());
        assertEquals(3, device.activity.getGamePrefs().getCurrentLevel().getSavedStars());
        assertEquals(0, prefs("GamePrefs").getInt("prefNum3StarsInRow", -1));
    }

    @Test
    public void usedUpMovesFailTheLevelAndKeepTheStars() {
        // Sets 2 saved stars, tiles that start right away, fixed palette 3, and tracking off.
        prefs("GamePrefs").edit().putInt("prefLevelData_0_2", 2).putInt("prefNumStars", 2)
                .putBoolean("prefStartBeatRightAway", true).putInt("prefPlayColor", 3)
                .putBoolean("prefTrackGameplayEventsForThisUser", false).commit();
        launchAndPlay(2);
        assertFalse(hasHit("Start Round"));
        List<List<Object>> songs = songs();
        Object a = songs.get(0).get(0);
        Object b = songs.get(1).get(0);
        play(a);
        int color = color();
        Point p = (Point) Device.field(b, "center");
        // With start-right-away on, one frame is enough for b to play instead of queueing. With a
        // fixed palette the colour stays the same.
        device.touch(MotionEvent.ACTION_DOWN, p.x, p.y).touch(MotionEvent.ACTION_UP, p.x, p.y).frame();
        assertEquals("a tapped tile starts at once", "PLAYING", state(b));
        assertEquals(color, color());
        // 2 moves so far plus 17 makes 19, the 1-star limit, without a single match. The level
        // fails with 0 stars and the saved 2 stars are kept.
        waste(17);
        assertEquals(19, moves());
        awaitResult("level-failed");
        assertEquals(0, mechanics().getStars());
        assertEquals(2, device.activity.getGamePrefs().getCurrentLevel().getSavedStars());
        assertEquals(2, device.activity.getGamePrefs().getNumStars());
        device.tap(360, 640);
        device.reach(ScreenName.LEVELS);
    }

    @Test
    public void threeTileLevelsHintOneMoreUntilATripleIsMatched() {
        // In level 6 each song has three tiles, so two plays of one song are not yet a match.
        launchAndPlay(6);
        List<Object> song = songs().get(0);
        assertEquals(3, song.size());
        play(song.get(0));
        play(song.get(1));
        assertFalse((Boolean) Device.field(song.get(0), "matched"));
        device.run(100);
        // The hint appears after two tiles of a three-tile song.
        assertEquals("Find one more!", text());
        play(song.get(2));
        // The third tile marks all three tiles as matched.
        for (Object tile : song) assertTrue((Boolean) Device.field(tile, "matched"));

        device.back();
        device.reach(ScreenName.LEVELS);
        // Playing the level again after a triple was matched, two tiles of another song no longer
        // bring up the hint.
        chooseLevel(6);
        song = songs().get(1);
        play(song.get(0));
        play(song.get(1));
        device.run(100);
        assertNull(text());
    }

    @Test
    public void backLeavesToTheListAndStopsTheSongAndResumeCarriesOn() {
        launchAndPlay(2);
        Object tile = songs().get(0).get(0);
        play(tile);
        // Pausing the activity silences the song. Resuming plays it again on the same screen
        // without counting a move.
        device.controller.pause();
        device.run(100);
        assertFalse(sounds(tile));
        device.controller.resume();
        device.run(600);
        assertEquals(ScreenName.PLAY, device.screen());
        assertTrue(sounds(tile));
        assertEquals(1, moves());

        // Leaving with back also stops the song.
        device.back();
        device.reach(ScreenName.LEVELS);
        assertFalse(sounds(tile));
    }

    @Test
    public void equalizerAskedForAndDrawnOverThePlayingSong() {
        launchAndPlay(0);
        // The tutorial level gets no banner view.
        assertEquals("no banner on a tutorial level", 0, bannerViews());
        Object tile = songs().get(0).get(0);
        play(tile);
        Rectangle eq = (Rectangle) Device.field(mechanics(), "equalizerBounds");
        // Baseline brightness of the equalizer area before it is switched on.
        int before = brightness(eq);
        // Tapping the middle of the equalizer area asks for the microphone permission; granting it
        // turns the equalizer on.
        device.tap(eq.left + eq.width / 2, eq.top + eq.height / 2);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(device.activity).getLastRequestedPermission().requestedPermissions[0]);
        device.answerPermission(true);
        assertEquals("Equalizer enabled.", text());
        // What the phone's audio gives the Visualizer: a loud spectrum.
        Visualizer visualizer = (Visualizer) Device.field(Device.field(mechanics(), "visualizer"), "visualizer");
        assertNotNull("follows the song already playing", visualizer);
        // Fills every FFT bin with 100, so every bar has a level to draw.
        ShadowVisualizer.VisualizerSource loud = new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                java.util.Arrays.fill(fft, (byte) 100);
                return Visualizer.SUCCESS;
            }
        };
        shadowOf(visualizer).setSource(loud);
        device.run(200);
        assertTrue(sounds(tile));
        // The bars must add more than 1000 to the bottom row's summed brightness.
        assertTrue("bars over the song", brightness(eq) > before + 1000);
    }

    /** Summed brightness of the bottom row of the equalizer area, where its bars stand. */
    private int brightness(Rectangle eq) {
        Bitmap shot = device.screenshot();
        int sum = 0;
        for (int x = (int) eq.left; x < eq.left + eq.width; x++) {
            // Samples the row 2 pixels above the area's bottom edge.
            int c = shot.getPixel(x, (int) (eq.top + eq.height) - 2);
            sum += (c & 0xff) + (c >> 8 & 0xff) + (c >> 16 & 0xff);
        }
        return sum / 3;
    }

    @Test
    public void equalizerDeniedIsToldAndStaysOff() {
        launchAndPlay(2);
        Rectangle eq = (Rectangle) Device.field(mechanics(), "equalizerBounds");
        device.tap(eq.left + eq.width / 2, eq.top + eq.height / 2);
        // Denying the permission shows the message and leaves the equalizer flag false.
        device.answerPermission(false);
        assertEquals("Equalizer can't be shown.", text());
        assertFalse((Boolean) Device.field(mechanics(), "equalizerEnabled"));
        // The locked equalizer stays drawn centred in the equalizer's place, down to its bottom edge.
        Bitmap locked = GameResources.getInstance().equalizerLocked;
        // Compares the locked image's pixel at its horizontal centre, 3 pixels above its bottom,
        // with the screen pixel at the area's centre x and at centre y plus half the image height,
        // minus 3. The two points coincide only when the image is drawn centred.
        assertEquals(locked.getPixel(locked.getWidth() / 2, locked.getHeight() - 3), device.screenshot().getPixel(
                (int) eq.getCenterX(), (int) (eq.getCenterY() + locked.getHeight() / 2f) - 3));
    }
}
