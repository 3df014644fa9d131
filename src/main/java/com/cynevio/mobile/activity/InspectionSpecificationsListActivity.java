package com.cynevio.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.cynevio.mobile.R;
import com.cynevio.mobile.fragment.EditTextDialogFragment;
import com.cynevio.mobile.fragment.InspectionSpecificationDetailFragment;
import com.cynevio.mobile.fragment.InspectionSpecificationsListFragment;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

/**
 * An activity representing a list of Inspection Specifications. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity presents a list of
 * items, which when touched, lead to a {@link InspectionSpecificationDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and item details side-by-side
 * using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link InspectionSpecificationsListFragment} and the item details (if present) is a
 * {@link InspectionSpecificationDetailFragment}.
 */
public class InspectionSpecificationsListActivity extends AppCompatActivity implements
        InspectionSpecificationsListFragment.Callbacks,
        InspectionSpecificationDetailFragment.Callbacks, EditTextDialogFragment.EditTextDialogListener {

    private static final String TAG = LogUtils
            .makeLogTag(InspectionSpecificationsListActivity.class);

    // Included in arguments
    public static final String ARG_PROPERTY_ID = "arg_property_id";
    public static final String ARG_PROPERTY_ITEM_ID = "arg_property_item_id";
    private String mPropertyItemId;
    private String roomName;
    private String itemName;

    /**
     * The serialization (saved instance state) Bundle key representing the activated item position.
     * Only used on tablets.
     */
    private static final String STATE_ACTIVATED_LIST_ITEM_POSITION = "state_activated_list_item_position";

    /**
     * The list fragment.
     */
    private InspectionSpecificationsListFragment mListFragment;

    /**
     * The current activated item position.
     */
    private int mActivatedListItemPosition;

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet device.
     */
    private boolean mTwoPane;

    /**
     * The selected specification id in a two-pane display.
     */
    private String mSelectedSpecificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_specifications_list);

        // Get the EXTRAs passed in.
        mPropertyItemId = getIntent().getStringExtra(ARG_PROPERTY_ITEM_ID);
        roomName = getIntent().getStringExtra("arg_property_room_name");
        itemName = getIntent().getStringExtra("arg_property_item_name");

        // Create the InspectionSpecificationsListFragment and add it to this activity.
        mListFragment = new InspectionSpecificationsListFragment();
        // This bundle becomes the list fragment's arguments, plus the restored activated position.
        Bundle args = getIntent().getExtras();

        // Two-pane mode is decided purely by whether the layout has a detail container.
        if (findViewById(R.id.inspection_specification_detail_container) != null) {
            // The activity is in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the 'activated' state when touched.
            mListFragment.setActivateOnItemClick(true);
        }
        // The saved position is restored only in two-pane mode, where an item is shown activated.
        if (mTwoPane && savedInstanceState != null) {
            // Restore the selected item.
            args.putInt("activated_position",
                    savedInstanceState.getInt(STATE_ACTIVATED_LIST_ITEM_POSITION));
        }
        mListFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
            .add(R.id.inspection_specifications_list_container, mListFragment).commit();

        ActionBar actionBar = getSupportActionBar();
        // The detailed title needs both room and item names. Otherwise a generic title is used.
        if (roomName != null && itemName != null) {
            actionBar.setTitle(String.format("%s / %s %s", roomName, itemName,
                    getString(R.string.descriptions)));
        } else {
            actionBar.setTitle(getString(R.string.inspection_description));
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // The receiver is active only between onResume and onPause, so inserts broadcast while
        // paused are not seen. Each registration is removed in onPause.
        lbm.registerReceiver(mPropertyItemSpecificationInsertedReceiver,
                new IntentFilter("action_property_item_specification_inserted"));

        // In single-pane mode the list is refreshed on return, showing edits made in the detail
        // activity.
        if (!mTwoPane) {
            ((InspectionSpecificationsListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.inspection_specifications_list_container))
                    .refreshListView();
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(mPropertyItemSpecificationInsertedReceiver);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, and only in two-pane mode.
        outState.putInt(STATE_ACTIVATED_LIST_ITEM_POSITION, mActivatedListItemPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up button was pressed.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Callback method from {@link InspectionSpecificationsListFragment.Callbacks} indicating that
     * the InspectionSpecification with the given ID was selected.
     */
    @Override
    public void onItemSelected(int position, String resourceId, String specificationId) {
        // Kept for onSaveInstanceState. The id is used by displayDetailFragment.
        mActivatedListItemPosition = position;
        mSelectedSpecificationId = specificationId;
        if (mTwoPane) {
            displayDetailFragment();
        } else {
            // In single-pane mode, simply start the detail activity for the selected item ID.
            Intent detailIntent = new Intent(this,
                    InspectionSpecificationDetailActivity.class);
            // All extras are forwarded, so the detail activity receives the property or property
            // item id it requires.
            detailIntent.putExtras(getIntent());
            detailIntent.putExtra("arg_property_specification_id", specificationId);
            detailIntent.putExtra(InspectionSpecificationDetailActivity.ARG_LIST_POSITION, position);
            startActivity(detailIntent);
        }
    }

    /**
     * A fresh detail fragment is built for the current selection each time, replacing any existing
     * one.
     */
    private void displayDetailFragment() {
        Bundle arguments = new Bundle();
        arguments.putAll(getIntent().getExtras());
        arguments.putString("arg_property_specification_id",
                mSelectedSpecificationId);

        InspectionSpecificationDetailFragment fragment = new InspectionSpecificationDetailFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.inspection_specification_detail_container, fragment)
                .commitAllowingStateLoss();
    }

    private BroadcastReceiver mPropertyItemSpecificationInsertedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received broadcast for " + intent.getAction());
            // Refresh the list if the insert is for this item.
            String propertyItemId = intent.getStringExtra("extra_property_item_id");
            // Only inserts for this activity's property item refresh the list. A missing id is
            // ignored.
            if(propertyItemId != null && propertyItemId.equals(mPropertyItemId)) {
                ((InspectionSpecificationsListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.inspection_specifications_list_container))
                        .refreshListView();
                if (mTwoPane) {
                    // In two-pane mode the detail pane is rebuilt as well.
                    displayDetailFragment();
                }
            }
        }
    };

    @Override
    public void onSpecificationValuesChanged() {
        Log.d(TAG, String.format("onSpecificationValuesChanged()"));
        ((InspectionSpecificationsListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.inspection_specifications_list_container))
            .refreshListView();
    }

    @Override
    public void onTextChanged(int titleId, String text) {
        Log.d(TAG, String.format("onTextChanged(): text=%s", text));
        if (titleId == R.string.add_new) {
            // In single-pane mode this callback does nothing here.
            if (mTwoPane) {
                InspectionSpecificationDetailFragment frag = (InspectionSpecificationDetailFragment)
                        getSupportFragmentManager().findFragmentById(
                        R.id.inspection_specification_detail_container);
                // A value that is already selected is not added again. The dialog reopens with a
                // notice.
                if (!frag.valueIsSelected(text)) {
                    frag.addNewValue(text);
                    displayDetailFragment();
                    ((InspectionSpecificationsListFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.inspection_specifications_list_container))
                            .refreshListView();
                } else {
                    frag.showAddNewItemDialog();
                    Utility.showToast(this, R.string.same_value, Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
