/*
 * Builds prefixed log tags, assembles diagnostic messages about sync failures from the local
 * database, and formats elapsed times for log output. The diagnostic methods query tables through
 * CyneVioApplication.getDatabase() and turn the result rows they dump into JSON with
 * convertCursorToJSON and convertRowToJSON. They append everything to a StringBuilder, separated
 * by the platform line separator, and unless they return early they pass the text to Log.e. Each
 * keeps one Cursor variable that is reassigned for every query and closed in a finally block, so
 * an earlier cursor must be closed before the variable is overwritten. formatDurationForLog relies
 * on a lazily created, shared UTC SimpleDateFormat.
 */
package com.cynevio.mobile.misc;

import android.database.Cursor;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.data.InspectionSyncRow;
import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyProblemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomsTableHelper;
import com.cynevio.mobile.data.SyncState;
import com.cynevio.mobile.domain.PropertyItem;
import com.cynevio.mobile.domain.PropertyProblem;
import com.cynevio.mobile.domain.PropertyRoom;
import com.cynevio.mobile.net.APIHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods used for logging.
 */
public class LogUtils {

    /**
     * Prepended to every tag built by makeLogTag.
     */
    private static final String LOG_PREFIX = "hhz_";

    /**
     * Maximum length of a log tag.
     */
    private  static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Four characters, so the tag part may use up to 19 of the 23 allowed.
     */
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();

    /**
     * Create a log tag by concatenating the LOG_PREFIX with a tag.
     * If tag length is greater than maximum allowed to define log tag, it will be trimmed.
     *
     * @param tag The base tag name.
     * @return Proper log tag based on provided one.
     */
    public static String makeLogTag(final String tag) {
        // A tag of up to 19 characters fits whole: 4 + 19 = 23.
        if (tag.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            // A longer tag keeps only its first 18 characters, so a 30-character tag gives a
            // 22-character result.
            return LOG_PREFIX + tag.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + tag;
    }

    /**
     * Create a log tag from the class name of the provided Class, by concatenating it with the
     * LOG_PREFIX.
     *
     * @param clazz The class based on which the log tag will be generated.
     * @return Proper log tag based on provided one.
     */
    public static String makeLogTag(final Class<?> clazz) {
        // Uses the simple name without the package, so only the class name counts toward the
        // length limit.
        return makeLogTag(clazz.getSimpleName());
    }

    private LogUtils() {
        // Prevent instantiation
    }

    /**
     * Prints an error message into log with info about the property, its related audit rows
     * and its not synchronized rows.
     *
     * @param logTag string refers to log source info
     * @param propertyId id of property that cause problem.
     *
     */
    public static void sendPropertySyncErrorLog(
            final String logTag,
            final String propertyId) {

        // Every part of the message is separated by this platform separator rather than a
        // hard-coded "\n".
        final String NEW_LINE = System.getProperty("line.separator");
        final StringBuilder errorMessage = new StringBuilder();

        errorMessage.append("User activate 'reset sync state' for property: ")
                .append(propertyId)
                .append(NEW_LINE);

        Cursor cursor = null;
        // Stays null unless the property is in the unrecoverable state and its error details were
        // parsed. The audit section below depends on that.
        String resourceId1 = null;

        try {
            final String [] propertiesTableColumns = new String[] {
                    "id", "full_address", "type", "last_change", "_sync_state", "_last_sync_error_details"
            };

            // Reads only the listed columns of the one property row. Every value becomes a string
            // in convertRowToJSON, which is why the sync state is parsed back with Integer.decode
            // below.
            cursor = CyneVioApplication.getDatabase().query("properties",
                    propertiesTableColumns, "id = ?", new String[] { propertyId },
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                JSONObject property = convertRowToJSON(cursor);
                errorMessage.append("Current property info:")
                        .append(NEW_LINE);

                String propertyStr = property.toString();
                // The Java literal "\\n" is a backslash followed by n, which is how JSON text
                // escapes line breaks inside values such as the error details. Replacing it
                // restores real line breaks in the log.
                propertyStr = propertyStr.replace("\\n", NEW_LINE);
                errorMessage.append(propertyStr).append(NEW_LINE);

                // The state arrives as text from the row JSON, so "3" is parsed here to the int 3
                // before it is compared with the SyncState constant.
                int syncState = Integer.decode(property.getString("_sync_state"));
                errorMessage.append("Sync state is ").append(syncState).append(NEW_LINE);

                /** Only sync state 3 carries resource ids in the error details; otherwise log what we have. */
                if (syncState != SyncState.SYNC_STATE_UNRECOVERABLE) {
                    Log.e(logTag, errorMessage.toString());
                    // Returning here still runs the finally block, so the properties cursor is
                    // closed. The log then holds only the property dump and its state.
                    return;
                }

                final String lastSyncErrorDetails = property.getString("_last_sync_error_details");
                final String RESOURCE_ID_PATTERN = "resource id:";
                final String RESOURCE2_ID_PATTERN = "resource2 id:";

                // "resource id:" cannot match inside "resource2 id:", because the character after
                // "resource" differs, so the two indexes locate different markers.
                int resource1IdIndex = lastSyncErrorDetails.indexOf(RESOURCE_ID_PATTERN);
                int resource2IdIndex = lastSyncErrorDetails.indexOf(RESOURCE2_ID_PATTERN);

                // Takes the trimmed text between the two markers. For details ending "resource id:
                // 42 resource2 id: 7" the result is "42".
                resourceId1 = lastSyncErrorDetails.substring(
                        resource1IdIndex + RESOURCE_ID_PATTERN.length(), resource2IdIndex).trim();
            }

            // Closed before reuse because the variable is reassigned below, and the finally block
            // closes only the cursor it holds last. If no property row was found, resourceId1
            // stays null and the audit section is skipped, but the sync rows are still logged.
            cursor.close();

            if (resourceId1 != null) {
                final String [] auditTableColumns = new String[] { "id" };
                final String SELECTION = "resource_id = ? AND property = ?";
                final String [] selectionArgs = new String[] { resourceId1, propertyId };
                final String SORT_ORDER = "id DESC";
                // -1 marks "no matching audit row" and is checked before the history query.
                final int [] DEFAULT_INT_VALUE = new int [] { -1 };

                // Sorting newest first makes the first row the latest audit entry for that
                // resource in this property.
                cursor = CyneVioApplication.getDatabase().query("audit",
                        auditTableColumns, SELECTION, selectionArgs, null, null, SORT_ORDER, null);

                int auditRowId = DEFAULT_INT_VALUE[0];

                /** Select last 'resource_id' row of audit table. */
                if (cursor.moveToFirst()) {
                    auditRowId = cursor.getInt(0);
                }

                cursor.close();

                /** Show the audit rows up to the failed one. */
                if (auditRowId != DEFAULT_INT_VALUE[0]) {
                    final int AUDIT_ROWS_LIMIT = 8;

                    final String AUDIT_SELECTION = "id <= ? AND property = ?";
                    final String [] auditSelectionArgs = new String[] { String.valueOf(auditRowId), propertyId };
                    final String AUDIT_SORT_ORDER = "id DESC";
                    final String LIMIT_STATEMENT = String.valueOf(AUDIT_ROWS_LIMIT);

                    // Selects the matching entry itself and up to seven earlier entries of the
                    // same property, newest first. The string "8" becomes the SQL LIMIT.
                    cursor = CyneVioApplication.getDatabase().query("audit", null,
                            AUDIT_SELECTION, auditSelectionArgs, null, null, AUDIT_SORT_ORDER, LIMIT_STATEMENT);

                    final JSONArray auditRows = convertCursorToJSON(cursor);
                    errorMessage.append("Audit history (").append(AUDIT_ROWS_LIMIT).append(" rows after failed operation):")
                            .append(NEW_LINE);

                    errorMessage.append(auditRows.toString()).append(NEW_LINE);
                    cursor.close();
                }
            }

            /** Show all not synchronized rows of the property. */
            final String SYNC_TABLE_NAME = "inspection_sync";

            final String SYNC_SORTING_ORDER = "id DESC";

            final String SYNC_SELECTION = "property_id = ?";
            final String [] syncSelectionArgs = new String[] { propertyId };

            // Dumps every inspection_sync row of the property, newest first. With no rows, "[]" is
            // appended.
            cursor = CyneVioApplication.getDatabase().query(SYNC_TABLE_NAME, null,
                    SYNC_SELECTION, syncSelectionArgs, null, null, SYNC_SORTING_ORDER, null);

            final JSONArray syncRows = convertCursorToJSON(cursor);
            errorMessage.append("Sync history (all not synchronized rows):")
                    .append(NEW_LINE);

            errorMessage.append(syncRows.toString()).append(NEW_LINE);
        } catch (JSONException e) {
            // A JSON error, such as getString finding no value for a key, stops any further
            // queries, but the text gathered so far is still logged below.
            Log.d(logTag, "Cannot send a logs from sendPropertySyncErrorLog(). " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // Reached after normal completion and after a caught JSONException, but not after the
        // early return above.
        Log.e(logTag, errorMessage.toString());
    }

    /**
     * Prints an error message into log with info about a PropertyProblem whose problem is
     * missing locally, together with its PropertyRoom, PropertyItem and the problems audit history.
     *
     * @param logTag string refers to log source info
     * @param problemId id of problem that is missing locally.
     * @param syncRow row from inspection sync table.
     *
     */
    public static String sendSyncMissingDataErrorLog(
            final String logTag,
            final String problemId,
            final InspectionSyncRow syncRow) {

        final String NEW_LINE = System.getProperty("line.separator");

        final String propertyId = syncRow.getPropertyId();
        // The resource id is the property_problems row being synced and is the key for the lookup
        // below.
        final String propertyProblemResourceId = syncRow.getResourceId();

        final StringBuilder error = new StringBuilder();
        error.append("Missing data application state. PropertyId = ").append(propertyId)
                .append(" Try to sync 'property_problems', id = ").append(propertyProblemResourceId)
                .append(". Used 'problem' does not exist, id = ").append(problemId)
                .append(NEW_LINE);

        Cursor cursor = null;

        try {
            final PropertyProblemsTableHelper propertyProblemsTableHelper = new PropertyProblemsTableHelper();
            PropertyProblem propertyProblem = propertyProblemsTableHelper.getById(propertyProblemResourceId);

            error.append("PropertyProblem info:")
                    .append(NEW_LINE)

                    .append(propertyProblem.toString())
                    .append(NEW_LINE);

            // Reads every audit entry whose table_name is "problems", with no property filter, in
            // the database's default order.
            cursor = CyneVioApplication.getDatabase().query("audit", null,
                    "table_name = ?", new String[] { "problems" },
                    null, null, null);

            // getCount does not depend on this position, and convertCursorToJSON moves to the
            // first row again on its own.
            cursor.moveToFirst();

            error.append("Property table history:")
                    .append(NEW_LINE);

            if (cursor.getCount() > 0) {
                JSONArray auditHistory = convertCursorToJSON(cursor);
                error.append(auditHistory.toString())
                        .append(NEW_LINE);
            } else {
                error.append("Empty history")
                        .append(NEW_LINE);
            }

            // The problem's room and item ids drive two more lookups, each through its own table
            // helper, and their toString output is appended.
            final String propertyRoomId = propertyProblem.getPropertyRoom();
            final PropertyRoomsTableHelper propertyRoomsTableHelper = new PropertyRoomsTableHelper();
            PropertyRoom propertyRoom = propertyRoomsTableHelper.getById(propertyRoomId);

            error.append("PropertyRoom info:")
                    .append(NEW_LINE);

            error.append(propertyRoom.toString())
                    .append(NEW_LINE);

            final String propertyItemId = propertyProblem.getPropertyItem();
            final PropertyItemsTableHelper propertyItemsTableHelper = new PropertyItemsTableHelper();

            PropertyItem propertyItem = propertyItemsTableHelper.getById(propertyItemId);

            error.append("PropertyItem info:")
                    .append(NEW_LINE);

            error.append(propertyItem.toString())
                    .append(NEW_LINE);
        } catch (JSONException e) {
            // On a JSON error the message stops where it was, but it is still logged and returned
            // below.
            Log.d(logTag, "Cannot send a logs from sendSyncMissingDataErrorLog(). " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        final String result = error.toString();
        Log.e(logTag, result);

        // The caller gets exactly the text that was logged, including on the JSON-error path.
        return result;
    }

    public static void sendPropertyItemMediaSyncLogIfFileNotExistLocally(final String logTag,
                                                                         final String resourceId,
                                                                         final JSONObject data) {
        final String NEW_LINE = System.getProperty("line.separator");
        Cursor cursor = null;

        try {
            final StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Media 'upload flow' error. For ").append("property_item_media").append(NEW_LINE);

            // null data means the item media row is gone, so only the resource id is recorded and
            // the file checks are skipped.
            if (data == null) {
                errorMessage.append("The Sync row was skipped because such ").append("property_item_media")
                        .append(" row not exist any more. ").append(" Res id ").append(resourceId)
                        .append(NEW_LINE);
            } else {
                // The column name is mapped to its JSON attribute name before reading. A missing
                // key throws JSONException, which ends the method without the error log.
                final String filename = data.getString(
                        APIHelper.columnNameToAttributeName("filename"));

                boolean isFileExistInTemp = ImageUtils.isTempDirContainFile(filename);
                boolean isFileExistInCache = ImageUtils.isCacheDirContainFile(filename);

                /** A file only in the cache dir is in its expected location: nothing to log. */
                if (isFileExistInCache && !isFileExistInTemp) {
                    // Returning here also skips the dependency count. The cursor is still null, so
                    // the finally block closes nothing.
                    return;
                }

                errorMessage.append("Corresponding Row was moved from sync table, but The File have wrong local location")
                        .append(NEW_LINE);

                errorMessage.append("Does Temp dir contain The File: ").append(isFileExistInTemp).append(NEW_LINE);
                errorMessage.append("Does Cache dir contain The File: ").append(isFileExistInCache).append(NEW_LINE);
            }

            /** Count problem media rows that reference this item media. */

            final String mediaTableName = "property_problem_media";

            final String PROBLEM_MEDIA_COLUMN = "property_item_media";
            final String PROBLEM_COUNT_MEDIA_COLUMN = "COUNT (*)";

            // A COUNT (*) query without grouping returns exactly one row even when nothing
            // matches, so the count below can be 0.
            cursor = CyneVioApplication.getDatabase().query(mediaTableName,
                    new String[] { PROBLEM_COUNT_MEDIA_COLUMN }, PROBLEM_MEDIA_COLUMN + " = ?",
                    new String[] { resourceId }, null, null, null);

            if (cursor.moveToFirst()) {
                int numberOfDependentProblem = cursor.getInt(0);

                errorMessage.append("Number of resource dependent problems is: ")
                        .append(numberOfDependentProblem)
                        .append(NEW_LINE);
            }

            // Logged inside the try, so an earlier JSONException leaves only the debug line below.
            Log.e(logTag, errorMessage.toString());
        } catch (JSONException e) {
            Log.d(logTag, "Cannot send a logs from sendPropertyItemMediaSyncLogIfFileNotExistLocally(). " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    private static JSONArray convertCursorToJSON(final Cursor cursor) throws JSONException {
        JSONArray result = new JSONArray();

        // Walks every row from the first one; an empty cursor yields an empty array. The cursor
        // ends positioned after its last row.
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                result.put(convertRowToJSON(cursor));
                cursor.moveToNext();
            }
        }

        return result;
    }

    private static JSONObject convertRowToJSON(final Cursor cursor) throws JSONException {
        JSONObject row = new JSONObject();

        // Reads only the cursor's current row. Each column, whatever its SQL type, is stored under
        // its column name as the string from getString.
        for(int i = 0; i < cursor.getColumnCount(); i++ ) {
            String columnName = cursor.getColumnName(i);
            row.put(columnName, cursor.getString(i));
        }

        return row;
    }

    /**
     * Log presentation format is "min, sec.millis".
     */
    static SimpleDateFormat sDurationLogFormatter;
    /**
     * Created on first use and then shared. The UTC zone makes a Date built from a duration format
     * as that elapsed time, with no local offset added.
     */
    private static SimpleDateFormat getDurationLogFormatter() {
        Log.d("LogDurationFormatter use format: min, sec.millis");

        if (sDurationLogFormatter == null) {
            sDurationLogFormatter = new SimpleDateFormat("mm, ss.SSS");
            sDurationLogFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return sDurationLogFormatter;
    }

    public static String formatDurationForLog(final long endTimestamp,
                                              final long startTimestamp) {

        // For example, 125,432 ms elapsed gives a Date 2 min 5.432 s after the epoch.
        final long elapsed = endTimestamp - startTimestamp;
        Date duration = new Date(elapsed);
        // Whole minutes come from the division because the formatter's "mm" wraps at 60. For
        // 125,432 ms: "02" plus ", 05.432", since substring(2) drops the formatter's own two-digit
        // minutes, giving "02, 05.432". 75 minutes shows as "75", not "15".
        String result = String.format("%02d", elapsed / 60000)
                + getDurationLogFormatter().format(duration).substring(2);

        return result;
    }
}
