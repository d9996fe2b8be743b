/*
 * Shows the loading layout and a drawn loading image, loads game resources on a background thread,
 * then switches to the main menu. show() inflates the layout and starts the clock. The first draw
 * paints the background image and clears showing, which lets update run the loading state machine.
 * NOT_STARTED starts the loader thread, FINISHED (set by that thread) schedules the main menu no
 * earlier than minDuration after show, and WAITING makes later updates do nothing. The state and
 * the showing flag are volatile because both the loader thread and the render loop touch them.
 */
package com.torderen.screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.widget.TextView;

import com.torderen.GameContext;
import com.torderen.beatit.R;
import com.torderen.beatit.ScreenFactory;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.CanvasUtils;
import com.torderen.tool.ScreenTools;

public class LoadingScreen extends AbGameScreen {
    private volatile boolean showing;
    private final GameContext game;
    /**
     * Minimum time in milliseconds the loading screen stays up, measured from show(). show() adds
     * 3000 to it when the corner flag view is present.
     */
    private long minDuration = 1500;
    private long startTime;
    private volatile LoadingState loadingState = LoadingState.NOT_STARTED;

    public LoadingScreen(GameContext aGame) {
        game = aGame;
        showing = false;
    }

    private enum LoadingState {NOT_STARTED, STARTED, FINISHED, WAITING}

    @Override
    public synchronized void update(double deltaSec) {
        if (!showing) {
            if (loadingState == LoadingState.NOT_STARTED) {
                startLoading();
            } else if (loadingState == LoadingState.STARTED) {
                // Do nothing but wait until loading finishes
            } else if (loadingState == LoadingState.FINISHED) {
                // Example: loading finishes 400 ms after show with minDuration 1500, so the menu
                // switch is posted 1100 ms later. The posted switch is skipped if the game's
                // screen version changes first.
                long timeShown = System.currentTimeMillis() - startTime;
                if (timeShown < minDuration) {
                    ScreenTools.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            game.setScreen(ScreenFactory.ScreenName.MAIN_MENU);
                        }
                    }, (int) (minDuration - timeShown), true, game);
                } else {
                    game.setScreen(ScreenFactory.ScreenName.MAIN_MENU);
                }
                // Moving to WAITING right away keeps later updates from scheduling the switch
                // again while the delay runs.
                loadingState = LoadingState.WAITING;
            } // else wait
        }
    }

    public static boolean cornerFlagShown = false;

    @Override
    public boolean draw(double deltaSec, Bitmap background) {
        // Paints only once per show. Returning true reports that the background now holds a new
        // image.
        if (showing) {
            drawLoadingBitmap(game.getActivity(), game.getScaleFactor(true), background);
            showing = false;
            return true;
        }
        return false;
    }

    public static void drawLoadingBitmap(Activity activity, float scale, Bitmap background) {
        Canvas canvas = new Canvas(background);
        Bitmap bMapWallpaper = BitmapTools.loadScaledBitmap(activity.getResources(), R.drawable.bg_black_pattern_loading, 1f, ScreenTools.screenHeight, false, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bMapWallpaper, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        CanvasUtils.fillCanvas(canvas, paint);
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.littlebear_loading);
        // The logo is 140 px wide per unit of scale, and its height keeps the aspect ratio. For
        // example, scale 2 and a 200x100 source give 280x140.
        int bitmapResize = (int) (140 * scale);
        Bitmap newBM = Bitmap.createScaledBitmap(bitmap, bitmapResize, bitmap.getHeight() * bitmapResize / bitmap.getWidth(), true);
        // createScaledBitmap can return the same bitmap when no resize is needed, so the source is
        // recycled only when a new one was made.
        if (newBM != bitmap) {
            bitmap.recycle();
        }
        bitmap = newBM;
        CanvasUtils.drawBitmapCentered(canvas, bitmap, ScreenTools.screenWidth / 2f, ScreenTools.screenHeight / 2f, null);
    }

    @Override
    public void show() {
        showing = true;
        ScreenTools.fadeInLayout(game.getActivity(), R.layout.loading);
        if (game.getActivity().findViewById(R.id.corner_flag_cro) != null) {
            cornerFlagShown = true;
            minDuration += 3000;
        }
        // adjust text size
        TextView textView = game.getActivity().findViewById(R.id.loading_text);
        float scale = game.getScaleFactor(true);
        // Text size and top padding are in raw pixels, scaled from fixed base values. With scale 2
        // the text is 27 px and the padding 240 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 13.5f);
        textView.setPadding(0, (int) (scale * 120), 0, 0);
        startTime = System.currentTimeMillis();
    }

    @Override
    public void hide(boolean moveTweenOut) {
        if (game.getActivity().findViewById(R.id.loading_root) != null) {
            ScreenTools.removeViewById(game.getActivity(), R.id.loading_root);
        }
    }

    private void startLoading() {
        // Set before the thread starts so that an update arriving meanwhile does not start a
        // second loader.
        loadingState = LoadingState.STARTED;
        new Thread(new Runnable() {
            public void run() {
                try {
                    game.loadResources();
                    loadingState = LoadingState.FINISHED;
                } catch (final Exception e) {
                    // On failure the state stays STARTED, so update keeps waiting. The exception
                    // is reported as fatal, then thrown again on the main thread five seconds
                    // later, with screen-change cancellation turned off.
                    AnalyticsTools.reportException(game.getActivity(), e, true);
                    ScreenTools.runDelayed(new Runnable() {
                        public void run() {
                            throw (RuntimeException) e;
                        }
                    }, 5000, false, game);
                }
            }
        }).start();
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.LOADING;
    }

    @Override
    public boolean isModal() {
        // The screen is modal, and back presses are ignored without calling the base handler, so
        // the user cannot leave during loading.
        return true;
    }

    @Override
    public boolean onBackPressed(GameContext game) {
        return false; // Do not allow quitting while in loading
    }
}
