package com.cynevio.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.cynevio.mobile.R;
import com.cynevio.mobile.data.PropertyRoomsTableHelper;
import com.cynevio.mobile.data.RoomItemsSpecificationCursorLoader;
import com.cynevio.mobile.domain.PropertyRoom;
import com.cynevio.mobile.fragment.EditTextDialogFragment;
import com.cynevio.mobile.fragment.RoomItemsSpecificationDetailFragment;
import com.cynevio.mobile.fragment.RoomItemsSpecificationsListFragment;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

/**
 * An activity showing the location of a room and the specifications of every item in it. The
 * list is a {@link RoomItemsSpecificationsListFragment}. A selected row is edited in a
 * {@link RoomItemsSpecificationDetailFragment} that replaces the list in the same container; Back
 * or Up returns to the list, which is then reloaded.
 */
public class RoomItemsSpecificationsListActivity extends AppCompatActivity implements
        RoomItemsSpecificationsListFragment.Callbacks,
        RoomItemsSpecificationDetailFragment.Callbacks,
        EditTextDialogFragment.EditTextDialogListener {

    private static final String TAG = LogUtils
            .makeLogTag(RoomItemsSpecificationsListActivity.class);

    // Included in arguments
    public static final String ARG_PROPERTY_ROOM_ID = "arg_property_room_id";

    private static final String TAG_LIST_FRAGMENT = "tag_room_items_specifications_list";
    private static final String TAG_DETAIL_FRAGMENT = "tag_room_items_specification_detail";

    private String mPropertyRoomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_items_specifications_list);

        mPropertyRoomId = getIntent().getStringExtra(ARG_PROPERTY_ROOM_ID);

        // After a recreation the fragment manager has restored the fragments and the back stack.
        if (savedInstanceState == null) {
            RoomItemsSpecificationsListFragment listFragment = new RoomItemsSpecificationsListFragment();
            Bundle extras = getIntent().getExtras();
            // The fragment writes its reopen position into its arguments, so they must exist.
            listFragment.setArguments(extras != null ? extras : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.room_items_specifications_list_container, listFragment, TAG_LIST_FRAGMENT)
                    .commit();
        }

        // Back from the detail shows the list again. Its values may have changed there.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    refreshListView();
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            PropertyRoom room = mPropertyRoomId != null
                    ? new PropertyRoomsTableHelper().getById(mPropertyRoomId) : null;
            if (room != null && room.getName() != null) {
                actionBar.setTitle(String.format("%s %s", room.getName(),
                        getString(R.string.descriptions)));
            } else {
                actionBar.setTitle(getString(R.string.descriptions));
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up button was pressed: from the detail back to the list, from the list out.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Callback method from {@link RoomItemsSpecificationsListFragment.Callbacks}. A null
     * specification id is the room's location row.
     */
    @Override
    public void onItemSelected(int position, String propertyItemId, String propertyConcernId,
                               RoomItemsSpecificationCursorLoader.Mode cursorLoaderMode) {
        Log.d(TAG, "onItemSelected(), position: " + position + ", propertyItemId: "
                + propertyItemId + ", specificationId: " + propertyConcernId);

        Bundle arguments = new Bundle();
        arguments.putString(RoomItemsSpecificationDetailFragment.ARG_PROPERTY_ROOM_ID, mPropertyRoomId);
        arguments.putString(RoomItemsSpecificationDetailFragment.ARG_PROPERTY_ITEM_ID, propertyItemId);
        arguments.putString(RoomItemsSpecificationDetailFragment.ARG_SPECIFICATION_ID, propertyConcernId);

        RoomItemsSpecificationDetailFragment fragment = new RoomItemsSpecificationDetailFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.room_items_specifications_list_container, fragment, TAG_DETAIL_FRAGMENT)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Callback method from {@link RoomItemsSpecificationDetailFragment.Callbacks}. The list is
     * reloaded when it is showing; otherwise it is reloaded on its return.
     */
    @Override
    public void onSpecificationValuesChanged() {
        Log.d(TAG, "onSpecificationValuesChanged()");
        refreshListView();
    }

    @Override
    public void onTextChanged(int titleId, String text) {
        Log.d(TAG, "onTextChanged(): text=" + text);
        if (titleId == R.string.add_new) {
            RoomItemsSpecificationDetailFragment frag = (RoomItemsSpecificationDetailFragment)
                    getSupportFragmentManager().findFragmentByTag(TAG_DETAIL_FRAGMENT);
            if (frag == null) {
                return;
            }
            // A value that is already selected is not added again. The dialog reopens with a
            // notice.
            if (!frag.valueIsSelected(text)) {
                frag.addNewValue(text);
                // Detaching and reattaching rebuilds the fragment's view, so the added value
                // appears.
                getSupportFragmentManager().beginTransaction()
                        .detach(frag)
                        .attach(frag)
                        .commit();
            } else {
                frag.showAddNewItemDialog();
                Utility.showToast(this, R.string.same_value, Toast.LENGTH_SHORT);
            }
        }
    }

    private void refreshListView() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_LIST_FRAGMENT);
        if (fragment != null && fragment.isAdded() && fragment.getView() != null) {
            ((RoomItemsSpecificationsListFragment) fragment).refreshListView();
        }
    }
}
