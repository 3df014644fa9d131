/*
 * Shows a searchable, checkable list of problems for one property item and hands the user's choice
 * back to the host activity through Callbacks. Given only an item id, it runs in add mode:
 * multiple choice, a selection counter, and annotate and set-location buttons. Given a
 * property-problem id as well, it runs in edit mode: single choice, with those three views hidden
 * and the problem currently linked to that property problem preselected. A loader fills a
 * ProblemListCursorAdapter, which holds the selected ids, and search text goes to the adapter's
 * own filter on the UI thread. Several steps are deferred through a Handler or view posts, so that
 * counts, preselection and keyboard dismissal run after layout or a reload.
 */
package com.cynevio.mobile.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.AddEditProblemActivity;
import com.cynevio.mobile.data.ProblemListCursorAdapter;
import com.cynevio.mobile.data.ProblemsCursorLoader;
import com.cynevio.mobile.data.ProblemsTableHelper;
import com.cynevio.mobile.domain.Problem;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The host context must implement Callbacks or onAttach throws, and must be an
 * AddEditProblemActivity for the adapter cast. onCreate requires arguments, so create instances
 * through one of the newInstance factories.
 */
public class AddEditProblemFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = LogUtils.makeLogTag(AddEditProblemFragment.class);

  /**
   * Only loader id handled; onCreateLoader throws for any other id and onLoadFinished only logs
   * it.
   */
  private static final int PROBLEMS_LOADER = 0;

  private static final String ARG_PROPERTY_ITEM_ID = "arg_property_item_id";
  private static final String ARG_PROPERTY_PROBLEM_ID = "arg_property_problem_id";
  private static final String ARG_MEDIA_MODE = "arg_media_mode";

  private static final String STATE_SELECTED_PROBLEM_IDS = "state_selected_problem_ids";

  /**
   * The media mode decides what happens when nothing is selected: NONE keeps save disabled, while
   * every other mode allows saving the media alone. The edit-mode factory stores no mode, so
   * getInt returns 0, which is NONE.
   */
  public static final int MEDIA_MODE_NONE = 0;
  public static final int MEDIA_MODE_SINGLE_PHOTO = 1;
  public static final int MEDIA_MODE_MULTI_PHOTO = 2;
  public static final int MEDIA_MODE_SINGLE_VIDEO = 3;
  public static final int MEDIA_MODE_MULTI_VIDEO = 4;

  /**
   * Milliseconds refreshSelectCountViews waits before reading the selection, so that a toggle made
   * right after the call is already counted.
   */
  public static final int UPDATE_CONCERNS_DELAY = 100;
  
  private int mMediaMode;

  private String mPropertyItemId;
  private String mPropertyProblemId;

  /**
   * Id of the problem currently linked to the property problem; it stays null in add mode or when
   * the lookup finds nothing, and it selects the loader variant.
   */
  String mOriginalProblemId;

  private Callbacks mListener;

  private ProblemListCursorAdapter mProblemsAdapter;

  private EditText mSearch;
  private ListView mProblemsList;

  private TextView mSelectCountTextView;
  private Button mAnnotateButton;
  private Button mSaveButton;
  /**
   * Set only when single-choice state is restored; onLoadFinished prefers it over
   * mOriginalProblemId for the preselection.
   */
  private String mSingleSelectedId;
  private Handler handler;

  /**
   * Add mode: multiple choice, with a media mode that governs saving with an empty selection.
   */
  public static AddEditProblemFragment newInstance(String propertyItemId, int mediaMode) {
    Preconditions.checkNotNull(propertyItemId);
    AddEditProblemFragment fragment = new AddEditProblemFragment();

    Bundle args = new Bundle();
    args.putString(ARG_PROPERTY_ITEM_ID, propertyItemId);
    args.putInt(ARG_MEDIA_MODE, mediaMode);

    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Edit mode: single choice over the item's problems, replacing the one linked to
   * propertyProblemId.
   */
  public static AddEditProblemFragment newInstance(
      String propertyProblemId, String propertyItemId) {
    Preconditions.checkNotNull(propertyProblemId);
    Preconditions.checkNotNull(propertyItemId);
    AddEditProblemFragment fragment = new AddEditProblemFragment();

    Bundle args = new Bundle();
    args.putString(ARG_PROPERTY_PROBLEM_ID, propertyProblemId);
    args.putString(ARG_PROPERTY_ITEM_ID, propertyItemId);
    fragment.setArguments(args);
    return fragment;
  }

  public AddEditProblemFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Throws NullPointerException if the fragment was built with the bare constructor and no
    // arguments.
    Bundle args = Preconditions.checkNotNull(getArguments());
    handler = new Handler();

    mPropertyItemId = args.getString(ARG_PROPERTY_ITEM_ID);
    mPropertyProblemId = args.getString(ARG_PROPERTY_PROBLEM_ID);
    mMediaMode = args.getInt(ARG_MEDIA_MODE);

    // The lookup must finish before initLoader, because onCreateLoader chooses its loader
    // constructor from mOriginalProblemId.
    if (mPropertyProblemId != null) {
      ProblemsTableHelper problemsTableHelper = new ProblemsTableHelper();
      Problem problem = problemsTableHelper.getForPropertyProblem(mPropertyProblemId);
      if (problem != null) {
        mOriginalProblemId = problem.getId();
      }
    }

    getLoaderManager().initLoader(PROBLEMS_LOADER, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_add_edit_problem, container, false);

    mProblemsList = (ListView) rootView.findViewById(R.id.problems_list_view);

    // A null property-problem id means add mode; every later mode check in this class uses the
    // same test.
    if (mPropertyProblemId == null) {
      mProblemsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    } else {
      mProblemsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    mProblemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectProblemInList(view, position);
      }
    });

    mSearch = (EditText) rootView.findViewById(R.id.search);
    mSearch.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d(TAG, "onTextChanged");
        // Each keystroke goes through the adapter's Filter, which ends in the FilterQueryProvider
        // below.
        mProblemsAdapter.getFilter().filter(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // Starts with no cursor until onLoadFinished swaps one in; the last flag is true in edit mode.
    mProblemsAdapter = new ProblemListCursorAdapter(getActivity(), null,
        (AddEditProblemActivity) getActivity(), mPropertyProblemId != null);

    mProblemsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
      @Override
      public Cursor runQuery(final CharSequence constraint) {
        // Filter runs runQuery off the UI thread, so the adapter's own filter call is posted back
        // to it. The null return supplies no replacement cursor.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "Try to filter concerns");
            mProblemsAdapter.filter(constraint);
          }
        });

        return null;
      }
    });

    // Restores the selection saved by onSaveInstanceState. In single choice only the first id is
    // kept and applied after the next load; in multiple choice the whole set is handed to the
    // adapter before setAdapter.
    if (savedInstanceState != null) {
      Serializable selectedValues = savedInstanceState.getSerializable(STATE_SELECTED_PROBLEM_IDS);

      // Guards against a missing key, which yields null, or a value of another type; the element
      // type itself is not checked.
      if (selectedValues instanceof HashSet<?>) {
        HashSet<String> selectedValuesHashSet = (HashSet<String>) selectedValues;

        if (mProblemsList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
          if (!selectedValuesHashSet.isEmpty()) {
            mSingleSelectedId = selectedValuesHashSet.iterator().next();
          }
        } else {
          mProblemsAdapter.setSelectedProblemIds(selectedValuesHashSet);
        }
      }
    }

    mProblemsList.setAdapter(mProblemsAdapter);

    mSelectCountTextView = (TextView) rootView.findViewById(R.id.select_count_text_view);
    if (mPropertyProblemId != null) {
      mSelectCountTextView.setVisibility(View.GONE);
    }

    // The update is posted with a delay, so mSaveButton and mAnnotateButton are assigned by
    // configureButtons, and the setEnabled(false) there has already run, before updateConcernsTask
    // reads and overrides them.
    refreshSelectCountViews();
    configureButtons(rootView);

    // Waits 200 ms before hiding the keyboard; the activity check skips this if the fragment has
    // been detached by then.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getActivity() != null) {
          Utility.dismissSoftKeyboard(getActivity(), mSearch);
        }
      }
    }, 200);
    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Callbacks) {
      mListener = (Callbacks) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement AddEditProblemFragment.Callbacks");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Dropped on detach; the button listeners dereference it, so clicks are only expected while
    // the fragment is attached.
    mListener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The restore path in onCreateView accepts the value only if it is a HashSet.
    outState.putSerializable(STATE_SELECTED_PROBLEM_IDS, mProblemsAdapter.getSelectedProblemIds());
  }

  public void refreshListView() {
    // Restarting rebuilds the loader through onCreateLoader, and the new cursor arrives in
    // onLoadFinished.
    getLoaderManager().restartLoader(PROBLEMS_LOADER, null, this);
  }

  public void refreshSelectCountViews() {
    mProblemsList.postDelayed(new Runnable() {
      @Override
      public void run() {
        updateConcernsTask();
      }
    }, UPDATE_CONCERNS_DELAY);
  }

  /**
   * Runs after a delay, so isAdded guards against the fragment having been removed in the
   * meantime. Example: with 3 selected, the counter shows the count plural for 3 and save is
   * enabled; annotate is also enabled, but only in SINGLE_PHOTO. With 0 selected in MULTI_PHOTO,
   * save stays enabled and the photo-only plural is picked with quantity 2.
   */
  private void updateConcernsTask() {
    if (!isAdded()) {
      return;
    }
    int selectedConcernCount = mProblemsAdapter.getSelectedProblemIds().size();
    if (selectedConcernCount > 0) {
      mSelectCountTextView.setText(
          getResources().getQuantityString(R.plurals.selected_concern_count,
              selectedConcernCount,
              selectedConcernCount));
      mSaveButton.setEnabled(true);
      if (mMediaMode == MEDIA_MODE_SINGLE_PHOTO) {
        mAnnotateButton.setEnabled(true);
      }
    } else {
      // With nothing selected, only mode NONE blocks saving; the media modes let the user save the
      // media without a problem.
      if (mMediaMode == MEDIA_MODE_NONE) {
        mSaveButton.setEnabled(false);
      } else {
        mSaveButton.setEnabled(true);
      }
      if (mMediaMode == MEDIA_MODE_NONE) {
        mSelectCountTextView.setText(
            getResources().getQuantityString(R.plurals.selected_concern_count,
                0, 0));
      } else if (mMediaMode == MEDIA_MODE_SINGLE_PHOTO) {
        mSelectCountTextView.setText(
            getResources().getQuantityString(R.plurals.no_concern_save_photo_only, 1));
        mAnnotateButton.setEnabled(false);
      } else if (mMediaMode == MEDIA_MODE_MULTI_PHOTO) {
        mSelectCountTextView.setText(
            getResources().getQuantityString(R.plurals.no_concern_save_photo_only, 2));
      } else if (mMediaMode == MEDIA_MODE_SINGLE_VIDEO) {
        mSelectCountTextView.setText(
            getResources().getQuantityString(R.plurals.no_concern_save_video_only, 1));
      } else {
        mSelectCountTextView.setText(
            getResources().getQuantityString(R.plurals.no_concern_save_video_only, 2));
      }
    }
  }

  /**
   * Selects the problem with the given id in the problems list view.
   */
  public void selectProblemId(final String problemId) {
    // Reloads the list so that a newly added problem is present before it is selected.
    refreshListView();

    // The concern restart must happen before we do the selection.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getActivity() != null) {
          // The 500 ms wait is fixed and not tied to onLoadFinished; the activity check skips
          // selection after detach.
          setSingleProblemSelected(problemId);
        }
      }
    }, 500);
  }

  /**
   * Finds the row for the id, marks it checked in the ListView, updates the adapter's check state
   * through a freshly built row view, then scrolls to it. The position is looked up twice, once
   * for the check and once for the scroll.
   */
  private void setSingleProblemSelected(String problemId) {
    int position = mProblemsAdapter.getPositionByProblemId(problemId);

    mProblemsList.setItemChecked(position, true);

    selectProblemInList(mProblemsAdapter.getView(position, null, null), position);

    mProblemsList.smoothScrollToPosition(mProblemsAdapter.getPositionByProblemId(problemId));
  }

  private void selectProblemInList(View view, int position) {
    Log.d(TAG, "selectProblemInList(), view: " + view + ", position: " + position);
    // In single selection mode no other interface element is refreshed.
    if (mPropertyProblemId == null) {
      // Scheduled before the toggle on the next line; the UPDATE_CONCERNS_DELAY wait lets the
      // toggle land before counting.
      refreshSelectCountViews();
      mProblemsAdapter.toggleCheckedTextView(view, position);
    } else {
      mProblemsAdapter.setCheckedTextViewChecked(view, position);
    }

    // Posted so the redraw happens after the current click handling completes.
    mProblemsList.post(new Runnable() {
      @Override
      public void run() {
        // Forces the list items to redraw by nudging the scroll position.
        mProblemsList.invalidateViews();
        mProblemsList.scrollBy(0, 1);
        mProblemsList.scrollBy(0, -1);
      }
    });
  }

  private void configureButtons(View rootView) {
    Log.d(TAG, "configureButtons(), rootView: " + rootView);
    Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onCancelClicked();
      }
    });

    mAnnotateButton = (Button) rootView.findViewById(R.id.annotate_button);
    if (mPropertyProblemId == null) {
      mAnnotateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The adapter's id set is copied into a new ArrayList for the callback.
          mListener.onAnnotateClicked(new ArrayList<String>(
              mProblemsAdapter.getSelectedProblemIds()));
        }
      });
      mAnnotateButton.setEnabled(false);
    } else {
      mAnnotateButton.setVisibility(View.GONE);
    }

    mSaveButton = (Button) rootView.findViewById(R.id.save_button);
    // Starts disabled; updateConcernsTask enables it according to the selection and media mode.
    mSaveButton.setEnabled(false);
    mSaveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mPropertyProblemId == null) {
          mListener.onSaveAddClicked(new ArrayList<String>(mProblemsAdapter.getSelectedProblemIds()));
        } else {
          // Edit mode has media mode NONE, so save is enabled only with at least one selection,
          // and the iterator always has an element here.
          mListener.onSaveEditClicked(mPropertyProblemId, mOriginalProblemId,
              mProblemsAdapter.getSelectedProblemIds().iterator().next());
        }
      }
    });

    Button addCustomButton = (Button) rootView.findViewById(R.id.add_custom_concern_button);
    addCustomButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onAddCustomConcernClicked();
      }
    });


    Button setLocationButton = (Button) rootView.findViewById(R.id.set_location_button);
    if (mPropertyProblemId == null) {
      setLocationButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mListener.onSetLocationClicked();
        }
      });
    } else {
      setLocationButton.setVisibility(View.GONE);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Log.d(TAG, "onCreateLoader(), id: " + id + ", args: " + args);

    Loader<Cursor> loader;
    switch (id) {
      case PROBLEMS_LOADER:
        // Without an original problem the plain loader is used; otherwise the original id goes to
        // the loader as well.
        if (mOriginalProblemId == null) {
          loader = new ProblemsCursorLoader(getActivity(), mPropertyItemId);
        } else {
          loader = new ProblemsCursorLoader(getActivity(), mPropertyItemId, mOriginalProblemId);
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown loader id: " + id);
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    Log.d("onLoadFinished(), loader: " + loader + ", data: " + data);

    switch (loader.getId()) {
      case PROBLEMS_LOADER:
        // In edit mode the preselection runs on every load; a restored id takes priority over the
        // originally linked one.
        mProblemsAdapter.swapCursor(data);

        if (mPropertyProblemId != null) {
          setSingleProblemSelected(mSingleSelectedId != null
              ? mSingleSelectedId
              : mOriginalProblemId);
        }

        // Reapplies any search text to the freshly loaded cursor.
        triggerSearchFiltering();
        break;
      default:
        Log.w(TAG, "Unknown loader id: " + loader.getId());
    }
  }

  /**
   * Re-applies the current search text so the reloaded list stays filtered.
   */
  private void triggerSearchFiltering() {
    // Setting the same text again fires the TextWatcher, which reruns the filter; setSelection
    // keeps the cursor at the end. Empty text needs no refilter.
    String text = mSearch.getText().toString();
    if (!TextUtils.isEmpty(text)) {
      Log.d(TAG, "Reset text at search field");
      mSearch.setText(text);
      mSearch.setSelection(text.length());
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    Log.d(TAG, "onLoaderReset(), loader: " + loader);
    // Releases the old cursor when the loader is reset.
    mProblemsAdapter.changeCursor(null);
  }

  /**
   * Implemented by the host context and checked in onAttach; add mode passes copies of the
   * selected ids, and edit mode passes the property problem, the original problem and the chosen
   * replacement.
   */
  public interface Callbacks {
    void onAnnotateClicked(ArrayList<String> selectedProblemIds);

    void onSaveAddClicked(ArrayList<String> selectedProblemIds);

    void onSaveEditClicked(String propertyProblemId, String originalProblemId, String problemId);

    void onCancelClicked();

    void onAddCustomConcernClicked();

    void onSetLocationClicked();
  }
}
