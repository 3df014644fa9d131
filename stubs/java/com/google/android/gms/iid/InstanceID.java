/*
 * Stand-in for Google Play services' InstanceID, which is not served here: hands out one random
 * token per install and (authorized entity, scope), kept in the SharedPreferences file
 * PREFS_NAME so that later calls return the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    public static final String PREFS_NAME = "instance_id";

    private static final int TOKEN_BYTES = 32;

    private final SharedPreferences mPrefs;
    private final SecureRandom mRandom = new SecureRandom();

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** State lives in SharedPreferences, so every instance for the same app returns the same tokens. */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Returns the token that lets authorizedEntity send to this install, creating it on first use.
     *
     * @param authorizedEntity the sender id
     * @param scope            e.g. "GCM"
     * @param extras           not used by this stand-in
     * @throws IOException if no sender id or scope is given
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("No authorized entity (sender id) given");
        }
        if (scope == null || scope.isEmpty()) {
            throw new IOException("No scope given");
        }

        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = mPrefs.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[TOKEN_BYTES];
                mRandom.nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
