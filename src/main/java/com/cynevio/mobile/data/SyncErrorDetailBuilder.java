/*
 * Builds readable text that describes a failed API sync call from the request row, the JSON that
 * was sent and the server response. The instance method assembles a full report and falls back to
 * raw text whenever the response body or its errors array cannot be parsed. The static helpers
 * extract only the error messages, or a bracketed name from a message, and let parse errors reach
 * the caller.
 */
package com.cynevio.mobile.data;

import android.support.annotation.NonNull;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.net.APIResponse;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncErrorDetailBuilder {

    StringBuilder getErrorDetails(APIResponse response, InspectionSyncRow row, JSONObject data) {
        StringBuilder errorDetails = new StringBuilder();
        errorDetails.append(CyneVioApplication.getInfo());
        errorDetails.append("\n");
        errorDetails.append(String.format("API %s %s failed.\n", row.getMethod(), row.getTableName()));
        errorDetails.append(String.format("property id: %s\n", row.getPropertyId()));
        errorDetails.append(String.format("resource id: %s\n", row.getResourceId()));
        errorDetails.append(String.format("resource2 id: %s\n", row.getResourceId2()));
        // A null payload is written as a placeholder line so the report keeps the same layout.
        if(data != null) {
            errorDetails.append(String.format("data: %s\n", data.toString()));
        } else {
            errorDetails.append("data: --no data--\n");
        }
        errorDetails.append(String.format("Response code: %s\n", response.getResponseCode()));
        String json = response.getJSON();
        if(response.getResponseMessage() != null) {
            errorDetails.append(String.format("Response message: %s\n", response.getResponseMessage()));
        }
        // A null or empty body skips the error section; a body that fails to parse is shown raw,
        // and jsonObj stays null so no "Errors:" header follows.
        if(json != null && !json.equals("")) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(json);
            } catch (JSONException e) {
                errorDetails.append(String.format("Could not parse error JSON. Raw data: %s\n", json));
            }
            if (jsonObj != null) {
                errorDetails.append("Errors:\n");
                try {
                    JSONArray errors = jsonObj.getJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        errorDetails.append(String.format("%s\n", errors.getJSONObject(i).getString("message")));
                    }
                } catch (Exception e) {
                    errorDetails.append("Could not parse JSON errors: \n");
                    errorDetails.append(Arrays.toString(e.getStackTrace()));
                }
            }
        }
        return errorDetails;
    }

    @NonNull
    static String getErrorDetails(APIResponse resp) throws JSONException {
        StringBuilder errorDetails = new StringBuilder();
        // Unlike the instance method, a malformed body or a missing errors array throws
        // JSONException to the caller.
        JSONArray errors = new JSONObject(resp.getJSON()).getJSONArray("errors");
        for (int i = 0; i < errors.length(); i++) {
            errorDetails.append(String.format("%s\n", errors.getJSONObject(i).getString("message")));
        }
        return errorDetails.toString();
    }

    @NonNull
    static String getMissingResName(String responseMsg) throws IndexOutOfBoundsException {
        // For example "Resource [room42] not found" gives "room42"; with no '[' startIdx is -1 so
        // the substring starts at 0, and a missing ']' or one placed before '[' makes substring
        // throw IndexOutOfBoundsException.
        int startIdx = responseMsg.indexOf('[');
        int endIdx = responseMsg.indexOf(']');
        return responseMsg.substring(startIdx + 1, endIdx);
    }
}
