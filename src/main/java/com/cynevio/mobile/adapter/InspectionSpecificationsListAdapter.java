/*
 * Shows each cursor row as a label and value pair read from the name and value columns, with row
 * ids taken from the _id column. The public constants name the columns this adapter expects the
 * cursor to carry.
 */
package com.cynevio.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.cynevio.mobile.R;

/**
 * Inspection specifications cursor adapter.
 */
public class InspectionSpecificationsListAdapter
    extends CursorAdapter {

    public static final String COLUMN_ROWID = "_id";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";

    public InspectionSpecificationsListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v =
            LayoutInflater.from(context).inflate(R.layout.inspection_specification_list_item, parent, false);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView labelTextView = (TextView) view.findViewById(R.id.inspection_specification_label);
        TextView valueTextView = (TextView) view.findViewById(R.id.inspection_specification_value);

        // Indexes are looked up by column name on every bind, so the column order in the query
        // does not matter.
        int specNameIdx = cursor.getColumnIndex(COLUMN_NAME);
        int specNameValue = cursor.getColumnIndex(COLUMN_VALUE);

        labelTextView.setText(cursor.getString(specNameIdx));
        valueTextView.setText(cursor.getString(specNameValue));
    }

    @Override
    public long getItemId(int position) {
        // Falls back to 0 when the cursor is missing or cannot move to the position.
        long id = 0;
        Cursor c = getCursor();
        if (c != null && c.moveToPosition(position)) {
            id = c.getLong(c.getColumnIndex(COLUMN_ROWID));
        }
        return id;
    }

}
