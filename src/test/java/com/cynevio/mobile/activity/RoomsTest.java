package com.cynevio.mobile.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomsTest extends AppTest {

    private static final String PROPERTY = "prop-1001";

    /** Dashboard → open inspection row → summary → Update: the inspection details screen. */
    private InspectionDetailsActivity openDetails() throws Exception {
        InspectionListsActivity dashboard = startDashboardWithData().get();
        ListView open = dashboard.findViewById(R.id.open_inspections_list_view);
        waitFor("the open inspection", () -> open.getAdapter().getCount() == 1);
        open.performItemClick(null, 0, 0);
        InspectionSummaryActivity summary = AppTest.<InspectionSummaryActivity>startNext(dashboard).get();
        summary.findViewById(R.id.update_inspection_button).performClick();
        InspectionDetailsActivity details = AppTest.<InspectionDetailsActivity>startNext(summary).get();
        waitFor("the rooms", () -> roomView(details, "Kitchen") != null);
        return details;
    }

    private static View roomView(FragmentActivity activity, String name) {
        ViewGroup rooms = activity.findViewById(R.id.rooms);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        rooms.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == R.id.room_name && ((TextView) v).getText().toString().equals(name)) {
                return (View) v.getParent();
            }
        }
        return null;
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        waitFor("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void dump(String sql, String... args) {
        try (android.database.Cursor c = com.cynevio.mobile.CyneVioApplication.getDatabase().rawQuery(sql, args)) {
            System.out.println("== " + sql);
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                System.out.println(b);
            }
        }
    }

    /** Taps the room row on the details screen and starts the room screen it opens. */
    private RoomDetailsActivity openRoom(InspectionDetailsActivity details, String name) throws Exception {
        roomView(details, name).performClick();
        RoomDetailsActivity room = AppTest.<RoomDetailsActivity>startNext(details).get();
        waitFor("the room's items", () -> ((ViewGroup) room.findViewById(R.id.entries)).getChildCount() > 0);
        return room;
    }

    private static java.util.List<String> systems(RoomDetailsActivity room) {
        ViewGroup entries = room.findViewById(R.id.entries);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            names.add(((TextView) entries.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    private static android.widget.Spinner roomSpinner(RoomDetailsActivity room) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(room.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof android.widget.Spinner) {
                return (android.widget.Spinner) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no room spinner");
    }

    /** The names the room spinner of the action bar offers. */
    private static java.util.List<String> roomNames(RoomDetailsActivity room) {
        android.widget.SpinnerAdapter adapter = roomSpinner(room).getAdapter();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.database.Cursor c = (android.database.Cursor) adapter.getItem(i);
            names.add(c.getString(2));
        }
        return names;
    }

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
        waitFor("the new name", () -> roomNames(room).contains("Lower Level"));
        assertEquals("Lower Level", string("SELECT name FROM property_rooms WHERE id = 'room-1001-basement'"));
        assertEquals(1, count("inspection_sync", "table_name = 'property_rooms' AND method = 'UPDATE' AND resource_id = 'room-1001-basement'"));

        roomSpinner(room).setSelection(roomNames(room).indexOf("Kitchen"));
        waitFor("the kitchen's items", () -> systems(room).contains("Appliances"));

        // The spinner's last row adds a room, which the screen then shows.
        roomSpinner(room).setSelection(roomNames(room).size() - 1);
        AlertDialog add = dialog(room, "addRoomName");
        ((EditText) add.findViewById(R.id.text)).setText("Bedroom");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new room", () -> "2nd Bedroom".equals(roomNames(room).get(roomSpinner(room).getSelectedItemPosition())));
        waitFor("its items", () -> systems(room).contains("Interior"));
        assertEquals(7, count("property_room_items", "property_room = (SELECT id FROM property_rooms WHERE name = '2nd Bedroom')"));
    }
}
