/*
 * Stand-in for Google Analytics for Android's HitBuilders (Play services), which is not served
 * here: builders of the parameter maps a Tracker sends, keyed by Measurement Protocol names
 * ("&t" hit type, "&ec"/"&ea"/"&el" event category/action/label).
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    /** Common part of the builders: holds the parameters, starting with the hit type. */
    public static class HitBuilder {

        private final Map<String, String> mParams = new LinkedHashMap<>();

        HitBuilder(String hitType) {
            mParams.put(Tracker.KEY_HIT_TYPE, hitType);
        }

        void set(String key, String value) {
            if (value == null) {
                mParams.remove(key);
            } else {
                mParams.put(key, value);
            }
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            set("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set("&el", label);
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {

        public ScreenViewBuilder() {
            super("screenview");
        }
    }
}
