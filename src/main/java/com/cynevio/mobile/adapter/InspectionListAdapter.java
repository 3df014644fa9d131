/*
 * Binds rows of an inspection cursor to list items. newView inflates a row and stores an
 * InspectionListItemHolder as its tag, and bindView reuses that holder to show the image, an
 * address line, and a city and date line. Row ids come from the cursor's _id column, which the
 * adapter declares stable.
 */
package com.cynevio.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.InspectionListItemHolder;

/**
 * Inspection list objects cursor adapter.
 */
public class InspectionListAdapter
    extends CursorAdapter {

    public InspectionListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v =
            LayoutInflater.from(context).inflate(R.layout.inspection_list_item, parent, false);
        v.setTag(new InspectionListItemHolder(v));
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // newView always sets this tag, so every view that reaches this method carries a holder.
        InspectionListItemHolder inspectionListItemHolder = (InspectionListItemHolder) view.getTag();

        // Columns are read by fixed position, so the query must return them in exactly this order,
        // from full address at 2 to image filename at 9; columns 0 and 1 are not read here.
        final int fullAddressIdx = 2;
        final int addrStreetIdx = 3;
        final int addrNumIdx = 4;
        final int addrRouteIdx = 5;
        final int addrSubPremiseIdx = 6;
        final int addrCityIdx = 7;
        final int inspectionDateIdx = 8;
        final int inspectionImageFilenameIdx = 9;
        String fullAddress = cursor.getString(fullAddressIdx);
        String addrStreet = cursor.getString(addrStreetIdx);
        String addrNum = cursor.getString(addrNumIdx);
        String addrRoute = cursor.getString(addrRouteIdx);
        String addrSubPremise = cursor.getString(addrSubPremiseIdx);
        String addrCity = cursor.getString(addrCityIdx);
        String imageFilename = cursor.getString(inspectionImageFilenameIdx);
        String inspectionDate = cursor.getString(inspectionDateIdx);

        inspectionListItemHolder.setInspectionImage(context, imageFilename);
        inspectionListItemHolder.setLine1Text(fullAddress, addrStreet, addrNum, addrRoute, addrSubPremise);
        inspectionListItemHolder.setLine2Text(addrCity, inspectionDate);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no cursor or the position is out of range, because
        // moveToPosition then returns false.
        long id = 0;
        Cursor c = getCursor();
        if (c != null && c.moveToPosition(position)) {
            id = c.getLong(c.getColumnIndex("_id"));
        }
        return id;
    }

}
