/*
 * Stand-in for Google Play services' ConnectionResult, which is not served here: only the result
 * code the app compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    /** The connection (or availability check) succeeded. */
    public static final int SUCCESS = 0;
}
