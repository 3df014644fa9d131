package com.cynevio.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Cursor adapter for the search suggestions of AutoCompleteTextViews. getItem hands out a
 * one-row copy of the row instead of the adapter's own cursor, so a caller that closes the item
 * it was given (as the item click listeners do) leaves the adapter's cursor open. The adapter's
 * cursor itself is closed when a new filter result replaces it.
 */
public class FindItemCursorAdapter extends SimpleCursorAdapter {

    public FindItemCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * Returns a copy of the row at position, already on its only row, or null when there is no
     * such row.
     */
    @Override
    public Object getItem(int position) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }

        String[] columnNames = cursor.getColumnNames();
        Object[] row = new Object[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    row[i] = cursor.getLong(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row[i] = cursor.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    row[i] = cursor.getBlob(i);
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    row[i] = null;
                    break;
                default:
                    row[i] = cursor.getString(i);
                    break;
            }
        }

        MatrixCursor copy = new MatrixCursor(columnNames, 1);
        copy.addRow(row);
        copy.moveToFirst();
        return copy;
    }
}
