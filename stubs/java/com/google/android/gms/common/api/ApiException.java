/*
 * Stand-in for Google Play services' API error (com.google.android.gms.common.api.ApiException): a
 * status code, e.g. 12501 for a sign-in the user cancelled.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
