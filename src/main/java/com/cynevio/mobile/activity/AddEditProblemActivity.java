/*
 * Hosts the screen where a user adds concerns to a property item in a room, or changes which
 * problem an existing property-problem points to. onCreate reads the item, room and optional
 * property-problem ids, plus photo or video media ids, from the launching intent. On first
 * creation it picks a media mode from those ids and adds an AddEditProblemFragment. A loader
 * fetches the item and room names for the action-bar title and for the custom-concern dialogs. The
 * fragment and dialogs call back into this activity, which writes through the injected managers
 * (partly as background work), returns the resulting ids with setResult and finishes;
 * mPropertyProblemLocation, set by the location dialog, feeds saveAdd.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.ProblemListCursorAdapter;
import com.cynevio.mobile.data.PropertyProblemMediaTableHelper;
import com.cynevio.mobile.data.PropertyProblemsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.domain.PropertyProblemMedia;
import com.cynevio.mobile.fragment.AddEditCustomProblemDialogFragment;
import com.cynevio.mobile.fragment.AddEditProblemFragment;
import com.cynevio.mobile.fragment.ConfirmationDialogFragment;
import com.cynevio.mobile.fragment.ProblemDetailsDialogFragment;
import com.cynevio.mobile.fragment.SetConcernLocationDialogFragment;
import com.cynevio.mobile.manager.ProblemManager;
import com.cynevio.mobile.manager.PropertyProblemManager;
import com.cynevio.mobile.manager.PropertyProblemMediaManager;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.AsyncWorkExecutor;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class AddEditProblemActivity extends AppCompatActivity
    implements AddEditProblemFragment.Callbacks, LoaderManager.LoaderCallbacks<Cursor>,
        ProblemListCursorAdapter.Callbacks, AddEditCustomProblemDialogFragment.Callbacks,
        ProblemDetailsDialogFragment.Callbacks,
        ConfirmationDialogFragment.ConfirmationDialogListener,
        SetConcernLocationDialogFragment.SetConcernLocationDialogListener {

    private static final String TAG = LogUtils.makeLogTag(AddEditProblemActivity.class);

    /**
     * Non-null only when editing an existing property-problem. Null selects add mode, which
     * decides which fragment factory runs, which title string is used and whether the details
     * dialog allows removal.
     */
    private String mPropertyProblemId;
    /**
     * Required ids: onCreate throws a NullPointerException if either extra is absent. Together
     * they scope the duplicate-property-problem lookups and the details query.
     */
    private String mPropertyItemId;
    private String mPropertyRoomId;
    /**
     * Set only by onSetConcernLocationOKClicked and null until the user confirms a location.
     * saveAdd applies it to every property-problem it updates or creates.
     */
    private String mPropertyProblemLocation;
    /**
     * Photo ids from the caller. They take precedence over the video media ids when the media mode
     * is chosen, and the first one is returned as the item media to annotate.
     */
    private ArrayList<String> mPropertyItemImageIds;
    private ArrayList<String> mPropertyItemMediaIds;

    /**
     * Filled by the details loader and null until it delivers a row. Dialogs opened before that
     * receive null item arguments.
     */
    private String mItemId;
    private String mItemName;

    public static final String EXTRA_PROPERTY_PROBLEM_ID = "extra_property_problem_id";
    public static final String EXTRA_PROPERTY_ITEM_ID = "extra_property_item_id";
    public static final String EXTRA_PROPERTY_ROOM_ID = "extra_property_room_id";
    public static final String EXTRA_PROPERTY_ITEM_IMAGE_IDS = "extra_property_item_image_ids";
    public static final String EXTRA_PROPERTY_ITEM_MEDIA_IDS = "extra_property_item_media_ids";
    public static final String EXTRA_PROPERTY_ITEM_MEDIA_TO_ANNOTATE =
        "extra_property_item_media_to_annotate";
    public static final String EXTRA_PROPERTY_PROBLEM_MEDIA_TO_ANNOTATE =
        "extra_property_problem_media_to_annotate";
    public static final String EXTRA_SELECTED_PROBLEM_IDS = "extra_selected_problem_ids";

    /**
     * Sole loader id handled by onCreateLoader and onLoadFinished.
     */
    private static final int DETAILS_LOADER = 0;

    @Inject
    PropertyProblemManager mPropertyProblemManager;
    @Inject
    ProblemManager mProblemManager;
    @Inject
    PropertyProblemMediaManager mPropertyProblemMediaManager;

    /**
     * Kept so dialog callbacks can select a problem or refresh the list. After recreation it is
     * looked up in the fragment manager rather than created again.
     */
    private AddEditProblemFragment mAddEditProblemFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_problem);
        final CyneVioApplication application =
            (CyneVioApplication) getApplication();
        // Injection must happen before any callback touches the three managers.
        application.getDependencyInjector().inject(this);
        mPropertyProblemId = getIntent().getStringExtra(EXTRA_PROPERTY_PROBLEM_ID);
        mPropertyItemId = Preconditions.checkNotNull(getIntent()
            .getStringExtra(EXTRA_PROPERTY_ITEM_ID));
        mPropertyRoomId = Preconditions.checkNotNull(getIntent()
            .getStringExtra(EXTRA_PROPERTY_ROOM_ID));
        mPropertyItemImageIds = getIntent()
            .getStringArrayListExtra(EXTRA_PROPERTY_ITEM_IMAGE_IDS);
        mPropertyItemMediaIds = getIntent()
            .getStringArrayListExtra(EXTRA_PROPERTY_ITEM_MEDIA_IDS);
        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy on android.R.id.content.
        if (savedInstanceState == null) {
            // Photos win over videos. For example, one image id gives MEDIA_MODE_SINGLE_PHOTO even
            // when three video ids are present; no images and two video ids give
            // MEDIA_MODE_MULTI_VIDEO; no ids at all leave MEDIA_MODE_NONE.
            int mediaMode = AddEditProblemFragment.MEDIA_MODE_NONE;
            if (mPropertyItemImageIds != null && mPropertyItemImageIds.size() > 0) {
                if (mPropertyItemImageIds.size() == 1) {
                    mediaMode = AddEditProblemFragment.MEDIA_MODE_SINGLE_PHOTO;
                } else {
                    mediaMode = AddEditProblemFragment.MEDIA_MODE_MULTI_PHOTO;
                }
            } else if (mPropertyItemMediaIds != null && mPropertyItemMediaIds.size() > 0) {
                if (mPropertyItemMediaIds.size() == 1) {
                    mediaMode = AddEditProblemFragment.MEDIA_MODE_SINGLE_VIDEO;
                } else {
                    mediaMode = AddEditProblemFragment.MEDIA_MODE_MULTI_VIDEO;
                }
            }
            // Add mode passes the computed media mode, while edit mode passes the property-problem
            // id instead, so mediaMode has no effect when editing.
            if (mPropertyProblemId == null) {
                mAddEditProblemFragment =
                        AddEditProblemFragment.newInstance(mPropertyItemId, mediaMode);
                getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mAddEditProblemFragment).commit();
            } else {
                mAddEditProblemFragment =
                        AddEditProblemFragment.newInstance(mPropertyProblemId, mPropertyItemId);
                getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mAddEditProblemFragment).commit();
            }
        } else {
            mAddEditProblemFragment =
                    (AddEditProblemFragment)getSupportFragmentManager()
                            .findFragmentById(android.R.id.content);
        }
        // Runs in both branches so the title is set after recreation as well; initLoader reuses a
        // loader that already exists rather than starting a new one.
        getSupportLoaderManager().initLoader(DETAILS_LOADER, null, this);
    }

    private void configureActionBar(String title) {
        Log.d(TAG, "configureActionBar(), title: " + title);
        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar, so the title is
        // then skipped.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onCancelClicked() {
        // Cancel still reports RESULT_OK, but with an empty selection list, so the caller sees
        // that no problems were chosen.
        Intent i = new Intent();
        ArrayList<String> selectedProblemIds = new ArrayList<>();
        i.putStringArrayListExtra(EXTRA_SELECTED_PROBLEM_IDS, selectedProblemIds);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public void onAnnotateClicked(ArrayList<String> selectedProblemIds) {
        // Same save as a plain add; the true flag makes the result also carry the new photo media
        // and the first item photo id for annotation.
        saveAdd(selectedProblemIds, true);
    }

    @Override
    public void onSaveAddClicked(ArrayList<String> selectedProblemIds) {
        Log.d(TAG, "onSaveAddClicked(), selectedProblemIds: " + selectedProblemIds);
        saveAdd(selectedProblemIds, false);
    }

    @Override
    public void onSaveEditClicked(String propertyProblemId, String originalProblemId,
            String newProblemId) {
        Log.d(TAG, "onSaveEditClicked(), propertyProblemId: " + propertyProblemId
                + ", newProblemId: " + newProblemId);
        saveEdit(propertyProblemId, originalProblemId, newProblemId);
    }

    /**
     * If the problem id is unchanged, it finishes with no result and writes nothing. Otherwise, if
     * this item and room already have a property-problem for the new problem, this
     * property-problem's media and location are merged into that one, this one is deleted and that
     * one's id is returned. If not, this property-problem is repointed to the new problem and its id
     * is returned.
     */
    private void saveEdit(String propertyProblemId, String originalProblemId,
            String newProblemId) {
        Log.d(TAG, "saveEdit(), propertyProblemId: " + propertyProblemId
                + ", originalProblemId: " + originalProblemId
                + ", newProblemId: " + newProblemId);
        // A null newProblemId never matches here, and neither does a null originalProblemId
        // against a non-null new id, so both fall through to the change path.
        if (newProblemId != null && newProblemId.equals(originalProblemId)) {
            Log.d(TAG, "Problem id has not been changed so not updating property-problem.");
            finish();
            return;
        }
        Log.d(TAG, "Problem id has been changed from " + originalProblemId
                + " to " + newProblemId);
        Log.d(TAG, "Checking for existing property-problems for this problem, property-room, "
                + "and property-item...");
        // The duplicate lookup and the media and location reads run on the calling thread, so the
        // id to return is known before finish(); only the writes go to background work.
        final PropertyProblemsTableHelper ppth = new PropertyProblemsTableHelper();
        final String existingPropertyProblemId =
                ppth.getIdForPropertyItemPropertyRoomAndProblem(mPropertyItemId, mPropertyRoomId,
                newProblemId);
        if (existingPropertyProblemId != null) {
            Log.d(TAG, "Found existing property-problem: "
                    + existingPropertyProblemId);
            Log.d(TAG, "Checking for property-problem-media for the current/edited "
                    + "property-problem...");
            final PropertyProblemMediaTableHelper ppmth = new PropertyProblemMediaTableHelper();
            final ArrayList<PropertyProblemMedia> propertyProblemMediaList =
                    ppmth.getForPropertyProblem(mPropertyProblemId);
            Log.d(TAG, "Found " + propertyProblemMediaList.size()
                    + " property-problem-media for property-problem: " + mPropertyProblemId);
            final String location = ppth.getLocationForExistingProblem(propertyProblemId);
            // Order inside the worker: media moves to the surviving property-problem first, then
            // the edited one's location is passed to mergeLocationsAndUpdateAll for the survivor,
            // and only then is the edited row deleted.
            AsyncWorkExecutor.async(() -> {
                asyncMovePropertyProblemMediaToPropertyProblem(
                        existingPropertyProblemId, propertyProblemMediaList);
                mPropertyProblemManager.mergeLocationsAndUpdateAll(
                        new ArrayList<>(Arrays.asList(existingPropertyProblemId)), location);
                ResourceManager.getInstance().delete("property_problems", propertyProblemId);
            });
        } else {
            Log.d(TAG, "Updating property-problem...");
            AsyncWorkExecutor.async(() -> mPropertyProblemManager
                    .editPropertyProblem(propertyProblemId, newProblemId));
        }
        // The caller gets the surviving property-problem id: the existing one after a merge,
        // otherwise the edited one.
        Intent i = new Intent();
        i.putExtra(EXTRA_PROPERTY_PROBLEM_ID,
                existingPropertyProblemId != null ? existingPropertyProblemId : propertyProblemId);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Runs inside saveEdit's background work and moves each media row, one call per row, to the
     * target property-problem. An empty list makes no calls.
     */
    private void asyncMovePropertyProblemMediaToPropertyProblem(String existingPropertyProblemId,
            ArrayList<PropertyProblemMedia> propertyProblemMediaList) {
        for (PropertyProblemMedia propertyProblemMedia : propertyProblemMediaList) {
            final String ppmId = propertyProblemMedia.getId();
            Log.d(TAG, "Moving property-problem-media "
                    + ppmId + " to property-problem " + existingPropertyProblemId);
            mPropertyProblemMediaManager.movePropertyProblemMediaToPropertyProblem(ppmId,
                    existingPropertyProblemId);
        }
    }

    /**
     * Hands doAsyncAddImageOrVideo to background work. When it yields a non-null list, the result
     * returns the selected problem ids and finishes; in annotate mode it also returns the added
     * photo media and the first item photo id.
     */
    private void saveAdd(ArrayList<String> selectedProblemIds,
            boolean launchImageViewerForAnnotate) {
        Log.d(TAG, "saveAdd(), selectedProblemIds: " + selectedProblemIds
                + ", launchImageViewForAnnotate: " + launchImageViewerForAnnotate);
        // These lists are filled by the worker; they are new on each call, so repeated saves never
        // accumulate ids from an earlier attempt.
        ArrayList<String> addedPropertyProblemIds = new ArrayList<>();
        final ArrayList<String> uniqueNewProblemIds = new ArrayList<>();
        final ArrayList<String> existedPropertyProblemIds = new ArrayList<>();
        final PropertyProblemsTableHelper ppth = new PropertyProblemsTableHelper();
        AsyncWorkManager.withResults().setAsyncWork(() -> doAsyncAddImageOrVideo(selectedProblemIds,
            addedPropertyProblemIds, uniqueNewProblemIds, existedPropertyProblemIds,
            mPropertyItemId, mPropertyRoomId, mPropertyProblemLocation,
            mPropertyProblemMediaManager, ppth, mPropertyProblemManager,
            mPropertyItemMediaIds))
            .setAsyncResult(result -> {
                // A null result leaves the activity open with no result set.
                if (result != null) {
                    final ArrayList<String> addedPics = (ArrayList<String>)result;
                    final Intent i = new Intent();
                    i.putStringArrayListExtra(AddEditProblemActivity.EXTRA_SELECTED_PROBLEM_IDS,
                        selectedProblemIds);
                    // Annotation extras are added only when annotating and at least one photo
                    // attachment came back; otherwise the caller gets just the selection.
                    if (launchImageViewerForAnnotate && !addedPics.isEmpty()) {
                        i.putStringArrayListExtra(EXTRA_PROPERTY_PROBLEM_MEDIA_TO_ANNOTATE,
                                addedPics);
                        i.putExtra(EXTRA_PROPERTY_ITEM_MEDIA_TO_ANNOTATE,
                            mPropertyItemImageIds.get(0));
                    }
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            }).build();
    }

    /**
     * Splits the selection into problems that already have a property-problem for this item and
     * room and problems that do not. The existing ones get the location through
     * mergeLocationsAndUpdateAll and the rest are created with it. The caller's photos and videos
     * are then attached to all of them. Only the photo attachment list is returned. Parameters
     * share names with the fields and shadow them inside this method.
     */
    private ArrayList<String> doAsyncAddImageOrVideo(final ArrayList<String> selectedProblemIds,
            ArrayList<String> addedPropertyProblemIds,
            final ArrayList<String> uniqueNewProblemIds,
            final ArrayList<String> existedPropertyProblemIds, String mPropertyItemId,
            String mPropertyRoomId, String mPropertyProblemLocation,
            PropertyProblemMediaManager mPropertyProblemMediaManager,
            PropertyProblemsTableHelper ppth, PropertyProblemManager mPropertyProblemManager,
            final ArrayList<String> mPropertyItemMediaIds) {
        // Example: selecting A, B and C where only B already exists here puts B's property-problem
        // id in existedPropertyProblemIds and A and C in uniqueNewProblemIds.
        for (String problemId : selectedProblemIds) {
            final String propertyProblemId =
                ppth.getIdForPropertyItemPropertyRoomAndProblem(
                mPropertyItemId, mPropertyRoomId, problemId);
            if (propertyProblemId != null) {
                existedPropertyProblemIds.add(propertyProblemId);
            } else {
                uniqueNewProblemIds.add(problemId);
            }
        }
        if (!existedPropertyProblemIds.isEmpty()) {
            addedPropertyProblemIds.addAll(
                    mPropertyProblemManager.mergeLocationsAndUpdateAll(
                            existedPropertyProblemIds, mPropertyProblemLocation));
        }
        if (!uniqueNewProblemIds.isEmpty()) {
            // One location per new problem: for A and C this is a two-element list holding the
            // same location, which may be null.
            final List<String> locations = Collections.nCopies(
                uniqueNewProblemIds.size(), mPropertyProblemLocation);
            addedPropertyProblemIds.addAll(
                mPropertyProblemManager.addAllPropertyProblems(uniqueNewProblemIds,
                    mPropertyItemId, mPropertyRoomId, locations));
        }
        // Both attach calls receive the combined list of updated and new property-problem ids, so
        // each media id goes to all of them; the result of the video call is discarded.
        final ArrayList<String> addedPics =
                mPropertyProblemMediaManager.attachMediaToPropertyProblem(
                mPropertyProblemMediaManager, addedPropertyProblemIds, mPropertyItemImageIds);
        mPropertyProblemMediaManager.attachMediaToPropertyProblem(
                mPropertyProblemMediaManager, addedPropertyProblemIds, mPropertyItemMediaIds);
        return addedPics;
    }

    @Override
    public void onAddCustomConcernClicked() {
        Log.d(TAG, "addCustomConcernButton onClick()");
        // Item name and id come from the details loader; if it has not finished yet, the dialog
        // receives nulls.
        Bundle args = new Bundle();
        args.putString("arg_item_name", mItemName);
        args.putString("arg_item_id", mItemId);
        final AddEditCustomProblemDialogFragment f =
                AddEditCustomProblemDialogFragment.newInstance(args);
        f.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onSetLocationClicked() {
        Log.d(TAG, "onSetLocationClicked()");
        // Prefills the dialog with the last confirmed location; the answer returns through
        // onSetConcernLocationOKClicked.
        final SetConcernLocationDialogFragment d =
            SetConcernLocationDialogFragment.newInstance(mPropertyProblemLocation);
        d.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onEditConcernButtonClicked(String problemId) {
        Log.d(TAG, "onEditConcernButtonClicked(), problemId: " + problemId);
        Bundle args = new Bundle();
        args.putString("arg_item_name", mItemName);
        args.putString("arg_item_id", mItemId);
        args.putString("arg_problem_id", problemId);
        final AddEditCustomProblemDialogFragment f =
                AddEditCustomProblemDialogFragment.newInstance(args);
        f.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onRemoveConcernButtonClicked(String problemId, String problemDescription) {
        Log.d(TAG, "onRemoveConcernButtonClicked(), problemId: " + problemId
                + ", problemDescription: " + problemDescription);
        final Bundle args = new Bundle();
        // The problem id travels in the dialog arguments under the key problemId, which
        // onConfirmationDialogOKButtonClicked reads back, so the two keys must match.
        args.putString("problemId", problemId);
        final ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
        dialog.setTitle(com.cynevio.mobile.R.string.are_you_sure);
        dialog.setMessage(getString(com.cynevio.mobile.R.string.message_confirm_remove_concern,
            problemDescription, mItemName));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader(), id: " + id + ", args: " + args);
        // Only DETAILS_LOADER is supported; any other id throws.
        switch (id) {
            case DETAILS_LOADER:
                Loader<Cursor> loader =
                    new DetailsCursorLoader(this, mPropertyItemId, mPropertyRoomId);
                return loader;
            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("onLoadFinished(), loader: " + loader + ", data: " + data);
        switch (loader.getId()) {
            case DETAILS_LOADER:
                // The query has no FROM clause, so it yields one row; the guard still covers a
                // null cursor. A missing item or room leaves null in that column.
                if (data != null && data.moveToFirst()) {
                    mItemId = data.getString(DetailsCursorLoader.COLUMN_ITEM_ID);
                    mItemName = data.getString(DetailsCursorLoader.COLUMN_ITEM_NAME);
                    final String roomName = data.getString(DetailsCursorLoader.COLUMN_ROOM_NAME);
                    // Room and item names are formatted into the add or the edit title depending
                    // on whether mPropertyProblemId is set.
                    configureActionBar(getString
                        (mPropertyProblemId == null ? R.string.title_add_concern
                                : R.string.title_edit_concern, roomName, mItemName));
                }
                break;
            default:
                Log.w(TAG, "Unknown loader id: " + loader.getId());
        }
    }

    /**
     * Nothing to release: the loaded values were copied into fields and no adapter holds the
     * cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Loads the item id, item name and room name as one row by a raw query against the application
     * database, on the loader's background thread.
     */
    private static class DetailsCursorLoader extends SimpleCursorLoader {

        private static final String SQL =
                "SELECT "
                        + "(SELECT item FROM property_items WHERE id = ?), "
                        + "(SELECT name FROM property_items WHERE id = ?), "
                        + "(SELECT name FROM property_rooms WHERE id = ?)";

        /**
         * Indexes follow the order of the subqueries in SQL.
         */
        public static final int COLUMN_ITEM_ID = 0;
        public static final int COLUMN_ITEM_NAME = 1;
        public static final int COLUMN_ROOM_NAME = 2;

        private String[] mSelectionArgs;

        public DetailsCursorLoader(Context context, String propertyItemId,
                String propertyRoomId) {
            super(context);
            // The item id is bound twice because it fills the first two placeholders; the array
            // order must match the placeholder positions.
            mSelectionArgs = new String[] {propertyItemId, propertyItemId, propertyRoomId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    @Override
    public void onDetailsClicked(String problemId) {
        Log.d(TAG, "onDetailsClicked(), problemId: " + problemId);
        // Removal is offered only in edit mode, and the analytics event is tagged with the same
        // mode.
        boolean allowRemoveProblem = (mPropertyProblemId != null);
        sendAnalyticsEvent(mPropertyProblemId != null);
        final ProblemDetailsDialogFragment f =
                ProblemDetailsDialogFragment.newInstance(problemId, allowRemoveProblem);
        f.show(getSupportFragmentManager(), "details_dialog_fragment");
    }

    private void sendAnalyticsEvent(boolean isEditMode) {
        // Edit mode is reported with ViewProblemActivity's screen name and add mode with
        // ItemDetailsActivity's.
        AnalyticHelper.sendEvent("MultipleNavigation",
            "EditProblem",
            isEditMode ?
                    AnalyticUtils.getScreenNameActivity(ViewProblemActivity.class) :
                    AnalyticUtils.getScreenNameActivity(ItemDetailsActivity.class));
    }

    @Override
    public void onAddCustomConcern(String description, int significance, String impact,
            String suggestion, String additional, String url, Integer repairCost,
            String propertyId) {
        Log.d(TAG, "onAddCustomConcern(), description: " + description
                + ", significance: " + significance + ", impact: " + impact + ", suggestion: "
                + suggestion + ", additional: " + additional + ", url: " + url
                + ", repairCost: " + repairCost + ", propertyId: " + propertyId);
        // The problem is created as background work; a non-null new id is selected in the fragment
        // so it joins the current selection.
        AsyncWorkManager.withResults().setAsyncWork(() -> mProblemManager.addProblem(mItemId,
                description, significance, impact, suggestion, additional, url, repairCost,
                propertyId)).setAsyncResult(result -> {
            if (result != null) {
                final String newId = (String)result;
                mAddEditProblemFragment.selectProblemId(newId);
            }
        }).build();
    }

    @Override
    public void onAddCustomObservation(String description, String url, String propertyId) {
        Log.d(TAG, "onAddCustomObservation(), description: " + description
                + ", url: " + url + ", propertyId: " + propertyId);
        // Same flow as a custom concern, but it creates an observation, which takes only a
        // description, url and property id.
        AsyncWorkManager.withResults().setAsyncWork(
                () -> mProblemManager.addObservation(mItemId, description, url, propertyId))
                .setAsyncResult(result -> {
            if (result != null) {
                final String newId = (String)result;
                mAddEditProblemFragment.selectProblemId(newId);
            }
        }).build();
    }

    @Override
    public void onEditCustomConcern(String problemId, String description, int significance,
            String impact, String suggestion, String additional, String url, Integer repairCost) {
        Log.d(TAG, "onEditCustomConcern(), problemId: " + problemId + ", description: "
                + description + ", significance: " + significance + ", impact: " + impact
                + ", suggestion: " + suggestion + ", additional: " + additional
                + ", url: " + url + ", repairCost: " + repairCost);
        // Runs on the calling thread, and the fragment reselects the problem only when editProblem
        // reports success.
        if (mProblemManager.editProblem(problemId, description, significance, impact,
                suggestion, additional, url, repairCost)) {
            mAddEditProblemFragment.selectProblemId(problemId);
        }
    }

    @Override
    public void onEditCustomObservation(String problemId, String description, String url) {
        Log.d(TAG, "onEditCustomObservation(), problemId: " + problemId
                + ", description: " + description + ", url: " + url);
        // Unlike a concern edit, a successful observation edit only refreshes the list and does
        // not select the problem.
        if (mProblemManager.editObservation(problemId, description, url)) {
            mAddEditProblemFragment.refreshListView();
        }
    }

    @Override
    public void onConfirmationDialogOKButtonClicked(String tag, Bundle args) {
        // The tag is ignored: any confirmation is handled as a concern removal, so its args must
        // carry problemId or checkNotNull throws.
        final String problemId = Preconditions.checkNotNull(
                args.getString("problemId"));
        // The problem is deactivated rather than deleted; on success both the list and the
        // selection counts are redrawn.
        if (mProblemManager.deactivateProblem(problemId)) {
            mAddEditProblemFragment.refreshListView();
            mAddEditProblemFragment.refreshSelectCountViews();
        }
    }

    @Override
    public void onSetConcernLocationOKClicked(String location) {
        // A null location leaves the previously confirmed value in place.
        if (location != null) {
            Log.d(TAG, "onSetConcernLocationOKClicked(), location: " + location);
            mPropertyProblemLocation = location;
        }
    }
}
