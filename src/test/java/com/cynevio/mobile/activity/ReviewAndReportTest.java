/*
 * Tests the work done on an opened inspection. This covers paging the review through concerns and
 * their media, the completeness screen, and the report preview with its PDF download, plus the
 * WebView tester from the dashboard. The helpers reach the summary and the details screen through
 * the dashboard on the server's data. Some tests add rows straight into the database first, so the
 * screens load them. Report checks also fetch the test server's pages over HTTP and parse the PDF
 * with PDFBox.
 */
package com.cynevio.mobile.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.ReviewProblemsCursorLoader;
import com.cynevio.mobile.misc.PreferencesHelper;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs on an opened inspection: review, completeness, report preview and download; the WebView tester. */
public class ReviewAndReportTest extends AppTest {

    /**
     * The inspection's address, as both the report and the preview's title show it.
     */
    private static final String ADDRESS = "1600 Maple Ave, Springfield, IL 62704";

    @Test
    public void reviewPagesThroughConcernsInTheChosenOrderAndOpensTheirMedia() throws Exception {
        InspectionDetailsActivity details = openInspection();
        // The media rows must exist before the review opens, so its loader picks them up.
        addConcernMedia("clip.mp4", "video/mp4", null);
        addConcernMedia("photo.jpg", "image/jpeg", "Left of the vanity");
        shadowOf(details).clickMenuItem(R.id.action_inspection_review);
        InspectionReviewActivity review = AppTest.<InspectionReviewActivity>startNext(details).get();
        // The default order opens on the bathroom outlets concern, the one the two media were
        // added to.
        waitFor("the first concern", () -> "Electrical / Outlets and Switches / 1st Bathroom".equals(title(review)));
        View page = page(review);
        ViewGroup gallery = page.findViewById(R.id.mini_gallery_container);
        // The gallery holds both added media.
        waitFor("the concern and its media", () -> gallery.getChildCount() == 2
                && "Outlets near water lack GFCI protection".equals(text(page, R.id.text_concern)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The main photo starts on the JPEG; the viewer opens in read-only mode, so the annotate
        // button is hidden.
        page.findViewById(R.id.photo).performClick();
        Intent viewer = shadowOf(review).peekNextStartedActivity();
        assertEquals("photo.jpg", viewer.getStringExtra("extra_image_filename"));
        assertTrue(viewer.getBooleanExtra("extra_read_only_mode", false));
        ImageViewerActivity image = AppTest.<ImageViewerActivity>startNext(review).get();
        // The caption is looked up from the decor view.
        assertEquals("Left of the vanity", text(image.getWindow().getDecorView(), R.id.caption_textview));
        assertEquals(View.INVISIBLE, image.findViewById(R.id.annotate_button).getVisibility());

        // The video is the gallery's second entry; selecting it shows the play indicator.
        gallery.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_indicator).getVisibility());
        page.findViewById(R.id.photo).performClick();
        // Opening the video passes its media row id, "pim-" plus the filename, as addConcernMedia
        // built it.
        assertEquals("pim-clip.mp4", shadowOf(review).peekNextStartedActivity().getStringExtra("extra_property_item_media"));
        assertTrue(!AppTest.<MediaViewerActivity>startNext(review).get().isFinishing());

        page.findViewById(R.id.btn_next_concern).performClick();
        assertEquals("Interior / Walls / Master Bedroom", title(review));
        // Paging shows another fragment, so the page view is fetched again.
        page(review).findViewById(R.id.btn_prev_concern).performClick();
        assertEquals("Electrical / Outlets and Switches / 1st Bathroom", title(review));

        // The chosen order is saved in preferences, and the pager goes back to its first page with
        // the concerns reordered.
        shadowOf(review).clickMenuItem(R.id.preferred_systems_order);
        assertEquals(ReviewProblemsCursorLoader.Order.PREFERRED_SYSTEMS, new PreferencesHelper().getReviewConcernsOrder());
        waitFor("the concerns by room type", () -> "Interior / Walls / Master Bedroom".equals(title(review))
                && ((ViewPager) review.findViewById(R.id.pager)).getCurrentItem() == 0);
        shadowOf(review).clickMenuItem(R.id.alphabetical_order);
        waitFor("the concerns by name", () -> "Electrical / Outlets and Switches / 1st Bathroom".equals(title(review)));
    }

    @Test
    public void completenessListsRoomsSystemsAndIncompleteItemsByTheRule() throws Exception {
        InspectionDetailsActivity details = openInspection();
        // Not tested with a limitation is complete, without one it is not; not applicable is complete.
        setRoomItemStatus("pi-1001-bedroom-smoke-in-room-1001-master-bedroom", 15);
        CyneVioApplication.getDatabase().execSQL("INSERT INTO property_item_limitations(id, limitation, property_item) "
                + "VALUES (?, ?, ?)", new Object[] {"pil-smoke", "lim-system-electrical-concealed", "pi-1001-bedroom-smoke"});
        // The range is Not Tested with no limitation, so it is incomplete; the sink is N/A, which
        // is complete.
        setRoomItemStatus("pi-1001-kitchen-range-in-room-1001-kitchen", 15);
        setRoomItemStatus("pi-1001-kitchen-sink-in-room-1001-kitchen", 10);
        // Without its siding the exterior starts with Structure, the system the basement ends with.
        CyneVioApplication.getDatabase().execSQL("DELETE FROM property_room_items WHERE id = ?",
                new Object[] {"pi-1001-siding-in-room-1001-exterior"});

        shadowOf(details).clickMenuItem(R.id.action_show_completeness);
        ActivityController<InspectionCompletenessActivity> screen = AppTest.startNext(details);
        InspectionCompletenessActivity completeness = screen.get();
        ViewGroup layout = completeness.findViewById(R.id.layout);
        waitFor("the rooms", () -> layout.getChildCount() > 0);
        List<String> shown = new ArrayList<>();
        // Each child is a room, a system or an item row. Rooms and systems get " +" for a
        // checkmark icon and " !" otherwise; items get no mark.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View entry = layout.getChildAt(i);
            boolean room = entry.findViewById(R.id.room_name) != null;
            // Tries the room name, then the system name, and otherwise reads the item name.
            TextView name = entry.findViewById(room ? R.id.room_name : entry.findViewById(R.id.system_name) != null
                    ? R.id.system_name : R.id.item_name);
            // Item rows have no status view, so status stays null and no mark is added.
            ImageView status = entry.findViewById(room ? R.id.room_status : R.id.system_status);
            shown.add(name.getText() + (status == null ? ""
                    : shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.icon_detail_checkmark ? " +" : " !"));
        }
        // For example, the kitchen reads "Kitchen !" with "Appliances !" over its only incomplete
        // item, "Range/Oven", while its plumbing, holding the N/A sink, reads "Plumbing +".
        assertEquals(Arrays.asList("Master Bedroom +", "Electrical +", "Interior +",
                "1st Bathroom !", "Electrical !", "Outlets and Switches", "Plumbing +",
                "Basement !", "Electrical +", "Plumbing !", "Water Heater", "Structure !", "Foundation",
                "Exterior Ground View !", "Structure !", "Foundation",
                "Kitchen !", "Appliances !", "Range/Oven", "Electrical +", "Plumbing +"), shown);

        // Back on the screen, the loader's rows are delivered again and replace the ones shown.
        screen.pause().stop().restart().start().resume();
        settle(300);
        // The same count shows the rows were replaced rather than added to.
        assertEquals(shown.size(), layout.getChildCount());
    }

    @Test
    public void previewShowsTheReportOnlineAndDownloadsItWithTheStoragePermission() throws Exception {
        InspectionSummaryActivity summary = openSummary();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the preview shows a message dialog and starts no activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        summary.findViewById(R.id.preview_report_button).performClick();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.message_report_preview_no_data_connection),
                text(offline.getWindow().getDecorView(), android.R.id.message));
        assertNull(shadowOf(summary).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        summary.findViewById(R.id.preview_report_button).performClick();
        PreviewReportActivity preview = AppTest.<PreviewReportActivity>startNext(summary).get();
        WebView web = preview.findViewById(R.id.webView);
        String url = server.baseUrl() + "/report/show/prop-1001";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        // The WebView sends Basic authorization built from the signed-in email and password.
        assertEquals("Basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)),
                headers.get("Authorization"));
        // The same page is fetched with the same headers, to check its content and find its PDF
        // link.
        HttpURLConnection report = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(report::setRequestProperty);
        assertEquals(200, report.getResponseCode());
        String page;
        try (InputStream in = report.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains(ADDRESS));
        Matcher link = Pattern.compile("href=\"([^\"]*htm2pdf[^\"]*)\"").matcher(page);
        assertTrue(link.find());
        // The href is HTML-escaped and may be relative, so "&amp;" is unescaped and the link is
        // resolved against the page's URL.
        String pdf = new URL(new URL(url), link.group(1).replace("&amp;", "&")).toString();
        waitFor("the address", () -> ADDRESS.equals(String.valueOf(preview.getSupportActionBar().getTitle())));

        // At full progress the WebView is made visible.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());

        // The page's download link, which the WebView hands to the download listener as a PDF.
        ShadowToast.reset();
        // Following the PDF link shows the toast.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pdf);
        assertEquals("PDF will start downloading shortly.", ShadowToast.getTextOfLatestToast());
        // Refused once before, the permission is first explained, then asked for and granted.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Since the permission was refused before, the rationale dialog comes first and no request
        // is made yet.
        shadowOf(web).getDownloadListener().onDownloadStart(pdf, "", "attachment", "application/pdf", 0);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(preview).getLastRequestedPermission());
        // button1 is the dialog's positive button; idling runs the request it posts.
        rationale.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(preview).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(preview.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the grant delivered, exactly one download is queued, for the PDF link, named after
        // the address.
        preview.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(pdf, shadowOf(request).getUri().toString());
        assertEquals("CyneVio Inspection Report - " + ADDRESS + ".pdf", shadowOf(request).getDestination().getLastPathSegment());
        // The download manager's plain GET gets the report as a PDF.
        HttpURLConnection download = (HttpURLConnection) new URL(pdf).openConnection();
        assertEquals("application/pdf", download.getContentType());
        try (InputStream in = download.getInputStream(); PDDocument document = Loader.loadPDF(in.readAllBytes())) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text, text.contains("Inspection Report") && text.contains(ADDRESS));
        }
    }

    @Test
    public void webViewTesterFromTheDashboardLoadsTheTypedAddress() throws Exception {
        InspectionListsActivity dashboard = startDashboardWithData().get();
        shadowOf(dashboard).clickMenuItem(R.id.action_webview_test);
        WebViewTesterActivity tester = AppTest.<WebViewTesterActivity>startNext(dashboard).get();
        ((EditText) tester.findViewById(R.id.url)).setText(server.baseUrl().substring("http://".length()));
        tester.findViewById(R.id.go_button).performClick();
        WebView web = tester.findViewById(R.id.webview);
        assertEquals(server.baseUrl(), shadowOf(web).getLastLoadedUrl());
        assertEquals(server.baseUrl(), ((EditText) tester.findViewById(R.id.url)).getText().toString());
        // The go button is hidden while loading, then shown again and the progress bar hidden at
        // full progress.
        assertEquals(View.GONE, tester.findViewById(R.id.go_button).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, tester.findViewById(R.id.go_button).getVisibility());
        assertEquals(View.GONE, tester.findViewById(R.id.progress_bar).getVisibility());
    }

    /** Dashboard with the server's data, then a tap on the open inspection. */
    private InspectionSummaryActivity openSummary() throws Exception {
        InspectionListsActivity dashboard = startDashboardWithData().get();
        ListView open = dashboard.findViewById(R.id.open_inspections_list_view);
        waitFor("the open inspections", () -> open.getAdapter().getCount() > 0);
        // Clicks the first open row with no view.
        open.performItemClick(null, 0, 0);
        return AppTest.<InspectionSummaryActivity>startNext(dashboard).get();
    }

    private InspectionDetailsActivity openInspection() throws Exception {
        InspectionSummaryActivity summary = openSummary();
        // An open inspection goes to details without the confirmation that a posted one asks for.
        summary.findViewById(R.id.update_inspection_button).performClick();
        return AppTest.<InspectionDetailsActivity>startNext(summary).get();
    }

    /** A photo or video of the bathroom outlets' GFCI concern, as a capture stores it. */
    private void addConcernMedia(String filename, String mediaType, String caption) throws Exception {
        // Three bytes, so the file exists under the name the rows point to.
        Files.write(new File(context.getCacheDir(), filename).toPath(), new byte[] {1, 2, 3});
        // A property_item_media row on the bathroom outlets item, and a property_problem_media row
        // that links it to the concern. The ids are the filename with "pim-" and "ppm-" prefixes.
        CyneVioApplication.getDatabase().execSQL("INSERT INTO property_item_media(id, filename, media_type, property_item) "
                + "VALUES (?, ?, ?, ?)", new Object[] {"pim-" + filename, filename, mediaType, "pi-1001-bath-outlets"});
        CyneVioApplication.getDatabase().execSQL("INSERT INTO property_problem_media(id, property_problem, "
                + "property_item_media, caption) VALUES (?, ?, ?, ?)",
                new Object[] {"ppm-" + filename, "00000000-0000-4000-8000-100100000006", "pim-" + filename, caption});
    }

    private static void setRoomItemStatus(String propertyRoomItemId, int status) {
        // Writes the status straight into the table, without going through a screen.
        CyneVioApplication.getDatabase().execSQL("UPDATE property_room_items SET status = ? WHERE id = ?",
                new Object[] {status, propertyRoomItemId});
    }

    /** The view of the review page being shown. */
    private static View page(InspectionReviewActivity review) {
        ViewPager pager = review.findViewById(R.id.pager);
        // For the current position, instantiateItem hands back the pager's fragment, whose view is
        // the page.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static String title(InspectionReviewActivity review) {
        // valueOf turns a missing title into "null" rather than throwing.
        return String.valueOf(review.getSupportActionBar().getTitle());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
