/*
 * Robolectric tests of adding, importing, selecting and deleting photos of a property or a room,
 * driven through the inspection details, room details and gallery screens. The MediaScreens
 * helpers answer the camera and pick requests that a screen starts, find the dialog shown last and
 * press its OK button. Results are checked through the photo badge on a details screen, the
 * gallery grid's count and row counts in property_images, property_room_images and
 * inspection_sync. A screen must have started its camera or pick request before answerCamera or
 * answerPick is called, because both read the activity's next started request for a result.
 */
package com.cynevio.mobile.media;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.GalleryActivity;
import com.cynevio.mobile.activity.InspectionDetailsActivity;
import com.cynevio.mobile.activity.RoomDetailsActivity;
import com.cynevio.mobile.misc.Log;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends MediaScreens {

    /**
     * Loads the dashboard data, makes PROPERTY the current property and grants storage, so these
     * tests skip the permission prompts that storagePermissionExplainedThenRefused exercises.
     */
    private void download() {
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId(PROPERTY);
        grantStorage();
    }

    /** Picks an entry of the camera / gallery chooser the app shows (a support AlertDialog here). */
    private static void choose(int which) {
        // shownDialog returns null when no such dialog is showing, so calling this before the
        // chooser appears fails here with a NullPointerException rather than with an assertion.
        android.support.v7.app.AlertDialog chooser = shownDialog(android.support.v7.app.AlertDialog.class);
        ListView list = chooser.getListView();
        // The row view is built from the adapter so that performItemClick has a view, and which
        // serves as both position and id: 0 picks the camera entry and 1 the gallery entry.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    private static String badge(Activity activity) {
        // The count text inside the img_photos block, compared as a string by the tests, for
        // example "3" after one camera photo and two imports.
        return ((TextView) activity.findViewById(R.id.img_photos).findViewById(R.id.text)).getText().toString();
    }

    private static int grid(GalleryActivity gallery) {
        // Polled through waitFor until the gallery has loaded the expected number of photos.
        return ((GridView) gallery.findViewById(R.id.gridview)).getCount();
    }

    /** Downloads the inspections and opens the details screen of the property, which has no photos yet. */
    private InspectionDetailsActivity openPropertyDetails() throws Exception {
        download();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the clicks that follow.
        InspectionDetailsActivity details = Robolectric.buildActivity(InspectionDetailsActivity.class,
                new Intent(context, InspectionDetailsActivity.class).putExtra("arg_property_id", PROPERTY)).setup().get();
        settle(300);
        return details;
    }

    @Test
    public void propertyPhotosFromTheInspection() throws Exception {
        InspectionDetailsActivity details = openPropertyDetails();
        // The property has no photos yet, so the first one, taken with the camera, must become its
        // single cover photo.
        details.findViewById(R.id.label_photos).performClick();
        choose(0);
        answerCamera(details);
        waitFor("the property photo", () -> "1".equals(badge(details)));
        assertEquals(1, count("property_images", "property = ? AND on_cover = 1", PROPERTY));

        details.findViewById(R.id.label_photos).performClick();
        choose(1);
        // Each import logs before it writes: holding the log's lock keeps the writes back until the
        // badge has reloaded, as on a slow device.
        synchronized (Log.class) {
            answerPick(details, "a.jpg", "b.jpg");
            settle(300);
        }
        // Three INSERT rows are expected: one for the camera photo and one for each of the two
        // imports.
        waitFor("the imported photos", () -> count("inspection_sync", "table_name = 'property_images' AND method = 'INSERT'") == 3);
        // There is still exactly one cover, so importing into a property that already has a photo
        // must not mark another one.
        assertEquals(1, count("property_images", "on_cover = 1"));
        settle(100);
        // The badge is read after the held writes have gone through, and it must show 1 + 2 = 3
        // rather than the count loaded while they were held back.
        assertEquals("3", badge(details));

        details.findViewById(R.id.img_photos).findViewById(R.id.photo).performClick();
        // startNext yields the gallery activity started by the tap, and its grid must list the
        // same three photos.
        GalleryActivity gallery = AppTest.<GalleryActivity>startNext(details).get();
        waitFor("the gallery", () -> grid(gallery) == 3);
    }

    @Test
    public void galleryPhotosIntoAPropertyWithoutPhotos() throws Exception {
        InspectionDetailsActivity details = openPropertyDetails();
        details.findViewById(R.id.label_photos).performClick();
        choose(1);
        answerPick(details, "a.jpg", "b.jpg");
        // With no earlier photo, the two imports take the badge to "2".
        waitFor("the imported photos", () -> "2".equals(badge(details)));
        assertEquals(1, count("property_images", "property = ? AND on_cover = 1", PROPERTY)); // the first only
    }

    @Test
    public void roomPhotosAfterTheWarning() throws Exception {
        download();
        // arg_room_id selects the kitchen room of PROPERTY, which has no room photos at the start.
        RoomDetailsActivity room = Robolectric.buildActivity(RoomDetailsActivity.class,
                new Intent(context, RoomDetailsActivity.class).putExtra("arg_property_id", PROPERTY)
                        .putExtra("arg_room_id", "room-1001-kitchen")).setup().get();
        settle(300);
        room.findViewById(R.id.label_photos).performClick();
        settle(100);
        // The room screen shows this tagged warning fragment before its camera request, and it
        // shows no camera or gallery chooser; the positive button leads on to the request that
        // answerCamera answers.
        DialogFragment warning = (DialogFragment) room.getSupportFragmentManager().findFragmentByTag("tag_room_photo_warning");
        ((android.support.v7.app.AlertDialog) warning.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(100);
        answerCamera(room);
        waitFor("the room photo", () -> "1".equals(badge(room)));
        // A room photo is stored in property_room_images against its room, not in property_images.
        assertEquals(1, count("property_room_images", "property_room = 'room-1001-kitchen'"));

        room.findViewById(R.id.img_photos).findViewById(R.id.photo).performClick();
        GalleryActivity gallery = AppTest.<GalleryActivity>startNext(room).get();
        waitFor("the room gallery", () -> grid(gallery) == 1);
        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so the items can be
        // inspected without an action bar.
        Menu menu = new PopupMenu(gallery, gallery.findViewById(R.id.gridview)).getMenu();
        gallery.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_add_gallery_image)); // no import for a room
        // The camera stays available in the room gallery, and its photo takes the grid from 1 to
        // 2.
        shadowOf(gallery).clickMenuItem(R.id.action_add_camera_image);
        answerCamera(gallery);
        waitFor("the second room photo", () -> grid(gallery) == 2);
    }

    @Test
    public void propertyGalleryAddsSelectsDeletesAndSetsTheCover() throws Exception {
        download();
        // extra_property_id opens the property's gallery directly, without a details screen in
        // between.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(context, GalleryActivity.class).putExtra("extra_property_id", PROPERTY)).setup().get();
        shadowOf(gallery).clickMenuItem(R.id.action_add_camera_image);
        answerCamera(gallery);
        waitFor("the camera photo", () -> grid(gallery) == 1);
        shadowOf(gallery).clickMenuItem(R.id.action_add_gallery_image);
        answerPick(gallery, "a.jpg", "b.jpg");
        waitFor("the imported photos", () -> grid(gallery) == 3);

        GridView grid = gallery.findViewById(R.id.gridview);
        // The row with the lowest rowid was stored first, and tapping the grid's first cell must
        // open the viewer for that filename.
        String first = string("SELECT filename FROM property_images WHERE rowid = (SELECT MIN(rowid) FROM property_images)");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(first, shadowOf(gallery).getNextStartedActivity().getStringExtra("extra_image_filename"));

        // action_select enters multi-choice mode, so taps toggle the selection instead of opening
        // the viewer, and positions 0 and 2 are marked.
        shadowOf(gallery).clickMenuItem(R.id.action_select);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // AbsListView does not expose its selection action mode, so actionMode reads it by
        // reflection in order to press delete.
        actionMode(grid).getMenu().performIdentifierAction(R.id.action_delete_photo, 0);
        confirm();
        // 3 - 2 leaves 1 photo, and each deleted row queues its own DELETE row, giving 2.
        waitFor("two photos deleted", () -> grid(gallery) == 1);
        assertEquals(2, count("inspection_sync", "table_name = 'property_images' AND method = 'DELETE'"));

        shadowOf(gallery).clickMenuItem(R.id.action_select);
        // The one photo left is selected and made the cover, after which exactly one row may have
        // on_cover = 1.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        actionMode(grid).getMenu().performIdentifierAction(R.id.action_make_cover_photo, 0);
        waitFor("the cover", () -> count("property_images", "on_cover = 1") == 1);
    }

    @Test
    public void storagePermissionExplainedThenRefused() {
        // Storage is not granted here, unlike in the other tests, so both add actions must ask for
        // it.
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId(PROPERTY);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(context, GalleryActivity.class).putExtra("extra_property_id", PROPERTY)).setup().get();
        // With the rationale flag set, the camera action first shows an explanation dialog, and
        // its positive button then makes the request.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(gallery).clickMenuItem(R.id.action_add_camera_image);
        android.support.v7.app.AlertDialog rationale = shownDialog(android.support.v7.app.AlertDialog.class);
        assertEquals(context.getString(R.string.permission_write_external_storage_rationale_camera),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(50);
        // A refusal after the explanation must end in the denied toast.
        refuse(gallery);
        assertEquals(context.getString(R.string.permission_write_external_storage_denied), ShadowToast.getTextOfLatestToast());

        // With the rationale flag cleared and the request refused again, the app shows the
        // never-ask dialog instead of a toast.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        shadowOf(gallery).clickMenuItem(R.id.action_add_gallery_image);
        refuse(gallery);
        android.support.v7.app.AlertDialog neverAsk = shownDialog(android.support.v7.app.AlertDialog.class);
        assertEquals(context.getString(R.string.permission_write_external_storage_never_ask),
                ((TextView) neverAsk.findViewById(android.R.id.message)).getText().toString());
        neverAsk.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(50);
        // All intents started so far are collected, and none may be a camera capture or a content
        // pick, because storage was never granted.
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop stops at null once
        // the queue is empty.
        for (Intent i; (i = shadowOf(gallery).getNextStartedActivity()) != null; ) {
            started.add(i.getAction());
        }
        assertFalse(started.toString(), started.contains(MediaStore.ACTION_IMAGE_CAPTURE) || started.contains(Intent.ACTION_GET_CONTENT));
    }

    private static void refuse(Activity activity) {
        // Reuses the code and permissions of the activity's latest request so that the result
        // matches it; a single result fits the single storage permission asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
    }

    private static ActionMode actionMode(AbsListView grid) throws Exception {
        // mChoiceActionMode is AbsListView's private field holding the action mode of modal
        // multi-choice, and it is null when no selection is active, so the cast then returns null.
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(grid);
    }
}
