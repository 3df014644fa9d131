/*
 * Robolectric tests for media on a concern page: taking or importing photos, a refusal across
 * rooms, moving, removing, saving to the gallery and playing video. Each test opens a
 * ViewProblemActivity through the MediaScreens helpers. It presses page buttons and answers
 * permission, camera or gallery requests, then checks property_item_media, property_problem_media
 * and inspection_sync. A media row belongs to an item, and a concern refers to it only through a
 * separate link row. Removing media from a concern therefore deletes just the link.
 */
package com.cynevio.mobile.media;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.ChangeMediaLocationActivity;
import com.cynevio.mobile.activity.MediaViewerActivity;
import com.cynevio.mobile.activity.ViewProblemActivity;
import com.cynevio.mobile.fragment.ViewProblemFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConcernMediaTest extends MediaScreens {

    @Test
    public void cameraPhotoForAConcernAsksForStorageFirst() throws Exception {
        ViewProblemActivity activity = openWaterHeaterConcern();
        ViewProblemFragment page = page(activity, WH_TPR);
        page.getView().findViewById(R.id.btn_add_camera_photo).performClick();
        // Storage has not been granted yet, so pressing the camera button asks for permission
        // instead of showing the chooser.
        assertNull(shownDialog(AlertDialog.class));

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        grantStorage();
        // The shadow only records the request, so the test calls onRequestPermissionsResult itself
        // after granting storage.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the result is granted, the chooser appears. Its first item takes a camera photo,
        // and answerCamera returns the result.
        shadowOf(shownDialog(AlertDialog.class)).clickOnItem(0);
        answerCamera(activity);

        waitFor("the photo on the concern page", () -> thumbnails(page) == 1);
        // The link row points at the media row, which must belong to the water heater item and be
        // a JPEG.
        String media = string("SELECT property_item_media FROM property_problem_media WHERE property_problem = ?", WH_TPR);
        assertEquals("image/jpeg", string("SELECT media_type FROM property_item_media WHERE id = ? AND property_item = ?",
                media, WATER_HEATER));
        assertEquals(1, syncRows("property_item_media", "INSERT", media));
        // Both the media row and its link to the concern are queued as INSERTs.
        assertEquals(1, count("inspection_sync", "table_name = 'property_problem_media' AND method = 'INSERT'"));
    }

    @Test
    public void galleryImportOfSeveralPhotos() throws Exception {
        grantStorage();
        ViewProblemActivity activity = openWaterHeaterConcern();
        ViewProblemFragment page = page(activity, WH_TPR);
        // Option 1 of the chooser opens a gallery pick rather than the camera.
        addMedia(page, R.id.btn_add_camera_photo, 1);

        // answerPick returns the pick intent that was launched and answers it with two files.
        Intent pick = answerPick(activity, "a.jpg", "b.jpg");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        waitFor("both photos on the concern page", () -> thumbnails(page) == 2);
        assertEquals(2, count("property_problem_media", "property_problem = ?", WH_TPR));
        // Each picked file becomes its own item media row plus its own concern link, so two files
        // give two of each.
        assertEquals(2, count("property_item_media", "property_item = ? AND media_type = 'image/jpeg'", WATER_HEATER));
    }

    @Test
    public void photoForAConcernOfAnotherRoomIsRefused() {
        grantStorage();
        // The concern being opened belongs to the Basement foundation item, while the screen shows
        // the exterior room.
        ViewProblemActivity activity = openConcernPage("pi-1001-foundation", "room-1001-exterior",
                "Exterior Ground View", "00000000-0000-4000-8000-100100000003");
        page(activity, "00000000-0000-4000-8000-100100000003").getView()
                .findViewById(R.id.btn_add_video).performClick();

        Dialog alert = shownDialog(android.support.v7.app.AlertDialog.class);
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("You are viewing Exterior Ground View, but this concern belongs to Basement / Foundation."));
        assertTrue(message, message.contains("To add a video"));
        // After the refusal message, no activity is started, so no video capture begins.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void moveAPhotoToAnotherItem() throws Exception {
        grantStorage();
        ViewProblemActivity activity = openWaterHeaterConcern();
        takePhoto(activity, WH_TPR);
        // Only one media row exists after a single photo, so the query needs no filter.
        String media = string("SELECT id FROM property_item_media");

        page(activity, WH_TPR).getView().findViewById(R.id.btn_move_photo).performClick();
        // The move request is taken now, so its result can be handed back to the concern activity
        // later.
        ShadowActivity.IntentForResult move = shadowOf(activity).getNextStartedActivityForResult();
        ChangeMediaLocationActivity mover = AppTest.<ChangeMediaLocationActivity>startNext(activity).get();
        Spinner items = mover.findViewById(R.id.propertyItemSpinner);
        // The spinners load asynchronously, so the test waits for the basement's three items and
        // five rooms.
        waitFor("the items of the basement", () -> items.getCount() == 3
                && ((Spinner) mover.findViewById(R.id.propertyRoomSpinner)).getCount() == 5);
        items.setSelection(0); // Electrical Panel, Foundation, Water Heater
        shadowOf(mover).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(mover).getResultCode());
        // A move leaves one media row on the electrical panel and queues a DELETE for the old id.
        // The photo is therefore re-created under the new item, not relinked.
        waitFor("the photo on the panel only", () -> count("property_item_media", "property_item = 'pi-1001-electrical-panel'") == 1
                && syncRows("property_item_media", "DELETE", media) == 1);
        // The concern link goes with the old row, so no problem media remain.
        assertEquals(0, count("property_problem_media", null));
        assertEquals(0, count("property_item_media", "id = ?", media));
        // Delivering RESULT_OK makes the concern page reload. The page is fetched again, because
        // the earlier fragment may be replaced.
        shadowOf(activity).receiveResult(move.intent, Activity.RESULT_OK, null);
        waitFor("the concern page without the photo", () -> thumbnails(page(activity, WH_TPR)) == 0);
    }

    @Test
    public void removeAPhotoFromAConcernThenDeleteOnTheItemPhotos() throws Exception {
        grantStorage();
        ViewProblemActivity activity = openWaterHeaterConcern();
        takePhoto(activity, WH_TPR);
        ViewProblemFragment page = page(activity, WH_TPR);
        String media = string("SELECT id FROM property_item_media");
        String link = string("SELECT id FROM property_problem_media");

        page.getView().findViewById(R.id.btn_remove_photo).performClick();
        confirm();
        assertEquals(0, thumbnails(page));
        // Only the link's DELETE is awaited; the item media row must survive it.
        waitFor("the link removed", () -> syncRows("property_problem_media", "DELETE", link) == 1);
        assertEquals(0, count("property_problem_media", null));
        assertEquals(1, count("property_item_media", "id = ?", media));

        ViewProblemActivity photos = openConcernPage(WATER_HEATER, BASEMENT, "Basement", null);
        // With a null concern id, the page lists the item's own photos, and the photo taken
        // earlier is still among them.
        ViewProblemFragment photosPage = page(photos, null);
        assertEquals(1, thumbnails(photosPage));
        // A photo taken without a concern creates an item media row and no link.
        takePhoto(photos, null); // a photo of the item alone
        assertEquals(2, count("property_item_media", "property_item = ?", WATER_HEATER));
        assertEquals(0, count("property_problem_media", null));
        // On the item's own page the button reads as delete, and pressing it removes the media row
        // itself rather than a link.
        assertEquals(context.getString(R.string.btn_delete_photo),
                ((TextView) photosPage.getView().findViewById(R.id.btn_remove_photo)).getText().toString());
        photosPage.getView().findViewById(R.id.btn_remove_photo).performClick();
        confirm();
        assertEquals(1, thumbnails(photosPage));
        waitFor("a photo deleted", () -> count("inspection_sync", "table_name = 'property_item_media' AND method = 'DELETE'") == 1);
        // Of the item's two photos, one is left after the delete.
        assertEquals(1, count("property_item_media", null));
    }

    @Test
    public void saveAPhotoToTheDeviceGallery() throws Exception {
        grantStorage();
        ViewProblemActivity activity = openWaterHeaterConcern();
        takePhoto(activity, WH_TPR);
        String filename = string("SELECT filename FROM property_item_media");

        // A long click on the photo saves the file to the device gallery and shows a toast.
        page(activity, WH_TPR).getView().findViewById(R.id.photo).performLongClick();

        assertEquals(context.getString(R.string.message_media_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        String album = string("SELECT address_street FROM properties WHERE id = ?", PROPERTY);
        // The album folder is named after the property's street address, under the public Pictures
        // directory, and the saved file keeps the stored filename.
        assertTrue(new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                album), filename).isFile());
    }

    @Test
    public void playAVideoOfAConcern() throws Exception {
        grantStorage();
        ViewProblemActivity activity = openWaterHeaterConcern();
        ViewProblemFragment page = page(activity, WH_TPR);
        // For video, option 0 records with the camera, answered by answerCamera.
        addMedia(page, R.id.btn_add_video, 0);
        answerCamera(activity);
        waitFor("the video on the concern page", () -> thumbnails(page) == 1);
        String video = string("SELECT id FROM property_item_media WHERE media_type = 'video/mp4'");

        page.getView().findViewById(R.id.photo).performClick();
        // peek leaves the intent queued, so startNext can still launch the viewer from it.
        Intent play = shadowOf(activity).peekNextStartedActivity();
        // The viewer is told which media row to play through the extra_property_item_media extra.
        assertEquals(video, play.getStringExtra("extra_property_item_media"));
        MediaViewerActivity player = AppTest.<MediaViewerActivity>startNext(activity).get();

        assertFalse(player.isFinishing());
        VideoView view = player.findViewById(R.id.media_viewer_video_view);
        // The video URI ends with the stored filename, which ties playback to the recorded file.
        assertTrue(shadowOf(view).getVideoURIString().endsWith(string("SELECT filename FROM property_item_media")));
    }
}
