/*
 * Stores specification values for property items: each row ties a specification and a property
 * item to one text value. JSON objects or domain objects are turned into ContentValues for the
 * inherited write paths, and cursor rows are turned back into PropertyItemSpecification objects by
 * a nested builder. One lookup returns every row for a specification and item pair, the other also
 * matches the value and returns only the first hit or null. Both close their cursor in finally and
 * log errors instead of rethrowing, so a failure looks like an empty list or null to the caller.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.PropertyItemSpecification;
import com.cynevio.mobile.misc.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyItemSpecificationsTableHelper extends BaseTableHelper {
	public static final String TABLE_NAME = "property_item_specifications";
	
	public static final String KEY_SPECIFICATION = "specification";
	public static final String KEY_PROPERTY_ITEM = "property_item";
	public static final String KEY_VALUE = "value";

    /**
     * Apart from the primary key, no column is required; rows follow their property item on delete
     * or id change through the cascade.
     */
    static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + "("
                + "id" + " TEXT PRIMARY KEY,"
                + KEY_SPECIFICATION + " TEXT,"
                + KEY_PROPERTY_ITEM + " TEXT REFERENCES property_items(id) ON DELETE CASCADE ON UPDATE CASCADE,"
                + KEY_VALUE + " TEXT)";

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected ContentValues getContentValues(JSONObject obj) throws JSONException {
		ContentValues vals = new ContentValues();
		// All four keys are read with getString, so a missing one throws JSONException and no
		// values are produced.
		String id = obj.getString("id");
		String prob = obj.getString(KEY_SPECIFICATION);
		String item = obj.getString("propertyItem");
		String val = obj.getString(KEY_VALUE);
		vals.put("id", id);
		vals.put(KEY_SPECIFICATION, prob);
		vals.put(KEY_PROPERTY_ITEM, item);
		vals.put(KEY_VALUE, val);
		return vals;
	}

	@Override
	protected ContentValues getContentValues(DomainBase obj) throws JSONException {
		// Any other DomainBase subtype fails here with a ClassCastException.
		PropertyItemSpecification ps = (PropertyItemSpecification) obj;
		ContentValues vals = new ContentValues();
		String id = ps.getId();
		String spec = ps.getSpecification();
		String item = ps.getPropertyItem();
		String val = ps.getValue();
		vals.put("id", id);
		vals.put(KEY_SPECIFICATION, spec);
		vals.put(KEY_PROPERTY_ITEM, item);
		vals.put(KEY_VALUE, val);
		return vals;
	}

	public ArrayList<PropertyItemSpecification> getBySpecificationIdAndPropertyItemId(String specificationId, String propertyItemId) {
		ArrayList<PropertyItemSpecification> retVal = new ArrayList<PropertyItemSpecification>();
		Cursor c = null;
		try {
			String where = KEY_SPECIFICATION + "=? AND " + KEY_PROPERTY_ITEM + "=?";
			String[] whereArgs = new String[] {
					String.valueOf(specificationId),
					String.valueOf(propertyItemId)
			};
			c = getDatabase().query(false, TABLE_NAME, null, where, whereArgs, null, null, null, null);
			while(c.moveToNext()) {
                // Each row is built separately, so a read error in one row leaves that object
                // partly filled but still added.
                retVal.add(PropertyItemSpecificationBuilder.build(c));
			}
			
		} catch(Exception e) {
			Log.e(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		return retVal;
	}

	public PropertyItemSpecification getBySpecificationIdAndPropertyItemIdAndValue(long specificationId, long propertyItemId, String value) {
		PropertyItemSpecification retVal = null;
		Cursor c = null;
		try {
			String where = KEY_SPECIFICATION + "=? AND " + KEY_PROPERTY_ITEM + "=? AND "
								+ KEY_VALUE + "=?";
			String[] whereArgs = new String[] {
					String.valueOf(specificationId),
					String.valueOf(propertyItemId),
					value
			};
			c = getDatabase().query(true, TABLE_NAME, null, where, whereArgs, null, null, null, null);
			// Only the first matching row is used; further rows with the same specification, item
			// and value are ignored.
			if(c.moveToNext()) {
				retVal = PropertyItemSpecificationBuilder.build(c);
			}

		} catch(Exception e) {
			Log.e(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}

		return retVal;
	}

    /**
     * Reads id, specification, property item and value at the cursor's current row without moving
     * it, logging rather than throwing on a read error.
     */
    static class PropertyItemSpecificationBuilder {
        static PropertyItemSpecification build(Cursor c) {
            PropertyItemSpecification propSpec = new PropertyItemSpecification();
            try {
                int idIdx = c.getColumnIndex("id");
                int specIdx = c.getColumnIndex(KEY_SPECIFICATION);
                int propItemIdIdx = c.getColumnIndex(KEY_PROPERTY_ITEM);
                int valIdx = c.getColumnIndex(KEY_VALUE);
                propSpec.setId(c.getString(idIdx));
                propSpec.setSpecification(c.getString(specIdx));
                propSpec.setPropertyItem(c.getString(propItemIdIdx));
                propSpec.setValue(c.getString(valIdx));
            } catch (Exception e) {
                Log.e(e);
            }
            return propSpec;
        }
    }
}
