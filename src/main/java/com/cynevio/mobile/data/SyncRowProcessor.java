/*
 * Sends one pending inspection sync row to the server and decides whether syncing should go on:
 * process routes INSERT and UPDATE rows to syncPut and DELETE rows to syncDelete, which pick a
 * call by table name, build the query and payload from local data, and hand the response to
 * handleResponse. A successful response applies server side effects, server-assigned ids and
 * property changes to the local database. A failed one is classified by HTTP code into short
 * retry, long retry, upgrade-needed or unrecoverable sync states. The retry timers and the
 * per-property short-retry tasks are static, so every instance shares them, while collaborators
 * come from setters or are created lazily by their getters.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.CyneVioService;
import com.cynevio.mobile.activity.UploadErrorDialogActivity;
import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.PropertyItemMedia;
import com.cynevio.mobile.domain.PropertyItemSpecification;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.UpdateItemStatusAsyncTask;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;
import com.cynevio.mobile.net.AWSHelper;
import com.cynevio.mobile.net.AWSResponse;
import com.cynevio.mobile.net.ShortCycleInspectionSyncTimerTaskFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRowProcessor extends AbstractSyncRowProcessor {

	private static final String TAG = LogUtils.makeLogTag(SyncRowProcessor.class);
	/**
	 * Delay before a property's short-cycle retry task runs: 5 * 60 * 1000 = 300000 ms, scheduled
	 * once per failure rather than repeating.
	 */
	private static final int SHORT_CYCLE_SYNC_RETRY_INTERVAL_MINUTES = 5;
	/**
	 * Half a minute; retrySyncInPeriod turns it into (int)(0.5 * 60 * 1000) = 30000 ms after a 422
	 * recovery has queued the missing dependent resource.
	 */
	private static final float IMMEDIATE_CYCLE_RETRY_INTERVAL_MINUTES = 0.5f;
	/**
	 * Used as both the first delay and the repeat period of the shared long-cycle task: 1440 * 60
	 * * 1000 = 86400000 ms, which still fits in an int.
	 */
	private static final int LONG_CYCLE_SYNC_RETRY_INTERVAL_MINUTES = 1440; // 24 hours * 60 minutes
	/**
	 * Delay and repeat period of the no-response retry timer, computed in long arithmetic as
	 * 300000 ms.
	 */
	private static final int NO_RESPONSE_SYNC_RETRY_INTERVAL_MINUTES = 5;

	/**
	 * Collaborators used while syncing; each may be replaced through its setter, and a null one is
	 * created on first use by the matching getter.
	 */
	private AbstractSyncRowDao mSyncRowDao;
	private ApiDataBuilder mApiDataBuilder;
	private APIHelper mApiHelper;
	private PropertiesTableHelper mPropertiesTableHelper;
	private SyncErrorDetailBuilder mSyncErrorDetailBuilder;
	private ShortCycleInspectionSyncTimerTaskFactory mShortTimerTaskFactory;

	/**
	 * Shared by every instance: created by the first short retry and reused afterwards, with one
	 * one-shot task per property scheduled on it.
	 */
	private static Timer mShortCycleRetryTimer;
	/**
	 * Holds the single repeating long-cycle task; that task sets it back to null once no property
	 * is left in the long-retry state, so a later 500 response starts a new one.
	 */
	private static Timer mLongCycleRetryTimer;
	/**
	 * Non-null while a no-response retry is pending, which stops further failed responses from
	 * stacking more timers; the task clears it after it has requested a sync.
	 */
	static Timer mNoResponseRetryTimer;
	/**
	 * Maps a property id to the task that retries its sync; a null key stands for metadata rows,
	 * which have no property id and are still accepted by HashMap.
	 */
	private static HashMap<String, TimerTask> mShortCycleRetryTimerTasks = new HashMap<>();

	/**
	 * Setting null here makes getSyncRowDao build an InspectionSyncTableHelper again on its next
	 * call.
	 */
	public void setSyncTableHelper(AbstractSyncRowDao rowDao) {
		mSyncRowDao = rowDao;
	}

	/**
	 * Lazily creates the DAO used for sync-table lookups and resource id changes; the same
	 * instance is kept for the life of this processor.
	 */
	private AbstractSyncRowDao getSyncRowDao() {
		Log.d(TAG, "getSyncRowDao()");
		if (mSyncRowDao == null) {
			mSyncRowDao = new InspectionSyncTableHelper();
		}
		return mSyncRowDao;
	}

	public void setApiPayloadBuilder(ApiDataBuilder builder) {
		mApiDataBuilder = builder;
	}

	private ApiDataBuilder getApiDataBuilder() {
		Log.d(TAG, "getApiDataBuilder()");
		if (mApiDataBuilder == null) {
			mApiDataBuilder = new ApiDataBuilder();
		}
		return mApiDataBuilder;
	}

	public void setApiHelper(APIHelper helper) {
		mApiHelper = helper;
	}

	/**
	 * Falls back to APIHelper.getInstance() when none was injected; every APIHelper call in this
	 * class goes through this getter.
	 */
	public APIHelper getApiHelper() {
		Log.d(TAG, "getApiHelper()");
		if (mApiHelper == null) {
			mApiHelper = APIHelper.getInstance();
		}
		return mApiHelper;
	}

	public void setPropertiesTableHelper(PropertiesTableHelper helper) {
		mPropertiesTableHelper = helper;
	}

	public PropertiesTableHelper getPropertiesTableHelper() {
		Log.d(TAG, "getPropertiesTableHelper()");
		if (mPropertiesTableHelper == null) {
			mPropertiesTableHelper = new PropertiesTableHelper();
		}
		return mPropertiesTableHelper;
	}

	public void setSyncErrorDetailBuilder(SyncErrorDetailBuilder builder) {
		mSyncErrorDetailBuilder = builder;
	}

	public SyncErrorDetailBuilder getSyncErrorDetailBuilder() {
		Log.d(TAG, "getSyncErrorDetailBuilder()");
		if (mSyncErrorDetailBuilder == null) {
			mSyncErrorDetailBuilder = new SyncErrorDetailBuilder();
		}
		return mSyncErrorDetailBuilder;
	}

	public void setShortCycleTimerTaskFactory(ShortCycleInspectionSyncTimerTaskFactory timerTaskFactory) {
		mShortTimerTaskFactory = timerTaskFactory;
	}

	private ShortCycleInspectionSyncTimerTaskFactory getShortCycleTimerTaskFactory() {
		Log.d(TAG, "getShortCycleTimerTaskFactory()");
		if (mShortTimerTaskFactory == null) {
			mShortTimerTaskFactory = new ShortCycleInspectionSyncTimerTaskFactory();
		}
		return mShortTimerTaskFactory;
	}

	/**
	 * Returns true when the caller may go on to the next row. A method other than INSERT, UPDATE
	 * or DELETE matches no case and returns false, and any exception thrown while syncing,
	 * including the one a null method raises in the switch, is logged and also returns false.
	 */
	@Override
	public boolean process(InspectionSyncRow row) {
		Log.d(TAG, String.format("process(): %s", row));
		boolean continueSync = false;
		try {
			switch (row.getMethod()) {
				case "INSERT":
				case "UPDATE":
					continueSync = syncPut(row);
					break;
				case "DELETE":
					continueSync = syncDelete(row);
					break;
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return continueSync;
	}

	/**
	 * Returning true without an API call tells the caller to move past rows whose local resource
	 * or parent is gone, or whose payload cannot be built. Association and image cases leave data
	 * null, so handleResponse and its error paths get no payload for them.
	 */
	private boolean syncPut(InspectionSyncRow row) {
		Log.d(TAG, "syncPut(), row: " + row);
		String propertyId = row.getPropertyId();
		String resourceId = row.getResourceId();
		String table = row.getTableName();
		// The query map is shared by every branch below; the image uploads add their metadata to
		// it, and its includePropertyChangesAfter key later decides whether handleResponse applies
		// property changes.
		HashMap<String, String> query = getApiDataBuilder().buildQueryString(propertyId, table);
		APIResponse resp;
		JSONObject data = null;
		switch (table) {
			// Association rows carry the parent id in getResourceId and the associated id in
			// getResourceId2, and are sent without a body.
			case "properties_inspection_status":
				resp = syncNewAssociation(query, "properties", resourceId,
						"inspection-status", row.getResourceId2());
				break;
			case "property_limitations":
				resp = syncNewAssociation(query, "properties", resourceId,
						"limitations", row.getResourceId2());
				break;
			case "property_room_limitations":
				// For room limitations the resource id is the room's id, so the room table is
				// checked rather than the association table.
				if (resourceExists("property_rooms", resourceId)) {
					resp = syncNewAssociation(query, "property-rooms", resourceId,
							"limitations", row.getResourceId2());
				} else {
					// The API call data cannot be built, so there is nothing to send for this row.
					Log.w(TAG, "Cannot build API payload. Resource may have been deleted.");
					return true;
				}
				break;
			case "property_item_limitations":
				resp = syncNewAssociation(query, "property-items", resourceId,
						"limitations", row.getResourceId2());
				break;
			case "property_images":
				// INSERT uploads the image file with its metadata in the query string; any other
				// method sends only the metadata as a JSON body.
				if (resourceExists(table, row.getResourceId())) {
					if (row.getMethod().equals("INSERT")) {
						resp = syncNewPropertyImageResource(query, row);
					} else {
						resp = syncUpdatePropertyImageResource(query, row);
					}
				} else {
                    return true;
				}
				break;
			case "property_room_images":
				// Room images are always sent as a new file upload, whatever the row's method.
				if (resourceExists(table, row.getResourceId())) {
					resp = syncNewPropertyRoomImageResource(query, row);
				} else {
                    return true;
				}
				break;
			case "property_item_media":
                if (resourceExists(table, row.getResourceId())) {
                    // The payload is built from the current local row, so a null result means the
                    // record is no longer there.
                    data = getApiDataBuilder().buildApiPayload(table, resourceId);
                    if (data != null) {
                        // The id is dropped from the body because it is passed to the call
                        // separately as resourceId.
                        data.remove("id");
                        resp = syncNewPropertyItemMediaResource(query, resourceId, data, row);

						// Another sanity check for the status of the image file. Log message if it doesn't exist.
						LogUtils.sendPropertyItemMediaSyncLogIfFileNotExistLocally(TAG, resourceId, data);
					} else {
						// The API call data cannot be built, so there is nothing to send for this row.
                        Log.w(TAG, "Cannot build API payload. Resource may have been deleted.");
                        LogUtils.sendPropertyItemMediaSyncLogIfFileNotExistLocally(TAG, resourceId, null);
                        return true;
					}
				} else {
					return true;
				}
				break;
			default:
				// Every other table is sent as a JSON body to the resource named after the table,
				// after the checks in validateSyncRow.
				data = getApiDataBuilder().buildApiPayload(table, resourceId);

				if (data != null) {
					// A false result skips the row by returning true; validateSyncRow may also
					// alter data, such as removing overrides from a problem, before it is sent.
					if (validateSyncRow(row, data)) {
                        data.remove("id");

                        if (table.equals("problems") && !data.isNull("property")) {
                            // Property-specific problems are sent under their property
                            String propId = (String) data.remove("property");
                            resp = syncNewPropertySpecificMetadata(data, query, propId, "problems", resourceId);
                        } else if (table.equals("limitations") && !data.isNull("property")) {
                            // Property-specific limitations are sent under their property
                            String propId = (String) data.remove("property");
                            resp = syncNewPropertySpecificMetadata(data, query, propId, "specific-limitations", resourceId);
                        } else {
                            resp = getApiHelper().doPut(APIHelper.tableNameToResourceName(table),
                                    resourceId, data, query);
                        }
                    } else {
                        return true;
                    }
				} else {
					// The API call data cannot be built, so there is nothing to send for this row.
					Log.w(TAG, "Cannot build API payload. Resource may have been deleted.");
					return true;
				}
		}
		// Only query maps that ask for changes after a known point trigger property-change
		// handling on success.
		return handleResponse(row, resp, propertyId, data, query.containsKey("includePropertyChangesAfter"));
	}

	/**
	 * Returns false for rows that should be skipped: old rows whose data can never be accepted, or
	 * rows whose parent resource is neither stored locally nor waiting in the sync table.
	 */
	private boolean validateSyncRow(InspectionSyncRow row, JSONObject data) {
	    boolean result = false;
        if (isOldUnrecoverableSyncRow(row, data)) {
            // This is an old sync row for an invalid resource. Just disregard it.
            Log.w(TAG, "Found old unrecoverable sync row: " + row.getTableName() + " - data: " + data.toString());
            return false;
        } else if (!validateResource(row, data)) {
            String tableName = row.getTableName();
            String resId = row.getResourceId();
            Log.e(TAG, "Cannot build API payload. Resource may have been deleted. Table name: " + tableName + ". ResId: " + resId);
            return false;
        } else {
            result = true;
        }
        return result;
    }

	/**
	 * Creates the link between two existing resources; no body is sent, only the two names and
	 * ids.
	 */
	private APIResponse syncNewAssociation(Map<String, String> query, String resource1Name,
										   String resource1Id, String resource2Name, String resource2Id) {
		Log.d(TAG, "syncNewAssociation(), query: " + query + ", path1: " + resource1Name + ", resourceId1: " + resource1Id
				+ ", path2: " + resource2Name + ", resourceId2: " + resource2Id);
		return getApiHelper().doPut(query, resource1Name, resource1Id, resource2Name, resource2Id);
	}

	/**
	 * Sends problems and limitations that belong to one property under that property's path; the
	 * caller has already removed the property attribute from data.
	 */
	@SuppressWarnings("SameParameterValue")
    private APIResponse syncNewPropertySpecificMetadata(JSONObject data, Map<String, String> query,
														String propertyId, String metadataResourceName, String metadataResourceId) {
		Log.d(TAG, "syncNewPropertySpecificMetadata(), data: " + data + ", query: " + query + ", propertyId: " + propertyId
				+ ", metadataResourceName: " + metadataResourceName + ", metadataResourceId: " + metadataResourceId);
		return getApiHelper().doPut(data, query, "properties", propertyId, metadataResourceName, metadataResourceId);
	}

	/**
	 * Reads the local image row, copies its property, cover flag, name and type into the query map
	 * and uploads the file. The file is looked for in the temp directory and then in the cache
	 * directory; for filename a.jpg that is tempdir/a.jpg, then cacheDir/a.jpg. A missing row or
	 * any exception returns null, which handleResponse treats as no response and schedules a
	 * retry.
	 */
	private APIResponse syncNewPropertyImageResource(Map<String, String> query, InspectionSyncRow row) {
		Log.d(TAG, "syncNewPropertyImageResource(), query: " + query + ", row: " + row);
		APIResponse response = null;
		Cursor c = null;
		String resourceId = row.getResourceId();
		try {
			c = CyneVioApplication.getDatabase().query("property_images", null, "ID = ?",
					new String[]{resourceId}, null, null, null);
			if (c.moveToFirst()) {
				int columnIndex_property = c.getColumnIndex("property");
				int columnIndex_on_cover = c.getColumnIndex("on_cover");
				int columnIndex_name = c.getColumnIndex("name");
				int columnIndex_filename = c.getColumnIndex("filename");
				int columnIndex_type = c.getColumnIndex("type");
				String value_property = c.getString(columnIndex_property);
				// The cover flag is stored as an integer; 1 becomes the string true and any other
				// value false, since query values are strings.
				String value_on_cover = c.getInt(columnIndex_on_cover) == 1 ? "true" : "false";
				String value_name = c.getString(columnIndex_name);
				String value_filename = c.getString(columnIndex_filename);
				String value_type = c.getString(columnIndex_type);
				query.put(APIHelper.columnNameToAttributeName("property"), value_property);
				query.put(APIHelper.columnNameToAttributeName("on_cover"), value_on_cover);
				query.put(APIHelper.columnNameToAttributeName("name"), value_name);
				query.put(APIHelper.columnNameToAttributeName("type"), value_type);
				Uri fileUri = Uri.parse(String.format("%s/%s",
						ImageUtils.getImageTempFileDirectory(), value_filename));

				File fileTemp = new File(fileUri.getPath());
				// Falls back to the cache-directory path when the temp copy is absent.
				if (!fileTemp.exists()) {
					// File is missing, check file cache directory
					fileUri = Uri.parse(String.format("%s/%s",
							CyneVioApplication.getContext().getCacheDir(), value_filename));
				}

				response = getApiHelper().doPut(fileUri, query, "property-images", resourceId);
				if (response != null && response.success()) {
					// fileTemp still points at the temp path, so only a temp file that existed is
					// deleted after a successful upload, and a cache copy is kept.
					if (fileTemp.exists()) {
						ImageUtils.deleteTempFile(fileUri.getPath());
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return response;
	}

	/**
	 * Sends changed metadata for an existing image as a JSON body with no file upload; unlike the
	 * insert path, on_cover goes as a JSON boolean and filename is included. Returns null when the
	 * row is missing or an exception occurs.
	 */
	private APIResponse syncUpdatePropertyImageResource(Map<String, String> query, InspectionSyncRow row) {
		Log.d(TAG, "syncUpdatePropertyImageResource(), query: " + query + ", row: " + row);
		APIResponse response = null;
		Cursor c = null;
		String resourceId = row.getResourceId();
		try {
			c = CyneVioApplication.getDatabase().query("property_images", null, "ID = ?",
					new String[]{resourceId}, null, null, null);
			if (c.moveToFirst()) {
				JSONObject data = new JSONObject();
				int columnIndex_property = c.getColumnIndex("property");
				int columnIndex_on_cover = c.getColumnIndex("on_cover");
				int columnIndex_name = c.getColumnIndex("name");
				int columnIndex_filename = c.getColumnIndex("filename");
				int columnIndex_type = c.getColumnIndex("type");
				String value_property = c.getString(columnIndex_property);
				boolean value_on_cover = c.getInt(columnIndex_on_cover) == 1;
				String value_name = c.getString(columnIndex_name);
				String value_filename = c.getString(columnIndex_filename);
				String value_type = c.getString(columnIndex_type);
				data.put(APIHelper.columnNameToAttributeName("property"), value_property);
				data.put(APIHelper.columnNameToAttributeName("on_cover"), value_on_cover);
				data.put(APIHelper.columnNameToAttributeName("name"), value_name);
				data.put(APIHelper.columnNameToAttributeName("filename"), value_filename);
				data.put(APIHelper.columnNameToAttributeName("type"), value_type);
				response = getApiHelper().doPut(APIHelper.tableNameToResourceName("property_images"),
						resourceId, data, query);
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return response;
	}

	/**
	 * Same flow as the property image insert, but keyed by the property_room column and with no
	 * cover flag: metadata in the query string, file from the temp or cache directory, temp file
	 * removed only after a successful upload.
	 */
	private APIResponse syncNewPropertyRoomImageResource(Map<String, String> query, InspectionSyncRow row) {
		Log.d(TAG, "syncNewPropertyRoomImageResource(), query: " + query + ", row: " + row);
		APIResponse response = null;
		Cursor c = null;
		String resourceId = row.getResourceId();
		try {
			c = CyneVioApplication.getDatabase().query("property_room_images", null, "ID = ?",
					new String[]{resourceId}, null, null, null);
			if (c.moveToFirst()) {
				int columnIndex_property_room = c.getColumnIndex("property_room");
				int columnIndex_filename = c.getColumnIndex("filename");
				int columnIndex_name = c.getColumnIndex("name");
				int columnIndex_type = c.getColumnIndex("type");
				String value_property_room = c.getString(columnIndex_property_room);
				String value_filename = c.getString(columnIndex_filename);
				String value_name = c.getString(columnIndex_name);
				String value_type = c.getString(columnIndex_type);
				query.put(APIHelper.columnNameToAttributeName("property_room"), value_property_room);
				query.put(APIHelper.columnNameToAttributeName("name"), value_name);
				query.put(APIHelper.columnNameToAttributeName("type"), value_type);
				Uri fileUri = Uri.parse(String.format("%s/%s",
						ImageUtils.getImageTempFileDirectory(), value_filename));

				File fileTemp = new File(fileUri.getPath());
				if (!fileTemp.exists()) {
					// File is missing, check file cache directory
					fileUri = Uri.parse(String.format("%s/%s",
							CyneVioApplication.getContext().getCacheDir(), value_filename));
				}

				response = getApiHelper().doPut(fileUri, query, "property-room-images", resourceId);
				if (response != null && response.success()) {
					if (fileTemp.exists()) {
						ImageUtils.deleteTempFile(fileUri.getPath());
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return response;
	}

	/**
	 * Two-step upload: a PUT sends the media metadata, and its success response carries a signed
	 * url to which AWSHelper then uploads the file with the row's media_type as content type. A
	 * failed AWS upload sets the result to null, which handleResponse treats as no response. If
	 * the file exists in neither directory, an error log and dialog are produced and the API's
	 * successful response is returned, so the row counts as synced.
	 */
	private APIResponse syncNewPropertyItemMediaResource(Map<String, String> query, String resourceId,
                                                         JSONObject data, InspectionSyncRow row) {
		Log.d(TAG, "syncNewPropertyItemMediaResource(), query: " + query + ", resourceId: " + resourceId + ", data: " + data);
		APIResponse response = null;
		try {
			// Both values are read before any call; a missing key throws JSONException, caught
			// below, and the method returns null without calling the API.
			String filename = data.getString(APIHelper.columnNameToAttributeName("filename"));
			String contentType = data.getString(APIHelper.columnNameToAttributeName("media_type"));
			response = getApiHelper().doPut("property-item-media", resourceId, data, query);
			if (response != null && response.success()) {
				if (response.getJSON() != null) {
					try {
						JSONObject responseJson = new JSONObject(response.getJSON());
						// Get upload URL
						String signedURL = responseJson.getString("url");

						// Get reference to image file
						String tempFilePath = ImageUtils.getImageTempFileDirectory() + "/" + filename;
						String localFilePath = CyneVioApplication.getContext().getCacheDir() + "/" + filename;
						File tempFile = new File(tempFilePath);
						File localFile = new File(localFilePath);

						AWSResponse awsResponse;
						// The temp directory is tried first; the cache copy is used only when the
						// temp file is absent.
						if (tempFile.exists()) {
							// Upload it to AWS
							awsResponse = AWSHelper.getInstance().doPut(signedURL, tempFilePath, contentType);
                            if (awsResponse != null && awsResponse.success()) {
                                // Starts true so that an existing cache copy lets the temp file be
                                // deleted without copying it again.
                                boolean deleteOkay = true;

                                if (!localFile.exists()) {
                                    deleteOkay = ImageUtils.copyFileToCacheDir(tempFile);
                                }

                                if (deleteOkay) {
                                    // Delete the file from the temp directory, but only once a copy
                                    // exists in the cache directory, since the temp file may be the
                                    // only copy of that image on the device.
                                    ImageUtils.deleteTempFile(tempFilePath);
                                }
                            }
						} else if (localFile.exists()) {
							awsResponse = AWSHelper.getInstance().doPut(signedURL, localFilePath, contentType);
						} else {
                            // Builds a synthetic error response so the usual error-detail builder
                            // can describe a file that exists in neither place.
                            String errorMessage = "Missing property-item-media file: " + tempFilePath + " AND " + localFilePath;

                            APIResponse fakeResponse = createInternalErrorResponse(errorMessage);
                            StringBuilder errorDetails = getSyncErrorDetailBuilder().getErrorDetails(fakeResponse, row, data);
                            APIHelper apiHelper = getApiHelper();

                            sendErrorLogEmail(errorMessage, row.getPropertyId(), apiHelper, errorDetails);

                            Log.e(TAG, fakeResponse.getResponseMessage());

                            startErrorDialog(resourceId);
                            // Returns the successful API response, so handleResponse treats the
                            // row as synced and sync moves on.
                            return response;
                        }

						// Also reached after a successful cache-directory upload, where
						// awsResponse is non-null and successful, so nothing changes.
						if (awsResponse == null || !awsResponse.success()) {
							if (awsResponse != null) {
								Log.e(TAG, String.format(Locale.US, "Media upload error: %d - %s",
										awsResponse.getResponseCode(), awsResponse.getResponseMessage()));
							} else {
								Log.e(TAG, "Media upload error: got null response from AWS");
							}
							// Discarding the API response makes handleResponse schedule the
							// no-response retry and stop the sync, so the row is tried again.
							response = null;
						}
					} catch (Exception ex) {
						Log.e(TAG, ex);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return response;
	}

	/**
	 * Appends every audit entry for the property to errorDetails before posting, so the caller's
	 * StringBuilder holds the audit text afterwards as well.
	 */
	private void sendErrorLogEmail(String msg, String propertyId, APIHelper apiHelper, StringBuilder errorDetails) {
        AuditTableHelper auditTableHelper = new AuditTableHelper();
        String auditData = auditTableHelper.getAllForProperty(propertyId);
        errorDetails.append(String.format("audit: %s\n", auditData));
        apiHelper.postErrorLog(msg, errorDetails.toString());
    }

    /**
     * Looks up the media row to find its property item and that item's first room, and passes both
     * ids to the error dialog. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
     * from the application context rather than from an activity.
     */
    private void startErrorDialog(String resourceId) {
        PropertyItemMediaTableHelper pimth = new PropertyItemMediaTableHelper();
        PropertyRoomItemsTableHelper prith = new PropertyRoomItemsTableHelper();

        PropertyItemMedia media = pimth.getById(resourceId);
        String propertyItemId = media.getPropertyItem();
        String roomId = prith.getFirstRoomByItem(propertyItemId);

        Intent errorDialogIntent = new Intent(CyneVioApplication.getContext(),
                UploadErrorDialogActivity.class);
        errorDialogIntent.putExtra("arg_property_item_id", propertyItemId);
        errorDialogIntent.putExtra("arg_property_room_id", roomId);
        errorDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CyneVioApplication.getContext().startActivity(errorDialogIntent);
    }

    /**
     * The synthetic response carries CODE_INTERNAL_SYNC_ERROR and an empty JSON object so it can
     * be passed wherever a server response is expected.
     */
    @NonNull
    private APIResponse createInternalErrorResponse(String errorMessage) {
        APIResponse response = new APIResponse();
        response.setResponseCode(APIResponse.CODE_INTERNAL_SYNC_ERROR);
        response.setResponseMessage("Client generate the sync error: " + errorMessage);
        response.setJSON(new JSONObject().toString());
        return response;
    }

    /**
     * Mirrors syncPut for DELETE rows but never builds a payload, so handleResponse gets null
     * data. Only room limitations check that the local parent still exists; tables with no case
     * here are deleted by resource name and id.
     */
    private boolean syncDelete(InspectionSyncRow row) {
		Log.d(TAG, "syncDelete(), row: " + row);
		boolean result = true;
		String propertyId = row.getPropertyId();
		String resourceId = row.getResourceId();
		String table = row.getTableName();
		HashMap<String, String> query = getApiDataBuilder().buildQueryString(propertyId, table);
		APIResponse resp;
		switch (table) {
			case "property_limitations":
				resp = syncDeleteAssociation(query, "properties", resourceId,
						"limitations", row.getResourceId2());
				break;
			case "property_room_limitations":
				if (resourceExists("property_rooms", resourceId)) {
					resp = syncDeleteAssociation(query, "property-rooms", resourceId,
							"limitations", row.getResourceId2());
				} else {
					// The API call data cannot be built, so there is nothing to send for this row.
					Log.w(TAG, "Cannot build API payload. Resource may have been deleted.");
					// result is still true here, so the row is passed over without an API call.
					return result;
				}
				break;
			case "property_item_limitations":
				resp = syncDeleteAssociation(query, "property-items", resourceId,
						"limitations", row.getResourceId2());
				break;
			default:
				resp = getApiHelper().doDelete(query, APIHelper.tableNameToResourceName(table), resourceId);
				break;
		}

		// handle API response
		result = handleResponse(row, resp, propertyId, null, query.containsKey("includePropertyChangesAfter"));
		return result;
	}

	private APIResponse syncDeleteAssociation(HashMap<String, String> query, String resource1Name,
											  String resource1Id, String resource2Name, String resource2Id) {
		Log.d(TAG, "syncDeleteAssociation(), query: " + query + ", path1: " + resource1Name + ", resourceId1: " + resource1Id
				+ ", path2: " + resource2Name + ", resourceId2: " + resource2Id);
		return getApiHelper().doDelete(query, resource1Name, resource1Id, resource2Name, resource2Id);
	}

	/**
	 * Counts rows with the given id; an empty cursor, a zero count or any exception returns false,
	 * which makes syncPut and syncDelete skip the row.
	 */
	private static boolean resourceExists(String tableName, String resourceId) {
		Log.d(TAG, "resourceExists(), tableName: " + tableName + ", resourceId: " + resourceId);
		Cursor c = null;
		try {
			String[] columns = new String[]{"count(*)"};
			String selection = "id=?";
			String[] selectionArgs = new String[]{resourceId};
			c = CyneVioApplication.getDatabase().query(tableName, columns, selection, selectionArgs, null, null, null);
			if (c.moveToFirst()) {
				if (c.getInt(0) > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Returns whether sync may go on. A null or timed-out response, code 0, null JSON, or a
	 * successful non-204 response whose body is not valid JSON counts as no usable answer: for
	 * example 200 with an HTML body fails, while 204 with an empty body passes. Such cases start
	 * the no-response retry timer if none is pending and return false.
	 */
	private boolean handleResponse(InspectionSyncRow row, APIResponse resp, String propertyId, JSONObject data, boolean checkForPropertyChanges) {
		Log.d(TAG, "handleResponse(), row: " + row + ", resp: " + resp +
				", propertyId: " + propertyId + ", data: " + data + ", checkForPropertyChanges: " + checkForPropertyChanges);

		// Initialize the return result. Most errors will set this to false.
		boolean result = true;

		if (resp == null || resp.isRequestTimedOut() || resp.getResponseCode() == 0
				|| resp.getJSON() == null
				|| ((resp.success() && resp.getResponseCode() != 204)
				&& !Utility.isJSONValid(resp.getJSON()))) {
			if (resp == null) {
				Log.w(TAG, "handleResponse() got null response.");
			} else if (resp.isRequestTimedOut()) {
				Log.w(TAG, "handleResponse() got a timed out response.");
			} else {
				Log.w(TAG, "handleResponse() got back invalid JSON : " + resp.getJSON());
			}

			// Only one no-response timer exists at a time. Its task repeats every five minutes
			// until it finds connectivity, then requests an inspection sync and cancels and clears
			// the timer.
			if (mNoResponseRetryTimer == null) {
				Log.d(TAG, "Scheduling sync retry in " + NO_RESPONSE_SYNC_RETRY_INTERVAL_MINUTES +
						" minutes.");

				mNoResponseRetryTimer = new Timer();
				mNoResponseRetryTimer.schedule(new TimerTask() {
                    @Override
					public void run() {
						if (Utility.gotConnectivity()) {
							Log.d(TAG, "noResponseRetry sync running...");

							CyneVioService.requestSyncInspections();
							mNoResponseRetryTimer.cancel();
							mNoResponseRetryTimer.purge();
							mNoResponseRetryTimer = null;
						} else {
							Log.d(TAG, "Not connected, so not retrying sync.");
						}

					}
				}, (NO_RESPONSE_SYNC_RETRY_INTERVAL_MINUTES * 60L * 1000L),
						(NO_RESPONSE_SYNC_RETRY_INTERVAL_MINUTES * 60L * 1000L));
			}
			result = false;
		} else {
			// Runs for failed responses too; handleSideEffects only acts on
			// property_item_specifications and skips bodies it cannot parse.
			if (!row.getMethod().equals("DELETE")) {
                handleSideEffects(row, resp);
            }

			if (resp.success()) {
				// Handle the case where a PUT resulted in a "we already have that" response
				if (row.getMethod().equals("INSERT")) {
					// A 208 Already Reported response, or any successful insert of a property
					// item, may carry a server id that differs from the local one and is
					// reconciled here.
					if (resp.getResponseCode() == 208 ||
                            row.getTableName().equals("property_items")) {
						handleAlreadyReported(row, resp);
					}
				}

				// PropertyChangesHelper decides per table whether the response carries property
				// changes worth applying.
				if (checkForPropertyChanges) {
					if (PropertyChangesHelper.checkForPropertyChanges(row.getTableName())) {
						// We MUST have a valid propertyId at this point, so let's make sure
						// before going any further...
						if (propertyId != null) {
							handleChanges(resp, propertyId, row);
						} else {
							Log.w(TAG, "No value for propertyId, so we cannot check for property changes.");
						}
					}
				}
			} else {
                // A 422 that recovery reports as fixed skips normal error handling, since the
                // dependency was added to the sync table and a sync will run in 30 seconds. A 404
                // still goes through error handling but returns true so sync goes on; every other
                // failure returns false. For example, a 404 is classed as unrecoverable by
                // handleAPIResponseError, yet the next row is still sent.
                if (!addMissingResToSyncTable(resp, data)) {
                    handleAPIResponseError(resp, row, data);
                }
                if (resp.getResponseCode() != 404) {
                    result = false;
                }
			}
		}
		return result;
	}

    /**
     * Returns true only for a 422 whose error text contains is null or invalid and whose missing
     * resource could be re-queued; in that case a sync is requested half a minute later. Any
     * exception, including one from null data on association rows, returns false.
     */
    private boolean addMissingResToSyncTable(APIResponse resp, JSONObject data) {
	    boolean canResetRow = false;
        int responseCode = resp.getResponseCode();

        try {
	        boolean isUnrecoverable = responseCode == 422; // Unprocessable Entity
            if (isUnrecoverable) {
                String responseMsg = SyncErrorDetailBuilder.getErrorDetails(resp);
                boolean isResourceMissing = responseMsg.contains("is null or invalid");
                if (isResourceMissing) {
                    Log.d(TAG, "Recover inspection sync process: start attempt");
                    String missingResName = SyncErrorDetailBuilder.getMissingResName(responseMsg);
                    boolean isResUpdated = tryAddMissingResToSyncTable(missingResName, data);
                    if (isResUpdated) {
                        Log.d(TAG, "Recover inspection sync process: success: dependent resource was added to sync table.");
                        canResetRow = true;
                        retrySyncInPeriod(IMMEDIATE_CYCLE_RETRY_INTERVAL_MINUTES);
                    } else {
                        Log.e(TAG, "Recover inspection sync process: success: failed. Missing res name: " + missingResName +
                                ", data: " + data.toString());
                    }
                }
            }
        } catch (Exception e) {
	        Log.e(TAG, "Recover inspection sync process: fails with exception." + e.getMessage());
        }
        return canResetRow;
    }

    /**
     * Only the problem resource is supported. The attribute name is mapped to a column name to
     * find the table helper, the related id is read from data under the attribute name, and the
     * local record is written back through ResourceManager.update with its own current values. The
     * caller treats a true result as the dependency having been added to the sync table, and a
     * missing id key throws JSONException to it.
     */
    private boolean tryAddMissingResToSyncTable(String missingResName, JSONObject data) throws JSONException {
        Log.d(TAG, "Try Add Missing Res To Sync Table");
	    boolean result = false;
	    boolean isResourceSupported = missingResName.equals("problem");

	    if (!isResourceSupported) {
            Log.e(TAG, "Recover inspection sync process: doesn't support [" + missingResName + "] resource recovering.");
            result = false;
        } else {
            String missingColumnName = APIHelper.attributeNameToColumnName(missingResName);
            BaseTableHelper bth = PropertyChangesHelper.getTableHelperForResource(missingColumnName);
            String relResId = data.getString(missingResName);
            DomainBase relObj = bth != null ? bth.getById(relResId) : null;
            boolean foundRes = relObj != null;
            if (foundRes) {
                Log.d(TAG, "Recover inspection sync process: resource [" + missingResName + "] could be recovered");
                String tableName = bth.getTableName();
                ContentValues cv = bth.getContentValues(relObj);
                ResourceManager rm = ResourceManager.getInstance();
                result = rm.update(tableName, relResId, cv);
            }
        }
	    return result;
    }

    /**
     * Uses a one-shot timer that cancels itself after requesting the sync, ending its thread; with
     * 0.5 the delay is 30000 ms. A scheduling failure is only logged.
     */
    private void retrySyncInPeriod(float retryPeriod) {
	    Log.d(TAG, "Trigger retry sync in period: at " + retryPeriod + " minutes");
        try {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CyneVioService.requestSyncInspections();
                    timer.cancel();
                }
            }, (int) (retryPeriod * 60 * 1000));
        } catch (Exception e) {
            Log.e(TAG, "During sync retry exception : " + e.getMessage());
        }
    }

    /**
     * Reads _lastPropertyChange and _propertyChanges from the response, applies the changes for
     * the property and then stores the new value as last_change. Both keys are read before
     * anything is applied, so a missing key throws JSONException and leaves the database
     * untouched. A null or empty body does nothing.
     */
    private void handleChanges(APIResponse response, String propertyId, InspectionSyncRow row) {
		Log.d(TAG, "handleChanges(), response: " + response + ", propertyId: " + propertyId + ", row: " + row);

		if (response.getJSON() != null && !response.getJSON().isEmpty()) {
			try {
				JSONObject data = new JSONObject(response.getJSON());
				long newLastChange = data.getLong("_lastPropertyChange");

				Log.d(TAG, "Got new lastChange: " + newLastChange);
				// Apply the property changes
				JSONArray changes = data.getJSONArray("_propertyChanges");
				Log.d(TAG, "Got new changes : " + changes.toString());

				SyncManager.applyPropertyChanges(propertyId,
						changes, CyneVioApplication.getContext(), row.getResourceId());

				// Now update the property lastChange with the new value
				Log.d(TAG, "Updating property _lastPropertyChange value to " + newLastChange);
				ContentValues values = new ContentValues();
				values.put("last_change", newLastChange);

				CyneVioApplication.getDatabase().update("properties", values, "id=?", new String[]{ propertyId });
			} catch (JSONException e) {
				Log.e(TAG, e);
			}
		}
	}

	/**
	 * Acts only on property_item_specifications responses that carry a _sideEffects object. Each
	 * returned specification and problem is inserted only if no local row already matches it by
	 * property item and specification or problem id. An inserted specification is broadcast
	 * locally with its value; an inserted problem starts an UpdateItemStatusAsyncTask for its item
	 * and property. An empty or non-object body throws JSONException, which is printed and ends
	 * processing.
	 */
	private void handleSideEffects(InspectionSyncRow row, APIResponse resp) {
		// Handle side-effects
		Log.d(TAG, "handleSideEffects(), row: " + row + ", resp: " + resp);

		// If property-item-specification then check for property-item-specification side effects
		if (row.getTableName().equals("property_item_specifications")) {
			try {
				JSONObject jsonResponse = new JSONObject(resp.getJSON());

				// Get an object that represents all of the side-effects
				JSONObject jsonSideEffects = jsonResponse.optJSONObject("_sideEffects");
				if (jsonSideEffects != null) {
					Log.d(TAG, "Found _sideEffects");

					// Add any "property-item-specifications" side effects to the local database
					JSONArray jsonPropertySpecifications = jsonSideEffects.optJSONArray(
							APIHelper.columnNameToAttributeName("property_item_specifications"));
					if (jsonPropertySpecifications != null) {
						for (int i = 0; i < jsonPropertySpecifications.length(); i++) {
							JSONObject jsonPropertyItemSpecification = jsonPropertySpecifications.getJSONObject(i);
							Log.d(TAG, "API returned side-effect property-item-specification: " + jsonPropertyItemSpecification.toString());

							// Get the specification.id and the property-item.id
							String specificationId = jsonPropertyItemSpecification.getString(
									APIHelper.columnNameToAttributeName("specification"));
							String propertyItemId = jsonPropertyItemSpecification.getString(
									APIHelper.columnNameToAttributeName("property_item"));

							// See if the property-item-specification already exists
							PropertyItemSpecificationsTableHelper pisth = new PropertyItemSpecificationsTableHelper();
							ArrayList<PropertyItemSpecification> existingPropertyItemSpecifications =
                                    pisth.getBySpecificationIdAndPropertyItemId(specificationId,
                                            propertyItemId);
							// A specification already stored for this item and specification is
							// left as is, and nothing is broadcast for it.
							if (existingPropertyItemSpecifications.size() == 0) {
								Log.d(TAG, "No existing property-item-specification was found");

								// Insert this new property-item-specification
								if (pisth.insert(jsonPropertyItemSpecification)) {
									Log.d(TAG, "Successfully inserted new property-item-specification");

                                    // Broadcast the newly inserted specification
                                    Intent intent = new Intent("action_property_item_specification_inserted");
									String value = jsonPropertyItemSpecification.getString(
											APIHelper.columnNameToAttributeName("value"));

                                    intent.putExtra("extra_specification_id", specificationId);
                                    intent.putExtra("extra_property_item_id", propertyItemId);
                                    intent.putExtra("extra_property_item_specification_value", value);

                                    LocalBroadcastManager.getInstance(CyneVioApplication.getContext()).sendBroadcast(intent);
								} else {
									Log.w(TAG, "Failed to insert new property-item-specification");
								}
							} else {
								Log.d(TAG, "Found existing property-item-specification, so not inserting new one");
							}
						}
					}

					// Add any "property-problems" side effects to the local database
					JSONArray jsonPropertyProblems = jsonSideEffects.optJSONArray(
							APIHelper.columnNameToAttributeName("property_problems"));
					if (jsonPropertyProblems != null) {
						for (int i = 0; i < jsonPropertyProblems.length(); i++) {
							JSONObject jsonPropertyProblem = jsonPropertyProblems.getJSONObject(i);
							Log.d(TAG, "API returned side-effect property-problems: " + jsonPropertyProblem.toString());

							// Get the problem.id and the property-item.id
							String problemId = jsonPropertyProblem.getString(
									APIHelper.columnNameToAttributeName("problem"));
							String propertyItemId = jsonPropertyProblem.getString(
									APIHelper.columnNameToAttributeName("property_item"));

							// See if the property-problem already exists
							PropertyProblemsTableHelper ppth = new PropertyProblemsTableHelper();
							String existingPropertyProblemId = ppth.getIdForPropertyItemAndProblem(
									propertyItemId, problemId);
							if (existingPropertyProblemId == null) {
								Log.d(TAG, "No existing property-problem was found");

								// Insert this new property-problem
								if (ppth.insert(jsonPropertyProblem)) {
									Log.d(TAG, "Successfully inserted new property-problem");
									String propertyId = row.getPropertyId();
									// Use the application context
									UpdateItemStatusAsyncTask updateItemStatusTask = new UpdateItemStatusAsyncTask(
											CyneVioApplication.getContext(),
											false);
									updateItemStatusTask.execute(propertyItemId, propertyId);
								} else {
									Log.w(TAG, "Failed to insert new property-problem");
								}
							} else {
								Log.d(TAG, "Found existing property-problem, so not inserting new one");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares the id in the response body with the row's resource id and, when they differ, moves
	 * local references to the server id; only property problems and property items are handled. A
	 * body without an id throws JSONException, which is printed and changes nothing.
	 */
	private void handleAlreadyReported(InspectionSyncRow row, APIResponse response) {
		Log.d(TAG, "handleAlreadyReported(), row: " + row + ", response: " + response);
		try {
			JSONObject jsonObject = new JSONObject(response.getJSON());
			String newId = jsonObject.getString("id");
			if (!row.getResourceId().equals(newId)) {
				Log.d(TAG, "Got new resource id: " + newId + " for resource: " + row.getTableName());

				switch (row.getTableName()) {
					case "property_problems":
						// Handle property-problem id change
						changePropertyProblemId(row.getResourceId(), newId);
						break;
					case "property_items":
						// Handle property-item id change
						changePropertyItemId(row.getResourceId(), newId);
						break;
					default:
						Log.w(TAG, "No code to handle the specified resource: " + row.getTableName());
						break;
				}
			} else {
				Log.d(TAG, "Resource id has not changed.");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When a problem with the server id already exists locally, media rows are repointed to it,
	 * the local duplicate is deleted, and the sync table is left as is. Otherwise the local
	 * problem is renamed first, and only if that succeeds are media rows and sync rows moved to
	 * the new id.
	 */
	private void changePropertyProblemId(String existingId, String newId) {
		Log.d(TAG, "changePropertyProblemId(), existingId: " + existingId + ", newId: " + newId);
		PropertyProblemsTableHelper ppth = new PropertyProblemsTableHelper();
		try {
			boolean newPropertyProblemExists = ppth.idExists(newId);

			// Update the "property_problem" reference in any "property-problem-media" rows
			String[] whereArgs = new String[]{existingId};
			// The same values and where arguments serve both branches: set property_problem to the
			// new id where it equals the old one.
			ContentValues values = new ContentValues();
			values.put("property_problem", newId);

			if (newPropertyProblemExists) {
				// New property-problem exists. Just update any related rows, and delete the
				// existing property-problem (local version)

				// Update the "property_problem" reference in any mobile "property_problem_media" rows
				Log.d(TAG, "Updating any property-problem-media to use new property-problem id...");
				int rowsAffectedPPM = CyneVioApplication.getDatabase()
						.update("property_problem_media", values, "property_problem=?", whereArgs);
				Log.d(TAG, rowsAffectedPPM + " updated.");
				// Delete the existing local property problem
				ppth.delete(existingId);
			} else {
				// New property-problem does not exist. Try changing the ID
				boolean result = ppth.changeId(existingId, newId);

				if (result) {
					Log.d(TAG, "Successfully changed resource id.");

					// Update the "property_problem" reference in any mobile "property_problem_media" rows
					Log.d(TAG, "Updating any property-problem-media to use new property-problem id...");
					int rowsAffectedPPM = CyneVioApplication.getDatabase()
							.update("property_problem_media", values, "property_problem=?", whereArgs);
					Log.d(TAG, rowsAffectedPPM + " updated.");

					// Update the record in the "sync" table
					getSyncRowDao().changeResourceId(existingId, newId);
				} else {
					Log.w(TAG, "There was an error changing the resource id.");
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * When the server id already exists locally, every listed table that refers to a property item
	 * by the old id is repointed (problems, media, room items, limitations, specifications) before
	 * the local duplicate is deleted, so no reference is left on a removed row. Otherwise the
	 * local item is renamed. In both branches the sync table is updated, whatever changeId
	 * returned.
	 */
	private void changePropertyItemId(String existingId, String newId) {
		Log.d(TAG, "changePropertyItemId(), existingId: " + existingId + ", newId: " + newId);

		try {
			PropertyItemsTableHelper pith = new PropertyItemsTableHelper();
			boolean newPropertyItemExists = pith.idExists(newId);
			if (newPropertyItemExists) {
				Log.d(TAG, "New property-item found locally.");

				// Update the "property_item" reference in any related rows
				String[] whereArgs = new String[]{existingId};
				ContentValues values = new ContentValues();
				values.put("property_item", newId);

				Log.d(TAG, "Updating any property-problems to use new property-item id...");
				int rowsAffectedPP = CyneVioApplication.getDatabase()
						.update("property_problems", values, "property_item=?", whereArgs);
				Log.d(TAG, rowsAffectedPP + " updated.");
				Log.d(TAG, "Updating any property-item-media to use new property-item id...");
				int rowsAffectedPIM = CyneVioApplication.getDatabase()
						.update("property_item_media", values, "property_item=?", whereArgs);
				Log.d(TAG, rowsAffectedPIM + " updated.");
				Log.d(TAG, "Updating any property-room-items to use new property-item id...");
				int rowsAffectedPRI = CyneVioApplication.getDatabase()
						.update("property_room_items", values, "property_item=?", whereArgs);
				Log.d(TAG, rowsAffectedPRI + " updated.");
				Log.d(TAG, "Updating any property-item-limitations to use new property-item id...");
				int rowsAffectedPIL = CyneVioApplication.getDatabase()
						.update("property_item_limitations", values, "property_item=?", whereArgs);
				Log.d(TAG, rowsAffectedPIL + " updated.");
				Log.d(TAG, "Updating any property-item-specifications to use new property-item id...");
				int rowsAffectedPSPEC = CyneVioApplication.getDatabase()
						.update("property_item_specifications", values, "property_item=?", whereArgs);
				Log.d(TAG, rowsAffectedPSPEC + " updated.");

				// Remove the existing local property item
				pith.delete(existingId);
			} else {
				// Try changing the id of the existing local property item
				boolean result = pith.changeId(existingId, newId);
				if (result) {
					Log.d(TAG, "Successfully changed resource id.");
				} else {
					Log.w(TAG, "There was an error changing the resource id.");
				}
			}

			// Update the record in the "sync" table
			getSyncRowDao().changeResourceId(existingId, newId);
		} catch (SQLException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * A java.util.TimerTask can be scheduled only once, so startShortCycleSyncRepeat cannot
	 * reschedule a task still held in the map; removing the entry lets the next short retry get a
	 * fresh task from the factory. The task itself is not cancelled here.
	 */
	public static void removeShortCycleRetryTimerTask(String propertyId) {
		Log.d(TAG, "removeShortCycleRetryTimer(), propertyId: " + propertyId);
		if (mShortCycleRetryTimerTasks != null) {
			mShortCycleRetryTimerTasks.remove(propertyId);
		}
	}

	/**
	 * Records the failure in the property's sync state, or in the metadata sync status when the
	 * row has no property id, and decides what retry follows. For example 302 falls in 300 to 399
	 * and starts a short retry, 500 posts an error log and starts the daily long retry if none is
	 * running, 406 marks upgrade needed, and 404 falls to unrecoverable with an error email.
	 */
	private void handleAPIResponseError(APIResponse response, InspectionSyncRow row, JSONObject data) {
		Log.d(TAG, "handleAPIResponseError(), response: " + response + ", row: " + row + ", data: " + data);

		String propertyId = row.getPropertyId();
		int responseCode = response.getResponseCode();

		// General error handling
		StringBuilder errorDetails = getSyncErrorDetailBuilder().getErrorDetails(response, row, data);
		APIHelper apiHelper = getApiHelper();

		// Handle specific errors
		if (responseCode == 401) {
			// 401 = Unauthorized
			// Broadcast a "login needed" message
			Intent loginNeededIntent = new Intent("action_login_needed");
			LocalBroadcastManager.getInstance(CyneVioApplication.getContext()).sendBroadcast(loginNeededIntent);
		} else if (responseCode == 0 || (responseCode >= 300 && responseCode < 400)
				|| responseCode == 400 || responseCode == 409 ||
				responseCode == 499 ||  responseCode == 503) {
			/*
				0 = Request Timed Out
				3xx - 302 = FOUND, 304 = NOT MODIFIED
				400 = Bad Request
				409 = Conflict
				499 = Client Closed Request (nginx-specific)
			    503 = Service Unavailable
			 */
			if (propertyId != null) {
				getPropertiesTableHelper().setPropertySyncStateToShortRetry(propertyId, errorDetails.toString());
			} else {
				new PreferencesHelper().setMetadataSyncStatus("Short retry");
			}

			// Called with a null property id for metadata rows, which then share one map entry.
			startShortCycleSyncRepeat(propertyId);
		} else if (responseCode == 500) {
			// 500 = Server error
			apiHelper.postErrorLog("Sync state: LONG-RETRY\n", errorDetails.toString());
			if (propertyId != null) {
				getPropertiesTableHelper().setPropertySyncStateToLongRetry(propertyId, errorDetails.toString());
			} else {
				new PreferencesHelper().setMetadataSyncStatus("Long retry");
			}

			// Creating a new timer and its repeating task, if they do not exist.
			if (mLongCycleRetryTimer == null) {
				mLongCycleRetryTimer = new Timer();

			// The task is scheduled only when the timer is created just above, so one repeating
			// task serves all properties in long retry. It runs daily, cancels and clears the
			// timer when none are left, and otherwise, when connected, resets them all to OK and
			// requests a sync.
			mLongCycleRetryTimer.schedule(new TimerTask() {
                @Override
				public void run() {
					Log.d(TAG, "Long cycle inspection sync timer task running...");
					int longCycleCount = getPropertiesTableHelper().countForLongCycleRetry();
					if (longCycleCount == 0) {
						Log.d(TAG, "No inspections in 'long cycle retry' state, so cancelling timer...");
						mLongCycleRetryTimer.cancel();
						mLongCycleRetryTimer.purge();
						mLongCycleRetryTimer = null;
					} else {
						if (Utility.gotConnectivity()) {
							// Reset all those "long retry" properties back to "OK" state
							getPropertiesTableHelper().resetAllLongRetrySyncStatePropertiesToOK();

							// Start the inspection sync
							Log.d(TAG, "Requesting inspection sync...");
							CyneVioService.requestSyncInspections();
						} else {
							Log.d(TAG, "Not connected, so not retrying sync.");
						}
					}
				}
			}, (LONG_CYCLE_SYNC_RETRY_INTERVAL_MINUTES * 60 * 1000),
					(LONG_CYCLE_SYNC_RETRY_INTERVAL_MINUTES * 60 * 1000));
			}
		} else if (responseCode == 406 ||
                (responseCode == 405 &&
                        response.getJSON().indexOf("Invalid API Version") > -1)) {
			// Reading getJSON in the condition above relies on handleResponse having already
			// rejected responses with null JSON.
			Log.d(TAG, "Upgrade needed");
			/*
			    406 - Not Acceptable
			    405 - Method Not Allowed with an "Invalid API Version" message
			 */
			if (propertyId != null) {
				getPropertiesTableHelper().setPropertySyncStateToUpgradeNeeded(propertyId, errorDetails.toString());
			} else {
				new PreferencesHelper().setMetadataSyncStatus("Upgrade needed");
			}
		} else {
			if (propertyId != null) {
				getPropertiesTableHelper().setPropertySyncStateToUnrecoverable(propertyId, errorDetails.toString());
			} else {
				new PreferencesHelper().setMetadataSyncStatus("Unrecoverable");
			}
			// For anything else, set the sync state to unrecoverable
			String unrecoverableSyncMsg = "Sync state: UNRECOVERABLE\n";
			// sendErrorLogEmail appends the audit to errorDetails first, so the log line below
			// ends with the audit text and then this marker.
			sendErrorLogEmail(unrecoverableSyncMsg, propertyId, apiHelper, errorDetails);
			errorDetails.append(unrecoverableSyncMsg);
		}

		// Every path ends with one log line, such as API UPDATE problems failed: followed by the
		// details.
		String logErrorMessage = String.format("API %s %s failed: %s", row.getMethod(),
				row.getTableName(), errorDetails);
		Log.e(TAG, logErrorMessage);
	}

	/**
	 * One shared timer runs one-shot tasks, one per property id, each scheduled 300000 ms ahead.
	 * Scheduling a task that a Timer has already taken throws IllegalStateException, so a repeated
	 * failure for the same property before removeShortCycleRetryTimerTask is called is only logged
	 * and does not add a second run.
	 */
	private void startShortCycleSyncRepeat(String propertyId) {
		if (mShortCycleRetryTimer == null) {
			Log.d(TAG, "mShortCycleRetryTimer not found. Creating one...");
			mShortCycleRetryTimer = new Timer();
		}

		TimerTask task = mShortCycleRetryTimerTasks.get(propertyId);
		if (task == null) {
			Log.d(TAG, "Existing short cycle inspection sync timer task not found for property " + propertyId + ". Creating one...");
			task = getShortCycleTimerTaskFactory().getTimerTask(propertyId);
			mShortCycleRetryTimerTasks.put(propertyId, task);
		}

		Log.d(TAG, "Scheduling short cycle timer task to run in 5 minutes...");
		try {
			mShortCycleRetryTimer.schedule(task, SHORT_CYCLE_SYNC_RETRY_INTERVAL_MINUTES * 60 * 1000);
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}
	}

	/**
	 * Finds rows that can never be accepted and should be dropped. Specification rows with a blank
	 * value, such as one made only of spaces, and problem-media rows with no propertyProblem are
	 * unrecoverable. A problem with significance 100 is not dropped; its overrides value is
	 * removed from data in place so it is sent without it. A missing key logs a JSONException and
	 * leaves the row recoverable, and null data is never unrecoverable.
	 */
	private static boolean isOldUnrecoverableSyncRow(InspectionSyncRow row, JSONObject data) {
		boolean unrecoverable = false;
		if (data != null) {
			Log.d(TAG, "Checking isOldUnrecoverableSyncRow() for table " + row.getTableName());
			switch (row.getTableName()) {
				case "property_item_specifications":
				case "property_specifications":
					// Sync rows whose specification "value" is empty cannot be sent to the API.
					try {
						String specValue = data.getString("value");
						Log.d(TAG, "Sync data, 'value' field value = " + specValue);
						if (specValue != null & specValue.trim().isEmpty()) {
							Log.d(TAG, "Found old unrecoverable sync row for empty specification value");
							unrecoverable = true;
						}
					} catch (JSONException e) {
						Log.e(TAG, e);
					}
					break;
				case "problems":
					// An observation with a significance of 100 is sent without its "overrides" value.
					try {
						int significance = data.getInt("significance");
						if (significance == 100) {
							if (!data.isNull("overrides")) {
								Object o = data.remove("overrides");
								if (o != null) {
									Log.w(TAG, "Successfully removed 'overrides' value '" + o +
											"' from an observation.");
								}
							}
						}
					} catch (JSONException e) {
						Log.e(TAG, e);
					}
					break;
				case "property_problem_media":
					// A property-problem-media row without a "propertyProblem" value cannot be synced.
					if (data.isNull("propertyProblem")) {
						Log.d(TAG, "Found old unrecoverable sync row for null propertyProblem");
						unrecoverable = true;
					}
					break;
			}
		}

		return unrecoverable;
	}

	/**
	 * Only problem-media and property-problem rows are checked, each against its parent under
	 * propertyProblem or problem. Other tables, null data and a missing parent key, which throws
	 * JSONException, all count as valid.
	 */
	private boolean validateResource(InspectionSyncRow row, JSONObject data) {
        boolean isValid = true;
		if (data != null) {
			Log.d(TAG, "validateResource() for table " + row.getTableName());
			switch (row.getTableName()) {
				case "property_problem_media":
				    try {
                        String resourceKey = "propertyProblem";
                        PropertyProblemsTableHelper ppth = new PropertyProblemsTableHelper();
                        isValid = isParentResourceValid(row, data, resourceKey, ppth);
                    } catch (JSONException e) {
                        Log.e(TAG, e);
                    }
                    break;
                case "property_problems":
                    try {
                        String resourceKey = "problem";
                        ProblemsTableHelper pth = new ProblemsTableHelper();
                        isValid = isParentResourceValid(row, data, resourceKey, pth);
                    } catch (JSONException e) {
                        Log.e(TAG, e);
                    }
                    break;
				default:
					break;
			}
		}
        return isValid;
	}

    /**
     * The parent counts as present if it is stored locally or still waiting in the sync table,
     * since it may reach the server first. When it is in neither, a missing-data error is logged
     * and posted to the server, and false makes syncPut skip the row. The log texts name the
     * propertyProblem table whichever helper is passed.
     */
    private boolean isParentResourceValid(InspectionSyncRow row, JSONObject data, String key, BaseTableHelper bth) throws JSONException {
        boolean isValid = true;// assume a correct data state
        String id = data.getString(key);
        if (id != null) {
            DomainBase parentResource = bth.getById(id);
            if (parentResource == null) {
                Log.w(TAG, key + " id " + id + " not found in propertyProblem table!");
            } else {
                Log.d(TAG, key + " id " + id + " found in propertyProblem table: " + parentResource);
            }

            // Check if there is a record in the inspection sync table.
            InspectionSyncRow parentSyncRow = getSyncRowDao().getRowByResourceId(id);
            if (parentSyncRow == null) {
                Log.d(TAG, key + " id " + id + " not found in sync rows.");
            } else {
                Log.w(TAG, key + " id " + id + " found in sync rows: " + parentSyncRow);
            }

            isValid = (parentResource != null) | (parentSyncRow != null);

            if (!isValid) {
                String errorMsg = LogUtils.sendSyncMissingDataErrorLog(TAG, id, row);
                sendMissingDataErrorLogToServer(row, data, errorMsg);
            }
        }
        return isValid;
    }

    /**
     * Builds the details from an empty APIResponse since no call was made, and posts them with the
     * missing-data message after the platform line separator.
     */
    private void sendMissingDataErrorLogToServer(InspectionSyncRow row, JSONObject data, String errorMsg) {
        String NEW_LINE = System.getProperty("line.separator");
	    String errorTitle = "Missing data Application state." + NEW_LINE;
        APIHelper apiHelper = getApiHelper();
        StringBuilder errorDetails = getSyncErrorDetailBuilder().getErrorDetails(new APIResponse(), row, data);
        apiHelper.postErrorLog(errorTitle, errorDetails.toString() + NEW_LINE + errorMsg);
    }
}
