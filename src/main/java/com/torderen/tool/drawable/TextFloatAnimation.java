/*
 * Draws a string that rises into place, holds still, then drifts the other way while fading, as
 * one AnimationManager animation. Each update call spends dt from remaining, maps the spent
 * fraction to a progress value between 0 and 1, and picks a drawing phase from it. Once remaining
 * reaches zero, finished turns true and the manager drops the animation.
 */
package com.torderen.tool.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.GameContext;

public class TextFloatAnimation implements AnimationManager.Animation {
    private final AnimationManager manager;
    private double totalDuration, remaining, progress;
    private String text;
    private Paint paint;
    private float x, y, offset;
    private boolean finished;
    private final Interpolator inInterpolator;
    private final Interpolator outInterpolator;
    private final Interpolator alphaInterpolator;

    public TextFloatAnimation(AnimationManager manager) {
        this(manager, new OvershootInterpolator(1.7f),
                new AccelerateInterpolator(3),
                new DecelerateInterpolator(1));
    }

    public TextFloatAnimation(AnimationManager manager, Interpolator inInterpolator,
                              Interpolator outInterpolator, Interpolator alphaInterpolator) {
        this.manager = manager;
        finished = false;
        this.inInterpolator = inInterpolator;
        this.outInterpolator = outInterpolator;
        this.alphaInterpolator = alphaInterpolator;
    }

    @Override
    public void update(double dt, Canvas canvas) {
        // dt and totalDuration must share a unit.
        remaining -= dt;
        // Clamping remaining and progress to zero means the frame that ends the animation draws
        // nothing. Nothing in this class clears finished again.
        if (remaining <= 0)
        {
            remaining = 0;
            progress = 0;
            finished = true;
            return;
        }

        progress = 1.0 - (remaining / totalDuration);


        // Phase bounds on progress: below 0.4 the text moves in, from 0.4 to 0.6 it holds, and
        // from 0.6 it moves out. Alpha only changes below 0.3 and above 0.8, so between those
        // points the paint keeps whatever alpha it was last given.
        if (progress < 0.4)
        {
            // #### Fading In Phase
            if (progress < 0.3)
            {
                double alpha = alphaInterpolator.getInterpolation((float)(progress / 0.3));
                paint.setAlpha((int)(128 * alpha));
            }

            float interp = inInterpolator.getInterpolation((float)(progress / 0.4));
            canvas.drawText(text, x, y + ((1.0f - interp) * offset), paint);
        }
        else if (progress < 0.6)
        {
            // #### Displaying Phase
            canvas.drawText(text, x, y, paint);
        }
        else
        {
            // #### Fading Out Phase
            if (progress > 0.8)
            {
                // At progress 0.9 the input is 1 - 0.1/0.2 = 0.5, which the default
                // DecelerateInterpolator(1) turns into 0.75, giving alpha 96 of the 128 maximum.
                double alpha = alphaInterpolator.getInterpolation((float)(1 - (progress - 0.8f) / 0.2));
                paint.setAlpha((int) (128 * alpha));
            }
            float interp = outInterpolator.getInterpolation((float)((progress - 0.6) / 0.4));
            canvas.drawText(text, x, y + (interp * (offset * -0.7f)), paint);
        }
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public GameContext.GameRunnable getCompletionAction() {
        return null;
    }
}
