/*
 * Maps limitations attached to a property to rows of property_limitations and back, identifying a
 * row by its property id and limitation id pair rather than by row id alone. Lookup and delete
 * accept either explicit ids or a JSON resource state holding "property" and "limitation" keys.
 * Rows are built for storage by getContentValues and turned back into PropertyLimitation objects
 * by the nested builder.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.PropertyLimitation;
import com.cynevio.mobile.misc.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyLimitationsTableHelper extends
		BaseConcreteLimitationsTableHelper {

	public static final String KEY_PROPERTY = "property";
	public static final String KEY_LIMITATION = "limitation";

	static final String TABLE_CREATE = "CREATE TABLE property_limitations(id TEXT PRIMARY KEY,limitation TEXT,property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)";

	public static final String TABLE_NAME = "property_limitations";

	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_LIMITATION = "limitation";
	private static final String JSON_KEY_PROPERTY = "property";

	/**
	 * Get an object instance with the limitation and property given in
	 * resourceState
	 * 
	 * @param resourceState
	 */
	@Override
	public DomainBase getByLimitationIdAndPlaceId(JSONObject resourceState)
			throws JSONException {
		// getString throws JSONException when either key is missing; here it reaches the caller,
		// whereas delete catches it and returns 0.
		String limitationId = resourceState.getString(JSON_KEY_LIMITATION);
		String propertyId = resourceState.getString(JSON_KEY_PROPERTY);

		return getByLimitationIdAndPropertyId(limitationId, propertyId);
	}

	/**
	 * Get a PropertyLimitation with the given limitationId and propertyId
	 * 
	 * @param limitationId
	 * @param propertyId
	 */
	public PropertyLimitation getByLimitationIdAndPropertyId(
			String limitationId, String propertyId) {
		Cursor c = null;
		try {
			// A null column list selects every column; the arguments follow the clause order,
			// property first, then limitation. Only the first match is built, and null is returned
			// when there is none or an exception is logged.
			c = getDatabase().query(true, TABLE_NAME, null,
					KEY_PROPERTY + "=? AND " + KEY_LIMITATION + "=?",
					new String[] {propertyId, limitationId}, null, null, null, null);

			if ((c != null) && c.moveToFirst()) {
				return PropertyLimitationBuilder.build(c);
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}

	/**
	 * Delete the object referenced by the 'property' and 'limitation' fields
	 * in resourceState
	 * 
	 * @param resourceState
	 * @return number of deleted rows
	 */
	@Override
	public int delete(JSONObject resourceState) {
		// Stays 0 when either JSON key is missing or no row matches; otherwise it is the number of
		// rows removed, which can exceed one if the same pair was stored more than once.
		int retVal = 0;

		try {
			String propertyId = resourceState.getString(JSON_KEY_PROPERTY);
			String limitationId = resourceState.getString(JSON_KEY_LIMITATION);
			String whereClause = KEY_PROPERTY + "=? AND " + KEY_LIMITATION
					+ "=?";
			String[] whereArgs = {propertyId, limitationId};

			retVal = getDatabase().delete(TABLE_NAME, whereClause, whereArgs);
		} catch (JSONException e) {
			Log.e(e);
		}

		return retVal;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected ContentValues getContentValues(JSONObject obj)
			throws JSONException {
		ContentValues vals = new ContentValues();

		String id = obj.getString(JSON_KEY_ID);
		String lim = obj.getString(JSON_KEY_LIMITATION);
		String prop = obj.getString(JSON_KEY_PROPERTY);

		vals.put("id", id);
		vals.put(KEY_LIMITATION, lim);
		vals.put(KEY_PROPERTY, prop);

		return vals;
	}

	static class PropertyLimitationBuilder {
		/**
		 * Build a new PropertyLimitation object from values at the cursor
		 */
		static PropertyLimitation build(Cursor cursor) {
			// Reads the row at the cursor's current position without moving it, so the caller must
			// position the cursor first; a read failure is logged and the partly filled object
			// returned.
			PropertyLimitation obj = new PropertyLimitation();

			try {
				int idIdx = cursor.getColumnIndex("id");
				int limIdx = cursor.getColumnIndex(KEY_LIMITATION);
				int propIdx = cursor.getColumnIndex(KEY_PROPERTY);

				obj.setId(cursor.getString(idIdx));
				obj.setLimitation(cursor.getString(limIdx));
				obj.setProperty(cursor.getString(propIdx));
			} catch (Exception e) {
				Log.e(e);
			}

			return obj;
		}
	}
}
