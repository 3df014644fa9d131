/*
 * Tests how the sync reacts when the test server fails an upload. Each test edits a room through
 * ResourceManager, uses server.failNext to make the next matching request fail with a chosen HTTP
 * status, runs the requested sync, and then reads the property's _sync_state column and the
 * server's error logs. Pending retries live in static fields of SyncRowProcessor. The tests reach
 * these fields by reflection, so they can run a scheduled retry at once instead of waiting for its
 * timer. The server, context, count, string, waitFor and the sync runners are inherited from
 * AppTest.
 */
package com.cynevio.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.activity.InspectionDetailsActivity;
import com.cynevio.mobile.activity.InspectionListsActivity;
import com.cynevio.mobile.activity.InspectionSummaryActivity;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.data.SyncRowProcessor;
import com.cynevio.mobile.misc.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncRetryTest extends AppTest {

    @Test
    public void failedRequestsSetTheSyncStateAndTheSummaryLongPressResetsIt() throws Exception {
        // openSummary picks prop-1001 on the dashboard. This is the summary screen whose long
        // press the test uses later.
        InspectionSummaryActivity summary = openSummary(startDashboardWithData().get(), "prop-1001");
        renameRoom("room-1001-kitchen", "Galley Kitchen");

        // One failing PUT with status 500 must leave state "2" and a LONG-RETRY error log, as the
        // next two assertions check.
        server.failNext("PUT", "/api/property-rooms/", 1, 500);
        runRequestedSync();
        assertEquals("2", syncState("prop-1001"));
        assertLastErrorLog("Sync state: LONG-RETRY");

        // A long press on the inspection time resets the state to "0", so the next sync tries the
        // same queued row again.
        summary.findViewById(R.id.inspection_time).performLongClick();
        assertEquals("0", syncState("prop-1001"));
        server.failNext("PUT", "/api/property-rooms/", 1, 403);
        runRequestedSync();
        // A 403 moves the state to "3", but the row stays in inspection_sync (count 1), so giving
        // up does not throw the edit away.
        assertEquals("3", syncState("prop-1001"));
        assertLastErrorLog("Sync state: UNRECOVERABLE");
        assertEquals(1, count("inspection_sync", null));

        // After a second reset no failure is armed. The same queued row reaches the server and
        // leaves the queue.
        summary.findViewById(R.id.inspection_time).performLongClick();
        runRequestedSync();
        assertEquals("Galley Kitchen", server.resource("property-rooms", "room-1001-kitchen").optString("name"));
        assertEquals(0, count("inspection_sync", null));
    }

    @Test
    public void shortRetriesGiveUpAfterTwoConnectedHoursAndNoConnectionRetriesLater() throws Exception {
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId("prop-1001");
        renameRoom("room-1001-kitchen", "Galley Kitchen");
        // A 503 gives state "1", and a retry task is stored in the static map under the property
        // id.
        server.failNext("PUT", "/api/property-rooms/", 1, 503);
        runRequestedSync();
        assertEquals("1", syncState("prop-1001"));

        // Running the stored task directly resets the state to "0" without waiting for its timer.
        // The sync after it then delivers the rename.
        shortCycleTask("prop-1001").run();
        assertEquals("0", syncState("prop-1001"));
        runRequestedSync();
        assertEquals("Galley Kitchen", server.resource("property-rooms", "room-1001-kitchen").optString("name"));

        renameRoom("room-1001-kitchen", "Kitchen");
        server.failNext("PUT", "/api/property-rooms/", 1, 400);
        runRequestedSync();
        TimerTask retry = shortCycleTask("prop-1001");
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Adding 121 connected minutes pushes the total past two hours (120 minutes). The pending
        // retry therefore gives up instead of resetting: state "3" with a
        // SHORT-RETRY-TO-UNRECOVERABLE log.
        preferences.edit().putLong("pref_minutes_connected", preferences.getLong("pref_minutes_connected", 0) + 121).commit();
        retry.run();
        assertEquals("3", syncState("prop-1001"));
        assertLastErrorLog("Sync state: SHORT-RETRY-TO-UNRECOVERABLE");

        // A new limitation is metadata: its retry, run offline, sets the metadata state back to OK.
        ContentValues limitation = new ContentValues();
        limitation.put("type", "general");
        limitation.put("description", "Snow covered the roof.");
        ResourceManager.getInstance().insert("limitations", limitation);
        server.failNext("PUT", "/api/limitations/", 1, 503);
        runRequestedSync();
        assertEquals("Short retry", new PreferencesHelper().getMetadataSyncStatus());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The metadata retry is kept under a null key rather than a property id. It runs here with
        // no active network, and the status returns to "OK".
        shortCycleTask(null).run();
        assertEquals("OK", new PreferencesHelper().getMetadataSyncStatus());
        // Puts the saved network back so the rest of the test is online again.
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // No answer at all: the state stays, the row waits and a retry is scheduled.
        CyneVioApplication.setCurrentPropertyId("prop-1002");
        renameRoom("room-1002-kitchen", "Galley Kitchen");
        int closedPort;
        // Binding port 0 lets the system pick a free port. Closing the socket at once leaves a
        // port nothing listens on, so requests to it get no HTTP answer at all.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        preferences.edit().putString("pref_server_path", "http://127.0.0.1:" + closedPort).commit();
        runRequestedSync();
        // With no status code to act on, the state stays "0" and the row for prop-1002 stays
        // queued.
        assertEquals("0", syncState("prop-1002"));
        assertEquals(1, count("inspection_sync", "property_id = 'prop-1002'"));
        // The field is static, so it is read with a null instance. A non-null value means a
        // no-response retry was scheduled.
        Field noResponseTimer = SyncRowProcessor.class.getDeclaredField("mNoResponseRetryTimer");
        noResponseTimer.setAccessible(true);
        assertNotNull(noResponseTimer.get(null));
    }

    @Test
    public void syncStatusFromTheInspectionMenuShowsThePropertyState() throws Exception {
        InspectionSummaryActivity summary = openSummary(startDashboardWithData().get(), "prop-1001");
        renameRoom("room-1001-kitchen", "Galley Kitchen");
        // A 406 answer is what the status dialog below reports as "Upgrade needed."
        server.failNext("PUT", "/api/property-rooms/", 1, 406);
        runRequestedSync();

        summary.findViewById(R.id.update_inspection_button).performClick();
        InspectionDetailsActivity details = AppTest.<InspectionDetailsActivity>startNext(summary).get();
        // The sync-status menu item lives on the details screen, which is reached through the
        // summary's update button.
        shadowOf(details).clickMenuItem(R.id.action_show_sync_status);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The check uses startsWith because the dialog text goes on after the row count.
        assertTrue(message.getText().toString(), message.getText().toString()
                .startsWith("Inspection Status: Upgrade needed.\n\nInspection sync row count: 1\n"));
    }

    /**
     * Waits until the open-inspections adapter has rows. It then clicks each row whose cursor "id"
     * column equals the property id, and builds the activity that the click started.
     */
    private static InspectionSummaryActivity openSummary(InspectionListsActivity dashboard, String propertyId)
            throws Exception {
        ListView list = dashboard.findViewById(R.id.open_inspections_list_view);
        waitFor("the open inspections", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(position);
            if (propertyId.equals(row.getString(row.getColumnIndex("id")))) {
                list.performItemClick(null, position, 0);
            }
        }
        return AppTest.<InspectionSummaryActivity>startNext(dashboard).get();
    }

    private static void renameRoom(String roomId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        ResourceManager.getInstance().update("property_rooms", roomId, values);
    }

    private static String syncState(String propertyId) {
        // Returns the column through AppTest's string helper, so callers compare it against
        // strings such as "0" or "3".
        return string("SELECT _sync_state FROM properties WHERE id = ?", propertyId);
    }

    private void assertLastErrorLog(String title) {
        List<JSONObject> logs = server.errorLogs();
        // Only the newest log entry is checked. An empty log list fails with the title as the
        // message.
        assertTrue(title, !logs.isEmpty() && logs.get(logs.size() - 1).optString("details").startsWith(title));
    }

    /** The retry that the sync scheduled to run five minutes later. */
    @SuppressWarnings("unchecked")
    private static TimerTask shortCycleTask(String propertyId) throws Exception {
        // The map is static and keyed by property id, with null for the metadata retry. A missing
        // entry fails the test here rather than with a NullPointerException later.
        Field tasks = SyncRowProcessor.class.getDeclaredField("mShortCycleRetryTimerTasks");
        tasks.setAccessible(true);
        TimerTask task = ((Map<String, TimerTask>) tasks.get(null)).get(propertyId);
        assertNotNull("no retry scheduled", task);
        return task;
    }
}
