/*
 * Shows a list of limitations as checkable text rows in a RecyclerView and reports taps to a
 * listener. Each LimitationRow pairs a Limitation with a checked flag, and binding copies the
 * description and that flag into the row's CheckedTextView. A tap flips only the on-screen check
 * mark and passes the position and new state to OnItemClickListener, so the row's flag changes
 * only if the caller writes it back. The adapter keeps the caller's list itself, the same one
 * getData returns, so outside edits reach the screen only after a notify call.
 */
package com.cynevio.mobile.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.cynevio.mobile.R;
import com.cynevio.mobile.domain.Limitation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LimitationsAdapter extends RecyclerView.Adapter<LimitationsAdapter.ViewHolder> {
    private ArrayList<LimitationRow> mLimitationRows;
    private OnItemClickListener mOnItemClickListener;

    public static interface OnItemClickListener {
        void onItemClick(int position, boolean itemChecked);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckedTextView checkedLimitationTextView;

        ViewHolder(View itemView) {
            super(itemView);

            checkedLimitationTextView = (CheckedTextView) itemView.findViewById(android.R.id.text1);
        }
    }

    public static class LimitationRowList extends ArrayList<LimitationRow> {
        /**
         * Sorts in place by description with String.compareTo, which is case-sensitive: "Zinc"
         * sorts before "apple" because uppercase letters have lower character codes.
         */
        public void sort() {
            Collections.sort(this, new Comparator<LimitationRow>() {
                @Override
                public int compare(LimitationRow row1, LimitationRow row2) {
                    return row1.limitation.getDescription().compareTo(row2.limitation.getDescription());
                }
            });
        }
    }

    public static class LimitationRow {
        public Limitation limitation;
        /**
         * Rows start unchecked; isItemChecked reads this flag, not the view.
         */
        public boolean checked = false;
    }

    public LimitationsAdapter(ArrayList<LimitationRow> limitationRows, OnItemClickListener onItemClickListener) {
        mLimitationRows = limitationRows;
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder looks up android.R.id.text1, so this layout must contain a CheckedTextView
        // with that id.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_multiple_choice, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        LimitationRow lr = mLimitationRows.get(position);

        holder.checkedLimitationTextView.setText(lr.limitation.getDescription());
        holder.checkedLimitationTextView.setChecked(lr.checked);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps that arrive while the holder has no adapter position, such as during
                // a removal before the next layout pass.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                holder.checkedLimitationTextView.setChecked(!holder.checkedLimitationTextView.isChecked());
                mOnItemClickListener.onItemClick(holder.getAdapterPosition(), holder.checkedLimitationTextView.isChecked());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLimitationRows.size();
    }

    public boolean isItemChecked(int position) {
        return mLimitationRows.get(position).checked;
    }

    /**
     * LimitationRow does not override equals, so indexOf finds only the same object and returns -1
     * for any other instance.
     */
    public int getPosition(LimitationRow lr) {
        return mLimitationRows.indexOf(lr);
    }

    public ArrayList<LimitationRow> getData() {
        return mLimitationRows;
    }
}
