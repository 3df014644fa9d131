/*
 * Runs an arbitrary SQL string against the database and reports the result to an optional remote
 * logger. Each remote log line is prefixed with the request id when one is given. A statement that
 * returns no rows produces one rowCount=0 line; otherwise there is one line per row, listing every
 * column as name=value. Failures and null cursors are logged rather than thrown, and the cursor is
 * closed on every path.
 */
package com.cynevio.mobile.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.logentries.logger.AndroidLogger;

public class GenericSqlManager {
    private static final String TAG = LogUtils.makeLogTag(GenericSqlManager.class);

    private SQLiteDatabase mDatabase;
    private AndroidLogger mLogger;

    /**
     * The database must be non-null. The logger may be null, in which case results go only to the
     * local log.
     */
    public GenericSqlManager(SQLiteDatabase database, AndroidLogger logger) {
        mDatabase = Preconditions.checkNotNull(database);
        mLogger = logger;
    }

    public void execute(String statement, String requestId) {
        // A null statement throws NullPointerException before any query runs.
        Preconditions.checkNotNull(statement);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(statement, null);
            if (cursor != null) {
                // Counting steps the cursor, which is what runs the statement.
                int rowCount = cursor.getCount();
                Log.d(TAG, "Successfully executed SQL.");
                if (mLogger != null) {
                    if (rowCount == 0) {
                        StringBuilder messageBuilder = new StringBuilder();
                        if (requestId != null) {
                            messageBuilder.append("requestId=\"");
                            messageBuilder.append(requestId);
                            messageBuilder.append("\" ");
                        }
                        messageBuilder.append("rowCount=0 ");
                        mLogger.log(messageBuilder.toString());
                    }
                    // Example line for the first of two rows: requestId="r1" rowCount=2
                    // currentRow=1 id="a" n=3.
                    while (cursor.moveToNext()) {
                        StringBuilder messageBuilder = new StringBuilder();
                        if (requestId != null) {
                            messageBuilder.append("requestId=\"");
                            messageBuilder.append(requestId);
                            messageBuilder.append("\" ");
                        }
                        messageBuilder.append("rowCount=" + rowCount);
                        messageBuilder.append(" ");
                        // getPosition is zero-based, so adding one numbers rows from 1.
                        messageBuilder.append("currentRow=" + (cursor.getPosition() + 1));
                        messageBuilder.append(" ");
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            messageBuilder.append(cursor.getColumnName(i));
                            messageBuilder.append("=");
                            // Strings are quoted and numbers are written bare. A NULL column
                            // matches no case and leaves just "name=".
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    messageBuilder.append(cursor.getInt(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    messageBuilder.append("\"");
                                    messageBuilder.append(cursor.getString(i));
                                    messageBuilder.append("\"");
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    messageBuilder.append(cursor.getFloat(i));
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    messageBuilder.append(cursor.getBlob(i));
                            }
                            messageBuilder.append(" ");
                        }
                        mLogger.log(messageBuilder.toString());
                    }
                }
            } else {
                Log.w(TAG, "Got null cursor.");
                if (mLogger != null) {
                    // Unlike the row lines, this message does not quote the request id.
                    String message = "";
                    if (requestId != null) {
                        message += "requestId=" + requestId + " ";
                    }
                    message += "Got null cursor.";
                    mLogger.log(message);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e);
            if (mLogger != null) {
                // The exception message follows the optional request-id prefix.
                String message = (requestId != null) ? ("requestId=" + requestId + " ") : "";
                message += e.getMessage();
                mLogger.log(message);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
