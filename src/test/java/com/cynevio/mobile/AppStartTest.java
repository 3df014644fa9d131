package com.cynevio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.cynevio.mobile.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTest {

    @Test
    public void launcherWithoutTokenShowsLoginAndCreatesDatabase() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity dashboard = Robolectric.buildActivity(launcher, launch).setup().get();

        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Set<String> tables = new HashSet<>();
        try (Cursor c = CyneVioApplication.getDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : new String[] {"properties", "property_rooms", "property_items", "inspection_sync",
                "room_types", "items", "problems", "limitations", "audit"}) {
            assertTrue(table, tables.contains(table));
        }
    }
}
