/*
 * Binds a problem cursor to list rows, each with a checkable text and a details button. Selection
 * is kept as a set of problem ids, not positions, so a filtered or re-queried cursor still shows
 * the right checks on bind. Column 1 is read as the problem id, column 2 as the displayed
 * description and column 0 as the item id. In single-choice mode, setCheckedTextViewChecked clears
 * earlier selections before adding one; otherwise toggleCheckedTextView adds or removes an id.
 * Details clicks reach Callbacks with the id that bindView put in the button's tag.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Concern cursor adapter, populates a list view of concerns with checkable
 * items and a details button
 */
public class ProblemListCursorAdapter extends CursorAdapter {

	private final String TAG = LogUtils.makeLogTag(ProblemListCursorAdapter.class);

	private Context mContext;

	private HashSet<String> mSelectedProblemIds;
	public interface Callbacks {
		public void onDetailsClicked(String problemId);
	}
	private boolean mSingleChoiceMode;
	
	private Callbacks mCallbacks;

	/**
	 * Flags 0 turns off CursorAdapter's auto-requery and content-observer registration.
	 */
	public ProblemListCursorAdapter(Context context, Cursor c, Callbacks callbacks, boolean singleChoiceMode) {
		super(context, c, 0);

		mContext = context;
		mSelectedProblemIds = new HashSet<String>();
		mCallbacks = callbacks;
		mSingleChoiceMode = singleChoiceMode;

	}

	/**
	 * Always filters from the unwrapped cursor, so a new key replaces the old filter instead of
	 * narrowing it. For example, typing "ro" and then "ra" matches "ra" against all rows.
	 */
	public void filter(CharSequence key) {
		Cursor fc = filterProblemCursor(getWrappedCursor(), key);
		swapCursor(fc);
	}

	/**
	 * Unwrapping one level is enough, because filter only ever wraps an unwrapped cursor.
	 */
	private Cursor getWrappedCursor() {
		Cursor c = getCursor();
		if (c instanceof FilteredCursor) {
			c = ((FilteredCursor) c).getWrappedCursor();
		}
		return c;
	}

	/**
	 * On a null cursor this logs and returns null, which swapCursor takes as an empty list. A null
	 * key throws when the cursor is non-null.
	 */
	public Cursor filterProblemCursor(Cursor cursor, CharSequence key) {

		if (cursor == null) {
			Log.e(TAG, "TRIED TO FILTER null CURSOR");
		}

		// Column 2 is the description that bindView shows, so the filter applies to the visible
		// text.
		return (cursor == null) ? null : new FilteredCursor(cursor, 2, key.toString());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int layout = R.layout.problem_list_view_item2;
		if(mSingleChoiceMode){
			layout = R.layout.problem_list_view_item_single_choice;
		}
		View view = LayoutInflater.from(mContext).inflate(layout, parent, false); 
		// dynamically build a viewholder and associate with the view
		// this is done so we can set the text and listener
		ViewHolder holder = new ViewHolder();
		holder.checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
		holder.detailsButton = (ImageButton) view.findViewById(R.id.concern_details_button);
		
		// One listener per inflated row reads the id from the button's tag at click time, so it
		// stays correct after bindView rebinds a recycled row.
		holder.detailsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String problemId = (String) v.getTag();
				Log.d(TAG, "details button clicked, problemId: " + problemId);
				if(mCallbacks != null){
					mCallbacks.onDetailsClicked(problemId);
				}
			}
		});

		
		view.setTag(holder);

		return view;
	}
	
	class ViewHolder {
		CheckedTextView checkedTextView;
		ImageButton detailsButton;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Checked state comes from the id set, not the view, because row views are reused across
		// positions.
		String description  = cursor.getString(2);
		String problemId = cursor.getString(1);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.checkedTextView.setText(description);
		holder.checkedTextView.setChecked(mSelectedProblemIds.contains(problemId));
		
		holder.detailsButton.setTag(problemId);
	}

	/**
	 * Returns column 0, or 0 when there is no cursor or the position is out of range. This moves
	 * the shared cursor's position.
	 */
	public long getItemId(int position) {
		long id = 0;

		Cursor cursor = getCursor();
		if ((cursor != null) && cursor.moveToPosition(position)) {
			id = cursor.getLong(0);
		}

		return id;
	}

	/**
	 * Linear scan that returns 0 both for a match at the first row and when no row matches.
	 */
	public int getPositionByProblemId(String problemId) {
		Log.d(TAG,"getPositionByProblemId(), problemId: " + problemId);
		Preconditions.checkNotNull(problemId);
		
		int retVal = 0;
		for(int i = 0; i < getCount(); i++){
			if (problemId.equals(getProblemId(i))) {
				retVal = i;
				break;
			}
		}
		Log.d(TAG, "Returning position " + retVal);
		return retVal;
	}
	
	public String getProblemId(int position) {
		Log.d(TAG, "getProblemId(), position: " + position);
		String problemId = null;

		Cursor cursor = getCursor();
		if ((cursor != null) && cursor.moveToPosition(position)) {
			problemId = cursor.getString(1);
		}

		return problemId;
	}

	/**
	 * Stores the caller's set itself, so later selections through this adapter change that same
	 * set.
	 */
	public void setSelectedProblemIds(HashSet<String> problemIds) {
		mSelectedProblemIds = problemIds;
	}

	public HashSet<String> getSelectedProblemIds() {
		return mSelectedProblemIds;
	}

	
	/**
	 * Flips the check mark first, then makes the set follow the new state. The view must be a row
	 * made by newView, whose tag is a ViewHolder.
	 */
	public void toggleCheckedTextView(View view, int position) {
		CheckedTextView checkedTextView = ((ViewHolder) view.getTag()).checkedTextView;

		checkedTextView.toggle();

		String selectedProblemId = getProblemId(position);

		if (checkedTextView.isChecked()) {
			mSelectedProblemIds.add(selectedProblemId);
		} else {
			mSelectedProblemIds.remove(selectedProblemId);
		}
	}
	/**
	 * Removes each previous id through the iterator, which avoids a
	 * ConcurrentModificationException. With a null convertView, getView builds a new row view
	 * through newView and bindView.
	 */
	public void setCheckedTextViewChecked(View view, int position) {
		Iterator<String> iterator = mSelectedProblemIds.iterator();
		while (iterator.hasNext()) {
			String selectedProblemId = iterator.next();
			int currentlySelectedPosition = 
					getPositionByProblemId(selectedProblemId);
			
			View currentlySelectedView = getView(currentlySelectedPosition, null, null);
			
			((ViewHolder) currentlySelectedView.getTag()).checkedTextView.setChecked(false);
			iterator.remove();
		}
		((ViewHolder) view.getTag()).checkedTextView.setChecked(true);
		
		// The loop emptied the set, so it now holds exactly this one entry.
		String selectedProblemId = getProblemId(position);
		mSelectedProblemIds.add(selectedProblemId);
	}
}
