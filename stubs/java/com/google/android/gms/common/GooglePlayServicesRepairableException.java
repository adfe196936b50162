/*
 * Stand-in for Google Play services' "needs repair" error
 * (com.google.android.gms.common.GooglePlayServicesRepairableException).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
