package com.torderen.screen;

import android.graphics.Bitmap;

import com.torderen.GRendererView;
import com.torderen.GameContext;
import com.torderen.beatit.ScreenFactory;

/**
 * Base for one game screen. The game updates the screen, draws it onto a shared bitmap, and shows
 * or hides it when it switches screens.
 */
public abstract class AbGameScreen {

    public abstract void update(double deltaSec);

    /**
     * draws game on renderBitmap.
     * @return true if image data is defined by drawing previous screen and there for need to be copied from.
     */
    public abstract boolean draw(double deltaSec, Bitmap background);

    public abstract void show();

    public abstract void hide(boolean moveTweenOut);

    /**
     * A screen is non-modal unless it overrides this.
     */
    public boolean isModal() {
        return false;
    }

    public abstract ScreenFactory.ScreenName getScreenName();

    @Override
    public String toString() {
        return getScreenName().name();
    }

    /**
     * By default the press goes to the game's back handler, and the method returns false.
     */
    public boolean onBackPressed(GameContext game) {
        game.getBackHandler().onBackPressed();
        return false;
    }

    public interface ScreenFragmentInterface {

        enum State {
            /** Fragment is not visible */
            HIDDEN,
            /** Fragment is showing animation into visible mode */
            IN_ANIM,
            /** Fragment is shown, not changing */
            SHOW,
            /** Fragment is showing aninamtion to get hidden and be removed */
            OUT_ANIM};


        /** Causes Fragment to start StartAnimation. */
        boolean show();

        /** Update fragment physics */
        void update(double deltaSec);

        /** Draws the fragment on the background bitmap. */
        boolean draw(double deltaSec, Bitmap background, boolean acceptsEvents);

        /** Hides the fragment. */
        boolean hide(boolean isInterrupt);

        /** @return true if dialog is shown and {@link #update(double) update} and {@link #draw(double, Bitmap, boolean) draw} should be called */
        boolean isVisible();

        boolean isDone();

        public abstract void setBitmap(Bitmap renderBitmap);

        public abstract void setEventsHandler(GRendererView.EventsHandler eventsHandler);
    }
}
