/*
 * Shows each concern recorded for one property as a swipeable page, ordered by a sort choice kept
 * in preferences. onCreate reads the property id from the intent and starts a cursor loader with
 * the stored order. onLoadFinished keeps the cursor, builds a fresh ProblemPagerAdapter over it,
 * jumps to the remembered page and titles the action bar from columns 1 to 3 of that row. Picking
 * a different order from the menu saves it, resets the page to 0 and restarts the same loader. The
 * activity and the adapter read the same cursor and move its position as they go, and the page
 * index survives recreation through the saved state bundle.
 */
package com.cynevio.mobile.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.base.Joiner;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.ReviewProblemsCursorLoader;
import com.cynevio.mobile.data.ReviewProblemsCursorLoader.Order;
import com.cynevio.mobile.fragment.InspectionReviewFragment;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;

/**
 * Displays all concerns that were entered in an inspection.
 */
public class InspectionReviewActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, InspectionReviewFragment.Listener {

    private static final String TAG = LogUtils.makeLogTag(InspectionReviewActivity.class);
    public static final String EXTRA_PROPERTY_ID = "extra_property_id";
    /**
     * Saved-state key for the page index, read back in onCreate.
     */
    private static final String KEY_STATE_CURRENT_PAGER_POSITION =
            "key_state_current_pager_position";
    /**
     * Loader argument key; the Order value travels through the Bundle as a Serializable.
     */
    private static final String LOADER_ARG_CONCERNS_ORDER = "loader_arg_concerns_order";

    /**
     * The same id is used by initLoader and restartLoader, so a sort change replaces this one
     * loader; onCreateLoader rejects any other id.
     */
    private static final int PROBLEMS_LOADER = 1;

    /**
     * Set in onLoadFinished and cleared in onLoaderReset; setActionBarTitle reads it, so titles
     * can only be set after a load has delivered rows.
     */
    private Cursor mProblemCursor;
    private String mPropertyId;
    private ViewPager mViewPager;
    private ProblemPagerAdapter mProblemPagerAdapter;
    /**
     * Page to show after the next load: updated on each page selection, saved with the instance
     * state and reset to 0 by a sort change.
     */
    private int mCurrentPagerPosition = 0;
    /**
     * Created in initProblemsLoader; onOptionsItemSelected relies on it having been set there.
     */
    private PreferencesHelper mPreferencesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the last selected page is restored before any load finishes, so
        // onLoadFinished can return to it.
        if (null != savedInstanceState) {
            mCurrentPagerPosition = savedInstanceState.getInt(
                    KEY_STATE_CURRENT_PAGER_POSITION, 0);
        }
        setContentView(R.layout.activity_inspection_review);
        // getSupportActionBar returns null when the theme has no action bar.
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mPropertyId = getIntent().getStringExtra(EXTRA_PROPERTY_ID);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Tracking every selection keeps mCurrentPagerPosition current for saved state and for the
        // page restored after a reload.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                mCurrentPagerPosition = position;
                super.onPageSelected(position);
                setActionBarTitle(position);
            }
        });
        initProblemsLoader();
    }

    private void initProblemsLoader(){
        Bundle args = new Bundle();
        // The helper must exist before any menu item is handled, since onOptionsItemSelected reads
        // the current order from it.
        mPreferencesHelper = new PreferencesHelper();
        Order order = mPreferencesHelper.getReviewConcernsOrder();
        args.putSerializable(LOADER_ARG_CONCERNS_ORDER, order);
        // initLoader reuses an existing loader with this id across recreation, so these arguments
        // only take effect when the loader is first created.
        getSupportLoaderManager().initLoader(PROBLEMS_LOADER, args, this);
    }

    private void setActionBarTitle(int position) {
        // Columns are read by index: 0 is the concern id used by the adapter, 1 to 3 are the
        // system, item and room names.
        mProblemCursor.moveToPosition(position);
        String systemName = mProblemCursor.getString(1);
        String itemName = mProblemCursor.getString(2);
        String roomName = mProblemCursor.getString(3);
        // Guava's Joiner without useForNull throws on a null part, so all three columns must be
        // non-null; for example "Plumbing", "Faucet", "Kitchen" gives "Plumbing / Faucet /
        // Kitchen".
        getSupportActionBar().setTitle(Joiner.on(" / ").join(systemName, itemName, roomName));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inspection_review, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STATE_CURRENT_PAGER_POSITION,
                mCurrentPagerPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        int id = item.getItemId();
        // The stored order is compared so that choosing the order already in use does not reload.
        Order oldSortOrder = mPreferencesHelper.getReviewConcernsOrder();
        Order newSortOrder = null;
        switch (id) {
            // Up returns at once, without passing the item to super.
            case android.R.id.home:
                finish();
                return handled;
            case R.id.alphabetical_order:
                newSortOrder = Order.ALPHABETICAL;
                if (newSortOrder.equals(oldSortOrder)) {
                    // Order hasn't changed. Do nothing.
                    newSortOrder = null;
                }
                break;
            case R.id.preferred_systems_order:
                newSortOrder = Order.PREFERRED_SYSTEMS;
                if (newSortOrder.equals(oldSortOrder)) {
                    // Order hasn't changed. Do nothing.
                    newSortOrder = null;
                }
                break;
        }
        // Only a real change is saved and reloaded; the page resets to 0 because the old index
        // would point at a different concern in the new ordering.
        if (null != newSortOrder) {
            mPreferencesHelper.setReviewConcernsOrder(newSortOrder);
            Bundle args = new Bundle();
            args.putSerializable(LOADER_ARG_CONCERNS_ORDER, newSortOrder);
            mCurrentPagerPosition = 0;
            // restartLoader drops the old loader and builds a new one through onCreateLoader with
            // these arguments.
            getSupportLoaderManager().restartLoader(PROBLEMS_LOADER, args, this);
        }
        // Sort items also fall through to super, and its result is what gets returned.
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onClickPreviousConcern() {
        // Move view one position back.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    @Override
    public void onClickNextConcern() {
        // Move view one position ahead.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case PROBLEMS_LOADER:
                Order order;
                // With no arguments the order falls back to ALPHABETICAL.
                if (null != args) {
                    order = (Order) args.getSerializable(LOADER_ARG_CONCERNS_ORDER);
                } else {
                    order = Order.ALPHABETICAL;
                }
                return new ReviewProblemsCursorLoader(this, mPropertyId, order);
        }
        throw new IllegalArgumentException("Unknown loader id: " + id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            int loaderId = loader.getId();
            Log.d(TAG, "Found " + data.getCount() + " rows for loader " + loaderId);
            switch (loaderId) {
                case PROBLEMS_LOADER:
                    mProblemCursor = data;
                    // With no rows only the title changes to the no-concerns message.
                    if (!data.moveToFirst()) {
                        Log.d(TAG, "No problems found.");
                        getSupportActionBar().setTitle(R.string.no_concerns_found);
                    } else {
                        // A sort change resets the position before the reload; other loads keep
                        // the current page.
                        // A new adapter is built for every load, so the pages follow the new row
                        // order.
                        mProblemPagerAdapter = new ProblemPagerAdapter(getSupportFragmentManager(),
                                mProblemCursor);
                        mViewPager.setAdapter(mProblemPagerAdapter);
                        // false jumps straight to the page without scrolling through the ones in
                        // between.
                        mViewPager.setCurrentItem(mCurrentPagerPosition, false);
                        setActionBarTitle(mCurrentPagerPosition);
                    }
                    break;
            }
        } catch (Exception e) {
            // The failure is logged and then rethrown, so it still reaches the caller.
            Log.e(TAG, e);
            throw e;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is dropped once the loader resets, so later title updates do not read it.
        mProblemCursor = null;
    }

    /**
     * Creates fragments for viewing details of PropertyProblems in the cursor.
     */
    public static class ProblemPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The activity's cursor; moving it here also moves the row the activity reads.
         */
        private Cursor mData;

        public ProblemPagerAdapter(FragmentManager fm, Cursor data) {
            super(fm);
            mData = data;
        }

        @Override
        public int getCount() {
            // No cursor means zero pages.
            return null == mData ? 0 : mData.getCount();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            // Column 0 holds the concern id handed to the fragment.
            if (mData.moveToPosition(position)) {
                String propertyProblemId = mData.getString(0);
                frag = InspectionReviewFragment.newInstance(propertyProblemId);
                Log.d(TAG,"Created fragment for item at position " + position);
            } else {
                Log.e(TAG, "Could not get item from position " + position);
                // A position outside the cursor yields no fragment.
                frag = null;
            }
            return frag;
        }

        @Override
        public int getItemPosition(Object object) {
            // The pager calls this after notifyDataSetChanged to find where an existing page
            // moved; every page is assumed to be an InspectionReviewFragment.
            InspectionReviewFragment fragment =
                    (InspectionReviewFragment) object;

            String propertyProblemId = fragment.getPropertyProblemId();
            return getItemPositionById(propertyProblemId);
        }

        /**
         * Scans column 0 row by row; with ids a, b, c, looking for b stops at i = 1 and returns 1,
         * while looking for z ends with i = 3, which is not below the count of 3, so
         * POSITION_NONE.
         */
        public int getItemPositionById(String propertyProblemId) {
            int position;
            if (null == propertyProblemId) {
                // A null id is matched to the last row only when that row's id is also null;
                // otherwise POSITION_NONE tells the pager to drop the page.
                mData.moveToPosition(getCount() - 1);
                if (null != mData.getString(0)) {
                    // Last row has an id.
                    position = POSITION_NONE;
                } else {
                    // Last row has no id.
                    position = getCount() - 1;
                }
            } else {
                int i = 0;
                // Placing the cursor before the first row lets moveToNext start at row 0.
                mData.moveToPosition(-1);
                while (mData.moveToNext()) {
                    String id = mData.getString(0);
                    if (propertyProblemId.equals(id)) {
                        break;
                    } else {
                        i++;
                    }
                }
                position = (i < mData.getCount()) ? i :
                        POSITION_NONE;
            }
            return position;
        }
    }
}
