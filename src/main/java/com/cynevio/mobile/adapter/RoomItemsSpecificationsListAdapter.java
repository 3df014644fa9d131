/*
 * Binds rows of a specifications cursor to list entries showing system name, item name,
 * specification name and value. bindView reads columns by index and hides the system and item
 * headers when they match the previous row, so the cursor must be ordered with the rows of one
 * system and one item next to each other. getItemId instead reads the "_id" column by name.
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

public class RoomItemsSpecificationsListAdapter extends CursorAdapter {
    /**
     * Read by name in getItemId.
     */
    public static final String COLUMN_ROWID = "_id";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";

    private Context mContext;

    public RoomItemsSpecificationsListAdapter(Context context, Cursor c) {
        super(context, c, 0);

        mContext = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.room_items_specifications_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.systemTextView = (TextView) view.findViewById(R.id.system_name);
        holder.itemTextView = (TextView) view.findViewById(R.id.item_name);
        holder.specNameTextView = (TextView) view.findViewById(R.id.specification_name);
        holder.specValueTextView = (TextView) view.findViewById(R.id.specification_value);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Fixed column indexes: 1 system name, 2 item name, 3 item id, 5 specification name, 6
        // value; a query with a different column order would show the wrong fields.
        String systemName = cursor.getString(1);
        String itemId = cursor.getString(3);
        String itemName = cursor.getString(2);
        String specName = cursor.getString(5);
        String specValue = cursor.getString(6);

        ViewHolder holder = (ViewHolder) view.getTag();

        // Looks at the previous row, then moveToNext returns to the row being bound. Example: rows
        // (Plumbing, item 7), (Plumbing, item 7), (Plumbing, item 9) show both headers, then
        // neither, then only the item name; when moveToPrevious reports no previous row both
        // headers stay.
        if (cursor.moveToPrevious()) {
            String previousSystemName = cursor.getString(1);
            String previousItemId = cursor.getString(3);

            if (previousSystemName != null && previousSystemName.equals(systemName)) {
                systemName = null;
            }

            // Items are matched by id, not name, so two items with the same name but different ids
            // each keep their header.
            if (previousItemId != null && previousItemId.equals(itemId)) {
                itemName = null;
            }

            cursor.moveToNext();
        }

        // A nulled header becomes GONE, leaving only the specification line for that row.
        holder.systemTextView.setVisibility((systemName == null) ? View.GONE : View.VISIBLE);
        holder.itemTextView.setVisibility((itemName == null) ? View.GONE : View.VISIBLE);

        holder.systemTextView.setText(systemName);
        holder.itemTextView.setText(itemName);
        holder.specNameTextView.setText(specName);
        holder.specValueTextView.setText(specValue);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no cursor or the position cannot be reached; otherwise it moves
        // the shared cursor to that position.
        long itemId = 0;

        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            itemId = cursor.getLong(cursor.getColumnIndex(COLUMN_ROWID));
        }

        return itemId;
    }

    static class ViewHolder {
        TextView systemTextView;
        TextView itemTextView;
        TextView specNameTextView;
        TextView specValueTextView;
    }
}
