package com.torderen.tool.drawable;

import android.graphics.Canvas;

import com.torderen.GameContext;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Updates active animations each frame and drops finished ones. Adds and removes made during
 * update are deferred so the iterator stays valid.
 */
public final class AnimationManager {
    /**
     * Basic interface for all animation objects, allow updating, completion and rendering of
     * progression to the Canvas.
     */
    public interface Animation {
        void update(double dt, Canvas canvas);
        boolean isFinished();
        GameContext.GameRunnable getCompletionAction();
    }

    /** List of all active animation objects. */
    private LinkedList<Animation> animations;

    /**
     * Animations added while the list is being updated; they are appended
     * once the update has finished.
     */
    private LinkedList<Animation> pendingAdds;

    /**
     * Animations removed while the list is being updated; they are handled
     * once the update has finished.
     */
    private LinkedList<Animation> pendingRemovals;

    // Flag to tell the class when we are in the middle of updating so we can be sure
    // about the stability of the list.
    private volatile boolean iterating;

    public AnimationManager() {
        animations = new LinkedList<>();
        pendingAdds = new LinkedList<>();
        pendingRemovals = new LinkedList<>();
    }

    /**
     * Methods are synchronized, so iterating is only seen true by calls made from inside update on
     * the same thread, such as from an animation or a completion action.
     */
    public synchronized void add(Animation animation) {
        if (!iterating) {
            animations.addLast(animation);
        } else {
            // Put the animation in the pending list to be added after the update
            pendingAdds.add(animation);
        }
    }

    public synchronized void remove(Animation animation) {
        if (!iterating) {
            animations.remove(animation);
        } else {
            pendingRemovals.add(animation);
        }
    }

    /**
     * Pending adds and removals are left untouched.
     */
    public synchronized void clear() {
        animations.clear();
    }

    /** @return # of active animations. */
    public int size() {
        return animations.size();
    }

    public synchronized void update(double dt, Canvas canvas) {
        if(animations.isEmpty()) {
            return;
        }

        iterating = true;
        Animation animation;
        Iterator<Animation> iter = animations.iterator();
        while (iter.hasNext()) {
            animation = iter.next();
            // Each animation is updated before its finished check, so it draws once on its final
            // frame.
            animation.update(dt, canvas);
            if (animation.isFinished()) {
                iter.remove();
                // The completion action runs after the animation has left the list, so it may
                // re-add the same animation; that add is deferred.
                GameContext.GameRunnable onCompletion = animation.getCompletionAction();
                if (onCompletion != null) {
                    onCompletion.run();
                }
            }
        }
        iterating = false;

        // Now that the manager is not busy, try to add the pending book keeping items. Removals
        // go first, so an animation removed and added again (TextSinkAnimation.show) stays.
        if (!pendingRemovals.isEmpty()) {
            animations.removeAll(pendingRemovals);
            pendingRemovals.clear();
        }
        if (!pendingAdds.isEmpty()) {
            // Deferred additions go after all current ones and are first updated on the next call.
            animations.addAll(pendingAdds);
            pendingAdds.clear();
        }
    }
}
