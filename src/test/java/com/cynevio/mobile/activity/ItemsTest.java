/*
 * Exercises item work on an open inspection: the status buttons on the room list and on the item
 * pager, adding and finding items, renaming and deleting one, and opening its concerns. Each test
 * reaches a room through the InspectionScreenTest helpers and drives the screens with clicks and
 * menu items. It then checks both the views and the database, including the inspection_sync row
 * queued for each write. Screens redraw asynchronously after a write, so checks poll with waitFor
 * or pause with settle before they read views.
 */
package com.cynevio.mobile.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsTest extends InspectionScreenTest {

    @Test
    public void setItemStatusInRoomAndOnItemScreen() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Basement");
        // The panel's row in property_room_items for the basement, whose status and sync rows are
        // checked.
        String roomItem = "pi-1001-electrical-panel-in-room-1001-basement";
        // Not Tested appears twice, so the panel also returns to a status it held before. Every
        // click, that one included, must queue its own UPDATE row.
        int[] buttons = {R.id.btnNotTested, R.id.btnTested, R.id.btnNotTested, R.id.btnNA};
        for (int i = 0; i < buttons.length; i++) {
            // Running total of expected update rows; for example, after the third click (i = 2)
            // there must be three.
            int writes = i + 1;
            // The row is looked up again on every pass because the list rebuilds its views after
            // each write.
            itemRow(room, "Electrical", "Electrical Panel").findViewById(buttons[i]).performClick();
            waitFor("the sync row", () -> count("inspection_sync", "table_name = 'property_room_items' AND method = 'UPDATE' AND resource_id = ?", roomItem) == writes);
            // The list reloads after the write, so it shows the new status.
            settle(100);
            assertTrue(itemRow(room, "Electrical", "Electrical Panel").findViewById(buttons[i]).isSelected());
        }
        // The last click was N/A, and the stored status is asserted as "10".
        assertEquals("10", string("SELECT status FROM property_room_items WHERE id = ?", roomItem));
        View panel = itemRow(room, "Electrical", "Electrical Panel");
        // The selected and unselected buttons of one row must be tinted differently in their
        // current states.
        assertNotEquals(background(panel.findViewById(R.id.btnTested)), background(panel.findViewById(R.id.btnNA)));
        // The water heater has concerns in this room: its status can't be changed.
        assertFalse(itemRow(room, "Plumbing", "Water Heater").findViewById(R.id.btnNA).isEnabled());

        // Tapping the row opens the item pager on this item in the same room.
        itemRow(room, "Electrical", "Electrical Panel").performClick();
        ItemDetailsActivity item = AppTest.<ItemDetailsActivity>startNext(room).get();
        // The pager shows the status written from the room list, N/A, as selected.
        waitFor("the item page", () -> page(item) != null && page(item).findViewById(R.id.btnNA).isSelected());
        // The screen shows the stored status again once its loader reloads after the write.
        page(item).findViewById(R.id.btnNotTested).performClick();
        // The fifth update row: four from the room list plus this one.
        waitFor("the sync row", () -> count("inspection_sync", "table_name = 'property_room_items' AND method = 'UPDATE' AND resource_id = ?", roomItem) == 5);
        // Not Tested is stored as "15".
        assertEquals("15", string("SELECT status FROM property_room_items WHERE id = ?", roomItem));
        settle(100);
        assertTrue(page(item).findViewById(R.id.btnNotTested).isSelected());
        // On the item page too, the selected button's tint differs from the unselected one.
        assertNotEquals(background(page(item).findViewById(R.id.btnNA)), background(page(item).findViewById(R.id.btnNotTested)));

        // Choosing the water heater in the pull-down moves the pager to it, and its page shows
        // concerns and a disabled status.
        navigation(item).setSelection(navigationNames(item).indexOf("Water Heater"));
        waitFor("the water heater's concerns to lock its status", () -> page(item).findViewById(R.id.yes_concerns).isShown()
                && !page(item).findViewById(R.id.btnNotTested).isEnabled());
    }

    /** The colour the status button's background is drawn in, in its current state. */
    private static int background(View button) {
        // Resolves the tint list against the button's drawable state, so selection changes the
        // result; if no state matches, it falls back to 0.
        return ViewCompat.getBackgroundTintList(button).getColorForState(button.getDrawableState(), 0);
    }

    @Test
    public void addAndFindItem() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Kitchen");
        // The add-item dialog is found under the tag "addItem".
        shadowOf(room).clickMenuItem(R.id.action_add_item);
        AlertDialog add = dialog(room, "addItem");
        pick(add.findViewById(R.id.find_item_text), "dish", "Dishwasher");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The item screen starts only once the new item is stored, hence the poll.
        waitFor("the item screen", () -> shadowOf(room).peekNextStartedActivity() != null);
        ItemDetailsActivity item = AppTest.<ItemDetailsActivity>startNext(room).get();
        waitFor("the new item", () -> page(item) != null && "Dishwasher".equals(selectedName(item)));
        // Adding makes a new property_items row for the dishwasher with status 20, links it once
        // to the kitchen, and queues one INSERT for sync.
        String added = string("SELECT id FROM property_items WHERE item = 'it-dishwasher' AND property = ? AND status = 20", PROPERTY);
        assertEquals(1, count("property_room_items", "property_room = 'room-1001-kitchen' AND property_item = ?", added));
        assertEquals(1, count("inspection_sync", "table_name = 'property_items' AND method = 'INSERT' AND resource_id = ?", added));

        // The item pull-down's last row adds an item too; the pager moves to it.
        navigation(item).setSelection(navigationNames(item).size() - 1);
        // The add dialog opened from the item screen uses the same tag as the one opened from the
        // room screen.
        AlertDialog more = dialog(item, "addItem");
        pick(more.findViewById(R.id.find_item_text), "frig", "Refrigerator");
        more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the second item", () -> "Refrigerator".equals(selectedName(item)));
        // The refrigerator's new id isn't known here, so its kitchen link is found through a join
        // on the catalogue item.
        assertEquals(1, count("property_room_items pri JOIN property_items pi ON pi.id = pri.property_item",
                "pri.property_room = 'room-1001-kitchen' AND pi.item = 'it-refrigerator'"));

        shadowOf(room).clickMenuItem(R.id.action_find_item);
        AlertDialog find = dialog(room, RoomDetailsActivity.TAG_FIND_ITEM);
        pick(find.findViewById(R.id.find_item_text), "found", "Foundation");
        find.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The foundation is in two rooms, so the results list has two rows.
        waitFor("the rooms holding it", () -> results(room) != null && results(room).getAdapter().getCount() == 2);
        ListView list = results(room);
        // A row built with no convert view; the basement comes first, with one concern.
        View basement = list.getAdapter().getView(0, null, list);
        assertEquals("Basement - Foundation", ((TextView) basement.findViewById(R.id.room_and_item_name)).getText().toString());
        assertEquals("1", ((TextView) basement.findViewById(R.id.concern_count)).getText().toString());
        // Clicking the second result with no view switches the room screen to the exterior and
        // starts the item screen on the foundation there.
        list.performItemClick(null, 1, 0);
        waitFor("the room switch", () -> "Exterior Ground View".equals(selectedName(room)));
        // Consumes the started intent to read the room and item it was given.
        Intent next = shadowOf(room).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("room-1001-exterior", next.getStringExtra("arg_property_room_id"));
        assertEquals("pi-1001-foundation", next.getStringExtra("arg_property_item_id"));
    }

    @Test
    public void openSwitchRenameAndDeleteItem() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Basement");
        itemRow(room, "Electrical", "Electrical Panel").performClick();
        ItemDetailsActivity item = AppTest.<ItemDetailsActivity>startNext(room).get();
        waitFor("the item page", () -> page(item) != null && "Electrical Panel".equals(selectedName(item)));
        // The item screen is titled with the room's name, not the item's.
        assertEquals("Basement", item.getSupportActionBar().getTitle());
        ViewPager pager = item.findViewById(R.id.pager);
        int foundation = navigationNames(item).indexOf("Foundation");
        // The pull-down and the pager share positions, so selecting an index moves the pager to
        // that same index.
        navigation(item).setSelection(foundation);
        assertEquals(foundation, pager.getCurrentItem());

        shadowOf(item).clickMenuItem(R.id.action_edit_item_name);
        // The rename dialog starts with the current name.
        AlertDialog d = dialog(item, "editItemName");
        EditText text = d.findViewById(R.id.text);
        assertEquals("Foundation", text.getText().toString());
        text.setText("Foundation Walls");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new name", () -> "Foundation Walls".equals(selectedName(item)));
        // The name lives on the shared property_items row, and one UPDATE of that row is queued.
        assertEquals("Foundation Walls", string("SELECT name FROM property_items WHERE id = 'pi-1001-foundation'"));
        assertEquals(1, count("inspection_sync", "table_name = 'property_items' AND method = 'UPDATE' AND resource_id = 'pi-1001-foundation'"));

        // The foundation is in the exterior too: only its link and concerns in this room go.
        shadowOf(item).clickMenuItem(R.id.action_delete_item);
        dialog(item, "deleteItem").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting closes the item screen.
        waitFor("the screen to close", item::isFinishing);
        // The basement link and the basement concern are gone, the exterior link stays, and one
        // DELETE of the removed link is queued.
        assertEquals(0, count("property_room_items", "id = 'pi-1001-foundation-in-room-1001-basement'"));
        assertEquals(1, count("property_room_items", "property_item = 'pi-1001-foundation'"));
        assertEquals(0, count("property_problems", "id = '00000000-0000-4000-8000-100100000003'"));
        assertEquals(1, count("inspection_sync", "table_name = 'property_room_items' AND method = 'DELETE' AND resource_id = 'pi-1001-foundation-in-room-1001-basement'"));
    }

    @Test
    public void itemConcernsOpenTheConcernScreens() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Basement");
        itemRow(room, "Plumbing", "Water Heater").performClick();
        ItemDetailsActivity item = AppTest.<ItemDetailsActivity>startNext(room).get();
        waitFor("the concerns", () -> page(item) != null && page(item).findViewById(R.id.yes_concerns).isShown());
        RecyclerView concerns = page(item).findViewById(R.id.concerns_container);
        // A RecyclerView creates child views only when laid out, so getChildAt would find none
        // before this.
        layOut(concerns);
        assertEquals(2, concerns.getAdapter().getItemCount());
        TextView first = concerns.getChildAt(0).findViewById(R.id.text);
        String concern = string("SELECT description FROM problems WHERE id = 'pb-wh-tpr'");
        // Each concern reads as the catalogue description followed by the room in parentheses.
        assertEquals(concern + " (Basement)", first.getText().toString());

        concerns.getChildAt(0).performClick();
        // Peeking leaves the intent in place for startNext; the concern viewer is started for a
        // result.
        Intent view = shadowOf(item).peekNextStartedActivityForResult().intent;
        assertEquals("00000000-0000-4000-8000-100100000001", view.getStringExtra("arg_property_problem_id"));
        assertEquals("room-1001-basement", view.getStringExtra("arg_property_room_id"));
        ViewProblemActivity viewer = AppTest.<ViewProblemActivity>startNext(item).get();
        // The viewer's title joins item, room and concern with slashes.
        waitFor("the concern page", () -> ("Water Heater / Basement / " + concern).equals(String.valueOf(viewer.getSupportActionBar().getTitle())));

        page(item).findViewById(R.id.btn_add_concern).performClick();
        Intent add = shadowOf(item).peekNextStartedActivityForResult().intent;
        // The add-concern screen gets the item id under an "extra_" key, while the viewer used
        // "arg_" keys.
        assertEquals("pi-1001-water-heater", add.getStringExtra("extra_property_item_id"));
        assertFalse(AppTest.<AddEditProblemActivity>startNext(item).get().isFinishing());
    }

    /** The list of the find-results dialog, which is shown without a tag. */
    private static ListView results(RoomDetailsActivity room) {
        // Looks for a FindItemResultsDialogFragment whose dialog exists. Returns null until the
        // dialog shows, which lets the caller's wait poll on it.
        for (android.support.v4.app.Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.cynevio.mobile.fragment.FindItemResultsDialogFragment && ((DialogFragment) f).getDialog() != null) {
                return ((android.app.AlertDialog) ((DialogFragment) f).getDialog()).getListView();
            }
        }
        return null;
    }
}
