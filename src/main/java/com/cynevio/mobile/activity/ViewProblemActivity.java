/*
 * Shows one property item's problems as swipeable pages, with at most one extra last page for the
 * item's media that is not linked to any problem. A loader runs a UNION query, and onLoadFinished
 * picks the page to open, either the requested problem or the first row without one. It then gives
 * the cursor to the pager adapter and sets the title. The adapter and the activity build the same
 * "android:switcher" fragment tag from the low 64 bits of the problem UUID, or -1 for the photos
 * page, so fragments can be found again when media or location change. mCurrentPropertyProblemId
 * is updated by swipes and by media added, and every reload reads it to stay on the same page,
 * while fragments report their scroll positions to the adapter, which hands them back through
 * fragment arguments.
 */
package com.cynevio.mobile.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.common.base.Joiner;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.fragment.EditTextDialogFragment;
import com.cynevio.mobile.fragment.ViewProblemFragment;
import com.cynevio.mobile.misc.CoachMarksHelper;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.Utility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Implements the callbacks its fragments and the text dialog call into, plus the loader callbacks
 * for the problem cursor.
 */
public class ViewProblemActivity extends AppCompatActivity
        implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ViewProblemFragment.OnProblemModifiedListener,
            EditTextDialogFragment.EditTextDialogListener,
            ViewProblemFragment.OnLastScrollState {
    private static final String TAG = LogUtils.makeLogTag(ViewProblemActivity.class);

    /**
     * The concern id in which to load the intiial display. If this is null, the first image
     * without a concern will be displayed.
     */
    public static final String ARG_PROPERTY_PROBLEM_ID = "arg_property_problem_id";

    /**
     * A reference to a property item whose concerns you wish to display. If you do not pass
     * an ARG_PROPERTY_PROBLEM_ID, the first image without a concern will be displayed.
     */
    public static final String ARG_PROPERTY_ITEM_ID = "arg_property_item_id";

    public static final String ARG_PROPERTY_ROOM_ID = "arg_property_room_id";

    public static final String ARG_PROPERTY_ROOM_NAME = "arg_property_room_name";

    public static final String ARG_PROPERTY_ITEM_NAME = "arg_property_item_name";

    /**
     * Argument key that instantiateItem writes into each page's fragment arguments, holding the
     * saved scroll position or -1 when none is kept.
     */
    public static final String ARG_DETAILS_SCROLL_STATE = "arg_details_scroll_state";

    /**
     * The only loader id; onCreateLoader throws for any other.
     */
    private static final int PROBLEMS_LOADER = 1;

    /**
     * Item id and tag suffix for the photos page, whose problem id column is NULL.
     */
    private static final long PROBLEM_ITEM_ID_ALL_ITEM_PHOTOS = -1;

    /**
     * The same cursor object is also held by the adapter, so any moveToPosition here or there
     * moves it for both; each reader positions it again before reading.
     */
    private Cursor mProblemCursor;

    private ViewPager mViewPager;
    private ProblemPagerAdapter mProblemPagerAdapter;
    /**
     * True until the first non-empty load, so the pager jumps straight to the first page shown and
     * animates later changes.
     */
    private boolean mInitialDisplay = true;

    private String mPropertyItemId;
    private String mPropertyItemName;
    private String mPropertyRoomId;
    private String mPropertyRoomName;

    /**
     * Problem id of the page to show after the next load; null selects the first row with
     * has_problem 0, which is the photos page when it exists.
     */
    private String mCurrentPropertyProblemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_problem);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCurrentPropertyProblemId = getIntent().getStringExtra(ARG_PROPERTY_PROBLEM_ID);
        // The item name is not read from the intent; setActionBarTitle fills mPropertyItemName
        // from the cursor.
        mPropertyItemId = getIntent().getStringExtra(ARG_PROPERTY_ITEM_ID);
        mPropertyRoomId = getIntent().getStringExtra(ARG_PROPERTY_ROOM_ID);
        mPropertyRoomName = getIntent().getStringExtra(ARG_PROPERTY_ROOM_NAME);

        // The adapter has no cursor yet, so getCount is 0 and the pager stays empty until
        // onLoadFinished.
        mProblemPagerAdapter = new ProblemPagerAdapter(getSupportFragmentManager(), mPropertyItemId);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mProblemPagerAdapter);
        // Keeps the title and the remembered problem id in step with user swipes.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setActionBarTitle(position);
                // A reload then comes back to the page being viewed.
                if (mProblemCursor != null && mProblemCursor.moveToPosition(position)) {
                    mCurrentPropertyProblemId = mProblemCursor.getString(ProblemsCursorLoader.COLUMN_PROPERTY_PROBLEM_ID);
                }
            }
        });

        // Rows arrive in onLoadFinished; if the loader already holds data, for example after a
        // configuration change, LoaderManager delivers it again without querying.
        getSupportLoaderManager().initLoader(PROBLEMS_LOADER, null, this);

        if (!CyneVioApplication.isCoachmarksDisabled()) {
            showCoachMarks();
        }
    }

    /**
     * Positions the shared cursor on the page's row and builds "item / room / problem", or "item /
     * room / item_photos text" for the photos row whose problem_name is NULL.
     */
    private void setActionBarTitle(int position) {
        // Set the property item name and concern description as action bar title
        mProblemCursor.moveToPosition(position);
        mPropertyItemName = mProblemCursor.getString(ProblemsCursorLoader.COLUMN_PROPERTY_ITEM_NAME);
        String concernDetail = mProblemCursor.getString(ProblemsCursorLoader.COLUMN_PROBLEM_NAME);
        String propertyRoomName = mProblemCursor.getString(ProblemsCursorLoader.COLUMN_ROOM_NAME);
        if (concernDetail != null) {
            getSupportActionBar().setTitle(
                Joiner.on(" / ").join(mPropertyItemName, propertyRoomName, concernDetail));
        } else {
            getSupportActionBar().setTitle(
                Joiner.on(" / ").join(
                    mPropertyItemName,
                    propertyRoomName,
                    getResources().getString(R.string.item_photos)
                )
            );
        }
    }

    /**
     * instantiateItem returns the fragment already attached for the current page if one exists
     * under its tag, and creates it otherwise.
     */
    private void reloadPhotoFragment() {
        PagerAdapter fragAdapter = mViewPager.getAdapter();
        ViewProblemFragment viewProblemFragment =
                (ViewProblemFragment) fragAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
        if (viewProblemFragment != null) {
            viewProblemFragment.onImagesOrMediaChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_problem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                returnToParent();
                break;

            case R.id.action_show_tips:
                showCoachMarks(true);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public String getContextPropertyRoomId() {
        return mPropertyRoomId;
    }

    public String getContextPropertyRoomName() {
        return mPropertyRoomName;
    }

    public String getContextPropertyItemName() {
        return mPropertyItemName;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing parent activity instead of stacking a new one,
     * and finish removes this screen.
     */
    private void returnToParent() {
        Intent parentIntent = NavUtils.getParentActivityIntent(this);
        parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(parentIntent);
        finish();
    }

    /**
     * Must yield the tag FragmentPagerAdapter gave the page, which is built from the pager's view
     * id and getItemId.
     */
    private String makeFragmentTag(long concernId) {
        return ProblemPagerAdapter.makeFragmentName(mViewPager.getId(), concernId);
    }

    /**
     * Uses the same low-64-bit reduction as getItemId; UUID.fromString throws
     * IllegalArgumentException when the string is not in UUID form.
     */
    private String makeFragmentTag(String propertyProblemId) {
        return makeFragmentTag(UUID.fromString(propertyProblemId).getLeastSignificantBits());
    }

    /**
     * Refreshes only the photos page; no reload is started.
     */
    @Override
    public void onItemImageOrMediaAdded() {
        ViewProblemFragment itemPhotosFragment = (ViewProblemFragment) getSupportFragmentManager().
                findFragmentByTag(makeFragmentTag(PROBLEM_ITEM_ID_ALL_ITEM_PHOTOS));
        if (itemPhotosFragment != null) {
            itemPhotosFragment.onImagesOrMediaChanged();
        }
    }

    /**
     * Refreshes the problem's page, then remembers its id and restarts the loader so the pager
     * lands on this problem again once the new rows arrive.
     */
    @Override
    public void onPropertyProblemImageOrMediaAdded(String propertyProblemId) {
        ViewProblemFragment propertyProblemFragment = (ViewProblemFragment) getSupportFragmentManager().
                findFragmentByTag(makeFragmentTag(propertyProblemId));
        if (propertyProblemFragment != null) {
            propertyProblemFragment.onImagesOrMediaChanged();
        }
        mCurrentPropertyProblemId = propertyProblemId;
        getSupportLoaderManager().restartLoader(PROBLEMS_LOADER, null, this);
    }

    @Override
    public void onClickPreviousConcern() {
        // ViewPager clamps the index to the page range, so on the first page this stays at 0 and
        // on the last it stays put.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    @Override
    public void onClickNextConcern() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case PROBLEMS_LOADER:
                {
                    // Built with the intent's ids, so every restart queries the same item and
                    // room.
                    return new ProblemsCursorLoader(this, mPropertyItemId, mPropertyRoomId);
                }

            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
    }

    /**
     * Finds the start page by walking the rows; with rows [A, B, photos], an id of B gives 1, a
     * null id gives 2, and an id not found gives 0. Any exception is logged and then rethrown
     * unchanged.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            int loaderId = loader.getId();
            Log.d(TAG, "Found " + data.getCount() + " rows for loader " + loaderId);

            switch (loaderId) {
                case PROBLEMS_LOADER:
                    {
                        mProblemCursor = data;

                        int pos = 0;
                        // An empty result leaves the adapter, the page and the title as they were.
                        if (data.moveToFirst()) {
                            if (mCurrentPropertyProblemId != null) {
                                while (!mCurrentPropertyProblemId.equals(data.getString(ProblemsCursorLoader.COLUMN_PROPERTY_PROBLEM_ID))) {
                                    if (data.moveToNext()) {
                                        ++pos;
                                    } else {
                                        Log.w(TAG, "Could not find problem with id " + mCurrentPropertyProblemId);
                                        pos = 0;
                                        break;
                                    }
                                }
                            } else {
                                // has_problem comes back as the text '1' or '0', which getInt
                                // reads as 1 or 0.
                                while (data.getInt(ProblemsCursorLoader.COLUMN_HAS_PROBLEM) != 0) {
                                    if (data.moveToNext()) {
                                        ++pos;
                                    } else {
                                        Log.w(TAG, "Could not find image without problem");
                                        pos = 0;
                                        break;
                                    }
                                }
                            }

                            // The adapter gets the cursor first so its count covers pos; otherwise
                            // setCurrentItem would clamp pos against the old count.
                            mProblemPagerAdapter.changeCursor(mProblemCursor);
                            mViewPager.setCurrentItem(pos, !mInitialDisplay); // don't smooth scroll on first load
                            // Set directly because ViewPager calls onPageSelected only when the
                            // index actually changes.
                            setActionBarTitle(pos);
                            mInitialDisplay = false;
                        } else {
                            Log.d(TAG, "No items found in room");
                        }
                    }
                    break;

                default:
            }
        } catch (Exception e) {
            Log.e(TAG, e);
            throw e;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter still holds its own reference; only the activity's copy is cleared.
        mProblemCursor = null;
    }

    /**
     * Only the change-location dialog is handled. The location is written to the property_problems
     * row of the displayed problem off the main thread; the page shows the new text only after
     * the write returns.
     */
    @Override
    public void onTextChanged(int titleId, final String text) {
        Log.d(TAG, "onTextChanged(): text=" + text);

        if (titleId == R.string.label_change_location) {
            final ContentValues v = new ContentValues();
            v.put("location", text);
            // The fragment of the page being shown, reused from its tag or created.
            ViewProblemFragment displayedFragment = (ViewProblemFragment) mViewPager.getAdapter().
                    instantiateItem(mViewPager, mViewPager.getCurrentItem());
            final String propertyProblemId = displayedFragment.getPropertyProblemId();
            // The item-photos page has no problem row to hold a location.
            if (propertyProblemId == null) {
                return;
            }
            // The result callback looks the fragment up again by tag instead of keeping
            // displayedFragment, so a page destroyed while the write ran is simply not updated.
            AsyncWorkManager.withResults().
                setAsyncWork(() -> ResourceManager.getInstance().update("property_problems", propertyProblemId, v)).
                setAsyncResult(result -> {
                    ViewProblemFragment propertyProblemFragment = (ViewProblemFragment) getSupportFragmentManager().
                            findFragmentByTag(makeFragmentTag(propertyProblemId));
                    if (propertyProblemFragment != null) {
                        propertyProblemFragment.setPropertyProblemLocation(text);
                    }
                }).build();
        }
    }

    /**
     * One-shot loader whose query returns the item's problem rows followed by at most one photos
     * row.
     */
    private static class ProblemsCursorLoader extends SimpleCursorLoader {
        private static final String TAG = LogUtils.makeLogTag(ProblemsCursorLoader.class);

        /**
         * Indexes follow the column order of both SELECTs in the UNION, which must stay identical
         * for the cursor to line up.
         */
        public static final int COLUMN_PROPERTY_PROBLEM_ID = 0;
        public static final int COLUMN_PROBLEM_SIGNIFICANCE = 1;
        public static final int COLUMN_PROBLEM_DESCRIPTION = 2;
        public static final int COLUMN_IMAGE_OR_MEDIA_ROWID = 3;
        public static final int COLUMN_HAS_PROBLEM = 4;
        public static final int COLUMN_PROPERTY_ITEM_NAME = 5;
        public static final int COLUMN_PROBLEM_SIGNIFICANCE_NAME = 6;
        public static final int COLUMN_PROBLEM_NAME = 7;
        public static final int COLUMN_ROOM_NAME = 8;

        private String SQL;

        private String[] mSelectionArgs;

        /**
         * Problem rows match on the item only, from any room, and take their room name from each
         * problem's own room; the room id only names the room on the photos row.
         */
        public ProblemsCursorLoader(Context context, String propertyItemId, String propertyRoomId) {
            super(context);

            // @formatter:off
            SQL =
                "SELECT DISTINCT pp.id AS problem_id, p.significance AS significance, p.description AS description, pp.rowid AS rowid, '1' AS has_problem, pi.name, s.name AS problem_significance_name, p.description AS problem_name, pr.name AS room_name " +
                    "FROM property_problems pp " +
                    "INNER JOIN problems p ON p.id = pp.problem " +
                    "INNER JOIN property_items pi ON pi.id = pp.property_item " +
                    "INNER JOIN significances s ON s.id = p.significance " +
                    "INNER JOIN property_rooms pr ON pr.id = pp.property_room " +
                    "WHERE (pp.property_item = ?) " +

                "UNION " +

                "SELECT DISTINCT NULL AS problem_id, NULL AS significance, NULL AS description, NULL AS rowid, '0' AS has_problem, pi.name, NULL AS problem_significance_name, NULL AS problem_name, " +
                    "(SELECT name FROM property_rooms WHERE id = ?) AS room_name " +
                    "FROM property_item_media pim " +
                    "INNER JOIN property_items pi ON pi.id = pim.property_item " +
                    "WHERE (pim.property_item = ? AND pim.id NOT IN (SELECT property_item_media FROM property_problem_media)) " +

                "ORDER BY has_problem DESC, p.significance, p.description, pp.rowid DESC";
            // @formatter:on

            mSelectionArgs = new String[] { propertyItemId, String.valueOf(propertyRoomId), propertyItemId };
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread, never on the main thread.
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * Pages are keyed by problem id, not by index, so existing fragments can follow their problem
     * when rows are added, removed or reordered.
     */
    public static class ProblemPagerAdapter extends FragmentPagerAdapter {

        private Cursor mData;

        private final String mPropertyItemId;

        /**
         * Maps a problem id, where null stands for the photos page, to (scroll position, view
         * height), as reported by the fragments.
         */
        private final HashMap<String, Pair<Integer, Integer>> mScrollState;

        public ProblemPagerAdapter(FragmentManager fm, String propertyItemId) {
            super(fm);
            mPropertyItemId = propertyItemId;
            mScrollState = new HashMap<>();
        }

        /**
         * Saved scroll positions are discarded on every new cursor, and notifyDataSetChanged makes
         * the pager call getItemPosition for each live fragment.
         */
        public void changeCursor(Cursor data) {
            mData = data;
            mScrollState.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.getCount();
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment with the page's tag exists yet;
         * the problem id argument is null for the photos page.
         */
        @Override
        public Fragment getItem(int position) {
            ViewProblemFragment fragment;

            if (mData.moveToPosition(position)) {
                String propertyProblemId = mData.getString(ProblemsCursorLoader.COLUMN_PROPERTY_PROBLEM_ID);

                fragment = new ViewProblemFragment();

                Bundle args = new Bundle();
                args.putString(ARG_PROPERTY_PROBLEM_ID, propertyProblemId);
                args.putString(ARG_PROPERTY_ITEM_ID, mPropertyItemId);
                fragment.setArguments(args);

                Log.d(TAG, "Created fragment for item at position " + position);
            } else {
                Log.e(TAG, "Could not get item from position " + position);
                fragment = null;
            }
            return fragment;
        }

        /**
         * Runs for reused fragments too, so the latest saved scroll position, or -1, is written
         * into the arguments each time a page is attached.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (mData.moveToPosition(position)) {
                String propertyProblemId = mData.getString(ProblemsCursorLoader.COLUMN_PROPERTY_PROBLEM_ID);
                Pair<Integer, Integer> state = mScrollState.get(propertyProblemId);
                final int scrollPosition = state != null ? state.first : -1;
                fragment.getArguments().putInt(ARG_DETAILS_SCROLL_STATE, scrollPosition);
            }
            return fragment;
        }

        /**
         * Example: a problem row gives its UUID's low 64 bits, the photos row gives -1, and a
         * position past the cursor's end falls back to the position itself.
         */
        @Override
        public long getItemId(int position) {
            long itemId;

            if (mData.moveToPosition(position)) {
                String problemId = mData.getString(ProblemsCursorLoader.COLUMN_PROPERTY_PROBLEM_ID);
                if (problemId != null) {
                    itemId = UUID.fromString(problemId).getLeastSignificantBits();
                } else {
                    itemId = PROBLEM_ITEM_ID_ALL_ITEM_PHOTOS;
                }
            } else {
                itemId = position;
            }

            return itemId;
        }

        /**
         * Overrides the default of POSITION_UNCHANGED; with rows [B, C, photos], C's fragment
         * moves to 1, and a fragment whose problem is gone returns POSITION_NONE so the pager
         * destroys it.
         */
        @Override
        public int getItemPosition(Object object) {
            int position = POSITION_NONE;
            String propertyProblemId = ((ViewProblemFragment) object).getPropertyProblemId();
            if (propertyProblemId != null) {
                mData.moveToPosition(-1);
                int pos = 0;
                while (mData.moveToNext()) {
                    if (propertyProblemId.equals(mData.getString(ProblemsCursorLoader.COLUMN_PROPERTY_PROBLEM_ID))) {
                        position = pos;
                        break;
                    }
                    ++pos;
                }
            } else {
                // The photos page keeps its place only if the last row still has a NULL problem
                // id.
                mData.moveToPosition(getCount() - 1);
                if (mData.getString(ProblemsCursorLoader.COLUMN_PROPERTY_PROBLEM_ID) == null) {
                    position = getCount() - 1;
                }
            }
            return position;
        }

        /**
         * Repeats the tag format FragmentPagerAdapter uses, so the activity can find pages with
         * findFragmentByTag.
         */
        private static String makeFragmentName(int viewId, long id) {
            return "android:switcher:" + viewId + ":" + id;
        }

        /**
         * Keeps a position only while the height stays the same: with (120, 800) stored, a report
         * of (300, 800) replaces it, (300, 1000) drops the entry so the next attach passes -1, and
         * a first report is stored as given.
         */
        void onLastScrollState(String propertyProblemId, int scrollPosition, int viewHeight) {
            Pair<Integer, Integer> state = mScrollState.get(propertyProblemId);
            if (state != null) {
                if (state.second == viewHeight) {
                    mScrollState.put(propertyProblemId, new Pair<Integer, Integer>(scrollPosition, viewHeight));
                } else {
                    mScrollState.remove(propertyProblemId);
                }
            } else {
                mScrollState.put(propertyProblemId, new Pair<Integer, Integer>(scrollPosition, viewHeight));
            }
        }
    }

    private void showCoachMarks() {
        showCoachMarks(false);
    }

    /**
     * Automatic tips wait one second and use the single-shot id; tips asked for from the menu run
     * at once with a different id.
     */
    private void showCoachMarks(final boolean overrideSingleShot) {
        long delayMillis = overrideSingleShot ? 0 : 1000;
        findViewById(android.R.id.content).
            postDelayed(new Runnable() {

                // Runnable fields keep state across clicks: counter 0 moves to add video, 1 to
                // edit concern, 2 to annotate, and 3 or more hides, giving four steps including
                // the first location step.
                int counter;
                ShowcaseView showCaseView;

                @Override
                public void run() {
                    PagerAdapter fragAdapter = mViewPager.getAdapter();
                    final ViewProblemFragment currFrag =
                            (ViewProblemFragment) fragAdapter.instantiateItem(
                                    mViewPager, mViewPager.getCurrentItem());

                    int shotId = overrideSingleShot ? CoachMarksHelper.SHOT_ID_INVALID : CoachMarksHelper.SHOT_ID_CONCERN_DETAILS;

                    // When the page allows no tips, nothing is shown, and a toast explains this
                    // only when the user asked from the menu.
                    if (currFrag.allowCoachMarks()) {
                        showCaseView = new ShowcaseView.Builder(ViewProblemActivity.this).
                            setTarget(new ViewTarget(currFrag.getView().findViewById(R.id.btn_change_location))).
                            setContentTitle(R.string.edit_location_title).
                            setContentText(R.string.edit_location_text).
                            singleShot(shotId).
                            blockAllTouches().
                            setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (counter) {
                                        case 0:
                                            showCaseView.setContentTitle(getString(R.string.add_photo_video_title));
                                            showCaseView.setContentText(getString(R.string.add_photo_video_text));
                                            showCaseView.setShowcase(
                                                    new ViewTarget(currFrag.getView().findViewById(R.id.btn_add_video)), true);
                                            break;

                                        case 1:
                                            showCaseView.setContentTitle(getString(R.string.edit_concern_title));
                                            showCaseView.setContentText(getString(R.string.edit_concern_text));
                                            showCaseView.setShowcase(
                                                    new ViewTarget(currFrag.getView().findViewById(R.id.btn_edit_concern)), true);
                                            break;

                                        case 2:
                                            showCaseView.setContentTitle(getString(R.string.annotate_title));
                                            showCaseView.setContentText(getString(R.string.annotate_text));
                                            showCaseView.setShowcase(
                                                    new ViewTarget(currFrag.getView().findViewById(R.id.btn_add_annotation)), true);
                                            break;

                                        default:
                                            showCaseView.hide();
                                            break;
                                    }
                                    ++counter;
                                }
                            }).
                            build();
                    } else if (overrideSingleShot) {
                        Utility.showToast(ViewProblemActivity.this, getString(R.string.no_tips_message));
                    }
                }
            }, delayMillis);

    }

    @Override
    public void onLastScrollState(String propertyProblemId, int scrollPosition, int viewHeight) {
        // Fragments report here and the adapter decides whether the position is kept.
        mProblemPagerAdapter.onLastScrollState(propertyProblemId, scrollPosition, viewHeight);
    }
}
