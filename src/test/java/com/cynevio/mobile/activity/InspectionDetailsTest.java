/*
 * Robolectric tests drive the inspection details screen, reached from the dashboard through the
 * summary screen, and check what it shows and what it writes to the local database. Each test
 * starts with openDetails, which fills the controller and activity fields that text and later
 * steps read, so it must run first. Screens the details screen starts for a result are built by
 * hand from the recorded intent, and their result is handed back with receiveResult. Background
 * writes are awaited with waitFor on row counts in inspection_sync and the data tables. The
 * description tests go through openDescriptions and openPage, then work on the pager's fragments
 * with page, pageView, valueView and typeNewValue.
 */
package com.cynevio.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the inspection details screen: rooms, condition summary, description, limitations, export, tips. */
public class InspectionDetailsTest extends AppTest {

    /**
     * Property id of the one open inspection the dashboard lists; every query and count in these
     * tests filters on it.
     */
    private static final String OPEN = "prop-1001";

    /**
     * Set by openDetails and null until it runs; JUnit makes a new test instance per test, so no
     * test sees another's screen.
     */
    private ActivityController<InspectionDetailsActivity> detailsController;
    private InspectionDetailsActivity details;

    @Test
    public void detailsShowGroupedRoomsDescriptionAndDisclaimersAndSaveTheCondition() throws Exception {
        openDetails();
        ViewGroup rooms = details.findViewById(R.id.rooms);
        // Five rows: three group headers, each with its first room, and two rooms that belong to
        // no group.
        waitFor("the rooms", () -> rooms.getChildCount() == 5);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rooms.getChildCount(); i++) {
            View row = rooms.getChildAt(i);
            TextView group = row.findViewById(R.id.room_group_name);
            // A row that has a group name view is a group header and is recorded as "group:room",
            // for example "Bedrooms:Master Bedroom"; any other row is recorded by its room name
            // alone.
            rows.add(group != null ? group.getText() + ":" + ((TextView) row.findViewById(R.id.room_name)).getText()
                    : ((TextView) row.findViewById(R.id.room_name)).getText().toString());
        }
        assertEquals("[Bedrooms:Master Bedroom, Bathrooms:1st Bathroom, Basement, Exterior:Exterior Ground View, Kitchen]",
                rows.toString());
        View bedrooms = rooms.getChildAt(0);
        View bathrooms = rooms.getChildAt(1);
        // One tap on each group header; the asserts then expect the Bedrooms room list hidden and
        // the Bathrooms one shown.
        bedrooms.findViewById(R.id.room_group_row).performClick();
        bathrooms.findViewById(R.id.room_group_row).performClick();
        assertEquals(View.GONE, bedrooms.findViewById(R.id.room_container).getVisibility());
        assertEquals(View.VISIBLE, bathrooms.findViewById(R.id.room_container).getVisibility());
        // The description line joins the stored values with " ; ", so only its start is checked.
        assertTrue(text(R.id.description).startsWith("Year Built: 1978 ; Square Footage: 2150 ; Weather: Cloudy"));
        // The badge inside img_disclaimers shows how many limitations are linked to the property;
        // the seed data links two.
        assertEquals("2", ((TextView) details.findViewById(R.id.img_disclaimers).findViewById(R.id.text)).getText());

        shadowOf(details).clickMenuItem(R.id.action_condition_summary);
        // Runs the posted work so the dialog fragment the menu action added is committed before it
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment condition = (DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag("inspection_summary_dialog_fragment");
        EditText summary = condition.getDialog().findViewById(R.id.conditionEditText);
        // The field is filled after the dialog opens, with the summary stored for the property.
        waitFor("the stored condition", () -> summary.getText().toString().startsWith("Well-kept 1978 home"));
        summary.setText("Sound home; roof near the end of its life.");
        ((AlertDialog) condition.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving must queue exactly one UPDATE of the properties table for this property, and the
        // new text must be in the row.
        waitFor("the condition queued", () -> count("inspection_sync",
                "property_id = ? AND table_name = 'properties' AND method = 'UPDATE'", OPEN) == 1);
        assertEquals("Sound home; roof near the end of its life.",
                string("SELECT inspection_summary FROM properties WHERE id = ?", OPEN));
    }

    /** Opens the property's description list from the details screen and waits for its six rows. */
    private ActivityController<InspectionSpecificationsListActivity> openDescriptions() throws Exception {
        openDetails();
        details.findViewById(R.id.description).performClick();
        // Robolectric records the started intent without starting the screen, so the list screen
        // is built from that intent here.
        ShadowActivity.IntentForResult request = startedForResult(details, InspectionSpecificationsListActivity.class);
        ActivityController<InspectionSpecificationsListActivity> listController =
                Robolectric.buildActivity(InspectionSpecificationsListActivity.class, request.intent).setup();
        ListView list = listController.get().findViewById(R.id.inspection_specifications_list_view);
        // The seed data gives the property six description specifications.
        waitFor("the specifications", () -> list.getAdapter().getCount() == 6);
        return listController;
    }

    /** Taps the row at position and waits until the detail pager shows that page. */
    private static ActivityController<InspectionSpecificationDetailActivity> openPage(
            ActivityController<InspectionSpecificationsListActivity> listController, int position) throws Exception {
        ListView list = listController.get().findViewById(R.id.inspection_specifications_list_view);
        // The row's view comes from the adapter, and its position is also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ActivityController<InspectionSpecificationDetailActivity> detailController =
                AppTest.startNext(listController.get());
        ViewPager pager = detailController.get().findViewById(R.id.pager);
        // Waits for both all six pages and the tapped position, since the pager can have its
        // adapter before it is moved to that page.
        waitFor("the pages", () -> pager.getAdapter().getCount() == 6 && pager.getCurrentItem() == position);
        return detailController;
    }

    @Test
    public void propertyDescriptionValuesAreSaved() throws Exception {
        ActivityController<InspectionSpecificationsListActivity> listController = openDescriptions();
        ListView list = listController.get().findViewById(R.id.inspection_specifications_list_view);
        // Positions are looked up by label, so the test does not depend on the order the list
        // uses.
        int occupied = row(list, "Occupied"), year = row(list, "Year Built"), faces = row(list, "Front Faces"),
                people = row(list, "People Present"), weather = row(list, "Weather");
        ActivityController<InspectionSpecificationDetailActivity> detailController = openPage(listController, occupied);
        ViewPager pager = detailController.get().findViewById(R.id.pager);

        ((Switch) valueView(pager, occupied)).performClick();
        // Each page is made current before its control is used, so its fragment view exists.
        page(pager, year);
        ((EditText) valueView(pager, year)).setText("1979");
        page(pager, faces);
        ((EditText) valueView(pager, faces)).setText("North-East");
        page(pager, people);
        GridView grid = (GridView) valueView(pager, people);
        grid.getAdapter().getView(0, null, grid).performClick(); // Buyer off
        grid.getAdapter().getView(2, null, grid).performClick(); // Seller on
        page(pager, weather);
        // Adds "Foggy" as a new weather choice through the "Add new" dialog; it is stored before
        // the screen closes.
        typeNewValue(detailController, pager, weather, "Foggy").performClick();
        waitFor("the new value", () -> "Foggy".equals(value("sp-weather")));
        // The rebuilt weather page has the added choice as its fifth radio button, already
        // checked.
        waitFor("the rebuilt page", () -> ((RadioButton) ((RadioGroup) valueView(pager, weather)).getChildAt(4)).isChecked());
        // Reset clears the weather value, so no weather row is expected at the end.
        pageView(pager, weather).findViewById(R.id.reset_button).performClick();
        // Closes the detail screen fully; the remaining values are awaited through their sync rows
        // below.
        detailController.pause().stop().destroy();

        // Waits for exactly seven sync rows for property_specifications of this property, the
        // total this run of edits is expected to queue.
        waitFor("the values saved", () -> count("inspection_sync",
                "property_id = ? AND table_name = 'property_specifications'", OPEN) == 7);
        assertEquals(null, value("sp-weather"));
        assertEquals("true", value("sp-occupied"));
        assertEquals("1979", value("sp-year-built"));
        assertEquals("North-East", value("sp-front-faces"));
        // People Present holds one row per chosen value; sorting before group_concat makes the
        // joined text independent of insert order.
        assertEquals("Buyer's Agent,Seller", string("SELECT group_concat(value) FROM (SELECT value FROM property_specifications"
                + " WHERE property = ? AND specification = 'sp-people-present' ORDER BY value)", OPEN));
        // Resuming the list screen makes it show the stored values again, so Occupied now reads
        // "Yes".
        listController.resume();
        waitFor("the list values", () -> "Yes".equals(((TextView) list.getAdapter().getView(occupied, null, list)
                .findViewById(R.id.inspection_specification_value)).getText().toString()));
    }

    @Test
    public void propertyDescriptionValueTypedAgainAfterAPauseStaysOneRowAndAddedValuesMayHoldPercentSigns() throws Exception {
        ActivityController<InspectionSpecificationsListActivity> listController = openDescriptions();
        ListView list = listController.get().findViewById(R.id.inspection_specifications_list_view);
        int faces = row(list, "Front Faces"), weather = row(list, "Weather");
        ActivityController<InspectionSpecificationDetailActivity> detailController = openPage(listController, faces);
        ViewPager pager = detailController.get().findViewById(R.id.pager);

        ((EditText) valueView(pager, faces)).setText("North");
        // A pause between two edits of the same field; the second value must update the row the
        // first one wrote, not add another.
        detailController.pause().resume();
        ((EditText) valueView(pager, faces)).setText("North-East");
        page(pager, weather);
        // A value with a percent sign must be stored as typed, "50%".
        typeNewValue(detailController, pager, weather, "50%").performClick();
        waitFor("the new value", () -> "50%".equals(value("sp-weather")));
        detailController.pause();

        // Waits until the last typed value is stored, then checks it is the only Front Faces row.
        waitFor("the last value", () -> count("property_specifications",
                "property = ? AND specification = 'sp-front-faces' AND value = 'North-East'", OPEN) == 1);
        assertEquals(1, count("property_specifications", "property = ? AND specification = 'sp-front-faces'", OPEN));
    }

    @Test
    public void valueAddedWhereNoneIsStoredThenAnotherChosenStaysOneRow() throws Exception {
        ActivityController<InspectionSpecificationsListActivity> listController = openDescriptions();
        // Removes the stored weather row, so the page opens with no value and the added choice is
        // the first row written.
        CyneVioApplication.getDatabase().delete("property_specifications", "id = 'ps-1001-weather'", null);
        int weather = row(listController.get().findViewById(R.id.inspection_specifications_list_view), "Weather");
        ActivityController<InspectionSpecificationDetailActivity> detailController = openPage(listController, weather);
        ViewPager pager = detailController.get().findViewById(R.id.pager);

        Button ok = typeNewValue(detailController, pager, weather, "Foggy");
        // A background write logs before it stores: holding the log's lock keeps it back until the page is rebuilt,
        // as on a slow device.
        synchronized (Log.class) {
            ok.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((RadioButton) ((RadioGroup) valueView(pager, weather)).getChildAt(0)).performClick(); // Sunny
        detailController.pause();

        // Two sync rows in all: one for the added value and one for the choice that follows it.
        waitFor("the writes", () -> count("inspection_sync", "table_name = 'property_specifications'") == 2);
        assertEquals("Sunny", value("sp-weather"));
        // Still one weather row, holding the later choice.
        assertEquals(1, count("property_specifications", "property = ? AND specification = 'sp-weather'", OPEN));
    }

    @Test
    public void generalLimitationsAreSavedAndCounted() throws Exception {
        openDetails();
        // Waits until the stored user details mark the user as an admin; the scope spinner is then
        // expected to be visible.
        waitFor("the user details", () -> new PreferencesHelper().isUserAdminUser());
        details.findViewById(R.id.label_disclaimers).performClick();
        ShadowActivity.IntentForResult request = startedForResult(details, LimitationsActivity.class);
        LimitationsActivity limitations = Robolectric.buildActivity(LimitationsActivity.class, request.intent)
                .setup().get();
        RecyclerView list = limitations.findViewById(R.id.limitations_recycler_view);
        // The seed data has three general limitations, listed here by their text.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(List.of("Attic access was blocked by stored items.", "The home was occupied; furniture and"
                + " stored items limited access.", "Weather conditions limited the inspection of the exterior."),
                rowTexts(list));
        list.findViewHolderForAdapterPosition(1).itemView.performClick(); // occupied on
        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // weather off

        Spinner scope = limitations.findViewById(R.id.scope);
        assertEquals(View.VISIBLE, scope.getVisibility());
        // Position 0 of the scope spinner is the all-properties scope, so the new limitation is
        // stored with no property.
        scope.setSelection(0); // all properties
        ((EditText) limitations.findViewById(R.id.custom_limitation_description)).setText("Snow covered the roof.");
        limitations.findViewById(R.id.add_custom_limitation_button).performClick();
        waitFor("the custom limitation", () -> list.getAdapter().getItemCount() == 4);
        assertEquals(1, count("limitations", "description = 'Snow covered the roof.' AND type = 'general'"
                + " AND property IS NULL"));

        // Done finishes the limitations screen; the links are written in the background and
        // awaited below.
        shadowOf(limitations).clickMenuItem(R.id.action_done);
        assertTrue(limitations.isFinishing());
        // Three links in the end, none of them to the weather limitation that was switched off.
        waitFor("the links saved", () -> count("property_limitations", "property = ?", OPEN) == 3
                && count("property_limitations", "property = ? AND limitation = 'lim-general-weather'", OPEN) == 0);
        // The result is handed back by hand, so the details screen refreshes its badge to the new
        // count.
        shadowOf(details).receiveResult(request.intent, shadowOf(limitations).getResultCode(),
                shadowOf(limitations).getResultIntent());
        waitFor("the new count", () -> "3".equals(((TextView) details.findViewById(R.id.img_disclaimers)
                .findViewById(R.id.text)).getText().toString()));
    }

    @Test
    public void mediaAreExportedOnceStorageIsGranted() throws Exception {
        openDetails();
        File photo = new File(context.getCacheDir(), "porch.png");
        // Writes a real PNG file, so the export has an image to copy.
        Files.write(photo.toPath(), Base64.getDecoder().decode(InspectionSummaryTest.PNG));
        // The image row names the file in the cache directory and marks it as a cover image.
        CyneVioApplication.getDatabase().execSQL("INSERT INTO property_images(id, property, on_cover, filename, type, name)"
                + " VALUES (?, ?, 1, ?, 'image/png', 'porch')", new Object[] {"img-1", OPEN, photo.getName()});

        shadowOf(details).clickMenuItem(R.id.action_export_media);
        // Export asks for storage permission first and exports nothing until it is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(details).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(details.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call back on a grant, so the grant result is delivered by calling
        // the handler directly.
        details.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The image is expected in the public Pictures directory, inside a folder named after the
        // property.
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "1600 Maple Ave/porch.png");
        // The expected message is built from the same string resource with the arguments the
        // screen is expected to pass.
        String result = details.getString(R.string.message_export_media_result, 1, 1, "1600 Maple Ave");
        // Waits for a dialog that has a message view showing that text, since the export finishes
        // in the background.
        waitFor("the result", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message) != null && result.equals(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString()));
        assertTrue(exported.isFile());
    }

    @Test
    public void tipsWalkThroughTheDetailsScreen() throws Exception {
        openDetails();
        shadowOf(details).clickMenuItem(R.id.action_show_tips);
        shadowOf(Looper.getMainLooper()).idle();
        // The tips overlay is added to the window's decor view, not to the activity's layout.
        ShowcaseView tips = find((ViewGroup) details.getWindow().getDecorView(), ShowcaseView.class);
        assertTrue(tips.isShowing());
        View next = tips.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
        // The tips step through these views in this order, one per tap on the overlay's button.
        int[] targets = {R.id.edit_description_button, R.id.label_disclaimers, R.id.label_photos, R.id.add_new_room_button};
        for (int target : targets) {
            next.performClick();
            // Lets the overlay's one-second move to the next target finish before its position is
            // read.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            int[] at = new int[2];
            View view = details.findViewById(target);
            view.getLocationInWindow(at);
            // The showcase must be centred on the target: a view at x 40 that is 100 wide gives 40
            // + 50 = 90.
            assertEquals(at[0] + view.getWidth() / 2, tips.getShowcaseX());
        }
        // One more tap after the last target closes the tips.
        next.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(tips.isShowing());
    }

    /** Dashboard row of the open inspection → summary → Update → details screen. */
    private void openDetails() throws Exception {
        InspectionListsActivity dashboard = startDashboardWithData().get();
        ListView open = dashboard.findViewById(R.id.open_inspections_list_view);
        // The seed data has exactly one open inspection.
        waitFor("the open inspection", () -> open.getAdapter().getCount() == 1);
        open.performItemClick(open.getAdapter().getView(0, null, open), 0, open.getAdapter().getItemId(0));
        InspectionSummaryActivity summary = AppTest.<InspectionSummaryActivity>startNext(dashboard).get();
        summary.findViewById(R.id.update_inspection_button).performClick();
        // The controller is kept so tests can pause, resume or destroy the details screen.
        detailsController = AppTest.startNext(summary);
        details = detailsController.get();
        // Runs the loads the details screen posted when it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the details screen, so openDetails must run first.
     */
    private String text(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * Returns the stored value for that specification of the property; the weather check after
     * reset expects null.
     */
    private static String value(String specification) {
        return string("SELECT value FROM property_specifications WHERE property = ? AND specification = ?",
                OPEN, specification);
    }

    /** The position of the specification with this name in the description list. */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.inspection_specification_label)).getText().toString())) {
                return i;
            }
        }
        // Fails when no label matches, rather than handing a position that does not exist to the
        // caller.
        throw new AssertionError("no row " + name);
    }

    /** Taps "Add new" on the page and types the value into its dialog; returns the dialog's OK button. */
    private static Button typeNewValue(ActivityController<InspectionSpecificationDetailActivity> detailController,
            ViewPager pager, int position, String value) {
        // The dialog fragment is found by its "addNew" tag after the posted work runs.
        pageView(pager, position).findViewById(R.id.add_new_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment addNew = (DialogFragment) detailController.get().getSupportFragmentManager().findFragmentByTag("addNew");
        ((EditText) addNew.getDialog().findViewById(R.id.text)).setText(value);
        // The OK button is returned unclicked, so a caller can choose when the write starts.
        return ((AlertDialog) addNew.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void page(ViewPager pager, int position) {
        // Moves without a smooth scroll, then runs the posted work so the page's fragment has its
        // view.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root view of the detail fragment on a page of the pager. */
    private static View pageView(ViewPager pager, int position) {
        // Asks the adapter for the page's item and casts it, so every page must be a Fragment.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** The value control of a page: Switch, EditText, RadioGroup or GridView. */
    private static View valueView(ViewPager pager, int position) {
        // The container holds just the value control, so its first child is the control itself.
        return ((ViewGroup) pageView(pager, position).findViewById(R.id.specification_value_container)).getChildAt(0);
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows that are not laid out have no view holder, so this reads only lists whose rows
            // are all laid out.
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    /**
     * Searches depth first and returns the first view of that type, or null when none is found.
     */
    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
