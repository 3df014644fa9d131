/*
 * Robolectric tests that drive the inspection details and room screens through their dialogs,
 * navigation spinner and menus, then query the database for the rows each action leaves. Each test
 * starts from openDetails, clicks through the UI, and uses waitFor wherever the screen updates
 * asynchronously. It then checks the room, item and limitation tables with count and string, along
 * with the inspection_sync rows queued for each insert, update or delete. The private toggle
 * helper is passed to forResult to tick or untick a limitation on the limitations screen.
 */
package com.cynevio.mobile.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomsTest extends InspectionScreenTest {

    @Test
    public void addAndDeleteRoom() throws Exception {
        InspectionDetailsActivity details = openDetails();
        // The property's item count is recorded before the add, so the later assertion can require
        // exactly four newly created items.
        long items = count("property_items", "property = ?", PROPERTY);
        details.findViewById(R.id.add_new_room_button).performClick();
        AlertDialog d = dialog(details, "addRoomName");
        AutoCompleteTextView text = d.findViewById(R.id.text);
        text.setText("sement");
        // The suggestion adapter filters asynchronously, so the test waits for it. "sement"
        // matches inside names, not only at their start, and yields two suggestions with Basement
        // first.
        waitFor("suggestions", () -> text.getAdapter().getCount() == 2);
        assertEquals("Basement", text.getAdapter().getItem(0));
        text.setText("Basement");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The property already has a room called Basement, so the added one gets the ordinal name
        // "2nd Basement".
        waitFor("the new room", () -> roomView(details, "2nd Basement") != null);

        // The new room's id is found by its generated name and its room type, and the checks below
        // use it.
        String room = string("SELECT id FROM property_rooms WHERE name = '2nd Basement' AND type = 'rt-basement'");
        assertEquals("lim-room-basement-finished",
                string("SELECT limitation FROM property_room_limitations WHERE property_room = ?", room));
        assertEquals(7, count("property_room_items", "property_room = ?", room));
        // Shared items already on the property are linked, the others are created.
        assertEquals(1, count("property_room_items", "property_room = ? AND property_item = 'pi-1001-foundation'", room));
        // Seven items are linked but only four are created, so three of the links reuse the
        // property's existing items, the foundation among them.
        assertEquals(items + 4, count("property_items", "property = ?", PROPERTY));
        // Exactly one INSERT is queued for the new room, so adding a room does not queue it twice.
        assertEquals(1, count("inspection_sync", "table_name = 'property_rooms' AND method = 'INSERT' AND resource_id = ?", room));

        // The Bedrooms group row is clicked first so that the Master Bedroom row can be found
        // inside it.
        details.findViewById(R.id.rooms).findViewWithTag("Bedrooms").findViewById(R.id.room_group_row).performClick();
        roomView(details, "Master Bedroom").findViewById(R.id.delete_button).performClick();
        dialog(details, "tag_delete_room").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The whole Bedrooms group view disappears once its only room is deleted, which is what
        // this wait detects.
        waitFor("the room to go", () -> details.findViewById(R.id.rooms).findViewWithTag("Bedrooms") == null);
        assertEquals(0, count("property_rooms", "id = 'room-1001-master-bedroom'"));
        // A deleted room is removed from property_rooms, and the deletion is kept only as a DELETE
        // row in the sync queue.
        assertEquals(1, count("inspection_sync", "table_name = 'property_rooms' AND method = 'DELETE' AND resource_id = 'room-1001-master-bedroom'"));

        // The first bedroom of a property is numbered too.
        details.findViewById(R.id.add_new_room_button).performClick();
        // With no bedroom left after the delete, this add checks the numbering starting point.
        AlertDialog bedroom = dialog(details, "addRoomName");
        ((EditText) bedroom.findViewById(R.id.text)).setText("Bedroom");
        bedroom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new bedroom", () -> roomView(details, "1st Bedroom") != null);
    }

    /** Two room names are commands: they queue the whole inspection for sync, or drop its queue. */
    @Test
    public void syncCommandsAsRoomNames() throws Exception {
        InspectionDetailsActivity details = openDetails();
        // All rooms of every property are counted, so the final check proves neither command name
        // was saved as a room.
        long rooms = count("property_rooms", null);
        for (String command : new String[] {"!forcefullsync", "!wipesyncdata"}) {
            details.findViewById(R.id.add_new_room_button).performClick();
            AlertDialog d = dialog(details, "addRoomName");
            ((EditText) d.findViewById(R.id.text)).setText(command);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // No room view appears for a command, so the only sign that it ran is the dialog
            // fragment going away.
            waitFor("the dialog to go", () -> details.getSupportFragmentManager().findFragmentByTag("addRoomName") == null);
            if (command.equals("!forcefullsync")) {
                // Right after "!forcefullsync", the property has one queued property_rooms row for
                // each of its rooms, e.g. four rooms give four rows.
                assertEquals(count("property_rooms", "property = ?", PROPERTY),
                        count("inspection_sync", "table_name = 'property_rooms' AND property_id = ?", PROPERTY));
            }
        }
        // "!wipesyncdata" then empties the queue for the property, including the rows the full
        // sync had just added.
        assertEquals(0, count("inspection_sync", "property_id = ?", PROPERTY));
        assertEquals(rooms, count("property_rooms", null));
    }

    @Test
    public void renameSwitchAddAndDeleteOnRoomScreen() throws Exception {
        InspectionDetailsActivity details = openDetails();
        RoomDetailsActivity room = openRoom(details, "Basement");
        // The list of systems is passed as the failure message, so a failing run shows what the
        // screen actually listed.
        assertTrue(systems(room).toString(), systems(room).contains("Plumbing"));
        shadowOf(room).clickMenuItem(R.id.action_edit_room_name);
        AlertDialog d = dialog(room, "editRoomName");
        EditText text = d.findViewById(R.id.text);
        // The rename dialog opens prefilled with the room's current name.
        assertEquals("Basement", text.getText().toString());
        text.setText("Lower Level");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new name is shown in the navigation spinner, and the stored row is checked after
        // that.
        waitFor("the new name", () -> navigationNames(room).contains("Lower Level"));
        assertEquals("Lower Level", string("SELECT name FROM property_rooms WHERE id = 'room-1001-basement'"));
        assertEquals(1, count("inspection_sync", "table_name = 'property_rooms' AND method = 'UPDATE' AND resource_id = 'room-1001-basement'"));

        // The spinner's last row adds a room, which the screen then shows.
        navigation(room).setSelection(navigationNames(room).size() - 1);
        AlertDialog add = dialog(room, "addRoomName");
        ((EditText) add.findViewById(R.id.text)).setText("Bedroom");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Master Bedroom still exists in this test, so the added bedroom is numbered "2nd".
        // The screen switches to it, which selectedName shows.
        waitFor("the new room", () -> "2nd Bedroom".equals(selectedName(room)));
        waitFor("its items", () -> systems(room).contains("Interior"));
        // The new room is looked up by its name through a subquery, since its id is generated.
        assertEquals(7, count("property_room_items", "property_room = (SELECT id FROM property_rooms WHERE name = '2nd Bedroom')"));

        navigation(room).setSelection(navigationNames(room).indexOf("Kitchen"));
        // Choosing Kitchen in the spinner reloads the entries, and the wait for Appliances shows
        // that the kitchen's systems replaced the bedroom's.
        waitFor("the kitchen's items", () -> systems(room).contains("Appliances"));

        // Deleting the kitchen from the menu goes back up to the details screen, which reloads its rooms.
        shadowOf(room).clickMenuItem(R.id.action_delete_room);
        dialog(room, "tag_delete_room").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the way back", room::isFinishing);
        // The up navigation intent is only recorded, not delivered, so the test takes it and
        // passes it on itself.
        Intent up = shadowOf(room).getNextStartedActivity();
        assertEquals(InspectionDetailsActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(0, count("property_rooms", "id = 'room-1001-kitchen'"));
        // Until the intent arrives, the details screen still shows the deleted Kitchen.
        assertTrue(roomView(details, "Kitchen") != null);
        // The intent is delivered by hand through onNewIntent, which makes the details screen
        // reload its rooms and drop the Kitchen.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(details, up);
        waitFor("the reload", () -> roomView(details, "Kitchen") == null);
    }

    /** Ticks or unticks the limitation on the limitations screen, then Done. */
    private static void toggle(LimitationsActivity screen, String description) {
        // layOut is applied first, so the recycler's rows are present as child views before they
        // are searched.
        RecyclerView rows = layOut((RecyclerView) screen.findViewById(R.id.limitations_recycler_view));
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(android.R.id.text1);
            if (text.getText().toString().equals(description)) {
                // Every row whose text equals the description is clicked, and each click flips
                // that row's ticked state.
                rows.getChildAt(i).performClick();
            }
        }
        shadowOf(screen).clickMenuItem(R.id.action_done);
    }

    @Test
    public void roomSystemAndItemLimitations() throws Exception {
        RoomDetailsActivity room = openRoom(openDetails(), "Basement");
        TextView badge = room.findViewById(R.id.img_disclaimers).findViewById(R.id.text);
        // The basement starts with one room limitation, so the badge must read "1" and be visible.
        waitFor("the room's limitation", () -> "1".equals(badge.getText().toString()) && badge.isShown());
        room.findViewById(R.id.label_disclaimers).performClick();
        // The forResult condition waits for the single DELETE queued when the ticked basement
        // limitation is unticked.
        forResult(room, LimitationsActivity.class, screen -> toggle(screen, string("SELECT description FROM limitations WHERE id = 'lim-room-basement-finished'")),
                () -> count("inspection_sync", "table_name = 'property_room_limitations' AND method = 'DELETE'") == 1);
        assertEquals(0, count("property_room_limitations", "property_room = 'room-1001-basement'"));
        waitFor("the badge to go", () -> !badge.isShown());

        ViewGroup entries = room.findViewById(R.id.entries);
        // The entry views are indexed in the same order as systems(room), so the Electrical
        // position selects its row.
        entries.getChildAt(systems(room).indexOf("Electrical")).findViewById(R.id.btn_edit_system_disclaimers).performClick();
        // A ticked system limitation is stored in property_limitations against the property. Its
        // sync row carries the limitation id in resource_id_2.
        forResult(room, LimitationsActivity.class, screen -> toggle(screen, string("SELECT description FROM limitations WHERE id = 'lim-system-electrical-concealed'")),
                () -> count("inspection_sync", "table_name = 'property_limitations' AND method = 'INSERT' AND resource_id_2 = 'lim-system-electrical-concealed'") == 1);
        assertEquals(1, count("property_limitations", "property = ? AND limitation = 'lim-system-electrical-concealed'", PROPERTY));

        itemRow(room, "Plumbing", "Water Heater").performClick();
        ItemDetailsActivity item = AppTest.<ItemDetailsActivity>startNext(room).get();
        // The item screen builds its page asynchronously, so the test waits for it before reading
        // the badge.
        waitFor("the item page", () -> page(item) != null);
        TextView itemBadge = page(item).findViewById(R.id.img_disclaimers).findViewById(R.id.text);
        waitFor("the item's limitation", () -> "1".equals(itemBadge.getText().toString()));
        page(item).findViewById(R.id.label_disclaimers).performClick();
        forResult(item, LimitationsActivity.class, screen -> {
            // The inspector is a group admin: the scope is offered; this one is for this property only.
            ((Spinner) screen.findViewById(R.id.scope)).setSelection(1);
            ((TextView) screen.findViewById(R.id.custom_limitation_description)).setText("Tank label unreadable");
            screen.findViewById(R.id.add_custom_limitation_button).performClick();
            RecyclerView rows = screen.findViewById(R.id.limitations_recycler_view);
            // Two rows are expected: the item's existing limitation plus the custom one just
            // added.
            waitFor("the new limitation", () -> rows.getAdapter().getItemCount() == 2);
            shadowOf(screen).clickMenuItem(R.id.action_done);
        }, () -> count("inspection_sync", "table_name = 'property_item_limitations' AND method = 'INSERT'") == 1);
        // A custom limitation becomes a new limitations row of type item, tied to the water heater
        // item and to this property.
        String custom = string("SELECT id FROM limitations WHERE description = 'Tank label unreadable' AND type = 'item' AND item = 'it-water-heater' AND property = ?", PROPERTY);
        assertEquals(1, count("property_item_limitations", "property_item = 'pi-1001-water-heater' AND limitation = ?", custom));
        // Both the new limitation definition and its link to the item are queued for sync.
        assertEquals(1, count("inspection_sync", "table_name = 'limitations' AND method = 'INSERT' AND resource_id = ?", custom));
        // Once the screen returns, the badge rises from "1" to "2".
        waitFor("the item's count", () -> "2".equals(itemBadge.getText().toString()));
    }
}
