/*
 * Fetches the user-details resource from the API and stores its raw JSON string in
 * PreferencesHelper. When the request fails, the stored value stays as it was.
 */
package com.cynevio.mobile.manager;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import static com.google.common.base.Preconditions.checkNotNull;

public class UserDetailsManager {

    private static final String TAG = LogUtils.makeLogTag(UserDetailsManager.class);

    private PreferencesHelper mPreferencesHelper;

    public UserDetailsManager(PreferencesHelper preferencesHelper) {
        this.mPreferencesHelper = checkNotNull(preferencesHelper);
    }

    /**
     * Stores the response only when it is non-null, successful and passes Utility.isJSONValid.
     * Otherwise it logs a warning with the response, which prints as "null" when there was none,
     * and returns without throwing.
     */
    public void update() {
        Log.d(TAG, "update()");

        APIResponse resp = APIHelper.getInstance().doGet("user-details");
        if (resp != null && resp.success() && Utility.isJSONValid(resp.getJSON())) {
            Log.d(TAG, "Got JSON: " + resp.getJSON());
            mPreferencesHelper.setUserDetails(resp.getJSON());
        } else {
            Log.w(TAG, "GET user-details response: " + resp);
        }
    }
}
