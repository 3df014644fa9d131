package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.InspectionSpecificationsListAdapter;
import com.cynevio.mobile.data.InspectionSpecificationCursorLoader;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

/**
 * A list fragment representing the specifications of a property or of a property item, with
 * their current values.
 * <p>
 * The arguments must hold {@code arg_property_id} (property specifications) or
 * {@code arg_property_item_id} (property item specifications), and may hold
 * {@link #STATE_ACTIVATED_POSITION}, the position to reopen after the first load.
 */
public class InspectionSpecificationsListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG =
            LogUtils.makeLogTag(InspectionSpecificationsListFragment.class);

    private static final int CURSOR_LOADER_ID = 0;

    public static final String ARG_PROPERTY_ID = "arg_property_id";
    public static final String ARG_PROPERTY_ITEM_ID = "arg_property_item_id";

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    public static final String STATE_ACTIVATED_POSITION = "activated_position";

    private ListView mListView;

    private boolean mActivateListItemOnClick;

    /**
     * The property id or property item id whose specifications are listed.
     */
    private String mResourceId;

    /**
     * One of the InspectionSpecificationCursorLoader specification types.
     */
    private int mSpecificationType;

    private InspectionSpecificationsListAdapter mAdapter;

    /**
     * The fragment's current callback object, which is notified of
     * list item clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         *
         * @param position        index of the clicked list item.
         * @param resourceId      the property id or property item id of this list.
         * @param specificationId id of the selected specification, {@code null} if it could
         *                        not be read.
         */
        void onItemSelected(int position, String resourceId, String specificationId);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int position, String resourceId, String specificationId) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public InspectionSpecificationsListFragment() {
    }

    /**
     * A property id takes precedence when both ids are present, as in
     * InspectionSpecificationDetailActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResourceId = getArguments().getString(ARG_PROPERTY_ID);
        if (mResourceId != null) {
            mSpecificationType = InspectionSpecificationCursorLoader.SPECIFICATION_TYPE_PROPERTY;
        } else {
            mResourceId = getArguments().getString(ARG_PROPERTY_ITEM_ID);
            mSpecificationType = InspectionSpecificationCursorLoader.SPECIFICATION_TYPE_PROPERTY_ITEM;
            if (mResourceId == null) {
                Log.e(TAG, "Must include " + ARG_PROPERTY_ID + " or " + ARG_PROPERTY_ITEM_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_inspection_specifications_list, container, false);
        mListView = (ListView) rootView.findViewById(R.id.inspection_specifications_list_view);

        // The adapter starts with no cursor; onLoadFinished fills it and onLoaderReset empties it
        // again.
        mAdapter = new InspectionSpecificationsListAdapter(getActivity(), null);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String specificationId = null;

                Cursor cursor = mAdapter.getCursor();
                if ((cursor != null) && cursor.moveToPosition(position)) {
                    specificationId = cursor.getString(
                            cursor.getColumnIndex(InspectionSpecificationsListAdapter.COLUMN_ID));
                }

                if (mActivateListItemOnClick) {
                    setActivatedListViewItem(position);
                }

                mCallbacks.onItemSelected(position, mResourceId, specificationId);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the choice mode and activated state if we can activate list
        // item or view two pane layout for activity of this fragment
        mListView.setChoiceMode(mActivateListItemOnClick
                ? AbsListView.CHOICE_MODE_SINGLE
                : AbsListView.CHOICE_MODE_NONE);

        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedListViewItem(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }

        getLoaderManager().initLoader(CURSOR_LOADER_ID, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        mActivateListItemOnClick = activateOnItemClick;
    }

    /**
     * Reload the list of specifications and their values.
     */
    public void refreshListView() {
        getLoaderManager().restartLoader(CURSOR_LOADER_ID, null, this);
    }

    /**
     * Activate the list item at the given position.
     *
     * @param position The position of the list item view to set activate.
     */
    private void setActivatedListViewItem(int position) {
        // INVALID_POSITION clears the check on the previously activated row instead of checking a
        // row.
        if (position == AdapterView.INVALID_POSITION) {
            mListView.setItemChecked(mActivatedPosition, false);
        } else {
            mListView.setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int cursorLoaderId, Bundle args) {
        return new InspectionSpecificationCursorLoader(getActivity(), mSpecificationType,
                mResourceId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        mAdapter.swapCursor(data);

        // The position is kept in the arguments, not in saved state. After one reopen it is reset
        // to INVALID_POSITION, so later loads such as refreshListView do not reopen the item
        // again.
        int activatedItemPosition = getArguments().getInt(
                STATE_ACTIVATED_POSITION, AdapterView.INVALID_POSITION);

        if (activatedItemPosition != AdapterView.INVALID_POSITION) {
            reopenLastItem(activatedItemPosition);
            getArguments().putInt(STATE_ACTIVATED_POSITION, AdapterView.INVALID_POSITION);
        }
    }

    /**
     * Select the list item at the given position and simulate a click on it
     * so that its detail view is shown again.
     *
     * @param position The position of the item to reopen.
     */
    private void reopenLastItem(final int position) {
        mListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The list may hold fewer rows by now.
                if (position < mListView.getCount()) {
                    mListView.setSelection(position);
                    mListView.performItemClick(mListView.getChildAt(0),
                            position, position);
                }
            }
        }, 10);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor so the loader can close it.
        mAdapter.swapCursor(null);
    }
}
