package com.cynevio.mobile.data;

import android.content.Context;

import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;
import com.cynevio.mobile.net.AWSHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Help apply changes to property records on the device.
 */
public class PropertyChangesHelper {
    /**
     * Tag built from this class, used by the tagged log calls below.
     */
    private static final String TAG = LogUtils.makeLogTag(PropertyChangesHelper.class);

    public static final String OPERATION_CREATE = "Create";
    public static final String OPERATION_UPDATE = "Update";
    public static final String OPERATION_DELETE = "Delete";

    private static final String RESOURCE_TYPE_PROPERTY = "property";
    private static final String RESOURCE_TYPE_PROBLEM = "problem";
    private static final String RESOURCE_TYPE_LIMITATION = "limitation";
    private static final String RESOURCE_TYPE_PROPERTY_ITEM = "property-item";
    private static final String RESOURCE_TYPE_PROPERTY_IMAGE = "property-image";
    private static final String RESOURCE_TYPE_PROPERTY_ROOM = "property-room";
    private static final String RESOURCE_TYPE_PROPERTY_ROOM_IMAGE = "property-room-image";
    private static final String RESOURCE_TYPE_PROPERTY_SPECIFICATION = "property-specification";
    private static final String RESOURCE_TYPE_PROPERTY_LIMITATION = "property-limitation";
    private static final String RESOURCE_TYPE_PROPERTY_ITEM_SPECIFICATION = "property-item-specification";
    private static final String RESOURCE_TYPE_PROPERTY_ITEM_LIMITATION = "property-item-limitation";
    private static final String RESOURCE_TYPE_PROPERTY_ROOM_ITEM = "property-room-item";
    private static final String RESOURCE_TYPE_PROPERTY_ROOM_LIMITATION = "property-room-limitation";
    private static final String RESOURCE_TYPE_PROPERTY_PROBLEM = "property-problem";
    private static final String RESOURCE_TYPE_PROPERTY_PROBLEM_MEDIA = "property-problem-media";
    private static final String RESOURCE_TYPE_PROPERTY_ITEM_MEDIA = "property-item-media";

    /**
     * Resource types whose insert first downloads a file through the API and whose delete also
     * removes that file.
     */
    private static final Set<String> IMAGE_RESOURCE_TYPES = new HashSet<String>();

    static {
        IMAGE_RESOURCE_TYPES.add(RESOURCE_TYPE_PROPERTY_IMAGE);
        IMAGE_RESOURCE_TYPES.add(RESOURCE_TYPE_PROPERTY_ROOM_IMAGE);
    }

    /**
     * Resource types whose file is fetched from a URL returned by the API, then downloaded through
     * AWSHelper.
     */
    private static final Set<String> MEDIA_RESOURCE_TYPES = new HashSet<String>();

    static {
        MEDIA_RESOURCE_TYPES.add(RESOURCE_TYPE_PROPERTY_ITEM_MEDIA);
    }

    /**
     * Single shared instance. It keeps the Context passed on the first call to getInstance.
     */
    private static PropertyChangesHelper mInstance;

    private Context mContext;

    private AuditTableHelper mAuditTableHelper;

    private PropertyChangesHelper(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is stored. Later calls ignore the argument and return the same
     * instance.
     */
    public static PropertyChangesHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PropertyChangesHelper(context);
        }
        return mInstance;
    }

    /**
     * Determine if the given table name represents a resource that can be the object of a
     * PropertyChange.
     *
     * @param tableName The name of the table to check.
     * @return True if the table name is one for which we should look for PropertyChanges.
     */
    public static boolean checkForPropertyChanges(String tableName) {
        // These are database table names, not resource types. Several come from the table helpers'
        // own constants.
        return "properties".equals(tableName)
                || PropertyImagesTableHelper.TABLE_NAME.equals(tableName)
                || PropertyItemLimitationsTableHelper.TABLE_NAME.equals(tableName)
                || "property_item_media".equals(tableName)
                || "property_item_specifications".equals(tableName)
                || "property_items".equals(tableName)
                || "property_limitations".equals(tableName)
                || "property_problem_media".equals(tableName)
                || "property_problems".equals(tableName)
                || "property_room_images".equals(tableName)
                || "property_room_items".equals(tableName)
                || "property_room_limitations".equals(tableName)
                || "property_rooms".equals(tableName)
                || "property_specifications".equals(tableName);
    }


    /**
     * Insert a new resource into the database based on the given type.
     *
     * @param resourceType The type of the resource to be inserted.
     * @param resourceState The resource JSON object
     * @return True if the resource was successfully inserted. False otherwise.
     */
    public boolean performInsert(String resourceType, JSONObject resourceState) {
        // Insert path order: the existing id is checked first, then a branch runs by type, then an
        // audit row is written only when the insert reports success.
        Log.d(TAG, "insert(), resourceType: " + resourceType + ", resourceState: " + resourceState);

        boolean success = false;
        BaseTableHelper resourceTableHelper
                = PropertyChangesHelper.getTableHelperForResource(resourceType);
        if (resourceTableHelper != null) {

            try {
                Log.d(TAG, "Checking if resource already exists in db...");

                // With no "id" the duplicate check is skipped. If the check itself throws, the
                // error is logged and the insert goes ahead.
                String id = Utility.getStringOrNull(resourceState, "id");
                if (id != null) {
                    if (resourceTableHelper.idExists(id)) {
                        Log.d("Resource found in db so not trying to recreate.");
                        // An existing row counts as success but writes no audit row.
                        return true;
                    } else {
                        Log.d(TAG, "Resource not found in db.");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e);
            }

            // Use the type of resource to determine how to handle the create operation.
            if (resourceIsImage(resourceType)) {
                // Images must be downloaded first
                if (downloadResourceImage(resourceType, resourceState)) {
                    // Only create the resource entry if the image file was successfully downloaded.
                    success = resourceTableHelper.insert(resourceState);
                }
            } else if (resourceIsMedia(resourceType)) {
                // Media must be downloaded from AWS
                if (downloadResourceMedia(resourceType, resourceState)) {
                    // Only create the resource entry if the media file was successfully downloaded.
                    success = resourceTableHelper.insert(resourceState);
                }
            } else if (RESOURCE_TYPE_PROPERTY_PROBLEM.equals(resourceType)) {
                Log.d(TAG, "Checking for existing " + resourceType + " before inserting...");
                try {
                    // A property problem is matched on its property item plus problem pair. When
                    // one already exists, it is renamed to the incoming id instead of inserting a
                    // second row for the same pair. Any missing key lands in the JSONException
                    // catch.
                    String newPropertyProblemId = resourceState.getString("id");
                    String problemId = resourceState.getString("problem");
                    String propertyItemId
                            = resourceState.getString("propertyItem");
                    PropertyProblemsTableHelper ppth = new PropertyProblemsTableHelper();
                    String existingPropertyProblemId
                            = ppth.getIdForPropertyItemAndProblem(propertyItemId, problemId);
                    if (existingPropertyProblemId != null) {
                        Log.d(TAG,
                                "Found existing property problem : "
                                        + existingPropertyProblemId
                                        + " so changing its id...");
                        // The row and its inspection sync references are both renamed to the new
                        // id, so they keep pointing at the same record.
                        ppth.changeId(existingPropertyProblemId, newPropertyProblemId);
                        InspectionSyncTableHelper isth = new InspectionSyncTableHelper();
                        isth.changeResourceId(existingPropertyProblemId, newPropertyProblemId);
                    } else {
                        success = resourceTableHelper.insert(resourceState);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e);
                }
            } else if (RESOURCE_TYPE_PROPERTY_ITEM.equals(resourceType)) {
                Log.d(TAG, "Checking for existing " + resourceType + " before inserting...");
                try {
                    // A property item is matched on item plus property through getIdForSharedItem.
                    // An existing match is renamed to the incoming id, not duplicated.
                    String newPropertyItemId = resourceState.getString("id");
                    String itemId = resourceState.getString("item");
                    String propertyId = resourceState.getString("property");
                    PropertyItemsTableHelper pith = new PropertyItemsTableHelper();
                    String existingPropertyItemId = pith.getIdForSharedItem(itemId, propertyId);
                    if (existingPropertyItemId != null) {
                        Log.d(TAG,
                                "Found existing shared property item : "
                                        + existingPropertyItemId
                                        + " so changing its id...");
                        pith.changeId(existingPropertyItemId, newPropertyItemId);
                        InspectionSyncTableHelper isth = new InspectionSyncTableHelper();
                        isth.changeResourceId(existingPropertyItemId, newPropertyItemId);
                    } else {
                        success = resourceTableHelper.insert(resourceState);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e);
                }
            } else {
                // Only this generic branch makes up an id when none is given. The other branches
                // need "id" to be present.
                setIdIfNeeded(resourceState);
                success = resourceTableHelper.insert(resourceState);
            }
        } else {
            Log.w(TAG, "Attempt to INSERT unknown resource " + resourceType);
        }
        if (success) {
            try {
                // The audit row needs both "id" and "property" in the state. For a type without
                // "property", the exception is caught and logged, no audit row is written, and
                // success is still returned.
                String resourceId = resourceState.getString("id");
                String propertyId = resourceState.getString("property");
                getAuditTableHelper().insert(
                        "INSERT",
                        "PROPERTY_CHANGES",
                        propertyId,
                        resourceTableHelper.getTableName(),
                        resourceId
                );
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }

        return success;
    }

    /**
     * Update a resource record in the database based on the given type.
     *
     * @param resourceType The type of the resource to be updated.
     * @param resourceState The resource JSON object
     * @return True if the resource was successfully updated. False otherwise.
     */
    public boolean performUpdate(String resourceType, JSONObject resourceState) {
        boolean success = false;
        BaseTableHelper resourceTableHelper
                = PropertyChangesHelper.getTableHelperForResource(resourceType);
        if (resourceTableHelper != null) {
            // Update writes no audit row when the table helper reports failure or the type is
            // unknown.
            success = resourceTableHelper.update(resourceState);
        } else {
            Log.w(TAG, "Attempt to UPDATE unknown resource " + resourceType);
        }
        if (success) {
            try {
                // Same rule as insert: the audit row needs "id" and "property", and without them
                // the update still counts as done.
                String resourceId = resourceState.getString("id");
                String propertyId = resourceState.getString("property");
                getAuditTableHelper().insert(
                        "UPDATE",
                        "PROPERTY_CHANGES",
                        propertyId,
                        resourceTableHelper.getTableName(),
                        resourceId
                );
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
        return success;
    }


    /**
     * Delete a resource record from the database based on the given resource type.
     *
     * @param resourceType  The type of the resource to be deleted
     * @param resourceId    The ID of the resource to be deleted.
     * @param propertyId    ID of the {@link com.cynevio.mobile.domain.Property} to which this
     *                      deletion applies.
     * @return  True if deletion succeeded, false otherwise.
     */
    public boolean performDelete(String resourceType, String resourceId, String propertyId) {
        boolean success = false;
        BaseTableHelper resourceTableHelper
                = PropertyChangesHelper.getTableHelperForResource(resourceType);
        if (resourceTableHelper != null) {
            // The file is removed first, while the row for resourceId is still in the table.
            if (resourceIsImage(resourceType)) {
                // If this is an image, need to delete the file also.
                FileResourceHelper.deleteImageFile(
                        (FileResourceTableHelper) resourceTableHelper,
                        resourceId);
            } else if (resourceIsMedia(resourceType)) {
                // If this is a media record, we need to delete the file also.
                FileResourceHelper.deleteMediaFile(
                        (FileResourceTableHelper) resourceTableHelper,
                        resourceId
                );
            }
            // Success is set regardless of how many rows delete removed. The audit row is then
            // written outside any try block, so its exceptions reach the caller.
            resourceTableHelper.delete(resourceId);
            success = true;
            getAuditTableHelper().insert(
                    "DELETE",
                    "PROPERTY_CHANGES",
                    propertyId,
                    resourceTableHelper.getTableName(),
                    resourceId
            );
        } else {
            Log.w(TAG, "Unable to DELETE unknown resource " + resourceType);
        }
        return success;
    }

    /**
     * Delete a limitation record from the database based on the given type.
     *
     * @param resourceType  The type of the resource to be deleted
     * @param resourceState JSON representation of the resource in its current state.
     * @param propertyId    ID of the {@link com.cynevio.mobile.domain.Property} to which this
     *                      deletion applies.
     * @return  True if deletion succeeded, false otherwise.
     */
    public boolean performDelete(String resourceType, JSONObject resourceState, String propertyId) {
        // Deletes by the limitation plus place pair in the state, not by row id.
        boolean success = false;
        BaseTableHelper resourceTableHelper
                = PropertyChangesHelper.getTableHelperForResource(resourceType);
        if (resourceTableHelper != null) {
            try {
                // Only limitation resource types may reach this overload. Any other helper fails
                // this assertion with an Error, which the Exception catch below does not handle.
                Assert.assertTrue(
                        resourceTableHelper instanceof BaseConcreteLimitationsTableHelper);
                BaseConcreteLimitationsTableHelper clth
                        = (BaseConcreteLimitationsTableHelper) resourceTableHelper;
                // The row id is read before the delete because the audit row needs it and the row
                // is gone afterwards. If no row matches and the lookup returns null, getId throws,
                // nothing is deleted, and false is returned.
                String id = clth.getByLimitationIdAndPlaceId(resourceState).getId();
                resourceTableHelper.delete(resourceState);
                success = true;
                getAuditTableHelper().insert(
                        "DELETE",
                        "PROPERTY_CHANGES",
                        propertyId,
                        resourceTableHelper.getTableName(),
                        id
                );
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        } else {
            Log.w(TAG, "Unable to DELETE unknown resource " + resourceType);
        }
        return success;
    }

    /**
     *  Return an instance of the appropriate TableHelper subclass for the given resource.
     *
     * @param resource The name of the resource to handle.
     * @return  The correct {@link com.cynevio.mobile.data.BaseTableHelper} subclass for the
     *              specified resource.
     */
    public static BaseTableHelper getTableHelperForResource(String resource) {
        // A fresh helper is built on every call. A null resource throws from the string switch.
        // Any unlisted type gives null, which callers treat as an unknown resource.
        BaseTableHelper tableHelper;
        switch (resource) {
            case RESOURCE_TYPE_LIMITATION: {
                tableHelper = new LimitationsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROBLEM: {
                tableHelper = new ProblemsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY: {
                tableHelper = new PropertiesTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_IMAGE: {
                tableHelper = new PropertyImagesTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_ITEM: {
                tableHelper = new PropertyItemsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_ITEM_LIMITATION: {
                tableHelper = new PropertyItemLimitationsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_ITEM_MEDIA: {
                tableHelper = new PropertyItemMediaTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_ITEM_SPECIFICATION: {
                tableHelper = new PropertyItemSpecificationsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_LIMITATION: {
                tableHelper = new PropertyLimitationsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_PROBLEM: {
                tableHelper = new PropertyProblemsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_PROBLEM_MEDIA: {
                tableHelper = new PropertyProblemMediaTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_ROOM: {
                tableHelper = new PropertyRoomsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_ROOM_IMAGE: {
                tableHelper = new PropertyRoomImagesTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_ROOM_ITEM: {
                tableHelper = new PropertyRoomItemsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_ROOM_LIMITATION: {
                tableHelper = new PropertyRoomLimitationsTableHelper();
                break;
            }
            case RESOURCE_TYPE_PROPERTY_SPECIFICATION: {
                tableHelper = new PropertySpecificationsTableHelper();
                break;
            }
            // The base "limitation" and "problem" types are valid here but are not part of
            // IMAGE_RESOURCE_TYPES or MEDIA_RESOURCE_TYPES.
            default: {
                tableHelper = null;
            }
        }
        return tableHelper;
    }

    /**
     *  Determine if the given resource type represents a resource for housing images.
     *
     * @param resourceType The name of the resource to check.
     * @return  True if the resource type is one that stores images. False otherwise.
     */
    private boolean resourceIsImage(String resourceType) {
        return IMAGE_RESOURCE_TYPES.contains(resourceType);
    }

    /**
     *  Determine if the given resource type represents a resource for housing media.
     *
     * @param resourceType The name of the resource to check.
     * @return  True if the resource type is one that stores media. False otherwise.
     */
    private boolean resourceIsMedia(String resourceType) {
        return MEDIA_RESOURCE_TYPES.contains(resourceType);
    }

    /**
     * Download the image and put it in the correct location on the file system
     *
     * @param resourceType The resource type of the object containing the image to download
     * @param resourceState The resource JSON object containing the image to download.
     */
    private boolean downloadResourceImage(String resourceType, JSONObject resourceState) {
        Log.d(TAG, "Preparing to download " + resourceType + " file");
        boolean success = false;
        APIHelper apiHelper = APIHelper.getInstance();
        try {
            String id = resourceState.getString("id");
            String type = resourceState.getString("type");
            String filename = resourceState.getString("filename");
            // The name "blob" is replaced by a timestamped name, for example "IMG_1234.jpg". It is
            // written back into the state so the row inserted afterwards names the file that was
            // downloaded.
            if ("blob".equals(filename)) {
                filename = "IMG_" + String.valueOf(ImageUtils.nextNameTime()) + ".jpg";
                resourceState.put("filename", filename);
            }
            File cacheDir = mContext.getCacheDir();
            // Rejects any filename that resolves outside the cache directory, such as one with
            // ".." segments or an absolute path.
            if (!isInsideDirectory(cacheDir, new File(cacheDir, filename))) {
                Log.w(TAG, "Rejected image filename outside cache directory: " + filename);
                return false;
            }
            String filePath = cacheDir + "/" + filename;
            String apiResource;
            // Maps the resource type to its API collection name. Any other type downloads nothing.
            switch (resourceType) {
                case RESOURCE_TYPE_PROPERTY_IMAGE: {
                    apiResource = "property-images";
                    break;
                }
                case RESOURCE_TYPE_PROPERTY_ROOM_IMAGE: {
                    apiResource = "property-room-images";
                    break;
                }
                default: {
                    return false;
                }
            }
            success = apiHelper.downloadFile(type, filePath, apiResource, id);
            if (success) {
                Log.d("Successfully downloaded " + filePath);
            } else {
                Log.w("Failed to download " + filePath);
            }
        } catch (JSONException e) {
            Log.e(e);
        }
        return success;
    }

    private boolean downloadResourceMedia(String resourceType, JSONObject resourceState) {
        Log.d(TAG, "Preparing to download " + resourceType + " file");
        boolean success = false;
        APIHelper apiHelper = APIHelper.getInstance();
        try {
            String id = resourceState.getString("id");
            String mediaType = resourceState.getString("mediaType");
            // The file name comes from the clock and the MIME type, not from the state. For
            // example, "image/png" at 1234 ms gives "IMG_1234." plus the extension ImageUtils
            // returns. Any type not starting with "image" gets the "VID_" prefix. The clock is
            // ImageUtils' own, which never gives the same time twice.
            String timeStamp = String.valueOf(ImageUtils.nextNameTime());
            String fileExtension = ImageUtils.getExtensionFromMimeType(mediaType);
            String filename;
            if (mediaType.startsWith("image")) {
                filename = "IMG_" + timeStamp + "." + fileExtension;
            } else {
                filename = "VID_" + timeStamp + "." + fileExtension;
            }
            File cacheDir = mContext.getCacheDir();
            if (!isInsideDirectory(cacheDir, new File(cacheDir, filename))) {
                Log.w(TAG, "Rejected media filename outside cache directory: " + filename);
                return false;
            }
            String filePath = cacheDir + "/" + filename;
            String apiResource;
            switch (resourceType) {
                case RESOURCE_TYPE_PROPERTY_ITEM_MEDIA: {
                    apiResource = "property-item-media";
                    // A GET on the media record returns JSON whose "url" field is the download
                    // location for the file.
                    APIResponse response = apiHelper.doGet(apiResource, id);
                    if (response.success()) {
                        if (response.getJSON() != null) {
                            // A successful response with no JSON body leaves success false, so no
                            // row is inserted.
                            JSONObject obj = new JSONObject(response.getJSON());
                            URL url = new URL(obj.getString("url"));
                            AWSHelper awsHelper = AWSHelper.getInstance();
                            success = awsHelper.downloadFile(url, filePath);
                            if (success) {
                                // Update the media object with the new filename if the file was
                                // successfully downloaded.
                                resourceState.put("filename", filename);
                            }
                        }
                    }
                    if (success) {
                        Log.d("Successfully downloaded " + filePath);
                    } else {
                        Log.w("Failed to download " + filePath);
                    }
                    break;
                }
                default: {
                    success = false;
                }
            }
        } catch (JSONException e) {
            Log.e(e);
        } catch (MalformedURLException e) {
            Log.e(e);
        }
        return success;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "cache2" from passing as inside
            // "cache". The directory itself also fails, because its path lacks that separator. Any
            // IOException counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e(TAG, e);
            return false;
        }
    }

    private void setIdIfNeeded(JSONObject resourceState) {
        try {
            // isNull is true both for a missing key and for a JSON null. Both get a random UUID.
            if (resourceState.isNull("id")) {
                resourceState.put("id", UUID.randomUUID().toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, e);
        }
    }

    private AuditTableHelper getAuditTableHelper() {
        Log.d(TAG, "getAuditTableHelper()");
        if (mAuditTableHelper == null) {
            mAuditTableHelper = new AuditTableHelper();
        }
        return mAuditTableHelper;
    }

    /**
     * Matches only the property, property item and property room limitation types, not the base
     * "limitation" type.
     */
    public static boolean isPropertyLimitation(String resourceType) {
        return RESOURCE_TYPE_PROPERTY_LIMITATION.equals(resourceType)
                || RESOURCE_TYPE_PROPERTY_ITEM_LIMITATION.equals(resourceType)
                || RESOURCE_TYPE_PROPERTY_ROOM_LIMITATION.equals(resourceType);
    }

    /**
     * Matches only "property-problem", not the base "problem" type.
     */
    public static boolean isPropertyProblem(String resourceType) {
        return RESOURCE_TYPE_PROPERTY_PROBLEM.equals(resourceType);
    }
}
