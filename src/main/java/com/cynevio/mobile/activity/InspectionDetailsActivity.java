/*
 * Runs the inspection details screen for one property, whose id arrives as an intent extra and is
 * reused by the loader, most menu actions and the media export. onCreate attaches or recovers the
 * details fragment and starts a loader whose one-column query supplies the full address shown as
 * the action bar title. Menu items open other screens, a dialog fragment, a sync status alert or a
 * step-by-step coach-mark tour. The export item goes through the permissions dispatcher, which
 * calls back into exportMedia once storage write access is held. A background task then gathers
 * media file names from three tables and copies each existing file into an album named after the
 * property.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.common.base.Preconditions;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.InspectionSyncTableHelper;
import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.data.PropertyImagesTableHelper;
import com.cynevio.mobile.data.PropertyItemMediaTableHelper;
import com.cynevio.mobile.data.PropertyRoomImagesTableHelper;
import com.cynevio.mobile.data.SyncState;
import com.cynevio.mobile.fragment.ConfirmationDialogFragment;
import com.cynevio.mobile.fragment.InspectionDetailsFragment;
import com.cynevio.mobile.fragment.PropertyConditionDialogFragment;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.CoachMarksHelper;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.UpdatableProgressDialog;
import com.cynevio.mobile.misc.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The permission-annotated methods below are reached through
 * InspectionDetailsActivityPermissionsDispatcher, which decides whether to export, show a
 * rationale or request storage access.
 */
@RuntimePermissions
public class InspectionDetailsActivity extends BaseNeedStoragePermissionActivity implements InspectionDetailsFragment.Callbacks, LoaderManager.LoaderCallbacks<Cursor>, ConfirmationDialogFragment.ConfirmationDialogListener {

	private static final String TAG = LogUtils.makeLogTag(InspectionDetailsFragment.class);

	/**
	 * Intent extra holding the property id; the whole intent extras bundle is also handed to the
	 * fragment as its arguments.
	 */
	public static final String ARG_PROPERTY_ID = "arg_property_id";
	/**
	 * Boolean extra read in onNewIntent; when true the existing fragment reloads its room list
	 * instead of a new screen being built.
	 */
	public static final String ARG_REFRESH_ROOMS = "arg_refresh_rooms";

	/**
	 * Fragment tag for the delete-room confirmation; onConfirmationDialogOKButtonClicked matches
	 * it to recognise this dialog's OK click.
	 */
	private static final String TAG_DELETE_ROOM = "tag_delete_room";
	/**
	 * Loader id; onCreateLoader throws for any other id.
	 */
	private static final int PROPERTY_DETAILS_LOADER = 0;
	
	/**
	 * Either newly added or found after recreation in onCreate; onNewIntent and room deletion call
	 * into it.
	 */
	private InspectionDetailsFragment mInspectionDetailsFragment;

    /**
     * Set only when the loader returns a row and an action bar exists; stays null until then.
     */
    private String mPropertyAddress;
    /**
     * Read from the intent in onCreate; ExportMediaTask requires it to be non-null.
     */
    private String mPropertyId;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inspection);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Read before initLoader below, because onCreateLoader passes it to the query.
		mPropertyId = getIntent().getStringExtra(ARG_PROPERTY_ID);
		
		// Create the fragment or find existing one.
		if (savedInstanceState == null) {
			// On a fresh start the fragment is added over android.R.id.content with the intent
			// extras; after recreation it is looked up instead, so a second copy is not added.
			mInspectionDetailsFragment = new InspectionDetailsFragment();
			mInspectionDetailsFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mInspectionDetailsFragment).commit();
		} else {
			mInspectionDetailsFragment = (InspectionDetailsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		
		// Initialise loaders.
		getSupportLoaderManager().initLoader(PROPERTY_DETAILS_LOADER, null, this);

		// The tour starts automatically unless coach marks are disabled app-wide; this path uses
		// the property-details shot id, so the once-only record applies.
		if(!CyneVioApplication.isCoachmarksDisabled()) {
			showCoachMarks();
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_inspection_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra(ARG_REFRESH_ROOMS, false)) {
			// Only the room list is refreshed; the property id is not re-read from the new intent.
			mInspectionDetailsFragment.refreshRooms();
		}
	}

	@Override
	public void onRoomSelected(final String propertyId, final String roomId) {
		Intent roomIntent = new Intent(this, RoomDetailsActivity.class);
		roomIntent.putExtra("arg_property_id", propertyId);
		roomIntent.putExtra("arg_room_id", roomId);
		// The analytics event is sent after the room screen is started, tagged with this
		// activity's screen name.
		startActivity(roomIntent);
		
		AnalyticHelper.sendEvent("MultipleNavigation","ViewRoom",
								 AnalyticUtils.getScreenNameActivity(getClass()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the item as handled; only the default branch defers to the superclass.
		boolean retVal = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;

        case R.id.action_export_media:
            // Export goes through the dispatcher, which runs exportMedia at once if the permission
            // is held, otherwise shows a rationale or requests it.
            InspectionDetailsActivityPermissionsDispatcher.exportMediaWithCheck(InspectionDetailsActivity.this);
            break;

		case R.id.action_condition_summary:
			showInspectionSummaryDialog();
			break;

		case R.id.action_inspection_review:
            AnalyticHelper.sendEvent("MultipleNavigation","ViewConcern",
                    AnalyticUtils.getScreenNameActivity(InspectionReviewActivity.class.getSimpleName()));
			showInspectionReview();
			break;

		case R.id.action_show_completeness:
			showInspectionCompleteness();
			break;

        case R.id.action_show_sync_status:
            showSyncStatus();
            break;

        case R.id.action_preview:
            // Preview needs a data connection; without one an alert is shown and nothing is
            // started.
            if(!Utility.gotConnectivity()){
                Utility.showAlert(InspectionDetailsActivity.this,
                        getString(R.string.title_no_data_connection),
                        getString(R.string.message_report_preview_no_data_connection));
                break;
            }
            Intent i = new Intent(InspectionDetailsActivity.this, PreviewReportActivity.class);
            // The preview screen receives the id under "property_id", not under ARG_PROPERTY_ID.
            i.putExtra("property_id", mPropertyId);
            startActivity(i);

            AnalyticHelper.sendEvent("MultipleNavigation","PreviewReport",
                    AnalyticUtils.getScreenNameActivity(InspectionDetailsActivity.this.getClass().getSimpleName()));
            break;

		case R.id.action_show_tips:
			// Passing true shows the tour with no delay and without the once-only shot id.
			showCoachMarks(true);
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}
	
	/**
	 * Expects a cursor already moved to its first row; reads the address column by index and shows
	 * it as the title.
	 */
	private void updatePropertyDetails(Cursor data) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			mPropertyAddress = data.getString(PropertyDetailsCursorLoader.COLUMN_FULL_ADDRESS);
			actionBar.setTitle(mPropertyAddress);
		} else {
			actionBar.setDisplayShowTitleEnabled(false);
		}
	}

	private void showCoachMarks() {
		showCoachMarks(false);
	}

	/**
	 * Posts the tour on the content view: 1000 ms after an automatic start, 0 ms when the user
	 * asks. The anonymous Runnable keeps the ShowcaseView and a click counter, so each click on
	 * the showcase advances one step.
	 */
	private void showCoachMarks(final boolean overrideSingleShot) {
		long delayMillis = 1000L;
		if(overrideSingleShot) delayMillis = 0L;
		findViewById(android.R.id.content).postDelayed(new Runnable() {
			ShowcaseView showCaseView;
			int counter = 0;
			@Override
			public void run() {
				int shotId = CoachMarksHelper.SHOT_ID_PROPERTY_DETAILS;
				// When overriding, the property-details shot id is swapped for SHOT_ID_INVALID, so
				// the once-only record for this tour is not used.
				if(overrideSingleShot) shotId = CoachMarksHelper.SHOT_ID_INVALID;
				// The first step targets the rooms list; blockAllTouches keeps taps from reaching
				// the screen beneath while the tour runs.
				showCaseView = new ShowcaseView.Builder(
						InspectionDetailsActivity.this)
						.setTarget(new ViewTarget(
								R.id.rooms_list_coach_mark_target,
								InspectionDetailsActivity.this))
						.setContentTitle(R.string.rooms_list_title)
						.setContentText(R.string.rooms_list_text)
						.singleShot(shotId)
						.blockAllTouches()
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// counter counts handled clicks: 0 moves to the description
								// button, 1 to disclaimers, 2 to photos, 3 scrolls down and
								// targets the add-room button, and 4 or more scrolls back to the
								// top and hides the tour.
								switch (counter) {
									case 0:
										showCaseView
												.setContentTitle(getString(R.string.property_descriptions_title));
										showCaseView
												.setContentText(getString(R.string.property_descriptions_text));
										showCaseView.setShowcase(new ViewTarget(
												R.id.edit_description_button,
												InspectionDetailsActivity.this), true);
										break;
									case 1:
										showCaseView
												.setContentTitle(getString(R.string.property_disclaimers_title));
										showCaseView
												.setContentText(getString(R.string.property_disclaimers_text));
										showCaseView.setShowcase(new ViewTarget(
												R.id.label_disclaimers,
												InspectionDetailsActivity.this), true);
										break;
									case 2:
										showCaseView
												.setContentTitle(getString(R.string.property_photos_title));
										showCaseView
												.setContentText(getString(R.string.property_photos_text));
										showCaseView.setShowcase(new ViewTarget(
												R.id.label_photos,
												InspectionDetailsActivity.this), true);
										break;
									case 3:
										// Scrolls first so the add-room button is on screen before
										// it becomes the showcase target.
										scrollToAddNewButton();
										showCaseView
												.setContentTitle(getString(R.string.add_new_room_title));
										showCaseView
												.setContentText(getString(R.string.add_new_room_text));
										showCaseView.setShowcase(new ViewTarget(
												R.id.add_new_room_button,
												InspectionDetailsActivity.this
										), true);
										break;
									default:
										scrollToTop();
										showCaseView.hide();
										break;
								}
								Log.d(TAG, "showcase x,y: "
										+ showCaseView.getShowcaseX() + ", "
										+ showCaseView.getShowcaseY());
								// Incremented after the switch, so the next click handles the
								// following step.
								counter++;
							}

							private void scrollToAddNewButton() {
								ScrollView sv = (ScrollView) findViewById(R.id.rooms_scroll_view);
								Button addNewRoomButton = (Button) findViewById(R.id.add_new_room_button);
								// Uses the button's bottom coordinate as the target vertical
								// scroll offset.
								sv.smoothScrollTo(0, addNewRoomButton.getBottom());
							}

							private void scrollToTop() {
								ScrollView sv = (ScrollView) findViewById(R.id.rooms_scroll_view);
								// Returns the rooms list to the top once the tour ends.
								sv.smoothScrollTo(0, 0);
							}
						}).build();
			}
		}, delayMillis);
	}

    private void showInspectionCompleteness() {
        Intent i = new Intent(InspectionDetailsActivity.this, InspectionCompletenessActivity.class);
        i.putExtra("extra_property_id", mPropertyId);
        startActivity(i);
        
    }

    private void showInspectionSummaryDialog() {
        Log.d(TAG, "showInspectionSummaryDialog()");
        PropertyConditionDialogFragment dialog = PropertyConditionDialogFragment.newInstance(mPropertyId);
        dialog.show(getSupportFragmentManager(), "inspection_summary_dialog_fragment");
    }
    
    private void showInspectionReview() {
        Log.d(TAG, "showInspectionReview()");
        Intent i = new Intent(InspectionDetailsActivity.this, InspectionReviewActivity.class);
        i.putExtra("extra_property_id", mPropertyId);
        startActivity(i);
    }

    /**
     * Builds a diagnostic alert from four values: the property's sync state, its sync row count,
     * the metadata sync status and the metadata sync row count. All reads run on the UI thread,
     * because this is called from the menu handler.
     */
    private void showSyncStatus() {
	    PropertiesTableHelper propertiesTableHelper = new PropertiesTableHelper();
        SyncState propertySyncState = propertiesTableHelper.getSyncState(mPropertyId);
        String s;
        // Any state value not listed falls through to "Unknown".
        switch (propertySyncState.value) {
            case SyncState.SYNC_STATE_OK:
                s = "OK";
                break;
            case SyncState.SYNC_STATE_SHORT_CYCLE_RETRY:
                s = "Temporary issues encountered. Retrying within 5 minutes.";
                break;
            case SyncState.SYNC_STATE_LONG_CYCLE_RETRY:
                s = "Server issues encountered. Retrying within 24 hours.";
                break;
            case SyncState.SYNC_STATE_UNRECOVERABLE:
                s = "Unrecoverable issues encountered.";
                break;
            case SyncState.SYNC_STATE_UPGRADE_NEEDED:
                s = "Upgrade needed.";
                break;
            default:
                s = "Unknown";
                break;
        }
        long propertySyncRowCount = InspectionSyncTableHelper.getSyncRowCount(mPropertyId);

        PreferencesHelper preferencesHelper = new PreferencesHelper();
        String metaDataStatus = preferencesHelper.getMetadataSyncStatus();
        long metadataSyncRowCount = InspectionSyncTableHelper.getMetadataSyncRowCount();
        // For example, state OK with 3 property rows, status "done" and 0 metadata rows gives
        // "Inspection Status: OK", then "Inspection sync row count: 3", then the metadata lines,
        // each separated by blank lines.
        String message = String.format("Inspection Status: %s\n\nInspection sync row count: %d\n\nMetadata status: %s\n\nMetadata sync row count:%d\n\n", s, propertySyncRowCount, metaDataStatus, metadataSyncRowCount);
        Utility.showAlert(this, "Sync Status", message);
    }

	/**
	 * Package-private so the dispatcher can call it once write access to external storage is held.
	 */
	@NeedsPermission("android.permission.WRITE_EXTERNAL_STORAGE")
	/*package*/ void exportMedia() {
		Log.d(TAG, "exportMedia()");

		// A new task is built for each export, because an AsyncTask instance can only be executed
		// once.
		new ExportMediaTask(this, mPropertyId).execute();
	}

    /**
     * Static nested class, so it reaches the activity only through mActivity. It shows a
     * non-cancelable progress dialog, collects file names on a background thread, then reports the
     * exported count against the total in an alert.
     */
    static class ExportMediaTask extends AsyncTask<Void, Void, Void> {

        private static final String TAG = LogUtils.makeLogTag(ExportMediaTask.class);

        private Activity mActivity;
        private String mPropertyId;
        private String mAlbumName;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step finishes.
         */
        private int mTotalFilesExported;
        private int mTotalFilesToExport;
        private UpdatableProgressDialog mProgressDialog;

        ExportMediaTask(Activity activity, String propertyId) {
            // checkNotNull throws NullPointerException for a null activity or property id, so a
            // bad export request fails before any dialog is built.
            mActivity = Preconditions.checkNotNull(activity);
            mPropertyId = Preconditions.checkNotNull(propertyId);

            // Built in the constructor, on the calling thread, so onPreExecute only configures and
            // shows it.
            mProgressDialog = new UpdatableProgressDialog(mActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "onPreExecute()");

            mProgressDialog.setMessage("Exporting media...");
            // Neither back nor outside touches dismiss it, so it stays up until onPostExecute.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... v) {
            Log.d(TAG, "doInBackground()");

            PropertiesTableHelper pth = new PropertiesTableHelper();
            mAlbumName = pth.getAddressLine1(mPropertyId);
            // The album falls back to the property id when no first address line is stored.
            if (mAlbumName == null) {
                mAlbumName = mPropertyId;
            }

            // Names from the property image, room image and item media tables are appended in that
            // order, without removing duplicates.
            ArrayList<String> filenames = new ArrayList<>();

            PropertyImagesTableHelper propertyImagesTableHelper = new PropertyImagesTableHelper();
            filenames.addAll(propertyImagesTableHelper.getAllFilenamesForProperty(mPropertyId));

            PropertyRoomImagesTableHelper propertyRoomImagesTableHelper = new PropertyRoomImagesTableHelper();
            filenames.addAll(propertyRoomImagesTableHelper.getAllFilenamesForProperty(mPropertyId));

            PropertyItemMediaTableHelper propertyItemMediaTableHelper = new PropertyItemMediaTableHelper();
            filenames.addAll(propertyItemMediaTableHelper.getAllFilenamesForProperty(mPropertyId));

            // The total includes names whose files are missing. For example, 6 names with one
            // missing file and one failed export give 4 exported of 6.
            mTotalFilesToExport = filenames.size();
            for (String filename : filenames) {
                File file = ImageUtils.getImageOrMediaFile(filename);
                if (file.exists()) {
                    Log.d(TAG, "Media file found at " + file.getAbsolutePath());

                    // Only exports that report success are counted.
                    if (ImageUtils.exportMedia(mAlbumName, file)) {
                        mTotalFilesExported++;
                    }
                } else {
                    Log.w(TAG, "Media file " + filename + " not found, so not exporting.");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Log.d(TAG, "onPostExecute()");

            // Any exception from dismiss is ignored, so the result alert is still attempted.
            if (mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    // Suppress.
                }
            }

            // Show alert with the result.
            try {
                String title = mActivity.getResources().getString(R.string.export_media);
                // The format arguments are the exported count, the total and the album name, in
                // that order; any failure while showing the alert is also ignored.
                String message = mActivity.getResources().getString(R.string.message_export_media_result, mTotalFilesExported, mTotalFilesToExport, mAlbumName);
                Utility.showAlert(mActivity, title, message);
            } catch (Exception e) {
                // Suppress.
            }
        }
    }

    /**
     * Loads one property's full address with a DISTINCT query filtered by id; COLUMN_FULL_ADDRESS
     * is index 0 because it is the only selected column.
     */
    private static class PropertyDetailsCursorLoader extends SimpleCursorLoader {

		private static final boolean DISTINCT = true;
		private static final String TABLES = "properties";
		private static final String[] COLUMNS = {"full_address"};
		private static final String WHERE = "id = ?";
		private static final String GROUP_BY = null;
		private static final String HAVING = null;
		private static final String ORDER_BY = null;
		private static final String LIMIT = null;

		public static final int COLUMN_FULL_ADDRESS = 0;

		/**
		 * Built once for the class; the id is bound through mSelectionArgs rather than
		 * concatenated into the SQL.
		 */
		private static final String SQL = SQLiteQueryBuilder.buildQueryString(DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

		private String[] mSelectionArgs;

		public PropertyDetailsCursorLoader(Context context, String propertyId) {
			super(context);

			mSelectionArgs = new String[] { propertyId };

			Log.d(InspectionDetailsActivity.TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
		}

		@Override
		public Cursor loadInBackground() {
			// Runs on the loader's background thread against the application's shared database.
			return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
		}
	}

	/**
	 * Only PROPERTY_DETAILS_LOADER is known; any other id throws IllegalArgumentException.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		
		switch (id) {
		case PROPERTY_DETAILS_LOADER:
			loader = new PropertyDetailsCursorLoader(this, mPropertyId);
			break;
		default:
			throw new IllegalArgumentException("Unknown loader id: " + id);
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			Log.d(TAG, "Found " + data.getCount() + " rows");
			
			switch (loader.getId()) {
			// Update action bar title.
			case PROPERTY_DETAILS_LOADER:
				// An empty result, such as an unknown property id, leaves the title unchanged.
				if (data.moveToFirst()) {
					updatePropertyDetails(data);
				}
				break;
			}
		} catch (Exception exception) {
			// Logs the exception and rethrows it, so failures still propagate to the caller.
			Log.e(exception);
			throw exception;
		}
	}

	/**
	 * Nothing to release: the cursor is not kept beyond onLoadFinished.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * These three overrides only delegate to the base activity and carry the annotations that tie
	 * them to the dispatcher's rationale, denied and never-ask paths.
	 */
	@Override
	@OnShowRationale("android.permission.WRITE_EXTERNAL_STORAGE")
	void showRationaleForWriteExternalStorage(PermissionRequest request) {
		super.showRationaleForWriteExternalStorage(request);
	}

	@Override
	@OnPermissionDenied("android.permission.WRITE_EXTERNAL_STORAGE")
	void showDeniedForWriteExternalStorage() {
		super.showDeniedForWriteExternalStorage();
	}

	@Override
	@OnNeverAskAgain("android.permission.WRITE_EXTERNAL_STORAGE")
	void showNeverAskForWriteExternalStorage() {
		super.showNeverAskForWriteExternalStorage();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The base class handles the result first, then the dispatcher.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding lets the dispatcher run the export that triggered the request.
		InspectionDetailsActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * The args bundle is passed through the dialog and returned in
	 * onConfirmationDialogOKButtonClicked, so callers must put the room id under
	 * "arg_property_room_id".
	 */
	public void confirmDeleteRoom(Bundle args) {
		ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
		fragment.setMessage(R.string.delete_room_confirmation);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(), TAG_DELETE_ROOM);
	}
	
	@Override
	public void onConfirmationDialogOKButtonClicked(String tag, Bundle args) {
		Log.d(TAG, "onConfirmationDialogOKButtonClicked(), tag: " + tag + ", args: " + args);

		// OK clicks from dialogs with any other tag are ignored.
		if (TAG_DELETE_ROOM.equals(tag)) {
			String propertyRoomId = args.getString("arg_property_room_id");
			// The fragment performs the deletion, and the analytics event is sent afterwards.
			mInspectionDetailsFragment.doDeleteRoom(propertyRoomId);

			AnalyticHelper.sendEvent("MultipleNavigation", 
					 				 "DeleteRoom",
					 				 AnalyticUtils.getScreenNameActivity(getClass()));
		}
	}
}
