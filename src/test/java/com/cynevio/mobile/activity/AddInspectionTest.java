/*
 * Drives adding an inspection from the dashboard. Tapping add asks for coarse location, sometimes
 * after a rationale dialog. The test answers the permission request, opens AddInspectionActivity
 * from the recorded intent, types an address and passes the result back to the dashboard. The
 * server's answer then decides the rest: the property is listed directly, a unit picker or a
 * room-details form appears, or an alert shows the server's message. The checks read the dashboard
 * lists, local tables and the property the server stored.
 */
package com.cynevio.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: create a new inspection from the dashboard (POST properties answered 201, 300 or 424). */
public class AddInspectionTest extends AppTest {

    private static final String EVERGREEN = "742 Evergreen Terrace, Springfield, IL 62704";
    /**
     * The address for which the server offers several units, three as severalUnitsAskForTheUnit
     * asserts.
     */
    private static final String HARBOR = "100 Harbor View Dr, Springfield, IL 62701";

    /**
     * Each test sets this. The permission and result helpers all act on it.
     */
    private InspectionListsActivity dashboard;
    /**
     * Stored by openAddInspection and reused by saveAddress, so the result is delivered against
     * the same request.
     */
    private Intent addRequest;

    @Test
    public void addressFoundIsListedWithItsPrototypeRooms() throws Exception {
        dashboard = startDashboardWithData().get();
        dashboard.findViewById(R.id.add_inspection_button).performClick();
        grantLocation(true);
        AddInspectionActivity add = openAddInspection();

        add.findViewById(R.id.add_inspection_save_button).performClick();
        // An empty address keeps the screen open and sets an error on the field.
        assertFalse("an empty address is refused", add.isFinishing());
        assertNotNull(((EditText) add.findViewById(R.id.add_inspection_address)).getError());

        saveAddress(add, EVERGREEN);
        waitFor("the new inspection listed", () -> listed(EVERGREEN));
        String id = string("SELECT id FROM properties WHERE full_address = ?", EVERGREEN);
        // Prototype rooms are stored for the id of the new property.
        assertTrue(count("properties_prototype_rooms", "property = ?", id) > 0);
        // The server keeps the address as a nested object with a fullAddress field.
        assertEquals(EVERGREEN, server.resource("properties", id).getJSONObject("address").getString("fullAddress"));
    }

    @Test
    public void severalUnitsAskForTheUnit() throws Exception {
        dashboard = startDashboardWithData().get();
        addAfterRationale();
        grantLocation(true);
        saveAddress(openAddInspection(), HARBOR);

        DialogFragment select = waitForDialog("select_unit_dialog");
        android.app.AlertDialog dialog = (android.app.AlertDialog) select.getDialog();
        ListView units = dialog.getListView();
        assertEquals(3, units.getCount());
        // Position 1 is the second of the three units. The assertion below expects its full
        // address with "Unit 2B".
        units.performItemClick(units.getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the chosen unit listed", () -> listed(HARBOR));
        assertEquals(1, count("properties", "full_address = ?", "100 Harbor View Dr Unit 2B, Springfield, IL 62701"));
    }

    @Test
    public void unknownAddressAsksForTheDetails() throws Exception {
        dashboard = startDashboardWithData().get();
        addAfterRationale();
        // A denial still goes on to add the inspection.
        grantLocation(false);
        String address = "9 Nowhere Lane, Springfield, IL 62701";
        saveAddress(openAddInspection(), address);

        DialogFragment details = waitForDialog("new_inspection_details_dialog");
        View form = details.getView();
        ((EditText) form.findViewById(R.id.bedroomsEditText)).setText("2");
        ((CheckBox) form.findViewById(R.id.masterBedroomCheckbox)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.kitchenCheckbox)).setChecked(true);
        ((EditText) form.findViewById(R.id.otherRoomEditText)).setText("Sunroom");
        form.findViewById(R.id.addOtherRoomButton).performClick();
        form.findViewById(R.id.btn_ok).performClick();

        waitFor("the new inspection listed", () -> listed(address));
        String id = string("SELECT id FROM properties WHERE full_address = ?", address);
        JSONObject property = server.resource("properties", id);
        assertEquals("[\"Master Bedroom\",\"2nd Bedroom\",\"Kitchen\",\"Sunroom\"]", roomNames(property));
    }

    @Test
    public void detailsSentBeforeAnyRoomTypeIsStoredShowTheServersAnswer() throws Exception {
        dashboard = startDashboardWithData().get();
        // With room_types empty, the rooms sent carry no known type, so the server answers with an
        // error message instead of creating the property.
        CyneVioApplication.getDatabase().delete("room_types", null, null);
        addAfterRationale();
        grantLocation(false);
        saveAddress(openAddInspection(), "9 Nowhere Lane, Springfield, IL 62701");

        DialogFragment details = waitForDialog("new_inspection_details_dialog");
        ((EditText) details.getView().findViewById(R.id.bedroomsEditText)).setText("1");
        details.getView().findViewById(R.id.btn_ok).performClick();

        // The progress dialog shows first; the alert with the server's answer follows it.
        waitFor("the server's answer", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ShadowDialog.getLatestDialog() != details.getDialog());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Room 1 has a missing or unknown room type\n", message.getText().toString());
    }

    /** Add inspection when the location rationale is due: NeedLocationPermissionDelegate's dialog, OK. */
    private void addAfterRationale() {
        // Makes the system report that a rationale is due, so tapping add shows the dialog before
        // asking.
        shadowOf(context.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        dashboard.findViewById(R.id.add_inspection_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper by the OK click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the location request of the dispatcher, as the system would. */
    private void grantLocation(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // The permission is granted only on true, so a denial leaves it ungranted.
        if (granted) {
            shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Delivers the answer straight to the dashboard, with the request code it used.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private AddInspectionActivity openAddInspection() {
        waitFor("the add inspection screen", () -> {
            ShadowActivity.IntentForResult next = shadowOf(dashboard).peekNextStartedActivityForResult();
            // An intent with no component is the system's permission request. It is removed so
            // that the next peek can reach the add screen's intent.
            if (next != null && next.intent.getComponent() == null) {
                shadowOf(dashboard).getNextStartedActivityForResult(); // the system's permission request
            }
            return next != null && next.intent.getComponent() != null;
        });
        // Removes the add screen's intent from the recorded starts and keeps it for saveAddress.
        addRequest = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(AddInspectionActivity.class.getName(), addRequest.getComponent().getClassName());
        return Robolectric.buildActivity(AddInspectionActivity.class, addRequest).setup().get();
    }

    private void saveAddress(AddInspectionActivity add, String address) {
        ((EditText) add.findViewById(R.id.add_inspection_address)).setText(address);
        add.findViewById(R.id.add_inspection_save_button).performClick();
        // A valid address finishes the screen with RESULT_OK.
        assertTrue(add.isFinishing());
        ShadowActivity shadow = shadowOf(add);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Passes the add screen's result back to the dashboard under the original request.
        shadowOf(dashboard).receiveResult(addRequest, shadow.getResultCode(), shadow.getResultIntent());
    }

    private DialogFragment waitForDialog(String tag) {
        // The dashboard shows these dialogs as fragments found by tag.
        waitFor(tag, () -> dashboard.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Whether a row of the dashboard's lists shows the street of this address. */
    private boolean listed(String fullAddress) {
        // The street is everything before the first comma, so each address passed in must contain
        // one.
        String street = fullAddress.substring(0, fullAddress.indexOf(','));
        // Both the open and scheduled lists are searched.
        for (int list : new int[] {R.id.open_inspections_list_view, R.id.scheduled_inspections_list_view}) {
            ListView view = dashboard.findViewById(list);
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                // Builds each row's view from the adapter to read its first text line.
                TextView line1 = view.getAdapter().getView(i, null, view).findViewById(R.id.inspection_item_line1);
                if (line1.getText().toString().startsWith(street)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String roomNames(JSONObject property) throws Exception {
        JSONArray names = new JSONArray();
        // Names are collected in the order the server stores the rooms.
        JSONArray rooms = property.getJSONArray("propertyRooms");
        for (int i = 0; i < rooms.length(); i++) {
            names.put(rooms.getJSONObject(i).optString("name"));
        }
        return names.toString();
    }
}
