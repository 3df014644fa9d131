package com.cynevio.mobile.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Suggestion adapter for AutoCompleteTextViews. Unlike a plain ArrayAdapter, which offers only
 * entries with a word starting with the typed text, this offers every entry that contains the
 * typed text anywhere, ignoring case. The caller's list is copied and never changed.
 */
public class AutocompleteArrayAdapter extends ArrayAdapter<String> {
    private final List<String> mAllItems;
    private List<String> mShownItems;
    private Filter mFilter;

    public AutocompleteArrayAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        mAllItems = Collections.unmodifiableList(new ArrayList<>(items));
        mShownItems = mAllItems;
    }

    public AutocompleteArrayAdapter(Context context, int resource, int textViewResourceId, List<String> items) {
        super(context, resource, textViewResourceId, items);
        mAllItems = Collections.unmodifiableList(new ArrayList<>(items));
        mShownItems = mAllItems;
    }

    @Override
    public int getCount() {
        return mShownItems.size();
    }

    @Override
    public String getItem(int position) {
        return mShownItems.get(position);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ContainsFilter();
        }
        return mFilter;
    }

    /**
     * Runs on a worker thread and reads only the unmodifiable copy; results are published on the
     * UI thread.
     */
    private class ContainsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> matches;
            String typed = constraint != null ? constraint.toString().trim().toLowerCase(Locale.getDefault()) : "";

            if (typed.isEmpty()) {
                matches = mAllItems;
            } else {
                matches = new ArrayList<>();
                for (String item : mAllItems) {
                    if (item != null && item.toLowerCase(Locale.getDefault()).contains(typed)) {
                        matches.add(item);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mShownItems = (List<String>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
