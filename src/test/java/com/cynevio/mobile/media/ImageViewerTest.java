/*
 * Robolectric tests of the full-screen photo viewers opened from a concern page and from the
 * inspection review. They cover zoom, drawing shapes with undo, redo and clear, a colour pick,
 * captions, rotation, a broken stored drawing and a read-only view. Most tests first take one
 * photo for the WH_TPR concern of the water heater and open a viewer from its page, then drive it
 * with clicks and synthetic touches. The stored caption and SVG annotations in
 * property_problem_media and the UPDATE rows queued in inspection_sync are then checked. The touch
 * helpers build their own MotionEvent timestamps, and gesture detection depends on them.
 */
package com.cynevio.mobile.media;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.ColorPickerDialogActivity;
import com.cynevio.mobile.activity.ImageViewerActivity;
import com.cynevio.mobile.activity.ImageViewerActivity2;
import com.cynevio.mobile.activity.InspectionReviewActivity;
import com.cynevio.mobile.activity.ViewProblemActivity;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.fragment.InspectionReviewFragment;
import com.cynevio.mobile.misc.ImageUtils;
import com.ortiz.touch.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageViewerTest extends MediaScreens {

    /** A concern page of the water heater with one photo taken for its first concern. */
    private ViewProblemActivity concernWithPhoto() throws Exception {
        // Storage is granted first, so the camera button goes straight to the request that
        // takePhoto answers.
        grantStorage();
        ViewProblemActivity activity = openWaterHeaterConcern();
        takePhoto(activity, WH_TPR);
        return activity;
    }

    /**
     * One down, move and up sequence 10 ms apart, which the view sees as a single straight
     * gesture; for example, drag(10, 10, 60, 50) spans 50 by 40 pixels.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * Down and up 30 ms apart at (20, 20); two taps started 100 ms apart fall within the
     * platform's 300 ms double-tap window.
     */
    private static void tap(View view, long at) {
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /**
     * inJustDecodeBounds makes decodeFile read only the header and fill in outWidth and outHeight
     * without decoding pixels, so a file written by writeJpeg gives {64, 48}.
     */
    private static int[] size(String filename) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ImageUtils.getImageOrMediaFile(filename).getPath(), bounds);
        return new int[] {bounds.outWidth, bounds.outHeight};
    }

    @Test
    public void viewAPhotoFullScreenWithZoom() throws Exception {
        ViewProblemActivity activity = concernWithPhoto();
        // Tapping the thumbnail opens the viewer in view mode, as the visible annotate button and
        // the hidden drawing layer below confirm.
        page(activity, WH_TPR).getView().findViewById(R.id.photo).performClick();
        ImageViewerActivity viewer = AppTest.<ImageViewerActivity>startNext(activity).get();
        settle(100);

        TouchImageView image = viewer.findViewById(R.id.touch_image_view);
        assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
        // The fitted width is recorded so that growth after the double tap proves the zoom.
        float fitted = image.getImageWidth();
        long t = SystemClock.uptimeMillis();
        tap(image, t);
        tap(image, t + 100);
        settle(100);
        assertTrue(image.getImageWidth() > fitted);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.annotate_button).getVisibility());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.drawing_view).getVisibility());

        // Closed unchanged (the photo has no caption), nothing is saved or queued.
        viewer.findViewById(R.id.done_button).performClick();
        settle(300);
        assertEquals(0, count("inspection_sync", "method = 'UPDATE' AND table_name = 'property_problem_media'"));
    }

    @Test
    public void annotateAPhotoWithShapesColourAndCaption() throws Exception {
        ViewProblemActivity activity = concernWithPhoto();
        // The id of the link row between the concern and the photo, which holds the saved caption
        // and annotations and is the resource_id of its sync rows.
        String link = string("SELECT id FROM property_problem_media");
        page(activity, WH_TPR).getView().findViewById(R.id.btn_add_annotation).performClick();
        ImageViewerActivity viewer = AppTest.<ImageViewerActivity>startNext(activity).get();
        settle(100);

        viewer.findViewById(R.id.color_picker_button).performClick();
        // The request is kept so that the picker's result can be handed back to the viewer against
        // the same intent.
        ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
        ColorPickerDialogActivity picker = AppTest.<ColorPickerDialogActivity>startNext(viewer).get();
        // color4View is picked, so the saved SVG must carry the stroke #2196F3.
        picker.findViewById(R.id.color4View).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(viewer).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        View drawing = viewer.findViewById(R.id.drawing_view);
        drag(drawing, 10, 10, 60, 50); // arrow, the first tool
        // Oval, rectangle and line each add one shape over the same span, four shapes in all with
        // the arrow.
        for (int tool : new int[] {R.id.oval_button, R.id.rect_button, R.id.line_button}) {
            viewer.findViewById(tool).performClick();
            drag(drawing, 20, 20, 80, 70);
        }
        // Undo makes redo visible, redo restores the shape, and a confirmed clear empties the
        // history, so undo is hidden.
        viewer.findViewById(R.id.undo_button).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.redo_button).getVisibility());
        viewer.findViewById(R.id.redo_button).performClick();
        viewer.findViewById(R.id.clear_button).performClick();
        confirm();
        assertEquals(View.GONE, viewer.findViewById(R.id.undo_button).getVisibility());
        // This is the drawing that gets saved: rect, line and oval with the oval undone, so the
        // SVG holds a rect and a line but no ellipse and no arrow path.
        viewer.findViewById(R.id.rect_button).performClick();
        drag(drawing, 30, 30, 90, 60);
        viewer.findViewById(R.id.line_button).performClick();
        drag(drawing, 5, 5, 40, 40);
        viewer.findViewById(R.id.oval_button).performClick();
        drag(drawing, 50, 50, 70, 90);
        viewer.findViewById(R.id.undo_button).performClick();
        ((EditText) viewer.findViewById(R.id.caption_edittext)).setText("Corroded");
        viewer.findViewById(R.id.done_button).performClick();

        // Exactly one UPDATE is queued for the link row, although both the caption and the
        // annotations changed.
        waitFor("the annotations saved and queued", () -> syncRows("property_problem_media", "UPDATE", link) == 1);
        assertEquals("Corroded", string("SELECT caption FROM property_problem_media WHERE id = ?", link));
        String svg = string("SELECT annotations FROM property_problem_media WHERE id = ?", link);
        assertTrue(svg, svg.contains("<rect ") && svg.contains("<line ") && svg.contains("stroke: #2196F3"));
        assertFalse(svg, svg.contains("<ellipse ") || svg.contains("<path "));

        // Back on the concern page, which rebuilds itself; opened again it shows the drawing over the photo.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        settle(100);
        assertTrue(activity.isDestroyed());
        // The old page was destroyed, so a fresh one is opened; its annotated marker shows that
        // the drawing was stored.
        ViewProblemActivity again = openWaterHeaterConcern();
        assertEquals(View.VISIBLE, page(again, WH_TPR).getView().findViewById(R.id.annotated_text_view).getVisibility());
    }

    @Test
    public void annotateAPhotoOfTwoConcerns() throws Exception {
        ViewProblemActivity activity = concernWithPhoto();
        // The photo's item media row; a second link to WH_FLUE is inserted by hand so the same
        // photo belongs to two concerns.
        String media = string("SELECT id FROM property_item_media");
        ContentValues flue = new ContentValues();
        flue.put("property_problem", WH_FLUE);
        flue.put("property_item_media", media);
        String flueLink = ResourceManager.getInstance().insert("property_problem_media", flue);
        String tprLink = string("SELECT id FROM property_problem_media WHERE property_problem = ?", WH_TPR);
        // Although flueLink comes first in the list, the first page shown is the WH_TPR concern,
        // as its title shows, and action_next_concern moves on to the flue.
        Intent intent = new Intent(context, ImageViewerActivity2.class)
                .putExtra("extra_property_item_image_id", media)
                .putExtra("extra_property_problem_media_ids", new ArrayList<>(Arrays.asList(flueLink, tprLink)))
                .putExtra("extra_annotate_mode_on", true);
        ImageViewerActivity2 viewer = Robolectric.buildActivity(ImageViewerActivity2.class, intent).setup().get();
        waitFor("the first concern", () -> "Relief valve lacks a discharge pipe".equals(viewer.getSupportActionBar().getTitle()));
        settle(100);

        // The arrow, stored as a path, and the caption go on the first concern, the oval goes on
        // the second, and one Done saves both link rows.
        drag(viewer.findViewById(R.id.drawing_view), 10, 10, 60, 50);
        ((EditText) viewer.findViewById(R.id.caption_edittext)).setText("No pipe");
        shadowOf(viewer).clickMenuItem(R.id.action_next_concern);
        assertEquals("Rust on the water heater flue", viewer.getSupportActionBar().getTitle());
        viewer.findViewById(R.id.oval_button).performClick();
        drag(viewer.findViewById(R.id.drawing_view), 20, 20, 50, 60);
        viewer.findViewById(R.id.done_button).performClick();
        waitFor("both saved", () -> count("property_problem_media", "annotations LIKE '%<ellipse %'"
                + " AND id = ?", flueLink) == 1 && count("property_problem_media", "annotations LIKE '%<path %'"
                + " AND caption = 'No pipe' AND id = ?", tprLink) == 1);

        // Opened again, it shows what was saved and keeps it when closed unchanged.
        intent.removeExtra("extra_annotate_mode_on");
        // Without extra_annotate_mode_on the viewer opens in view mode, yet the caption field
        // still shows the stored text.
        ImageViewerActivity2 again = Robolectric.buildActivity(ImageViewerActivity2.class, intent).setup().get();
        waitFor("the saved caption", () -> "No pipe".equals(
                ((TextView) again.findViewById(R.id.caption_edittext)).getText().toString()));
        again.findViewById(R.id.done_button).performClick();
        settle(300);
        // Still exactly one row with that path and caption, so closing without changes keeps what
        // was saved.
        assertEquals(1, count("property_problem_media", "annotations LIKE '%<path %' AND caption = 'No pipe'"));
    }

    @Test
    public void rotateAnAnnotatedPhoto() throws Exception {
        ViewProblemActivity activity = concernWithPhoto();
        String media = string("SELECT id FROM property_item_media");
        String filename = string("SELECT filename FROM property_item_media");
        ContentValues drawn = new ContentValues();
        // A stored drawing sized 64 by 48, the same size as the photo that writeJpeg wrote.
        drawn.put("annotations", "<svg width=\"64\" height=\"48\"><rect x=\"1\" y=\"1\" height=\"9\" width=\"9\"/></svg>");
        ResourceManager.getInstance().update("property_problem_media", string("SELECT id FROM property_problem_media"), drawn);
        assertEquals(Arrays.toString(new int[] {64, 48}), Arrays.toString(size(filename)));

        page(activity, WH_TPR).getView().findViewById(R.id.photo).performClick();
        ImageViewerActivity viewer = AppTest.<ImageViewerActivity>startNext(activity).get();
        // After the confirmed rotation the file itself is rewritten a quarter turn, so its size
        // swaps to 48 by 64, and the link row's annotations become NULL.
        viewer.findViewById(R.id.rotate_clockwise_button).performClick();
        confirm();
        assertEquals(Arrays.toString(new int[] {48, 64}), Arrays.toString(size(filename)));
        waitFor("the annotations dropped", () -> count("property_problem_media", "annotations IS NULL") == 1);
        viewer.findViewById(R.id.done_button).performClick();
        // The rotated file queues one UPDATE for the item media row, not for the link row.
        waitFor("the photo queued for upload again", () -> syncRows("property_item_media", "UPDATE", media) == 1);
    }

    @Test
    public void brokenAnnotationsCanBeDropped() throws Exception {
        ViewProblemActivity activity = concernWithPhoto();
        ContentValues broken = new ContentValues();
        // A truncated SVG that cannot be parsed.
        broken.put("annotations", "<svg><rect x=");
        ResourceManager.getInstance().update("property_problem_media", string("SELECT id FROM property_problem_media"), broken);
        page(activity, WH_TPR).getView().findViewById(R.id.btn_add_annotation).performClick();
        ImageViewerActivity viewer = AppTest.<ImageViewerActivity>startNext(activity).get();
        viewer.findViewById(R.id.annotate_button).performClick(); // leaving annotate mode shows the stored drawing

        // Showing the stored drawing fails on the broken SVG, and the viewer raises this alert.
        android.support.v7.app.AlertDialog error = shownDialog(android.support.v7.app.AlertDialog.class);
        assertEquals(context.getString(R.string.svg_error_dialog_message),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // create new
        settle(50);
        // Choosing to create anew finishes the viewer and sets the stored annotations to NULL.
        assertTrue(viewer.isFinishing());
        waitFor("the broken drawing dropped", () -> count("property_problem_media", "annotations IS NULL") == 1);
    }

    @Test
    public void reviewShowsAPhotoReadOnly() throws Exception {
        concernWithPhoto();
        ContentValues captioned = new ContentValues();
        captioned.put("caption", "Missing pipe");
        // Writing the caption directly queues one UPDATE for the link row, the single row the
        // final check allows, so the read-only viewer must queue nothing more.
        ResourceManager.getInstance().update("property_problem_media", string("SELECT id FROM property_problem_media"), captioned);
        InspectionReviewActivity review = Robolectric.buildActivity(InspectionReviewActivity.class,
                new Intent(context, InspectionReviewActivity.class).putExtra("extra_property_id", PROPERTY)).setup().get();
        ViewPager pager = review.findViewById(R.id.pager);
        waitFor("the review pages", () -> pager.getAdapter() != null);
        // getItemPositionById maps the concern id to its pager position.
        pager.setCurrentItem(((InspectionReviewActivity.ProblemPagerAdapter) pager.getAdapter()).getItemPositionById(WH_TPR));
        waitFor("the review page of the concern", () -> reviewPage(review) != null);
        settle(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the page shows its photo after 50 ms
        reviewPage(review).getView().findViewById(R.id.photo).performClick();
        ImageViewerActivity viewer = AppTest.<ImageViewerActivity>startNext(review).get();

        // From the review, annotate and Done are invisible, rotate is gone, and the caption shows
        // in a text view instead of the edit field.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.annotate_button).getVisibility());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.done_button).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.rotate_clockwise_button).getVisibility());
        assertEquals("Missing pipe", ((TextView) viewer.findViewById(R.id.caption_textview)).getText().toString());
        // There is no Done button, so the viewer is closed with finish().
        viewer.finish();
        settle(200);
        assertEquals(1, count("inspection_sync", "method = 'UPDATE' AND table_name = 'property_problem_media'")); // the caption only
    }

    private static Fragment reviewPage(InspectionReviewActivity review) {
        // The resumed review fragment for WH_TPR, or null while the pager has not yet created and
        // resumed it.
        return review.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InspectionReviewFragment && f.isResumed()
                        && WH_TPR.equals(((InspectionReviewFragment) f).getPropertyProblemId()))
                .findFirst().orElse(null);
    }
}
