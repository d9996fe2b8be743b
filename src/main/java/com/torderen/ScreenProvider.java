package com.torderen;

import com.torderen.beatit.ScreenFactory;
import com.torderen.screen.AbGameScreen;

/**
 * Hands out the game's screens by name.
 */
public interface ScreenProvider {
    AbGameScreen getScreen(ScreenFactory.ScreenName name);
}
