/*
 * Checks what happens when the app starts from its launcher with no login token. In both cases the
 * launcher forwards to the login screen. In the first case the app creates a database holding its
 * tables. In the second, a database already at schema version 52 is upgraded to 62 and its rows
 * are kept. Both tests use startLauncher, which builds the manifest's launcher activity and reads
 * which activity it started next. Schema52App writes the old database before the app's own
 * onCreate runs, so the app finds it at startup.
 */
package com.cynevio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynevio.mobile.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTest {

    @Test
    public void launcherWithoutTokenShowsLoginAndCreatesDatabase() throws Exception {
        // Nothing here has called logIn, so the launcher finds no token and must forward to the
        // login screen.
        assertEquals(LoginActivity.class.getName(), startLauncher());

        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table in the file, and the check below is containment only, so
        // extra tables do not fail it.
        try (Cursor c = CyneVioApplication.getDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : new String[] {"properties", "property_rooms", "property_items", "inspection_sync",
                "room_types", "items", "problems", "limitations", "audit"}) {
            // The table name is the assertion message, so a failure names the missing table.
            assertTrue(table, tables.contains(table));
        }
    }

    @Test
    @Config(application = Schema52App.class)
    public void startUpgradesADatabaseOfSchemaVersion52AndKeepsItsRows() throws Exception {
        assertEquals(LoginActivity.class.getName(), startLauncher());

        assertEquals(62, CyneVioApplication.getDatabase().getVersion());
        // Both seeded duplicate rows for prob-1 without a room are still there, so the upgrade
        // kept the rows rather than merging or dropping them.
        assertEquals(2, count("property_problems", "problem = 'prob-1' AND property_room IS NULL"));
        for (String table : new String[] {"specifications", "property_problems"}) {
            // Reads the stored CREATE statement of each table and checks it declares UNIQUE. If a
            // table were missing, string returns null and contains throws.
            assertTrue(table, string("SELECT sql FROM sqlite_master WHERE name = ?", table).contains("UNIQUE"));
        }
    }

    /** Starts the manifest's launcher activity as a phone does and returns the class of the screen it opens next. */
    private String startLauncher() throws Exception {
        // Resolves the activity the manifest marks as launcher, so the test follows whatever the
        // manifest names.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start and resume, so the activity's startup code gets to start its
        // next screen.
        Activity dashboard = Robolectric.buildActivity(launcher, launch).setup().get();
        // If the launcher started nothing, this throws a NullPointerException instead of failing
        // an assertion.
        return shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The app installed over its database of schema version 52: the tables the upgrade rebuilds or alters and those
     * the start reads, with the columns they had then.
     */
    public static class Schema52App extends CyneVioApplication {
        @Override
        public void onCreate() {
            // The upgrade assertions depend on this being the file the app opens as its database,
            // so the app meets these old tables at startup.
            SQLiteDatabase db = openOrCreateDatabase("hhzdata", MODE_PRIVATE, null);
            for (String sql : new String[] {
                    "CREATE TABLE properties(id TEXT PRIMARY KEY,full_address TEXT,address_street TEXT,"
                            + "address_street_number TEXT,address_route TEXT,address_subpremise TEXT,address_city TEXT,"
                            + "inspection_time TEXT,inspection_status INTEGER,_sync_state INTEGER DEFAULT 0)",
                    "CREATE TABLE property_images(id TEXT PRIMARY KEY,property TEXT,on_cover INTEGER,filename TEXT)",
                    "CREATE TABLE specifications(id TEXT PRIMARY KEY,name TEXT NOT NULL,type TEXT NOT NULL,item TEXT,"
                            + "vals TEXT,strict INTEGER,multiValue INTEGER,defaultValue TEXT)",
                    "CREATE TABLE property_problems(id TEXT PRIMARY KEY,problem TEXT,property_item TEXT,location TEXT,"
                            + "property_room TEXT)",
                    "CREATE TABLE inspection_sync(id INTEGER PRIMARY KEY)",
                    "CREATE TABLE problems(id TEXT PRIMARY KEY,common INTEGER,description TEXT,impact TEXT,item TEXT,"
                            + "significance INTEGER,suggestion TEXT,additional TEXT)",
                    "CREATE TABLE significances(id INTEGER PRIMARY KEY,name TEXT,newProblemDisplayOrder INTEGER,"
                            + "status INTEGER)",
                    "CREATE TABLE item_statuses(id INTEGER PRIMARY KEY,name TEXT)",
                    "CREATE TABLE limitations(id TEXT PRIMARY KEY)",
                    "CREATE TABLE property_items(id TEXT PRIMARY KEY,name TEXT,item TEXT,status INTEGER,property TEXT)",
                    // The same concern recorded twice on an item outside any room.
                    "INSERT INTO property_problems VALUES ('pp-1','prob-1','pi-1',NULL,NULL),"
                            + "('pp-2','prob-1','pi-1',NULL,NULL)"}) {
                // The statements run in array order, so the tables exist before the INSERT fills
                // property_problems.
                db.execSQL(sql);
            }
            // Stamps the file as version 52, so the app's open sees an older schema and runs its
            // upgrade from there.
            db.setVersion(52);
            // Closed before super.onCreate, so the app's own open is the only one using the file.
            db.close();
            super.onCreate();
        }
    }
}
