/*
 * Runs a bound service whose clients fetch a filtered list of properties off the main thread. A
 * client gets the service through LocalBinder, sets a Callback, then calls fetchProperties. Each
 * call starts its own AsyncTask that does a GET on "properties" and keeps only the entries whose
 * inspection status passes the given InspectionParams. It then hands the resulting PropertiesList
 * to whatever callback is set when the task finishes. The callback field is the state shared
 * between the service and its tasks.
 */
package com.cynevio.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.cynevio.mobile.domain.Property;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implement a bound Service to provide functionality such as listing properties.
 *
 * Clients of this Service use {@link #setCallback} to set up a callback listener.
 * Operations start immediately.
 * Activities should call {@link #setCallback} with null in onPause().
 * Activities should call {@link #setCallback} when they get the service binding in onServiceConnected().
 */
public class InspectionService extends Service {

    private static final String TAG = LogUtils.makeLogTag(InspectionService.class);

    /**
     * One binder is made per service and returned to every client, so all bound clients reach the
     * same instance and the same callback field.
     */
    private final IBinder mLocalBinder = new LocalBinder();

    /**
     * Read by the tasks on the main thread in onProgressUpdate and onPostExecute; while it is
     * null, progress and results are dropped.
     */
    private Callback mCallback;

    private static final String JSON_INSPECTION_STATUS = "inspectionStatus";

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    public class LocalBinder extends Binder {
        public InspectionService getService() {
            return InspectionService.this;
        }
    }

    /**
     * Call this function to start a background operation which fetches properties and details.
     *
     * @param dataObject
     */
    public void fetchProperties(InspectionParams dataObject) {
        // A new task is needed for each call, since an AsyncTask instance runs only once;
        // overlapping calls each report to the current callback.
        FetchPropertiesAsyncTask task = new FetchPropertiesAsyncTask();
        task.execute(dataObject);
    }

    private final class FetchPropertiesAsyncTask extends AsyncTask<InspectionParams, Integer, PropertiesList> {

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (mCallback != null && progress.length > 0) {
                for (int num : progress) {
                    mCallback.onOperationProgress(num);
                }
            }
        }

        @Override
        protected PropertiesList doInBackground(InspectionParams... dataObject) {
            // Only the first params object is used.
            InspectionParams inspectionParams = dataObject[0];
            PropertiesList complexResult = new PropertiesList();
            try {
                APIResponse resp = APIHelper.getInstance().doGet("properties");
                // A failed response or a body that is not a JSON array sets an error message, so
                // isSuccess() is false.
                if (resp.success()) {
                    if (Utility.isJSONArrayValid(resp.getJSON())) {
                        JSONArray properties = new JSONArray(resp.getJSON());
                        for (int i = 0; i < properties.length(); i++) {
                            JSONObject objProp = properties.getJSONObject(i);
                            // A missing or non-integer inspectionStatus throws out of the loop to
                            // the outer catch, so the result keeps properties added before that
                            // entry but also carries an error message.
                            int inspectionStatus = objProp.getInt(JSON_INSPECTION_STATUS);
                            if (inspectionParams.acceptInspectionStatus(inspectionStatus)) {
                                // A JSONException while building one property is logged and skips
                                // only that entry, leaving the result successful.
                                try {
                                    complexResult.addProperty(Property.buildFromJSON(objProp));
                                }
                                catch (JSONException ex) {
                                    com.cynevio.mobile.misc.Log.w(TAG, "Error building property #" + i + " of " + properties.length(), ex);
                                }
                            }
                        }
                    } else {
                        complexResult.setErrorMessages("Response is not a JSON array");
                    }
                } else {
                    complexResult.setErrorMessages("Could not fetch properties");
                }
            } catch (JSONException ex) {
                Log.e(TAG,"Could not parse JSON", ex);
                complexResult.setErrorMessages("Error parsing JSON: " + ex.getMessage() );
            }
            // Returns a list on every path, so callers check isSuccess() rather than null.
            return complexResult;
        }

        /**
         * Runs on the main thread after doInBackground; if no callback is set at that moment, the
         * result is discarded.
         */
        protected void onPostExecute(PropertiesList result) {
            if (mCallback != null) {
                mCallback.onOperationCompleted(result);
            }
        }
    }

    /**
     * Assign a callback for this object so we can notify the caller of the results and any
     * progress updates
     *
     * @param callback
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onOperationCompleted(PropertiesList properties);
        void onOperationProgress(int progressPercent);
    }

    /**
     * With no statuses added the filter accepts everything; after addRequiredInspectionStatus(2)
     * and (3), an entry with status 3 is kept and one with status 5 is skipped. Repeated adds
     * change nothing, since a set holds them.
     */
    public static class InspectionParams {
        public boolean fetchDetails = false;
        public Set<Integer> inspectionStatuses = null;
        public void addRequiredInspectionStatus(int inspectionStatus) {
            if (inspectionStatuses == null) {
                inspectionStatuses = new HashSet<>();
            }
            inspectionStatuses.add(inspectionStatus);
        }
        boolean acceptInspectionStatus(int inspectionStatus) {
            return (inspectionStatuses == null || inspectionStatuses.contains(inspectionStatus));
        }
    }

    /**
     * Holds accepted properties in arrival order plus one error message; the last setErrorMessages
     * call wins, and success means no message was set.
     */
    public static class PropertiesList {
        private List<Property> mProperties = new ArrayList<>();
        private String mErrorMessages;
        public void setErrorMessages(String err) { mErrorMessages = err; }
        public String getErrorMessages() { return mErrorMessages; }
        public boolean isSuccess() { return mErrorMessages == null; }
        public void addProperty(Property prop) { mProperties.add(prop); }
        public List<Property> getProperties() { return mProperties; }
    }

}
