/*
 * Backs a RecyclerView of location names that the user can grow and shrink. Each row shows a name
 * with a delete icon, and addItemAndNotify appends a new name only after a case-insensitive
 * duplicate check. Both paths change the list passed to the constructor in place, raise the
 * modified flag and report the new count to the optional ItemsCountCallback. Callers read the
 * outcome through getData and isDataModified.
 */
package com.cynevio.mobile.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynevio.mobile.R;

import java.util.ArrayList;

/**
 * Adapter for the editable list of concern locations.
 */
public class ConcernLocationsAdapter
    extends RecyclerView.Adapter<ConcernLocationsAdapter.ViewHolder> {

    /**
     * Same list object the caller passed in, so additions and removals here are visible to anyone
     * still holding it.
     */
    private ArrayList<String> mData;
    /**
     * Set on every successful add or remove and never cleared here; the two-argument constructor
     * lets a caller carry an earlier modified state into a new adapter.
     */
    private boolean isDataModified = false;
    private ItemsCountCallback mItemsCountChangeCallback;

    public ConcernLocationsAdapter(ArrayList<String> locationList) {
        mData = locationList;
    }

    public ConcernLocationsAdapter(ArrayList<String> locationList, boolean isDataModified) {
        mData = locationList;
        this.isDataModified = isDataModified;
    }

    public void setItemCountChangeCallback(ItemsCountCallback callback) {
        mItemsCountChangeCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_change_concern_location_item, parent, false);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String item = mData.get(position);

        holder.locationNameTextView.setText(item);
        holder.locationDeleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind time, because
                // earlier removals shift rows without rebinding this one; NO_POSITION means the
                // row is already leaving or awaiting layout, so the click is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                removeItemAndNotify(position);
            }
        });
    }

    /**
     * The item is removed before notifying, so the RecyclerView sees a list whose size already
     * reflects the removal; the callback gets the size afterwards, e.g. 3 items become 2.
     */
    private void removeItemAndNotify(int position) {
        mData.remove(position);
        isDataModified = true;
        notifyItemRemoved(position);
        if (mItemsCountChangeCallback != null) {
            mItemsCountChangeCallback.onItemsCountChange(mData.size());
        }
    }

    /**
     * Adds a new location item to the adapter and notifies any registered observers that the item
     * has been added.
     *
     * @param location Location item to add.
     *
     * @return Whether location is unique and added or not.
     */
    public boolean addItemAndNotify(String location) {
        boolean isAdded = false;
        // A duplicate returns false and fires no notification or callback; e.g. with "Kitchen"
        // present, adding "kitchen" is rejected.
        if (isLocationValid(location)) {
            mData.add(location);
            isAdded = true;
            isDataModified = true;
            // The new item is appended, so its index is the size minus one.
            notifyItemInserted(mData.size() - 1);
            if (mItemsCountChangeCallback != null) {
                mItemsCountChangeCallback.onItemsCountChange(mData.size());
            }
        }
        return isAdded;
    }

    /**
     * Tests whether the passed location is unique.
     *
     * @param location Location to be tested.
     *
     * @return True if unique, false otherwise.
     */
    private boolean isLocationValid(String location) {
        // Linear scan using equalsIgnoreCase; an empty list accepts any location.
        for (String item : mData) {
            if (item.equalsIgnoreCase(location)) return false;
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Gets adapter items.
     *
     * @return An ArrayList<String> object containing the adapter items.
     */
    public ArrayList<String> getData() {
        // Returns the live backing list, not a copy.
        return mData;
    }

    public boolean isDataModified() {
        return isDataModified;
    }

    static class ViewHolder
        extends RecyclerView.ViewHolder {

        TextView locationNameTextView;
        ImageView locationDeleteImageView;

        ViewHolder(View itemView) {
            super(itemView);
            locationNameTextView = (TextView) itemView.findViewById(R.id.location_name_text_view);
            locationDeleteImageView =
                (ImageView) itemView.findViewById(R.id.location_delete_image_view);
        }

    }

    /**
     * Receives the item count after each successful add or remove.
     */
    public interface ItemsCountCallback {

        void onItemsCountChange(int size);

    }

}
