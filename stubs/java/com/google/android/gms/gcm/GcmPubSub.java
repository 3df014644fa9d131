/*
 * Stand-in for Google Play services' GcmPubSub, which is not served here: keeps the topics the
 * app subscribes to in the SharedPreferences file PREFS_NAME (string set under KEY_TOPICS) and
 * the token they were subscribed with (under KEY_TOKEN).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class GcmPubSub {

    private static final String TAG = "GcmPubSub";

    public static final String PREFS_NAME = "gcm_pubsub";
    public static final String KEY_TOPICS = "subscribed_topics";
    public static final String KEY_TOKEN = "subscription_token";

    private static final Pattern TOPIC_PATTERN = Pattern.compile("/topics/[a-zA-Z0-9\\-_.~%]+");

    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** State lives in SharedPreferences, so every instance for the same app sees the same topics. */
    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /**
     * Subscribes the app instance identified by registrationToken to the given topic.
     *
     * @param registrationToken the token from InstanceID.getToken
     * @param topic             a topic name of the form "/topics/name"
     * @param extras            not used by this stand-in
     * @throws IOException if there is no token to subscribe with
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IOException("Cannot subscribe to " + topic + " without a registration token");
        }
        if (topic == null || !TOPIC_PATTERN.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }

        synchronized (GcmPubSub.class) {
            Set<String> topics = new HashSet<>(mPrefs.getStringSet(KEY_TOPICS, new HashSet<>()));
            topics.add(topic);
            mPrefs.edit()
                    .putStringSet(KEY_TOPICS, topics)
                    .putString(KEY_TOKEN, registrationToken)
                    .commit();
        }
        Log.d(TAG, "Subscribed to " + topic);
    }
}
