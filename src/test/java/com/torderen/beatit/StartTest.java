/*
 * Checks that a launch shows the loading screen at first and then reaches the main menu.
 */
package com.torderen.beatit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherLoadsAndReachesMainMenu() {
        // After only 100 ms the loading screen must still be showing.
        Device device = Device.launch();
        device.run(100);
        assertEquals(ScreenFactory.ScreenName.LOADING, device.screen());
        device.reach(ScreenFactory.ScreenName.MAIN_MENU);
    }
}
