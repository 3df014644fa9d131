/*
 * Stores app settings and cached user data in one private SharedPreferences file, each value under
 * a fixed key with a default returned when the key is absent. Every accessor resolves the file
 * through getSharedPreferences(), which uses the context given to setContext or, failing that, the
 * application context fetched on first use. Setters write with apply(), so later reads see the
 * change at once while the disk write happens in the background. Status-icon settings use one key
 * per status id, and isUserAdminUser reads back the JSON saved by setUserDetails.
 */
package com.cynevio.mobile.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.data.ReviewProblemsCursorLoader;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesHelper {
    private static final String TAG = LogUtils.makeLogTag(PreferencesHelper.class);
    /**
     * Name of the single preferences file shared by every key in this class.
     */
    private static final String PREFERENCES_NAME = "hhz_preferences";


    /**
     * Dagger can build this class through its injectable constructor. The context is resolved
     * lazily, not here.
     */
    @Inject
    public PreferencesHelper() {
    }

    private Context mContext;

    // package private
    void setContext(Context context) {
        // Overrides the lazily fetched application context for all later reads and writes.
        mContext = context;
    }

    private Context getContext() {
        if (mContext == null) {
            // Fetched once and cached, so later calls reuse it.
            mContext = CyneVioApplication.getContext();
        }
        return mContext;
    }

    /**
     * Whether user information is registered in GCM service.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * Whether the GCM token was successfully sent to the web service.
     */
    public static final String SENT_GCM_TOKEN_TO_SERVER = "sentGcmTokenToServer";

    /**
     * Whether the user should be warned before adding room photos.
     */
    private static final String KEY_WARN_USER_ABOUT_ROOM_PHOTOS = "key_warn_user_about_room_photos";
    public boolean getWarnUserAboutRoomPhotos() {
        Log.d(TAG, "getWarnUserAboutRoomPhotos()");
        // Defaults to true, so the warning is shown until it is explicitly turned off.
        return getSharedPreferences().getBoolean(KEY_WARN_USER_ABOUT_ROOM_PHOTOS, true);
    }

    public void setWarnUserAboutRoomPhotos(final boolean value) {
        getSharedPreferences().edit().putBoolean(KEY_WARN_USER_ABOUT_ROOM_PHOTOS, value).apply();
    }

    private static final String KEY_METADATA_SYNC_STATUS = "key_metadata_sync_status";

    /** Return result of the last Metadata update, "OK" by default. */
    public String getMetadataSyncStatus() {
        Log.d(TAG, "getMetadataSyncStatus()");
        return getSharedPreferences().getString(KEY_METADATA_SYNC_STATUS, "OK");
    }

    /** Save result of the last Metadata update. */
    public void setMetadataSyncStatus(final String status) {
        getSharedPreferences().edit().putString(KEY_METADATA_SYNC_STATUS, status).apply();
    }

    private SharedPreferences getSharedPreferences() {
        // Looked up on every call rather than cached, and MODE_PRIVATE limits the file to this
        // app.
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getRepairCostEnabled() {
        Log.d(TAG, "getRepairCostEnabled()");
        // Repair cost is off until set.
        return getSharedPreferences().getBoolean(KEY_REPAIR_COST_ENABLED, false);
    }
    private static final String KEY_REPAIR_COST_ENABLED = "key_repair_cost_enabled";

    public void setRepairCostEnabled(final boolean enabled) {
        Log.d(TAG, "setRepairCostEnabled(), enabled: " + enabled);
        getSharedPreferences().edit().putBoolean(KEY_REPAIR_COST_ENABLED, enabled).apply();
    }

    public String getItemStatusIconPrefix(final int statusId) {

        final String NA_VALUE = "na";
        Log.d(TAG, "getItemStatusIconPrefix(), statusId: " + statusId);

        // One key per status: statusId 3 reads "key_item_status_icon_prefix_3", and a missing key
        // yields "na".
        return getSharedPreferences().getString(KEY_ITEM_STATUS_ICON_PREFIX + "_" + statusId, NA_VALUE);
    }
    private static final String KEY_ITEM_STATUS_ICON_PREFIX = "key_item_status_icon_prefix";

    public void setItemStatusIconPrefix(final int statusId, final String prefix) {
        Log.d(TAG, "setItemStatusIconPrefix(), statusId: " + statusId + ", prefix: " + prefix);
        getSharedPreferences().edit().putString(KEY_ITEM_STATUS_ICON_PREFIX + "_" + statusId, prefix).apply();
    }

    public int getItemStatusIconColor(final int statusId) {

        final int NA_VALUE = 0;
        Log.d(TAG, "getItemStatusIconColor(), statusId: " + statusId);

        // A status with no saved color yields 0.
        return getSharedPreferences().getInt(KEY_ITEM_STATUS_ICON_COLOR + "_" + statusId, NA_VALUE);
    }
    private static final String KEY_ITEM_STATUS_ICON_COLOR = "key_item_status_icon_color";

    public void setItemStatusIconColor(final int statusId, final int color) {
        Log.d(TAG, "setItemStatusIconColor(), statusId: " + statusId + ", color: " + color);
        getSharedPreferences().edit().putInt(KEY_ITEM_STATUS_ICON_COLOR + "_" + statusId, color).apply();
    }

    public String getUserDetails() {
        Log.d(TAG, "getUserDetails()");
        // The "{}" default parses as an empty JSON object, so isUserAdminUser can still parse it.
        return getSharedPreferences().getString(KEY_USER_DETAILS, "{}");
    }
    private static final String KEY_USER_DETAILS = "key_user_details";

    public void setUserDetails(final String user) {
        Log.d(TAG, "setUserDetails(), detailsJson: " + user);
        getSharedPreferences().edit().putString(KEY_USER_DETAILS, user).apply();
    }

    private static final String KEY_AUTOMATIC_SAVE_MEDIA = "key_automatic_save_media";
    public boolean getAutomaticSaveMedia() {
        Log.d(TAG, "getWarnUserAboutRoomPhotos()");
        return getSharedPreferences().getBoolean(KEY_AUTOMATIC_SAVE_MEDIA, true);
    }

    public void setAutomaticSaveMedia(final boolean value) {
        getSharedPreferences().edit().putBoolean(KEY_AUTOMATIC_SAVE_MEDIA, value).apply();
    }

    private static final String KEY_REVIEW_CONCERNS_ORDER = "key_review_concerns_order";
    public ReviewProblemsCursorLoader.Order getReviewConcernsOrder() {
        String value = getSharedPreferences().getString(KEY_REVIEW_CONCERNS_ORDER,
                ReviewProblemsCursorLoader.Order.ALPHABETICAL.name());
        // Stored as the enum constant's name. valueOf throws IllegalArgumentException if the
        // stored text matches no constant.
        return ReviewProblemsCursorLoader.Order.valueOf(value);
    }

    public void setReviewConcernsOrder( final ReviewProblemsCursorLoader.Order order) {
        getSharedPreferences().edit().putString(KEY_REVIEW_CONCERNS_ORDER, order.name()).apply();
    }


    private static final String KEY_USER_EMAIL = "key_user_email";
    /**
     * Save user email.
     * @param email user email.
     */
    public void setUserEmail(final String email) {
        getSharedPreferences().edit().putString(KEY_USER_EMAIL, email).apply();
    }

    /**
     * Give back user email.
     * @return user email.
     */
    public String getUserEmail(){
        Log.d(TAG, "getUserEmail()");
        // An empty string is returned when no email was saved.
        return getSharedPreferences().getString(KEY_USER_EMAIL, "");
    }


    private static final String KEY_USER_PASSWORD = "key_user_password";
    /**
     * Save user password.
     * @param password user password.
     */
    public void setUserPassword(final String password) {
        getSharedPreferences().edit().putString(KEY_USER_PASSWORD, password).apply();
    }


    /**
     * Get user password.
     * @return user password.
     */

    public String getUserPassword() {
        Log.d(TAG, "getUserPassword()");
        return getSharedPreferences().getString(KEY_USER_PASSWORD, "");
    }

    /**
     * @return boolean - whether the user has the group admin role.
     */
    public boolean isUserAdminUser(){
        Log.d(TAG, "isUserAdminUser()");

        boolean isAdmin = false;
        try {
            JSONObject userDetails = new JSONObject(getUserDetails());
            // With no "authorities" array, for example under the "{}" default, this throws and the
            // result stays false.
            JSONArray authorities = userDetails.getJSONArray("authorities");

            String ROLE_GROUP_ADMIN = "ROLE_GROUP_ADMIN";
            // The loop does not stop early, and any one matching entry is enough: ["ROLE_USER",
            // "ROLE_GROUP_ADMIN"] gives true.
            for (int i=0; i < authorities.length(); i++){
                String authority = authorities.getString(i);
                if(ROLE_GROUP_ADMIN.equals(authority)){
                    isAdmin = true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e);
        }

        return isAdmin;
    }

}
