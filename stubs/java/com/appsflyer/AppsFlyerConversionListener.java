/*
 * Stand-in for AppsFlyer's attribution listener (com.appsflyer.AppsFlyerConversionListener).
 */
package com.appsflyer;

import java.util.Map;

/**
 * The AppsFlyerLib stub's init ignores its listener, so these callbacks never fire here.
 */
public interface AppsFlyerConversionListener {
    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);

    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String error);
}
