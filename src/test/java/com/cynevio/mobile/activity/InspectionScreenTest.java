package com.cynevio.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reaches the inspection screens the way the user does, and reads what they show. */
abstract class InspectionScreenTest extends AppTest {

    /** The open inspection of the seed data. */
    static final String PROPERTY = "prop-1001";

    /** Dashboard → open inspection row → summary → Update: the inspection details screen. */
    InspectionDetailsActivity openDetails() throws Exception {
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

    /** Taps the room's row on the details screen and starts the room screen it opens. */
    RoomDetailsActivity openRoom(InspectionDetailsActivity details, String name) throws Exception {
        roomView(details, name).performClick();
        RoomDetailsActivity room = AppTest.<RoomDetailsActivity>startNext(details).get();
        waitFor("the room's items", () -> !systems(room).isEmpty());
        return room;
    }

    /** Expands the item's system on the room screen and returns the item's row. */
    static View itemRow(RoomDetailsActivity room, String system, String item) {
        ViewGroup entries = room.findViewById(R.id.entries);
        View systemView = entries.getChildAt(systems(room).indexOf(system));
        if (systemView.findViewById(R.id.system_items).getVisibility() != View.VISIBLE) {
            systemView.findViewById(R.id.system_row).performClick();
        }
        View row = shownText(systemView, R.id.text, item);
        while (row != null && row.getTag(R.id.tag_system) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Parent of the first shown view with that id and text, or null. */
    static View shownText(View root, int id, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == id && ((TextView) v).getText().toString().equals(text)) {
                return (View) v.getParent();
            }
        }
        return null;
    }

    static View roomView(FragmentActivity details, String name) {
        return shownText(details.findViewById(R.id.rooms), R.id.room_name, name);
    }

    static List<String> systems(RoomDetailsActivity room) {
        ViewGroup entries = room.findViewById(R.id.entries);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            names.add(((TextView) entries.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        waitFor("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types into the field and taps the suggestion with that name. */
    static void pick(AutoCompleteTextView field, String typed, String suggestion) {
        field.setText(typed);
        waitFor("suggestions", () -> field.getAdapter().getCount() > 0);
        field.showDropDown();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (suggestion.equals(((Filterable) field.getAdapter()).getFilter()
                    .convertResultToString(field.getAdapter().getItem(i)).toString())) {
                ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
                // Lays the drop-down out, so the tapped row is a child view as on a device.
                layOut(popup.getListView());
                popup.performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no suggestion " + suggestion);
    }

    /** Measures and lays the list out, so its rows are child views as on a device. */
    static <T extends View> T layOut(T list) {
        int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 800, 800);
        return list;
    }

    /**
     * Starts the screen the activity started for a result and lets the test work on it. Once it
     * has finished and what it writes in the background is stored (on a device, while the screens
     * change), its result is handed back.
     */
    static <T extends Activity> void forResult(FragmentActivity from, Class<T> type, Consumer<T> work,
            BooleanSupplier stored) throws Exception {
        Intent request = shadowOf(from).peekNextStartedActivity();
        T next = AppTest.<T>startNext(from).get();
        assertEquals(type, next.getClass());
        work.accept(next);
        waitFor(type.getSimpleName() + " to finish", next::isFinishing);
        waitFor("what it stores", stored);
        shadowOf(from).receiveResult(request, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
    }

    /** The view of the item page the pager of the item screen shows. */
    static View page(ItemDetailsActivity item) {
        ViewPager pager = item.findViewById(R.id.pager);
        if (pager.getAdapter() == null || pager.getChildCount() == 0) {
            return null;
        }
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** The list-navigation spinner of the screen's action bar. */
    static Spinner navigation(FragmentActivity activity) {
        return find(activity.getWindow().getDecorView(), Spinner.class);
    }

    /** The first view of that type under root, breadth first. */
    static <T extends View> T find(View root, Class<T> type) {
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            View v = views.poll();
            if (type.isInstance(v)) {
                return type.cast(v);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The names the navigation spinner offers (rooms or items, then the "add new" row). */
    static List<String> navigationNames(FragmentActivity activity) {
        SpinnerAdapter adapter = navigation(activity).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Cursor) adapter.getItem(i)).getString(2));
        }
        return names;
    }

    static String selectedName(FragmentActivity activity) {
        return navigationNames(activity).get(navigation(activity).getSelectedItemPosition());
    }
}
