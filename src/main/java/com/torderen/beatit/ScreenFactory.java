package com.torderen.beatit;

import com.torderen.GameContext;
import com.torderen.ScreenProvider;
import com.torderen.beatit.screen.AchievementsScreen;
import com.torderen.beatit.screen.LevelSelectScreen;
import com.torderen.beatit.screen.MainMenuScreen;
import com.torderen.beatit.screen.PlayScreen;
import com.torderen.beatit.screen.SettingsScreen;
import com.torderen.screen.AbGameScreen;
import com.torderen.screen.FragmentHolderScreen;
import com.torderen.screen.LoadingScreen;

import java.util.EnumMap;

/**
 * Makes each screen on its first request and hands back the same object after that. Screens other
 * than LOADING read GameResources in their constructors, so they are made only after loading.
 */
public class ScreenFactory implements ScreenProvider {
    public enum ScreenSet { FIRST_SET }

    public enum ScreenName { LOADING, MAIN_MENU, LEVELS, PLAY, SETTINGS, ACHIEVEMENTS, FRAGMENT_HOLDER }

    /** Told when state that a screen shows, such as the sign-in, has changed. */
    public interface ScreenRefreshListener {
        void onRefresh();
    }

    private final GameContext game;
    private final EnumMap<ScreenName, AbGameScreen> screens =
            new EnumMap<ScreenName, AbGameScreen>(ScreenName.class);

    public ScreenFactory(GameContext game, ScreenSet set) {
        this.game = game;
    }

    @Override
    public synchronized AbGameScreen getScreen(ScreenName name) {
        AbGameScreen screen = screens.get(name);
        if (screen == null) {
            switch (name) {
                case LOADING: screen = new LoadingScreen(game); break;
                case MAIN_MENU: screen = new MainMenuScreen(game); break;
                case LEVELS: screen = new LevelSelectScreen(game); break;
                case PLAY: screen = new PlayScreen(game); break;
                case SETTINGS: screen = new SettingsScreen(game); break;
                case ACHIEVEMENTS: screen = new AchievementsScreen(game); break;
                default: screen = new FragmentHolderScreen(game); break;
            }
            screens.put(name, screen);
        }
        return screen;
    }

    /** Tells every screen made so far that listens for refreshes. */
    public synchronized void refreshScreens() {
        for (AbGameScreen screen : screens.values()) {
            if (screen instanceof ScreenRefreshListener) ((ScreenRefreshListener) screen).onRefresh();
        }
    }
}
