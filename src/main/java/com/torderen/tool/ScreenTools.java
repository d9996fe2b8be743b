/*
 * Holds the screen geometry as static state shared by the game, and offers UI-thread helpers.
 * setScreenSize must run before the layout methods. It stores the screen size, a banner height
 * picked from the height in density-independent units, and the content height left after the
 * banner. The offset and scale methods map a fixed 480 by 720 layout onto the screen, fitting it
 * by width or by height. runOnUiThread, runDelayed, the fade helpers and showToast move work onto
 * the main looper.
 */
package com.torderen.tool;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.opengl.GLES10;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torderen.AbGActivity;
import com.torderen.GameContext;
import com.torderen.GameContext.GameRunnable;
import com.torderen.beatit.R;
import com.torderen.tool.geometry.Point;

public class ScreenTools {
    public static int screenWidth;
    public static int screenHeight;
    private static int contentHeight;
    private static int adBannerHeight;
    /**
     * Starts at 2048. initGlLimits grows it to cover the screen and may replace it with the limit
     * read from GL.
     */
    public static int maxTextureSize = 2048;
    /** Set once the real maximum texture size has been read from GL */
    public static boolean textureSizeKnown = false;
    private static Toast toast = null;
    /**
     * Time the current toast was created, used with its duration to decide whether it is still on
     * screen.
     */
    private static long toastShownAt;
    public static void setScreenSize(GameContext game, int width, int height) {
        float unScaledDensity = game.getScaleFactor(false);
        // Example: a 1920 px tall screen at density 3 is 640 dp tall, which picks the 50 dp
        // banner. The banner is then 150 px and the content height 1770 px.
        int dpHeight = (int) ((height + 0.5) / unScaledDensity);
        int adHeight;

        if (dpHeight <= 400) {
            adHeight = 32; // Small phones
        } else if (dpHeight <= 720) {
            adHeight = 50;
        } else {
            adHeight = 90; // Tablets
        }
        adBannerHeight = (int) (adHeight * unScaledDensity);
        screenWidth = width;
        screenHeight = height;

        contentHeight = screenHeight - adBannerHeight;
    }

    public static void assertUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Asserted that I'm on UI thread!");
        }
    }

    public static boolean initGlLimits() {
        if (!textureSizeKnown) {
            assertUiThread();
            // Set default maxTextureSize
            while (screenHeight > maxTextureSize || screenWidth > maxTextureSize) {
                maxTextureSize *= 2;
            }
            int[] maxTexSize = new int[1];
            try {
                // A query that fails or returns 0 leaves textureSizeKnown false, so later calls
                // try again. A reported limit replaces the current value only when it is above
                // 2048.
                GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTexSize, 0); // This will fail in renderer
            } catch (Exception aIgnore) {}

            if (maxTexSize[0] > 2048)
                maxTextureSize = maxTexSize[0];
            if (maxTexSize[0] != 0) {
                textureSizeKnown = true;
            }
        }
        return textureSizeKnown;
    }

    /** @see #runDelayed(Runnable, int, boolean, GameContext) */
    public static void runOnUiThread(Runnable aRunnable) {
        // Runs the task inline when already on the main thread, otherwise posts it to the main
        // looper.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(aRunnable);
        } else {
            aRunnable.run();
        }
    }

    /** Runs this runnable with Handler(getMainLooper()) and wraps it inside try-catch block and sends
     * exception reports.
     * @param runnable to run between try-catch block
     * @param postDelay delay for posting into handler
     * @param cancelIfActivityFinishing if runnable should be skipped when the screen version of the game changed meanwhile.
     * @param game from where code should produce analytics exceptions if caught */
    public static void runDelayed(final Runnable runnable, int postDelay,
                                  final boolean cancelIfActivityFinishing, final GameContext game) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The screen version is captured at post time so the delayed task can tell whether the
        // screen changed in between.
        final int screenVersion = game.getScreenVersion();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Skips the task if this game is no longer the instance AbGActivity.getInstance()
                // returns.
                if (game != AbGActivity.getInstance()) {
                    return;
                }
                if (!cancelIfActivityFinishing ||
                        screenVersion == game.getScreenVersion()) {
                    // When AppTools.isTampered() is true, the task runs without the catch and its
                    // exceptions propagate. Otherwise they are reported as fatal and swallowed.
                    if (AppTools.isTampered()) {
                        runnable.run();
                    } else {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            AnalyticsTools.reportException(game.getActivity(), e, true);
                        }
                    }
                }
            }
        }, postDelay);
    }

    public static void fadeInLayout(Activity activity, int layoutId) {
        RelativeLayout rootLayout = activity.findViewById(R.id.rootLayout);
        if (rootLayout != null) {
            LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate (layoutId, rootLayout, false);
            view.setAlpha(0f);
            // Inserted at index 1 of the root layout with zero alpha, then faded in over 200 ms.
            // Nothing happens when the root layout is absent.
            rootLayout.addView(view, 1);
            view.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(200).start();
        }
    }

    /** Does what its named like */
    public static void removeViewById(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }

    public static void fadeScreenLayer(final boolean fadeIn, final GameContext game, final GameRunnable onTransitionComplete) {
        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LinearLayout lView = game.getActivity().findViewById(R.id.layoutForScreenTransformations);
                if (fadeIn) {
                    // The layer is made visible before fading in and set to GONE only after fading
                    // out finishes. Fade in takes 150 ms and fade out 250 ms.
                    lView.setVisibility(View.VISIBLE);
                }
                ObjectAnimator anim = ObjectAnimator.ofFloat(lView, "alpha", fadeIn?0f:1f, fadeIn?1f:0f);
                anim.setDuration(fadeIn?150:250);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!fadeIn) {
                            lView.setVisibility(View.GONE);
                        }
                        if (onTransitionComplete != null) {
                            // The callback is posted 5 ms later through runDelayed with
                            // cancellation off, so a screen change does not skip it.
                            ScreenTools.runDelayed(onTransitionComplete, 5, false, game);
                        }
                    }
                });
                anim.setInterpolator(fadeIn?new AccelerateInterpolator():new DecelerateInterpolator());
                anim.start();
            }
        });
    }

    public static Point getScreenOffset(ScreenType screenType) {
        int height = contentHeight;
        if (screenType == ScreenType.ADS_NEVER_SHOWN) {
            height = screenHeight;
        }
        float fScale = 1.5f;
        // Screens wider than 2:3 are fitted by height and centered horizontally. E.g. 1080 by 1440
        // with ADS_NEVER_SHOWN gives 1620 > 1440, so x = (1080 - 960) / 2 = 60. With ADS_NOT_SHOWN
        // the y offset is half the banner height, using integer division.
        if (screenWidth * fScale > height) {
            return new Point((screenWidth - height / fScale) / 2.0, screenType == ScreenType.ADS_NOT_SHOWN?adBannerHeight / 2:0);
        } else { // Don't need to check put if screenWidth does not fit - ignore 4:3 phones and tablets as they make no difference visually
            // Taller screens are fitted by width and centered vertically. E.g. 1080 by 1920 with
            // ADS_NEVER_SHOWN gives y = (1920 - 1620) / 2 = 150. ADS_NOT_SHOWN centers in the full
            // screen height, and ADS_SHOWN in the content height.
            return new Point(0.0, ((screenType == ScreenType.ADS_NOT_SHOWN?screenHeight:height) - screenWidth * fScale) / 2.0);
        }
    }

    public static float getScaleFactor(ScreenType screenType) {
        int height = contentHeight;
        if (screenType == ScreenType.ADS_NEVER_SHOWN) {
            height = screenHeight;
        }
        float fScale = 1.5f;
        // Uses the same fit test as getScreenOffset. Wide screens scale by height over 720 and
        // tall ones by width over 480, e.g. 1080 by 1920 gives 2.25.
        if (screenWidth * fScale > height) {
            return height / 720f;
        } else {  // Don't need to check put if screenWidth does not fit - ignore 4:3 phones and tablets as they make no difference visually
            return screenWidth / 480f;
        }
    }

    public static Point getScaledPosition(float xValueOnIPhone, float yValueOnIPhone, ScreenType screenType) {
        Point offset = getScreenOffset(screenType);
        float scale = getScaleFactor(screenType);
        // Example: with scale 2.25 and offset (0, 150), the point (100, 200) maps to (225, 600).
        return new Point(xValueOnIPhone * scale + offset.x, offset.y + yValueOnIPhone * scale);
    }

    /** Scales points to OpenGl screen configuration, where Density is not used
     * and AdMod banner has no influence.
     * @param coordsOfiPhone coordinates relative to iPhone*/
    public static Point scalePosition(Point coordsOfiPhone) {
        return getScaledPosition(coordsOfiPhone.x, coordsOfiPhone.y, ScreenType.ADS_NEVER_SHOWN);
    }

    public enum ScreenType {ADS_SHOWN, ADS_NOT_SHOWN, ADS_NEVER_SHOWN}

    public static int getAdBannerHeight() {
        return adBannerHeight;
    }

    /** Shows Toast and changes text if not disappeared yet. Use for small texts*/
    public static void showToast(final Activity in, CharSequence message) {
        showToast(in, message, false);
    }

    public static void showToast(final Activity in, final CharSequence message, boolean applied) {
        // When "applied" is true, 1 is passed as the toast duration instead of 1500.
        final int showLength = applied ? 1 : 1500;
        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // A new toast is made when none exists or the last one's duration has run out.
                // Otherwise the shown toast keeps going with the new text, its duration stretched
                // to the elapsed time plus showLength. E.g. a call 1000 ms into a 1500 ms toast
                // sets the duration to 2500.
                if (toast == null || toastShownAt + toast.getDuration() - 1 < now) {
                    toast = Toast.makeText(in, message, showLength);
                    toastShownAt = now;
                    toast.show();
                } else {
                    toast.setDuration((int) (now - toastShownAt + showLength));
                    toast.setText(message);
                    toast.show();
                }
            }
        });
    }
}
