package com.cynevio.mobile.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.cynevio.mobile.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomsTest extends InspectionScreenTest {

    @Test
    public void addAndDeleteRoom() throws Exception {
        InspectionDetailsActivity details = openDetails();
        long items = count("property_items", "property = ?", PROPERTY);
        details.findViewById(R.id.add_new_room_button).performClick();
        AlertDialog d = dialog(details, "addRoomName");
        AutoCompleteTextView text = d.findViewById(R.id.text);
        text.setText("sement");
        waitFor("suggestions", () -> text.getAdapter().getCount() == 2);
        assertEquals("Basement", text.getAdapter().getItem(0));
        text.setText("Basement");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new room", () -> roomView(details, "2nd Basement") != null);

        String room = string("SELECT id FROM property_rooms WHERE name = '2nd Basement' AND type = 'rt-basement'");
        assertEquals("lim-room-basement-finished",
                string("SELECT limitation FROM property_room_limitations WHERE property_room = ?", room));
        assertEquals(7, count("property_room_items", "property_room = ?", room));
        // Shared items already on the property are linked, the others are created.
        assertEquals(1, count("property_room_items", "property_room = ? AND property_item = 'pi-1001-foundation'", room));
        assertEquals(items + 4, count("property_items", "property = ?", PROPERTY));
        assertEquals(1, count("inspection_sync", "table_name = 'property_rooms' AND method = 'INSERT' AND resource_id = ?", room));

        roomView(details, "2nd Basement").findViewById(R.id.delete_button).performClick();
        dialog(details, "tag_delete_room").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the room to go", () -> roomView(details, "2nd Basement") == null);
        assertEquals(0, count("property_rooms", "id = ?", room));
        assertEquals(1, count("inspection_sync", "table_name = 'property_rooms' AND method = 'DELETE' AND resource_id = ?", room));
    }

    @Test
    public void renameAndSwitchRooms() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Basement");
        assertTrue(systems(room).toString(), systems(room).contains("Plumbing"));
        shadowOf(room).clickMenuItem(R.id.action_edit_room_name);
        AlertDialog d = dialog(room, "editRoomName");
        EditText text = d.findViewById(R.id.text);
        assertEquals("Basement", text.getText().toString());
        text.setText("Lower Level");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new name", () -> navigationNames(room).contains("Lower Level"));
        assertEquals("Lower Level", string("SELECT name FROM property_rooms WHERE id = 'room-1001-basement'"));
        assertEquals(1, count("inspection_sync", "table_name = 'property_rooms' AND method = 'UPDATE' AND resource_id = 'room-1001-basement'"));

        navigation(room).setSelection(navigationNames(room).indexOf("Kitchen"));
        waitFor("the kitchen's items", () -> systems(room).contains("Appliances"));

        // The spinner's last row adds a room, which the screen then shows.
        navigation(room).setSelection(navigationNames(room).size() - 1);
        AlertDialog add = dialog(room, "addRoomName");
        ((EditText) add.findViewById(R.id.text)).setText("Bedroom");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new room", () -> "2nd Bedroom".equals(selectedName(room)));
        waitFor("its items", () -> systems(room).contains("Interior"));
        assertEquals(7, count("property_room_items", "property_room = (SELECT id FROM property_rooms WHERE name = '2nd Bedroom')"));
    }
}
