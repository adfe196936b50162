/*
 * Holds the SDK's version string as a compile-time constant.
 */
package com.valraren.gamesdk

object SplaySDKVersion {
    const val build = "4.1.7"
}
