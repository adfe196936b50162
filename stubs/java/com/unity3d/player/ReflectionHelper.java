/*
 * Stand-in for the engine's bridge to the game's scripts (com.unity3d.player.ReflectionHelper). The
 * script side is not here, so each call is logged (tag "ReflectionHelper") and printed to standard
 * output as "nativeCallLuaFunctionWithString <handle> <text>", so a run can read what the game got.
 */
package com.unity3d.player;

import android.util.Log;

public class ReflectionHelper {
    public static void nativeCallLuaFunctionWithString(int handle, String text) {
        String line = "nativeCallLuaFunctionWithString " + handle + " " + text;
        Log.i("ReflectionHelper", line);
        System.out.println(line);
    }
}
