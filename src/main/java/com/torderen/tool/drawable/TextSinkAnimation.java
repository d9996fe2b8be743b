/*
 * Shows a string at a fixed point that slides and fades in, stays, then slides further and fades
 * out, driven by AnimationManager updates. show resets the timing fields and registers the
 * instance with the manager again, so calling it mid-animation restarts from the beginning with
 * the new text. update consumes dt, turns the remaining time into progress, and draws the phase
 * for it. isFinished reports true once the time is used up.
 */
package com.torderen.tool.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.GameContext;
import com.torderen.tool.geometry.Point;

public class TextSinkAnimation implements AnimationManager.Animation {
    private final AnimationManager manager;
    private double duration, remaining, progress;
    private String text;
    private final Paint paint;
    private final float x, y, offset;
    private boolean running, reversed;
    private final Interpolator appearInterpolator, disappearInterpolator, alphaInterpolator;

    public TextSinkAnimation(AnimationManager manager, Paint paint, Point position, float offset) {
        this.manager = manager;
        running = false;
        this.x = position.x;
        this.y = position.y;
        // The paint is copied because update changes its alpha on every fade frame, so the Paint
        // passed in keeps its own alpha.
        this.paint = new Paint(paint);
        this.offset = offset;
        appearInterpolator = new OvershootInterpolator(1.7f);
        disappearInterpolator = new AccelerateInterpolator(2);
        alphaInterpolator = new DecelerateInterpolator(1);
    }

    public void show(String text) {
        // Default duration 1.5, in seconds like dt in update.
        show(text, 1.5, false);
    }

    public void show(String text, double duration) {
        show(text, duration, false);
    }

    public void show(String text, double duration, boolean reversed) {
        // Restart the animation: take it out of the manager and add it again
        manager.remove(this);

        this.text = text;
        this.duration = duration;
        remaining = this.duration;
        progress = 0;
        running = true;
        this.reversed = reversed;

        manager.add(this);
    }

    @Override
    public void update(double dt, Canvas canvas) {
        remaining -= dt;
        // A zero or negative duration finishes on the first update, since remaining is already at
        // or below zero before dt is taken off.
        if (remaining <= 0)
        {
            remaining = 0;
            progress = 0;
            running = false;
            return;
        }

        progress = 1.0 - (remaining / duration);

        if (progress < 0.2)
        {
            // #### Fade In
            float interp = appearInterpolator.getInterpolation((float)(progress / 0.2));
            // With reversed set, the text starts at y instead of offset away. At progress 0.1 the
            // alpha input is 0.5, which decelerates to 0.75, so alpha is 191.
            float inputInterp = reversed ? 1f : interp; // No movement when reversed

            paint.setAlpha((int)(255.0f * alphaInterpolator.getInterpolation((float)(progress / 0.2))));
            canvas.drawText(text, x, y + ((1.0f - inputInterp) * offset), paint);
        }
        else if (progress < 0.85)
        {
            // #### Display Mode
            canvas.drawText(text, x, y, paint);
        }
        else
        {
            // #### Fade Out
            float interp = disappearInterpolator.getInterpolation((float)((progress - 0.85f) / 0.15));
            float inputInterp = reversed ? 0f : interp; // No movement when reversed

            paint.setAlpha((int)(255.0f * alphaInterpolator.getInterpolation((float)(1 - (progress - 0.85f) / 0.15))));
            canvas.drawText(text, x, y + (inputInterp * offset), paint);
        }
    }

    @Override
    public boolean isFinished() {
        return !running;
    }

    @Override
    public GameContext.GameRunnable getCompletionAction()
    {
        return null;
    }
}
