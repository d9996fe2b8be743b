package com.torderen;

import android.app.Activity;

import com.torderen.beatit.GameProgress;
import com.torderen.beatit.ScreenFactory;

/**
 * What the game's screens and state see of the hosting activity.
 */
public interface GameContext {

    /** A piece of work run later, by a scheduler, an animation or a button. */
    interface Action {
        void run();
    }

    /** An Action that can also be posted as a Runnable. */
    interface GameRunnable extends Runnable, Action {
        @Override
        void run();
    }

    /** Boolean flags of the remote configuration. */
    interface RemoteConfigSource {
        boolean isEnabled(String key);
    }

    /** Takes a back press that the current screen passes on. */
    interface BackHandler {
        void onBackPressed();
    }

    ScreenProvider getScreenFactory();

    Activity getActivity();

    void navigateBack();

    void setScreen(ScreenFactory.ScreenName screen);

    int getScreenVersion();

    boolean isTrackingGameplay();

    GameProgress getGamePrefs();

    GRendererView.EventsHandler getEventsHandler();

    /** Loads the game's resources. */
    void loadResources();

    int getVersionCode();

    float getScaleFactor(boolean landscapeMode);

    void purchaseItem(String sku, GameRunnable onPurchased);

    RemoteConfigSource getRemoteConfigHelper();

    boolean isGoogleConnected();

    void setGoogleSignedIn(boolean signedIn, boolean onRequest, GameRunnable callback);

    void syncSavedGame();

    boolean unlockAchievement(String achievementId);

    void showAchievements();

    BackHandler getBackHandler();

    /** Called on every frame of FRAGMENT_HOLDER once its fragment has hidden. */
    void onFragmentHidden();

    /** Called by the play screen after each round. */
    void onRoundFinished();

    /** Shares the band of the screen between top and bottom. */
    void shareScreenshot(int top, int bottom, String label);

    GRendererView.EventsHandler getUpdater();
}
