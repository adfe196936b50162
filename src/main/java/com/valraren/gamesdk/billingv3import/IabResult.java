/*
 * The outcome of one billing operation: a response code and a message. 0 is success; positive
 * codes come from the billing service (1 user cancelled, 3 billing unavailable, ...), negative
 * codes from IabHelper itself (-1001 remote error, -1002 bad response, -1003 signature check
 * failed, -1004 buy intent not sent, -1005 user cancelled, -1006 unknown purchase response,
 * -1007 missing token, -1008 missing purchase data).
 */
package com.valraren.gamesdk.billingv3import;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + mMessage; }
}
