package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.domain.Limitation;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two kinds of rows: org-wide ones with a null property, and rows tied to one property.
 * deleteAll and deleteInspectionSpecificMetadata each remove only one kind, so a metadata refresh
 * keeps the per-inspection rows.
 */
public class LimitationsTableHelper extends BaseTableHelper {
	private static final String TAG = LogUtils.makeLogTag(LimitationsTableHelper.class);

	public static final String TABLE_NAME = "limitations";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_ITEM = "item";
	public static final String KEY_ROOM_TYPE = "room_type";
	public static final String KEY_SYSTEM = "system";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_PROPERTY = "property";

	public static final String TYPE_SYSTEM = "system";
	public static final String TYPE_ROOM = "room";
	public static final String TYPE_ITEM = "item";
	public static final String TYPE_GENERAL = "general";

	/*
	 * Example JSON
		{
			"id" : "640eb6f4-209c-6c9d-d53c-768591c2adf2",
			"type" : "item",
			"description" : "Appliances are not included in the home inspection.",
			"item" : "ed81653e-0490-52ff-a4b2-e50f87111cd2",
			"roomType" : "",
			"system" : "",
			"active" : true
		}
	 */

	// Database creation sql statement
	static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" + "id" + " TEXT PRIMARY KEY,"
			+ KEY_TYPE + " TEXT NOT NULL,"
			+ KEY_DESCRIPTION + " TEXT NOT NULL,"
			+ KEY_ITEM + " TEXT,"
			+ KEY_ROOM_TYPE + " TEXT,"
			+ KEY_SYSTEM + " TEXT,"
			+ KEY_ACTIVE + " INTEGER DEFAULT 1,"
			+ KEY_PROPERTY + " TEXT REFERENCES " + "properties" + "(" + "id" + ") ON DELETE CASCADE ON UPDATE CASCADE"
			+ ")";

	@Override
	public Limitation getById(String id) {
		Limitation retVal;
		Cursor c = null;

		try {
			c = selectDistinctById(TABLE_NAME, id);
			retVal = LimitationBuilder.build(c);
		} finally {
			if (c != null)
				c.close();
		}
		return retVal;
	}

	/**
	 * Grabs all the item limitation for the given item.
	 * @param itemId
	 * @return
	 */
	public ArrayList<Limitation> getForItem(String itemId, String propertyId) {
		// The type argument is used as a column name; TYPE_ITEM and TYPE_SYSTEM happen to equal
		// KEY_ITEM and KEY_SYSTEM.
		return getForType(TYPE_ITEM, itemId, propertyId);
	}

	/**
	 * Grabs all the system limitation for the given system.
	 * @param systemId
	 * @return
	 */
	public ArrayList<Limitation> getForSystem(String systemId, String propertyId) {
		return getForType(TYPE_SYSTEM, systemId, propertyId);
	}

	/**
	 * Grabs all the room type limitation for the given room type.
	 * @param roomTypeId
	 * @return
	 */
	public ArrayList<Limitation> getForRoomType(String roomTypeId, String propertyId) {
		// Passes the room_type column name, since TYPE_ROOM does not name a column.
		return getForType(KEY_ROOM_TYPE, roomTypeId, propertyId);
	}

	/**
	 * Grabs all the general limitation.
	 * @return
	 */
	public ArrayList<Limitation> getGeneral(String propertyId) {
		return getForType(null, null, propertyId);
	}

	/**
	 * Grabs all the limitations for a particular type, either global ones (no property)
	 * or those belonging to the given property.
	 * @param type column to match, or null for general limitations
	 * @param id
	 * @param propertyId
	 * @return
	 */
	private ArrayList<Limitation> getForType(String type, String id, String propertyId) {
		ArrayList<Limitation> list = new ArrayList<Limitation>();

		Cursor c = null;
		Limitation lim;
		try {
			String whereClause;
			String[] whereArgs;
			// type is concatenated into the SQL, so it must be one of this table's column names
			// and never user input. Rows match the id and either this property or no property.
			if(type != null) {
				whereClause = type + " = ? AND (" + KEY_PROPERTY + " = ? OR " + KEY_PROPERTY + " IS NULL)";
				whereArgs = new String[] { id, propertyId};
			} else {
				// General rows are picked by the type column instead of by an id column.
				whereClause = KEY_TYPE + " = ? AND (" + KEY_PROPERTY + " = ? OR " + KEY_PROPERTY + " IS NULL)";
				whereArgs = new String[] { TYPE_GENERAL, propertyId };
			}
			String orderBy = KEY_DESCRIPTION;

			// A null id or propertyId makes the query throw when binding, and the catch then
			// returns an empty list. A failure partway through returns the rows built so far.
			c = getDatabase().query(false, TABLE_NAME, null, whereClause, whereArgs, null, null, orderBy, null);
			while (c.moveToNext()) {
				lim = LimitationBuilder.build(c);
				list.add(lim);
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}

	/**
	 * Get all descriptions, used for auto-suggest for user input.
	 * @return
	 */
	public String[] getAllDescriptions() {
		// Distinct and sorted, taken across global rows and every property.
		ArrayList<String> ret = new ArrayList<String>();
		String[] columns = new String[] { KEY_DESCRIPTION };
		Cursor c = null;

		try {
			// TODO Should this be filtered by organization??
			c = getDatabase().query(true, TABLE_NAME, columns, null, null, null, null, KEY_DESCRIPTION, null);
			int descIdx = c.getColumnIndex(KEY_DESCRIPTION);
			while (c.moveToNext()) {
				ret.add(c.getString(descIdx));
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null)
				c.close();
		}
		return ret.toArray(new String[ret.size()]);
	}

	// Deletes only the org specific limitations, which have no property.
	@Override
	public int deleteAll() {
		Log.d(TAG, "deleteAll()");
		// A metadata refresh calls deleteAll before reinserting the server list, so
		// property-specific rows survive it.
		String whereClause = KEY_PROPERTY + " IS NULL";
		return getDatabase().delete(getTableName(), whereClause, null);
	}
	
	// Delete all inspection specific rows, which have a property.
	public int deleteInspectionSpecificMetadata() {
		Log.d(TAG, "deleteInspectionSpecificMetadata()");
		String whereClause = KEY_PROPERTY + " IS NOT NULL";
		return getDatabase().delete(getTableName(), whereClause, null);
	}
	
	// Inserts all limitations with the given property id.
	public void insertAll(String propertyId, JSONArray jsonArray){
		Log.d(TAG, "insertAll(), propertyId: " + propertyId + ", jsonArray: " + jsonArray);
		// One transaction covers the whole array. An object that fails to parse is logged and
		// skipped, and a failed insert is only logged; the rest still commit.
		getDatabase().beginTransaction();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj;
				try {
					obj = jsonArray.getJSONObject(i);
					// getContentValues may set property from the JSON; the put below overwrites it
					// with propertyId, null included.
					ContentValues values = getContentValues(obj);
					// Add the property id to this row.
					values.put(KEY_PROPERTY, propertyId);
					long result = CyneVioApplication.getDatabase().insert(TABLE_NAME, null, values);
					if (result >= 0) {
						Log.d(TAG, "Successfully inserted property-specific limitation: " + obj);
					} else {
						Log.w("Unable to insert property-specific limitation: " + obj);
					}
				} catch (JSONException je) {
					Log.e(TAG, je);
				} 
			}
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
		}
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected ContentValues getContentValues(JSONObject jsonObject) throws JSONException {
		ContentValues retVal = new ContentValues();

		String id = jsonObject.getString("id");
		String type = jsonObject.getString(LimitationsTableHelper.KEY_TYPE);
		String desc = jsonObject.getString(LimitationsTableHelper.KEY_DESCRIPTION);
		// optString stores an empty string rather than NULL for an absent item, roomType or
		// system. The JSON key is roomType while the column is room_type.
		String item = jsonObject.optString(LimitationsTableHelper.KEY_ITEM);
		String roomType = jsonObject.optString("roomType");
		String system = jsonObject.optString(LimitationsTableHelper.KEY_SYSTEM);
		// active must be present, since getBoolean throws if it is missing; the column default of
		// 1 never applies to these rows.
		boolean active = jsonObject.getBoolean(LimitationsTableHelper.KEY_ACTIVE);
		
		// Parse possible propertyId, could be null for Org Specific meta data
		String property = Utility.getStringOrNull(jsonObject, KEY_PROPERTY);

		retVal.put("id", id);
		retVal.put(KEY_TYPE, type);
		retVal.put(KEY_DESCRIPTION, desc);
		retVal.put(KEY_ITEM, item);
		retVal.put(KEY_ROOM_TYPE, roomType);
		retVal.put(KEY_SYSTEM, system);
		retVal.put(KEY_ACTIVE, active ? 1 : 0);
		retVal.put(KEY_PROPERTY, property);

		return retVal;
	}

	static class LimitationBuilder {
		/**
		 * Reads the cursor's current row, so the caller must position it first. The property
		 * column is not copied into the Limitation.
		 */
		static Limitation build(Cursor c) {
			Limitation l = new Limitation();

			int idIdx = c.getColumnIndex("id");
			int typeIdx = c.getColumnIndex(KEY_TYPE);
			int descIdx = c.getColumnIndex(KEY_DESCRIPTION);
			int itemIdx = c.getColumnIndex(KEY_ITEM);
			int roomIdx = c.getColumnIndex(KEY_ROOM_TYPE);
			int sysIdx = c.getColumnIndex(KEY_SYSTEM);
			int activeIdx = c.getColumnIndex(KEY_ACTIVE);

			l.setId(c.getString(idIdx));
			l.setType(c.getString(typeIdx));
			l.setDescription(c.getString(descIdx));
			l.setItem(c.getString(itemIdx));
			l.setRoomType(c.getString(roomIdx));
			l.setSystem(c.getString(sysIdx));
			l.setActive(c.getInt(activeIdx) == 1 ? true : false);

			return l;
		}
	}
}
