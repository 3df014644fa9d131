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
import com.cynevio.mobile.adapter.RoomItemsSpecificationsListAdapter;
import com.cynevio.mobile.data.RoomItemsSpecificationCursorLoader;
import com.cynevio.mobile.misc.LogUtils;

/**
 * A list fragment representing a list of RoomItemsSpecifications.
 */
public class RoomItemsSpecificationsListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG =
            LogUtils.makeLogTag(RoomItemsSpecificationsListFragment.class);

    private static final int CURSOR_LOADER_ID = 0;

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    public static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Key of the show mode argument for the fragment. The value associated
     * with this key should be a {@code RoomItemsSpecificationCursorLoader.Mode}
     */
    public static final String ARG_SHOW_MODE = "show_mode";

    private ListView mListView;

    private boolean mActivateListItemOnClick;

    /**
     * The current room for this fragment. Use when creating Uri
     */
    private String mPropertyRoomId;

    /**
     * The current mode of what to show in this fragment. Use when creating
     * Uri
     */
    private RoomItemsSpecificationCursorLoader.Mode mShowMode;

    private RoomItemsSpecificationsListAdapter mAdapter;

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
         * @param position               index of the clicked list item.
         * @param propertyItemId         Id of the property item.
         * @param propertyConcernId      Specification id if any, {@code
         *                               null} otherwise.
         * @param cursorLoaderMode       Current {@link RoomItemsSpecificationCursorLoader.Mode}
         *                               for the property item(s).
         */
        void onItemSelected(final int position,
                            final String propertyItemId,
                            final String propertyConcernId,
                            final RoomItemsSpecificationCursorLoader.Mode cursorLoaderMode);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(final int position,
                                   final String propertyItemId,
                                   final String propertyConcernId,
                                   final RoomItemsSpecificationCursorLoader.Mode cursorLoaderMode) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RoomItemsSpecificationsListFragment() {
    }

    /**
     * The arguments Bundle must be set: the room id and show mode are read from it here, and it
     * also stores the position to reopen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Save the given room id
        mPropertyRoomId = getArguments().getString("arg_property_room_id");

        mShowMode = (RoomItemsSpecificationCursorLoader.Mode) getArguments()
                .getSerializable(ARG_SHOW_MODE);

        // With no show mode argument the list shows everything (ALL).
        if(mShowMode == null){
            mShowMode = RoomItemsSpecificationCursorLoader.Mode.ALL;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_room_items_specifications_list, container, false);
        mListView = (ListView) rootView.findViewById(R.id.room_items_specifications_list_view);

        // The adapter starts with no cursor; onLoadFinished fills it and onLoaderReset empties it
        // again.
        mAdapter = new RoomItemsSpecificationsListAdapter(getActivity(), null);
        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String propertyConcernId = null;
                String propertyItemId = null;

                // The cursor is null before the first load and after a reset; the callback still
                // fires then, with both ids null.
                Cursor cursor = mAdapter.getCursor();
                if((cursor != null) && cursor.moveToPosition(position)){
                    // Columns are read by index, so this depends on the column order of the
                    // loader's cursor: 4 is the concern id, 3 the item id.
                    propertyConcernId = cursor.getString(4);
                    propertyItemId = cursor.getString(3);
                }

                mCallbacks.onItemSelected(position, propertyItemId, propertyConcernId,
                        mShowMode);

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

        // initLoader reuses an existing loader with this id, for example after a rotation, and
        // only calls onCreateLoader when none exists.
        getLoaderManager().initLoader(CURSOR_LOADER_ID, null, this);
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
     * Reload the list of room items specifications applicable for the given
     * filter.
     */
    public void refreshListView() {
        // restartLoader drops the old loader, so onCreateLoader runs again and picks up the
        // current mShowMode.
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
    public Loader<Cursor> onCreateLoader(int cursorLoaderId,
                                         Bundle args) {

        return new RoomItemsSpecificationCursorLoader(getActivity(),
                mPropertyRoomId, mShowMode);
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
            setItemSelection(AdapterView.INVALID_POSITION);
        }
    }

    /**
     * Select the list item at the given position and simulate a click on it
     * so that its detail view is shown again.
     *
     * @param position The position of the item to reopen.
     */
    private void reopenLastItem(final int position) {
        // The 10 ms delay lets the list take the new cursor before the click. The view passed is
        // the first visible child and the id equals the position; the click listener uses only the
        // position.
        mListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mListView.setSelection(position);
                mListView.performItemClick(mListView.getChildAt(0),
                        position, position);
            }
        }, 10);
    }

    /**
     * This sets the mode without reloading, so refreshListView is needed to apply it. In dual-pane
     * layouts it marks item 0 to be reopened when the next load finishes.
     */
    public void restoreShowMode(RoomItemsSpecificationCursorLoader.Mode mode, boolean isDualPanes) {

        mShowMode = mode;
        if (isDualPanes) {
            setItemSelection(0);
        }
    }

    /**
     * Set the list item selection states. Used to restore the previous list
     * item selection on screen orientation changes.
     *
     * @param position The position of the item view having the expanded
     *                 detail view.
     */
    private void setItemSelection(int position) {
        // Arguments survive fragment recreation, which is why the position is stored here and not
        // in a field.
        getArguments().putInt(STATE_ACTIVATED_POSITION, position);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor so the loader can close it.
        mAdapter.swapCursor(null);
    }
}
