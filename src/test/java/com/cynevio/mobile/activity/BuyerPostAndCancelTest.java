/*
 * Drives the inspection summary screen through three jobs: the buyer-information page, posting the
 * report and cancelling the inspection. The tests check what the screens show, the activity
 * results they return, the local database and the test server's copy. Each test starts the
 * dashboard with data, opens the single row of the open or scheduled list as a Summary, then
 * clicks buttons and confirms dialogs. The buyer page is a WebView, so the tests play the page's
 * part: they submit the buyer form over HTTP themselves and call its JavaScript bridge methods by
 * reflection. Summary records the stored status at each onInspectionCancelled call, which the
 * tests expect after a post as well as after a cancel.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the inspection summary with the buyer page: buyer information, post the report, cancel. */
public class BuyerPostAndCancelTest extends AppTest {

    /**
     * Property ids of the open and the scheduled inspection; openSummary expects each of those
     * lists to hold exactly one row.
     */
    private static final String OPEN = "prop-1001";
    private static final String SCHEDULED = "prop-1002";

    /**
     * Set at the start of each test; openSummary reads its lists and the activity it last started.
     */
    private InspectionListsActivity dashboard;

    /** The summary screen, noting the inspection status each time it is told the inspection is done. */
    public static class Summary extends InspectionSummaryActivity {
        /**
         * One entry per call, so a duplicate call shows up as a second entry and a missing call as
         * an empty list.
         */
        final List<String> statusWhenDone = new ArrayList<>();

        @Override
        public void onInspectionCancelled(String propertyId) {
            // Read before the super call, so the entry is the status as stored at the moment the
            // app reports the end, before anything the superclass does on that call; the cancel
            // test relies on this to prove the status was already written.
            statusWhenDone.add(string("SELECT inspection_status FROM properties WHERE id = ?", propertyId));
            super.onInspectionCancelled(propertyId);
        }
    }

    @Test
    public void buyerInformationPageClosesOnlyOnceABuyerIsSaved() throws Exception {
        dashboard = startDashboardWithData().get();
        InspectionSummaryActivity summary = openSummary(R.id.open_inspections_list_view);
        summary.findViewById(R.id.buyer_info_button).performClick();
        BuyerInformationActivity buyer = AppTest.<BuyerInformationActivity>startNext(summary).get();
        WebView page = buyer.findViewById(R.id.webView);
        // The page URL is the server base plus the property id with a trailing slash, and the load
        // carries HTTP Basic credentials built as basicToken builds them.
        assertEquals(server.baseUrl() + "/buyer-info/?property=" + OPEN + "/", shadowOf(page).getLastLoadedUrl());
        assertEquals("Basic " + basicToken(), shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));

        // Pressing OK before any buyer is saved must bring up the absent-buyer notice and leave
        // the page open.
        callPage(buyer, "okButtonClicked");
        waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null && buyer.getString(
                R.string.buyer_absent_info).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(buyer.isFinishing());

        // Once the form is saved on the server, the same OK finishes with RESULT_OK; the flag is
        // read with a default of true, so false proves the page opened from the buyer button asks
        // for no post.
        saveBuyerAsThePageWould(OPEN);
        callPage(buyer, "okButtonClicked");
        waitFor("the page closed", buyer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(buyer).getResultCode());
        assertFalse(shadowOf(buyer).getResultIntent().getBooleanExtra("extra_post_inspection_after_save", true));

        // Cancel finishes at once, with no wait needed, still with RESULT_OK and without the post
        // flag at all.
        summary.findViewById(R.id.buyer_info_button).performClick();
        BuyerInformationActivity again = AppTest.<BuyerInformationActivity>startNext(summary).get();
        callPage(again, "cancelButtonClicked");
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertFalse(shadowOf(again).getResultIntent().hasExtra("extra_post_inspection_after_save"));
    }

    @Test
    public void reportIsPostedAfterTheBuyerIsEntered() throws Exception {
        dashboard = startDashboardWithData().get();
        Summary summary = openSummary(R.id.open_inspections_list_view);
        // With no buyer saved yet, sharing and answering Yes makes the summary start the buyer
        // page for a result, flagged to post after the save.
        summary.findViewById(R.id.share_report_button).performClick();
        clickYes();
        ShadowActivity.IntentForResult request = startedForResult(summary, BuyerInformationActivity.class);
        assertTrue(request.intent.getBooleanExtra("extra_post_inspection_after_save", false));
        // The requested activity is only recorded, so the test builds it from the same intent and
        // hands its result back to the summary by hand.
        BuyerInformationActivity buyer = Robolectric.buildActivity(BuyerInformationActivity.class, request.intent)
                .setup().get();

        saveBuyerAsThePageWould(OPEN);
        callPage(buyer, "okButtonClicked");
        waitFor("the page closed", buyer::isFinishing);
        shadowOf(summary).receiveResult(request.intent, shadowOf(buyer).getResultCode(),
                shadowOf(buyer).getResultIntent());

        // One call, and the status read inside it is already 30, with the server's copy matching:
        // the post is stored before the summary is told.
        waitFor("the summary told", () -> !summary.statusWhenDone.isEmpty());
        assertEquals(List.of("30"), summary.statusWhenDone);
        assertEquals(30, server.resource("properties", OPEN).getInt("inspectionStatus"));
    }

    @Test
    public void reportThatTheServerFailsToPostKeepsTheSummary() throws Exception {
        dashboard = startDashboardWithData().get();
        Summary summary = openSummary(R.id.open_inspections_list_view);
        // The buyer is saved first, so the share button goes on to the post without the buyer
        // page.
        saveBuyerAsThePageWould(OPEN);
        // The app posts without a body, which goes out as a GET, after a request that checks the host.
        server.failNext("GET", "/api/properties/" + OPEN + "/post-inspection", 2, 500);
        summary.findViewById(R.id.share_report_button).performClick();
        clickYes();
        // Either outcome ends the wait, so a callback that should not come fails the next
        // assertion instead of timing out.
        waitFor("the end of the post", () -> ShadowToast.getTextOfLatestToast() != null || !summary.statusWhenDone.isEmpty());
        assertEquals("not told done", List.of(), summary.statusWhenDone);
        // The stored status stays 20 and a server-error toast is shown.
        assertEquals("20", string("SELECT inspection_status FROM properties WHERE id = ?", OPEN));
        assertEquals(summary.getString(R.string.message_server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledInspectionLeavesTheSummaryOnceCancelled() throws Exception {
        dashboard = startDashboardWithData().get();
        Summary summary = openSummary(R.id.scheduled_inspections_list_view);
        summary.findViewById(R.id.cancel_inspection_button).performClick();
        waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null && summary.getString(
                R.string.cancel_inspection_confirmation).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the summary told", () -> !summary.statusWhenDone.isEmpty());
        // The settle gives any later, duplicate call time to arrive before the list is checked for
        // exactly one entry.
        settle(200);
        assertEquals("told once, after the status is written", List.of("40"), summary.statusWhenDone);
        // Exactly one sync row queues status 40 for the scheduled inspection.
        assertEquals(1, count("inspection_sync", "property_id = ? AND table_name = 'properties_inspection_status'"
                + " AND resource_id_2 = '40'", SCHEDULED));
    }

    /** Clicks the dashboard row of the list given and starts the summary it opens, as a {@link Summary}. */
    private Summary openSummary(int listId) {
        ListView list = dashboard.findViewById(listId);
        // Waits for exactly one row; the click passes that row's view, position and id as a user's
        // tap would.
        waitFor("the row", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // The dashboard's start is only recorded, so the summary is built from that intent; the
        // idle runs the work its setup posted.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(InspectionSummaryActivity.class.getName(), next.getComponent().getClassName());
        Summary summary = Robolectric.buildActivity(Summary.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return summary;
    }

    private static void clickYes() {
        // Presses the positive button of the newest alert dialog and runs the main looper's queued
        // work, so whatever the click posts has happened on return.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String basicToken() {
        // Base64 of EMAIL:PASSWORD in UTF-8, the credentials part of an HTTP Basic Authorization
        // header.
        return Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
    }

    /** Calls a method of the page's JavaScript interface "HHZApp", as the buyer page's buttons do. */
    private static void callPage(BuyerInformationActivity buyer, String method) throws Exception {
        // getMethod finds only public methods without parameters; setAccessible lets the call go
        // through even when the bridge's class itself is not public.
        Object bridge = shadowOf((WebView) buyer.findViewById(R.id.webView)).getJavascriptInterface("HHZApp");
        java.lang.reflect.Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    /** Submits the buyer form of the server's page, as the WebView would. */
    private void saveBuyerAsThePageWould(String propertyId) throws Exception {
        // Posts to the same URL the page loads, with the same Basic credentials; setDoOutput makes
        // it a request with a body.
        HttpURLConnection post = (HttpURLConnection) new URL(
                server.baseUrl() + "/buyer-info/?property=" + propertyId + "/").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Basic " + basicToken());
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write("firstName=Sam&lastName=Buyer&email=sam%40example.com".getBytes(StandardCharsets.UTF_8));
        }
        // Fails the test if the server does not accept the form.
        assertEquals(200, post.getResponseCode());
    }
}
