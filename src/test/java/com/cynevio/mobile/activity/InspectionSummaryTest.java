package com.cynevio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the inspection summary: open, re-inspect, change the time, buyer information, post, cancel. */
@Config(shadows = InspectionSummaryTest.UpNavigation.class)
public class InspectionSummaryTest extends AppTest {

    /** Up navigation to the dashboard, which is below in the task: the system finishes the screen. */
    @Implements(Activity.class)
    public static class UpNavigation extends ShadowActivity {
        static int count;
        @RealObject private Activity activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            count++;
            activity.finish();
            return true;
        }
    }

    private static final String OPEN = "prop-1001";
    private static final String SCHEDULED = "prop-1002";

    private InspectionListsActivity dashboard;
    private ActivityController<InspectionSummaryActivity> summaryController;

    @Test
    public void rowOpensTheSummaryWithAddressTimeAndCover() throws Exception {
        dashboard = startDashboardWithData().get();
        File photo = new File(context.getCacheDir(), "cover.png");
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        CyneVioApplication.getDatabase().execSQL("INSERT INTO property_images(id, property, on_cover, filename, type, name)"
                + " VALUES (?, ?, 1, ?, 'image/png', 'cover')", new Object[] {"img-1", OPEN, photo.getName()});

        InspectionSummaryActivity summary = openSummary(R.id.open_inspections_list_view);
        assertEquals(OPEN, CyneVioApplication.getCurrentPropertyId());
        assertEquals("1600 Maple Ave", text(summary, R.id.inspection_address_line1));
        assertEquals("Springfield, IL 62704", text(summary, R.id.inspection_address_line2));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date.from(Instant.parse("2025-05-01T15:00:00.000Z"))), text(summary, R.id.inspection_time));
        ImageView cover = summary.findViewById(R.id.inspection_cover_image);
        waitFor("the cover photo", () -> cover.getDrawable() instanceof BitmapDrawable);
        assertEquals(photo.getPath(), shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromPath());
    }

    @Test
    public void postedInspectionIsReinspectedFromPastInspections() throws Exception {
        dashboard = startDashboardWithData().get();
        InspectionService service = Robolectric.buildService(InspectionService.class).create().get();
        shadowOf(dashboard.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, InspectionService.class), service.onBind(null));
        dashboard.findViewById(R.id.past_inspections_button).performClick();
        PastInspectionsListActivity past = AppTest.<PastInspectionsListActivity>startNext(dashboard).get();
        ListView list = past.findViewById(android.R.id.list);
        waitFor("the posted inspections", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        InspectionSummaryActivity summary = AppTest.<InspectionSummaryActivity>startNext(past).get();
        assertEquals("8 Birch Court", text(summary, R.id.inspection_address_line1));
        assertEquals(View.GONE, summary.findViewById(R.id.cancel_inspection_button).getVisibility());
        summary.findViewById(R.id.update_inspection_button).performClick();
        clickYes();
        waitFor("the details screen", () -> shadowOf(summary).peekNextStartedActivity() != null);
        InspectionDetailsActivity details = AppTest.<InspectionDetailsActivity>startNext(summary).get();
        assertEquals("30", string("SELECT inspection_status FROM properties WHERE id = ?", "prop-0999"));
        assertTrue(count("property_rooms", "property = ?", "prop-0999") > 0);
        assertTrue(count("properties_prototype_rooms", "property = ?", "prop-0999") > 0);
        assertNotNull(details.findViewById(R.id.rooms));
    }

    @Test
    public void inspectionTimeIsChanged() throws Exception {
        dashboard = startDashboardWithData().get();
        InspectionSummaryActivity summary = openSummary(R.id.scheduled_inspections_list_view);
        summary.findViewById(R.id.change_date_button).performClick();
        ChangeInspectionTimeActivity change = AppTest.<ChangeInspectionTimeActivity>startNext(summary).get();
        waitFor("the stored time", () -> text(change, R.id.inspection_date).length() > 0);

        change.findViewById(R.id.inspection_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 6, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        change.findViewById(R.id.save_button).performClick();
        assertTrue(change.isFinishing());

        assertEquals("2030-07-04T14:00", string("SELECT inspection_time FROM properties WHERE id = ?", SCHEDULED));
        assertEquals(1, count("inspection_sync", "property_id = ? AND table_name = 'properties' AND method = 'UPDATE'",
                SCHEDULED));
        summaryController.pause().resume();
        assertTrue(text(summary, R.id.inspection_time).startsWith("Jul 4, 2030"));
    }

    @Test
    public void buyerInformationPageClosesOnlyOnceABuyerIsSaved() throws Exception {
        dashboard = startDashboardWithData().get();
        InspectionSummaryActivity summary = openSummary(R.id.open_inspections_list_view);
        summary.findViewById(R.id.buyer_info_button).performClick();
        BuyerInformationActivity buyer = AppTest.<BuyerInformationActivity>startNext(summary).get();
        WebView page = buyer.findViewById(R.id.webView);
        assertEquals(server.baseUrl() + "/buyer-info/?property=" + OPEN + "/", shadowOf(page).getLastLoadedUrl());
        assertEquals("Basic " + basicToken(), shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));

        callPage(buyer, "okButtonClicked");
        waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null && buyer.getString(
                R.string.buyer_absent_info).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(buyer.isFinishing());

        saveBuyerAsThePageWould(OPEN);
        callPage(buyer, "okButtonClicked");
        waitFor("the page closed", buyer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(buyer).getResultCode());
        assertFalse(shadowOf(buyer).getResultIntent().getBooleanExtra("extra_post_inspection_after_save", true));
    }

    @Test
    public void reportIsPostedAfterTheBuyerIsEntered() throws Exception {
        dashboard = startDashboardWithData().get();
        InspectionSummaryActivity summary = openSummary(R.id.open_inspections_list_view);
        summary.findViewById(R.id.share_report_button).performClick();
        clickYes();
        ShadowActivity.IntentForResult request = startedForResult(summary, BuyerInformationActivity.class);
        assertTrue(request.intent.getBooleanExtra("extra_post_inspection_after_save", false));
        BuyerInformationActivity buyer = Robolectric.buildActivity(BuyerInformationActivity.class, request.intent)
                .setup().get();

        saveBuyerAsThePageWould(OPEN);
        callPage(buyer, "okButtonClicked");
        waitFor("the page closed", buyer::isFinishing);
        shadowOf(summary).receiveResult(request.intent, shadowOf(buyer).getResultCode(),
                shadowOf(buyer).getResultIntent());

        waitFor("the summary closed", summary::isFinishing);
        assertEquals("30", string("SELECT inspection_status FROM properties WHERE id = ?", OPEN));
        assertEquals(30, server.resource("properties", OPEN).getInt("inspectionStatus"));
    }

    @Test
    public void cancelledInspectionLeavesTheSummaryOnceCancelled() throws Exception {
        dashboard = startDashboardWithData().get();
        InspectionSummaryActivity summary = openSummary(R.id.scheduled_inspections_list_view);
        UpNavigation.count = 0;
        summary.findViewById(R.id.cancel_inspection_button).performClick();
        waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null && summary.getString(
                R.string.cancel_inspection_confirmation).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        String[] statusWhenLeft = new String[1];
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the summary closed", () -> {
            if (summary.isFinishing() && statusWhenLeft[0] == null) {
                statusWhenLeft[0] = string("SELECT inspection_status FROM properties WHERE id = ?", SCHEDULED);
            }
            return statusWhenLeft[0] != null;
        });
        assertEquals("40", statusWhenLeft[0]);
        settle(200);
        assertEquals(1, UpNavigation.count);
        assertEquals(1, count("inspection_sync", "property_id = ? AND table_name = 'properties_inspection_status'"
                + " AND resource_id_2 = '40'", SCHEDULED));
    }

    /** Clicks the dashboard row of the list given and starts the summary it opens. */
    private InspectionSummaryActivity openSummary(int listId) throws Exception {
        ListView list = dashboard.findViewById(listId);
        waitFor("the row", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        summaryController = AppTest.startNext(dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        return summaryController.get();
    }

    /** The next activity started for a result of this class, skipping the ones started before. */
    private static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) {
        waitFor(type.getSimpleName(), () -> {
            ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
            if (next != null && !type.getName().equals(next.intent.getComponent().getClassName())) {
                shadowOf(from).getNextStartedActivityForResult();
                return false;
            }
            return next != null;
        });
        return shadowOf(from).getNextStartedActivityForResult();
    }

    private static void clickYes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String basicToken() {
        return Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
    }

    /** Calls a method of the page's JavaScript interface "HHZApp", as the buyer page's buttons do. */
    private static void callPage(BuyerInformationActivity buyer, String method) throws Exception {
        Object bridge = shadowOf((WebView) buyer.findViewById(R.id.webView)).getJavascriptInterface("HHZApp");
        java.lang.reflect.Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    /** Submits the buyer form of the server's page, as the WebView would. */
    private void saveBuyerAsThePageWould(String propertyId) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(
                server.baseUrl() + "/buyer-info/?property=" + propertyId + "/").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Basic " + basicToken());
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write("firstName=Sam&lastName=Buyer&email=sam%40example.com".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }
}
