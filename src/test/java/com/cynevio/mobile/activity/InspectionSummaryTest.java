/*
 * Drives the inspection summary screen end to end under Robolectric. Each test starts the
 * dashboard on the server's data, opens a summary from a dashboard list or from the
 * past-inspections list, then checks the views and the database rows the screen writes.
 * openSummary keeps the summary's ActivityController in a field, so the time-change test can later
 * pause and resume that same activity and see it reload. The re-inspection test also binds a real
 * InspectionService to the application before it starts the work.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.InspectionService;
import com.cynevio.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the inspection summary: open an inspection, re-inspect a posted one, change the time. */
public class InspectionSummaryTest extends AppTest {

    /**
     * Properties in the server data; openSummary waits for exactly one row in each dashboard list,
     * so the open and the scheduled lists must each show one of these.
     */
    private static final String OPEN = "prop-1001";
    private static final String SCHEDULED = "prop-1002";

    /** A 1x1 PNG photo. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * Assigned at the start of every test, before openSummary reads it to find the list views.
     */
    private InspectionListsActivity dashboard;
    /**
     * Controller of the last summary started by openSummary, kept so a test can drive that
     * activity's lifecycle afterwards.
     */
    private ActivityController<InspectionSummaryActivity> summaryController;

    @Test
    public void rowOpensTheSummaryWithAddressTimeAndCover() throws Exception {
        dashboard = startDashboardWithData().get();
        // The image row stores only the bare filename, and the cover check below expects the
        // bitmap to come from this path in the cache dir. So the file must exist there under that
        // name, and on_cover = 1 is what marks the row as the cover.
        File photo = new File(context.getCacheDir(), "cover.png");
        Files.write(photo.toPath(), Base64.getDecoder().decode(PNG));
        CyneVioApplication.getDatabase().execSQL("INSERT INTO property_images(id, property, on_cover, filename, type, name)"
                + " VALUES (?, ?, 1, ?, 'image/png', 'cover')", new Object[] {"img-1", OPEN, photo.getName()});

        // Opening the summary also makes the clicked row's property the application's current one.
        InspectionSummaryActivity summary = openSummary(R.id.open_inspections_list_view);
        assertEquals(OPEN, CyneVioApplication.getCurrentPropertyId());
        assertEquals("1600 Maple Ave", text(summary, R.id.inspection_address_line1));
        assertEquals("Springfield, IL 62704", text(summary, R.id.inspection_address_line2));
        // The expected text formats the stored UTC instant with a medium date and a short time in
        // the default locale and time zone, so the screen has to format it the same way.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date.from(Instant.parse("2025-05-01T15:00:00.000Z"))), text(summary, R.id.inspection_time));
        ImageView cover = summary.findViewById(R.id.inspection_cover_image);
        // The image loads asynchronously, so this polls until the drawable is a bitmap whose
        // shadow records this very file as its source path.
        waitFor("the cover photo", () -> cover.getDrawable() instanceof BitmapDrawable && photo.getPath().equals(
                shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromPath()));
    }

    @Test
    public void postedInspectionIsReinspectedFromPastInspections() throws Exception {
        dashboard = startDashboardWithData().get();
        // When the app binds to InspectionService, it receives this created instance's binder.
        InspectionService service = Robolectric.buildService(InspectionService.class).create().get();
        shadowOf(dashboard.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, InspectionService.class), service.onBind(null));
        dashboard.findViewById(R.id.past_inspections_button).performClick();
        PastInspectionsListActivity past = AppTest.<PastInspectionsListActivity>startNext(dashboard).get();
        ListView list = past.findViewById(android.R.id.list);
        // The past list fills asynchronously and must hold one posted inspection.
        waitFor("the posted inspections", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        InspectionSummaryActivity summary = AppTest.<InspectionSummaryActivity>startNext(past).get();
        assertEquals("8 Birch Court", text(summary, R.id.inspection_address_line1));
        // A posted inspection can't be cancelled, so its summary hides the cancel button.
        assertEquals(View.GONE, summary.findViewById(R.id.cancel_inspection_button).getVisibility());
        summary.findViewById(R.id.update_inspection_button).performClick();
        // Re-inspecting asks for confirmation first, and clickYes accepts it.
        clickYes();
        // The details screen starts only after the re-inspection work is done, hence the poll
        // before startNext.
        waitFor("the details screen", () -> shadowOf(summary).peekNextStartedActivity() != null);
        InspectionDetailsActivity details = AppTest.<InspectionDetailsActivity>startNext(summary).get();
        // The posted property's status is now 30, and its rooms and prototype rooms exist before
        // the details screen lists them.
        assertEquals("30", string("SELECT inspection_status FROM properties WHERE id = ?", "prop-0999"));
        assertTrue(count("property_rooms", "property = ?", "prop-0999") > 0);
        assertTrue(count("properties_prototype_rooms", "property = ?", "prop-0999") > 0);
        ViewGroup rooms = details.findViewById(R.id.rooms);
        waitFor("the rooms", () -> rooms.getChildCount() > 0);
    }

    @Test
    public void inspectionTimeIsChanged() throws Exception {
        dashboard = startDashboardWithData().get();
        InspectionSummaryActivity summary = openSummary(R.id.scheduled_inspections_list_view);
        summary.findViewById(R.id.change_date_button).performClick();
        ChangeInspectionTimeActivity change = AppTest.<ChangeInspectionTimeActivity>startNext(summary).get();
        // The change screen fills the date field from the stored time asynchronously.
        waitFor("the stored time", () -> text(change, R.id.inspection_date).length() > 0);

        change.findViewById(R.id.inspection_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 6 is July. The expected 14:00 below shows that the
        // time of day is kept from the stored value.
        picker.updateDate(2030, 6, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date-set callback and the field update posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        change.findViewById(R.id.save_button).performClick();
        // Saving writes and closes the screen at once, with no wait.
        assertTrue(change.isFinishing());

        // The time is stored without seconds or zone, and exactly one UPDATE row for the property
        // is queued for sync.
        assertEquals("2030-07-04T14:00", string("SELECT inspection_time FROM properties WHERE id = ?", SCHEDULED));
        assertEquals(1, count("inspection_sync", "property_id = ? AND table_name = 'properties' AND method = 'UPDATE'",
                SCHEDULED));
        // Pause and resume make the summary read the property again; only the date part of the
        // shown time is checked.
        summaryController.pause().resume();
        assertTrue(text(summary, R.id.inspection_time).startsWith("Jul 4, 2030"));
    }

    /** Clicks the dashboard row of the list given and starts the summary it opens. */
    private InspectionSummaryActivity openSummary(int listId) throws Exception {
        ListView list = dashboard.findViewById(listId);
        waitFor("the row", () -> list.getAdapter().getCount() == 1);
        // Passes the adapter's own item id as the click's id argument, which the dashboard may use
        // to pick the property.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // Turns the intent the dashboard started into a controller; idling lets the summary load
        // its data before it is returned.
        summaryController = AppTest.startNext(dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        return summaryController.get();
    }

    private static void clickYes() {
        // Accepts the most recently shown AlertDialog, then runs the main-thread work that its
        // positive button posts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
