package com.cynevio.mobile.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v4.app.DialogFragment;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsTest extends InspectionScreenTest {

    @Test
    public void setItemStatusInRoomAndOnItemScreen() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Basement");
        View panel = itemRow(room, "Electrical", "Electrical Panel");
        panel.findViewById(R.id.btnNA).performClick();
        assertTrue(panel.findViewById(R.id.btnNA).isSelected());
        String roomItem = "pi-1001-electrical-panel-in-room-1001-basement";
        waitFor("the sync row", () -> count("inspection_sync", "table_name = 'property_room_items' AND method = 'UPDATE' AND resource_id = ?", roomItem) == 1);
        assertEquals("10", string("SELECT status FROM property_room_items WHERE id = ?", roomItem));
        // The water heater has concerns in this room: its status can't be changed.
        assertFalse(itemRow(room, "Plumbing", "Water Heater").findViewById(R.id.btnNA).isEnabled());

        itemRow(room, "Electrical", "Electrical Panel").performClick();
        ItemDetailsActivity item = AppTest.<ItemDetailsActivity>startNext(room).get();
        waitFor("the item page", () -> page(item) != null && page(item).findViewById(R.id.btnNA).isSelected());
        // The screen shows the stored status again once its loader reloads after the write.
        page(item).findViewById(R.id.btnNotTested).performClick();
        waitFor("the sync row", () -> count("inspection_sync", "table_name = 'property_room_items' AND method = 'UPDATE' AND resource_id = ?", roomItem) == 2);
        assertEquals("15", string("SELECT status FROM property_room_items WHERE id = ?", roomItem));

        navigation(item).setSelection(navigationNames(item).indexOf("Water Heater"));
        waitFor("the water heater's concerns to lock its status", () -> page(item).findViewById(R.id.yes_concerns).isShown()
                && !page(item).findViewById(R.id.btnNotTested).isEnabled());
    }

    @Test
    public void addAndFindItem() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Kitchen");
        shadowOf(room).clickMenuItem(R.id.action_add_item);
        AlertDialog add = dialog(room, "addItem");
        pick(add.findViewById(R.id.find_item_text), "dish", "Dishwasher");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the item screen", () -> shadowOf(room).peekNextStartedActivity() != null);
        ItemDetailsActivity item = AppTest.<ItemDetailsActivity>startNext(room).get();
        waitFor("the new item", () -> page(item) != null && "Dishwasher".equals(selectedName(item)));
        String added = string("SELECT id FROM property_items WHERE item = 'it-dishwasher' AND property = ? AND status = 20", PROPERTY);
        assertEquals(1, count("property_room_items", "property_room = 'room-1001-kitchen' AND property_item = ?", added));
        assertEquals(1, count("inspection_sync", "table_name = 'property_items' AND method = 'INSERT' AND resource_id = ?", added));

        shadowOf(room).clickMenuItem(R.id.action_find_item);
        AlertDialog find = dialog(room, RoomDetailsActivity.TAG_FIND_ITEM);
        pick(find.findViewById(R.id.find_item_text), "found", "Foundation");
        find.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the rooms holding it", () -> results(room) != null && results(room).getAdapter().getCount() == 2);
        ListView list = results(room);
        list.performItemClick(null, 1, 0);
        waitFor("the room switch", () -> "Exterior Ground View".equals(selectedName(room)));
        Intent next = shadowOf(room).getNextStartedActivity();
        assertEquals(ItemDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("room-1001-exterior", next.getStringExtra("arg_property_room_id"));
        assertEquals("pi-1001-foundation", next.getStringExtra("arg_property_item_id"));
    }

    /** The list of the find-results dialog, which is shown without a tag. */
    private static ListView results(RoomDetailsActivity room) {
        for (android.support.v4.app.Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.cynevio.mobile.fragment.FindItemResultsDialogFragment && ((DialogFragment) f).getDialog() != null) {
                return ((android.app.AlertDialog) ((DialogFragment) f).getDialog()).getListView();
            }
        }
        return null;
    }
}
