/*
 * Maps a resource table name to a numeric rank, which is stored as sort_order on each sync queue
 * row. InspectionSyncTableHelper picks pending rows ordered by property id, then by this rank,
 * then by insertion order. Within one property, lower ranks are therefore handed out first. For
 * example, a properties row (50) goes before its property_items row (60), which goes before
 * property_item_specifications (70).
 */
package com.cynevio.mobile.data;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.HashMap;

public class InspectionSyncRowSortOrder {
    private static final String TAG = LogUtils
            .makeLogTag(InspectionSyncRowSortOrder.class);

    // Lower sort orders are synced first within a property
    private static final HashMap<String, Integer> SORT_ORDER_MAP = new HashMap<String, Integer>();
    static {
        SORT_ORDER_MAP.put(InspectionStatusesTableHelper.TABLE_NAME, 10);
        SORT_ORDER_MAP.put(ItemCollectionsTableHelper.TABLE_NAME, 10);
        SORT_ORDER_MAP.put(ItemStatusesTableHelper.TABLE_NAME, 10);
        SORT_ORDER_MAP.put("property_types", 10);
        SORT_ORDER_MAP.put("room_types", 10);
        SORT_ORDER_MAP.put("significances", 10);

        SORT_ORDER_MAP.put("items", 20);
        SORT_ORDER_MAP.put("limitations", 30);
        SORT_ORDER_MAP.put("problems", 30);
        SORT_ORDER_MAP.put("default_limitations", 40);

        SORT_ORDER_MAP.put("properties", 50);
        SORT_ORDER_MAP.put("properties_inspection_status", 60);
        SORT_ORDER_MAP.put("properties_prototype_rooms", 60);
        SORT_ORDER_MAP.put("property_images", 60);
        SORT_ORDER_MAP.put("property_items", 60);
        SORT_ORDER_MAP.put("property_limitations", 60);
        SORT_ORDER_MAP.put("property_rooms", 60);
        SORT_ORDER_MAP.put("property_specifications", 60);
        SORT_ORDER_MAP.put("property_item_limitations", 70);
        SORT_ORDER_MAP.put("property_item_media", 70);
        SORT_ORDER_MAP.put("property_item_specifications", 70);
        SORT_ORDER_MAP.put("property_problems", 70);
        SORT_ORDER_MAP.put("property_room_images", 70);
        SORT_ORDER_MAP.put("property_room_limitations", 70);
        SORT_ORDER_MAP.put("property_room_items", 70);
        SORT_ORDER_MAP.put("property_problem_media", 80);
    }

    /**
     * The map lookup is unboxed to int, so a table name missing from the map gives a null Integer
     * and throws NullPointerException; every table that gets queued must be listed.
     */
    public static int getSortOrder(String resourceTableName) {
        Log.d(TAG, "getSortOrder(), resourceTableName: " + resourceTableName);
        int retVal = SORT_ORDER_MAP.get(resourceTableName);
        Log.d(TAG, "sortOrder: " + retVal);
        return retVal;
    }
}
