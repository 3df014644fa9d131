package com.cynevio.mobile;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.cynevio.mobile.misc.DeviceInfo;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM token registration.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = LogUtils.makeLogTag(RegistrationIntentService.class);

    /**
     * We're naming our global topic "global".
     */
    private static final String[] TOPICS = {
            "global"
    };

    /**
     * Creates an explicitly-named {@link IntentService}.
     */
    public RegistrationIntentService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            InstanceID instanceID = InstanceID.getInstance(this);

            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            Log.i(TAG, "GCM Registration Token received");

            // Device-info is sent before subscribing; if it throws, the subscription is skipped
            // and sentGcmTokenToServer is stored as false.
            sendDeviceInfo(token);
            subscribeTopics(token);

            // You should store a boolean that indicates whether the generated token has been
            // sent to your server. If the boolean is false, send the token to your server,
            // otherwise your server should have already received the token.
            sharedPreferences.edit().putBoolean("sentGcmTokenToServer", true).apply();

        } catch (Exception e) {
            // Catches every failure, including server rejections raised by sendDeviceInfo, so the
            // completion broadcast below always follows.
            Log.e(TAG, e);
            // If an exception happens while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean("sentGcmTokenToServer", false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent after both success and failure; receivers must read sentGcmTokenToServer to tell
        // them apart.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Sends an API call to device-info to let the server know this push token is
     * associated with the current user session.
     *
     * @param token
     */
    private void sendDeviceInfo(String token) throws Exception {
        Log.d(TAG, "sendDeviceInfo()");

        // If there's no auth token then just return, no point on calling device-info yet.
        if (APIHelper.getInstance().getAuthorizationToken() == null) {
            Log.d(TAG, "No auth token found so not calling device-info.");
            // This normal return lets onHandleIntent store the token as sent even though
            // device-info was not called.
            return;
        }

        String deviceID = DeviceInfo.getDeviceUniqueIdentifier();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("pushToken", token);
            jsonData.put("manufacturer", DeviceInfo.getManufacturer());
            jsonData.put("model", DeviceInfo.getModel());
            jsonData.put("carrier", DeviceInfo.getCarrier(this));
            jsonData.put("os", "Android");
            jsonData.put("osVersion", DeviceInfo.getOSVersion());
            jsonData.put("displaySize", DeviceInfo.getDisplaySize(this));
            jsonData.put("displayDensity", DeviceInfo.getDisplayDensity(this));
            jsonData.put("hardKeyboard", DeviceInfo.hasHardKeyboard(this));
            jsonData.put("clientVersion", CyneVioApplication.getVersion());
        } catch (JSONException ex) {
            throw new Exception("JSONException while building device-info data payload.", ex);
        }

        // The device identifier is used as the resource id in the PUT.
        APIResponse resp = APIHelper.getInstance().doPut("device-info", deviceID, jsonData, null);

        if (resp == null) {
            throw new Exception("Got null response calling API device-info");
        }

        // A failed response with neither an exception nor a body (null or empty) throws a generic
        // error.
        if (!resp.success()) {
            Log.w(TAG, "Error calling API " + "device-info");
            if (resp.getException() != null) {
                throw new Exception(resp.getException().getMessage());
            } else if ((resp.getJSON() != null && !resp.getJSON().equals(""))) {
                // Try to parse it as JSON errors array
                try {
                    // Expects {"errors":[{"message":...}]}; messages "A" and "B" become "A\nB\n".
                    JSONObject objErrors = new JSONObject(resp.getJSON());
                    JSONArray arrayErrors = objErrors.getJSONArray("errors");
                    StringBuilder strBuf = new StringBuilder();
                    for (int i = 0; i < arrayErrors.length(); i++) {
                        JSONObject objError = arrayErrors.getJSONObject(i);
                        strBuf.append(objError.getString("message"));
                        strBuf.append("\n");
                    }
                    // This is not a JSONException, so it passes through the catch below; only
                    // parse failures reach that catch.
                    throw new Exception(strBuf.toString());
                } catch (JSONException ex2) {
                    Log.w(TAG, ex2.getMessage());
                    // If it's not in that format, then just return the whole thing (Not great but better
                    // than no errors at all).
                    throw new Exception(resp.getJSON());
                }
            } else {
                throw new Exception("Error calling API device-info");
            }
        }

    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // With TOPICS as {"global"}, this subscribes to "/topics/global".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
