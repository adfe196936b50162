/*
 * The start example (not a test: surefire does not pick it up by name). It starts the account
 * server's stand-in, launches MainActivity as the system would with the game's permissions granted,
 * and prints what started. Run with: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.belberio.fbhx2;


import com.belberio.plugin.Sdk;
import com.valraren.gamesdk.core.SplayGameSDK;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        MainActivity game = GameRun.launchGame();
        System.out.println("Started: " + game.getClass().getName()
                + (game.isFinishing() ? " (finishing)" : " (resumed)")
                + ", SDK bridge on " + Sdk.getContext()
                + ", SDK " + SplayGameSDK.Companion.getInstance()
                + ", config loaded: " + (SplayGameSDK.Companion.getInstance().getConfiguration() != null));
    }
}
