/*
 * Builds, migrates and opens the app's local SQLite database through the SQLiteOpenHelper
 * callbacks, and copies its file to and from the cache directory. On a fresh install onCreate
 * creates every table at version 62. On an older install onUpgrade runs one guarded block per
 * schema version above oldVersion, in ascending order, so later blocks can rely on tables and
 * columns that earlier blocks produced. onOpen then turns on foreign key enforcement, which the ON
 * DELETE CASCADE clauses throughout the schema depend on. copyDatabase and replaceDatabase share
 * one cache file, so a replace only has something to restore after a copy. A schema change needs
 * an edit to onCreate, a new onUpgrade block and a higher DATABASE_VERSION, or existing installs
 * never see it.
 */
package com.cynevio.mobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.io.Files;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * The SQL database helper class
 *
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper
{
    /**
     * Tag passed to every Log call in this class, derived from the class by LogUtils.makeLogTag.
     */
    private static final String TAG = LogUtils.makeLogTag(DatabaseOpenHelper.class);

    /**
     * File name of the live database; it is given to the superclass and resolved again with
     * getDatabasePath when copying or replacing the file.
     */
    private static final String DATABASE_NAME          = "hhzdata";
    /**
     * Name of the backup file; it is resolved against the cache directory, so it never clashes
     * with the live file even though the string is the same.
     */
    private static final String DATABASE_DUMP_NAME     = "hhzdata";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file. A higher value
     * makes it call onUpgrade with the stored value as oldVersion, so it must be raised with every
     * new onUpgrade block; lowering it leads to onDowngrade, which by default throws.
     */
    private static final int    DATABASE_VERSION       = 62;

    /**
     * Used only to locate the database path and the cache directory in the file copy methods.
     */
    private final Context mContext;

    /**
     * Constructor for the database helper class
     * @param context The application context
     */
    public DatabaseOpenHelper(Context context)
    {
        // No cursor factory is passed, so queries return the default cursors. The file is not
        // opened here but on the first getReadableDatabase or getWritableDatabase call, which is
        // when onCreate or onUpgrade and then onOpen run.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Called when the database is created for the first time.
     * @param db The sqlite database instance
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // parent is a plain TEXT id with no foreign key, so the database does not check that a
        // named parent collection exists.
        db.execSQL("CREATE TABLE item_collections(id TEXT PRIMARY KEY," +
                "name TEXT NOT NULL," + "parent TEXT)");

        // Lookup table keyed by INTEGER ids rather than the TEXT ids that most other tables use.
        db.execSQL("CREATE TABLE item_statuses(id INTEGER PRIMARY KEY," +
                "name TEXT NOT NULL)");

        // parent, checklist, problems, specifications, limitations and _root_item_collection are
        // plain TEXT with no foreign keys, so the schema does not check what they refer to.
        db.execSQL("CREATE TABLE items(id TEXT PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "parent TEXT," +
                "checklist TEXT," +
                "problems TEXT," +
                "specifications TEXT," +
                "limitations TEXT," +
                "shared INTEGER," +
                "_root_item_collection TEXT)");

        db.execSQL("CREATE TABLE checklist_items(id TEXT PRIMARY KEY," +
                "name TEXT NOT NULL)");

        // The property foreign key points at properties, which is created further down; SQLite
        // does not check that a referenced table exists at CREATE time, so this order works.
        // active defaults to 1 when an insert omits it.
        db.execSQL("CREATE TABLE problems(id TEXT PRIMARY KEY," +
                "common INTEGER," +
                "description TEXT," +
                "impact TEXT," +
                "item TEXT," +
                "significance INTEGER," +
                "suggestion TEXT," +
                "additional TEXT," +
                "repair_cost INTEGER," +
                "url TEXT," +
                "active INTEGER DEFAULT 1," +
                "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)");

        // _enabled reads 1 for any row inserted without it.
        db.execSQL("CREATE TABLE significances(id INTEGER PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "newProblemDisplayOrder INTEGER," +
                "status INTEGER," +
                "_enabled INTEGER DEFAULT 1)");

        // UNIQUE (item,name) rejects a second row with the same item and name. Rows whose item is
        // NULL never conflict, because SQLite treats NULLs as distinct in unique constraints. The
        // trailing newline in the statement has no effect.
        db.execSQL("CREATE TABLE specifications(id TEXT PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "item TEXT," +
                "vals TEXT," +
                "strict INTEGER," +
                "multiValue INTEGER," +
                "defaultValue TEXT," +
                "active INTEGER," +
                "UNIQUE (item,name))\n" );

        db.execSQL("CREATE TABLE room_types(id TEXT PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "groop TEXT)");

        db.execSQL("CREATE TABLE property_types(id TEXT PRIMARY KEY," +
                "name TEXT NOT NULL)");

        // type and description are NOT NULL, so inserts missing either fail. active defaults to 1,
        // and the property foreign key cascades deletes and id changes from properties.
        db.execSQL("CREATE TABLE limitations(id TEXT PRIMARY KEY," +
                "type TEXT NOT NULL," +
                "description TEXT NOT NULL," +
                "item TEXT," +
                "room_type TEXT," +
                "system TEXT," +
                "active INTEGER DEFAULT 1," +
                "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)");

        db.execSQL("CREATE TABLE inspection_statuses(id INTEGER PRIMARY KEY," +
                "name TEXT NOT NULL)");

        // Holds ids only; nothing in the schema links this table to limitations.
        db.execSQL("CREATE TABLE default_limitations(id TEXT PRIMARY KEY)");


        // Parent of problems, limitations, property_rooms, property_images, property_items,
        // property_limitations, property_specifications, properties_prototype_rooms and audit,
        // which all cascade from it. _sync_state defaults to 0 for new rows.
        db.execSQL("CREATE TABLE properties(id TEXT PRIMARY KEY," +
                "full_address TEXT," +
                "address_street TEXT," +
                "address_street_number TEXT," +
                "address_route TEXT," +
                "address_subpremise TEXT," +
                "address_city TEXT," +
                "address_state TEXT," +
                "address_postal_code TEXT," +
                "type TEXT," +
                "date_created TEXT," +
                "last_updated TEXT," +
                "inspection_time TEXT," +
                "inspection_status INTEGER," +
                "inspection_summary TEXT," +
                "last_change INTEGER," +
                "_sync_state INTEGER DEFAULT 0," +
                "_last_sync_error_details TEXT)");

        // Deleting a room cascades to property_room_images, property_room_limitations and
        // property_room_items, which reference it.
        db.execSQL("CREATE TABLE property_rooms(id TEXT PRIMARY KEY," +
                "name TEXT," +
                "type TEXT," +
                "description TEXT," +
                "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)");

        // The leading spaces in the column fragments are ignored by SQLite.
        db.execSQL("CREATE TABLE property_images(id TEXT PRIMARY KEY," +
                "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                " on_cover INTEGER," +
                " filename TEXT NOT NULL," +
                " type TEXT NOT NULL," +
                " name TEXT NOT NULL)");

        // Second-level parent: property_item_specifications, property_item_media,
        // property_problems, property_item_limitations and property_room_items all cascade from
        // this table.
        db.execSQL("CREATE TABLE property_items(id TEXT PRIMARY KEY," +
                "name TEXT," +
                "item TEXT," +
                "status INTEGER," +
                " property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)");

        db.execSQL("CREATE TABLE property_item_specifications(" + "id TEXT PRIMARY KEY," +
                "specification TEXT," +
                "property_item TEXT REFERENCES property_items(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                "value TEXT)");

        db.execSQL("CREATE TABLE property_item_media(" + "id TEXT PRIMARY KEY," +
                "filename TEXT," +
                "media_type TEXT NOT NULL," +
                "property_item TEXT REFERENCES property_items(id) ON DELETE CASCADE ON UPDATE CASCADE)");

        // References property_problems before that table is created, which SQLite allows. While
        // foreign keys are on, a media row is removed if either its problem or its
        // property_item_media row is deleted.
        db.execSQL("CREATE TABLE property_problem_media(id TEXT PRIMARY KEY," +
                "property_problem TEXT REFERENCES property_problems(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                "property_item_media TEXT REFERENCES property_item_media(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                "annotations TEXT," +
                "caption TEXT)");

        // The three-column UNIQUE only rejects duplicates when all three values are non-NULL,
        // since NULLs never compare equal. property_room has no foreign key, unlike property_item.
        db.execSQL("CREATE TABLE property_problems(id TEXT PRIMARY KEY," +
                "problem TEXT," +
                "location TEXT," +
                "property_room TEXT," +
                "property_item TEXT REFERENCES property_items(id) ON DELETE CASCADE ON UPDATE CASCADE, " +
                "UNIQUE (problem, property_room, property_item))\n" );

        db.execSQL("CREATE TABLE property_item_limitations(id TEXT PRIMARY KEY," +
                "limitation TEXT," +
                "property_item TEXT REFERENCES property_items(id) ON DELETE CASCADE ON UPDATE CASCADE)");

        db.execSQL("CREATE TABLE property_room_images(id TEXT PRIMARY KEY," +
                "property_room TEXT REFERENCES property_rooms(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                " filename TEXT NOT NULL," +
                " type TEXT NOT NULL," +
                " name TEXT NOT NULL)");

        db.execSQL("CREATE TABLE property_room_limitations(id TEXT PRIMARY KEY," +
                "limitation TEXT," +
                "property_room TEXT REFERENCES property_rooms(id) ON DELETE CASCADE ON UPDATE CASCADE)");

        db.execSQL("CREATE TABLE property_limitations(id TEXT PRIMARY KEY," +
                "limitation TEXT," +
                "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)");

        db.execSQL("CREATE TABLE property_specifications(" + "id TEXT PRIMARY KEY," +
                "specification TEXT," +
                "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                "value TEXT)");

        // Join table between rooms and items with a status per link. A link row is removed when
        // either side is deleted.
        db.execSQL("CREATE TABLE property_room_items(" + "id TEXT PRIMARY KEY," +
                "property_room TEXT REFERENCES property_rooms(id)" +
                               " ON DELETE CASCADE ON UPDATE CASCADE," +
                " property_item TEXT REFERENCES property_items(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                " status INTEGER)");

        // INTEGER PRIMARY KEY aliases the rowid, so inserts that omit id get the next number.
        // property_id is plain TEXT without a foreign key, so queued rows are not removed when
        // their property is deleted. in_process defaults to 0.
        db.execSQL("CREATE TABLE inspection_sync(id INTEGER PRIMARY KEY,property_id TEXT,table_name TEXT," +
                        "resource_id TEXT,resource_id_2 TEXT,method TEXT,sort_order INTEGER," +
                        "in_process INTEGER DEFAULT 0);\n" );

        // No primary key is declared, so rows are told apart only by their column values and the
        // implicit rowid; type and item are required.
        db.execSQL("CREATE TABLE properties_prototype_rooms(property TEXT REFERENCES properties(id)" +
                        " ON DELETE CASCADE ON UPDATE CASCADE,type TEXT NOT NULL,item TEXT NOT NULL,status INTEGER)");

        // Every column except id, property and resource_state is NOT NULL, so an audit insert must
        // supply method, table_name, resource_id, source and time. id is a rowid alias, as in
        // inspection_sync.
        db.execSQL("CREATE TABLE audit(id INTEGER PRIMARY KEY," +
                "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                "method TEXT NOT NULL," +
                "table_name TEXT NOT NULL," +
                "resource_id TEXT NOT NULL," +
                "resource_state TEXT," +
                "source TEXT NOT NULL," +
                "time TEXT NOT NULL)");
    }

    /**
     * Called whenever the database is upgraded.
     * @param db The sqlite database instance
     * @param oldVersion The version before upgrade
     * @param newVersion The current version of the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.d(TAG, String.format("SQLiteOpenHelper onUpgrade: oldVersion=%d, newVersion=%d",
                                        oldVersion, newVersion));
        // Each block is an independent if, not an else-if, so every block whose threshold exceeds
        // oldVersion runs in order: oldVersion 57 runs the v58, v59, v60, v61 and v62 blocks.
        // SQLiteOpenHelper runs onUpgrade inside a transaction and stores the new version only if
        // the method returns normally, so a statement that throws leaves the stored version
        // unchanged.
        if (oldVersion < 41)
        {
            Log.d(TAG, "Applying db v41 upgrade...");
            // ALTER TABLE ADD COLUMN fails when the column already exists, so each block must run
            // at most once per database; the version threshold ensures that.
            db.execSQL("ALTER TABLE property_problems ADD COLUMN location TEXT");
        }
        if (oldVersion < 42)
        {
            Log.d(TAG, "Applying db v42 upgrade...");
            db.execSQL("ALTER TABLE properties ADD COLUMN address_subpremise TEXT");
        }
        if (oldVersion < 43)
        {
            Log.d(TAG, "Applying db v43 upgrade...");
            // Existing rows receive 0 for last_change.
            db.execSQL("ALTER TABLE properties ADD COLUMN last_change TEXT DEFAULT 0");
        }
        if (oldVersion < 44) {
            Log.d(TAG, "Applying db v44 upgrade...");
            db.execSQL("ALTER TABLE inspection_sync ADD COLUMN property_id TEXT");
        }
        if (oldVersion < 45) {
            Log.d(TAG, "Applying db v45 upgrade...");
            // shared is left NULL for existing items, and property_room is NULL for existing
            // property problems.
            db.execSQL("ALTER TABLE items ADD COLUMN shared INTEGER");
            db.execSQL("ALTER TABLE property_problems ADD COLUMN property_room TEXT");
        }
        if (oldVersion < 46) {
            Log.d(TAG, "Applying db v46 upgrade...");
            // Two image tables are removed here. property_problem_media gains annotations now and
            // caption later, in v52.
            db.execSQL("DROP TABLE property_item_images");
            db.execSQL("DROP TABLE property_problem_images");
            db.execSQL("ALTER TABLE property_problem_media ADD COLUMN annotations TEXT");
        }
        if (oldVersion < 47)
        {
            Log.d(TAG, "Applying db v47 upgrade...");

            // All rows in these three tables are discarded, so an install upgrading from below 47
            // loses its locally stored properties, rooms and items.
            db.execSQL("DELETE FROM properties");
            db.execSQL("DELETE FROM property_rooms");
            db.execSQL("DELETE FROM property_items");

            // IF EXISTS lets this statement succeed whether or not that join table is present.
            db.execSQL("DROP TABLE IF EXISTS property_room_property_item");
            db.execSQL("DROP TABLE property_items");

            // Recreated with the same definition that onCreate uses.
            db.execSQL("CREATE TABLE property_items(id TEXT PRIMARY KEY," +
                    "name TEXT," +
                    "item TEXT," +
                    "status INTEGER," +
                    " property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)");

            // property_room_items is created only here and in onCreate.
            db.execSQL("CREATE TABLE property_room_items(" + "id TEXT PRIMARY KEY," +
                    "property_room TEXT REFERENCES property_rooms(id)" +
                            " ON DELETE CASCADE ON UPDATE CASCADE," +
                    " property_item TEXT REFERENCES property_items(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                    " status INTEGER)");

        }
        if (oldVersion < 48)
        {
            Log.d(TAG, "Applying db v48 upgrade...");

            // Repeats the v47 wipe and rebuild. A database coming from below 47 runs both blocks,
            // so on that path property_items is dropped and recreated twice.
            db.execSQL("DELETE FROM properties");
            db.execSQL("DELETE FROM property_rooms");
            db.execSQL("DELETE FROM property_items");

            db.execSQL("DROP TABLE property_items");

            db.execSQL("CREATE TABLE property_items(id TEXT PRIMARY KEY," +
                    "name TEXT," +
                    "item TEXT," +
                    "status INTEGER," +
                    " property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)");
        }
        if (oldVersion < 49) {
            Log.d(TAG, "Applying db v49 upgrade...");
            // Existing properties get _sync_state 0 and a NULL error detail.
            db.execSQL("ALTER TABLE properties ADD COLUMN _sync_state INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE properties ADD COLUMN _last_sync_error_details TEXT");
        }
        if (oldVersion < 50) {
            Log.d(TAG, "Applying db v50 upgrade...");
            db.execSQL("ALTER TABLE properties ADD COLUMN address_street TEXT");
        }
        if (oldVersion < 51) {
            Log.d(TAG, "Applying db v51 upgrade...");
            db.execSQL("ALTER TABLE problems ADD COLUMN additional TEXT");
        }
        if (oldVersion < 52) {
            Log.d(TAG, "Applying db v52 upgrade...");
            db.execSQL("ALTER TABLE property_problem_media ADD COLUMN caption TEXT");
            db.execSQL("ALTER TABLE properties ADD COLUMN inspection_summary TEXT");
        }
        if (oldVersion < 53) {
            Log.d(TAG, "Applying db v53 upgrade...");

            // Delete any specifications that violate the new 'unique (name, item)'
            // constraint. The specification table cannot be renamed and repopulated
            // while these rows exist, because the SQL INSERT statement would fail on the
            // uniqueness constraint introduced in database schema version 53.

            // For each (name, item) group with a non-null item only the row with the highest rowid
            // is kept. Rows with a NULL item never conflict and are kept.
            String deleteInvalidSpecsSql =
                    "delete from specifications where item is not null and rowid not in (select max(rowid) " +
                            "from specifications group by name, item);";

            Log.d(TAG, "Deleting any specifications that violate unique name, item constraint...");
            // Worked example: given rows (name A, item X, rowid 3), (A, X, rowid 7) and (A, NULL,
            // rowid 9), rowid 3 is deleted while rowids 7 and 9 stay.
            db.execSQL(deleteInvalidSpecsSql);

            // The active column is added by the v55 block, so it is not created here.
            db.execSQL("PRAGMA foreign_keys=off;");
            // The rename, create, copy and drop commit together. SQLite cannot add a UNIQUE
            // constraint with ALTER TABLE, so the whole table is rebuilt.
            db.beginTransaction();
            try
            {
                Log.d(TAG, "Executing specifications upgrade sql...");
                db.execSQL("ALTER TABLE specifications RENAME TO old_specifications;");
                db.execSQL("CREATE TABLE specifications(id TEXT PRIMARY KEY,name TEXT NOT NULL,type TEXT NOT NULL," +
                        "item TEXT,vals TEXT,strict INTEGER,multiValue INTEGER," +
                        "defaultValue TEXT,UNIQUE (item,name))");
                // Columns are named on both sides, so the copy does not depend on the column order
                // of the old table.
                db.execSQL("INSERT INTO specifications (id,name,type,item,vals,strict,multiValue,defaultValue) " +
                        "SELECT id,name,type,item,vals,strict,multiValue,defaultValue FROM old_specifications;");
                db.execSQL("DROP TABLE old_specifications;");
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
                db.execSQL("PRAGMA foreign_keys=on;");
            }

            // Returns one row per (problem, property_room, property_item) group that has more than
            // one member. id is a bare column, so SQLite returns the id of one row in the group,
            // and that row becomes the one that is kept. Groups with a NULL in any of the three
            // columns never conflict and are skipped.
            String selectWinnerPropertyProblemsSql = "SELECT id, problem, property_room, property_item FROM property_problems WHERE problem IS NOT NULL AND property_room IS NOT NULL AND property_item IS NOT NULL GROUP BY problem, property_room, property_item HAVING COUNT(*) > 1";
            Log.d(TAG, "Getting any duplicate property-problems...");
            Log.d(TAG, "SQL: " + selectWinnerPropertyProblemsSql);
            // Worked example: rows p1, p2 and p3 that share problem, room and item form one group.
            // If the group returns p2, the inner query finds p1 and p3, their media are moved to
            // p2, and p1 and p3 are deleted.
            Cursor winnerPropertyProblemsCursor = db.rawQuery(selectWinnerPropertyProblemsSql, null);
            if (winnerPropertyProblemsCursor != null && winnerPropertyProblemsCursor.moveToFirst())
            {
                Log.d(TAG, "Got " + winnerPropertyProblemsCursor.getCount() + " rows");
                do
                {
                    String winnerPropertyProblemId = winnerPropertyProblemsCursor.getString(0);
                    String problemId = winnerPropertyProblemsCursor.getString(1);
                    String propertyRoomId = winnerPropertyProblemsCursor.getString(2);
                    String propertyItemId = winnerPropertyProblemsCursor.getString(3);
                    Log.d(TAG, "winnerPropertyProblemId: " + winnerPropertyProblemId +
                            ", problemId: " + problemId +
                            ", propertyRoomId: " + propertyRoomId +
                            ", propertyItemId: " + propertyItemId);

                    // With one bound value, id not in (?) excludes just the winner. The three
                    // equality tests never match NULL, which is consistent with the NULL filter on
                    // the outer query.
                    String selectLoserPropertyProblemsSql = "SELECT id FROM property_problems WHERE problem = ? AND property_room = ? AND property_item = ? AND id not in (?)";
                    String[] selectLoserPropertyProblemsSqlArgs = new String[4];
                    selectLoserPropertyProblemsSqlArgs[0] = problemId;
                    selectLoserPropertyProblemsSqlArgs[1] = propertyRoomId;
                    selectLoserPropertyProblemsSqlArgs[2] = propertyItemId;
                    selectLoserPropertyProblemsSqlArgs[3] = winnerPropertyProblemId;

                    Log.d(TAG, "Getting loser property-problems...");
                    Log.d(TAG, "SQL: " + selectLoserPropertyProblemsSql + ", " + selectLoserPropertyProblemsSqlArgs);
                    Cursor loserPropertyProblemsCursor = db.rawQuery(selectLoserPropertyProblemsSql, selectLoserPropertyProblemsSqlArgs);
                    if (loserPropertyProblemsCursor != null && loserPropertyProblemsCursor.moveToFirst())
                    {
                        Log.d(TAG, "Got " + loserPropertyProblemsCursor.getCount() + " rows");
                        do
                        {
                            String loserPropertyProblemId = loserPropertyProblemsCursor.getString(0);
                            Log.d(TAG, "loserPropertyProblemId: " + loserPropertyProblemId);

                            Log.d(TAG, "Moving any property-problem-media from loser to winner...");
                            Log.d(TAG, "Begin database transaction");
                            // One transaction per loser keeps the media move and the delete
                            // together. An exception is logged, this transaction ends without
                            // being marked successful, and the loop goes on to the next loser.
                            db.beginTransaction();
                            try
                            {
                                // Update any media associated with loser to winner
                                ContentValues values = new ContentValues();
                                // The media are repointed before the loser is deleted because
                                // property_problem_media cascades on delete from
                                // property_problems. With foreign keys on, deleting first would
                                // remove the loser's media.
                                values.put("property_problem", winnerPropertyProblemId);
                                String updateWhere = "property_problem = ?";
                                String[] whereArgs = new String[1];
                                whereArgs[0] = loserPropertyProblemId;
                                int updatedPropertyProblemMediaCount = db.update("property_problem_media", values, updateWhere, whereArgs);
                                Log.d(TAG, "Updated " + updatedPropertyProblemMediaCount + " rows.");

                                // Delete the loser
                                Log.d(TAG, "Deleting loser property-problem...");
                                String deleteWhere = "id = ?";
                                // whereArgs still holds the loser id, so it also serves as the
                                // argument for id = ?.
                                int deletedPropertyProblemsCount = db.delete("property_problems", deleteWhere, whereArgs);
                                Log.d(TAG, "Delete " + deletedPropertyProblemsCount + " rows.");
                                Log.d(TAG, "Set database transaction successful");
                                db.setTransactionSuccessful();
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, e);
                            }
                            finally
                            {
                                Log.d(TAG, "End database transaction");
                                db.endTransaction();
                            }
                        } while (loserPropertyProblemsCursor.moveToNext());
                    }
                    // Closed after each winner, so at most one loser cursor is open at a time.
                    if (loserPropertyProblemsCursor != null)
                    {
                        loserPropertyProblemsCursor.close();
                    }
                }
                while (winnerPropertyProblemsCursor.moveToNext());
                // The winner cursor is closed on both branches: here after the loop, and below
                // when no duplicate was found.
                winnerPropertyProblemsCursor.close();
            }
            else
            {
                Log.d(TAG, "No duplicate property-problems found.");
                if (winnerPropertyProblemsCursor != null)
                {
                    winnerPropertyProblemsCursor.close();
                }
            }

            db.execSQL("PRAGMA foreign_keys=off;");
            db.beginTransaction();
            try
            {
                Log.d(TAG, "Executing property_problem upgrade sql...");
                // Same rebuild pattern as for specifications. After the duplicate removal above,
                // the copied rows satisfy the new UNIQUE constraint.
                db.execSQL("ALTER TABLE property_problems RENAME TO old_property_problems;");
                db.execSQL("CREATE TABLE property_problems(id TEXT PRIMARY KEY,problem TEXT,location TEXT," +
                        "property_room TEXT,property_item TEXT REFERENCES property_items(id) ON DELETE CASCADE ON UPDATE CASCADE, " +
                        "UNIQUE (problem, property_room, property_item))");
                db.execSQL("INSERT INTO property_problems (id,problem,location,property_room,property_item) " +
                        "SELECT id,problem,location,property_room,property_item FROM old_property_problems;");
                db.execSQL("DROP TABLE old_property_problems;");
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
                db.execSQL("PRAGMA foreign_keys=on;");
            }
        }
        if (oldVersion < 54)
        {
            Log.d(TAG, "Applying db v54 upgrade...");

            // If there are pending sync rows in the inspection_sync table, update them with values
            // per the constants in InspectionSyncRowSortOrder and keep them in the rebuilt table
            String queryPendingSyncRowCount = "inspection_sync";
            // The string is used as a table name: queryNumEntries counts the rows of
            // inspection_sync with no filter.
            long syncRowCount = DatabaseUtils.queryNumEntries(db, queryPendingSyncRowCount, null);
            if (syncRowCount > 0)
            {
                Log.d(TAG, "Found " + syncRowCount + " pending sync rows. ");
                Log.d(TAG, "Adding sort_order and in_process columns to inspection_sync table...");
                // Both columns are added first, so existing rows can be given a sort_order before
                // the rebuild copies them across.
                db.execSQL("ALTER TABLE inspection_sync ADD COLUMN sort_order INTEGER");
                db.execSQL("ALTER TABLE inspection_sync ADD COLUMN in_process INTEGER DEFAULT 0");

                String columns[] = {"table_name"};
                // Get the distinct tables in the inspection sync table
                Cursor syncRowsCursor = db.query(false, "inspection_sync", columns, null, null, "table_name", null, null, null);
                if (syncRowsCursor != null && syncRowsCursor.moveToFirst())
                {
                    do
                    {
                        String tableName = syncRowsCursor.getString(0);
                        int sortOrder = InspectionSyncRowSortOrder.getSortOrder(tableName);
                        ContentValues values = new ContentValues();
                        values.put("sort_order", sortOrder);
                        String selection = "table_name=?";
                        String[] selectionArgs = {tableName};
                        Log.d(TAG, "Setting " + tableName + " sync rows sort_order to " + sortOrder + "...");
                        int updateCount = db.update("inspection_sync", values, selection, selectionArgs);
                        Log.d(TAG, "Updated " + updateCount + " rows.");

                    } while(syncRowsCursor.moveToNext());
                    syncRowsCursor.close();
                }

                // Set property_id to null for limitation and problem sync rows
                ContentValues updateMetadataPropertyIdValues = new ContentValues();
                // The cast selects the put(String, String) overload; a bare null would be
                // ambiguous among the ContentValues.put overloads.
                updateMetadataPropertyIdValues.put("property_id", (String)null);
                int limitationsSyncRowUpdateCount = db.update("inspection_sync", updateMetadataPropertyIdValues, "table_name=?", new String[]{"limitations"});
                Log.d(TAG, "Updated " + limitationsSyncRowUpdateCount + " limitations sync rows to null propertyId.");
                int problemsSyncRowUpdateCount = db.update("inspection_sync", updateMetadataPropertyIdValues, "table_name=?", new String[]{"problems"});
                Log.d(TAG, "Updated " + problemsSyncRowUpdateCount + " problems sync rows to null propertyId.");

                db.execSQL("PRAGMA foreign_keys=off;");
                db.beginTransaction();
                try
                {
                    Log.d(TAG, "Executing inspection_sync upgrade SQL...");
                    // The rename, create, copy and drop commit together and leave inspection_sync
                    // with the same definition that onCreate uses.
                    db.execSQL("ALTER TABLE inspection_sync RENAME TO _inspection_sync_old;");
                    db.execSQL("CREATE TABLE inspection_sync(id INTEGER PRIMARY KEY,property_id TEXT,table_name TEXT," +
                                    "resource_id TEXT,resource_id_2 TEXT,method TEXT,sort_order INTEGER," +
                                    "in_process INTEGER DEFAULT 0);\n" );
                    db.execSQL("INSERT INTO inspection_sync (id,property_id,table_name,resource_id,resource_id_2,method,sort_order,in_process) " +
                            "SELECT id,property_id,table_name,resource_id,resource_id_2,method,sort_order,in_process FROM _inspection_sync_old;");
                    db.execSQL("DROP TABLE _inspection_sync_old;");
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                    db.execSQL("PRAGMA foreign_keys=on;");
                }
            }
            else
            {
                Log.d(TAG, "No pending sync rows found. Dropping and recreating inspection_sync table...");
                // With no rows there is nothing to keep, so dropping and recreating the table
                // gives the current definition directly.
                db.execSQL("DROP TABLE inspection_sync;");
                db.execSQL("CREATE TABLE inspection_sync(id INTEGER PRIMARY KEY,property_id TEXT,table_name TEXT," +
                        "resource_id TEXT,resource_id_2 TEXT,method TEXT,sort_order INTEGER," +
                        "in_process INTEGER DEFAULT 0);\n" );
            }
        }
        if (oldVersion < 55)
        {
            Log.d(TAG, "Applying db v55 upgrade...");
            // Existing specifications read 1 for active.
            db.execSQL("ALTER TABLE specifications ADD COLUMN active INTEGER DEFAULT 1");
        }
        if (oldVersion < 56)
        {
            Log.d(TAG, "Applying db v56 upgrade...");

            db.execSQL("PRAGMA foreign_keys=off;");
            db.beginTransaction();
            try
            {
                Log.d(TAG, "Executing problems upgrade SQL...");
                // problems gains repair_cost, url, active and property. The INSERT copies only the
                // eight older columns, so copied rows get active 1 and NULL in the other three.
                db.execSQL("ALTER TABLE problems RENAME TO _problems_old;");
                db.execSQL("CREATE TABLE problems(id TEXT PRIMARY KEY,common INTEGER,description TEXT,impact TEXT,item TEXT," +
                                "significance INTEGER,suggestion TEXT,additional TEXT," +
                                "repair_cost INTEGER,url TEXT,active INTEGER DEFAULT 1," +
                                "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)");
                db.execSQL("INSERT INTO problems (id,common,description,impact,item,significance,suggestion,additional) " +
                        "SELECT id,common,description,impact,item,significance,suggestion,additional FROM _problems_old;");
                db.execSQL("DROP TABLE _problems_old;");
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
                db.execSQL("PRAGMA foreign_keys=on;");
            }
        }
        if (oldVersion < 57)
        {
            Log.d(TAG, "Applying db v57 upgrade...");
            db.execSQL("ALTER TABLE significances ADD COLUMN _enabled INTEGER DEFAULT 1");
        }
        if (oldVersion < 58)
        {
            Log.d(TAG, "Applying db v58 upgrade...");
            db.execSQL("ALTER TABLE limitations ADD COLUMN active INTEGER DEFAULT 1");
        }
        // Below 56 the v56 block already recreated problems with the property column.
        if (oldVersion >= 56 && oldVersion < 59)
        {
            Log.d(TAG, "Applying db v59 upgrade...");
            // SQLite accepts ADD COLUMN with a REFERENCES clause only when the column's default is
            // NULL; that holds here because no default is given.
            db.execSQL("ALTER TABLE problems ADD COLUMN property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE");
        }
        if (oldVersion < 60)
        {
            Log.d(TAG, "Applying db v60 upgrade...");
            db.execSQL("PRAGMA foreign_keys=off;");
            db.beginTransaction();
            try
            {
                Log.d(TAG, "Executing property_items upgrade SQL...");
                // SELECT * copies columns by position, so this only works while old_property_items
                // has exactly these five columns in this order.
                db.execSQL("ALTER TABLE property_items RENAME TO old_property_items;");
                db.execSQL("CREATE TABLE property_items(id TEXT PRIMARY KEY," +
                                "name TEXT," +
                                "item TEXT," +
                                "status INTEGER," +
                                " property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE)");
                db.execSQL("INSERT INTO property_items SELECT * FROM old_property_items;");
                db.execSQL("DROP TABLE old_property_items;");
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
                db.execSQL("PRAGMA foreign_keys=on;");
            }
        }
        if (oldVersion < 61) {
            Log.d(TAG, "Applying db v61 upgrade...");
            // The same NULL-default rule as in the v59 block applies; existing limitations get a
            // NULL property.
            db.execSQL("ALTER TABLE limitations ADD COLUMN property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE");
        }
        if (oldVersion < 62) {
            Log.d(TAG, "Applying db v62 upgrade...");
            // Same definition as the audit table in onCreate.
            db.execSQL("CREATE TABLE audit(id INTEGER PRIMARY KEY," +
                                "property TEXT REFERENCES properties(id) ON DELETE CASCADE ON UPDATE CASCADE," +
                                "method TEXT NOT NULL," +
                                "table_name TEXT NOT NULL," +
                                "resource_id TEXT NOT NULL," +
                                "resource_state TEXT," +
                                "source TEXT NOT NULL," +
                                "time TEXT NOT NULL)");
        }

    }

    /**
     * Called every time the database connection is opened.
     * @param db The sqlite database instance
     */
    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        // SQLite foreign key enforcement is off by default and applies per connection, so it is
        // switched on at every open. A read-only connection is skipped.
        if (!db.isReadOnly())
        {
            // Without this, every ON DELETE CASCADE and ON UPDATE CASCADE clause in the schema is
            // ignored and dependent rows are not removed or updated.
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Copies the current database file to the app cache location.
     */
    public void copyDatabase()
    {
        try
        {
            // getDatabasePath returns the file location whether or not the database file exists.
            File dbFile = mContext.getDatabasePath(DATABASE_NAME);
            String copyDBPath = mContext.getCacheDir().getAbsolutePath();
            File backupFile = new File(copyDBPath, DATABASE_DUMP_NAME);

            // Guava Files.copy writes the full byte contents of the database file over any
            // existing backupFile.
            Files.copy(dbFile, backupFile);
        } catch (IOException e)
        {
            // Failures are only logged and the method returns normally, so callers cannot tell
            // whether a copy was made.
            Log.e(TAG, e);
        }
    }

    /**
     * Moves the copy in the app cache location over the database file, if both exist.
     */
    public void replaceDatabase()
    {
        try
        {
            File dbFile = mContext.getDatabasePath(DATABASE_NAME);
            File backupDbFile = new File(mContext.getCacheDir(), DATABASE_DUMP_NAME);
            // Nothing happens unless both files exist, so calling this without a prior
            // copyDatabase leaves the database untouched.
            if (dbFile.exists() && backupDbFile.exists()) {
                // Guava Files.move renames the file, or copies and then deletes it when a rename
                // is not possible. Afterwards the cache copy is gone, so a second call without a
                // new copy does nothing.
                Files.move(backupDbFile, dbFile);
            }
        } catch (IOException e)
        {
            // As in copyDatabase, an IOException is logged and not rethrown.
            Log.e(TAG, e);
        }
    }
}
