/*
 * Shows the specifications of either a property or a property item, one per swipeable page, on
 * layouts that have a detail container. onCreate works out which kind from the intent extras,
 * builds a SpecificationPagerAdapter that carries those extras and starts the loader. Each
 * finished load swaps the cursor into the adapter, and only the first one jumps to the list
 * position tapped in the list screen. The action bar shows the current page against the total.
 * Text from the add-new dialog is added to the current page's fragment, which is then detached and
 * reattached to redraw it.
 */
package com.cynevio.mobile.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cynevio.mobile.R;
import com.cynevio.mobile.data.InspectionSpecificationCursorLoader;
import com.cynevio.mobile.fragment.EditTextDialogFragment;
import com.cynevio.mobile.fragment.InspectionSpecificationDetailFragment;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

/**
 * An activity representing a single InspectionSpecification detail screen. This activity is only
 * used narrow width devices. On tablet-size devices, item details are presented side-by-side with a
 * list of items in a {@link InspectionSpecificationsListActivity}.
 */
public class InspectionSpecificationDetailActivity extends AppCompatActivity
        implements InspectionSpecificationDetailFragment.Callbacks,
        EditTextDialogFragment.EditTextDialogListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra with the index of the tapped list row; 0 when absent.
     */
    public static final String ARG_LIST_POSITION = "arg_list_position";
    private static final int SPECIFICATIONS_LOADER = 0;
    private static final String TAG = LogUtils.makeLogTag(InspectionSpecificationDetailActivity.class);


    private SpecificationPagerAdapter mSpecificationPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Id taken from whichever of the two extras is present and passed to the loader.
     */
    private String mResourceId;
    /**
     * Becomes -1 after the first load to mark the initial jump as done.
     */
    private int mSelectedListItemPosition;
    /**
     * 1 when the id is a property, 2 when it is a property item; passed to the loader with the id.
     */
    private int mSpecificationType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_specification_detail);

        // Without the detail container in the inflated layout the activity closes itself.
        if (findViewById(R.id.inspection_specification_detail_container) == null) {
            // No detail container. Close this activity
            finish();
        } else {
            mResourceId = getIntent().getStringExtra(InspectionSpecificationsListActivity.ARG_PROPERTY_ID);
            if (mResourceId != null) {
                // Specifications are for a Property
                mSpecificationType = 1;
            } else {
                mResourceId = getIntent().getStringExtra(InspectionSpecificationsListActivity.ARG_PROPERTY_ITEM_ID);
                if (mResourceId != null) {
                    // Specifications are for a PropertyItem
                    mSpecificationType = 2;
                } else {
                    Log.e(TAG,"Must include " + InspectionSpecificationsListActivity.ARG_PROPERTY_ID + " or "
                        + InspectionSpecificationsListActivity.ARG_PROPERTY_ITEM_ID);
                    finish();
                }
            }

            // This is the list position tapped in InspectionSpecificationsListActivity. It is
            // applied when the first load finishes.
            mSelectedListItemPosition = getIntent().getIntExtra(ARG_LIST_POSITION, 0);
            // The intent extras are copied into every page fragment's arguments.
            mSpecificationPagerAdapter = new SpecificationPagerAdapter(
                    getSupportFragmentManager(), getIntent().getExtras());

            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mSpecificationPagerAdapter);
            // On each page change the title is updated and the keyboard left open by a field on
            // the previous page is hidden.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    setActionBarTitle();
                    View view = getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden through the window token of the view that held
                        // focus.
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // No arguments are passed; onCreateLoader builds its loader from the fields set above.
            getSupportLoaderManager().initLoader(SPECIFICATIONS_LOADER, null, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up button was pressed.
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSpecificationValuesChanged() {
        Log.d(TAG, String.format("onSpecificationValuesChanged()"));
    }

    @Override
    public void onTextChanged(int titleId, String text) {
        Log.d(TAG, "onTextChanged(): text=" + text);
        if (titleId == R.string.add_new) {
            // instantiateItem returns the fragment the adapter already holds for the current page,
            // so the value goes to the page on screen.
            PagerAdapter fragAdapter = mViewPager.getAdapter();
            InspectionSpecificationDetailFragment frag =
                    (InspectionSpecificationDetailFragment)
                            fragAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
            // A value already selected is not added again; the dialog is reopened and a toast is
            // shown.
            if (!frag.valueIsSelected(text)) {
                frag.addNewValue(text);
                // Detaching and reattaching rebuilds the fragment's view so the new value appears.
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

    @Override
    public Loader<Cursor> onCreateLoader(int cursorLoaderId, Bundle args) {
        // There is only one loader, so the id and arguments are not consulted.
        return new InspectionSpecificationCursorLoader(this, mSpecificationType, mResourceId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor also notifies the pager, so the page count follows the new rows.
        mSpecificationPagerAdapter.changeCursor(data);
        // The first finished load moves to the originally selected position. Later loads keep
        // the page being viewed.
        if (mSelectedListItemPosition >= 0) {
            mViewPager.setCurrentItem(mSelectedListItemPosition, false);
            mSelectedListItemPosition = -1;
        }
        setActionBarTitle();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mSpecificationPagerAdapter.changeCursor(null);
    }

    private void setActionBarTitle() {
        // Pages are shown 1-based: the second page of five passes 2 and 5 to the format string.
        int currentItemNumber = mViewPager.getCurrentItem()+1;
        int totalItems = mSpecificationPagerAdapter.getCount();
        getSupportActionBar().setTitle(getString(R.string.title_description_counts,
                currentItemNumber, totalItems));
    }

    /**
     * Creates fragments for viewing Specifications in a cursor.
     */
    public static class SpecificationPagerAdapter extends FragmentStatePagerAdapter {

        private Cursor mData;
        /**
         * Extras copied into each fragment's arguments, with the specification id added per page.
         */
        private Bundle mArguments;

        public SpecificationPagerAdapter(FragmentManager fm, Bundle arguments) {
            super(fm);
            mArguments = arguments;
        }

        public void changeCursor(Cursor data) {
            // With the default getItemPosition, pages already created are kept as they are when
            // the cursor changes.
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return null == mData ? 0 : mData.getCount();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            if (mData.moveToPosition(position)) {
                // The specification id is found by the column name "id".
                String specId = mData.getString(mData.getColumnIndex("id"));
                frag = new InspectionSpecificationDetailFragment();
                Bundle args = new Bundle();
                args.putAll(mArguments);
                args.putString("arg_property_specification_id",
                        specId);
                frag.setArguments(args);
                Log.d(TAG,"Created fragment for item at position " + position);
            } else {
                Log.e(TAG,"Could not get item from position " + position);
                frag = null;
            }
            return frag;
        }
    }
}
