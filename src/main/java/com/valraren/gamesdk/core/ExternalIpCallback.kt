/*
 * Saves the reported external IP in the SDK's preferences, then calls first-open tracking, so the
 * IP is stored before tracking runs.
 */
package com.valraren.gamesdk.core

class ExternalIpCallback : SplayGameSDK.ExternalIpInterface {

    override fun callback(externalIp: String?) {
        SplayGameSDK.defaultInstance!!.preferenceHelper!!.setClientIp(externalIp)
        SplayGameSDK.trackFirstOpen()
    }
}
