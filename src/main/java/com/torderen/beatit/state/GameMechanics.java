package com.torderen.beatit.state;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.GRendererView;
import com.torderen.GameContext.GameRunnable;
import com.torderen.beatit.AudioVisualizer;
import com.torderen.beatit.GActivity;
import com.torderen.beatit.GameResources;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.Scheduler;
import com.torderen.tool.drawable.AnimationManager;
import com.torderen.tool.drawable.TextFloatAnimation;
import com.torderen.tool.drawable.TextSinkAnimation;
import com.torderen.tool.geometry.Point;
import com.torderen.tool.geometry.Rectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The core gameplay engine for a single level.
 * <p>
 * Manages tile grid layout, touch input, song playback through tile state transitions,
 * match detection, color palette animation, moves/stars display, and level completion.
 * </p>
 *
 * <h3>Tile state machine</h3>
 * <pre>
 *   NORMAL --(tap)--&gt; PLAYING --(tap same)--&gt; NORMAL  (stop)
 *   NORMAL --(tap while another plays)--&gt; QUEUED --(next beat)--&gt; PLAYING
 * </pre>
 */
public class GameMechanics {

    // =========================================================================
    // Lifecycle callback interface
    // =========================================================================

    /**
     * Listener passed in on initialization. It declares no methods.
     */
    public interface GameMechanicsListener {
    }

    // =========================================================================
    // Tile state enum
    // =========================================================================

    /** Visual/interaction state of a tile at any given time. */
    private enum TileState {
        /** Tile is idle, ready to be tapped. */
        NORMAL,
        /** Tile's song is currently playing. */
        PLAYING,
        /** Tile's song will start on the next beat of the currently playing song. */
        QUEUED
    }

    // =========================================================================
    // Inner class: Tile
    // =========================================================================

    /**
     * Represents a single tile in the grid. Each tile belongs to a song and has
     * its own pre-computed {@link Path}s for the normal (resting) and playing (lifted)
     * visual states.
     * <p>
     * Tiles handle their own rendering (background, overlay icon, song cover, progress ring)
     * and touch dispatch. The {@link #setPosition(float, float)} method must be called once
     * during layout to set up the geometry.
     * </p>
     */
    private class Tile {
        /** The area used for touch detection. */
        private Rectangle bounds;
        /** Creation index across the entire grid. */
        public final int index;
        /** Which song this tile belongs to. */
        public final int songIndex;
        /** Current visual/interaction state of this tile. */
        public TileState state;
        /** Whether this tile has been matched. */
        public boolean matched;
        /** Center point of the tile in screen coordinates. */
        private Point center;
        /** Path used for the normal (resting) tile shape with rounded corners. */
        private Path normalPath;
        /** Path used for the top (lifted) face of a playing tile. */
        private Path playingTopPath;
        /** Path used for the bottom face of a playing tile. */
        private Path playingBottomPath;
        /** Path used for the glow effect (slightly larger version). */
        private Path glowPath;
        /** The side length of this tile. */
        private final float tileSize;
        /** Row in the sprite atlas corresponding to this tile's song. */
        private final int spriteRow;
        /** Column in the sprite atlas corresponding to this tile's song. */
        private final int spriteCol;
        /** Gap between top and bottom faces when the tile is playing. */
        private final float gap;
        /** Whether this tile is currently being animated (match reveal). */
        private boolean animating;
        /** Animation progress: 0 = start, 1 = finished. */
        private float animProgress;
        /** Whether the user is currently touching this tile. */
        private boolean pressed;
        /** Which pointer ID is currently pressing this tile (-1 = none). */
        private int pointerId;
        /** Callback to run when this tile is tapped. Defaults to {@link GameMechanics#selectTile}. */
        private GameRunnable onTap;

        /** Beat index derived from the estimated playback position. */
        private int beatIndex;
        /** Number of frames rendered since playback (re)started. */
        private int frameCount;
        /** Estimated playback position from the averaged per-frame position. */
        private int expectedBeats;
        /** Value of {@link #expectedBeats} on the previous frame. */
        private int lastExpected;
        /** Smoothed average of playback position per frame. */
        private float smoothedPos;
        /** Last queried player position in milliseconds. */
        private int lastPosition;
        /** Value of {@link #beatIndex} on the previous frame. */
        private int lastProgress;
        /** Playback position in milliseconds advanced by frame time, or null when not playing. */
        private Double playPosition;

        /**
         * Creates a new tile for the given song.
         *
         * @param index     creation index
         * @param songIndex the song this tile represents
         * @param tileSize  the side length for layout
         */
        public Tile(int index, int songIndex, float tileSize) {
            this.index = index;
            this.songIndex = songIndex;
            // Sprite sheet is organized in rows of 3, rows wrap at 4
            this.spriteRow = (songIndex / 3) % 4;
            this.spriteCol = (songIndex % 3);
            this.tileSize = tileSize;

            // No touch interaction initially
            pointerId = -1;
            pressed = false;
            matched = false;
            state = TileState.NORMAL;

            // The gap between top and bottom faces in a playing tile
            gap = 0.09f * tileSize;

            // Default tap action: select this tile
            onTap = new GameRunnable() {
                @Override
                public void run() {
                    selectTile(Tile.this);
                }
            };
        }

        /**
         * Sets the tile's screen position and builds all geometry paths.
         * Must be called once during {@link GameMechanics#layoutTiles()}.
         *
         * @param x the center X coordinate
         * @param y the center Y coordinate
         */
        public void setPosition(float x, float y) {
            center = new Point(x, y);

            // Touch detection bounds (slightly larger than tile)
            bounds = Rectangle.fromCorners(
                    center.x - tileSize * 1.2f / 2.0f, center.y - tileSize * 1.2f / 2.0f,
                    center.x + tileSize * 1.2f / 2.0f, center.y + tileSize * 1.2f / 2.0f
            );

            // Build the paths: normal, top-face, bottom-face, glow
            normalPath = GameMechanics.createTilePath(center.x, center.y, tileSize * 0.5f);
            // Top face moves up 0.66 gap and bottom face down 0.33 gap, so the two faces are about
            // one gap apart. Example: tileSize 100 gives gap 9, top face at -5.9 and bottom at
            // +3.0.
            playingTopPath = GameMechanics.createTilePath(center.x, center.y - gap * 0.66f, tileSize * 0.5f);
            playingBottomPath = GameMechanics.createTilePath(center.x, center.y + gap * 0.33f, tileSize * 0.5f);
            // The glow path is 10% larger and drawn with a blurred stroke when pressed.
            glowPath = GameMechanics.createTilePath(center.x, center.y, tileSize * 0.5f * 1.1f);
        }

        /**
         * Resets this tile to its normal non-pressed state.
         */
        public void reset() {
            pressed = false;
            state = TileState.NORMAL;
        }

        /**
         * Renders this tile.
         *
         * @param canvas the Canvas to draw onto
         * @param dt     elapsed time since the last frame in seconds
         */
        public void draw(Canvas canvas, double dt) {
            // Draw glow stroke around the tile if pressed
            if (pressed)
                canvas.drawPath(glowPath, tileStrokePaint);

            // Vertical offset of the top face (lifted while queued or playing)
            float ofs;

            // --- Background face ---
            if (matched) {
                // Matched tiles show the dim color
                tileFillPaint.setColor(matchedColor);
                // tilePaint is shared by all tiles, so every tile sets its alpha here. Otherwise a
                // matched tile's 0x44 would carry over to the next tile drawn.
                GameMechanics.this.tilePaint.setAlpha(0x44);
            } else {
                // tileFillPaint is also shared, and a matched tile just set it to the dim color.
                tileFillPaint.setColor(currentColor);
                GameMechanics.this.tilePaint.setAlpha(255);
            }

            // Select overlay sprite (large or small tile variant)
            Bitmap[] overlays;
            if (useLargeTiles)
                overlays = res.tileOverlaysLarge;
            else
                overlays = res.tileOverlays;

            // A queued tile is drawn lifted like a playing one; the play glow below marks it as
            // queued.
            if (state == TileState.QUEUED || state == TileState.PLAYING) {
                // Lifted tile: the top face is raised, the bottom face shows below it
                ofs = 0.66f * -gap;

                canvas.drawPath(playingBottomPath, tileFillPaint);
                Bitmap t;
                if (useLargeTiles)
                    t = res.tileLiftedUpLarge;
                else
                    t = res.tileLiftedUp;
                // The lifted-tile bitmap hangs from the center of the bottom face: its top edge
                // sits at center.y + 0.33 gap.
                CanvasUtils.drawBitmapCentered(canvas, t, center.x, center.y + t.getHeight() / 2 + gap * 0.33f, GameMechanics.this.tilePaint);

                // Top face
                canvas.drawPath(playingTopPath, tileFillPaint);
                // The overlay arrays need an entry for every group index of the level.
                CanvasUtils.drawBitmapCentered(canvas, overlays[level.getGroupIndex()], center.x, center.y + ofs, GameMechanics.this.tilePaint);
            } else {
                // Normal tile: flat at rest position
                canvas.drawPath(normalPath, tileFillPaint);
                CanvasUtils.drawBitmapCentered(canvas, overlays[level.getGroupIndex()], center.x, center.y + 0.0f, GameMechanics.this.tilePaint);
                ofs = 0.0f;
            }

            // --- Song cover overlay ---
            Bitmap priBase, secBase;
            if (useLargeTiles) {
                priBase = res.shineRedBlueLarge;
            } else {
                priBase = res.shineRedBlue;
            }
            if (useLargeTiles) {
                secBase = res.shineGreenLarge;
            } else {
                secBase = res.shineGreen;
            }

            // Each sprite sheet holds the song covers in a 3-column grid
            float beatWidth = priBase.getWidth() / 3.0f;

            if (animating) {
                // === Reveal animation ===
                // A sweep line slides from left to right, revealing the song cover behind it.
                float beatXOfs;

                // Easing schedule (progress 0..1):
                //   0.0 - 0.1:  no movement
                //   0.1 - 0.95: accelerate-decelerate across the tile
                //   0.95 - 1.0: fully revealed
                if (animProgress < 0.1) {
                    beatXOfs = 0.0f;
                } else if (animProgress < 0.95) {
                    // Maps progress 0.1..0.95 onto 0..1 of the eased sweep. Example: progress
                    // 0.525 is the midpoint and gives 0.5.
                    beatXOfs = accelerateDecelerateInterpolator.getInterpolation((animProgress - 0.1f) / 0.85f);
                } else {
                    beatXOfs = 1.0f;
                }

                // Fade the sweep line in, hold, then fade it out
                if (animProgress < 0.3f) {
                    glowPaint.setAlpha((int) (256 * accelerateInterpolator.getInterpolation(animProgress / 0.3f)));
                } else if (animProgress < 0.7f) {
                    glowPaint.setAlpha(255);
                } else {
                    glowPaint.setAlpha(255 - (int) (255 * decelerateInterpolator.getInterpolation((animProgress - 0.7f) / 0.3f)));
                }

                // The sweep line X position: starts at the left edge, slides right
                float scissorX = center.x - tileSize * 1.1f / 2.0f + beatXOfs * tileSize * 1.1f;
                // Width of the cover left of the sweep line, from the cover's left edge, clamped
                // to 0..beatWidth. Example: beatWidth 90 with the line at the tile center reveals
                // 45 px.
                float scissorWidth = scissorX - center.x + beatWidth / 2.0f;
                if (scissorWidth < 0) scissorWidth = 0;
                if (scissorWidth > beatWidth) scissorWidth = beatWidth;

                // Accent-tinted song cover up to the sweep line
                CanvasUtils.drawBitmapRegion(canvas, priBase,
                        (int) (center.x - beatWidth / 2.0f),
                        (int) (center.y - beatWidth / 2.0f + ofs),
                        (int) (spriteCol * beatWidth),
                        (int) (spriteRow * beatWidth),
                        (int) scissorWidth, (int) (beatWidth), tileMaskPaint);

                // White-tinted part of the song cover (same region)
                CanvasUtils.drawBitmapRegion(canvas, secBase,
                        (int) (center.x - beatWidth / 2.0f),
                        (int) (center.y - beatWidth / 2.0f + ofs),
                        (int) (spriteCol * beatWidth),
                        (int) (spriteRow * beatWidth),
                        (int) (scissorWidth), (int) (beatWidth), whiteTintPaint);

                // Draw the sweep line sprite at the reveal edge
                Bitmap sls;
                if (useLargeTiles)
                    sls = res.sweepLineLarge;
                else
                    sls = res.sweepLine;
                // The sprite is shifted left by a fixed fraction of its own width relative to the
                // reveal edge.
                CanvasUtils.drawBitmapCentered(canvas, sls, scissorX - sls.getWidth() * 0.41935f, center.y, glowPaint);

            } else if (matched) {
                // Matched tiles: show song cover permanently
                CanvasUtils.drawBitmapRegion(canvas, priBase,
                        (int) (center.x - beatWidth / 2.0f),
                        (int) (center.y - beatWidth / 2.0f + ofs),
                        (int) (spriteCol * beatWidth),
                        (int) (spriteRow * beatWidth),
                        (int) (beatWidth), (int) (beatWidth), tileMaskPaint);

                // Second layer over the same region, white-tinted through whiteTintPaint.
                CanvasUtils.drawBitmapRegion(canvas, secBase,
                        (int) (center.x - beatWidth / 2.0f),
                        (int) (center.y - beatWidth / 2.0f + ofs),
                        (int) (spriteCol * beatWidth),
                        (int) (spriteRow * beatWidth),
                        (int) (beatWidth), (int) (beatWidth), whiteTintPaint);
            }

            // --- Play button glow (QUEUED state) ---
            if (state == TileState.QUEUED) {
                Bitmap glow;
                if (useLargeTiles)
                    glow = res.playButtonGlowLarge;
                else
                    glow = res.playButtonGlow;
                CanvasUtils.drawBitmapCentered(canvas, glow, center.x, center.y + ofs, null);
            }

            // --- Progress ring (PLAYING state) ---
            if (state == TileState.PLAYING) {
                // The ring is drawn only while the player exists and reports playing; otherwise
                // nothing is drawn and the estimate stays as it is.
                MediaPlayer p = songs[songIndex].song.getPlayer();
                if (p != null && p.isPlaying()) {
                    // Duration of one turn of the progress ring
                    float duration = p.getDuration() / songs[songIndex].difficulty;
                    boolean firstFrame = false;

                    // A null playPosition means playback has just (re)started. It is seeded from
                    // the player once, then advanced by frame time so the ring moves smoothly.
                    if (playPosition == null) {
                        playPosition = (double) p.getCurrentPosition();
                        firstFrame = true;
                        frameCount = 0;
                    } else {
                        playPosition = playPosition + 1000.0 * dt; // scale elapsed to milliseconds

                        frameCount++;
                        final int pp = p.getCurrentPosition();

                        // Playback looped: restart the averaging
                        if (pp < lastPosition)
                            frameCount = 1;

                        // Estimate the position from the smoothed average position per frame
                        expectedBeats = (int) (frameCount * smoothedPos);
                        // smoothedPos is an exponential moving average of the current position
                        // divided by the frame count, weighted 0.7 old and 0.3 new. expectedBeats
                        // above is computed from the previous average, so these two lines must
                        // stay in this order. Example: frameCount 10, pp 5000 and smoothedPos 480
                        // give expectedBeats 4800, then smoothedPos 0.7*480 + 0.3*500 = 486.
                        smoothedPos = smoothedPos * 0.70f + (float) pp / frameCount * 0.30f;
                        lastPosition = pp;
                    }

                    // Counts completed ring turns as an integer. A change in this value is the
                    // beat that starts a queued tile. Example: expectedBeats 4800, smoothedPos
                    // 486, duration 8000 ms and difficulty 2 give (4314 / 8000) * 2 = 1.08, so
                    // beatIndex 1.
                    beatIndex = (int) (Math.max(expectedBeats - smoothedPos, 0.0f) / p.getDuration() * songs[songIndex].difficulty);

                    // On the first frame the previous values are seeded from the current ones, so
                    // starting playback is not mistaken for a new beat.
                    if (firstFrame) {
                        lastProgress = beatIndex;
                        lastExpected = 0;
                    }

                    // Start a queued tile on a new beat (or when the estimate wrapped around)
                    if (startBeatRightAway || beatIndex != lastProgress
                            || songs[songIndex].difficulty == 1.0f && lastExpected > expectedBeats) {
                        // With difficulty 1 there is one ring turn per song, so beatIndex hardly
                        // changes. A drop of expectedBeats after the song loops serves as the beat
                        // instead. With startBeatRightAway this runs every frame while an action
                        // is pending.
                        runPending();
                    }

                    // These must be updated after the beat check above; updating them first would
                    // hide every change.
                    lastProgress = beatIndex;
                    lastExpected = expectedBeats;

                    // Wrap play position around one ring turn
                    playPosition %= duration;

                    // Example: one turn of 4000 ms (an 8000 ms song at difficulty 2) and
                    // playPosition 1000 give progress 0.25.
                    float progress = (float) (playPosition / duration);

                    // Clamp progress to valid range
                    if (progress < 0 || progress > 1)
                        progress = 0;

                    // Draw the progress ring background and the rotated indicator
                    Bitmap pt;
                    if (useLargeTiles)
                        pt = res.progressTrackGlowLarge;
                    else
                        pt = res.progressTrackGlow;
                    CanvasUtils.drawBitmapCentered(canvas, pt, center.x, center.y + ofs, GameMechanics.this.progressPaint);

                    Bitmap pm;
                    if (useLargeTiles)
                        pm = res.progressGlowLarge;
                    else
                        pm = res.progressGlow;
                    // One full turn (2π radians) times progress, shifted by a fixed offset in
                    // radians.
                    CanvasUtils.drawRotatedBitmap(canvas, pm, center.x, center.y + ofs,
                            2 * Math.PI * progress - 2.0420352248333655,
                            GameMechanics.this.progressPaint);
                }
            } else {
                // Reset play position when tile is not playing
                playPosition = null;
            }

            // --- "Find one more" hint ---
            // Shown on the previously played tile when it has the same song as the playing tile
            if (state == TileState.NORMAL && !matched && this == previousPlayingTile && playingTile != null && playingTile.songIndex == songIndex) {
                // The dot marks the last played tile when the tile now playing has the same song
                // and no match has happened yet.
                CanvasUtils.drawBitmapCentered(canvas, useLargeTiles ? res.tileDotGlowLarge : res.tileDotGlow, center.x, center.y + ofs, null);
                // Shown once per song, only with three tiles per song and only until three tiles
                // have ever been matched. lastHintedSong stops it repeating every frame.
                if (firstMatchHint && lastHintedSong != songIndex && level.getTilesPerSong() == 3) {
                    lastHintedSong = songIndex;
                    textSink.show("Find one more!", 3.0);
                }
            }
        }

        /**
         * Handles incoming touch events for this tile.
         * A tap is detected when the pointer that pressed this tile is released within its bounds.
         *
         * @param event the touch event
         * @return true if this tile handled the event
         */
        public boolean onTouch(GRendererView.EventsHandler.TouchEvent event) {
            // Only the pointer that pressed this tile can release it. Lifting outside the bounds
            // cancels the tap.
            if (event.type == GRendererView.EventsHandler.TouchType.UP && event.pointerId == pointerId) {
                // Finger lifted: complete the tap if it is still within the bounds
                if (pressed) {
                    // bounds stays null until setPosition has run, so a tile without a position
                    // never reacts.
                    if (onTap != null && bounds != null && bounds.containsTouch(event))
                        onTap.run();
                }
                pressed = false;
                pointerId = -1;
                return true;
            } else if (event.type == GRendererView.EventsHandler.TouchType.DOWN) {
                // Finger pressed: check if it landed within this tile's bounds
                if (bounds != null && bounds.containsTouch(event)) {
                    pressed = true;
                    pointerId = event.pointerId;
                    return true;
                }
            }
            return false;
        }

        /**
         * Starts the reveal animation on this tile.
         *
         * @param animationManager the manager that will drive the animation
         * @param onComplete       optional callback invoked when the animation finishes
         */
        public void animateIn(AnimationManager animationManager, final GameRunnable onComplete) {
            final float duration = 1.5f;
            animationManager.add(new AnimationManager.Animation() {
                private float remaining = duration;

                @Override
                public void update(double dt, Canvas c) {
                    // Set on every update, so the tile is drawn as not animating until the first
                    // update runs.
                    animating = true;

                    remaining -= dt;
                    // Example: 0.75 s into the 1.5 s reveal, animProgress is 0.5.
                    animProgress = 1 - (remaining) / duration;

                    // Mark animation as no longer running when done
                    if (isFinished()) {
                        // remaining usually goes slightly below zero, so progress is pinned to
                        // exactly 1 at the end.
                        animating = false;
                        animProgress = 1;
                    }
                }

                @Override
                public boolean isFinished() {
                    return remaining <= 0;
                }

                @Override
                public GameRunnable getCompletionAction() {
                    return onComplete;
                }
            });
        }
    }

    // =========================================================================
    // Color palettes
    // =========================================================================

    /**
     * Color palettes. The tile color is derived from index 4 of a row.
     */
    public final static int[][] PALETTES = {
            { 16764370, 15702682, 15037299, 15684432, 16007990, 15022389, 13840175, 12986408, 12000284, },
            { 14794471, 13538264, 12216520, 11225020, 10233776, 9315498, 8069026, 6953882, 4854924, },
            { 13747433, 11771355, 9795021, 8280002, 6765239, 6174129, 5320104, 4532128, 3218322, },
            { 12962537, 10463450, 7964363, 6056896, 4149685, 3754411, 3162015, 2635155, 1713022, },
            { 12312315, 9489145, 6600182, 4367861, 2201331, 2001125, 1668818, 1402304, 870305, },
            { 11725810, 8445674, 5099745, 2541274, 48340, 44225, 38823, 33679, 24676, },
            { 11722715, 8440772, 5093036, 2533018, 38536, 35195, 31083, 26972, 19776, },
            { 13166281, 10868391, 8505220, 6732650, 5025616, 4431943, 3706428, 3046706, 1793568, },
            { 14478792, 12968357, 11457921, 10275941, 9159498, 8172354, 6856504, 5606191, 3369246, },
            { 16775620, 16774557, 16773494, 16772696, 16771899, 16635957, 16498733, 16361509, 16088855, },
            { 16772275, 16769154, 16766287, 16763432, 16761095, 16757504, 16752640, 16748288, 16740096, },
            { 16769202, 16764032, 16758605, 16754470, 16750592, 16485376, 16088064, 15690752, 15094016, },
            { 16764092, 16755601, 16747109, 16740419, 16733986, 16011550, 15092249, 14172949, 12531212, },
            };

    /** Number of available palettes. */
    public final static int PALETTE_COUNT = PALETTES.length;

    // =========================================================================
    // Reusable objects to avoid per-frame allocations
    // =========================================================================

    private float[] hsvBuffer = new float[3];

    // Cached canvas (reused across frames instead of allocating each time)
    private Canvas frameCanvas;

    // Cached snapshot of the last gameplay frame for the result screen
    private CanvasUtils.CanvasSnapshot snapshot;

    // Animation time since result started
    private double fadeTime;

    // =========================================================================
    // Fields (initialized in init(), used throughout lifecycle)
    // =========================================================================

    // --- Reference data ---

    /** The level currently being played. */
    private LevelGroup.Level level;
    /** Song entries of the level, indexed by song. */
    private LevelGroup.SongEntry[] songs;
    /** All tile instances in shuffled layout order. */
    private Tile[] tiles;
    /** Pre-loaded game graphics resources (tiles, stars, progress bar, etc.). */
    private GameResources res;
    /** Listener passed in on initialization. */
    private GameMechanicsListener listener;

    // --- Scaling ---

    /** Resolution-based scale factor. */
    private float scaleFactor;

    // --- Touch state ---

    /** Pointer ID of the currently active touch (-1 = none). */
    private int activePointer;

    // --- Managers for animations, timing, and text ---

    private AnimationManager animations;
    private Scheduler scheduler;
    private TextSinkAnimation textSink;
    private TextFloatAnimation textFloat;

    // --- Lifecycle flags ---

    /** When true, all input is disabled (level complete or failed). */
    private volatile boolean inputLocked;
    /** When true, the result animation has finished. */
    private volatile boolean transitionDone;
    /** Whether the result overlay is currently being shown. */
    private boolean showingResult;
    /** Whether the result screen has been initialized (snapshot captured, animations scheduled). */
    private boolean resultStarted;

    // --- Per-level rendering state ---

    /** Global color used as the tile fill. */
    private int currentColor;
    /** Saturated variant of the current color, used to tint the song covers. */
    private int accentColor;
    /** Dark variant of the current color, used for matched tiles. */
    private int matchedColor;
    /** Index into {@link #PALETTES} representing the current palette. */
    private int paletteIndex;
    /** Palette chosen in the preferences, or -1 for a random choice. */
    private int forcedPalette;
    /** Whether a queued tile starts right away instead of waiting for the next beat. */
    private boolean startBeatRightAway;
    /** Whether the equalizer area is shown. */
    private boolean showEqualizer;
    /** Whether the equalizer is active (permission granted and visualizer created). */
    private boolean equalizerEnabled;
    /** Use large or small tiles. */
    private boolean useLargeTiles;
    /** Bounds for the equalizer display region */
    private Rectangle equalizerBounds;
    /** Action to run on the next beat (starts a queued tile). */
    private GameRunnable pendingAction;
    /** Center of the tile area below the separator. */
    private Point trackCenter;
    private float tileSize;
    private float groupGap;
    private float tileGap;
    /** The tile tapped last. */
    private Tile selectedTile;

    // --- Playback tracking ---

    /** Index of the currently playing song (-1 = none). */
    private int playingSongIndex;
    /** The tile currently in PLAYING state (or null). */
    private Tile playingTile;
    /** The previously played tile. */
    private Tile previousPlayingTile;
    /** Volume applied to all songs. */
    private float volume;

    // --- Scoring ---

    /** Total moves made so far. */
    private int movesUsed;
    /** True while a match animation is in progress. */
    private boolean matchHappened;

    // --- Level info ---

    /** Cached level title string. */
    private String levelTitle;

    // --- Stats display ---
    /** Number of songs in the level, followed by a space. */
    private String beatsCountText;
    /** Label following the song count. */
    private String beatsLabel;
    /** Number of tiles per song, surrounded by spaces. */
    private String timesCountText;
    /** Label following the tiles per song count. */
    private String timesLabel;

    /** Cached widths of the stat text segments for centering. */
    private float[] statWidths;
    /** Total width of the stats row for centering. */
    private float statsWidth;

    // --- Timing ---

    /** Elapsed game time in seconds, used for the blinking circle. */
    private double elapsedTime;

    // --- Hint system (match streak tracking) ---

    /** Whether three tiles have never been matched yet (the "Find one more!" hint is still shown). */
    private boolean firstMatchHint;
    /** Song index that was last hinted (to avoid repeating the same hint). */
    private int lastHintedSong;
    /** Song index that was last matched. */
    private int lastMatchedSong;
    /** Current consecutive match streak. */
    private int matchStreak;
    /** Best match streak achieved this level. */
    private int bestMatchStreak;

    // =========================================================================
    // Initialization
    // =========================================================================

    /**
     * Initializes the game mechanics for the given level.
     * Sets up all visual elements, tile layout and color palette.
     *
     * @param listener the listener for game events
     * @param level    the level to play
     */
    public synchronized void init(GameMechanicsListener listener, LevelGroup.Level level) {
        this.listener = listener;

        inputLocked = false;
        transitionDone = false;
        resultStarted = false;
        showingResult = false;

        res = GameResources.getInstance();
        scaleFactor = res.scale;
        elapsedTime = 0;
        scheduler = new Scheduler();
        animations = new AnimationManager();
        textFloat = new TextFloatAnimation(animations);
        activePointer = -1;

        overshootInterpolator = new OvershootInterpolator(1f);
        accelerateInterpolator = new AccelerateInterpolator(1f);
        decelerateInterpolator = new DecelerateInterpolator(1f);
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        // Load user preferences
        startBeatRightAway = AppState.getInstance().getBoolean("prefStartBeatRightAway", false);
        showEqualizer = AppState.getInstance().getBoolean("prefShowEqualizer", true);
        forcedPalette = AppState.getInstance().getInt("prefPlayColor", -1);

        // --- Create moves/stats paints (scaled for current resolution) ---
        movesPaint = BitmapTools.createPaintScaled(22, scaleFactor, Paint.Align.CENTER, 0xdeffffff, res.fontSans);
        movesPaintDim = BitmapTools.createPaintScaled(22, scaleFactor, Paint.Align.CENTER, 0xa8808080, res.fontSans);
        movesPaintOffset = BitmapTools.getCenteringOffset(movesPaint);

        titleColorBase = 0xdeffffff;
        titlePaint = BitmapTools.createPaintScaled(32, scaleFactor, Paint.Align.CENTER, titleColorBase, res.fontSans);
        titleGlowPaint = new Paint(titlePaint);
        titleGlowPaint.setMaskFilter(new BlurMaskFilter(3 * scaleFactor, BlurMaskFilter.Blur.OUTER));
        titleOffset = BitmapTools.getCenteringOffset(titlePaint);

        smallPaint = BitmapTools.createPaintScaled(11, scaleFactor, Paint.Align.CENTER, 0xdeffffff, res.fontSans);
        smallOffset = BitmapTools.getCenteringOffset(smallPaint);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smallPaint.setLetterSpacing(0.1f);
        }

        // Position the moves bar, title, stats row and separator
        float starToMovesMargin = 20 * scaleFactor;
        movesCenter = new Point(ScreenTools.screenWidth / 2 - starToMovesMargin * 0.4f, 30 * scaleFactor);
        movesLabelPos = new Point(starToMovesMargin * 0.6f + (ScreenTools.screenWidth / 2 + res.movesProgressFull.getWidth() / 2), 30 * scaleFactor - movesPaint.getTextSize() * 0.2f);
        titlePos = new Point(ScreenTools.screenWidth / 2, 70 * scaleFactor);
        statsPos = new Point(ScreenTools.screenWidth * 0.63f, titlePos.y + titlePaint.getTextSize() * 0.9f);
        separatorY = ScreenTools.screenHeight * 0.45f;

        // Cancel any pending action from a previous level
        pendingAction = null;

        volume = 1;

        this.level = level;

        songs = level.getSongs();

        // Release the visualizer of a previous level
        if (visualizer != null) {
            visualizer.release();
        }
        equalizerBounds = Rectangle.fromCorners(
            (int) (ScreenTools.screenWidth * 0.0f), (int) (statsPos.y + movesPaint.getTextSize() * 0.8f),
            (int) (ScreenTools.screenWidth * 1.0f), (int) (separatorY - movesPaint.getTextSize() * 0.5f)
        );
        equalizerEnabled = false;
        if (showEqualizer) {
            // The visualizer is created even without the permission. startVisualizer sets the flag
            // back to false if creation throws.
            equalizerEnabled = GActivity.getInstance().hasPermission(Manifest.permission.RECORD_AUDIO);
            startVisualizer();
        } else
            visualizer = null;

        // --- Set up text notifications shown above the separator ---
        Paint sinkPaint = BitmapTools.createPaintScaled(20, scaleFactor, Paint.Align.CENTER, 0xdeffffff, res.fontSans);
        textSink = new TextSinkAnimation(animations, sinkPaint, new Point(ScreenTools.screenWidth / 2, separatorY - sinkPaint.getTextSize() * 0.7f), 20 * scaleFactor);

        // --- Calculate tile track center (area between separator and ad banner) ---
        trackCenter = new Point(ScreenTools.screenWidth * 0.50f, (separatorY + ScreenTools.screenHeight - ScreenTools.getAdBannerHeight()) / 2.0f);

        // --- Determine tile size ---
        int[] rowTiles = level.getRowTiles();
        int maxRowTiles = 0;
        for (int q = 0; q < rowTiles.length; q++) {
            if (maxRowTiles < rowTiles[q])
                maxRowTiles = rowTiles[q];
        }

        // Use large tiles when there are few rows and few tiles per row
        useLargeTiles = (rowTiles.length <= 4 && maxRowTiles <= 4);

        tileSize = useLargeTiles ? res.tileSizeLarge : res.tileSize;
        groupGap = tileSize * 0.40f;
        // Neighbor centers are 1.333 tile sizes apart, and rows 1.4 apart. The touch bounds of 1.2
        // tile sizes therefore never overlap, so a DOWN presses at most one tile.
        tileGap = tileSize * 0.33333f;
        selectedTile = null;
        playingSongIndex = -1;
        playingTile = null;
        matchHappened = false;
        movesUsed = 0;
        previousPlayingTile = null;

        // --- Apply initial palette ---
        paletteIndex = 3;
        // paletteIndex 3 is a starting point, so the first palette is 4 or 5 unless one is forced.
        // This must run before the paints below take currentColor.
        pickPalette(false);

        // --- Set up tile rendering paints ---
        tileFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tileFillPaint.setColor(currentColor);
        tileStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tileStrokePaint.setColor(currentColor);
        tileStrokePaint.setAlpha(77);
        tileStrokePaint.setStyle(Paint.Style.STROKE);
        tileStrokePaint.setStrokeWidth(tileSize * 0.20f);
        tileStrokePaint.setMaskFilter(new BlurMaskFilter(tileSize * 0.15f, BlurMaskFilter.Blur.NORMAL));
        glowPaint = new Paint();
        tilePaint = new Paint();

        // Paint tinting the secondary song cover layer white
        whiteTintPaint = new Paint();
        whiteTintPaint.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));

        // Paint tinting the primary song cover layer with the accent color (set per frame)
        tileMaskPaint = new Paint();

        // Level title text
        levelTitle = LevelData.groupNames[level.getGroupIndex()] + " - " + (level.getLevelNumber() + 1);

        // Build stat strings for cheap draw loop access
        beatsCountText = level.getSongCount() + " ";
        beatsLabel = "beats x";
        timesCountText = " " + level.getTilesPerSong() + " ";
        timesLabel = "times";

        // The order must match the four drawText calls in draw(), which add these widths up to
        // find each segment.
        statWidths = new float[] {
                movesPaint.measureText(beatsCountText),
                smallPaint.measureText(beatsLabel),
                movesPaint.measureText(timesCountText),
                smallPaint.measureText(timesLabel)
        };
        statsWidth = statWidths[0] + statWidths[1] + statWidths[2] + statWidths[3];

        // Thin separator lines
        separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        separatorPaint.setColor(0x4dffffff);
        separatorPaint.setStrokeWidth(0.7f * scaleFactor);

        // The hint stays on until three tiles have been matched once; that is remembered across
        // levels.
        firstMatchHint = !AppState.getInstance().getBoolean("prefEverMatchedThreeTiles", false);
        lastHintedSong = -1;
        lastMatchedSong = -1;
        matchStreak = 0;
        bestMatchStreak = 0;

        // Create and position the tiles
        layoutTiles();
    }

    private AudioVisualizer visualizer;

    /**
     * Creates the equalizer visualizer; disables the equalizer if that fails.
     */
    private void startVisualizer() {
        try {
            visualizer = new AudioVisualizer(equalizerBounds);
            visualizer.setRenderer(new AudioVisualizer.SpectrumRenderer(16, equalizerBounds));
        } catch (Exception x) {
            equalizerEnabled = false;
        }
    }

    /**
     * Creates the tiles, shuffles them and positions them in centered rows,
     * one row per entry of the level's per-song scores.
     */
    private void layoutTiles() {
        // The row loop below positions one tile per entry across all rows, and that total must
        // equal this count. Fewer leave tiles without geometry or bounds; more index past the
        // array.
        tiles = new Tile[level.getTilesPerSong() * level.getSongCount()];
        int c = 0;
        for (int s = 0; s < level.getSongCount(); s++) {
            for (int i = 0; i < level.getTilesPerSong(); i++) {
                final Tile tile = new Tile(c, s, tileSize);
                // Before the shuffle, the tiles of each song sit next to each other, and index
                // matches the array slot.
                tiles[s * level.getTilesPerSong() + i] = tile;
                c++;
            }
        }

        // Randomize tile order so each playthrough is different
        List<Tile> tilesList = Arrays.asList(tiles);
        // Arrays.asList is backed by the array, so the shuffle reorders tiles in place. toArray
        // returns that same array because it fits.
        Collections.shuffle(tilesList);
        tiles = tilesList.toArray(tiles);

        int[] rowTiles = level.getRowTiles();
        int rowCount = rowTiles.length;

        // Example: 3 rows, tileSize 100 and groupGap 40 give a height of 380, so the first row
        // starts 190 above the track center.
        float totalRowsHeight = rowCount * tileSize + (rowCount - 1) * groupGap;
        float rowStart = trackCenter.y - totalRowsHeight / 2.0f;

        c = 0;
        for (int s = 0; s < rowCount; s++) {
            float rowY = s * (tileSize + groupGap) + rowStart + tileSize / 2.0f;
            // Total width of this row's tiles and gaps
            float rowWidth = rowTiles[s] * tileSize + (rowTiles[s] - 1) * tileGap;
            // Start X so the row is centered within the track
            float startX = trackCenter.x - rowWidth / 2.0f;

            for (int j = 0; j < rowTiles[s]; j++, c++) {
                // Center of tile j; consecutive tiles are tileSize + tileGap apart.
                float x = tileSize / 2.0f + (j * (tileSize + tileGap) + startX);
                tiles[c].setPosition(x, rowY);
            }
        }
    }

    /**
     * Picks the next palette and sets the tile color from it.
     *
     * @param animate whether to blend from the old color to the new one
     */
    private void pickPalette(boolean animate) {
        final int fromColor = currentColor;
        // Steps 1 or 2 palettes ahead and wraps at PALETTE_COUNT, so the same palette never comes
        // twice in a row unless it is forced. Example: index 12 plus 2 wraps to 1.
        int index = ((int) (Math.random() * 2.0) + 1 + paletteIndex) % PALETTE_COUNT;
        // A forced palette must be in 0..PALETTE_COUNT-1. It always skips the blend, since the
        // color does not change.
        if (forcedPalette != -1) {
            index = forcedPalette;
            animate = false;
        }
        // Only the hue of column 4 is kept. Saturation and value are fixed, so every palette gives
        // the same brightness.
        Color.colorToHSV(PALETTES[index][4], hsvBuffer);
        hsvBuffer[1] = 0.8f;
        hsvBuffer[2] = 0.7f;
        final int toColor = Color.HSVToColor(hsvBuffer);
        paletteIndex = index;
        if (animate) {
            animations.add(new AnimationManager.Animation() {
                private final float duration;
                private float remaining;
                private final int fromRed;
                private final int fromGreen;
                private final int fromBlue;
                private final int toRed;
                private final int toGreen;
                private final int toBlue;

                {
                    duration = 0.5f;
                    remaining = 0.5f;
                    fromRed = fromColor / 65536;
                    fromGreen = fromColor / 256 % 256;
                    fromBlue = fromColor % 256;
                    toRed = toColor / 65536;
                    toGreen = toColor / 256 % 256;
                    toBlue = toColor % 256;
                }

                @Override
                public void update(double dt, Canvas canvas) {
                    remaining = (float) (remaining - dt);
                    float progress = 1.0f - remaining / duration;
                    if (isFinished()) {
                        // The last frame sets the exact target color, so rounding in the blend
                        // does not stay behind.
                        currentColor = toColor;
                    } else {
                        int redGreen = (int) (fromRed * (1.0f - progress) + toRed * progress) * 65536
                                + (int) (fromGreen * (1.0f - progress) + toGreen * progress) * 256;
                        float blueFrom = fromBlue * (1.0f - progress);
                        currentColor = (int) (progress * toBlue + blueFrom) + redGreen;
                    }
                    // Runs every frame of the blend, so the matched and accent colors follow the
                    // fill color.
                    updateColors();
                }

                @Override
                public boolean isFinished() {
                    return remaining <= 0.0f;
                }

                @Override
                public GameRunnable getCompletionAction() {
                    return null;
                }
            });
        } else {
            currentColor = toColor;
            updateColors();
        }
    }

    /**
     * Derives the matched and accent colors from the current color.
     */
    private void updateColors() {
        // All three colors share one hue. Matched is dark and muted (0.4 / 0.2); the accent is
        // fully saturated (1.0 / 0.8).
        Color.colorToHSV(currentColor, hsvBuffer);
        hsvBuffer[1] = 0.4f;
        hsvBuffer[2] = 0.2f;
        matchedColor = Color.HSVToColor(hsvBuffer);
        hsvBuffer[1] = 1.0f;
        hsvBuffer[2] = 0.8f;
        accentColor = Color.HSVToColor(hsvBuffer);
    }

    // =========================================================================
    // Interpolators and paints (initialized in init())
    // =========================================================================

    /** Overshoot interpolator. */
    private Interpolator overshootInterpolator;
    /** Accelerating interpolator used to fade in the sweep line. */
    private Interpolator accelerateInterpolator;
    /** Decelerating interpolator used to fade out the sweep line. */
    private Interpolator decelerateInterpolator;
    /** Accelerate-decelerate interpolator used for the sweep line movement. */
    private Interpolator accelerateDecelerateInterpolator;
    /** Paint for the numbers in the stats row and the remaining moves. */
    private Paint movesPaint;
    /** Paint for the blinking circle in the stats row. */
    private Paint movesPaintDim;
    /** Vertical offset for centering the moves font text. */
    private float movesPaintOffset;
    /** Paint for the level title text. */
    private Paint titlePaint;
    /** Base color for the title paint. */
    private int titleColorBase;
    private Paint titleGlowPaint;
    /** Vertical offset for centering the title font text. */
    private float titleOffset;
    /** Paint for the small labels. */
    private Paint smallPaint;
    /** Vertical offset for centering the small font text. */
    private float smallOffset;
    /** Paint for tile fill (current palette color). */
    private Paint tileFillPaint;
    /** Paint for tile stroke (semi-transparent, used for the glow when pressed). */
    private Paint tileStrokePaint;
    /** Paint for the sweep line of the reveal animation. */
    private Paint glowPaint;

    /** Center of the moves progress bar. */
    private Point movesCenter;
    /** Position of the remaining moves text. */
    private Point movesLabelPos;
    /** Position of the level title text. */
    private Point titlePos;
    /** Position of the stats row. */
    private Point statsPos;
    /** Y coordinate of the horizontal separator above the tile area */
    private float separatorY;
    /** Paint for the horizontal separator lines. */
    private Paint separatorPaint;

    /** Paint for the progress ring. */
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Returns true if the level has finished and its result animation is done.
     *
     * @return true if this GameMechanics finished, false otherwise.
     */
    public boolean isFinished() {
        // A level finished through tryComplete sets both flags at once; otherwise transitionDone
        // comes from the result animations.
        return inputLocked && transitionDone;
    }

    /**
     * Returns true while the level finish sequence runs: from the end of the level until its
     * result animation is done.
     *
     * @return true if the level is finishing, false otherwise.
     */
    public boolean isBusy() {
        return inputLocked && !transitionDone;
    }

    // =========================================================================
    // Touch handling
    // =========================================================================

    /**
     * Handles all touch input for the current frame.
     * Only the pointer that went down first is followed until it is released.
     * If the equalizer region is touched and RECORD_AUDIO isn't granted, requests it.
     * All tiles receive the followed events.
     *
     * @param dt      time elapsed since last frame
     * @param touches collection of input events
     */
    public synchronized void handleTouches(double dt, ArrayList<GRendererView.EventsHandler.TouchEvent> touches) {
        // No input after the level is locked
        if (inputLocked)
            return;

        // Nothing to do while no input happened
        if (touches.isEmpty())
            return;

        for (GRendererView.EventsHandler.TouchEvent event : touches) {
            // Ignore other pointers, and anything but a DOWN while no pointer is followed
            if (activePointer != -1 && activePointer != event.pointerId || activePointer == -1 && event.type != GRendererView.EventsHandler.TouchType.DOWN)
                continue;
            else
                activePointer = event.pointerId;

            // The permission request happens only on a DOWN inside the equalizer region while the
            // equalizer is off. The callbacks run later, outside this loop.
            if (showEqualizer && !equalizerEnabled) {
                // Ask for the permission if the equalizer bounds were tapped
                if (event.type == GRendererView.EventsHandler.TouchType.DOWN && equalizerBounds.containsTouch(event)) {
                    GActivity.getInstance().requestPermission(Manifest.permission.RECORD_AUDIO, new GameRunnable() {
                        @Override
                        public void run() {
                            textSink.show("Equalizer enabled.");
                            equalizerEnabled = true;
                            startVisualizer();
                            try {
                                if (playingTile != null)
                                    visualizer.attach(songs[playingTile.songIndex].song.getPlayer());
                            } catch (Exception x) {
                                AnalyticsTools.reportException(GActivity.getInstance().getActivity(), x, true);
                            }
                        }
                    }, new GameRunnable() {

                        @Override
                        public void run() {
                            textSink.show("Equalizer can't be shown.", 3.0);
                        }
                    }, null);

                }
            }

            // Let all tiles handle their hit-testing
            for (int i = 0; i < tiles.length; i++) {
                // Every tile sees every followed event and does its own hit test.
                tiles[i].onTouch(event);
            }

            // Clear the pointer when it's released
            if (event.type == GRendererView.EventsHandler.TouchType.UP) {
                // After the UP, the next DOWN from any pointer is followed.
                activePointer = -1;
            }
        }
    }

    // =========================================================================
    // Reset
    // =========================================================================

    /**
     * Resets the tile states and the selection. Matches, moves and layout stay unchanged.
     */
    public void reset() {
        // Songs keep playing; matched flags, moves and tile positions stay unchanged.
        for (int i = 0; i < tiles.length; i++) {
            tiles[i].reset();
        }
        selectedTile = null;
        playingSongIndex = -1;
        playingTile = null;
        previousPlayingTile = null;
        matchHappened = false;
        pendingAction = null;
    }

    // =========================================================================
    // Draw
    // =========================================================================

    /**
     * Renders the current frame: the gameplay screen, or the result screen once
     * the level has finished.
     *
     * @param dt     time elapsed since the last frame in seconds
     * @param canvas the bitmap to draw into
     */
    public synchronized void draw(double dt, Bitmap canvas) {
        // Created once, on the first call. Later calls must pass the same bitmap, because
        // frameCanvas keeps drawing into the first one. drawResult also relies on this.
        if (frameCanvas == null)
            frameCanvas = new Canvas(canvas);
        elapsedTime += dt;

        if (showingResult) {
            // === Result screen ===
            drawResult(dt, canvas);
        } else {
            // === Normal gameplay screen ===

            CanvasUtils.drawBitmapCentered(frameCanvas, res.mainBackground, ScreenTools.screenWidth / 2, ScreenTools.screenHeight / 2, null);
            // The scheduler is advanced before the animations, so an animation added by a task is
            // already updated in this frame. Animations draw here, beneath everything drawn below.
            scheduler.advance(dt);
            animations.update(dt, frameCanvas);

            // Moves progress bar and stars
            drawMoves();

            // Equalizer
            if (showEqualizer) {
                if (equalizerEnabled) {
                    visualizer.draw(frameCanvas, dt, playingTile == null);
                } else {
                    CanvasUtils.drawBitmapCentered(frameCanvas, res.equalizerLocked, ScreenTools.screenWidth / 2, equalizerBounds.getCenterY(), null);
                }
            }

            // Draw the level title
            titleGlowPaint.setColor(currentColor);
            // The title is drawn three times, reusing its paints: the blurred glow and a copy 2 *
            // scaleFactor lower in the palette color, then the base color on top.
            frameCanvas.drawText(levelTitle, titlePos.x, titlePos.y + titleOffset + scaleFactor * 2, titleGlowPaint);
            titlePaint.setColor(currentColor);
            frameCanvas.drawText(levelTitle, titlePos.x, titlePos.y + titleOffset + scaleFactor * 2, titlePaint);
            // titlePaint is reused every frame, so its color is restored after the tinted pass.
            titlePaint.setColor(titleColorBase);
            frameCanvas.drawText(levelTitle, titlePos.x, titlePos.y + titleOffset, titlePaint);

            // Draw the stats row
            float statsStartX = statsPos.x - statsWidth / 2.0f;
            // The circle blinks every 1/3 s and shows in odd intervals, so 7 blinks in 4.66 s,
            // only on the current level.
            if (level.isCurrent() && elapsedTime < 4.66) {
                // Blinking circle behind the tiles per song count
                if (((int) (elapsedTime * 3)) % 2 == 1)
                    frameCanvas.drawCircle(statsStartX + statWidths[0] + statWidths[1] + statWidths[2] / 2.0f, statsPos.y + movesPaintOffset * -0.4f, movesPaintDim.getTextSize() * 0.67f, movesPaintDim);
            }
            // The paints are center-aligned, so each segment is drawn at its own center, in the
            // same order as statWidths.
            frameCanvas.drawText(beatsCountText, statsStartX + statWidths[0] / 2.0f, statsPos.y + smallOffset, movesPaint);
            frameCanvas.drawText(beatsLabel, statsStartX + statWidths[0] + statWidths[1] / 2.0f, statsPos.y + smallOffset, smallPaint);
            frameCanvas.drawText(timesCountText, statsStartX + statWidths[0] + statWidths[1] + statWidths[2] / 2.0f, statsPos.y+ smallOffset, movesPaint);
            frameCanvas.drawText(timesLabel, statsStartX + statWidths[0] + statWidths[1] + statWidths[2] + statWidths[3] / 2.0f, statsPos.y + smallOffset, smallPaint);

            // Draw the horizontal lines to the left and right of the statistics
            float margin = ScreenTools.screenWidth * 0.03f;
            frameCanvas.drawLine(ScreenTools.screenWidth * 0.1f, statsPos.y, statsPos.x - statsWidth / 2.0f - margin, statsPos.y, separatorPaint);
            frameCanvas.drawLine(statsPos.x + statsWidth / 2.0f + margin, statsPos.y, ScreenTools.screenWidth * 0.9f, statsPos.y, separatorPaint);

            // Draw the horizontal separator above the tile area
            frameCanvas.drawLine(ScreenTools.screenWidth * 0.1f, separatorY, ScreenTools.screenWidth* 0.9f, separatorY, separatorPaint);

            // Update per-frame paint colors (palettes might have changed)
            tileFillPaint.setColor(currentColor);
            tileStrokePaint.setColor(currentColor);
            // A new filter is built every frame because accentColor changes during a palette
            // blend.
            tileMaskPaint.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));

            // Draw all tiles
            for (int c = 0; c < tiles.length; c++) {
                tiles[c].draw(frameCanvas, dt);
            }
        }
    }

    /**
     * Draws the moves progress bar, the three stars at their thresholds and
     * the number of remaining moves.
     */
    private void drawMoves() {
        // The first star threshold is the move limit, and the whole bar stands for it.
        final int maxScore = level.getStarThresholds()[0];

        // Width of the frame on each side of the fillable area inside the bar bitmap.
        final int half = (res.movesProgressFull.getWidth() - res.movesProgressFillWidth) / 2;
        // Pixel width of the remaining part of the fill, rounded. Example: fill width 200, limit
        // 20 and 5 moves used give 150.
        final int x = (int) ((res.movesProgressFillWidth * (1 - movesUsed / (float) maxScore)) + 0.5f);
        final int imageX = (int) (movesCenter.x - res.movesProgressFull.getWidth() / 2.0f);
        final int sy = res.movesProgressFull.getHeight();
        final int imageY = (int) (movesCenter.y - sy / 2.0f);

        // Used part of the bar
        if (movesUsed > 0)
            CanvasUtils.drawBitmapRegion(frameCanvas, res.movesProgressEmpty, imageX + half + x, imageY, half + x, 0,
                    res.movesProgressFillWidth + half - x, sy, null);

        // Remaining part of the bar
        if (movesUsed < maxScore)
            CanvasUtils.drawBitmapRegion(frameCanvas, res.movesProgressFull, imageX, imageY, 0, 0, half + x, sy, null);

        // Separator at the boundary
        if (movesUsed > 0 && movesUsed < maxScore)
            CanvasUtils.drawBitmapCentered(frameCanvas, res.movesProgressSeparator, imageX + half + x, movesCenter.y, null);

        boolean allMatched = allTilesMatched();

        Bitmap star3, star2, star1;

        // A star stays glossy while the moves used do not exceed its threshold. It sits along the
        // bar at that threshold's fraction of the limit.
        if (level.getStarThresholds()[2] >= movesUsed)
            star3 = res.starGlossy;
        else
            star3 = res.starGlossyGray;
        float offset = star3.getHeight() * -0.10f;
        CanvasUtils.drawBitmapCentered(frameCanvas, star3, imageX + half + res.movesProgressFillWidth * (1 - level.getStarThresholds()[2]/(float)maxScore), movesCenter.y + offset, null);

        if (level.getStarThresholds()[1] >= movesUsed)
            star2 = res.starGlossy;
        else
            star2 = res.starGlossyGray;
        CanvasUtils.drawBitmapCentered(frameCanvas, star2, imageX + half + res.movesProgressFillWidth * (1 - level.getStarThresholds()[1]/(float)maxScore), movesCenter.y + offset, null);

        // The first star sits at the left end of the fill. It turns gray only when the limit is
        // reached without every tile matched.
        if (maxScore <= movesUsed && !allMatched)
            star1 = res.starGlossyGray;
        else
            star1 = res.starGlossy;
        CanvasUtils.drawBitmapCentered(frameCanvas, star1, imageX + half + res.movesProgressFillWidth * (1 - level.getStarThresholds()[0]/(float)maxScore), offset + movesCenter.y, null);

        frameCanvas.drawText("" + (maxScore - movesUsed), movesLabelPos.x, movesLabelPos.y + movesPaintOffset, movesPaint);
        frameCanvas.drawText("moves", movesLabelPos.x, movesLabelPos.y + movesPaint.getTextSize() * 0.75f + smallOffset, smallPaint);
    }

    /** Paint for the tile overlay bitmaps. */
    private Paint tilePaint;
    /** Paint tinting the secondary song cover layer white. */
    private Paint whiteTintPaint;

    /** Paint tinting the primary song cover layer with the accent color. */
    private Paint tileMaskPaint;

    /** Reused rect for building tile paths. */
    private static RectF tileRect;

    /**
     * Creates a rounded tile path.
     *
     * @param x center X coordinate of cell
     * @param y center Y coordinate of cell
     * @param s half side length
     * @return a rounded path for the tile
     */
    public synchronized static Path createTilePath(float x, float y, float s) {
        if (tileRect == null)
            tileRect = new RectF();

        // Corner radius r is 0.5333 of the half side, and each arc box is a 2r square in one
        // corner, so the straight edges are 2 * (s - r) long. Example: s = 50 gives r ≈ 26.7 and
        // straight edges ≈ 46.7 of the 100 px side.
        float r = 0.53333336f * s;
        float p = s - r;
        float n = s - r * 2.0f;

        // Start on the left edge, then go clockwise around the corners
        Path t = new Path();
        // Starts exactly where the first arc begins (180°), so arcTo adds no connecting line
        // before it. Each later arc begins at the end of a straight edge.
        t.moveTo(x - s, y - p);
        tileRect.set(x - s, y - s, x - n, y - n);
        t.arcTo(tileRect, 180.0f, 90.0f);
        tileRect.set(x + n, y - s, x + s, y - n);
        t.arcTo(tileRect, -90.0f, 90.0f);
        tileRect.set(x + n, y + n, x + s, y + s);
        t.arcTo(tileRect, 0, 90.0f);
        tileRect.set(x - s, y + n, x - n, y + s);
        t.arcTo(tileRect, 90.0f, 90.0f);
        t.close();
        return t;
    }

    // =========================================================================
    // Result screen
    // =========================================================================

    /**
     * Draws the result screen. On the first call, captures the last gameplay frame and
     * schedules the banner and star animations; afterwards restores that frame, darkens it
     * and runs the animations.
     *
     * @param dt     time elapsed since the last frame in seconds
     * @param canvas the bitmap to draw into
     */
    public synchronized void drawResult(double dt, Bitmap canvas) {
        // On entry the bitmap still holds the last gameplay frame, since draw() painted nothing
        // this frame before calling here. That frame becomes the snapshot.
        if (!resultStarted) {
            resultStarted = true;
            fadeTime = 0;

            // Capture the current gameplay screen
            snapshot = new CanvasUtils.CanvasSnapshot();
            snapshot.capture(canvas);

            final boolean success = allTilesMatched();
            final Bitmap banner;
            if (success)
                banner = res.levelClearedBanner;
            else
                banner = res.levelFailedBanner;

            // Animate the banner dropping in
            final int bannerY = (int) (ScreenTools.screenHeight * 0.42f);
            final AnimationManager.Animation bannerAnimation = new AnimationManager.Animation() {
                final float duration = 1.0f;
                float remaining = duration;
                Paint paint;
                final float offsetY = -ScreenTools.screenHeight * 0.12f;
                final OvershootInterpolator overshoot = new OvershootInterpolator(1.25f);
                final AccelerateInterpolator accelerate = new AccelerateInterpolator(1.10f);

                {
                    paint = new Paint();
                }

                @Override
                public void update(double dt, Canvas c) {
                    remaining = (float) (remaining - dt);
                    // The lost case is done once the banner has landed, after 500 ms plus 1 s. The
                    // won case waits for the stars.
                    if (remaining < 0) {
                        remaining = 0;
                        // Lose case: the result is done once the banner has arrived
                        if (!success)
                            transitionDone = true;
                    }
                    float progress = 1 - remaining / duration;
                    // Accelerate, then overshoot: the banner drops from 12% of the screen height
                    // above bannerY, passes it slightly, and settles.
                    float i = overshoot.getInterpolation(accelerate.getInterpolation(progress));
                    paint.setAlpha((int) (progress * 255));
                    CanvasUtils.drawBitmapCentered(c, banner, ScreenTools.screenWidth / 2, (1 - i) * offsetY + bannerY, paint);
                }

                @Override
                public boolean isFinished() {
                    // Never finishes, so the banner is redrawn every frame over the snapshot,
                    // which is restored and darkened every frame.
                    return false;
                }

                @Override
                public GameRunnable getCompletionAction() {
                    return null;
                }
            };
            scheduler.schedule(new Scheduler.Task2() {
                @Override
                public void run() {
                    animations.add(bannerAnimation);
                }
            }, 500L);

            // Win case: star animations
            if (success) {
                int score = level.getStars(movesUsed);

                final Bitmap[] bitmaps = new Bitmap[3];
                for (int i = 0; i < 3; i++)
                    bitmaps[i] = score >= i + 1 ? res.levelClearedStar : res.levelClearedStarGray;
                final Point[] pos = new Point[3];
                float starHeight = res.levelClearedStar.getHeight();
                pos[1] = new Point(ScreenTools.screenWidth / 2, bannerY - 0.8f * starHeight);
                pos[0] = new Point(ScreenTools.screenWidth / 2 - 0.7f * starHeight, bannerY - 0.6f * starHeight);
                pos[2] = new Point(ScreenTools.screenWidth / 2 + 0.7f * starHeight, bannerY - starHeight * 0.6f);

                // Animate each star individually with staggered timing
                for (int i = 0; i < 3; i++) {
                    final int starIndex = i;
                    final AnimationManager.Animation starAnimation = new AnimationManager.Animation() {
                        private final float duration = 0.5f;
                        private float remaining = duration;
                        Paint paint;
                        private final float offsetY = -ScreenTools.screenHeight * 0.06f;
                        private final OvershootInterpolator overshootIn = new OvershootInterpolator(1.25f);
                        private final AccelerateInterpolator accelerateIn = new AccelerateInterpolator(1.1f);

                        {
                            paint = new Paint();
                        }

                        @Override
                        public void update(double dt, Canvas c) {
                            remaining = (float) (remaining - dt);
                            if (remaining < 0) {
                                remaining = 0;
                            }

                            // Signal transition complete after the last star finishes
                            if (starIndex == 2 && remaining <= 0)
                                scheduler.schedule(new Scheduler.Task2() {
                                    @Override
                                    public void run() {
                                        transitionDone = true;
                                    }
                                }, 200L);

                            float progress = 1 - remaining / duration;
                            float interpolation = overshootIn.getInterpolation(accelerateIn.getInterpolation(progress));
                            paint.setAlpha((int) (progress * 255));
                            CanvasUtils.drawBitmapCentered(c, bitmaps[starIndex], pos[starIndex].x, (1 - interpolation) * offsetY + pos[starIndex].y, paint);
                        }

                        @Override
                        public boolean isFinished() {
                            // Like the banner, the star must be redrawn every frame over the
                            // restored snapshot, so it never finishes.
                            return false;
                        }

                        @Override
                        public GameRunnable getCompletionAction() {
                            return null;
                        }
                    };
                    // Stagger each star by 150ms
                    scheduler.schedule(new Scheduler.Task2() {
                        @Override
                        public void run() {
                            animations.add(starAnimation);
                        }
                    }, i * 150 + 1000);
                }
            }
        } else {
            // Restore the captured frame and darken it (up to alpha 181 over ~1 second)
            snapshot.restoreInto(canvas);
            fadeTime += dt;
            // Darkening alpha grows 181 per second and holds at 181 after one second. Example:
            // fadeTime 0.5 s gives alpha 90, drawn as 0x5A000000.
            int alpha = (int) (181.0 * fadeTime);
            if (alpha > 181) alpha = 181;
            new Canvas(canvas).drawColor(alpha << 24);
            // The animations draw after the darkening, so the banner and stars stay fully visible
            // on top.
            scheduler.advance(dt);
            animations.update(dt, frameCanvas);
        }
    }

    /**
     * Returns the stars gained for the moves used.
     *
     * @return number of stars, or 0 if not all tiles are matched
     */
    public int getStars() {
        if (allTilesMatched())
            return level.getStars(movesUsed);
        return 0;
    }

    // =========================================================================
    // Level completion
    // =========================================================================

    /**
     * Completes the level immediately if all tiles are matched and it is not finished yet.
     *
     * @return true if completed, false otherwise
     */
    public synchronized boolean tryComplete() {
        // Sets both flags at once, so isFinished() becomes true without the result screen; the
        // playing song is stopped.
        if (allTilesMatched() && !isFinished()) {
            inputLocked = true;
            transitionDone = true;
            stopPlaying();
            return true;
        }
        return false;
    }

    // =========================================================================
    // Tile playback state machine
    // =========================================================================

    /**
     * Selects a tile and drives the tile state machine:
     * <ul>
     *   <li><b>No selection</b> --- start playing the tile</li>
     *   <li><b>Tapping selected tile</b> --- toggle between NORMAL and PLAYING</li>
     *   <li><b>Tapping different tile</b> --- queue it while a song plays, or play it right away</li>
     * </ul>
     *
     * @param tile the tile that was tapped
     */
    private synchronized void selectTile(Tile tile) {
        if (selectedTile == null) {
            // With no selection the tile always starts playing, whatever its state.
            tile.state = TileState.PLAYING;
            setTilePlaying(tile, true);
        } else if (selectedTile == tile) {
            switch (tile.state) {
                case QUEUED:
                    // Start the queued tile right away
                    if (playingTile != null)
                        playingTile.state = TileState.NORMAL;
                    tile.state = TileState.PLAYING;
                    setTilePlaying(tile, true);
                    break;
                case PLAYING:
                    // Stop the playing tile
                    tile.state = TileState.NORMAL;
                    setTilePlaying(tile, false);
                    break;
                case NORMAL:
                    tile.state = TileState.PLAYING;
                    setTilePlaying(tile, true);
                    break;
                default:
                    break;
            }
        } else {
            switch (tile.state) {
                case PLAYING:
                    // Tapped the playing tile while another one is selected
                    tile.state = TileState.NORMAL;
                    // The queued tile takes over at once. The early return keeps selectedTile on
                    // it rather than on the tapped tile.
                    if (selectedTile.state == TileState.QUEUED) {
                        selectedTile.state = TileState.PLAYING;
                        setTilePlaying(selectedTile, true);

                        // The selection stays unchanged
                        return;
                    } else
                        setTilePlaying(tile, false);
                    break;
                case NORMAL:
                    if (selectedTile.state == TileState.PLAYING) {
                        // Queue the tile until the next beat
                        tile.state = TileState.QUEUED;
                        queueTile(tile);
                    } else if (selectedTile.state == TileState.QUEUED) {
                        // Replace the queued tile
                        selectedTile.state = TileState.NORMAL;
                        tile.state = TileState.QUEUED;
                        queueTile(tile);
                    } else if (selectedTile.state == TileState.NORMAL) {
                        // Nothing playing - play immediately
                        tile.state = TileState.PLAYING;
                        setTilePlaying(tile, true);
                    } else {
                        throw new IllegalStateException();
                    }
                    break;
                default:
                    break;
            }
        }
        selectedTile = tile;
    }

    /**
     * Queues a tile to start playing on the next beat.
     * The action is stored in {@link #pendingAction} and run from {@link Tile#draw}.
     *
     * @param tile the tile to queue
     */
    private synchronized void queueTile(final Tile tile) {
        pendingAction = new GameRunnable() {
            @Override
            public void run() {
                // pendingAction is never cleared after it runs, and runPending fires on every
                // later beat. This state check makes those repeats do nothing once the tile has
                // started or has been replaced as the queued tile.
                if (tile.state == TileState.QUEUED) {
                    tile.state = TileState.PLAYING;
                    // The old tile is set NORMAL before setTilePlaying, which stops the old song
                    // and records it as previousPlayingTile.
                    if (playingTile != null)
                        playingTile.state = TileState.NORMAL;
                    setTilePlaying(tile, true);
                    selectedTile = tile;
                }
            }
        };
    }

    /**
     * Runs the pending action, if any. The action stays set.
     */
    private void runPending() {
        // The action stays set on purpose. Its own state check turns repeated runs into no-ops.
        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    /**
     * Starts or stops the song of a tile.
     * <p>
     * When {@code playing = true}, an unmatched tile is checked for a match and counts
     * as a move; the previously playing song is stopped and the tile's song started
     * (restarted only if it differs from the playing one).
     * When {@code playing = false}, the tile's song is stopped.
     * </p>
     *
     * @param tile    the tile whose song to play/stop
     * @param playing true = play the song, false = stop
     */
    private void setTilePlaying(Tile tile, boolean playing) {
        int songIndex = tile.songIndex;

        if (playing) {
            if (!tile.matched) {
                // checkMatch must run before playingTile and previousPlayingTile are shifted
                // below. It relies on them still holding the tile currently playing and the one
                // before it.
                checkMatch(tile, playingTile, previousPlayingTile);
                // The move is counted after the match check. A move that completes the level has
                // already marked its tiles matched, so the loss test in onMoveMade does not fire
                // for it. Tapping an already matched tile never costs a move.
                onMoveMade();
            }

            // Stop the previously playing song
            if (playingSongIndex != -1) {
                songs[playingSongIndex].song.updatePlayback(true, false, false, volume);
                previousPlayingTile = playingTile;
            }

            if (playingSongIndex == songIndex) {
                // Same song: keep playing
                songs[songIndex].song.updatePlayback(true, true, false, volume);
            } else {
                // Different song: start it and attach the equalizer
                songs[songIndex].song.updatePlayback(true, true, true, volume);
                if (equalizerEnabled){
                    try {
                        // An attach failure is reported, not thrown, so the song still plays
                        // without the equalizer.
                        visualizer.attach(songs[songIndex].song.getPlayer());
                    } catch (Exception x) {
                        AnalyticsTools.reportException(GActivity.getInstance().getActivity(), x, true);
                    }
                }
            }

            // Update tracking state
            playingSongIndex = songIndex;
            previousPlayingTile = playingTile;
            playingTile = tile;
        } else {
            // Stopping: stop the song and clear tracking state
            songs[songIndex].song.updatePlayback(true, false, false, volume);
            // Stopping clears previousPlayingTile, so the next tile cannot form a match with tiles
            // played before the stop.
            playingSongIndex = -1;
            previousPlayingTile = null;

            // Only clear playingTile if it's the one being stopped
            if (tile == playingTile)
                playingTile = null;
        }
    }

    /**
     * Checks whether the last played tiles form a match.
     * <p>
     * With two tiles per song, {@code tile1} and {@code tile2} match if they have the same song.
     * With three tiles per song, {@code tile3} must have that song too.
     * A move between different unmatched songs resets the match streak.
     * </p>
     *
     * @param tile1 the tile that starts playing
     * @param tile2 the currently playing tile
     * @param tile3 the previously playing tile
     */
    private void checkMatch(final Tile tile1, final Tile tile2, final Tile tile3) {
        // The tapped tile and the playing tile must be distinct tiles of the same song. With three
        // tiles per song, the previously playing tile must also have that song and differ from
        // both. Example: playing A1, then A2, then A3 gives tile1 A3, tile2 A2, tile3 A1.
        if (tile1 != null && tile2 != null && tile1 != tile2 && tile1.songIndex == tile2.songIndex) {
            // An incomplete triple returns here without marking anything. Only the streak can be
            // reset.
            if (level.getTilesPerSong() == 3 && (tile3 == null || tile1.songIndex != tile3.songIndex || tile1 == tile3 || tile2 == tile3)) {
                // Only two of three match: compare each with the previous tile
                if (tile1 != null && tile3 != null && lastMatchedSong != tile3.songIndex && tile1.songIndex != lastMatchedSong) {
                    if (tile1.songIndex != tile3.songIndex && !tile1.matched && !tile3.matched)
                        matchStreak = 0;
                }

                if (tile2 != null && tile3 != null && lastMatchedSong != tile3.songIndex && tile2.songIndex != lastMatchedSong) {
                    if (tile2.songIndex != tile3.songIndex && !tile2.matched && !tile3.matched)
                        matchStreak = 0;
                }
                return;
            }

            // Match found
            tile1.matched = true;
            tile2.matched = true;
            lastMatchedSong = tile1.songIndex;

            if (level.getTilesPerSong() == 3) {
                // tile3 is non-null here, because with three tiles per song a null tile3 already
                // returned above.
                tile3.matched = true;

                // Remember that three tiles have been matched once
                if (firstMatchHint) {
                    firstMatchHint = false;
                    AppState.getInstance().put("prefEverMatchedThreeTiles", true);
                }
            }

            // Increments the current streak
            matchStreak++;
            if (matchStreak > bestMatchStreak) {
                bestMatchStreak = matchStreak;
            }

            // Read by finishLevel to choose the longer delay, so the reveal can play out before
            // the result screen appears.
            matchHappened = true;

            // Animate the matched tiles
            tile2.animateIn(animations, null);
            if (level.getTilesPerSong() == 3) {
                tile3.animateIn(animations, null);
            }

            // Evaluated now, after the tiles were marked. The completion callback uses this value
            // instead of checking again later.
            final boolean allMatched = allTilesMatched();

            // Finish the level after the last match animation if everything is matched
            tile1.animateIn(animations, new GameRunnable() {
                @Override
                public void run() {
                    matchHappened = false;
                    if (allMatched) {
                        finishLevel();
                    }
                }
            });
        } else if (tile1 != null && tile2 != null && lastMatchedSong != tile2.songIndex && tile1.songIndex != lastMatchedSong) {
            if (tile1.songIndex != tile2.songIndex && !tile1.matched && !tile2.matched)
                matchStreak = 0;
        }
    }

    /**
     * Returns the best match streak of this level.
     *
     * @return the maximum number of consecutive matches
     */
    public int getBestStreak() {
        return bestMatchStreak;
    }

    /**
     * Called when an unmatched tile starts playing.
     * Increments the move count, switches to the next color palette, and finishes
     * the level when the moves are used up while not all tiles are matched.
     */
    private void onMoveMade() {
        if (inputLocked)
            return;

        movesUsed++;
        pickPalette(true);

        // Lost: moves used up and not all tiles are matched
        if (movesUsed >= level.getStarThresholds()[0] && !allTilesMatched()) {
            finishLevel();
        }
    }

    /**
     * Checks if every tile in the level has been marked as matched.
     *
     * @return true if all tiles are matched, false otherwise
     */
    private boolean allTilesMatched() {
        for (int t = 0; t < tiles.length; t++) {
            if (!tiles[t].matched)
                return false;
        }
        return true;
    }

    /**
     * Disables input and starts the level finish sequence.
     * If a match animation is running, the delay is 2 seconds, otherwise 500 ms.
     */
    private void finishLevel() {
        // Input stops at once; the result screen and the fade-out start together after the delay.
        inputLocked = true;
        int delay;

        // Longer delay so the final match animation can complete
        if (matchHappened)
            delay = 2000;
        else
            delay = 500;

        scheduler.schedule(new Scheduler.Task2() {
            @Override
            public void run() {
                showingResult = true;
            }
        }, delay);
        delayedFinish(delay, null);
    }

    /**
     * After the delay, fades out the currently playing song over 1.5 seconds and then
     * runs {@code onDone}.
     *
     * @param delay  delay in milliseconds before the fade-out starts
     * @param onDone action to run after the fade-out completes, or null
     */
    private void delayedFinish(int delay, final GameRunnable onDone) {
        scheduler.schedule(new Scheduler.Task2() {
            @Override
            public void run() {
                if (playingTile != null) {
                    animations.add(new AnimationManager.Animation() {
                        private final float duration = 1.5f;
                        private float remaining = duration;

                        @Override
                        public void update(double dt, Canvas canvas) {
                            remaining = (float) (remaining - dt);

                            // Volume falls linearly with the remaining time, down to 5%
                            float p = 1 - (1 - remaining / duration);
                            if (p < 0.05)
                                p = 0.05f;
                            songs[playingTile.songIndex].song.updatePlayback(true, true, false, p * volume);
                        }

                        @Override
                        public boolean isFinished() {
                            return remaining <= 0;
                        }

                        @Override
                        public GameRunnable getCompletionAction() {
                            return new GameRunnable() {

                                @Override
                                public void run() {
                                    songs[playingTile.songIndex].song.updatePlayback(true, false, true, volume);
                                    if (onDone != null)
                                        onDone.run();
                                }
                            };
                        }
                    });
                } else if (onDone != null) {
                    onDone.run();
                }
            }
        }, delay);
    }

    /**
     * Stops the song of the currently playing tile.
     */
    public synchronized void stopPlaying() {
        // Only the song is stopped; playingTile and the tile states are kept.
        if (playingTile != null)
            songs[playingTile.songIndex].song.updatePlayback(true, false, false, volume);
    }

    /**
     * Plays the song of the currently playing tile on from where {@link #stopPlaying()} left it,
     * unless the level has already ended.
     */
    public synchronized void resume() {
        if (!inputLocked && playingTile != null)
            songs[playingTile.songIndex].song.updatePlayback(true, true, false, volume);
    }
}
