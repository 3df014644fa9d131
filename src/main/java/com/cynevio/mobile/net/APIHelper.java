/*
 * Sends REST calls to a configurable server and wraps each reply in an APIResponse. Every request
 * method builds its URL through getConnection. That URL is the stored server path, "/api/", the
 * non-null path segments and an optional query string. getConnection then probes the host with
 * isHostAvailable before opening the real connection; if the probe fails, the caller gets an empty
 * response flagged as timed out. Each request method sets its verb, headers and body, starts the
 * inherited timer, reads the reply through getAPIResponse, then stops the timer and logs elapsed
 * time in a finally block. Server path, authorization token and last login email live in default
 * shared preferences, and a server path change is pushed to registered observers.
 */
package com.cynevio.mobile.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseNetworkHelper for the timer, the elapsed-time logging and the connect and read
 * timeout constants used below.
 */
public class APIHelper extends BaseNetworkHelper {

    /**
     * Callback for code that must follow the server address; setServerPath calls each registered
     * observer with the value it just stored.
     */
    public interface ServerPathObserver {

        void onServerPathUpdated(String serverPath);

    }

    private static final String TAG = LogUtils.makeLogTag(APIHelper.class);

    public static final String BETA_SERVER_PATH = "http://beta.api-host.example";
    public static final String ALPHA_SERVER_PATH = "http://alpha.api-host.example";
    public static final String DEV_SERVER_PATH = "https://dev1.api-host.example";
    public static final String STAGING_SERVER_PATH = "https://staging.api-host.example";
    public static final String PROD_SERVER_PATH = "https://prod.api-host.example";

    /**
     * Used by getServerPath when no server path has been stored in preferences.
     */
    private static final String DEFAULT_SERVER_PATH = PROD_SERVER_PATH;
    /**
     * Sent as the Accept header by every request except downloadFile, which passes its own value.
     */
    private static final String DEFAULT_ACCEPT_HEADER_VALUE = "application/vnd.cynevio+json;v=2";

    /**
     * The request methods take these as path segments appended after "/api/".
     */
    public static final String RESOURCE_ITEM_COLLECTIONS = "item-collections";
    public static final String RESOURCE_ROOM_TYPES = "room-types";
    public static final String RESOURCE_LIMITATIONS = "limitations";
    public static final String RESOURCE_ITEMS = "items";
    public static final String RESOURCE_CHECKLIST_ITEMS = "checklist-items";
    public static final String RESOURCE_PROPERTY_TYPES = "property-types";
    public static final String RESOURCE_SPECIFICATIONS = "specifications";
    public static final String RESOURCE_PROPERTIES = "properties";
    public static final String RESOURCE_PROPERTY_ITEMS = "property-items";
    public static final String RESOURCE_PROPERTY_PROBLEMS = "property-problems";
    public static final String RESOURCE_PROTOTYPE_ROOMS = "prototype-rooms";
    public static final String RESOURCE_PROPERTY_ROOMS = "property-rooms";
    public static final String RESOURCE_PROPERTY_SPECIFICATIONS = "property-specifications";
    public static final String RESOURCE_PROPERTY_LIMITATIONS = "property-limitations";
    public static final String RESOURCE_PROPERTY_SPECIFIC_LIMITATIONS = "specific-limitations";
    /**
     * Has the same value as RESOURCE_PROBLEMS, so both build the same path segment.
     */
    public static final String RESOURCE_PROPERTY_SPECIFIC_PROBLEMS = "problems";
    public static final String RESOURCE_PROBLEMS = "problems";
    public static final String RESOURCE_PROPERTY_ITEM_LIMITATIONS = "property-item-limitations";
    public static final String RESOURCE_PROPERTY_ITEM_SPECIFICATIONS = "property-item-specifications";
    public static final String RESOURCE_ITEM_STATUSES = "item-statuses";
    public static final String RESOURCE_INSPECTION_STATUSES = "inspection-statuses";
    public static final String RESOURCE_PROPERTY_ITEM_STATUS = "property-item-status";
    public static final String RESOURCE_SIGNIFICANCES = "significances";
    public static final String RESOURCE_DEFAULT_LIMITATIONS = "default-limitations";
    public static final String RESOURCE_PROPERTY_ITEM_MEDIA = "property-item-media";
    public static final String RESOURCE_PROPERTY_PROBLEM_MEDIA = "property-problem-media";
    public static final String RESOURCE_USER_DETAILS = "user-details";
    public static final String RESOURCE_PROPERTY_IMAGES = "property-images";
    public static final String RESOURCE_PROPERTY_ROOM_IMAGES = "property-room-images";
    public static final String RESOURCE_CHANGES = "changes";
    public static final String RESOURCE_PROPERTY_ROOM_LIMITATIONS = "property-room-limitations";

    /**
     * Keys in the default shared preferences, read and written by the getters and setters below.
     */
    private static final String PREF_SERVER_PATH = "pref_server_path";
    public static final String PREF_AUTHORIZATION_TOKEN = "pref_authorization_token";
    private static final String PREF_LAST_LOGIN_EMAIL = "pref_last_login_email";

    /**
     * Delay before postErrorLog runs again; it becomes 5 * 60 * 1000 = 300000 ms when scheduled.
     */
    private static final int ERROR_LOG_RETRY_MINUTES = 5;

    /**
     * Framing for the file-upload doPut. The part opens with "--" plus the boundary and CRLF, and
     * the body ends with "--" + boundary + "--" + CRLF.
     */
    private static final String MULTIPART_BOUNDARY = "**HHZ**";
    private static final String MULTIPART_DELIM = "--";
    private static final String MULTIPART_CRLF = "\r\n";

    /**
     * Created lazily by getInstance and then reused.
     */
    private static APIHelper mInstance;

    private Context mContext;

    /**
     * Observers are called in the order added, and an observer added twice is called twice.
     */
    private List<ServerPathObserver> mServerPathObservers = new ArrayList<>();

    private APIHelper(Context context) {
        mContext = context;
    }

    /**
     * Example: "property_items" becomes "property-items"; null passes through as null.
     */
    public static String tableNameToResourceName(final String tableName) {
        return tableName != null ? tableName.replaceAll("_", "-") : tableName;
    }

    /**
     * Inverse of tableNameToResourceName: "property-items" becomes "property_items"; null is
     * returned unchanged.
     */
    public static String resourceNameToTableName(final String resourceName) {
        return resourceName != null ? resourceName.replaceAll("-", "_") : resourceName;
    }

    /**
     * Uses Guava's CaseFormat, so "property_item_id" becomes "propertyItemId"; null is returned
     * unchanged.
     */
    public static String columnNameToAttributeName(final String columnName) {
        return columnName != null ? CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, columnName) : columnName;
    }

    /**
     * Example: "propertyItemId" becomes "property_item_id"; null is returned unchanged.
     */
    public static String attributeNameToColumnName(final String attributeName) {
        return attributeName != null ? CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, attributeName)
                : attributeName;
    }

    /**
     * The first call creates the instance with the application context; later calls return that
     * same object, so preferences and observers are shared by every caller.
     */
    public static APIHelper getInstance() {
        if (mInstance == null) {
            mInstance = new APIHelper(CyneVioApplication.getContext());
        }
        return mInstance;
    }

    public APIResponse doGet(String resource) {
        return doGet(resource, null);
    }

    /**
     * Resource "items" and id "42" give the server path + "/api/items/42", and a null id is
     * dropped by the Joiner. A failed host probe yields an empty timed-out response. An exception
     * thrown before resp is set makes this return null, because setException is reached only once
     * resp exists.
     */
    public APIResponse doGet(String resource, String resourceId) {
        APIResponse resp = null;
        try {
            HttpURLConnection conn = getConnection(resource, resourceId);
            if (conn != null) {
                // A GET carries no body, so the length header is set to zero.
                conn.setRequestProperty("Content-length", "0");
                Log.d(TAG, "GET from " + conn.getURL());

                // The inherited timer starts just before the reply is awaited and is stopped in
                // finally, even on error.
                startTimer();
                resp = getAPIResponse(conn);
            } else {
                resp = this.getEmptyAPIResponse();
            }
        } catch (Exception e) {
            Log.e(e);
            if (resp != null) {
                resp.setException(e);
            }
        } finally {
            stopTimer();
            logElapsedTime("GET", resource, resourceId);
        }

        return resp;
    }

    /**
     * Delegates with null query data, so no "?" part is added to the URL.
     */
    public APIResponse doGet(String... pathSegments) {
        return doGet(null, pathSegments);
    }

    /**
     * Same flow as the resource/id form, but with any number of segments and an optional query
     * map; {"since": "5"} with "changes" gives the API path + "changes?since=5".
     */
    public APIResponse doGet(Map<String, String> queryData, String... pathSegments) {
        APIResponse resp = null;
        try {
            HttpURLConnection conn = getConnection(queryData, pathSegments);
            if (conn != null) {
                conn.setRequestProperty("Content-length", "0");
                Log.d(TAG, "GET from " + conn.getURL());

                startTimer();
                resp = getAPIResponse(conn);
            } else {
                resp = this.getEmptyAPIResponse();
            }
        } catch (Exception e) {
            Log.e(e);
            if (resp != null) {
                resp.setException(e);
            }
        } finally {
            stopTimer();
            // The log label is the slash-joined segments without the query string.
            logElapsedTime("GET", Joiner.on("/").skipNulls().join(pathSegments), (JSONObject) null);
        }

        return resp;
    }

    /**
     * Writes the body of a GET to filePath using a caller-chosen Accept header. Returns true only
     * when the status is 200 and the body has been fully copied. Any other status, a failed host
     * probe or an exception yields false.
     */
    public boolean downloadFile(String accept, String filePath, String... pathSegments) {
        boolean result = false;

        try {
            HttpURLConnection conn = getConnection(accept, null, pathSegments);
            if (conn != null) {
                conn.setRequestProperty("Content-length", "0");
                Log.d(TAG, "GET from " + conn.getURL());

                startTimer();

                int status = conn.getResponseCode();
                // Any status other than 200 falls through, leaving result false.
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                        result = processDownloadFile(filePath, conn);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            stopTimer();
            logElapsedTime("GET", Joiner.on("/").skipNulls().join(pathSegments), (JSONObject) null);
        }

        return result;
    }

    /**
     * Streams the body to the file in 4096-byte chunks, replacing any existing file at that path.
     * If the connection exposes an error stream, nothing is written and false is returned.
     */
    private boolean processDownloadFile(String filePath, HttpURLConnection conn) throws IOException {
        boolean result = false;

        InputStream errorStream = conn.getErrorStream();
        if (errorStream == null) {
            InputStream inputStream = conn.getInputStream();
            // Nested try/finally blocks close the file and then the network stream even when a
            // read or write throws; the exception still propagates to downloadFile.
            try {
                OutputStream outputStream = new FileOutputStream(filePath);
                try {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while((bytesRead = inputStream.read(buffer)) != -1) outputStream.write(buffer, 0, bytesRead);
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
            result = true;
        } else {
            Log.d(TAG, String.format("File not exists by the URL: %s", conn.getURL()));
        }

        return result;
    }

    /**
     * Sends data as UTF-8 JSON to a single resource path. A null data throws on toString, and the
     * catch block then returns null because resp was never set.
     */
    public APIResponse doPost(String resource, JSONObject data) {
        APIResponse resp = null;
        try {
            HttpURLConnection conn = getConnection(resource);
            if (conn != null) {
                // setDoOutput(true) turns HttpURLConnection's default method into POST when no
                // method is set.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                Log.d(TAG, "POST to " + conn.getURL());

                startTimer();
                // The body is written and the writer closed before getAPIResponse, because asking
                // for the response code sends the request.
                BufferedWriter out = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                out.write(data.toString());
                out.flush();
                out.close();

                resp = getAPIResponse(conn);
            } else {
                resp = this.getEmptyAPIResponse();
            }
        } catch (Exception e) {
            Log.e(e);
            if (resp != null) {
                resp.setException(e);
            }
        } finally {
            stopTimer();
            logElapsedTime("POST", resource, data);
        }

        return resp;
    }

    /**
     * POST to the joined path segments; nothing is written to the output stream, so the request
     * carries no body.
     */
    public APIResponse doPost(String... pathSegments) {
        APIResponse resp = null;
        try {
            HttpURLConnection conn = getConnection(pathSegments);
            if (conn != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                Log.d(TAG, "POST to " + conn.getURL());

                startTimer();
                resp = getAPIResponse(conn);
            } else {
                resp = this.getEmptyAPIResponse();
            }
        } catch (Exception e) {
            Log.e(e);
            if (resp != null) {
                resp.setException(e);
            }
        } finally {
            stopTimer();
            logElapsedTime("POST", Joiner.on("/").skipNulls().join(pathSegments), (JSONObject) null);
        }

        return resp;
    }

    /**
     * Uploads one local file as a single multipart/form-data part with PUT. The part name and the
     * filename are both the URI's last path segment, and the part is labeled image/jpeg whatever
     * the file holds. If the file does not exist, the PUT is still sent with no body and the
     * server's reply is returned. Only IOException is caught here, so other exceptions propagate
     * after the finally block runs.
     */
    public APIResponse doPut(Uri fileUri, Map<String, String> query, String... pathSegments) {
        APIResponse resp = null;
        try {
            HttpURLConnection conn = getConnection(query, pathSegments);
            if (conn != null) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MULTIPART_BOUNDARY);
                conn.setRequestMethod("PUT");
                Log.d(TAG, "PUT to " + conn.getURL());

                startTimer();
                File file = new File(fileUri.getPath());
                if (file.exists()) {
                    Log.d(TAG, "Writing "+file.length()+" bytes to output stream for file " + file.toString());

                    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
                    try {
                        dos.writeBytes(MULTIPART_DELIM + MULTIPART_BOUNDARY + MULTIPART_CRLF);
                        dos.writeBytes("Content-Disposition: form-data; name=\""+fileUri.getLastPathSegment()+"\";"
                                + "filename=\""+fileUri.getLastPathSegment()+"\"" + MULTIPART_CRLF);
                        dos.writeBytes("Content-Type: image/jpeg" + MULTIPART_CRLF);
                        dos.writeBytes(MULTIPART_CRLF);

                        FileInputStream fis = new FileInputStream(fileUri.getPath());
                        try {
                            int bytesAvailable = fis.available();
                            // The buffer follows what the stream reports as immediately available,
                            // capped at 1024: 300 available gives a 300-byte buffer, 5000 gives
                            // 1024, and 0 falls back to 1024. The loop reads to end of file either
                            // way.
                            int bufferSize = bytesAvailable > 0 ? Math.min(bytesAvailable, 1024) : 1024;
                            byte[] buffer = new byte[bufferSize];
                            int numberOfBytes;
                            while((numberOfBytes = fis.read(buffer, 0, buffer.length)) != -1) {
                                dos.write(buffer, 0, numberOfBytes);
                            }
                        } finally {
                            fis.close();
                        }
                        // A CRLF ends the file bytes, then the closing boundary with a trailing
                        // "--" marks the last part.
                        dos.writeBytes(MULTIPART_CRLF);
                        dos.writeBytes(MULTIPART_DELIM + MULTIPART_BOUNDARY + MULTIPART_DELIM + MULTIPART_CRLF);

                        dos.flush();
                    } finally {
                        // Closing the data stream also closes the connection's output stream,
                        // which happens before getAPIResponse reads the reply.
                        dos.close();
                    }
                } else {
                    Log.w(TAG, "Unable to find file " + fileUri.getPath());
                }

                resp = getAPIResponse(conn);
            } else {
                resp = this.getEmptyAPIResponse();
            }
        } catch (IOException e) {
            Log.e(e);
            if (resp != null) {
                resp.setException(e);
            }
        } finally {
            stopTimer();
            logElapsedTime("PUT", Joiner.on("/").skipNulls().join(pathSegments), fileUri);
        }
        return resp;
    }

    /**
     * JSON PUT to resource/resourceId with an optional query; data must be non-null because it is
     * serialized with toString. The log label joins resource and id with "/", so a null id appears
     * as "null" there while the Joiner drops it from the URL.
     */
    public APIResponse doPut(String resource, String resourceId, JSONObject data, Map<String, String> queryData) {
        APIResponse resp = null;
        try {
            HttpURLConnection conn = getConnection(queryData, resource, resourceId);
            if (conn != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestMethod("PUT");
                Log.d(TAG, "PUT to " + conn.getURL() + ": " + data);

                startTimer();
                BufferedWriter out = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                out.write(data.toString());
                out.flush();
                out.close();

                resp = getAPIResponse(conn);
            } else {
                resp = this.getEmptyAPIResponse();
            }
        } catch (Exception e) {
            Log.e(e);
            if (resp != null) {
                resp.setException(e);
            }
        } finally {
            stopTimer();
            logElapsedTime("PUT", resource + "/" + resourceId, data);
        }

        return resp;
    }

    /**
     * Sends a PUT whose body is the placeholder text the JSON overload uses for null data.
     */
    public APIResponse doPut(Map<String, String> query, String... pathSegments) {
        return doPut((JSONObject) null, query, pathSegments);
    }

    /**
     * Unlike the resource/id overload, null data is accepted: a fixed placeholder text is sent in
     * its place.
     */
    public APIResponse doPut(JSONObject data, Map<String, String> query, String... pathSegments) {
        APIResponse resp = null;
        try {
            HttpURLConnection conn = getConnection(query, pathSegments);
            if (conn != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestMethod("PUT");
                String body;
                if (data == null) {
                    body = "---This request body intentionally left blank---";
                } else {
                    body = data.toString();
                }
                // The length is counted in UTF-8 bytes, not characters, so it matches what the
                // writer sends; a body of {"a":1} gives 7.
                conn.setRequestProperty("Content-length", String.valueOf(body.getBytes("UTF-8").length));

                BufferedWriter out = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                out.write(body);
                out.flush();
                out.close();
                Log.d(TAG, "PUT to " + conn.getURL() + ": " + body);

                // The body is already written at this point, so the timer here covers only reading
                // the reply.
                startTimer();
                resp = getAPIResponse(conn);
            } else {
                resp = this.getEmptyAPIResponse();
            }
        } catch (Exception e) {
            Log.e(e);
            if (resp != null) {
                resp.setException(e);
            }
        } finally {
            stopTimer();
            logElapsedTime("PUT", Joiner.on("/").skipNulls().join(pathSegments), (JSONObject) null);
        }

        return resp;
    }

    /**
     * DELETE to the joined segments with an optional query; setDoOutput(false) means no body is
     * sent.
     */
    public APIResponse doDelete(Map<String, String> query, String... pathSegments) {
        APIResponse resp = null;
        try {
            HttpURLConnection conn = getConnection(query, pathSegments);
            if (conn != null) {
                conn.setDoOutput(false);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestMethod("DELETE");
                Log.d(TAG, "DELETE from " + conn.getURL());

                startTimer();
                resp = getAPIResponse(conn);
            } else {
                resp = this.getEmptyAPIResponse();
            }
        } catch (Exception e) {
            Log.e(e);
            if (resp != null) {
                resp.setException(e);
            }
        } finally {
            stopTimer();
            logElapsedTime("DELETE", Joiner.on("/").skipNulls().join(pathSegments), (JSONObject) null);
        }

        return resp;
    }

    /**
     * Resource/id form of DELETE; String.valueOf logs a null id as "null" while the Joiner drops
     * it from the URL.
     */
    public APIResponse doDelete(Map<String, String> queryData, String resource, String resourceId) {
        APIResponse resp = null;
        try {
            HttpURLConnection conn = getConnection(queryData, resource, resourceId);
            if (conn != null) {
                conn.setDoOutput(false);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestMethod("DELETE");
                Log.d(TAG, "DELETE from " + conn.getURL());

                startTimer();
                resp = getAPIResponse(conn);
            } else {
                resp = this.getEmptyAPIResponse();
            }
        } catch (Exception e) {
            Log.e(e);
            if (resp != null) {
                resp.setException(e);
            }
        } finally {
            stopTimer();
            logElapsedTime("DELETE", resource, String.valueOf(resourceId));
        }

        return resp;
    }

    /**
     * Posts to the error-log resource only in non-debuggable builds; debuggable builds only log
     * locally. The JSON holds an ISO 8601 event date and the reason and details joined by a
     * newline. If the call fails or returns null, a new Timer reruns this method after five
     * minutes, with a fresh event date. Retries repeat every five minutes until one succeeds.
     */
    public void postErrorLog(final String reason, final String errorDetails) {
        Log.d(TAG, "postErrorLog(), reason: " + reason + ", errorDetails: " + errorDetails);

        if (!CyneVioApplication.isDebuggable()) {
            JSONObject errorJson = new JSONObject();
            String eventDate = Utility.getIso8601Format()
                    .format(new Date(System.currentTimeMillis()));

            try {
                errorJson.put("eventDate", eventDate);
                errorJson.put("details", reason + "\n" + errorDetails);
            } catch (JSONException e) {
                // A failure to add a field is only logged; the post still goes out with the fields
                // that were set.
                Log.e(TAG, e);
            }

            APIResponse response = APIHelper.getInstance().doPost("error-log", errorJson);

            if (response == null || !response.success()) {
                Log.w(TAG, "There was a problem calling API error-log. Scheduling a retry...");

                // Try again in five minutes...
                Timer retryTimer = new Timer();
                retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "postErrorLog() retry timer running...");
                        APIHelper.getInstance().postErrorLog(reason, errorDetails);
                    }
                }, ERROR_LOG_RETRY_MINUTES * 60L * 1000L);
            }
        }
    }

    /**
     * Read on every request through getAPIPath, so a change takes effect on the next call.
     */
    public String getServerPath() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(PREF_SERVER_PATH, DEFAULT_SERVER_PATH);
    }

    /**
     * commit writes synchronously before observers are told. They receive the value read back from
     * preferences, so setServerPath(null) removes the key and they get DEFAULT_SERVER_PATH.
     */
    public void setServerPath(String serverPath) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(PREF_SERVER_PATH, serverPath).commit();

        notifyServerPathChanged(getServerPath());
    }

    public void addServerPathObserver(ServerPathObserver observer) {
        mServerPathObservers.add(observer);
    }

    private void notifyServerPathChanged(String serverPath) {
        for (ServerPathObserver item : mServerPathObservers) {
            item.onServerPathUpdated(serverPath);
        }
    }

    /**
     * Returns the stored token trimmed of surrounding whitespace, or null when none is stored;
     * getHttpURLConnection places it after "Basic " in the Authorization header.
     */
    public String getAuthorizationToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String token = preferences.getString(PREF_AUTHORIZATION_TOKEN, null);
        return token != null ? token.trim() : token;
    }

    public void setAuthorizationToken(String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(PREF_AUTHORIZATION_TOKEN, token).commit();
    }

    public String getLastLoginEmail() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString(PREF_LAST_LOGIN_EMAIL, null);
    }

    public void setLastLoginEmail(String email) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        preferences.edit().putString(PREF_LAST_LOGIN_EMAIL, email).commit();
    }

    /**
     * Every URL starts with the server path plus "/api/", so path segments are appended without a
     * leading slash.
     */
    private String getAPIPath() {
        return String.format("%s/api/", getServerPath());
    }

    private HttpURLConnection getConnection(String... pathSegments) throws IOException {
        return getConnection(DEFAULT_ACCEPT_HEADER_VALUE, null, pathSegments);
    }

    private HttpURLConnection getConnection(Map<String, String> queryData, String... pathSegments) throws IOException {
        return getConnection(DEFAULT_ACCEPT_HEADER_VALUE, queryData, pathSegments);
    }

    /**
     * Builds the full URL, probes it, and only then opens the connection the caller configures.
     * Returns null when the probe fails; each request method then returns an empty timed-out
     * response, and downloadFile returns false. The query string is appended only for a non-empty
     * map.
     */
    private HttpURLConnection getConnection(String accept, Map<String, String> queryData, String... pathSegments)
            throws IOException {
        Joiner joiner = Joiner.on("/").skipNulls();
        URL url;
        if (queryData != null && queryData.size() > 0) {
            String queryString = buildQueryString(queryData);
            url = new URL(getAPIPath() + joiner.join(pathSegments) + queryString);
        } else {
            url = new URL(getAPIPath() + joiner.join(pathSegments));
        }

        HttpURLConnection conn = null;
        if (isHostAvailable(accept, url)) {
            conn = getHttpURLConnection(accept, url);
        }

        return conn;
    }

    /**
     * Settings shared by the probe and the real request: no caching, no user interaction,
     * redirects followed, the inherited timeouts, plus Accept and Authorization headers. No method
     * is set, so it stays GET unless the caller changes it.
     */
    @NonNull
    private HttpURLConnection getHttpURLConnection(String accept, URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
        conn.setReadTimeout(HTTP_READ_TIMEOUT);

        conn.setRequestProperty("Accept", accept);
        conn.setRequestProperty("Authorization", String.format("Basic %s", getAuthorizationToken()));
        return conn;
    }

    /**
     * Joins key=value pairs with "&" after a leading "?" in the map's iteration order. Only values
     * are URL-encoded; keys are appended as they are. With that order, {"page": "2", "q": "a b"}
     * gives "?page=2&q=a+b".
     */
    private String buildQueryString(Map<String, String> queryData) throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder("?");

        int index = 0;
        Set keys = queryData.keySet();
        Iterator keyIter = keys.iterator();
        while (keyIter.hasNext()) {
            Object key = keyIter.next();
            if (index != 0) {
                queryString.append("&");
            }
            queryString.append(key);
            queryString.append("=");
            queryString.append(URLEncoder.encode(queryData.get(key), "UTF-8"));
            index++;
        }

        return queryString.toString();
    }

    /**
     * Reads the status and message, then the body. For 2xx and 3xx the body comes from the input
     * stream, for 400 and above from the error stream, and codes below 200, including -1, leave
     * the JSON unset. An IOException is stored on the response, with the timed-out flag set for a
     * socket timeout, so this method never returns null.
     */
    private APIResponse getAPIResponse(HttpURLConnection conn) {
        Log.d(TAG, "getAPIResponse(), connection: " + conn);

        APIResponse resp = new APIResponse();
        try {
            int respCode = conn.getResponseCode();
            String respMsg = conn.getResponseMessage();
            Log.d(TAG, "response: " + respCode + " - " + respMsg);

            resp.setResponseCode(respCode);
            resp.setResponseMessage(respMsg);
            if (respCode >= 200 && respCode < 400) {
                resp.setJSON(readLines(conn.getInputStream()));
            } else if (respCode >= 400) {
                // An error response may have no body, and then no error stream.
                InputStream errorStream = conn.getErrorStream();
                String body = errorStream != null ? readLines(errorStream) : "";

                if (body.length() > 0) {
                    resp.setJSON(body);
                }
            }
        } catch (IOException e) {
            Log.e(e);
            resp.setException(e);

            if (e instanceof SocketTimeoutException) {
                resp.setRequestTimedOut(true);
            }
        }

        return resp;
    }

    /** Reads the stream to its end, each line followed by "\n", and closes it. */
    private static String readLines(InputStream inputStream) throws IOException {
        // InputStreamReader without a charset decodes the body with the platform default.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

    /**
     * Sends a separate request to the same URL with the same headers and reports true for any
     * status, including 4xx and 5xx; -1 from getResponseCode means no valid HTTP reply. An unknown
     * host also sends the local broadcast action_unknown_host_error; other I/O errors only yield
     * false.
     */
    private boolean isHostAvailable(String accept, URL url) {
        boolean result = false;
        try {
            HttpURLConnection conn = getHttpURLConnection(accept, url);
            try {
                if (conn.getResponseCode() != -1) result = true;
            } finally {
                // The probe connection is disconnected even when reading the status throws.
                conn.disconnect();
            }
        } catch (IOException e) {
            if (e instanceof UnknownHostException) {
                Intent unknownHostIntent = new Intent("action_unknown_host_error");
                LocalBroadcastManager.getInstance(CyneVioApplication.getContext()).sendBroadcast(unknownHostIntent);
                Log.e(TAG, String.format("Unknown host: %s", url.getHost()));
            }
        }
        return result;
    }

    /**
     * Returned when the host probe fails, so no request was made; it carries the same timed-out
     * flag that getAPIResponse sets on a SocketTimeoutException.
     */
    private APIResponse getEmptyAPIResponse() {
        APIResponse apiResponse = new APIResponse();
        apiResponse.setRequestTimedOut(true);
        return apiResponse;
    }

}
