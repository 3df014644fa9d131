/*
 * Wraps a cursor so that only rows whose text in one chosen column contains a filter key, ignoring
 * case, are visible. filter scans the wrapped cursor once and records the underlying positions of
 * matching rows. Count, position and moves then work in this filtered index space and are mapped
 * back through that list. requery reruns the wrapped query and reapplies the last key.
 */
package com.cynevio.mobile.data;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FilteredCursor extends CursorWrapper {

    private List<Integer> mFilteredIndexes = new ArrayList<Integer>();
    private String mFilterKey;
    private final int mFilteredColumnIdx;
    private int mPosition = -1;

    /**
     * Until filter is called the index list is empty, so this constructor's cursor reports zero
     * rows.
     */
    public FilteredCursor(@NonNull Cursor cursor, int filteredColumnIdx) {
        super(cursor);
        mFilteredColumnIdx = filteredColumnIdx;
    }

    public FilteredCursor(@NonNull Cursor cursor, int filteredColumnIdx, String filter) {
        super(cursor);
        mFilteredColumnIdx = filteredColumnIdx;
        filter(filter);
    }

    /**
     * A null key leaves the previous filter in place. Example: names Apple, Grape and Pear with
     * key "AP" record underlying positions 0 and 1.
     */
    public void filter(String key) {
        if (mFilteredIndexes == null || key == null) {
            return;
        }
        mFilterKey = key;
        final Cursor c = getWrappedCursor();
        mFilteredIndexes.clear();
        mPosition = -1;

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                final String name = c.getString(mFilteredColumnIdx);
                if (contain(name, mFilterKey)) {
                    mFilteredIndexes.add(c.getPosition());
                }

                c.moveToNext();
            }
        }
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    /**
     * Example: with recorded indexes [0, 2], filtered position 1 moves the wrapped cursor to
     * underlying row 2.
     */
    @Override
    public boolean moveToPosition(int position) {
        if (position >= getCount() || position < 0) {
            return false;
        }

        mPosition = position;
        return super.moveToPosition(mFilteredIndexes.get(mPosition));
    }

    @Override
    public int getCount() {
        return mFilteredIndexes.size();
    }

    private boolean contain(String str, String prefix) {
        return str.toLowerCase().contains(prefix.toLowerCase());
    }

    @Override
    public boolean requery() {
        final boolean res = super.requery();
        filter(mFilterKey);
        return res;
    }
}
