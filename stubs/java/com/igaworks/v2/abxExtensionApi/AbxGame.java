/*
 * Stand-in for AdBrix's game events (com.igaworks.v2.abxExtensionApi.AbxGame): logs what it is given;
 * nothing is sent.
 */
package com.igaworks.v2.abxExtensionApi;

import android.util.Log;

import com.igaworks.v2.core.AdBrixRm;

public class AbxGame {
    public static void tutorialComplete(AdBrixRm.GameProperties.TutorialComplete tutorialComplete) {
        Log.i("AbxGame", "tutorialComplete " + tutorialComplete);
    }
}
