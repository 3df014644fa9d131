/*
 * Robolectric tests that drive the inspection dashboard against the shared test `server` and check
 * the local database, the list rows, dialogs, toasts and started activities. Each test first calls
 * startDashboard, which waits until the first download has finished and the server is quiet, so
 * table counts and list contents are stable before anything is clicked. The tests then trigger
 * menu items, buttons or logo taps, wait for the asynchronous result with waitFor, and assert on
 * it. The static helpers confirmUnsentChanges and offline are package-visible so that other tests
 * can reuse them.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.InspectionService;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.InspectionSyncTableHelper;
import com.cynevio.mobile.data.MetadataHelper;
import com.cynevio.mobile.net.APIHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {

    @Test
    public void firstDownloadFillsMetadataAndListsTheServersInspections() {
        InspectionListsActivity dashboard = startDashboard();

        for (String table : new String[] {"property_types", "room_types", "item_collections", "item_statuses", "items",
                "checklist_items", "significances", "specifications", "inspection_statuses"}) {
            // Table names use underscores and the server's resource paths use hyphens, so
            // "room_types" is compared with server.resources("room-types"). A null selection
            // counts every row of the table.
            assertEquals(table, server.resources(table.replace('_', '-')).size(), count(table, null));
        }
        // rows waits until each list shows exactly one row, so the open list and the scheduled
        // list each hold one inspection from the seeded server data.
        assertEquals(List.of("1600 Maple Ave"), rows(dashboard, R.id.open_inspections_list_view, 1));
        assertEquals(List.of("25 Oak Street"), rows(dashboard, R.id.scheduled_inspections_list_view, 1));
    }

    @Test
    public void menuRefreshesInspectionsFromTheChangesFeedAndMetadata() throws Exception {
        InspectionListsActivity dashboard = startDashboard();
        // prop-1002 already exists locally and only its inspectionTime changes. prop-1003 is a
        // Create carrying a full property, so it should appear as a new row.
        server.recordChange("prop-1002", "Update", "property", "prop-1002",
                new JSONObject().put("inspectionTime", "2030-07-01T09:00:00.000Z"));
        server.recordChange("prop-1003", "Create", "property", "prop-1003", new JSONObject()
                .put("address", new JSONObject().put("fullAddress", "3 Elm Road, Springfield, IL 62701")
                        .put("street", "3 Elm Road"))
                .put("type", "pt-single-family").put("inspectionTime", "2030-06-01T10:00:00.000Z")
                .put("inspectionStatus", 10).put("propertyRooms", new JSONArray()));

        shadowOf(dashboard).clickMenuItem(R.id.action_refresh_inspection_data);
        // Each property is fetched on its own thread, so both changes are waited for.
        waitFor("the new inspection and the changed time", () -> count("properties", "id = ?", "prop-1003") == 1
                && "2030-07-01T09:00:00.000Z".equals(string("SELECT inspection_time FROM properties WHERE id = ?", "prop-1002")));
        // The scheduled list grows from one row to two, and the newly created 3 Elm Road is listed
        // ahead of 25 Oak Street.
        assertEquals(List.of("3 Elm Road", "25 Oak Street"), rows(dashboard, R.id.scheduled_inspections_list_view, 2));

        // The room type is written straight to the server through APIHelper, so it can only reach
        // the local room_types table through the metadata refresh that follows.
        APIHelper.getInstance().doPut("room-types", "rt-sunroom", new JSONObject().put("name", "Sunroom"), null);
        shadowOf(dashboard).clickMenuItem(R.id.action_refresh_metadata);
        waitFor("the new room type", () -> count("room_types", "name = ?", "Sunroom") == 1);
    }

    @Test
    public void pastInspectionsListTheServersPostedInspectionsAndOpenTheSummary() throws Exception {
        InspectionListsActivity dashboard = startDashboard();
        // The bound InspectionService as the system would hand it to PastInspectionsFragment.
        InspectionService service = Robolectric.buildService(InspectionService.class).create().get();
        // Binding to InspectionService then returns this service's binder, so the past-inspections
        // screen gets a working service instance instead of none.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, InspectionService.class), service.onBind(null));

        dashboard.findViewById(R.id.past_inspections_button).performClick();
        PastInspectionsListActivity past = AppTest.<PastInspectionsListActivity>startNext(dashboard).get();
        ListView list = past.findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits for an adapter and exactly one child
        // row before it reads the first row.
        waitFor("the past inspections", () -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals("8 Birch Court", line1(list.getChildAt(0)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        InspectionSummaryActivity summary = AppTest.<InspectionSummaryActivity>startNext(past).get();
        assertEquals("8 Birch Court", text(summary, R.id.inspection_address_line1));
        assertEquals("Shelbyville, IL 62565", text(summary, R.id.inspection_address_line2));
    }

    @Test
    public void logoutAsksFirstWhenChangesAreUnsentThenClearsEverythingAndShowsLogin() throws Exception {
        InspectionListsActivity dashboard = startDashboard();
        // A pending sync row makes the logout path find unsent changes and show its confirmation.
        new InspectionSyncTableHelper().insert("UPDATE", "prop-1001", "properties", "prop-1001");

        shadowOf(dashboard).clickMenuItem(R.id.action_logout);
        // The GET count is taken before the negative button is pressed, so the next wait only
        // passes on a download started by that choice.
        int downloads = server.requestCount("GET", "/api/properties");
        confirmUnsentChanges(dashboard).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("a download instead", () -> server.requestCount("GET", "/api/properties") > downloads);
        // Waiting for a quiet server keeps the counts below from being read in the middle of the
        // download. The pending sync row survives and both properties stay.
        waitForQuietServer();
        assertEquals(1, count("inspection_sync", null));
        assertEquals(2, count("properties", null));

        shadowOf(dashboard).clickMenuItem(R.id.action_logout);
        // Confirming logs out despite the unsent changes. The assertions that follow expect the
        // token to be gone, the listed tables to be emptied, metadata to be marked for update and
        // the open list to be empty.
        confirmUnsentChanges(dashboard).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", () -> shadowOf(dashboard).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(APIHelper.getInstance().getAuthorizationToken());
        for (String table : new String[] {"inspection_sync", "properties", "property_rooms", "room_types", "items"}) {
            assertEquals(table, 0, count(table, null));
        }
        assertTrue(MetadataHelper.getInstance(context).updateNeeded());
        assertEquals(0, ((ListView) dashboard.findViewById(R.id.open_inspections_list_view)).getAdapter().getCount());
    }

    @Test
    public void settingsOpenOnlineAndABlankServerPathBringsBackTheDefault() throws Exception {
        InspectionListsActivity dashboard = startDashboard();
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> settings = AppTest.startNext(dashboard);
        // The server path field shows the server currently in use, which here is the test server.
        assertEquals(server.baseUrl(), text(settings.get(), R.id.settings_server_path));

        ((TextView) settings.get().findViewById(R.id.settings_server_path)).setText("");
        // Pausing the settings screen stores the blank path, and the helper then reports
        // PROD_SERVER_PATH.
        settings.pause();
        assertEquals(APIHelper.PROD_SERVER_PATH, APIHelper.getInstance().getServerPath());
    }

    @Test
    public void offlineSettingsPastInspectionsAndRefreshesOnlyTellWhy() throws Exception {
        InspectionListsActivity dashboard = startDashboard();
        // The GET count is taken before going offline, so the final assertion proves that none of
        // the offline actions reached the server.
        int requests = server.requestCount("GET", "/");
        offline();

        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        assertEquals(dashboard.getString(R.string.message_settings_no_data_connection), alertMessage());
        dashboard.findViewById(R.id.past_inspections_button).performClick();
        assertEquals(dashboard.getString(R.string.message_show_past_inspections_no_data_connection), alertMessage());
        for (int item : new int[] {R.id.action_refresh_inspection_data, R.id.action_refresh_metadata}) {
            // Resetting toasts lets each refresh item's message be checked on its own.
            ShadowToast.reset();
            shadowOf(dashboard).clickMenuItem(item);
            assertEquals(dashboard.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        }
        // Settling gives any background work time to run before the test checks that no activity
        // was started and no request was sent.
        settle(300);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals(requests, server.requestCount("GET", "/"));
    }

    @Test
    public void menuItemsAndLogoTapsTheDashboardHandlesItself() throws Exception {
        InspectionListsActivity dashboard = startDashboard();
        ShadowActivity shadow = shadowOf(dashboard);

        shadow.clickMenuItem(R.id.action_about);
        // The about dialog lists the version, the server base URL and the logged-in user's EMAIL,
        // one per line.
        assertTrue(alertMessage().contains("Version: 1.0\nServer: " + server.baseUrl() + "\nUser: " + EMAIL));

        shadow.clickMenuItem(R.id.action_knowledge_base);
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://"));

        shadow.clickMenuItem(R.id.action_webview_test);
        AppTest.<WebViewTesterActivity>startNext(dashboard);

        shadow.clickMenuItem(R.id.action_disable_coachmarks);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_coachmarks_disabled", false));

        // The email-log-files item stays hidden until file logging is on.
        assertFalse(shadow.getOptionsMenu().findItem(R.id.action_email_log_files).isVisible());
        View logo = dashboard.getSupportActionBar().getCustomView().findViewById(R.id.logo);
        // Seven logo taps switch file logging on. The second run of seven, below, switches it off
        // again.
        for (int i = 0; i < 7; i++) {
            logo.performClick();
        }
        assertEquals("File logging has been enabled.", ShadowToast.getTextOfLatestToast());
        assertTrue(CyneVioApplication.isFileLoggingEnabled());
        // The menu is rebuilt so that the item's visibility is evaluated again.
        dashboard.invalidateOptionsMenu();
        waitFor("the email log files item", () -> shadow.getOptionsMenu().findItem(R.id.action_email_log_files).isVisible());
        shadow.clickMenuItem(R.id.action_email_log_files);
        Intent chooser = shadow.getNextStartedActivity();
        // The chooser wraps the ACTION_SEND_MULTIPLE intent in its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        for (int i = 0; i < 7; i++) {
            logo.performClick();
        }
        assertFalse(CyneVioApplication.isFileLoggingEnabled());
    }

    /** The dashboard once its first download has ended. */
    private InspectionListsActivity startDashboard() {
        // Waiting for a quiet server means the first download has ended before a test starts.
        InspectionListsActivity dashboard = startDashboardWithData().get();
        waitForQuietServer();
        return dashboard;
    }

    /**
     * Waits until the latest alert dialog is showing with the pending-sync title, so an older or
     * hidden dialog is never returned.
     */
    static AlertDialog confirmUnsentChanges(Activity activity) {
        String title = activity.getString(R.string.logout_sync_rows_pending_title);
        waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clearing the active network info makes the application's ConnectivityManager report no data
     * connection.
     */
    static void offline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    /**
     * Reads the message text of the most recently shown dialog.
     */
    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String line1(View row) {
        return ((TextView) row.findViewById(R.id.inspection_item_line1)).getText().toString();
    }

    /** The first lines of the rows a list of the dashboard shows, once it shows that many. */
    private static List<String> rows(InspectionListsActivity dashboard, int listId, int count) {
        ListView list = dashboard.findViewById(listId);
        // Both the adapter count and the child count must reach `count`, because the adapter can
        // hold rows before they are laid out as child views.
        waitFor("the list rows", () -> list.getAdapter().getCount() == count && list.getChildCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(line1(list.getChildAt(i)));
        }
        return rows;
    }
}
