/*
 * Stores inspection statuses as integer id and name rows and reads one back as an
 * InspectionStatus. getContentValues turns a JSON object with "id" and "name" into a row for the
 * base class to write. getById selects by id, hands the cursor to the nested builder and closes it
 * afterwards.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.cynevio.mobile.domain.InspectionStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages CRUD operations for the inspection_statuses table in the device
 * database.
 */
public class InspectionStatusesTableHelper extends BaseIntegerIdTableHelper {

    public static final String TABLE_NAME = "inspection_statuses";
    public static final String KEY_NAME = "name";

    public static final int STATUS_SCHEDULED = 10;
    public static final int STATUS_STARTED = 20;
    public static final int STATUS_POSTED = 30;
    public static final int STATUS_CANCELLED = 40;
    public static final int STATUS_REMOVED = 50;

    /**
     * Table creation SQL statement
     */
    static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "("
        + "id"
        + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT NOT NULL"
        + ")";

    public InspectionStatusesTableHelper() {
        super();
    }

    /**
     * Gets the inspection status with the specified ID.
     *
     * @param id
     * @return
     */
    public InspectionStatus getById(final int id) {
        InspectionStatus retVal;
        Cursor c = null;
        try {
            c = selectDistinctById(TABLE_NAME, id);
            // The cursor goes to the builder without a row-count check; the finally block closes
            // it whether build returns or throws.
            retVal = InspectionStatusBuilder.build(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected ContentValues getContentValues(final JSONObject obj)
        throws JSONException {
        ContentValues vals = new ContentValues();

        // getInt and getString throw JSONException when a key is missing or has the wrong type, so
        // no partial row is produced.
        int id = obj.getInt("id");
        String name = obj.getString(KEY_NAME);

        vals.put("id", id);
        vals.put(KEY_NAME, name);

        return vals;
    }

    /**
     * Gets inspection status data and populates it into an InspectionStatus DTO
     *
     */
    static class InspectionStatusBuilder {

        /**
         * Reads id and name by column name from the cursor's current row and does not move the
         * cursor itself.
         */
        static InspectionStatus build(Cursor c) {
            InspectionStatus status = new InspectionStatus();
            int idIdx = c.getColumnIndex("id");
            int nameIdx = c.getColumnIndex(KEY_NAME);

            status.setId(c.getInt(idIdx));
            status.setName(c.getString(nameIdx));
            return status;
        }
    }
}
