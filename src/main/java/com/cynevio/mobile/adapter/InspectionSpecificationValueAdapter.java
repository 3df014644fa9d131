/*
 * Builds a checkbox list of every value a specification allows, plus any values the record already
 * has, and records the user's edits as two change sets instead of changing data. Values already
 * present start checked and keep their ids. Checking a value not yet present queues it for
 * addition, and unchecking a present one queues its id for deletion; toggling back cancels the
 * earlier entry. Callers read the result through getValuesToAdd and getIdsToDelete, and can test a
 * candidate name with valueIsUnique before adding it.
 */
package com.cynevio.mobile.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.cynevio.mobile.domain.HasSpecification;
import com.cynevio.mobile.domain.Specification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * List adapter that shows all possible values for the passed specification and lets the user
 * select (or remove selection) for any number of them.
 */
public class InspectionSpecificationValueAdapter
    extends BaseAdapter {

    private Context mContext;
    private Specification mSpecification;
    /**
     * Existing entries keyed by value; membership here decides whether a toggle counts as an add
     * or a delete.
     */
    private HashMap<String, HasSpecification> mPropertySpecificationsMap;
    /**
     * The TreeMap keeps values in natural String order, and that order is the display order.
     */
    private TreeMap<String, InspectionSpecificationValueItem> mItems;
    private HashSet<String> mNewValueItems;
    private HashSet<String> mDeletedValueItems;


    public InspectionSpecificationValueAdapter(Context context,
        Specification specification,
        List<? extends HasSpecification> propertySpecifications) {
        mContext = context;
        mSpecification = specification;
        mPropertySpecificationsMap = new HashMap<>(propertySpecifications.size());
        for (HasSpecification ps : propertySpecifications) {
            mPropertySpecificationsMap.put(ps.getValue(), ps);
        }
        mItems = new TreeMap<>();
        for (String val : mSpecification.getValues()) {
            if (mPropertySpecificationsMap.containsKey(val)) {
                HasSpecification ps = mPropertySpecificationsMap.get(val);
                mItems.put(val, new InspectionSpecificationValueItem(ps.getId(), val, true));
            } else {
                mItems.put(val, new InspectionSpecificationValueItem(null, val, false));
            }
        }
        // Existing values the specification does not list are still added, so they show and can be
        // unchecked. Example: specification values A and B with existing B and C give rows A
        // unchecked, B checked and C checked.
        for (Map.Entry<String, HasSpecification> e : mPropertySpecificationsMap.entrySet()) {
            String val = e.getKey();
            if (!mItems.containsKey(val)) {
                HasSpecification ps = e.getValue();
                mItems.put(val, new InspectionSpecificationValueItem(ps.getId(), val, true));
            }
        }
        mNewValueItems = new HashSet<>();
        mDeletedValueItems = new HashSet<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A position maps to the nth key in sorted order, e.g. position 1 is B for keys A, B and
        // C.
        String val = (String) mItems.keySet().toArray()[position];
        final InspectionSpecificationValueItem item = mItems.get(val);
        CheckBox cb;
        if (convertView == null) {
            cb = new CheckBox(mContext);
            cb.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            cb = (CheckBox) convertView;
        }
        cb.setText(item.value);
        cb.setChecked(item.selected);
        // A new listener is set on each bind so that a recycled checkbox edits the item it now
        // shows. Continuing the example: checking A adds A to the new set, unchecking B adds B's
        // id to the delete set, and checking B again removes that id.
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                item.selected = checked;
                if (checked) {
                    if (!mPropertySpecificationsMap.containsKey(item.value)) {
                        mNewValueItems.add(item.value);
                    }
                    // Values with no existing entry have a null id, which the HashSet accepts and
                    // simply does not find.
                    mDeletedValueItems.remove(item.id);
                } else {
                    if (mPropertySpecificationsMap.containsKey(item.value)) {
                        mDeletedValueItems.add(item.id);
                    }
                    mNewValueItems.remove(item.value);
                }
            }
        });
        return cb;
    }

    /**
     * Returns a List containing only new values added to this adapter.
     * @return A List<String> object containing added values.
     */
    public List<String> getValuesToAdd() {
        // Returns a new list, so later toggles do not change what the caller holds.
        return new ArrayList<>(mNewValueItems);
    }

    /**
     * Returns a List containing only the ids of deleted values.
     * @return A List<String> object containing deleted value ids.
     */
    public List<String> getIdsToDelete() {
        return new ArrayList<>(mDeletedValueItems);
    }

    public boolean valueIsSelected(String value) {
        InspectionSpecificationValueItem item = mItems.get(value);
        if (item != null) {
            return item.selected;
        } else {
            return false;
        }
    }

    /**
     * Checks all the values in the adapter, ignoring whitespace and case, against the provided
     * value.
     *
     * @param newValue The name of the new value, must not be null.
     *
     * @return True if the newValue matches a value already in the adapter, false otherwise.
     */
    public boolean valueIsUnique(@NonNull String newValue) {
        // Both sides lose all whitespace and are lowercased, so "Red Brick" matches "redbrick".
        // The method returns true as soon as any existing value matches and false when none does.
        String t1, t2;
        for (Map.Entry<String, InspectionSpecificationValueItem> e : mItems.entrySet()) {
            t1 = e.getKey().replaceAll("\\s","").toLowerCase();
            t2 = newValue.replaceAll("\\s","").toLowerCase();
            if (t1.equals(t2))
                return true;
        }
        return false;
    }


    private class InspectionSpecificationValueItem {

        /**
         * Null for values that have no existing entry.
         */
        String id;
        String value;
        boolean selected;

        InspectionSpecificationValueItem(String id, String value, boolean selected) {
            this.id = id;
            this.value = value;
            this.selected = selected;
        }

    }

}
