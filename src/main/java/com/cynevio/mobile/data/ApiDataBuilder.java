/*
 * Turns one database row into a JSON request body and builds extra query parameters for
 * property-scoped requests. buildApiPayload looks a resource up by its ID column, converts each
 * column name with APIHelper and types each value by a fixed list of column names.
 * buildQueryString asks PropertyChangesHelper whether the table tracks property changes and asks
 * PropertiesTableHelper for the last change value.
 */
package com.cynevio.mobile.data;

import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.net.APIHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiDataBuilder {
    private static final String TAG = LogUtils.makeLogTag(ApiDataBuilder.class);
    public static final String PARAM_INCLUDE_PROPERTY_CHANGES_AFTER = "includePropertyChangesAfter";

    /**
     * Returns null when no row matches or the query throws, so callers must handle a missing
     * payload; only the first matching row is used.
     */
    public JSONObject buildApiPayload(String tableName, String resourceId) {
        JSONObject requestData = null;
        Cursor c = null;

        try {
            c = CyneVioApplication.getDatabase().query(tableName, null, "ID = ?",
                    new String[] {resourceId}, null, null, null);
            if (c.moveToFirst()) {
                requestData = new JSONObject();
                String[] columnNames = c.getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    try {
                        String columnName = columnNames[i];
                        // Integer columns whose value is NULL are left out of the JSON rather than
                        // written as null.
                        if (isIntegerKey(columnName)) {
                            if (!c.isNull(i)) {
                                requestData
                                        .put(APIHelper.columnNameToAttributeName(columnName), c.getInt(i));
                            }
                        } else if (isBooleanKey(columnName)) {
                            // A stored 1 becomes true and any other stored integer becomes false.
                            requestData.put(APIHelper.columnNameToAttributeName(columnName),
                                    (c.getInt(i)) == 1);

                        } else {
                            requestData.put(APIHelper.columnNameToAttributeName(columnName),
                                    c.getString(i));
                        }
                    } catch (JSONException e) {
                        // A failure on one column is logged and skips only that attribute; the
                        // rest of the row is still added.
                        Log.e(TAG, "Error adding attribute "
                                + APIHelper.columnNameToAttributeName(columnNames[i]), e);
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
        return requestData;
    }

    /**
     * Returns an empty map unless propertyId is non-null, the table tracks property changes and
     * the stored last change value is positive; for example a stored value of 42 yields
     * includePropertyChangesAfter mapped to "42".
     */
    public HashMap<String, String> buildQueryString(String propertyId, String tableName) {
        HashMap<String, String> queryString = new HashMap<>();
        //  only append the includePropertyChangesAfter parameters for
        //  tables with property-based data.
        if (propertyId != null && PropertyChangesHelper.checkForPropertyChanges(tableName)) {
            PropertiesTableHelper propertiesTableHelper = new PropertiesTableHelper();
            long lastPropertyChange = propertiesTableHelper.getLastPropertyChange(propertyId);

            if (lastPropertyChange > 0) {
                queryString.put(PARAM_INCLUDE_PROPERTY_CHANGES_AFTER,
                        String.valueOf(lastPropertyChange));
            }
        }

        return queryString;
    }

    private static boolean isIntegerKey(String key) {
        return "status".equals(key) || "common".equals(key)
                || "significance".equals(key)
                || "repair_cost".equals(key);
    }

    /**
     * Matches only the column name active.
     */
    private static boolean isBooleanKey(String key) {
        return "active".equals(key) || "active".equals(key)
                || "active".equals(key);
    }

}
