/*
 * Robolectric tests for editing descriptions, built on the InspectionScreenTest helpers that open
 * inspection details, rooms, item rows, pages and dialogs. One test edits an item's specification,
 * one edits a room's location and adds a value for one of its items, and one checks that typing
 * the same value twice across a pause stays a single stored row. Each test walks the screens, then
 * waits for the expected row in property_item_specifications or property_rooms, and for the
 * matching inspection_sync row, and for the refreshed description shown after returning. Returned
 * results are fed back by hand through receiveResult with the intent peeked when the editor was
 * started.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DescriptionsTest extends InspectionScreenTest {

    /** Position of the list row whose named column holds that text. */
    private static int row(ListView list, String column, String text) {
        // The cursor is null until the adapter has loaded, and -1 is returned in that case so that
        // waitFor can keep polling on `>= 0`.
        Cursor c = ((CursorAdapter) list.getAdapter()).getCursor();
        if (c == null) {
            return -1;
        }
        // Moving to -1 first rewinds the cursor, so the scan always starts from the first row. It
        // returns the first matching position, or -1 when no row matches. getColumnIndexOrThrow
        // throws if the column is missing.
        for (c.moveToPosition(-1); c.moveToNext(); ) {
            if (text.equals(c.getString(c.getColumnIndexOrThrow(column)))) {
                return c.getPosition();
            }
        }
        return -1;
    }

    @Test
    public void itemDescription() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Basement");
        itemRow(room, "Plumbing", "Water Heater").performClick();
        ItemDetailsActivity item = AppTest.<ItemDetailsActivity>startNext(room).get();
        // The description is loaded asynchronously and already mentions "Gas" from the seeded data
        // before it is edited.
        waitFor("the description", () -> page(item) != null
                && ((TextView) page(item).findViewById(R.id.description)).getText().toString().contains("Gas"));
        page(item).findViewById(R.id.edit_description_button).performClick();
        // The request intent is kept so that a result can be returned to the item screen later.
        android.content.Intent request = shadowOf(item).peekNextStartedActivity();
        InspectionSpecificationsListActivity specs = AppTest.<InspectionSpecificationsListActivity>startNext(item).get();
        ListView list = find(specs.findViewById(R.id.inspection_specifications_list_container), ListView.class);
        waitFor("the specifications", () -> row(list, "name", "Manufacturer") >= 0);
        // The click passes no view, only the position of the Manufacturer row.
        list.performItemClick(null, row(list, "name", "Manufacturer"), 0);

        ActivityController<InspectionSpecificationDetailActivity> detail = startNext(specs);
        ViewPager pager = detail.get().findViewById(R.id.pager);
        waitFor("the page", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        // The pager holds three pages, and the fragment for the current page is instantiated to
        // reach its view.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        assertEquals("Manufacturer", ((TextView) page.findViewById(R.id.specificaton_name)).getText().toString());
        find(page.findViewById(R.id.specification_value_container), EditText.class).setText("Rheem");
        detail.get().onBackPressed();
        // Going back and then running the detail screen through pause, stop and destroy lets it
        // save the typed value. One stored value and one INSERT sync row are expected.
        detail.pause().stop().destroy();
        waitFor("the value", () -> count("property_item_specifications",
                "property_item = 'pi-1001-water-heater' AND specification = 'sp-wh-manufacturer' AND value = 'Rheem'") == 1);
        waitFor("the sync row", () -> count("inspection_sync", "table_name = 'property_item_specifications' AND method = 'INSERT'") == 1);

        specs.finish();
        // A cancelled result is enough for the item screen to show the new value, as in
        // "Manufacturer: Rheem".
        shadowOf(item).receiveResult(request, Activity.RESULT_CANCELED, null);
        waitFor("the new description", () -> ((TextView) page(item).findViewById(R.id.description)).getText().toString().contains("Manufacturer: Rheem"));
    }

    @Test
    public void roomLocationAndItemsSpecifications() throws Exception {
        InspectionDetailsActivity details = openDetails();
        // The Bedrooms group is expanded first so that the Master Bedroom row can be opened.
        details.findViewById(R.id.rooms).findViewWithTag("Bedrooms").findViewById(R.id.room_group_row).performClick();
        RoomDetailsActivity room = openRoom(details, "Master Bedroom");
        room.findViewById(R.id.edit_description_button).performClick();
        android.content.Intent request = shadowOf(room).peekNextStartedActivity();
        RoomItemsSpecificationsListActivity specs = AppTest.<RoomItemsSpecificationsListActivity>startNext(room).get();
        assertEquals("Master Bedroom " + specs.getString(R.string.descriptions), specs.getSupportActionBar().getTitle());
        ListView list = specs.findViewById(R.id.room_items_specifications_list_view);
        waitFor("the rows", () -> list.getAdapter().getCount() == 3);
        // Location is the first row, and the item value "Double Pane" is the second.
        assertEquals(0, row(list, "spec_name", "Location"));
        assertEquals(1, row(list, "spec_value", "Double Pane"));

        list.performItemClick(null, 0, 0);
        waitFor("the location", () -> specs.findViewById(R.id.specification_value_container) != null);
        // The padded text " Second floor " is expected to be stored trimmed as "Second floor",
        // which the wait below checks at row 0.
        find(specs.findViewById(R.id.specification_value_container), EditText.class).setText(" Second floor ");
        shadowOf(specs).clickMenuItem(android.R.id.home);
        // Going home swaps the value editor back for the list, so the list view is looked up
        // again.
        waitFor("the list again", () -> specs.findViewById(R.id.room_items_specifications_list_view) != null);
        ListView again = specs.findViewById(R.id.room_items_specifications_list_view);
        waitFor("the stored location", () -> row(again, "spec_value", "Second floor") == 0);
        assertEquals(1, count("inspection_sync", "table_name = 'property_rooms' AND method = 'UPDATE' AND resource_id = 'room-1001-master-bedroom'"));

        // "Add new" on a value list that is not strict stores the typed value for the item.
        again.performItemClick(null, 1, 0);
        waitFor("the window types", () -> specs.findViewById(R.id.add_new_button) != null);
        specs.findViewById(R.id.add_new_button).performClick();
        // The dialog helper returns the add-new dialog, identified by "addNew".
        AlertDialog add = dialog(specs, "addNew");
        ((EditText) add.findViewById(R.id.text)).setText("Aluminum");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new value", () -> count("property_item_specifications",
                "property_item = 'pi-1001-bedroom-windows' AND specification = 'sp-windows-type' AND value = 'Aluminum'") == 1);
        waitFor("the sync row", () -> count("inspection_sync", "table_name = 'property_item_specifications' AND method = 'INSERT'") == 1);

        specs.finish();
        shadowOf(room).receiveResult(request, Activity.RESULT_CANCELED, null);
        // After the cancelled result, the room screen's description shows the stored location.
        waitFor("the room's location", () -> "Second floor".equals(((TextView) room.findViewById(R.id.description)).getText().toString()));
    }

    @Test
    public void roomItemValueTypedAgainAfterAPauseStaysOneRow() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Basement");
        room.findViewById(R.id.edit_description_button).performClick();
        ActivityController<RoomItemsSpecificationsListActivity> specs = startNext(room);
        ListView list = specs.get().findViewById(R.id.room_items_specifications_list_view);
        waitFor("the rows", () -> row(list, "spec_name", "Manufacturer") >= 0);
        list.performItemClick(null, row(list, "spec_name", "Manufacturer"), 0);
        waitFor("the manufacturer", () -> specs.get().findViewById(R.id.specification_value_container) != null);
        EditText field = find(specs.get().findViewById(R.id.specification_value_container), EditText.class);
        field.setText("Rheem");
        // The first pause saves "Rheem" and the resume continues editing the same field. The
        // second pause must update that stored value rather than add a second row, so exactly one
        // row remains and it holds "A. O. Smith".
        specs.pause().resume();
        field.setText("A. O. Smith");
        specs.pause();
        waitFor("the last value", () -> count("property_item_specifications", "property_item = 'pi-1001-water-heater'"
                + " AND specification = 'sp-wh-manufacturer' AND value = 'A. O. Smith'") == 1);
        assertEquals(1, count("property_item_specifications",
                "property_item = 'pi-1001-water-heater' AND specification = 'sp-wh-manufacturer'"));
    }
}
