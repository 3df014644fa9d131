/*
 * Shows a summary of one property inspection and lets the user open it for editing, preview its
 * report, post it, cancel it, change its date or edit buyer information. It works in one of two
 * modes, chosen in onCreate. With a property id, the cover image comes from a cursor loader over
 * the local property_images table. With a serialized past property, the screen is summary only:
 * some actions are hidden, and updating fetches the property from the server when it is not stored
 * locally. Long work runs in AsyncWorkManager jobs or in the two AsyncTask classes, which hold the
 * retained fragment, share one progress dialog and report to the host through Callbacks.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.CyneVioService;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.BuyerInformationActivity;
import com.cynevio.mobile.activity.ChangeInspectionTimeActivity;
import com.cynevio.mobile.activity.InspectionDetailsActivity;
import com.cynevio.mobile.activity.InspectionSummaryActivity;
import com.cynevio.mobile.activity.PreviewReportActivity;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.InspectionStatusesTableHelper;
import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.data.StartAppDataFetcher;
import com.cynevio.mobile.data.SyncManager;
import com.cynevio.mobile.data.SyncState;
import com.cynevio.mobile.domain.Property;
import com.cynevio.mobile.manager.ContactsManager;
import com.cynevio.mobile.misc.AnalyticHelper;
import com.cynevio.mobile.misc.AnalyticUtils;
import com.cynevio.mobile.misc.ImageUtils;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.UpdatableProgressDialog;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import java.util.Arrays;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * The host activity must implement Callbacks, which onAttach enforces. onInspectionCancelled is
 * called after a cancellation and also after a successful post.
 */
public class InspectionSummaryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Argument key for a non-null property id string; a present key with a null value makes
	 * onCreate throw NullPointerException through checkNotNull.
	 */
	public static final String ARG_PROPERTY_ID = "property_id";
	/**
	 * Argument key for a Serializable Property; when present it switches the fragment into
	 * summary-only mode.
	 */
	public static final String ARG_PAST_PROPERTY = "past_property";

	private static final String TAG = LogUtils.makeLogTag(InspectionSummaryFragment.class);
	/**
	 * The only id onCreateLoader accepts; any other id throws IllegalArgumentException.
	 */
	private static final int INSPECTION_SUMMARY_LOADER = 1;

	private TextView mAddressLine1TextView;
	private TextView mAddressLine2TextView;
	private TextView mInspectionTimeTextView;
	private ImageView mCoverImage;

	@Inject
    ContactsManager contactsManager;
    @Inject
    PropertiesTableHelper propertiesTableHelper;

	/*
	 * True if the action buttons are part of the inflated layout.  This flag
	 * determines whether or not to setHasOptionsMenu() in onCreateView() and
	 * whether to inflate the menu in onCreateOptionsMenu().
	 */
	private boolean mActionButtonsInLayout;

	/**
	 * Request codes let onActivityResult tell the results apart; only the buyer-information result
	 * can start a post.
	 */
	private static final int REQUEST_CODE_COLLECT_BUYER_INFORMATION = 1;
	private static final int REQUEST_CODE_CHANGE_INSPECTION_DATE = 2;
	/**
	 * Created lazily by createProgressDialog and set back to null in onDestroyView, so the next
	 * show builds one for the current activity.
	 */
	private UpdatableProgressDialog mProgressDialog;

	/**
	 * Set in onCreate and read by every action, by the loader and by both tasks;
	 * PostInspectionTask reads it directly from the fragment.
	 */
	private String mPropertyId;
	private Property mPastProperty;

	private PostInspectionTask mPostInspectionTask;
	
	/**
	 * True only when ARG_PAST_PROPERTY was given; it skips the loader, hides cancel, contact and
	 * change-date actions, and puts a confirmation before updating.
	 */
	private boolean mSummaryOnly;
	
	public interface Callbacks {
		public void onInspectionCancelled(String propertyId);
	}

	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onInspectionCancelled(String propertyId) {}
	};

    private Callbacks mCallbacks = sDummyCallbacks;
	
	private GetPostedInspectionTask mGetPostedInspectionTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((CyneVioApplication)getActivity().getApplication()).getDependencyInjector().inject(this);

		// The same instance, with its ids and task references, survives activity recreation; the
		// tasks keep a pointer to this fragment, not to a view.
		setRetainInstance(true);

		if (getArguments() != null) {
			if (getArguments().containsKey(ARG_PROPERTY_ID)) {
				mPropertyId = Preconditions.checkNotNull(getArguments().getString(ARG_PROPERTY_ID));
			}
			// Read after ARG_PROPERTY_ID, so when both keys are present the past property's id
			// wins.
			if (getArguments().containsKey(ARG_PAST_PROPERTY)) {
				mPastProperty = (Property)getArguments().getSerializable(ARG_PAST_PROPERTY);
				mPropertyId = Preconditions.checkNotNull(mPastProperty.getId());
				mSummaryOnly = true;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView	= inflater.inflate(R.layout.fragment_inspection_summary, container, false);
		mAddressLine1TextView	= (TextView)rootView.findViewById(R.id.inspection_address_line1);
		mAddressLine2TextView	= (TextView)rootView.findViewById(R.id.inspection_address_line2);
		mInspectionTimeTextView	= (TextView)rootView.findViewById(R.id.inspection_time);
		Button updateInspectionButton = (Button)rootView.findViewById(R.id.update_inspection_button);
		Button previewReportButton = (Button)rootView.findViewById(R.id.preview_report_button);
		Button changeDateButton = (Button)rootView.findViewById(R.id.change_date_button);
		Button shareReportButton = (Button)rootView.findViewById(R.id.share_report_button);
		Button cancelInspectionButton = (Button)rootView.findViewById(R.id.cancel_inspection_button);
		Button contactRealtorButton = (Button)rootView.findViewById(R.id.contact_realtor_button);
		Button buyerInfoButton = (Button)rootView.findViewById(R.id.buyer_info_button);
		mCoverImage = (ImageView)rootView.findViewById(R.id.inspection_cover_image);
		
		// A long press on the time resets the property's sync state and the metadata sync status
		// to "OK", then asks the service to sync again. It sends the sync error log first, before
		// the reset.
		mInspectionTimeTextView.setOnLongClickListener(v -> {
            LogUtils.sendPropertySyncErrorLog(TAG, mPropertyId);
            PropertiesTableHelper pth = new PropertiesTableHelper();
            SyncState syncState = pth.getSyncState(mPropertyId);
            Log.d(TAG, "User activated hidden 'reset sync state from " + syncState.toString() + " to 'OK'");
            pth.setPropertySyncStateToOK(mPropertyId);
            PreferencesHelper ph = new PreferencesHelper();
            ph.setMetadataSyncStatus("OK");
            Utility.showToast(getActivity(), "Inspection sync state has been reset.");
            CyneVioService.requestSyncInspections();
            return true;
        });
		
		updateInspectionButton.setOnClickListener(v -> {
            // In summary mode, a confirmed update opens the details screen directly when the
            // property row exists locally. Otherwise it fetches the property first with
            // GetPostedInspectionTask, which opens the details screen on success.
            if (mSummaryOnly) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.reinspect)
                        .setMessage(R.string.message_update_posted_inspection_warning)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            PropertiesTableHelper pth = new PropertiesTableHelper();
                            try {
                                if (pth.idExists(mPropertyId)) {
                                    Intent i = new Intent(getActivity(), InspectionDetailsActivity.class);
                                    i.putExtra("arg_property_id", mPropertyId);
                                    startActivity(i);
                                } else {
                                    showGetPostedInspectionProgressDialog();
                                    // Inside a lambda, this still refers to the fragment, which
                                    // the task needs for its dialog and for starting the activity.
                                    mGetPostedInspectionTask = new GetPostedInspectionTask(this, mPropertyId);
                                    mGetPostedInspectionTask.execute();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e);
                            }
                        }).setNegativeButton(R.string.no, null).show();
            } else {
                Intent i = new Intent(getActivity(), InspectionDetailsActivity.class);
                i.putExtra("arg_property_id", mPropertyId);
                startActivity(i);
            }
        });
		
		previewReportButton.setOnClickListener(v -> {
            // Previewing needs a connection; the analytics event is sent only after the preview
            // activity has been started.
            if(Utility.gotConnectivity()) {
                Intent intent = new Intent(getActivity(), PreviewReportActivity.class);
                intent.putExtra("property_id", mPropertyId);
                startActivity(intent);
                AnalyticHelper.sendEvent("MultipleNavigation", "PreviewReport", AnalyticUtils.getScreenNameActivity(InspectionSummaryActivity.class.getSimpleName()));
            }else{
                Utility.showAlert(getActivity(), getString(R.string.title_no_data_connection), getString(R.string.message_report_preview_no_data_connection));
            }
        });

		shareReportButton.setOnClickListener(v -> {
            // Posting flow: connection check, then a confirmation, then a background buyer check.
            // A known buyer leads to processInspectionForPost. Without one, the buyer screen opens
            // with postInspectionAfterSave true, so onActivityResult can post once the buyer is
            // saved. A null check result does nothing.
            if (Utility.gotConnectivity()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.post_inspection)
                        .setMessage(R.string.post_inspection_confirmation)
                        .setPositiveButton(android.R.string.yes,
                                (dialog, which) -> AsyncWorkManager.withResults()
                                        .setAsyncWork(() -> contactsManager.checkBuyer(mPropertyId))
                                        .setAsyncResult((result) -> {
                                            if (result != null) {
                                                boolean isBuyerExist = (Boolean)result;
                                                if (isBuyerExist) {
                                                    processInspectionForPost();
                                                } else {
                                                    redirectToBuyerInformation();
                                                }
                                            }
                                        })
                                        .build()
                        )
                        .setNegativeButton(android.R.string.no, (dialog, which) -> { /* do nothing */ })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                Utility.showToast(getActivity(), getString(R.string.no_data_connection));
            }
        });
		
		// Layout variants decide where the actions live. If the cancel button is absent, the
		// actions move to the options menu. If it is present, the change-date and buyer-info
		// buttons are used without null checks.
		mActionButtonsInLayout = (cancelInspectionButton != null);
		setHasOptionsMenu(mActionButtonsInLayout == false);
		
		if (mActionButtonsInLayout) {
			cancelInspectionButton.setOnClickListener(v -> verifyAndCancelInspection());
            changeDateButton.setOnClickListener(v -> showChangeDateActivity());
            buyerInfoButton.setOnClickListener(v -> showBuyerDetailsDialog(false));
		}
		
		// In summary mode, onResume does not start the loader, so the cover image is taken here
		// from the past property's images; with no local file the layout's own image stays.
		if (mSummaryOnly) {
			if (mActionButtonsInLayout) {
				cancelInspectionButton.setVisibility(View.GONE);
                contactRealtorButton.setVisibility(View.GONE);
                changeDateButton.setVisibility(View.GONE);
			}
			String imageFilename = ImageUtils.findLocalImageFilename(mPastProperty.getImages());
			if (imageFilename != null) {
				setCoverImage(imageFilename);
			}
		}

		return rootView;
	}

	/**
	 * The dialog needs an attached fragment, but the post is started even when detached; the
	 * task's onPostExecute copes with a missing activity.
	 */
	private void processInspectionForPost() {
        if(isAdded()) {
            showPostingInspectionProgressDialog();
        }
        mPostInspectionTask = new PostInspectionTask(this);
        mPostInspectionTask.execute();
    }

    /**
     * A detached fragment cannot start the buyer activity, so it logs the problem and shows a
     * toast if an activity is still reachable.
     */
    private void redirectToBuyerInformation() {
        if(isAdded()) {
            showBuyerDetailsDialog(true);
        } else {
            Log.e(TAG, "Unable to get buyer info for property " + mPropertyId);
            if (getActivity() != null) {
                Utility.showToast(getActivity(), getActivity().getString(R.string.buyer_absent_info));
            }
        }
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks)activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Swaps back to the no-op callbacks so the old activity is not kept or called after it is
		// gone.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissing here stops a dialog window from outliving the activity's views; nulling it
		// forces createProgressDialog to build a new one for the next activity.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarting re-runs the image query on each resume, so image changes made on other
		// screens show up on return.
		if (mSummaryOnly == false) {
			getLoaderManager().restartLoader(INSPECTION_SUMMARY_LOADER, null, this);
		}
		// A past property is used as given; otherwise the row is read from the local table by id,
		// and a missing row leaves the labels untouched.
		Property property = null;
		if (mPastProperty != null)
			property = mPastProperty;
		else if (mPropertyId != null) {
			PropertiesTableHelper helper = new PropertiesTableHelper();
			property = helper.getById(mPropertyId);
		}
		if (property != null) {
			String line1 = property.getAddressStreet();
			if (line1 == null) {
				String addressSubpremise = property.getAddressSubpremise() == null ? "" : property.getAddressSubpremise();
				if (property.getAddressStreetNumber() != null && property.getAddressRoute() != null) {
					line1 = String.format("%s %s %s", property.getAddressStreetNumber(), property.getAddressRoute(), addressSubpremise);
				} else {
					line1 = property.getFullAddress();
				}
			}

			String line2 = (property.getAddressCity() != null && property.getAddressState() != null && property.getAddressPostalCode() != null) ?
				String.format("%s, %s %s", property.getAddressCity(), property.getAddressState(), property.getAddressPostalCode()) : "";

			mAddressLine1TextView.setText(line1);
            mAddressLine2TextView.setText(line2);
            mInspectionTimeTextView.setText(Utility.getFormattedDateTime(property.getInspectionTime()));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(), requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
		switch (requestCode) {
			case REQUEST_CODE_COLLECT_BUYER_INFORMATION:
				boolean postInspection = false;
				if (data != null) {
					postInspection = data.getBooleanExtra("extra_post_inspection_after_save", false);
				}
				if (postInspection) {
					showPostingInspectionProgressDialog();
					mPostInspectionTask = new PostInspectionTask(this);
					mPostInspectionTask.execute();
				}
				break;
			case REQUEST_CODE_CHANGE_INSPECTION_DATE:
				break;
			default:
		}
	}
	
	/**
	 * Reuses the shared dialog and only changes its message; the caller then starts the task that
	 * hides it.
	 */
	private void showPostingInspectionProgressDialog() {
		Log.d(TAG, "showPostingInspectionProgressDialog()");
		
		createProgressDialog();
		mProgressDialog.setMessage(getString(R.string.message_posting_inspection));
		mProgressDialog.show();
	}
	
	private void showGetPostedInspectionProgressDialog() {
		Log.d(TAG, "showGetPostedInspectionProgressDialog()");
		
		createProgressDialog();
		mProgressDialog.setMessage(getString(R.string.message_communicating_with_server));
		mProgressDialog.show();
	}
	
	/**
	 * Created once and reused for both messages. It is indeterminate and not cancelable, so the
	 * user cannot dismiss it while a task is running. hideProgressDialog only hides it, which
	 * keeps the instance reusable; onDestroyView dismisses it.
	 */
	private void createProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new UpdatableProgressDialog(getActivity());
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}
	}
	
	/**
	 * Hides rather than dismisses, so the same instance can show again for the next task.
	 */
	private void hideProgressDialog() {
		Log.d(TAG, "hideProgressDialog()");
		if (mProgressDialog != null) {
			mProgressDialog.hide();
		}
	}

    /**
     * The flag is sent under the same extra key that onActivityResult reads back from the result.
     * Without a connection, only a toast is shown.
     */
    private void showBuyerDetailsDialog(boolean postInspectionAfterSave) {
        Log.d(TAG, "showBuyerDetailsDialog()");
        if (Utility.gotConnectivity()) {
            Intent i = new Intent(getActivity(), BuyerInformationActivity.class);
            i.putExtra("extra_property_id", mPropertyId);
            i.putExtra("extra_post_inspection_after_save", postInspectionAfterSave);
            startActivityForResult(i, REQUEST_CODE_COLLECT_BUYER_INFORMATION);
        } else {
            Utility.showToast(getActivity(), getString(R.string.no_data_connection));
        }
    }

    /**
     * The date-change result is ignored in onActivityResult; the new time shows because onResume
     * reloads the property.
     */
    private void showChangeDateActivity() {
        Log.d(TAG, "showChangeDateActivity()");
        Intent i = new Intent(getActivity(), ChangeInspectionTimeActivity.class);
        i.putExtra("extra_property_id", mPropertyId);
        startActivityForResult(i, REQUEST_CODE_CHANGE_INSPECTION_DATE);
    }

	/**
	 * The query returns at most one row. With no row, the large placeholder is shown; a null
	 * filename in a row gets the thumbnail placeholder in setCoverImage.
	 */
	private void updateCoverImage(Cursor data) {
		if (data.moveToFirst()) {
			String filename = data.getString(InspectionSummaryCursorLoader.COLUMN_THUMBNAIL_FILENAME);
			setCoverImage(filename);
		} else {
			mCoverImage.setImageResource(R.drawable.icon_pic_placeholder_lg);
		}
	}
	
	private void setCoverImage(String filename) {
		// The image is decoded to a square of badged_image_size pixels on each side.
		int reqSize = getResources().getDimensionPixelSize(R.dimen.badged_image_size);
		if (filename != null) {
			ImageUtils.setResourceImageViewBitmap("property-images", mCoverImage, filename, reqSize, reqSize);
		} else {
			mCoverImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_pic_placeholder_thumb));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is inflated only when the buttons are not in the layout. Removing ids that are
		// not in the menu is harmless, so summary mode works in both layouts.
		if (mActionButtonsInLayout == false) {
			inflater.inflate(R.menu.menu_inspection_summary, menu);
        }
		if (mSummaryOnly) {
			menu.removeItem(R.id.action_cancel);
            menu.removeItem(R.id.action_contact_realtor);
            menu.removeItem(R.id.action_change_date);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true marks the item as handled; unknown items are passed to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_buyer_info:
                showBuyerDetailsDialog(false);
                break;
			case R.id.action_cancel:
				verifyAndCancelInspection();
				break;
			case R.id.action_change_date:
                showChangeDateActivity();
                break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Reads the sync state off the main thread, then picks which cancel dialog to show; a null
	 * result shows nothing.
	 */
	private void verifyAndCancelInspection() {
        AsyncWorkManager.withResults()
                    .setAsyncWork(() -> propertiesTableHelper.getSyncState(mPropertyId).value)
                    .setAsyncResult((result) -> {
                        if (result != null) {
                            int syncState = (Integer)result;
                            cancelInspection(syncState);
                        }
                    })
                    .build();
    }

    /**
     * Retry and unrecoverable states go to the path that also wipes sync rows; every other state
     * only sets the status to cancelled.
     */
    private void cancelInspection(int syncState) {
        // Sync states 1-3 mean the property is in the middle of syncing
        switch (syncState) {
            case SyncState.SYNC_STATE_SHORT_CYCLE_RETRY:
            case SyncState.SYNC_STATE_LONG_CYCLE_RETRY:
            case SyncState.SYNC_STATE_UNRECOVERABLE:
                processCancelUnrecoverableInspection();
                break;
            default:
                processCancelInspection();
                break;
        }
    }
	
	private void processCancelUnrecoverableInspection() {
		AlertDialog.Builder cancelUnrecoverableInspectionDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.cancel_inspection)
				.setMessage(R.string.cancel_unrecoverable_inspection_confirmation)
				.setPositiveButton(android.R.string.yes, (dialog, which) -> AsyncWorkManager.withOutResults()
                        // Wipe all syncing rows, reset sync state and mark property as canceled
                        .setAsyncWork(() -> {
                            // The sync state is reset and the property is marked cancelled before
                            // its sync rows are wiped; the host is told only after both steps
                            // finish.
                            propertiesTableHelper.setPropertySyncStateToOKAndCancel(mPropertyId);
                            SyncManager.wipeAllSyncRows(mPropertyId);
                        })
                        .setAsyncResult(() -> mCallbacks.onInspectionCancelled(mPropertyId))
                        .build())
				.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                .setIcon(android.R.drawable.ic_dialog_alert);
		cancelUnrecoverableInspectionDialog.show();
	}
	
	private void processCancelInspection() {
		AlertDialog.Builder cancelInspectionDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.cancel_inspection)
			.setMessage(R.string.cancel_inspection_confirmation)
			.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                // The value returned by updateInspectionStatus is not inspected; the host is told
                // about the cancellation whenever the async result runs.
                AsyncWorkManager.withResults()
                        .setAsyncWork(() -> ResourceManager.getInstance().updateInspectionStatus(mPropertyId, InspectionStatusesTableHelper.STATUS_CANCELLED))
                        .setAsyncResult((result) -> mCallbacks.onInspectionCancelled(mPropertyId))
                        .build();
            })
			.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
            .setIcon(android.R.drawable.ic_dialog_alert);
		cancelInspectionDialog.show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> cursorLoader;
		switch (id) {
			case INSPECTION_SUMMARY_LOADER:
				// Built with the id known at the time; the id does not change later, since only
				// onCreate sets it.
				cursorLoader = new InspectionSummaryCursorLoader(getActivity(), mPropertyId);
				break;
			default:
				throw new IllegalArgumentException("Unknown loader id: " + id);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			// A failure while reading the cursor is logged and then rethrown, so it is not hidden.
			Log.d(TAG, "Found " + data.getCount() + " rows");
			switch (loader.getId()) {
				case INSPECTION_SUMMARY_LOADER:
					updateCoverImage(data);
					break;
			}
		} catch (Exception e) {
			Log.e(e);
			throw e;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Runs one query that returns the single image filename used as the cover.
	 */
	private static class InspectionSummaryCursorLoader extends SimpleCursorLoader {
		// Picks the cover image if there is one, otherwise the first image of the property
		private static final String SQL = "SELECT filename FROM ( SELECT rowid, id, on_cover, filename FROM property_images WHERE property=? AND on_cover=1 UNION SELECT rowid, id, on_cover, filename FROM property_images WHERE property=? ORDER BY on_cover DESC, rowid ASC) LIMIT 1";
		public static final int COLUMN_THUMBNAIL_FILENAME = 0;

		private String[] mSelectionArgs;

		public InspectionSummaryCursorLoader(Context context, String propertyId) {
			super(context);
			// The id is given twice because the SQL has two placeholders, one for each side of the
			// UNION.
			mSelectionArgs = new String[] {propertyId, propertyId};

			Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
		}

		@Override
		public Cursor loadInBackground() {
			// A raw query on the application's shared database, run on the loader's background
			// thread.
			return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
		}

	}
	
    /**
     * Downloads a property that exists on the server but not locally. It stores the property and
     * fills its prototype rooms and specific problems, then opens the details screen. Any failure
     * becomes mErrorMessage and is reported as a toast.
     */
    static class GetPostedInspectionTask extends AsyncTask<Void,Void,Void> {
        private static final String TAG = LogUtils.makeLogTag(GetPostedInspectionTask.class);

        private InspectionSummaryFragment mFragment;
        private String mPropertyId;
        private String mErrorMessage;

        GetPostedInspectionTask(InspectionSummaryFragment fragment, String propertyId) {
            Log.d(TAG, "GetPostedInspectionTask(), fragment: " + fragment + ", propertyId: " + propertyId);
            mFragment = Preconditions.checkNotNull(fragment);
            mPropertyId = Preconditions.checkNotNull(propertyId);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "doInBackground()");
            
            try {
	            APIResponse resp = APIHelper.getInstance().doGet("properties", mPropertyId);
	            // Both an API success and JSON that parses are required; otherwise the response
	            // text is kept as the error.
	            if (resp.success() && Utility.isJSONValid(resp.getJSON())) {
	                Log.d(TAG, "Inserting property " + mPropertyId);
	                JSONObject propertyJson = new JSONObject(resp.getJSON());
	                PropertiesTableHelper pth = new PropertiesTableHelper();
	                pth.insert(propertyJson);
	                StartAppDataFetcher.populatePropertyPrototypeRooms(mPropertyId);
	                StartAppDataFetcher.populatePropertySpecificProblems(mPropertyId);
	            } else {
	                Log.w("Failed GET posted inspection - response: " + resp);
	                mErrorMessage = "Failed GET posted inspection - response: " + resp;
	            }
            } catch (Exception e) {
            	// Exceptions from the request, parsing or inserts are stored as text and reported
            	// later on the main thread.
            	mErrorMessage = String.valueOf(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        	// Hidden before branching, so the dialog does not stay up after either success or
        	// failure.
        	mFragment.hideProgressDialog();
        	
            if (mErrorMessage != null) {
                Log.e(TAG, mErrorMessage);
                Utility.showToast(mFragment.getActivity(), mFragment.getActivity().getResources().getString(R.string.message_server_error));
            } else {
            	Intent i = new Intent(mFragment.getActivity(), InspectionDetailsActivity.class);
				i.putExtra("arg_property_id", mPropertyId);
				mFragment.startActivity(i);
            }
        }
    }
    
    /**
     * Posts the inspection through the API. On success it updates the local inspection status. The
     * host is notified once the post succeeds; a failure is reported to the user.
     */
    static class PostInspectionTask extends AsyncTask<Void,Void,Void> {
    	private static final String TAG = LogUtils.makeLogTag(PostInspectionTask.class);

        private InspectionSummaryFragment mFragment;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main-thread callback.
         */
        private boolean mPosted;

        PostInspectionTask(InspectionSummaryFragment fragment) {
            Log.d(TAG, "PostInspectionTask(), fragment: " + fragment);
            mFragment = fragment;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "doInBackground()");

            APIHelper apiHelper = APIHelper.getInstance();
            // A null response counts as a failure, like an unsuccessful one, and leaves mPosted
            // false.
            APIResponse response = apiHelper.doPost("properties", mFragment.mPropertyId, "post-inspection");

            if (response != null && response.success()) {
            	Log.d(TAG, "Successfully posted property " + mFragment.mPropertyId);
            	ResourceManager.getInstance().updateInspectionStatus(mFragment.mPropertyId, InspectionStatusesTableHelper.STATUS_POSTED);
            	mPosted = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        	Log.d(TAG, "onPostExecute()");
        	mFragment.hideProgressDialog();
            if (mPosted) {
                // After a successful post, the host is told through the same callback used for
                // cancellation.
                mFragment.mCallbacks.onInspectionCancelled(mFragment.mPropertyId);
            } else if (mFragment.getActivity() != null) {
                Utility.showToast(mFragment.getActivity(), mFragment.getActivity().getResources().getString(R.string.message_server_error));
            }
        }
    }
}
