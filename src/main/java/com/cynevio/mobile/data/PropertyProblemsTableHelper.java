/*
 * Maps property problems between JSON objects, PropertyProblem domain objects and rows of the
 * property_problems table, relying on BaseTableHelper for database access, counting and lookup by
 * id. insert turns a JSON problem into a row through getContentValues and, once that row is
 * stored, passes each entry of its "media" array to a PropertyProblemMediaTableHelper. The lookup
 * methods find problem IDs, lists or locations by item, room and problem. PropertyProblemBuilder
 * turns the cursor's current row into a domain object for getById. Each method that opens a cursor
 * closes it in a finally block, so no cursor outlives the call.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.cynevio.mobile.domain.DomainBase;
import com.cynevio.mobile.domain.PropertyProblem;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Standard SQLite CRUD operations for the property_problems table.
 */
public class PropertyProblemsTableHelper extends BaseTableHelper {
    /**
     * Table name shared by the create statement, every query here and getTableName, so the base
     * class works on the same table.
     */
    public static final String TABLE_NAME = "property_problems";

    /**
     * Column names; KEY_ID is inherited and serves as the text primary key.
     */
    public static final String KEY_PROPERTY_ROOM = "property_room";
    public static final String KEY_PROBLEM = "problem";
    public static final String KEY_PROPERTY_ITEM = "property_item";
    public static final String KEY_LOCATION = "location";

    // Separator used between locations
    public static final String LOCATIONS_SEPARATOR_SYMBOL = ", ";
    // Separator used between locations in older data
    public static final String OLD_LOCATIONS_SEPARATOR_SYMBOL = ",";

    /**
     * The id is the key, and property_item references property_items, so deleting or re-keying an
     * item deletes or updates its problems. The UNIQUE constraint permits one row per problem,
     * room and item. Because SQLite treats NULLs as distinct in a UNIQUE constraint, two rows with
     * the same problem and item but a null room do not collide.
     */
    static final String TABLE_CREATE =
            "CREATE TABLE "
                    + TABLE_NAME
                    + "("

                    + KEY_ID
                    + " TEXT PRIMARY KEY,"

                    + KEY_PROBLEM
                    + " TEXT,"

                    + KEY_LOCATION
                    + " TEXT,"

                    + KEY_PROPERTY_ROOM
                    + " TEXT,"

                    + KEY_PROPERTY_ITEM
                    + " TEXT REFERENCES property_items(id)"
                    + " ON DELETE CASCADE ON UPDATE CASCADE,"

                    + " UNIQUE "
                    + "("
                    + KEY_PROBLEM
                    + ", "
                    + KEY_PROPERTY_ROOM
                    + ", "
                    + KEY_PROPERTY_ITEM
                    + ")"

                    + ")\n";

    /**
     * Prebuilt SELECT of the id column, filtered by problem and then item; the two ? placeholders
     * must be bound in that order.
     */
    private static final String QUERY_ID = SQLiteQueryBuilder.buildQueryString(false, TABLE_NAME,
            new String[]{KEY_ID}, KEY_PROBLEM + " = ? AND " + KEY_PROPERTY_ITEM + " = ?", null, null, null, null);

    /**
     * No-argument constructor marked for injection, so the injection framework can create the
     * helper.
     */
    @Inject
    public PropertyProblemsTableHelper() {}

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public PropertyProblem getById(String id) {
        Cursor cursor = null;
        try {
            // PropertyProblemBuilder reads the cursor's current row without moving it, so
            // positioning is left to selectDistinctById. If reading fails, the builder logs the
            // error and returns an empty PropertyProblem instead of null.
            cursor = selectDistinctById(TABLE_NAME, id);
            PropertyProblem propertyProblem = PropertyProblemBuilder.build(cursor);
            return propertyProblem;
        } finally {
            // The close runs even when building throws, so the cursor is released on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Creates a property problem row from a json object, together with its media rows.
     * @return false if a media row could not be inserted, true otherwise.
     */
    @Override
    public boolean insert(JSONObject jsonData) {
        // Insert problem and media
        try {
            // Create problem row
            ContentValues contentValues = getContentValues(jsonData);
            long result = 0;
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, such as a UNIQUE
            // conflict on problem, room and item.
            result = getDatabase().insert(TABLE_NAME, null, contentValues);
            JSONArray mediaJson = null;
            // Media rows are written only after the problem row exists. A duplicate problem, for
            // example, yields -1 here, so none of its media are inserted.
            if (result > 0) {
                // Create media rows
                mediaJson = jsonData.optJSONArray("media");
                // optJSONArray gives null when "media" is absent or not an array, and both that
                // case and an empty array skip the media step.
                if(mediaJson != null && mediaJson.length() > 0) {
                    PropertyProblemMediaTableHelper propertyProblemMediaTableHelper = new PropertyProblemMediaTableHelper();
                    for (int i = 0; i < mediaJson.length(); i++) {
                        JSONObject oneMedia = mediaJson.getJSONObject(i);
                        // The loop stops at the first media entry that fails and returns false, so
                        // later entries are never attempted.
                        if(!propertyProblemMediaTableHelper.insert(oneMedia)){
                            Log.w("Failed to insert object into property_problem_media -- " + oneMedia);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // JSONException from getContentValues or getJSONObject is caught and logged here, and
            // control then continues to the final return.
            Log.e(ex);
        }

        return true;
    }

    /**
     * Returns the number of property problems for a property item.
     *
     * @return The number of property problems found
     */
    public int countProblemsForItem(String propertyItemId) {
        // The base count result is narrowed to int.
        return (int) count(TABLE_NAME, KEY_PROPERTY_ITEM, propertyItemId);
    }

    @Override
    protected ContentValues getContentValues(JSONObject jsonObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        // id, problem and propertyItem use getString, which throws JSONException when a key is
        // absent. location and propertyRoom go through Utility.getStringOrNull instead.
        String id = jsonObject.getString("id");
        String problem = jsonObject.getString("problem");
        String propertyItemId = jsonObject.getString("propertyItem");
        String location = Utility.getStringOrNull(jsonObject, "location");
        String propertyRoom = Utility.getStringOrNull(jsonObject, "propertyRoom");

        contentValues.put(KEY_ID, id);
        contentValues.put(KEY_PROBLEM, problem);
        contentValues.put(KEY_PROPERTY_ITEM, propertyItemId);
        contentValues.put(KEY_LOCATION, location);
        contentValues.put(KEY_PROPERTY_ROOM, propertyRoom);

        return contentValues;
    }

    @Override
    protected ContentValues getContentValues(DomainBase domainObject) throws JSONException {
        PropertyProblem propertyProblem = (PropertyProblem) domainObject;
        ContentValues contentValues = new ContentValues();
        String id = propertyProblem.getId();
        String problem = propertyProblem.getProblem();
        String propertyItemId = propertyProblem.getPropertyItem();
        String propertyRoom = propertyProblem.getPropertyRoom();

        contentValues.put(KEY_ID, id);
        contentValues.put(KEY_PROBLEM, problem);
        contentValues.put(KEY_PROPERTY_ITEM, propertyItemId);
        contentValues.put(KEY_PROPERTY_ROOM, propertyRoom);

        return contentValues;
    }

    /**
     * Returns every problem row for one item. Only id, problem and item are copied into each
     * object, and room and location stay unset. On a query error the list is returned as filled so
     * far, and it is empty when nothing matches.
     */
    public ArrayList<PropertyProblem> getForPropertyItem(String property_item_id) {
        ArrayList<PropertyProblem> retVal = new ArrayList<>();

        Cursor cursor = null;
        try {
            // DISTINCT over all columns, which include the primary key, so it removes no rows.
            cursor = getDatabase().query(
                    true,
                    TABLE_NAME,
                    null,
                    KEY_PROPERTY_ITEM + "=?",
                    new String[] {property_item_id},
                    null, null, null, null
            );

            // Column positions are looked up once, before the loop, rather than once per row.
            int columnIndexId = cursor.getColumnIndex(KEY_ID);
            int columnIndexProblem = cursor.getColumnIndex(KEY_PROBLEM);
            int columnIndexPropertyItem = cursor.getColumnIndex(KEY_PROPERTY_ITEM);

            while (cursor.moveToNext()) {
                PropertyProblem pii = new PropertyProblem();
                pii.setId(cursor.getString(columnIndexId));
                pii.setProblem(cursor.getString(columnIndexProblem));
                pii.setPropertyItem(cursor.getString(columnIndexPropertyItem));

                retVal.add(pii);
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return retVal;
    }

    /**
     * Finds the id of the row that already holds this problem, room and item combination, the same
     * triple the UNIQUE constraint covers, or returns null. An SQL "=" never matches NULL, so
     * stored rows with a null value in any of the three columns are never found.
     */
    public String getSameRowId(String problem, String propertyRoom, String propertyItem){
        String sameObjectId = null;
        Cursor cursor = null;
        try {
            String[] columns = new String[] { KEY_ID };
            String where = KEY_PROBLEM + " = ? AND " + KEY_PROPERTY_ROOM + " = ? AND " + KEY_PROPERTY_ITEM
                    + " = ?";
            String[] whereArgs = new String[] { problem, propertyRoom, propertyItem };

            cursor = getDatabase().query(TABLE_NAME, columns, where, whereArgs
                    , null, null, null);

            // Only the first row is read; for non-null values the UNIQUE constraint allows at most
            // one match.
            if (cursor.moveToFirst()) {
                // Index 0 is valid because id is the only selected column.
                int columnIndexId = 0;
                sameObjectId = cursor.getString(columnIndexId);
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return sameObjectId;
    }

    /**
     * Returns a list with all the problem IDs for the property item and property room.
     */
    public ArrayList<String> getIdsForPropertyItemAndPropertyRoom(String propertyItemId, String propertyRoomId) {
        // Non-distinct query; ids are unique anyway because id is the primary key. Errors are
        // logged and leave the list as filled so far.
        ArrayList<String> retVal = new ArrayList<String>();

        String[] columns = new String[] { KEY_ID };
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(
                    false,
                    TABLE_NAME,
                    columns,
                    KEY_PROPERTY_ITEM + "=? AND " + KEY_PROPERTY_ROOM + "=?",
                    new String[] {propertyItemId, propertyRoomId},
                    null, null, null, null
            );

            while (cursor.moveToNext()) {
                retVal.add(cursor.getString(0));
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return retVal;
    }

    /**
     * Returns the ID of the property problem whose item ID and problem ID match the given arguments.
     */
    public String getIdForPropertyItemAndProblem(String propertyItemId, String problemId) {
        String retVal = null;

        Cursor cursor = null;
        try {
            final String[] columns = { KEY_ID };
            // Expands to "property_item = ? AND problem = ?", so selectionArgs must list the item
            // first and the problem second.
            final String selection = String.format("%s = ? AND %s = ?", KEY_PROPERTY_ITEM, KEY_PROBLEM);
            final String[] selectionArgs = { propertyItemId, problemId };

            // Room is not part of the filter, so one problem recorded in two rooms of the same
            // item matches twice. With no ORDER BY, which id comes first is left to SQLite.
            cursor = getDatabase().query(true, TABLE_NAME, columns, selection, selectionArgs,
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                retVal = cursor.getString(cursor.getColumnIndex(KEY_ID));
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return retVal;
    }

    /**
     * Returns the ID of the property problem elements that meet the specified criteria.
     */
    public String getIdForPropertyItemPropertyRoomAndProblem(String propertyItemId, String propertyRoomId, String problemId) {
        // Adding the room narrows the match to the UNIQUE triple, so for non-null values at most
        // one id exists.
        String retVal = null;

        Cursor cursor = null;
        try {
            final String[] columns = { KEY_ID };
            final String selection = String.format(
                    "%s = ? AND %s = ? AND %s = ?", KEY_PROPERTY_ITEM, KEY_PROPERTY_ROOM, KEY_PROBLEM);
            final String[] selectionArgs = { propertyItemId, propertyRoomId, problemId };

            cursor = getDatabase().query(true, TABLE_NAME, columns, selection, selectionArgs,
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                retVal = cursor.getString(cursor.getColumnIndex(KEY_ID));
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return retVal;
    }

    /**
     * Returns the stored location text of one problem. The result is null when the id is unknown,
     * when the column is null or when the query fails.
     */
    public String getLocationForExistingProblem(String propertyProblemId){
        String retVal = null;

        Cursor cursor = null;
        try {
            final String[] columns = { KEY_LOCATION };
            final String selection = KEY_ID + " = ?";
            final String[] selectionArgs = { propertyProblemId };

            cursor = getDatabase().query(true, TABLE_NAME, columns, selection, selectionArgs,
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                retVal = cursor.getString(cursor.getColumnIndex(KEY_LOCATION));
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return retVal;
    }

    /**
     * Builds a PropertyProblem from whatever row the cursor currently points to, filling all five
     * columns.
     */
    static class PropertyProblemBuilder {
        static PropertyProblem build(Cursor cursor) {
            PropertyProblem propertyProblem = new PropertyProblem();
            try {
                // getColumnIndex returns -1 for a column that is not in the cursor, and
                // getString(-1) then throws. The catch below logs it and returns the object with
                // only the fields set before the failure.
                int columnIndexId = cursor.getColumnIndex(KEY_ID);
                int columnIndexProblem = cursor.getColumnIndex(KEY_PROBLEM);
                int columnIndexPropertyItem = cursor.getColumnIndex(KEY_PROPERTY_ITEM);
                int columnIndexLocation = cursor.getColumnIndex(KEY_LOCATION);
                int columnIndexPropertyRoom = cursor.getColumnIndex(KEY_PROPERTY_ROOM);

                propertyProblem.setId(cursor.getString(columnIndexId));
                propertyProblem.setProblem(cursor.getString(columnIndexProblem));
                propertyProblem.setPropertyItem(cursor.getString(columnIndexPropertyItem));
                propertyProblem.setLocation(cursor.getString(columnIndexLocation));
                propertyProblem.setPropertyRoom(cursor.getString(columnIndexPropertyRoom));
            } catch (Exception e) {
                Log.e(e);
            }
            return propertyProblem;
        }
    }
}
