package com.cynevio.mobile.activity;

/**
 * Carries no error detail, so implementers can only react in a generic way.
 */
public interface ActivityErrorListener {
    // When error occurs that calls for logging out the user
    public void onError();
}
