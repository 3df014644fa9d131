/*
 * Exercises the concern screens reached from an item's screen: adding concerns from the problem
 * list, custom concerns and observations, videos and photos, changing which problem a concern is,
 * paging through concerns and photos, the tips tour, changing location or room, and removal.
 * Before each test the dashboard downloads the inspection, the test waits until no thread runs the
 * fetcher, then sets the current property. Activities started by the app are only recorded, so
 * tests build each from its intent and hand results back by hand with receiveResult. The await
 * helper advances the main looper 50 ms per poll so delayed posts run. Assertions read the
 * database, above all the rows each change must queue in inspection_sync.
 */
package com.cynevio.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.ProblemListCursorAdapter;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.data.StartAppDataFetcher;
import com.cynevio.mobile.fragment.AddEditCustomProblemDialogFragment;
import com.cynevio.mobile.fragment.ConfirmationDialogFragment;
import com.cynevio.mobile.fragment.ItemDetailsFragment;
import com.cynevio.mobile.fragment.ProblemDetailsDialogFragment;
import com.cynevio.mobile.fragment.SetConcernLocationDialogFragment;
import com.cynevio.mobile.fragment.ViewProblemFragment;
import com.cynevio.mobile.manager.PropertyProblemManager;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The concern jobs from an item's screen of the downloaded, opened inspection. Concerns the tests start from are
 * recorded as the app records them (their ids must be UUIDs: the concern pages are keyed by them).
 */
public class ConcernsTest extends AppTest {

    /**
     * Ids from the downloaded inspection: the property, its basement and kitchen rooms, and items
     * in them that the tests open.
     */
    private static final String PROPERTY = "prop-1001";
    private static final String BASEMENT = "room-1001-basement";
    private static final String WATER_HEATER = "pi-1001-water-heater";
    private static final String KITCHEN = "room-1001-kitchen";
    private static final String OUTLETS = "pi-1001-kitchen-outlets";
    private static final String RANGE = "pi-1001-kitchen-range";

    /** The inspection downloaded and opened from the dashboard. */
    @Before
    public void openInspection() {
        // Rows the tests insert must come after the download ends, so the wait comes before any
        // test body.
        startDashboardWithData();
        waitFor("the end of the download", () -> !downloading());
        // Set here because the tests open item screens directly rather than by tapping the
        // dashboard.
        CyneVioApplication.setCurrentPropertyId(PROPERTY);
    }

    @Test
    public void addConcernsWithSearchAndLocationMergesExistingOnes() throws Exception {
        ItemDetailsActivity item = openItem(BASEMENT, WATER_HEATER);
        onItem(item, R.id.btn_add_concern).performClick();
        AddEditProblemActivity add = AppTest.<AddEditProblemActivity>startNext(item).get();
        ListView list = add.findViewById(R.id.problems_list_view);
        // The water heater's list holds three problems before any filter.
        await("the problems", () -> list.getAdapter().getCount() == 3);

        // An upper-case search still narrows to one row; clearing it brings back all three, and
        // the tick made while filtered still counts at the save.
        search(add, list, "LEAK", 1);
        tick(list, "Water heater leaks at the tank base");
        search(add, list, "", 3);
        tick(list, "Relief valve lacks a discharge pipe");

        add.findViewById(R.id.set_location_button).performClick();
        SetConcernLocationDialogFragment dialog = dialog(add, SetConcernLocationDialogFragment.class);
        AutoCompleteTextView location = dialog.getDialog().findViewById(R.id.property_location_add_auto_complete);
        // The location field offers known locations, Front first.
        assertEquals("Front", location.getAdapter().getItem(0));
        // The padded text is stored trimmed, as the assertions below read Basement.
        location.setText(" Basement ");
        ok(dialog);
        add.findViewById(R.id.save_button).performClick();
        await("the save", add::isFinishing);

        assertEquals("Basement", string("SELECT location FROM property_problems WHERE id = '00000000-0000-4000-8000-100100000001'"));
        assertEquals("Basement", string("SELECT location FROM property_problems WHERE problem = 'pb-wh-leak' AND property_item = ? AND property_room = ?", WATER_HEATER, BASEMENT));
        // One tick becomes a new concern (one INSERT); the other lands on a concern the item
        // already had, which is updated with the location instead of duplicated (one UPDATE).
        assertEquals(1, count("inspection_sync", "table_name = 'property_problems' AND method = 'INSERT'"));
        assertEquals(1, count("inspection_sync", "table_name = 'property_problems' AND method = 'UPDATE' AND resource_id = '00000000-0000-4000-8000-100100000001'"));

        // The result goes back to the item screen by hand; its strip then holds three entries.
        shadowOf(item).receiveResult(new Intent(add, AddEditProblemActivity.class), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        RecyclerView strip = onItem(item, R.id.concerns_container);
        await("the new concern on the item", () -> strip.getAdapter().getItemCount() == 3);
    }

    @Test
    public void newVideoWithoutConcernAndNewPhotoWithConcernToAnnotate() throws Exception {
        // Granted up front so the media flows do not stop for a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ItemDetailsActivity item = openItem(KITCHEN, OUTLETS);

        onItem(item, R.id.btn_add_video).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        capture(item, MediaStore.ACTION_VIDEO_CAPTURE, "video".getBytes());
        AddEditProblemActivity add = addScreen(item);
        TextView selectCount = add.findViewById(R.id.select_count_text_view);
        // With no concern ticked, the hint is the plural string for saving the video alone,
        // quantity 1.
        await("the save hint", () -> selectCount.getText().length() > 0);
        assertEquals(add.getResources().getQuantityString(R.plurals.no_concern_save_video_only, 1), selectCount.getText().toString());
        add.findViewById(R.id.save_button).performClick();
        await("the save", add::isFinishing);
        // The video is kept as item media with no problem-media link.
        assertEquals(1, count("property_item_media", "property_item = ? AND media_type = 'video/mp4'", OUTLETS));
        assertEquals(0, count("property_problem_media", null));
        shadowOf(item).receiveResult(new Intent(add, AddEditProblemActivity.class), Activity.RESULT_OK, shadowOf(add).getResultIntent());

        onItem(item, R.id.btn_add_camera_photo).performClick();
        capture(item, MediaStore.ACTION_IMAGE_CAPTURE, png());
        add = addScreen(item);
        ListView list = add.findViewById(R.id.problems_list_view);
        await("the problems", () -> list.getAdapter().getCount() == 2);
        View annotate = add.findViewById(R.id.annotate_button);
        // Ticking a concern enables annotate, and annotate saves and finishes the screen.
        tick(list, "Outlet does not work");
        assertTrue(annotate.isEnabled());
        annotate.performClick();
        AddEditProblemActivity added = add;
        await("the save", added::isFinishing);

        String photo = string("SELECT id FROM property_item_media WHERE property_item = ? AND media_type = 'image/jpeg'", OUTLETS);
        String link = string("SELECT ppm.id FROM property_problem_media ppm JOIN property_problems pp ON pp.id = ppm.property_problem"
                + " WHERE pp.problem = 'pb-outlet-dead' AND ppm.property_item_media = ?", photo);
        assertNotNull(link);
        // Two item-media inserts are queued, the video and the photo, and one insert for the new
        // link.
        assertEquals(2, count("inspection_sync", "table_name = 'property_item_media' AND method = 'INSERT'"));
        assertEquals(1, count("inspection_sync", "table_name = 'property_problem_media' AND method = 'INSERT' AND resource_id = ?", link));
        shadowOf(item).receiveResult(new Intent(add, AddEditProblemActivity.class), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // Handing the result back makes the item screen open the image viewer in annotate mode on
        // the new photo and its one link.
        Intent viewer = shadowOf(item).getNextStartedActivity();
        assertEquals(ImageViewerActivity2.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo, viewer.getStringExtra("extra_property_item_image_id"));
        assertEquals(Arrays.asList(link), viewer.getStringArrayListExtra("extra_property_problem_media_ids"));
        assertTrue(viewer.getBooleanExtra("extra_annotate_mode_on", false));
    }

    @Test
    public void customConcernAndObservationDetailsEditAndRemove() throws Exception {
        ItemDetailsActivity item = openItem(KITCHEN, OUTLETS);
        onItem(item, R.id.btn_add_concern).performClick();
        AddEditProblemActivity add = addScreen(item);
        ListView list = add.findViewById(R.id.problems_list_view);
        // The title naming the item is the sign the screen has loaded it.
        await("the item name", () -> String.valueOf(add.getSupportActionBar().getTitle()).contains("Outlets and Switches"));

        add.findViewById(R.id.add_custom_concern_button).performClick();
        AddEditCustomProblemDialogFragment custom = dialog(add, AddEditCustomProblemDialogFragment.class);
        Dialog d = custom.getDialog();
        // Padded text; the queries below find it trimmed.
        text(d, R.id.description, " Cover plate is cracked ");
        ((Spinner) d.findViewById(R.id.significance)).setSelection(0);
        text(d, R.id.impact, "Shock hazard");
        text(d, R.id.suggestion, "Replace the cover plate");
        text(d, R.id.additional, "Behind the range");
        text(d, R.id.url, "https://example.com/plates");
        ((Spinner) d.findViewById(R.id.repair_cost)).setSelection(2);
        d.findViewById(R.id.add_one_use_radio_button).performClick();
        ok(custom);
        await("the new concern", () -> count("problems", "description = 'Cover plate is cracked'") == 1);
        String concern = string("SELECT id FROM problems WHERE description = 'Cover plate is cracked'");
        // Fields joined by |: significance 20 from spinner position 0, repair cost 2 from position
        // 2, the row tied to the property and active 1.
        assertEquals("it-outlets|20|Shock hazard|Replace the cover plate|Behind the range|https://example.com/plates|2|prop-1001|1",
                string("SELECT item || '|' || significance || '|' || impact || '|' || suggestion || '|' || additional || '|' || url"
                        + " || '|' || repair_cost || '|' || property || '|' || active FROM problems WHERE id = ?", concern));
        ProblemListCursorAdapter adapter = (ProblemListCursorAdapter) list.getAdapter();
        // The new concern joins the list, three rows, and is already selected.
        await("the new concern selected", () -> adapter.getCount() == 3 && adapter.getSelectedProblemIds().contains(concern));

        add.findViewById(R.id.add_custom_concern_button).performClick();
        AddEditCustomProblemDialogFragment observation = dialog(add, AddEditCustomProblemDialogFragment.class);
        d = observation.getDialog();
        // Choosing observation hides the impact field; the stored observation has significance
        // 100, no property and no impact.
        d.findViewById(R.id.btn_observation).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.impact).getVisibility());
        text(d, R.id.description, "Cover plate recently replaced");
        ok(observation);
        await("the new observation", () -> count("problems", "description = 'Cover plate recently replaced'"
                + " AND significance = 100 AND property IS NULL AND impact IS NULL") == 1);
        await("the list", () -> adapter.getCount() == 4);

        row(list, "Cover plate is cracked").findViewById(R.id.concern_details_button).performClick();
        ProblemDetailsDialogFragment details = dialog(add, ProblemDetailsDialogFragment.class);
        d = details.getDialog();
        TextView significance = d.findViewById(R.id.significance);
        // The details render significance 20 as Safety Concern and repair cost 2 as two dollar
        // signs.
        await("the details", () -> significance.getText().toString().equals("Safety Concern"));
        assertEquals("Cover plate is cracked|Shock hazard|Replace the cover plate|Behind the range|https://example.com/plates|$$",
                texts(d.getWindow().getDecorView(), R.id.description, R.id.impact, R.id.suggestion, R.id.additional, R.id.url, R.id.repair_cost));
        // Edit closes the details dialog before the edit dialog opens with the concern's fields
        // filled in.
        d.findViewById(R.id.btn_edit_concern).performClick();
        await("the details closed", () -> find(add, ProblemDetailsDialogFragment.class) == null);
        AddEditCustomProblemDialogFragment edit = dialog(add, AddEditCustomProblemDialogFragment.class);
        EditText description = edit.getDialog().findViewById(R.id.description);
        await("the fields filled", () -> description.getText().toString().equals("Cover plate is cracked"));
        description.setText("Cover plate is broken");
        ok(edit);
        // Only the description changes: the same row keeps impact, cost and active, and one UPDATE
        // is queued for it.
        assertEquals("Cover plate is broken|Shock hazard|2|1", string("SELECT description || '|' || impact || '|' || repair_cost"
                + " || '|' || active FROM problems WHERE id = ?", concern));
        assertEquals(1, count("inspection_sync", "table_name = 'problems' AND method = 'UPDATE' AND resource_id = ?", concern));

        await("the list", () -> row(list, "Cover plate recently replaced") != null);
        // Removing asks for confirmation; afterwards the observation leaves the list but its row
        // stays in problems with active 0.
        row(list, "Cover plate recently replaced").findViewById(R.id.concern_details_button).performClick();
        dialog(add, ProblemDetailsDialogFragment.class).getDialog().findViewById(R.id.btn_remove_concern).performClick();
        ok(dialog(add, ConfirmationDialogFragment.class));
        await("the removal", () -> adapter.getCount() == 3 && row(list, "Cover plate recently replaced") == null);
        assertEquals("0", string("SELECT active FROM problems WHERE description = 'Cover plate recently replaced'"));
    }

    @Test
    public void changeWhichProblemARecordedConcernIs() throws Exception {
        // Recorded with location Wall and one photo.
        String concern = concern(OUTLETS, KITCHEN, "pb-outlet-dead", "Wall", 1);
        ItemDetailsActivity item = openItem(KITCHEN, OUTLETS);
        ViewProblemActivity view = openConcern(item, "Outlet does not work");
        AddEditProblemActivity edit = editConcern(view, "pb-outlet-dead");
        ListView list = edit.findViewById(R.id.problems_list_view);
        // The location button is hidden when editing a recorded concern.
        assertEquals(View.GONE, edit.findViewById(R.id.set_location_button).getVisibility());

        // Ticking another problem replaces the selection rather than adding to it.
        tick(list, "Outlets near water lack GFCI protection");
        assertEquals(Collections.singleton("pb-outlet-no-gfci"), ((ProblemListCursorAdapter) list.getAdapter()).getSelectedProblemIds());
        edit.findViewById(R.id.save_button).performClick();
        // Finishing and the sync row are awaited together; the concern keeps its id and its photo
        // link while its problem changes.
        await("the change queued for sync", () -> edit.isFinishing()
                && count("inspection_sync", "table_name = 'property_problems' AND method = 'UPDATE' AND resource_id = ?", concern) == 1);
        assertEquals(1, count("property_problems", "id = ? AND problem = 'pb-outlet-no-gfci'", concern));
        assertEquals(1, count("property_problem_media", "property_problem = ?", concern));
        // Handing the result back closes the concern screen.
        shadowOf(view).receiveResult(new Intent(view, AddEditProblemActivity.class), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        await("the concern screen closed", view::isFinishing);
    }

    @Test
    public void changingAConcernToAProblemTheItemHasMergesTheTwo() throws Exception {
        // Two concerns on the same item, one photo each.
        String edited = concern(OUTLETS, KITCHEN, "pb-outlet-dead", "Wall", 1);
        String existing = concern(OUTLETS, KITCHEN, "pb-outlet-no-gfci", "Under Sink", 1);
        ItemDetailsActivity item = openItem(KITCHEN, OUTLETS);
        ViewProblemActivity view = openConcern(item, "Outlet does not work");
        AddEditProblemActivity edit = editConcern(view, "pb-outlet-dead");
        ListView list = edit.findViewById(R.id.problems_list_view);

        tick(list, "Outlets near water lack GFCI protection");
        edit.findViewById(R.id.save_button).performClick();
        // Changing to a problem the item already has deletes the edited concern and moves its
        // photo and location onto the existing one; the result names the surviving id.
        await("the edited concern removed", () -> count("inspection_sync",
                "table_name = 'property_problems' AND method = 'DELETE' AND resource_id = ?", edited) == 1);
        assertEquals(existing, shadowOf(edit).getResultIntent().getStringExtra(AddEditProblemActivity.EXTRA_PROPERTY_PROBLEM_ID));
        assertEquals(0, count("property_problems", "id = ?", edited));
        assertEquals(2, count("property_problem_media", "property_problem = ?", existing));
        // Compared as sets because the merged text joins the locations with comma and space in an
        // order the test does not fix.
        assertEquals(new HashSet<>(Arrays.asList("Under Sink", "Wall")), new HashSet<>(Arrays.asList(
                string("SELECT location FROM property_problems WHERE id = ?", existing).split(", "))));
    }

    @Test
    public void sharedConcernDetailsShowItsRepairCostLevelAndItsEditStartsThere() throws Exception {
        ItemDetailsActivity item = openItem(KITCHEN, OUTLETS);
        onItem(item, R.id.btn_add_concern).performClick();
        AddEditProblemActivity add = addScreen(item);
        ListView list = add.findViewById(R.id.problems_list_view);
        await("the problems", () -> row(list, "Outlet does not work") != null);
        // A problem from the list with repair cost 1 shows one dollar sign, and its edit dialog
        // opens with the cost spinner at position 1.
        row(list, "Outlet does not work").findViewById(R.id.concern_details_button).performClick();
        Dialog d = dialog(add, ProblemDetailsDialogFragment.class).getDialog();
        TextView cost = d.findViewById(R.id.repair_cost);
        await("the details", () -> cost.getText().toString().equals("$"));

        d.findViewById(R.id.btn_edit_concern).performClick();
        Spinner spinner = dialog(add, AddEditCustomProblemDialogFragment.class).getDialog().findViewById(R.id.repair_cost);
        await("the fields filled", () -> spinner.getSelectedItemPosition() == 1);
    }

    @Test
    public void browseConcernsOnePerPageThenTheItemPhotos() throws Exception {
        // The first concern has no location and no photo; the second has two locations stored
        // without a space and two photos.
        concern(OUTLETS, KITCHEN, "pb-outlet-dead", null, 0);
        concern(OUTLETS, KITCHEN, "pb-outlet-no-gfci", "Left Side,Under Sink", 2);
        ItemDetailsActivity item = openItem(KITCHEN, OUTLETS);
        ViewProblemActivity view = openConcern(item, "Outlets near water lack GFCI protection");
        ViewPager pager = view.findViewById(R.id.pager);
        // Two concern pages, opened at the tapped one, index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The title joins item, room and concern with a slash between spaces.
        assertEquals("Outlets and Switches / Kitchen / Outlets near water lack GFCI protection", view.getSupportActionBar().getTitle());
        View page = page(view).getView();
        // The stored comma without a space is shown with one.
        await("the details", () -> texts(page, R.id.text_concern_location).equals("Left Side, Under Sink"));
        assertEquals("Outlets near water lack GFCI protection|Shock hazard.|Install GFCI protection.",
                texts(page, R.id.text_concern, R.id.text_implication, R.id.text_suggested_action));
        RecyclerView strip = page.findViewById(R.id.mini_gallery_container);
        await("the photos", () -> strip.getAdapter().getItemCount() == 2);
        // The last photo linked is annotated and shown first, so the annotated label and overlay
        // are visible; tapping the second thumbnail hides the label.
        assertEquals(View.VISIBLE, page.findViewById(R.id.annotated_text_view).getVisibility());
        assertNotNull(((ImageView) page.findViewById(R.id.annotation_image_view)).getDrawable());
        await("the thumbnails", () -> strip.getChildCount() == 2);
        strip.getChildAt(1).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.annotated_text_view).getVisibility());

        // Prev and next buttons move one page each way; a drag to the right goes back to page 0.
        page.findViewById(R.id.btn_prev_concern).performClick();
        await("the first page", () -> pager.getCurrentItem() == 0 && page(view) != null
                && texts(page(view).getView(), R.id.text_concern).equals("Outlet does not work"));
        assertEquals("Outlets and Switches / Kitchen / Outlet does not work", view.getSupportActionBar().getTitle());
        page(view).getView().findViewById(R.id.btn_next_concern).performClick();
        await("the second page", () -> pager.getCurrentItem() == 1);
        swipe(pager, -1);
        await("the first page", () -> pager.getCurrentItem() == 0);

        // A photo of the item with no concern adds a photo page after the concern pages: three
        // pages, and the entry with empty text opens on index 2.
        photo(OUTLETS);
        view.finish();
        // The concern screen is finished and its cancelled result returned before the item strip
        // is used again.
        shadowOf(item).receiveResult(new Intent(item, ViewProblemActivity.class), Activity.RESULT_CANCELED, null);
        ViewProblemActivity photos = openConcern(item, "");
        ViewPager photosPager = photos.findViewById(R.id.pager);
        assertEquals(3, photosPager.getAdapter().getCount());
        assertEquals(2, photosPager.getCurrentItem());
        assertEquals("Outlets and Switches / Kitchen / Item Photos", photos.getSupportActionBar().getTitle());
        View photosPage = page(photos).getView();
        await("the item photo", () -> ((RecyclerView) photosPage.findViewById(R.id.mini_gallery_container)).getAdapter().getItemCount() == 1);
        // The photo page offers adding a concern and deleting the photo.
        assertEquals("Add Concern|Delete Photo", texts(photosPage, R.id.btn_edit_concern, R.id.btn_remove_photo));
    }

    @Test
    public void tipsTourOnTheConcernScreen() throws Exception {
        // Two concerns; only the second has a photo, annotated.
        concern(OUTLETS, KITCHEN, "pb-outlet-dead", null, 0);
        concern(OUTLETS, KITCHEN, "pb-outlet-no-gfci", null, 1);
        ItemDetailsActivity item = openItem(KITCHEN, OUTLETS);
        ViewProblemActivity view = openConcern(item, "Outlets near water lack GFCI protection");
        View page = page(view).getView();
        // The annotate button shows once the photo has loaded.
        await("the photo", () -> page.findViewById(R.id.btn_add_annotation).getVisibility() == View.VISIBLE);

        shadowOf(view).clickMenuItem(R.id.action_show_tips);
        await("the tips", () -> showcase(view) != null);
        ShowcaseView tips = showcase(view);
        // The tour steps through these four tips in this order; each is checked by the title the
        // view draws, then advanced with its button.
        for (int title : new int[] {R.string.edit_location_title, R.string.add_photo_video_title,
                R.string.edit_concern_title, R.string.annotate_title}) {
            await("the tip " + view.getString(title), () -> tips.isShowing() && view.getString(title).equals(title(tips)));
            tips.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        }
        await("the end of the tour", () -> !tips.isShowing());

        // On the concern with no photo, the tips menu shows a no-tips toast instead of a tour.
        page.findViewById(R.id.btn_prev_concern).performClick();
        ViewPager pager = view.findViewById(R.id.pager);
        await("the concern without photo", () -> pager.getCurrentItem() == 0 && page(view) != null);
        shadowOf(view).clickMenuItem(R.id.action_show_tips);
        await("the message", () -> view.getString(R.string.no_tips_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changeAConcernsLocationThenMoveItToAnotherRoom() throws Exception {
        // Located at Left Side, with one annotated photo.
        String concern = concern(RANGE, KITCHEN, "pb-range-anti-tip", "Left Side", 1);
        ItemDetailsActivity item = openItem(KITCHEN, RANGE);
        ViewProblemActivity view = openConcern(item, "Range lacks an anti-tip bracket");
        View page = page(view).getView();
        await("the location", () -> texts(page, R.id.text_concern_location).equals("Left Side"));

        page.findViewById(R.id.btn_change_location).performClick();
        // Opens with the one location chip.
        ChangeProblemLocationActivity change = changeLocation(view, 1);
        ((EditText) change.findViewById(R.id.property_location_add_auto_complete)).setText("Rear");
        // Rear and Attic are added, three chips in all; the double tap on Attic's delete must
        // remove only Attic, leaving Left Side and Rear.
        change.findViewById(R.id.property_location_add_image_view).performClick();
        // A location added by mistake, its delete button tapped twice before the next layout.
        ((EditText) change.findViewById(R.id.property_location_add_auto_complete)).setText("Attic");
        change.findViewById(R.id.property_location_add_image_view).performClick();
        RecyclerView chips = change.findViewById(R.id.property_location_recycler_view);
        await("the chips", () -> chips.getChildCount() == 3);
        View delete = chips.getChildAt(2).findViewById(R.id.location_delete_image_view);
        delete.performClick();
        delete.performClick();
        // Done stores the joined locations and queues one UPDATE.
        shadowOf(change).clickMenuItem(R.id.action_done);
        await("the new location queued for sync", () -> change.isFinishing()
                && count("inspection_sync", "table_name = 'property_problems' AND method = 'UPDATE' AND resource_id = ?", concern) == 1);
        assertEquals("Left Side, Rear", string("SELECT location FROM property_problems WHERE id = ?", concern));
        shadowOf(view).receiveResult(new Intent(view, ChangeProblemLocationActivity.class),
                shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        // Runs of spaces are collapsed before comparing the shown text.
        assertEquals("Left Side, Rear", texts(page, R.id.text_concern_location).replaceAll(" +", " "));

        page.findViewById(R.id.btn_change_location).performClick();
        // The second opening shows the two chips.
        ChangeProblemLocationActivity move = changeLocation(view, 2);
        Spinner rooms = move.findViewById(R.id.propertyRoomSpinner);
        // The spinner's rows are cursors whose column 2 holds the room name; the loop selects
        // Basement.
        for (int i = 0; i < rooms.getCount(); i++) {
            if (((Cursor) rooms.getItemAtPosition(i)).getString(2).equals("Basement")) {
                rooms.setSelection(i);
            }
        }
        shadowOf(move).clickMenuItem(R.id.action_done);
        await("the screen closed", move::isFinishing);
        // Read right after the screen finishes, before awaiting the move.
        int resultCode = shadowOf(move).getResultCode();
        Intent result = shadowOf(move).getResultIntent();
        // A move to another room replaces the concern: the old id is gone, and a new concern for
        // the same problem sits on a range item in the basement with the locations and photo link
        // carried over.
        await("the move", () -> count("property_problems", "id = ?", concern) == 0);
        String moved = string("SELECT id FROM property_problems WHERE problem = 'pb-range-anti-tip' AND property_room = ?", BASEMENT);
        String basementRange = string("SELECT property_item FROM property_problems WHERE id = ?", moved);
        assertEquals("Left Side, Rear", string("SELECT location FROM property_problems WHERE id = ?", moved));
        assertEquals(1, count("property_items pi JOIN property_room_items pri ON pri.property_item = pi.id",
                "pi.id = ? AND pi.item = 'it-range' AND pri.property_room = ?", basementRange, BASEMENT));
        assertEquals(1, count("property_problem_media ppm JOIN property_item_media pim ON pim.id = ppm.property_item_media",
                "ppm.property_problem = ? AND pim.property_item = ?", moved, basementRange));
        // The photo leaves the kitchen range, and a DELETE is queued for the old id.
        assertEquals(0, count("property_item_media", "property_item = ?", RANGE));
        assertEquals(1, count("inspection_sync", "table_name = 'property_problems' AND method = 'DELETE' AND resource_id = ?", concern));
        assertEquals(move.getString(R.string.toast_concern_moved), ShadowToast.getTextOfLatestToast());

        // Handing the result back points the page at the new concern id.
        shadowOf(view).receiveResult(new Intent(view, ChangeProblemLocationActivity.class), resultCode, result);
        assertEquals(moved, page(view).getPropertyProblemId());
    }

    @Test
    public void removeAConcernFromTheItem() throws Exception {
        // One photo, so one link to remove.
        String concern = concern(OUTLETS, KITCHEN, "pb-outlet-dead", null, 1);
        // Read before the removal, while the link still exists.
        String link = string("SELECT id FROM property_problem_media WHERE property_problem = ?", concern);
        ItemDetailsActivity item = openItem(KITCHEN, OUTLETS);
        ViewProblemActivity view = openConcern(item, "Outlet does not work");
        View page = page(view).getView();
        await("the photo", () -> ((RecyclerView) page.findViewById(R.id.mini_gallery_container)).getAdapter().getItemCount() == 1);

        page.findViewById(R.id.btn_remove_concern).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the screen to finish and for one UPDATE queued on the item's room row.
        await("the concern screen closed", () -> view.isFinishing() && count("inspection_sync",
                "table_name = 'property_room_items' AND method = 'UPDATE'") == 1);
        assertEquals(view.getString(R.string.toast_concern_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("property_problems", "id = ?", concern));
        assertEquals(0, count("property_problem_media", "id = ?", link));
        // The photo stays on the item; only the concern and its link go, each with a DELETE
        // queued, and the item's status in the room goes back to satisfactory.
        assertEquals(1, count("property_item_media", "property_item = ?", OUTLETS));
        assertEquals(String.valueOf(StatusAndSignificanceUtils.getSatisfactoryStatusId()), string(
                "SELECT status FROM property_room_items WHERE property_item = ? AND property_room = ?", OUTLETS, KITCHEN));
        assertEquals(2, count("inspection_sync", "method = 'DELETE' AND resource_id IN (?, ?)", concern, link));
    }

    /** Waits for the location screen the concern page started, with the concern's locations and rooms. */
    private static ChangeProblemLocationActivity changeLocation(ViewProblemActivity view, int locations) throws Exception {
        // Ready once the chips match the expected count, the room spinner holds five rooms and its
        // selection's name column reads Kitchen, the concern's room.
        ChangeProblemLocationActivity change = AppTest.<ChangeProblemLocationActivity>startNext(view).get();
        RecyclerView chips = change.findViewById(R.id.property_location_recycler_view);
        Spinner rooms = change.findViewById(R.id.propertyRoomSpinner);
        await("the concern's place", () -> chips.getAdapter() != null && chips.getAdapter().getItemCount() == locations
                && rooms.getCount() == 5 && ((Cursor) rooms.getSelectedItem()).getString(2).equals("Kitchen"));
        return change;
    }

    /** A concern recorded earlier on this item, with photos linked to it (the last one, shown first, annotated). */
    private static String concern(String item, String room, String problem, String location, int photos) throws Exception {
        // Recorded through the app's manager, so the id and sync rows are made as the app makes
        // them.
        String id = new PropertyProblemManager(ResourceManager.getInstance()).addPropertyProblem(problem, item, room, location);
        for (int i = 0; i < photos; i++) {
            ContentValues link = new ContentValues();
            link.put("property_problem", id);
            link.put("property_item_media", photo(item));
            // Each photo gets its own item media and link; only the link with i == photos - 1
            // carries a small SVG line, so with 2 photos the second is annotated and with 0 none
            // is made.
            link.put("annotations", i == photos - 1 ? "<svg width=\"8\" height=\"6\"><line x1=\"0\" y1=\"0\" x2=\"8\" y2=\"6\""
                    + " stroke=\"red\" stroke-width=\"1\"/></svg>" : null);
            ResourceManager.getInstance().insert("property_problem_media", link);
        }
        return id;
    }

    /** Opens the edit screen of the concern shown, once it has the concern's current problem chosen. */
    private static AddEditProblemActivity editConcern(ViewProblemActivity view, String problem) throws Exception {
        // The edit screen is ready only once the concern's current problem shows as selected.
        page(view).getView().findViewById(R.id.btn_edit_concern).performClick();
        AddEditProblemActivity edit = AppTest.<AddEditProblemActivity>startNext(view).get();
        ProblemListCursorAdapter adapter = (ProblemListCursorAdapter) ((ListView) edit.findViewById(R.id.problems_list_view)).getAdapter();
        await("the current problem chosen", () -> adapter.getSelectedProblemIds().contains(problem));
        return edit;
    }

    /** A photo saved on the item. */
    private static String photo(String item) throws Exception {
        // Writes an 8x6 PNG under a unique name in the app's image directory, then inserts a media
        // row pointing at that filename and returns the id insert gives.
        String name = ImageUtils.getUniqueImageName();
        Files.write(new File(ImageUtils.getImageTempFileDirectory(), name).toPath(), png());
        ContentValues photo = new ContentValues();
        photo.put("property_item", item);
        photo.put("filename", name);
        photo.put("media_type", "image/jpeg");
        return ResourceManager.getInstance().insert("property_item_media", photo);
    }

    /** Taps the entry of the item screen's concerns and photos strip that starts with the text. */
    private ViewProblemActivity openConcern(ItemDetailsActivity item, String text) throws Exception {
        RecyclerView strip = onItem(item, R.id.concerns_container);
        // entry scrolls the strip on each miss, so successive polls bring further entries into
        // view.
        await("the entry " + text, () -> entry(strip, text) != null);
        entry(strip, text).performClick();
        ViewProblemActivity view = AppTest.<ViewProblemActivity>startNext(item).get();
        // Waits for the pager to have a page and for that page's view.
        await("the concern page", () -> page(view) != null && page(view).getView() != null);
        return view;
    }

    /** The entry on show (an empty text: a photo without concern), else null after scrolling the strip on. */
    private static View entry(RecyclerView strip, String text) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            String shown = ((TextView) strip.getChildAt(i).findViewById(R.id.text)).getText().toString();
            // An empty text matches only an entry whose shown text is empty; any other text
            // matches by prefix.
            if (text.isEmpty() ? shown.isEmpty() : shown.startsWith(text)) {
                return strip.getChildAt(i);
            }
        }
        // Half the strip's width per miss, so the next poll sees entries further along.
        strip.scrollBy(strip.getWidth() / 2, 0);
        return null;
    }

    /** The page of the concern screen on show. */
    private static ViewProblemFragment page(ViewProblemActivity view) {
        ViewPager pager = view.findViewById(R.id.pager);
        // Null while the pager has no pages.
        if (pager.getAdapter().getCount() == 0) {
            return null;
        }
        long id = ((ViewProblemActivity.ProblemPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem());
        // Finds the current page by the tag form android:switcher:<pager view id>:<item id>; e.g.
        // item id 7 gives android:switcher: plus the pager id plus :7.
        return (ViewProblemFragment) view.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + id);
    }

    /** Drags the pager by most of its width, to the right (1) or the left (-1) page. */
    private static void swipe(ViewPager pager, int direction) {
        pager.beginFakeDrag();
        // Ten steps of 7% of the width make 70% in all; the sign is flipped, so direction -1 moves
        // the finger right, e.g. 33.6 px per step on a 480 px pager, towards the previous page.
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(direction * -0.07f * pager.getWidth());
        }
        pager.endFakeDrag();
    }

    private static ShowcaseView showcase(Activity activity) {
        // Checks only the direct children of the content view; null when no tour view is among
        // them.
        ViewGroup decor = activity.findViewById(android.R.id.content);
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseView) {
                return (ShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** The title the tour shows (the view draws it, so it is read from its text drawer). */
    private static String title(ShowcaseView tips) {
        try {
            // Reads the private textDrawer field, then its private titleString; a reflection
            // failure becomes an AssertionError carrying the cause.
            Field drawer = ShowcaseView.class.getDeclaredField("textDrawer");
            drawer.setAccessible(true);
            Field title = drawer.getType().getDeclaredField("titleString");
            title.setAccessible(true);
            return String.valueOf(title.get(drawer.get(tips)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the views show, joined by "|". */
    private static String texts(View root, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // The separator goes only before the second and later texts, e.g. views showing x and
            // y give x|y.
            texts.append(texts.length() > 0 ? "|" : "").append(((TextView) root.findViewById(id)).getText());
        }
        return texts.toString();
    }

    /** Answers the camera the screen started, as the device would: a file where EXTRA_OUTPUT points. */
    private static void capture(Activity activity, String action, byte[] content) throws Exception {
        // Waits for the screen to start the camera, then takes that intent off the queue and
        // checks its action.
        await("the camera", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the content to a file named after the last segment of the output URI, in the
        // app's image directory, then returns RESULT_OK with an empty intent.
        Files.write(new File(ImageUtils.getImageTempFileDirectory(), output.getLastPathSegment()).toPath(), content);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage starts with every pixel zero, so this is an 8x6 black image encoded
        // as PNG.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static AddEditProblemActivity addScreen(Activity from) throws Exception {
        // The item screen may start the add screen from posted work, so the wait comes before
        // building it.
        await("the concern screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return AppTest.<AddEditProblemActivity>startNext(from).get();
    }

    private ItemDetailsActivity openItem(String roomId, String itemId) {
        // Builds the item screen straight from room and item ids.
        Intent intent = new Intent(context, ItemDetailsActivity.class)
                .putExtra("arg_property_room_id", roomId).putExtra("arg_property_item_id", itemId);
        ItemDetailsActivity activity = Robolectric.buildActivity(ItemDetailsActivity.class, intent).setup().get();
        // Ready once the fragment for that item, not a neighbour, is resumed.
        await("the item screen", () -> itemFragment(activity) != null && itemFragment(activity).isResumed());
        return activity;
    }

    /** Whether a thread still runs the dashboard's download (it writes the inspection's rows anew). */
    private static boolean downloading() {
        // Scans every live thread's stack for a frame of the fetcher class or its nested classes
        // (names beginning with its name); the answer holds only for that moment.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(StartAppDataFetcher.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits while the app's clock runs on, so that delayed posts are delivered as on a device. */
    private static void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll advances the main looper's clock by 50 ms before checking, so conditions
            // that depend on delayed posts come true after enough polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The page of the item the screen was opened for (the pager also holds its neighbours). */
    private static ItemDetailsFragment itemFragment(ItemDetailsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Matches the fragment's item argument against the activity's intent extra.
            if (f instanceof ItemDetailsFragment && f.getArguments().getString("arg_property_item_id")
                    .equals(activity.getIntent().getStringExtra("arg_property_item_id"))) {
                return (ItemDetailsFragment) f;
            }
        }
        return null;
    }

    private static <T extends View> T onItem(ItemDetailsActivity activity, int id) {
        // Searches the item fragment's own view, not the activity, so the same id on a
        // neighbouring page is not picked up.
        return itemFragment(activity).getView().findViewById(id);
    }

    private static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        // find returns only a resumed fragment, so one still being created, or being removed, is
        // waited past.
        await(type.getSimpleName(), () -> find(activity, type) != null);
        return find(activity, type);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static void search(FragmentActivity activity, ListView list, String text, int rows) {
        ((EditText) activity.findViewById(R.id.search)).setText(text);
        await("filtered to " + rows, () -> list.getAdapter().getCount() == rows);
    }

    /** The list row showing the given text, or null. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is made afresh from the adapter rather than read from the list's
            // children, so rows off screen are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(text)) {
                // Keeps the position on the view, under the search id as a key, for tick to read.
                row.setTag(R.id.search, i);
                return row;
            }
        }
        return null;
    }

    /** Taps the list row showing the given text. */
    private static void tick(ListView list, String text) {
        View row = row(list, text);
        assertNotNull(text, row);
        int position = (Integer) row.getTag(R.id.search);
        // The click carries the row's position and id; the 200 ms idle lets the selection and what
        // it posts take effect.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void text(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }


    /** Presses OK on the dialog the fragment shows and waits until it is gone. */
    private static void ok(DialogFragment fragment) {
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // isAdded turns false once the fragment has been dismissed and removed.
        await("the dialog closed", () -> !fragment.isAdded());
    }
}
