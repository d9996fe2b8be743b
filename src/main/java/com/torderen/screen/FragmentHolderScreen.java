/*
 * Wraps one screen fragment as a full game screen and forwards update, show and draw to it. Each
 * update first hands the fragment the game's current events handler and then advances it. Each
 * draw renders the fragment, and once the fragment reports it is no longer visible, draw drops it
 * and calls game.onFragmentHidden(). Replacing or hiding the screen interrupts the held fragment
 * with hide(true).
 */
package com.torderen.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torderen.GameContext;
import com.torderen.beatit.ScreenFactory;

public class FragmentHolderScreen extends AbGameScreen {
    private final GameContext game;
    /** Fragment currently held by this screen */
    private ScreenFragmentInterface fragment;
    private Canvas canvas;

    public FragmentHolderScreen(GameContext game) {
        this.game = game;
    }

    /**
     * A null fragment is rejected. A previous fragment is hidden as an interrupt before the new
     * one takes its place, so only one fragment is held at a time.
     */
    public void setFragment(ScreenFragmentInterface aFragment) {
        if (aFragment == null) {
            throw new IllegalStateException();
        }
        if (fragment != null) {
            fragment.hide(true);
        }
        fragment = aFragment;
    }

    @Override
    public void update(double deltaSec) {
        if (fragment != null) {
            // Set again on each update, so the fragment always uses the handler the game currently
            // returns.
            fragment.setEventsHandler(game.getEventsHandler());
            fragment.update(deltaSec);
        }
    }

    /**
     * Draws the held fragment; once no fragment is visible the game is notified.
     *
     * @return the result of the fragment's draw
     */
    @Override
    public boolean draw(double deltaSec, Bitmap background) {
        boolean isChanged = false;
        if (canvas == null) {
            canvas = new Canvas(background);
        }
        if (fragment != null && fragment.isVisible()) {
            isChanged = fragment.draw(deltaSec, background, false);
            // Visibility is checked again after drawing because the draw call itself may end the
            // fragment's out animation. The reference is then cleared, so later draws take the
            // else branch.
            if (!fragment.isVisible()) {
                fragment = null;
                game.onFragmentHidden();
            }
        } else {
            // With no visible fragment, onFragmentHidden() is called on every draw, not only once.
            game.onFragmentHidden();
        }
        return isChanged;
    }

    @Override
    public void show() {
        if (fragment != null) {
            fragment.show();
        }
    }

    @Override
    public void hide(boolean moveTweenOut) {
        if (fragment != null) {
            fragment.hide(true);
            fragment = null;
        }
    }

    @Override
    public boolean onBackPressed(GameContext game) {
        // The base implementation forwards the press to the game's back handler and returns false,
        // so this branch runs. A held fragment is hidden without interrupt and the press counts as
        // handled; with no fragment the press is not consumed.
        if (!super.onBackPressed(game)) {
            if (fragment != null) {
                fragment.hide(false);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.FRAGMENT_HOLDER;
    }

}
