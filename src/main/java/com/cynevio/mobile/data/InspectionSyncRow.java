/*
 * Holds the fields of one queued row of the inspection_sync table: the queue row id, the method
 * text, the owning property id, the resource's table name, and up to two resource ids.
 * InspectionSyncTableHelper builds instances from a cursor, and the object has no setters.
 * toString lists every field, for use in log output.
 */
package com.cynevio.mobile.data;

public class InspectionSyncRow {

    private String mMethod;
    /**
     * Null for metadata tables such as limitations and problems, whose queue rows are stored
     * without a property id.
     */
    private String mPropertyId;
    private long mId;
    private String mTableName;
    private String mResourceId;
    /**
     * Null when the row was queued through the four-argument insert.
     */
    private String mResourceId2;

    public InspectionSyncRow(long id, String method, String propertyId,
                             String tableName, String resourceId, String resourceId2) {
        mId = id;
        mMethod = method;
        mPropertyId = propertyId;
        mTableName = tableName;
        mResourceId = resourceId;
        mResourceId2 = resourceId2;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getPropertyId() {
        return mPropertyId;
    }

    public long getId() {
        return mId;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public String getResourceId2() {
        return mResourceId2;
    }

    @Override
    public String toString() {
        return String.format(
                        "InspectionSyncRow: id='%d', method='%s', propertyId='%s', tableName='%s', resourceId=%s, resourceId2=%s",
                        mId, mMethod, mPropertyId, mTableName, mResourceId, mResourceId2);
    }
}
