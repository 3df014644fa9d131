/*
 * Shows one property problem in an AlertDialog whose fields are filled by a cursor loader keyed by
 * the problem ID passed in the arguments. newInstance stores the ID and the remove flag, onAttach
 * picks the listener, onCreate reads the repair-cost preference, and onCreateDialog binds the
 * views, wires the buttons and starts the loader. onLoadFinished then copies the first row of the
 * cursor into the views. Edit and remove clicks hand the problem ID to the listener and then
 * dismiss the dialog.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.ProblemDetailsCursorLoader;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.Utility;

/**
 * Dialog fragment displaying the details of a property problem.
 */
public class ProblemDetailsDialogFragment extends DialogFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = LogUtils.makeLogTag(ProblemDetailsDialogFragment.class);

  /**
   * Argument keys written by newInstance and read back in onCreateDialog.
   */
  private static final String ARG_PROBLEM_ID =
      "arg_problem_id";
  private static final String ARG_ALLOW_REMOVE_PROBLEM =
      "arg_allow_remove_problem";

  /**
   * Loader ID that onCreateLoader and onLoadFinished both switch on; any other ID is rejected.
   */
  private static final int DETAILS_LOADER = 1;

  @BindView(R.id.description) TextView mDescription;
  @BindView(R.id.significance) TextView mSignificance;
  @BindView(R.id.impact_label) TextView mImpactLabel;
  @BindView(R.id.impact) TextView mImpact;
  @BindView(R.id.suggestion_label) TextView mSuggestionLabel;
  @BindView(R.id.suggestion) TextView mSuggestion;
  @BindView(R.id.additional_label) TextView mAdditionalLabel;
  @BindView(R.id.additional) TextView mAdditional;
  @BindView(R.id.url) TextView mUrl;
  @BindView(R.id.repair_cost_label) TextView mRepairCostLabel;
  @BindView(R.id.repair_cost) TextView mRepairCost;
  @BindView(R.id.btn_edit_concern) Button mEditButton;

  /**
   * Whether repair cost-related views should be visible to the user.
   */
  private boolean mRepairCostEnabled;

  /**
   * The ID of the problem being displayed.
   */
  private String mProblemId;

  /**
   * A callback interface that the target fragment, or else the containing Activity, must
   * implement. This mechanism allows it to be notified of button clicks.
   */
  public interface Callbacks {
    /** Callback for when the edit button is clicked. */
    void onEditConcernButtonClicked(String problemId);
    /** Callback for when the remove button is clicked. */
    void onRemoveConcernButtonClicked(String problemId, String propertyConcernDescription);
  }

  /**
   * Set in onAttach, preferring the target fragment over the host activity; receives the edit and
   * remove clicks.
   */
  private Callbacks mListener;
  /**
   * Kept so the button handlers can dismiss the dialog after notifying the listener.
   */
  private AlertDialog mAlertDialog;

  /**
   * problemId must be non-null, otherwise the checkNotNull in onCreateDialog throws when the
   * dialog is built.
   */
  public static ProblemDetailsDialogFragment newInstance(
      String problemId, boolean allowRemoveProblem) {
    final ProblemDetailsDialogFragment f = new ProblemDetailsDialogFragment();
    Bundle args = new Bundle();
    args.putString(ARG_PROBLEM_ID, problemId);
    args.putBoolean(ARG_ALLOW_REMOVE_PROBLEM, allowRemoveProblem);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A target fragment that is set but does not implement Callbacks fails the cast here and never
    // falls back to the activity; either failed cast is rethrown with a message naming the
    // required interface.
    try {
      mListener = (Callbacks) getTargetFragment();
      if (mListener == null) {
        mListener = (Callbacks) activity;
      }
    } catch (ClassCastException e) {
      throw new ClassCastException("Must implement ProblemDetailsDialogFragment.Callbacks");
    }
  }

  @OnClick(R.id.btn_edit_concern)
  public void edit(View view) {
    // Reached through the ButterKnife click binding on the edit button, so it only works after
    // bind in onCreateDialog.
    mListener.onEditConcernButtonClicked(mProblemId);
    mAlertDialog.dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCreate runs before onCreateDialog, so the flag is ready when the repair-cost views are
    // hidden.
    mRepairCostEnabled = new PreferencesHelper().getRepairCostEnabled();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Must be assigned before initLoader below, because onCreateLoader builds the query from this
    // field.
    mProblemId = Preconditions.checkNotNull(getArguments().getString(ARG_PROBLEM_ID));
    View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_problem_details, null);

    // Fills every @BindView field and the edit click handler from the inflated layout; the views
    // are used right after this.
    ButterKnife.bind(this, v);

    if (!mRepairCostEnabled) {
      mRepairCostLabel.setVisibility(View.GONE);
      mRepairCost.setVisibility(View.GONE);
    }

    final Button removeButton = (Button) v.findViewById(R.id.btn_remove_concern);
    final boolean allowRemoveProblem = getArguments().getBoolean(ARG_ALLOW_REMOVE_PROBLEM);

    if (allowRemoveProblem) {
      removeButton.setVisibility(View.INVISIBLE);
    } else {
      removeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Sends whatever description text the dialog shows at click time, which is the loaded
          // value once onLoadFinished has run.
          mListener.onRemoveConcernButtonClicked(mProblemId, mDescription.getText().toString());
          mAlertDialog.dismiss();
        }
      });
    }

    // The empty cancel listener is enough because AlertDialog dismisses itself when one of its
    // buttons is pressed.
    mAlertDialog = builder.setView(v)
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        }).create();

    // Null args are fine because the loader takes the problem ID from mProblemId; if a loader with
    // this ID already exists, LoaderManager reuses it and redelivers its data.
    getLoaderManager().initLoader(DETAILS_LOADER, null, this);

    return mAlertDialog;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    switch (id) {
      case DETAILS_LOADER:
        return new ProblemDetailsCursorLoader(getActivity(), mProblemId);
      default:
        throw new IllegalArgumentException("Unknown loader id: " + id);
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    switch (loader.getId()) {
      case DETAILS_LOADER:
        // Only the first row is read, and an empty cursor leaves the layout's default text.
        // Columns: 0 description, 1 significance ID, 2 significance text, 3 impact, 4 suggestion,
        // 5 dollar-sign count, 6 additional notes, 7 URL.
        if (data.moveToFirst()) {
          // Set values for regular problem or site note
          String description = data.getString(0);
          // The column value and the localized none string are both passed to
          // Utility.firstNonEmptyString; the same pattern is used for impact, suggestion and
          // notes.
          String url = Utility.firstNonEmptyString(
              data.getString(7),
              getString(R.string.none));
          mDescription.setText(description);
          mUrl.setText(url);

          final int concernSignificanceId = data.getInt(1);
          final String concernSignificance = data.getString(2);
          mSignificance.setText(concernSignificance);
          // Significance 100 marks a site note
          if (concernSignificanceId == 100) {
            // This branch also hides the repair-cost views no matter what the preference says.
            mEditButton.setText(R.string.update_observation_text);
            mImpact.setVisibility(View.GONE);
            mSuggestion.setVisibility(View.GONE);
            mAdditional.setVisibility(View.GONE);
            mRepairCost.setVisibility(View.GONE);
            mImpactLabel.setVisibility(View.GONE);
            mSuggestionLabel.setVisibility(View.GONE);
            mAdditionalLabel.setVisibility(View.GONE);
            mRepairCostLabel.setVisibility(View.GONE);
          } else {
            String impact = Utility.firstNonEmptyString(
                data.getString(3),
                getString(R.string.none));
            String suggestedCourse = Utility.firstNonEmptyString(
                data.getString(4),
                getString(R.string.none));
            String additionalNotes = Utility.firstNonEmptyString(
                data.getString(6),
                getString(R.string.none));
            // Number of dollar signs used to show the repair cost.
            int dollarSigns = data.getInt(5);
            mImpact.setText(impact);
            mSuggestion.setText(suggestedCourse);
            mAdditional.setText(additionalNotes);

            if (dollarSigns > 0) {
              // new char[n] holds n NUL characters, and replacing each one gives n dollar signs;
              // for example 3 becomes "$$$". The > 0 check shows none for zero and keeps a
              // negative count away from the array size.
              mRepairCost.setText(new String(new char[dollarSigns]).replace("\0", "$"));
            } else {
              mRepairCost.setText(R.string.none);
            }
          }
        }
        break;
    }
  }

  /**
   * Nothing needs releasing here because the values are copied into the TextViews and no cursor
   * reference is kept.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }
}
