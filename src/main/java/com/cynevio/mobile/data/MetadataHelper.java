package com.cynevio.mobile.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads metadata resources and replaces their local tables. It is a process-wide singleton,
 * and only the Context from the first getInstance call is kept.
 */
public class MetadataHelper {
	private static final String TAG = LogUtils.makeLogTag(MetadataHelper.class);

	private Context mContext;
	private static MetadataHelper mInstance;

	// Key to store last update time in Shared Preferences
	private static final String PREF_LAST_METADATA_UPDATE_TIME = "pref_last_metadata_update_time";

	private MetadataHelper(Context context) {
		mContext = context;
	}

	public static MetadataHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MetadataHelper(context);
		}
		return mInstance;
	}

	/**
	 * Method to do the actual tedious and seemingly endless updates.
	 *
	 * @return boolean
	 *
	 * TODO WE ABSOLUTELY NEED TO BE SMART ABOUT DOING UPDATES, E.G. DELETE FROM DB ONLY THE DATA WE NEED TO UPDATE
	 */
	public boolean updateAllData() {
		// This is returned only on success; failures return false from the catch.
		final boolean updated = true; // TODO Remove this
		Log.d(TAG, "Beginning update of metadata ...");

		Intent syncStartIntent = new Intent("action_metadata_sync_started");
		// Start and finish broadcasts always pair up, because the finish broadcast is sent in
		// finally even when the catch returns false.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(syncStartIntent);

		// The first resource that throws stops the rest and skips storing the update time.
		// updateNeeded then stays true and the next run retries everything.
		try {
			// MAKE SURE TO CALL & ADD EVERY NEW METADATA TABLE TO THIS!!!!!!!!!
						
			replaceStringIdResource("property-types");
			replaceStringIdResource("room-types");
			replaceStringIdResource("item-collections");
			replaceIntegerIdResource("item-statuses");
			// Items must follow item-collections, because ItemsTableHelper.getContentValues walks
			// the collection table to find each item's root.
			replaceStringIdResource(ItemsTableHelper.TABLE_NAME);
			replaceStringIdResource("checklist-items");
			replaceStringIdResource("problems");
			replaceIntegerIdResource("significances");
			replaceStringIdResource("specifications");
			replaceStringIdResource(LimitationsTableHelper.TABLE_NAME);
			replaceIntegerIdResource("inspection-statuses");
			replaceStringResource("default-limitations");

			/** Update succeeded, save last modify time to shared preferences */
			storeLastMetadataUpdateTime(System.currentTimeMillis());

		} catch (Exception e) {
			Log.e(TAG, "Error on metadata update", e);

			return false;
		} finally {
			Log.d(TAG, "Broadcasting metadata sync finished...");
			Intent syncEndIntent = new Intent("action_metadata_sync_finished");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(syncEndIntent);
		}

		return updated; // TODO What exactly is this?  Doc or remove
	}

	private void storeLastMetadataUpdateTime(long time) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// commit writes synchronously, so the time is stored before updateAllData returns.
		sp.edit().putLong(PREF_LAST_METADATA_UPDATE_TIME, time).commit();
	}

	/**
	 * Runs a full metadata update if one is needed.
	 */
	public void updateAllDataIfNeeded() {
		// updateNeeded is true only before the first stored update time or after
		// clearSharedPreferences.
		if(updateNeeded()) {
			updateAllData();
		}
	}

	/**
	 * HACK: Dangerous method to delete all metadata tables from the database.
	 */
	public void deleteAllData() {
		
		Log.d(TAG, "Beginning delete of all metadata ...");
		// All deletes share one transaction. Any exception is rethrown, and endTransaction without
		// setTransactionSuccessful rolls every delete back.
		CyneVioApplication.getDatabase().beginTransaction();
		
		try {
			// MAKE SURE TO CALL & ADD EVERY NEW METADATA TABLE TO THIS!!!!!!!!!			

			deleteStringIdResource("item-collections");
			deleteIntegerIdResource("item-statuses");
			deleteStringIdResource(ItemsTableHelper.TABLE_NAME);
			deleteStringIdResource("checklist-items");
			deleteStringIdResource("problems");
			new ProblemsTableHelper().deleteInspectionSpecificMetadata();
			deleteIntegerIdResource("significances");
			deleteStringIdResource("specifications");
			deleteStringIdResource("room-types");
			deleteStringIdResource("property-types");
			deleteStringIdResource(LimitationsTableHelper.TABLE_NAME);
			// LimitationsTableHelper.deleteAll leaves property-specific rows, so this call removes
			// the rest.
			new LimitationsTableHelper().deleteInspectionSpecificMetadata();
			deleteIntegerIdResource("inspection-statuses");
			deleteStringIdResource("default-limitations");
			deleteStringResource("default-limitations");

			CyneVioApplication.getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "Error on metadata delete, rolling back transaction", e);
			// Precise rethrow: the try body throws only unchecked exceptions, so no throws clause
			// is needed.
			throw e; // Escalate, we need to know about this.
		} finally {
			Log.d(TAG, "Successful delete of metadata");
			CyneVioApplication.getDatabase().endTransaction();
		}
	}

	public void clearSharedPreferences() {
		clearLastUpdateTime();
		clearMetadataSyncStatus();
	}

	private void clearLastUpdateTime() {
		// Zero is what updateNeeded reads as never updated, so this forces a full update next
		// time.
		storeLastMetadataUpdateTime(0l);
	}

	private void clearMetadataSyncStatus() {
		PreferencesHelper ph = new PreferencesHelper();
		ph.setMetadataSyncStatus("OK");
	}

	/**
	 * An update is needed when no update time has been stored.
	 *
	 * @return
	 */
	public boolean updateNeeded() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		long lastUpdateTime = sp.getLong(PREF_LAST_METADATA_UPDATE_TIME, 0);

		/**
		 * TODO Make this smarter - determine diff / delta between last update and now
		 */
		return (lastUpdateTime == 0);
	}
	//
	// SYNCHRONOUS HTTP REQUEST METHODS
	//

	//This method will specifically replace the String Id entities with those
	//included in the server response.
	//This will delete them locally and completely replace them all with the downloaded entities
	//However, if this resource has pending/un-synced operations in the InspectionSyncTable,
	//it is left alone until those have been synced.
	private void replaceStringIdResource(String resource) throws Exception {
		
		// A resource with unsynced local operations is skipped entirely, so pending rows are not
		// wiped before upload. updateAllData still counts the resource as done.
		if(InspectionSyncTableHelper.hasPendingSyncRowsForResource(resource)){
			//We have a pending operation that we don't want to clobber so we should abort this replace
			Log.w(TAG, "Pending sync rows for resource " + resource + " so not deleting and refreshing!");
		} else {
			//No pending sync operations for this resource, so go ahead and delete all of those for this resource
			//and update with what the server has
			APIResponse resp = APIHelper.getInstance().doGet(resource);

			displayLoginIfNeeded(resp);
			
			if (resp.getJSON() != null) {
				Log.d(TAG, String.format("MetadataHelper.%s response JSON: %s", resource, resp.getJSON()));
				BaseTableHelper h = BaseTableHelper.getTableHelper(resource);
				Log.d(TAG, "Begin database transaction");
				CyneVioApplication.getDatabase().beginTransaction();
				// The delete runs inside the transaction, so if success is never marked,
				// endTransaction brings the old rows back.
				deleteStringIdResource(resource);
				try {
					// A body that is not a valid JSON array commits nothing, which keeps the old
					// rows without raising an error.
					if (Utility.isJSONArrayValid(resp.getJSON())) {
						JSONArray coll = new JSONArray(resp.getJSON());
						for (int i = 0; i < coll.length(); i++) {
							JSONObject ic = coll.getJSONObject(i);
							String id = ic.getString("id");
							// A failed insert is only logged; the transaction still commits
							// without that row.
							if (h.insert(ic)) {
								Log.d(TAG, String.format("Insert %s id=%s successful", resource, id));
							} else {
								Log.d(TAG, String.format("Insert %s id=%s failed", resource, id));
							}
						}
						Log.d(TAG, "Set database transaction successful");
						CyneVioApplication.getDatabase().setTransactionSuccessful();
					}
					
				} catch (Exception e) {
					// Rethrown, as in the integer and string variants. The old rows are
					// restored and updateAllData stops.
					throw e;
				} finally {
					Log.d(TAG, "End database transaction");
					CyneVioApplication.getDatabase().endTransaction();
				}
			} else {
				// Without JSON, a stored exception, a non-timeout status or a timeout raises an
				// error. The old rows are kept and updateAllData does not store the update time.
				if (resp.getException() != null) {
					throw resp.getException();
				}
				if(!resp.isRequestTimedOut()){
					throw new RuntimeException(resp.getResponseCode() + " - " + resp.getResponseMessage());
				}
				throw new RuntimeException("Request timed out: " + resource);
			}
		}
	}
	
	//This method will specifically replace the Integer Id entities with those
	//included in the server response.
	//This will delete them locally and completely replace them all with the downloaded entities
	//However, if this resource has pending/un-synced operations in the InspectionSyncTable,
	//it is left alone until those have been synced.
	private void replaceIntegerIdResource(String resource) throws Exception {
		
		if(InspectionSyncTableHelper.hasPendingSyncRowsForResource(resource)){
			//We have a pending operation that we don't want to clobber so we should abort this replace
			Log.w(TAG, "Pending sync rows for resource " + resource + " so not deleting and refreshing!");
		} else {
			//No pending sync operations for this resource, so go ahead and delete all of those for this resource
			//and update with what the server has
			APIResponse resp = APIHelper.getInstance().doGet(resource);
			
			displayLoginIfNeeded(resp);

			if (resp.getJSON() != null) {
				Log.d(TAG, String.format("MetadataHelper.%s response JSON: %s", resource, resp.getJSON()));
				BaseIntegerIdTableHelper h = BaseIntegerIdTableHelper.getTableHelper(resource);		
				Log.d(TAG, "Begin database transaction");
				CyneVioApplication.getDatabase().beginTransaction();
				deleteIntegerIdResource(resource);
				try{
					if(Utility.isJSONArrayValid(resp.getJSON())) {
						JSONArray coll = new JSONArray(resp.getJSON());
						for (int i = 0; i < coll.length(); i++) {
							JSONObject ic = coll.getJSONObject(i);
							int id = ic.getInt("id");
							if (h.insert(ic)) {
								Log.d(TAG, String.format("Insert %s id=%d successful", resource, id));
							} else {
								Log.d(TAG, String.format("Insert %s id=%d failed", resource, id));
							}	
						}		
						Log.d(TAG, "Set database transaction successful");
						CyneVioApplication.getDatabase().setTransactionSuccessful();
					}
				} catch (Exception e) {
					throw e;
				} finally {
					Log.d(TAG, "End database transaction");
					CyneVioApplication.getDatabase().endTransaction();
				}
			} else {
				if (resp.getException() != null) {
					throw resp.getException();
				}
				if(!resp.isRequestTimedOut()){
					throw new RuntimeException(resp.getResponseCode() + " - " + resp.getResponseMessage());
				}
				throw new RuntimeException("Request timed out: " + resource);
			}
		}
	}
	
	//This method will specifically replace the String entities with those
	//included in the server response.
	//This will delete them locally and completely replace them all with the downloaded entities
	private void replaceStringResource(String resource) throws Exception {
			// There is no pending-sync check here. Each array element is a bare string passed to
			// insert(String).
			APIResponse resp = APIHelper.getInstance().doGet(resource);
			
			displayLoginIfNeeded(resp);

			if (resp.getJSON() != null) {
				Log.d(TAG, String.format("MetadataHelper.%s response JSON: %s", resource, resp.getJSON()));
				BaseTableHelper h = BaseTableHelper.getTableHelper(resource);		
				Log.d(TAG, "Begin database transaction");
				CyneVioApplication.getDatabase().beginTransaction();
				deleteStringResource(resource);
				try{
					if(Utility.isJSONArrayValid(resp.getJSON())) {
						JSONArray coll = new JSONArray(resp.getJSON());
						for (int i = 0; i < coll.length(); i++) {
							String id = coll.getString(i);
							if (h.insert(id)) {
								Log.d(TAG, String.format("Insert %s id=%s successful", resource, id));
							} else {
								Log.d(TAG, String.format("Insert %s id=%s failed", resource, id));
							}	
						}		
						Log.d(TAG, "Set database transaction successful");
						CyneVioApplication.getDatabase().setTransactionSuccessful();
					}
				} catch (Exception e) {
					throw e;
				} finally {
					Log.d(TAG, "End database transaction");
					CyneVioApplication.getDatabase().endTransaction();
				}
			} else {
				if (resp.getException() != null) {
					throw resp.getException();
				}
				if(!resp.isRequestTimedOut()){
					throw new RuntimeException(resp.getResponseCode() + " - " + resp.getResponseMessage());
				}
				throw new RuntimeException("Request timed out: " + resource);
			}
	}

	//Method displayLoginIfNeeded is called when we are doing a GET of meta data resources.
	//If we ever get a return code of 401 it means our authentication has become
	//invalid and we need to send the broadcast action to get the user to login again.
	private void displayLoginIfNeeded(APIResponse resp) {
		// This only broadcasts; the caller still goes on to handle the response body.
		if (resp.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			Intent loginNeededIntent = new Intent("action_login_needed");
			LocalBroadcastManager.getInstance(CyneVioApplication.getContext()).sendBroadcast(loginNeededIntent);
		}
	}

	private void deleteStringIdResource(String resource) {
		BaseTableHelper h = BaseTableHelper.getTableHelper(resource);
		Log.d(TAG, String.format("Deleting all %s rows....", resource));
		h.deleteAll();
	}

	private void deleteIntegerIdResource(String resource) {
		BaseIntegerIdTableHelper h = BaseIntegerIdTableHelper.getTableHelper(resource);
		Log.d(TAG, String.format("Deleting all %s rows....", resource));
		h.deleteAll();
	}
	
	private void deleteStringResource(String resource) {
		// Special Case of String Resource....
		deleteStringIdResource(resource);
	}
}
