/*
 * Maps property records between server JSON, the local SQLite properties table and the files on
 * disk. getContentValues turns one JSON object into a row, and insert writes that row plus its
 * rooms, items, limitations, specifications and image records inside one transaction.
 * PropertyBuilder turns a cursor row back into a Property for getById. Delete removes each image
 * or media file linked to the property before removing the row. The remaining methods read or
 * update single columns by id, mainly the sync-state code and its error details, which the sync
 * logic moves between OK, retry, unrecoverable and upgrade-needed states.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.domain.Property;
import com.cynevio.mobile.domain.PropertySpecification;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertiesTableHelper extends BaseTableHelper {
	private static final String TAG = LogUtils.makeLogTag(PropertiesTableHelper.class);

	/**
	 * Name of the table that every query, update and delete in this helper targets.
	 */
	public static final String TABLE_NAME = "properties";

	public static final String KEY_ADDRESS_STREET = "address_street";
	@Deprecated
	public static final String KEY_ADDRESS_STREET_NUMBER = "address_street_number";
	public static final String KEY_ADDRESS_CITY = "address_city";
	public static final String KEY_ADDRESS_STATE = "address_state";
	public static final String KEY_ADDRESS_POSTAL_CODE = "address_postal_code";
	public static final String KEY_FULL_ADDRESS = "full_address";
	@Deprecated
	public static final String KEY_ADDRESS_ROUTE = "address_route";
	@Deprecated
	public static final String KEY_ADDRESS_SUBPREMISE = "address_subpremise";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DATE_CREATED = "date_created";
	public static final String KEY_LAST_UPDATED = "last_updated";
	public static final String KEY_INSPECTION_TIME = "inspection_time";
	public static final String KEY_INSPECTION_STATUS = "inspection_status";
	public static final String KEY_INSPECTION_SUMMARY = "inspection_summary";
	public static final String KEY_LAST_CHANGE = "last_change";
	public static final String KEY_SYNC_STATE = "_sync_state";
	public static final String KEY_LAST_SYNC_ERROR_DETAILS = "_last_sync_error_details";

	/**
	 * The id is a TEXT primary key, so a second insert with an existing id fails. The sync-state
	 * column defaults to 0 because getContentValues never sets it, so freshly inserted rows start
	 * at that code.
	 */
	static final String TABLE_CREATE = 
		"CREATE TABLE " +
		TABLE_NAME +
		"(" + 
		"id"               + " TEXT PRIMARY KEY," + 
		KEY_FULL_ADDRESS   + " TEXT,"             +
		KEY_ADDRESS_STREET + " TEXT,"             + 
		KEY_ADDRESS_STREET_NUMBER + " TEXT,"      +
		KEY_ADDRESS_ROUTE  + " TEXT,"             +
		KEY_ADDRESS_SUBPREMISE + " TEXT,"         +
		KEY_ADDRESS_CITY   + " TEXT,"             +
		KEY_ADDRESS_STATE  + " TEXT,"             +
		KEY_ADDRESS_POSTAL_CODE + " TEXT,"        +
		KEY_TYPE           + " TEXT,"             +
		KEY_DATE_CREATED   + " TEXT,"             +
		KEY_LAST_UPDATED   + " TEXT,"             +
		KEY_INSPECTION_TIME    + " TEXT,"         +
		KEY_INSPECTION_STATUS  + " INTEGER,"      +
		KEY_INSPECTION_SUMMARY + " TEXT,"         +
		KEY_LAST_CHANGE + " INTEGER,"             +
		KEY_SYNC_STATE + " INTEGER DEFAULT 0,"    +
		KEY_LAST_SYNC_ERROR_DETAILS + " TEXT"     +
		")";

	@Inject
	public PropertiesTableHelper() {
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public Property getById(String id) {
		Property retVal = null;
		Cursor c = null;
		try {
			c = selectDistinctById(TABLE_NAME, id);
			if (c.getCount() == 1) {
				retVal = PropertyBuilder.build(c);
			}
		}
		finally {
			if (c != null)
				c.close();
		}
		return retVal;
	}
	
	/**
	 * Builds a Property from the current cursor row, reading columns by name so column order in
	 * the query does not matter.
	 */
	static class PropertyBuilder {
		static Property build(Cursor c) {
			Property retVal = new Property();
			// Any failure is logged and the partly filled Property is still returned. For example,
			// if a column is missing, getColumnIndex gives -1, the read at that index throws, and
			// every field after it keeps its default.
			try { 
				int idIdx             = c.getColumnIndex("id");
				int fullAddressIdx    = c.getColumnIndex(KEY_FULL_ADDRESS);
				int addressStreetIdx  = c.getColumnIndex(KEY_ADDRESS_STREET);
				int addressCityIdx    = c.getColumnIndex(KEY_ADDRESS_CITY);
				int addressNumberIdx  = c.getColumnIndex(KEY_ADDRESS_STREET_NUMBER);
				int addressStateIdx   = c.getColumnIndex(KEY_ADDRESS_STATE);
				int addressRouteIdx   = c.getColumnIndex(KEY_ADDRESS_ROUTE);
				int addressSubprIdx   = c.getColumnIndex(KEY_ADDRESS_SUBPREMISE);
				int addressZipIdx     = c.getColumnIndex(KEY_ADDRESS_POSTAL_CODE);
				int typeIdx           = c.getColumnIndex(KEY_TYPE);
				int dateCreatedIdx    = c.getColumnIndex(KEY_DATE_CREATED);
				int lastUpdatedIdx    = c.getColumnIndex(KEY_LAST_UPDATED);
				int inspectionTimeIdx = c.getColumnIndex(KEY_INSPECTION_TIME);
				int inspectionStatusIdx  = c.getColumnIndex(KEY_INSPECTION_STATUS);
				int inspectionSummaryIdx = c.getColumnIndex(KEY_INSPECTION_SUMMARY);
				int lastChangeIdx = c.getColumnIndex(KEY_LAST_CHANGE);

				retVal.setId(c.getString(idIdx));	
				retVal.setFullAddress(c.getString(fullAddressIdx));
				retVal.setAddressStreet(c.getString(addressStreetIdx));
				retVal.setAddressStreetNumber(c.getString(addressNumberIdx));
				retVal.setAddressRoute(c.getString(addressRouteIdx));
				retVal.setAddressSubpremise(c.getString(addressSubprIdx));
				retVal.setAddressCity(c.getString(addressCityIdx));
				retVal.setAddressState(c.getString(addressStateIdx));
				retVal.setAddressPostalCode(c.getString(addressZipIdx));
				retVal.setType(c.getString(typeIdx));
				retVal.setDateCreated(c.getString(dateCreatedIdx));
				retVal.setLastUpdated(c.getString(lastUpdatedIdx));
				retVal.setInspectionTime(c.getString(inspectionTimeIdx));
				// The inspection status and last-change columns are read as numbers. The
				// sync-state and error-detail columns are not copied into the Property.
				retVal.setInspectionStatus(c.getLong(inspectionStatusIdx));
				retVal.setInspectionSummary(c.getString(inspectionSummaryIdx));
				retVal.setLastChange(c.getLong(lastChangeIdx));
			}
			catch (Exception e) {
				Log.e(e);
			}
			
			return retVal;
		}
	}

	@Override
	protected ContentValues getContentValues(JSONObject obj) throws JSONException {
		ContentValues vals = new ContentValues();

		String id = obj.getString("id");
		JSONObject addr = obj.getJSONObject("address");
		String addrFull = addr.getString("fullAddress");
		String addrStreet = Utility.getStringOrNull(addr, "street");
		String addrNumber = Utility.getStringOrNull(addr, "streetNumber");
		String addrRoute  = Utility.getStringOrNull(addr, "route");
		String addrSubpremise = Utility.getStringOrNull(addr, "subpremise");
		String addrCity   = Utility.getStringOrNull(addr, "city");
		String addrState  = Utility.getStringOrNull(addr, "state");
		String addrZip    = Utility.getStringOrNull(addr, "postalCode");
		String type = obj.getString("type");
		// optString returns an empty string, not null, when the key is absent, so these two
		// columns store "" rather than NULL.
		String dateCreated = obj.optString("dateCreated");
		String lastUpdated = obj.optString("lastUpdated");
		String inspectionTime = obj.getString("inspectionTime");
		long inspectionStatus = obj.getLong("inspectionStatus");
		String inspectionSummary = Utility.getStringOrNull(obj, "inspectionSummary");
		// Both a missing and an explicit null "_lastPropertyChange" leave this at 0, because
		// isNull is true in either case.
		long lastChange = 0;
		
		if(!obj.isNull("_lastPropertyChange")) {
			lastChange= obj.getLong("_lastPropertyChange");		
		}

		vals.put("id",               id);
		vals.put(KEY_FULL_ADDRESS,   addrFull);
		vals.put(KEY_ADDRESS_STREET, addrStreet);
		vals.put(KEY_ADDRESS_STREET_NUMBER, addrNumber);
		vals.put(KEY_ADDRESS_ROUTE,  addrRoute);
		vals.put(KEY_ADDRESS_SUBPREMISE, addrSubpremise);
		vals.put(KEY_ADDRESS_CITY,   addrCity);
		vals.put(KEY_ADDRESS_STATE,  addrState);
		vals.put(KEY_ADDRESS_POSTAL_CODE, addrZip);
		vals.put(KEY_TYPE, type);		
		vals.put(KEY_DATE_CREATED, dateCreated);
		vals.put(KEY_LAST_UPDATED, lastUpdated);
		vals.put(KEY_INSPECTION_TIME, inspectionTime);
		vals.put(KEY_INSPECTION_STATUS, inspectionStatus);
		vals.put(KEY_INSPECTION_SUMMARY, inspectionSummary);
		vals.put(KEY_LAST_CHANGE,lastChange);
		
		return vals;
	}

	@Override
	public boolean insert(JSONObject obj) {
		boolean retVal = false;
		
		getDatabase().beginTransaction();

		try {
			ContentValues vals = getContentValues(obj);

			// SQLiteDatabase.insert returns -1 on failure, so the child inserts run only when the
			// property row was written.
			long rowId = getDatabase().insert(TABLE_NAME, null, vals);
			if(rowId > 0) {

				// Attempt to insert propertyRooms
				JSONArray rooms = obj.optJSONArray("propertyRooms");
				if (rooms != null) {
					PropertyRoomsTableHelper roomsHelper = new PropertyRoomsTableHelper();
					for (int i = 0; i < rooms.length(); i++) {
						JSONObject roomObj = rooms.getJSONObject(i);
						// Each room's insert result is not checked, so a room that fails to insert
						// does not abort the property insert.
						roomsHelper.insert(roomObj);
					}
				}
				
				// Attempt to insert propertyItems
				JSONArray items = obj.optJSONArray("propertyItems");
				if (items != null && items.length() > 0) {
					PropertyItemsTableHelper itemsHelper = new PropertyItemsTableHelper();
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						boolean res = itemsHelper.insert(item);
						if (!res) {
							return retVal; // if we fail on any item, abort
						}
					}
				}
				
				// The id is read back from the ContentValues so each child row points at the same
				// id that was stored in the property row.
				String propId = vals.getAsString("id");
				
				// Attempt to insert pivot rows for limitations
				JSONArray lims = obj.getJSONArray("limitations");
				if (lims.length() > 0) {
					PropertyLimitationsTableHelper limsHelper = new PropertyLimitationsTableHelper();
					for (int i = 0; i < lims.length(); i++) {
						String limId = lims.getString(i);
						JSONObject propLimObj = new JSONObject();
						// The JSON carries only limitation ids, so each join row gets a new random
						// UUID as its own key.
						propLimObj.put("id", UUID.randomUUID().toString());
						propLimObj.put("limitation", limId);
						propLimObj.put("property", propId);
						boolean res = limsHelper.insert(propLimObj);
						if (!res) return retVal;
					}
				}

				// If any propertySpecifications are there, insert them
				JSONArray specs = obj.getJSONArray("propertySpecifications");
				if (specs.length() > 0) {
					PropertySpecificationsTableHelper specsHelper = new PropertySpecificationsTableHelper();
					for (int i = 0; i < specs.length(); i++) {
						JSONObject jsonPropertySpecification = specs.getJSONObject(i);
						String id = jsonPropertySpecification.getString("id");
						String specification = jsonPropertySpecification.getString("specification");
						String value = jsonPropertySpecification.getString("value");												
						
						PropertySpecification ps = new PropertySpecification();
						ps.setId(id);
						ps.setSpecification(specification);
						ps.setProperty(propId);
						ps.setValue(value);
						
						// This helper reports failure as a negative number rather than false,
						// hence the check for res < 0.
						long res = specsHelper.insert(ps);
						if(res < 0)
							return retVal;
					}
				}

				// Store image records
				JSONArray imageIds = obj.getJSONArray("images");
				if (imageIds.length()>0) {
				PropertyImagesTableHelper imagesTableHelper = new PropertyImagesTableHelper();
				for (int i = 0; i < imageIds.length(); i++) {
					String id = imageIds.getString(i);
					// No Name and Filename in this nested object -- create our own instead
					String filename = "IMG_"+ImageUtils.nextNameTime()+".jpg";
					JSONObject imageObj = new JSONObject();
					imageObj.put("id", id);
					imageObj.put("property", propId);
					imageObj.put("onCover", Boolean.FALSE);
					imageObj.put("filename", filename);
					imageObj.put("name", filename);
					imageObj.put("type", "image/jpeg");
					boolean res = imagesTableHelper.insert(imageObj);
					if (!res) {
						return retVal;
					}
				}
			   }
			}
						
			getDatabase().setTransactionSuccessful();
			retVal = true;
		}
		catch (Exception e) {
			Log.e(e);
		}
		finally {
			getDatabase().endTransaction();
		}
		
		return retVal;
	}

	@Override
	public boolean delete(String propertyId) {
		Log.d(TAG, "delete(), propertyId: " + propertyId);

		// gather the filenames associated with this property, delete all of those files, then delete db row
		ArrayList<String> filenames;
		filenames = new ArrayList<>();

		PropertyImagesTableHelper propertyImagesTableHelper;
		propertyImagesTableHelper = new PropertyImagesTableHelper();
		filenames.addAll(propertyImagesTableHelper.getAllFilenamesForProperty(propertyId));

		PropertyRoomImagesTableHelper propertyRoomImagesTableHelper;
		propertyRoomImagesTableHelper = new PropertyRoomImagesTableHelper();
		filenames.addAll(propertyRoomImagesTableHelper.getAllFilenamesForProperty(propertyId));

		PropertyItemMediaTableHelper propertyItemMediaTableHelper;
		propertyItemMediaTableHelper = new PropertyItemMediaTableHelper();
		filenames.addAll(propertyItemMediaTableHelper.getAllFilenamesForProperty(propertyId));

		// remove null entries
		filenames.removeAll(Collections.singleton(null));

		for (final String filename : filenames) {
			deleteImageOrMediaFile(filename);
		}

		return getDatabase().delete(getTableName(), "id" + "=?", new String[] { propertyId }) > 0;
	}

	/**
	 *
	 * @param filename filename of image or media file to attempt to delete
	 */
	private void deleteImageOrMediaFile(String filename) {

		Log.d(TAG, "deleteImageOrMediaFile(), filename: " + filename);

		File file = ImageUtils.getImageOrMediaFile(filename);

		if (file.exists()) {
			Log.d(TAG, "Attempting to delete found file " + file.getAbsolutePath());

			boolean isDeleted = file.delete();

			if(isDeleted == false) {
				Log.e(TAG,"File " + filename + " deleting res: cannot delete");
			}
			else {
				Log.d(TAG, "File " + filename + " deleting res: was deleted");
			}
		} else {
			Log.d(TAG, "Not attempting to delete unfound file " + file.getAbsolutePath());
		}
	}

	/**
	 * Returns the stored last-change value, or 0 when no row has this id. Query exceptions
	 * propagate to the caller.
	 */
	public long getLastChange(String propertyId){
		long retVal = 0;
		Cursor c = null;
		try {
			String whereClause = "id=?";
			String[] whereArgs = { propertyId };
			c = getDatabase().query(true, TABLE_NAME, new String[] { KEY_LAST_CHANGE }, whereClause, whereArgs, null,
					null, null, null);
			if (c.moveToNext()) {
				retVal = c.getLong(0);
			}
		}
		finally {
			if (c != null)
				c.close();
		}

		return retVal;
	}

	/**
	 * Same lookup as getLastChange, but it reads through the application-wide database and logs
	 * any exception instead of throwing. It returns 0 both when no row is found and when the query
	 * fails.
	 */
	public long getLastPropertyChange(String propertyId) {
		Log.d(TAG, "getLastPropertyChange, propertyId=" + propertyId);
		Cursor c = null;
		long retVal = 0;
		try {
			c = CyneVioApplication.getDatabase().query(true,
					TABLE_NAME,
					new String[]{
							PropertiesTableHelper.KEY_LAST_CHANGE},
					"id" + "=?",
					new String[]{propertyId},
					null,
					null,
					null,
					null);
			if (c != null && c.moveToFirst()) {
				retVal = c.getLong(0);
				Log.d(TAG, "Found lastChange value " + retVal + " for property " + propertyId);
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return retVal;
	}

	/**
	 * The error-details column is written only when details is non-null. For example, moving a
	 * property from long retry with details "timeout" to OK leaves "timeout" stored.
	 */
	private void setPropertySyncState(final String propertyId, int syncState, String details) {
		ContentValues values = new ContentValues();
		values.put(PropertiesTableHelper.KEY_SYNC_STATE, syncState);
		if (details != null) {
			values.put(PropertiesTableHelper.KEY_LAST_SYNC_ERROR_DETAILS, details);
		}
		CyneVioApplication.getDatabase().update(PropertiesTableHelper.TABLE_NAME,
				values,
				"id" + "=?",
				new String[]{propertyId});
	}

	public void setPropertySyncStateToOK(String propertyId){
		Log.d(TAG, "Setting 'OK' sync state for property " + propertyId);
		setPropertySyncState(propertyId, SyncState.SYNC_STATE_OK, null);
	}

	public void setPropertySyncStateToShortRetry(String propertyId, String errorDetails) {
		Log.d(TAG, "Setting 'short retry' sync state for property " + propertyId + " with error details: " + errorDetails);
		setPropertySyncState(propertyId, SyncState.SYNC_STATE_SHORT_CYCLE_RETRY, errorDetails);
	}

	public void setPropertySyncStateToLongRetry(String propertyId, String errorDetails) {
		Log.d(TAG, "Setting 'long retry' sync state for property " + propertyId + " with error details: " + errorDetails);
		setPropertySyncState(propertyId, SyncState.SYNC_STATE_LONG_CYCLE_RETRY, errorDetails);
	}

	public void setPropertySyncStateToUnrecoverable(String propertyId, String errorDetails) {
		Log.d(TAG, "Setting 'unrecoverable' sync state for property " + propertyId + " with error details: " + errorDetails);
		setPropertySyncState(propertyId, SyncState.SYNC_STATE_UNRECOVERABLE, errorDetails);
	}

	public void setPropertySyncStateToUpgradeNeeded(String propertyId, String errorDetails) {
		Log.d(TAG, "Setting 'upgrade needed' sync state for property " + propertyId + " with error details: " + errorDetails);
		setPropertySyncState(propertyId, SyncState.SYNC_STATE_UPGRADE_NEEDED, errorDetails);
	}
	/**
	 * Marks the property as synced and its inspection as cancelled in one update, leaving any
	 * stored error details unchanged.
	 */
	public void setPropertySyncStateToOKAndCancel(String propertyId){
		ContentValues values = new ContentValues();
		values.put(PropertiesTableHelper.KEY_SYNC_STATE, SyncState.SYNC_STATE_OK);
		values.put(PropertiesTableHelper.KEY_INSPECTION_STATUS, InspectionStatusesTableHelper.STATUS_CANCELLED);
		CyneVioApplication.getDatabase().update(PropertiesTableHelper.TABLE_NAME,
				values,
				"id" + "=?",
				new String[]{propertyId});
	}

	/**
	 * Bulk update of every row whose sync-state code equals the short-retry code. The code is
	 * passed as a string, and SQLite applies the column's INTEGER affinity to the argument, so it
	 * still matches the stored number.
	 */
	public void resetAllShortRetrySyncStatePropertiesToOK() {
		Log.d(TAG, "Setting all 'short retry' sync state properties to 'OK' to give them a chance to sync...");
		ContentValues values = new ContentValues();
		values.put(PropertiesTableHelper.KEY_SYNC_STATE, SyncState.SYNC_STATE_OK);
		int rows = getDatabase().update(PropertiesTableHelper.TABLE_NAME,
				values,
				PropertiesTableHelper.KEY_SYNC_STATE + "=?",
				new String[]{String.valueOf(SyncState.SYNC_STATE_SHORT_CYCLE_RETRY)});
		Log.d(TAG, "Updated " + rows + " rows from 'short retry' to 'OK'");
	}

	/**
	 * Same bulk reset as the short-retry version, applied to rows in the long-retry state.
	 */
	public void resetAllLongRetrySyncStatePropertiesToOK() {
		Log.d(TAG, "Setting all 'long retry' sync state properties to 'OK' to give them a chance to sync...");
		ContentValues values = new ContentValues();
		values.put(PropertiesTableHelper.KEY_SYNC_STATE, SyncState.SYNC_STATE_OK);
		int rows = getDatabase().update(PropertiesTableHelper.TABLE_NAME,
				values,
				PropertiesTableHelper.KEY_SYNC_STATE + "=?",
				new String[]{String.valueOf(SyncState.SYNC_STATE_LONG_CYCLE_RETRY)});
		Log.d(TAG, "Updated " + rows + " rows from 'long retry' to 'OK'");
	}

	/**
	 * Same bulk reset, applied to rows in the upgrade-needed state. Unrecoverable rows are not
	 * reset by any of these methods.
	 */
	public void resetAllUpgradeNeededSyncStatePropertiesToOK() {
		Log.d(TAG, "Setting all 'upgrade needed' sync state properties to 'OK' to give them a chance to sync...");
		ContentValues values = new ContentValues();
		values.put(PropertiesTableHelper.KEY_SYNC_STATE, SyncState.SYNC_STATE_OK);
		int rows = getDatabase().update(PropertiesTableHelper.TABLE_NAME,
				values,
				PropertiesTableHelper.KEY_SYNC_STATE + "=?",
				new String[]{String.valueOf(SyncState.SYNC_STATE_UPGRADE_NEEDED)});
		Log.d(TAG, "Updated " + rows + " rows from 'upgraded needed' to 'OK'");
	}

	/**
	 * Always returns a SyncState object. When no row matches or the query throws, its value keeps
	 * whatever SyncState's constructor set.
	 */
	public SyncState getSyncState(String propertyId) {
		Log.d("getSyncState(), propertyId=" + propertyId);

		SyncState syncState = new SyncState();

		Cursor c = null;
		try {
			c = CyneVioApplication.getDatabase().query(true,
					TABLE_NAME,
					new String[]{
							PropertiesTableHelper.KEY_SYNC_STATE},
					"id" + "=?",
					new String[]{propertyId},
					null,
					null,
					null,
					null);
			if (c != null && c.moveToFirst()) {
				syncState.value = c.getInt(0);
				Log.d(TAG, "Sync state for property " + propertyId + " is " + syncState);
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		Log.d(TAG, "syncState = " + syncState);
		return syncState;
	}

	/**
	 * Counts rows whose sync-state code equals the long-retry code, narrowing the count's result
	 * to an int.
	 */
	public int countForLongCycleRetry() {
		return (int) count(PropertiesTableHelper.TABLE_NAME, PropertiesTableHelper.KEY_SYNC_STATE, String.valueOf(SyncState.SYNC_STATE_LONG_CYCLE_RETRY));
	}

	/**
	 * Returns null when no row matches, when the query fails, or when no details were ever stored.
	 */
	public String getKeyLastSyncErrorDetails(String propertyId) {
		String details = null;
		Cursor c = null;
		try {
			c = CyneVioApplication.getDatabase().query(true,
					TABLE_NAME,
					new String[]{
							PropertiesTableHelper.KEY_LAST_SYNC_ERROR_DETAILS},
					"id" + "=?",
					new String[]{propertyId},
					null,
					null,
					null,
					null);
			if (c != null && c.moveToFirst()) {
				details = c.getString(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Log.d(TAG, "Last sync error details for property " + propertyId + ": " + details);
		return details;
	}

	/**
	 * Returns the street address of the given property, or null if not found.
	 */
	public String getAddressLine1(String propertyId) {
		String retVal = null;
		Cursor c = null;
		try {
			c = CyneVioApplication.getDatabase().query(true,
					TABLE_NAME,
					new String[]{KEY_ADDRESS_STREET},
					"id" + "=?",
					new String[]{propertyId},
					null,
					null,
					null,
					null);
			if (c != null && c.moveToFirst()) {
				retVal = c.getString(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return retVal;
	}
}
