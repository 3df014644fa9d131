/*
 * Maps rows of the property_item_media table to PropertyItemMedia objects and back. JSON objects
 * or domain objects become ContentValues for the inherited write paths, and reads rebuild objects
 * from cursors by looking up each column index by name. getById relies on the inherited
 * selectDistinctById and the nested builder, and the list queries filter by property item or by
 * problem. getAllFilenamesForProperty instead collects only filenames across a whole property.
 * Every query closes its cursor in a finally block; the item and problem lists log exceptions and
 * return whatever was built so far, while getAllFilenamesForProperty lets them propagate.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.PropertyItemMedia;
import com.cynevio.mobile.misc.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyItemMediaTableHelper extends FileResourceTableHelper {
    public static final String KEY_PROPERTY_ITEM = "property_item";
    public static final String KEY_MEDIA_TYPE = "media_type";

    public static final String TABLE_NAME = "property_item_media";
    /**
     * The two joins walk from media to property item to property, so every media row of every item
     * in the property is returned. Rows whose filename is NULL come back as null entries in the
     * list.
     */
    static final String SQL_SELECT_PROPERTY_ITEM_MEDIA_FILENAMES_FOR_PROPERTY =
                "SELECT filename FROM property_item_media pim"
            + " INNER JOIN property_items pi ON pim.property_item = pi.id"
            + " INNER JOIN properties p ON pi.property = p.id WHERE p.id = ?";

    /**
     * Only filename may be left empty; a row without media_type is rejected. Deleting or re-keying
     * a property item cascades to its media rows when SQLite foreign key enforcement is on.
     */
    static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + "("
                + "id" + " TEXT PRIMARY KEY,"
                + "filename" + " TEXT,"
                + KEY_MEDIA_TYPE + " TEXT NOT NULL,"
                + KEY_PROPERTY_ITEM + " TEXT REFERENCES property_items(id) ON DELETE CASCADE ON UPDATE CASCADE)";

    @Override
    public PropertyItemMedia getById(String id) {
        Cursor c = null;
        PropertyItemMedia i = null;
        try {
            // build reads the cursor's current row and never moves the cursor, and it logs its own
            // read errors, so a failed read yields a partly filled object rather than an
            // exception.
            c = selectDistinctById(id);
            i = PropertyItemMediaBuilder.build(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return i;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(JSONObject obj) throws JSONException {
        ContentValues vals = new ContentValues();
        // getString throws JSONException if id, propertyItem or mediaType is missing, which fails
        // the whole conversion; only filename is optional, and a JSON null is treated like an
        // absent key.
        String id = obj.getString("id");
        String item = obj.getString("propertyItem");
        String filename = null;
        if(!obj.isNull("filename")) {
            filename = obj.getString("filename");
        }
        String mediaType = obj.getString("mediaType");
        vals.put("id", id);
        vals.put(KEY_PROPERTY_ITEM, item);
        // Leaving the key out, rather than putting null, means a write with these values leaves
        // any stored filename untouched, whereas the DomainBase overload below always writes
        // filename, null included.
        if(filename != null) {
            vals.put("filename", filename);
        }
        vals.put(KEY_MEDIA_TYPE, mediaType);
        return vals;
    }

    @Override
    protected ContentValues getContentValues(DomainBase obj) throws JSONException {
        ContentValues vals = new ContentValues();
        // Any other DomainBase subtype fails here with a ClassCastException.
        PropertyItemMedia pii = (PropertyItemMedia) obj;
        String id = pii.getId();
        String propItemId = pii.getPropertyItem();
        String filename = pii.getFilename();
        String mediaType = pii.getMediaType();
        vals.put("id", id);
        vals.put(KEY_PROPERTY_ITEM, propItemId);
        vals.put("filename", filename);
        vals.put(KEY_MEDIA_TYPE, mediaType);
        return vals;
    }

    public ArrayList<PropertyItemMedia> getForPropertyItem(String id) {
        ArrayList<PropertyItemMedia> retVal = new ArrayList<PropertyItemMedia>();
        Cursor c = null;
        try {
            c = getDatabase().query(true, TABLE_NAME, null, KEY_PROPERTY_ITEM + "=?", new String[] { id }, null, null, null, null);
            // Indexes are resolved once before the loop and reused for every row.
            int idIdx = c.getColumnIndex("id");
            int propItemIdx = c.getColumnIndex(KEY_PROPERTY_ITEM);
            int filenameIdx = c.getColumnIndex("filename");
            int mediaTypeIdx = c.getColumnIndex(KEY_MEDIA_TYPE);
            while(c.moveToNext()) {
                PropertyItemMedia pim = new PropertyItemMedia();
                pim.setId(c.getString(idIdx));
                pim.setMediaType(c.getString(mediaTypeIdx));
                pim.setFilename(c.getString(filenameIdx));
                pim.setPropertyItem(c.getString(propItemIdx));
                retVal.add(pim);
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

    public ArrayList<PropertyItemMedia> getForPropertyProblem(String id) {
        ArrayList<PropertyItemMedia> retVal = new ArrayList<PropertyItemMedia>();
        Cursor c = null;
        try {
            // media rows linked to the given problem through property_problem_media
            String sql = String.format("SELECT * FROM %s ii INNER JOIN %s pi ON ii.%s = pi.%s WHERE pi.%s=?",
                    TABLE_NAME, "property_problem_media",
                    "id", "property_item_media",
                    "property_problem");
            c = getDatabase().rawQuery(sql, new String[] {
                    String.valueOf(id)
            });
            int idIdx = c.getColumnIndex("id");
            int propItemIdx = c.getColumnIndex(KEY_PROPERTY_ITEM);
            int filenameIdx = c.getColumnIndex("filename");
            int mediaTypeIdx = c.getColumnIndex(KEY_MEDIA_TYPE);
            while(c.moveToNext()) {
                PropertyItemMedia pim = new PropertyItemMedia();
                pim.setId(c.getString(idIdx));
                pim.setMediaType(c.getString(mediaTypeIdx));
                pim.setFilename(c.getString(filenameIdx));
                pim.setPropertyItem(c.getString(propItemIdx));
                retVal.add(pim);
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

    public ArrayList<String> getAllFilenamesForProperty(String propertyId) {
        ArrayList<String> retVal = new ArrayList<String>();
        Cursor c = null;
        try {
            c = getDatabase().rawQuery(PropertyItemMediaTableHelper.SQL_SELECT_PROPERTY_ITEM_MEDIA_FILENAMES_FOR_PROPERTY,
                    new String[] { propertyId });
            if(c != null) {
                while(c.moveToNext()) {
                    // Index 0 is the single selected column, filename.
                    retVal.add(c.getString(0));
                }
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Fills a PropertyItemMedia from whatever row the cursor is on, leaving positioning to the
     * caller.
     */
    static class PropertyItemMediaBuilder {
        static PropertyItemMedia build(Cursor c) {
            PropertyItemMedia i = new PropertyItemMedia();
            try {
                int idIdx = c.getColumnIndex("id");
                int propItemIdIdx = c.getColumnIndex(KEY_PROPERTY_ITEM);
                int filenameIdx = c.getColumnIndex("filename");
                int mediaTypeIdx = c.getColumnIndex(KEY_MEDIA_TYPE);
                i.setId(c.getString(idIdx));
                i.setPropertyItem(c.getString(propItemIdIdx));
                i.setFilename(c.getString(filenameIdx));
                i.setMediaType(c.getString(mediaTypeIdx));
            } catch (Exception e) {
                Log.e(e);
            }
            return i;

        }
    }
}
