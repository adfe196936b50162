/*
 * Stand-in for the Facebook SDK's share interface (com.facebook.share.Sharer): only its result type.
 */
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
