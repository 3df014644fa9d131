/*
 * Tests the sync end to end against the test server. Local edits made through ResourceManager
 * queue rows in inspection_sync, and a requested sync sends them. The tests then compare what the
 * server stored with local data and expect the queue to be empty. For media, the tests write photo
 * bytes into the ImageUtils temp directory before inserting rows that name those files, and then
 * compare the uploaded bytes. One test wipes the local files and the property row to see the files
 * downloaded into the cache directory again. Other tests cover a wrong server path, an empty
 * photo, a 204 answer, a missing file, and changes pulled from the server with re-keyed ids.
 */
package com.cynevio.mobile;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.cynevio.mobile.activity.InspectionListsActivity;
import com.cynevio.mobile.activity.ItemDetailsActivity;
import com.cynevio.mobile.activity.RoomDetailsActivity;
import com.cynevio.mobile.activity.SettingsActivity;
import com.cynevio.mobile.activity.UploadErrorDialogActivity;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.net.APIHelper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {

    @Test
    public void renamedRoomReachesTheServerAndItsRowIsRemoved() throws Exception {
        InspectionListsActivity dashboard = startDashboardWithData().get();
        CyneVioApplication.setCurrentPropertyId("prop-1001");
        ContentValues values = new ContentValues();
        values.put("name", "Galley Kitchen");
        ResourceManager.getInstance().update("property_rooms", "room-1001-kitchen", values);
        // A single update queues exactly one row, tagged with the local table name.
        assertEquals(1, count("inspection_sync", "table_name = 'property_rooms'"));

        runRequestedSync();

        // Server collections use hyphenated names (property-rooms) where local tables use
        // underscores (property_rooms).
        assertEquals("Galley Kitchen", server.resource("property-rooms", "room-1001-kitchen").optString("name"));
        assertEquals(0, count("inspection_sync", null));

        // A server path typed without its scheme fails a sync; once it is corrected, the next sync runs.
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> settings = AppTest.startNext(dashboard);
        TextView path = settings.get().findViewById(R.id.settings_server_path);
        path.setText(server.baseUrl().substring("http://".length()));
        // Pausing the settings screen is what stores the typed path before the next sync. Resuming
        // keeps the same screen open for the correction below.
        settings.pause().resume();
        values.put("name", "Cellar");
        ResourceManager.getInstance().update("property_rooms", "room-1001-basement", values);
        runRequestedSync();
        // The corrected path is stored by the next pause, just before the second basement rename
        // is queued.
        path.setText(server.baseUrl());
        settings.pause();
        values.put("name", "Finished Basement");
        ResourceManager.getInstance().update("property_rooms", "room-1001-basement", values);
        // The guarded runner is used here so that a sync stuck after the earlier failure ends the
        // test instead of the suite. The server must end up holding the later name.
        runRequestedSyncUnlessItHangs();
        assertEquals("Finished Basement", server.resource("property-rooms", "room-1001-basement").optString("name"));
    }

    @Test
    public void mediaAreUploadedAndDownloadedAgainOnAFreshInstall() throws Exception {
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId("prop-1001");
        byte[] cover = capture("IMG_cover.jpg");
        byte[] room = capture("IMG_room.jpg");
        byte[] media = capture("IMG_item.jpg");
        ContentValues values = new ContentValues();
        values.put("property", "prop-1001");
        values.put("filename", "IMG_cover.jpg");
        values.put("name", "IMG_cover.jpg");
        values.put("type", "image/jpg");
        // Marks this image as the property's cover.
        values.put("on_cover", 1);
        String coverId = ResourceManager.getInstance().insert("property_images", values);
        values = new ContentValues();
        values.put("property_room", "room-1001-kitchen");
        values.put("filename", "IMG_room.jpg");
        values.put("name", "IMG_room.jpg");
        values.put("type", "image/jpeg");
        String roomImageId = ResourceManager.getInstance().insert("property_room_images", values);
        values = new ContentValues();
        values.put("property_item", "pi-1001-kitchen-sink");
        values.put("filename", "IMG_item.jpg");
        values.put("media_type", "image/jpeg");
        // Item media use media_type and no name, unlike the two image tables.
        String mediaId = ResourceManager.getInstance().insert("property_item_media", values);

        runRequestedSync();

        assertEquals(0, count("inspection_sync", null));
        assertArrayEquals(cover, server.file("property-images", coverId));
        assertArrayEquals(room, server.file("property-room-images", roomImageId));
        // Item media files are stored under the "blob" collection, while their metadata is a
        // property-item-media resource with camelCase fields.
        assertArrayEquals(media, server.file("blob", mediaId));
        assertEquals("pi-1001-kitchen-sink", server.resource("property-item-media", mediaId).optString("propertyItem"));

        // A fresh install: no files on the device and no local copy of the inspection.
        for (File dir : new File[] {context.getCacheDir(), ImageUtils.getImageTempFileDirectory()}) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
        // Only the properties row is removed. The room, item and media rows keep their ids and
        // filenames, which waitForCached reads.
        CyneVioApplication.getDatabase().delete("properties", "id = ?", new String[] {"prop-1001"});
        startDashboardWithData();
        // Together with the dashboard started above, these two detail screens are what fetch the
        // files back into the cache directory.
        Robolectric.buildActivity(RoomDetailsActivity.class, new Intent(context, RoomDetailsActivity.class)
                .putExtra("arg_property_id", "prop-1001").putExtra("arg_room_id", "room-1001-kitchen")).setup();
        Robolectric.buildActivity(ItemDetailsActivity.class, new Intent(context, ItemDetailsActivity.class)
                .putExtra("arg_property_item_id", "pi-1001-kitchen-sink")
                .putExtra("arg_property_room_id", "room-1001-kitchen")).setup();
        waitForCached(cover, "property_images", coverId);
        waitForCached(room, "property_room_images", roomImageId);
        waitForCached(media, "property_item_media", mediaId);
    }

    @Test
    public void emptyPhotoIsUploadedAndTheSyncEnds() throws Exception {
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId("prop-1001");
        // A zero-byte photo file, written where the upload expects to find it.
        Files.write(new File(ImageUtils.getImageTempFileDirectory(), "IMG_empty.jpg").toPath(), new byte[0]);
        ContentValues values = new ContentValues();
        values.put("property_room", "room-1001-kitchen");
        values.put("filename", "IMG_empty.jpg");
        values.put("name", "IMG_empty.jpg");
        values.put("type", "image/jpeg");
        String id = ResourceManager.getInstance().insert("property_room_images", values);

        // Runs on a guarded thread, so a sync that never finishes on a zero-length upload fails
        // the test.
        runRequestedSyncUnlessItHangs();

        // The server must hold an empty file for this id, not no file at all.
        assertArrayEquals(new byte[0], server.file("property-room-images", id));
        assertEquals(0, count("inspection_sync", null));
    }

    @Test
    public void mediaUploadAnsweredWithNoContentCountsAsUploaded() throws Exception {
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId("prop-1001");
        // Only the file needs to exist. Its bytes are not checked in this test.
        capture("IMG_item.jpg");
        ContentValues values = new ContentValues();
        values.put("property_item", "pi-1001-kitchen-sink");
        values.put("filename", "IMG_item.jpg");
        values.put("media_type", "image/jpeg");
        ResourceManager.getInstance().insert("property_item_media", values);
        // Status 204 is set up through failNext, yet the row must leave the queue as if the upload
        // had succeeded.
        server.failNext("PUT", "/blob/", 1, 204);

        runRequestedSync();

        assertEquals(0, count("inspection_sync", null));
    }

    /**
     * Runs the requested sync as runRequestedSync does, but on a thread of its own, so that a sync that never ends
     * fails the test instead of hanging the suite.
     */
    @SuppressWarnings("deprecation")
    private static void runRequestedSyncUnlessItHangs() throws InterruptedException {
        // Takes the intent of the sync service start that the earlier edits requested.
        Intent request = nextStartedService(CyneVioService.class);
        // The service is only created. Its onHandleIntent is called directly on the new thread.
        CyneVioService service = Robolectric.buildService(CyneVioService.class, request).create().get();
        Thread sync = new Thread(() -> service.onHandleIntent(request));
        sync.start();
        // Waits at most 20 000 ms, and returns earlier if the sync finishes.
        sync.join(20_000);
        if (sync.isAlive()) {
            // A stuck sync may answer no interrupt: it is stopped, unseen by the app's crash handler, so that it does
            // not run on through the later tests.
            sync.setUncaughtExceptionHandler((thread, stopped) -> { });
            sync.stop();
            fail("the sync never ended");
        }
    }

    /** Waits until the screens have downloaded the file of the row into the cache directory. */
    private void waitForCached(byte[] expected, String table, String id) {
        waitFor(table + " file", () -> {
            // A missing filename becomes the name "null" through String.valueOf. That file does
            // not exist, so the poll simply keeps waiting.
            String filename = string("SELECT filename FROM " + table + " WHERE id = ?", id);
            try {
                File file = new File(context.getCacheDir(), String.valueOf(filename));
                return file.exists() && Arrays.equals(expected, Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so the read error is wrapped.
                throw new UncheckedIOException(e);
            }
        });
    }

    @Test
    public void missingMediaFileIsReportedAndOpensTheItem() throws Exception {
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId("prop-1001");
        ContentValues values = new ContentValues();
        values.put("property_item", "pi-1001-kitchen-sink");
        // No file named IMG_gone.jpg is ever written, so the upload cannot find it.
        values.put("filename", "IMG_gone.jpg");
        values.put("media_type", "image/jpeg");
        ResourceManager.getInstance().insert("property_item_media", values);

        runRequestedSync();

        List<JSONObject> logs = server.errorLogs();
        assertTrue(logs.get(logs.size() - 1).optString("details").startsWith("Missing property-item-media file: "));
        // The error dialog is started on the application, so it is the next activity recorded
        // there.
        Intent dialogIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UploadErrorDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        UploadErrorDialogActivity dialog = Robolectric.buildActivity(UploadErrorDialogActivity.class, dialogIntent)
                .setup().get();
        dialog.findViewById(R.id.upload_error_open_button).performClick();

        // The open button starts the item screen for a result. The expected extras are the
        // kitchen-sink item and the kitchen room.
        Intent open = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(ItemDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("pi-1001-kitchen-sink", open.getStringExtra("arg_property_item_id"));
        assertEquals("room-1001-kitchen", open.getStringExtra("arg_property_room_id"));
        // Opened from the dialog while logged out, the item screen sends the user to log in first.
        APIHelper.getInstance().setAuthorizationToken(null);
        ActivityController<ItemDetailsActivity> item = Robolectric.buildActivity(ItemDetailsActivity.class, open);
        // The item screen must see the dialog as its caller for the log-in redirect below to
        // apply.
        shadowOf(item.get()).setCallingActivity(dialog.getComponentName());
        item.setup();
        assertEquals(InspectionListsActivity.class.getName(),
                shadowOf(item.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverChangesArePulledWithSideEffectsAndReKeyedIds() throws Exception {
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId("prop-1001");
        ContentValues values = new ContentValues();
        values.put("value", "100");
        // Changing one specification value queues one PUT for it.
        ResourceManager.getInstance().update("property_item_specifications", "pis-1001-panel-amps", values);

        runRequestedSync();

        // The server answered with the panel's default specification as a side effect.
        assertEquals("100", server.resource("property-item-specifications", "pis-1001-panel-amps").optString("value"));
        // The server's side effect, a second specification set to "true", must also reach the
        // local table.
        assertEquals("true", string("SELECT value FROM property_item_specifications"
                + " WHERE property_item = 'pi-1001-electrical-panel' AND specification = 'sp-panel-main-disconnect'"));

        // Another device renames the basement and adds the furnace, which is shared, while this one adds it too.
        server.recordChange("prop-1001", "Update", "property-room", "room-1001-basement",
                new JSONObject().put("name", "Finished Basement"));
        server.recordChange("prop-1001", "Create", "property-item", "pi-other-furnace", new JSONObject()
                .put("item", "it-furnace").put("name", "Furnace").put("status", 10).put("property", "prop-1001"));
        values = new ContentValues();
        values.put("item", "it-furnace");
        values.put("name", "Furnace");
        values.put("status", 10);
        values.put("property", "prop-1001");
        // The local insert gets its own id, unlike the furnace the server recorded as
        // pi-other-furnace.
        String furnace = ResourceManager.getInstance().insert("property_items", values);
        values = new ContentValues();
        values.put("property_room", "room-1001-basement");
        values.put("property_item", furnace);
        values.put("status", 10);
        // The room link points at the locally generated furnace id.
        ResourceManager.getInstance().insert("property_room_items", values);

        runRequestedSync();

        assertEquals("Finished Basement", string("SELECT name FROM property_rooms WHERE id = 'room-1001-basement'"));
        // group_concat must give exactly "pi-other-furnace". This shows the local furnace took the
        // server's id and no second furnace row is left.
        assertEquals("pi-other-furnace", string("SELECT group_concat(id) FROM property_items WHERE item = 'it-furnace'"));
        // The link row now points at the new id.
        assertEquals(1, count("property_room_items", "property_item = 'pi-other-furnace'"));
        assertEquals(0, count("inspection_sync", null));
        // The server holds one furnace and one link, so the local create did not add duplicates.
        assertEquals(1, server.resources("property-items").stream()
                .filter(item -> item.optString("item").equals("it-furnace")).count());
        assertEquals(1, server.resources("property-room-items").stream()
                .filter(link -> link.optString("propertyItem").equals("pi-other-furnace")).count());
    }

    /** Writes a new photo into the app's temp directory, as the camera screens leave it, and returns its bytes. */
    private static byte[] capture(String filename) throws IOException {
        // System.nanoTime makes each call's bytes different, so a file left from an earlier
        // capture cannot match.
        byte[] bytes = (filename + " " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(ImageUtils.getImageTempFileDirectory(), filename).toPath(), bytes);
        return bytes;
    }
}
