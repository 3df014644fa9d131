/*
 * Builds, on a background thread, an in-memory cursor with columns _id, id, name and value that
 * lists specifications for either a property or a property item. The list of specifications comes
 * from SpecificationsTableHelper: getForProperty for properties, or getForItem for the parent item
 * that getItemForPropertyItem looks up in property_items. For each specification, the stored
 * values for the resource id are fetched and reduced to one display string. Inactive
 * specifications whose value ends up empty are left out of the cursor.
 */
package com.cynevio.mobile.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.domain.HasSpecification;
import com.cynevio.mobile.domain.Specification;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;

public class InspectionSpecificationCursorLoader extends CursorLoader {

    private static final String TAG = LogUtils.makeLogTag(InspectionSpecificationCursorLoader.class);

    /**
     * Chooses both where the specification list comes from and which value table is read; any
     * value other than SPECIFICATION_TYPE_PROPERTY takes the property-item path.
     */
    private int mSpecificationType;

    public static final int SPECIFICATION_TYPE_PROPERTY = 1;
    public static final int SPECIFICATION_TYPE_PROPERTY_ITEM = 2;

    /**
     * Holds a property id or a property item id, depending on mSpecificationType, and is used as
     * the filter for every value lookup.
     */
    private String mResourceId;

    public InspectionSpecificationCursorLoader(Context context, int specificationType, String resourceId) {
        super(context);
        mSpecificationType = specificationType;
        mResourceId = resourceId;

    }

    @Override
    public Cursor loadInBackground() {
        // Android cursor adapters need a column named _id, so it carries the specification's row
        // id, while id carries the specification id.
        String[] columns = new String[] {
                        "_id",
                        "id",
                        "name",
                        "value"
                };

        MatrixCursor cursor = new MatrixCursor(columns);
        ArrayList<Specification> specifications;
        SpecificationsTableHelper specsDb = new SpecificationsTableHelper();
        // For property items the parent item id is resolved first; if that lookup fails, null is
        // passed to getForItem.
        if(mSpecificationType==SPECIFICATION_TYPE_PROPERTY){
            specifications = specsDb.getForProperty();
        }else{
            // get the parent item for the given property item id
            String item = getItemForPropertyItem(mResourceId);

            // get the specifications list for that given item
            specifications = specsDb.getForItem(item);
        }

        // iterate over all item specifications and add to cursor
        for (Specification specification : specifications) {

            // get a list of values for the given specification id
            ArrayList<? extends HasSpecification> specificationValues = null;
            // The same type check is repeated for each specification, and a new helper is created
            // on every pass of the loop.
            if(mSpecificationType==SPECIFICATION_TYPE_PROPERTY){
                PropertySpecificationsTableHelper propertySpecificationsTableHelper = new PropertySpecificationsTableHelper();
                specificationValues = propertySpecificationsTableHelper.getBySpecificationIdAndPropertyId(specification.getId(), mResourceId);
            }else{
                PropertyItemSpecificationsTableHelper propertyItemSpecificationsTableHelper = new PropertyItemSpecificationsTableHelper();
                specificationValues = propertyItemSpecificationsTableHelper.getBySpecificationIdAndPropertyItemId(specification.getId(), mResourceId);
            }

            // add the specification value to the object
            String value = "";
            // With no stored values, value stays the empty string, and the inactive check below
            // relies on that.
            if (specificationValues.size() > 0) {
                // check if multi-value
                if (specification.isMultiValue()) {
                    // Multi-value specifications show every stored value in query order, for
                    // example "brick", "wood" becomes "brick, wood".
                    ArrayList<String> list = new ArrayList<String>();

                    // populate list
                    for (HasSpecification specificationValue : specificationValues) {
                        list.add(specificationValue.getValue());
                    }

                    // set the attribute's value to the concatenated list
                    value = Utility.join(list, ", ");
                } else { // single value
                    // check if boolean
                    if (specification.getType().equals("boolean")) {
                        // Boolean.valueOf is true only for the text "true" in any letter case, so
                        // "TRUE" shows yes, while "1", "yes" or null show no.
                        Boolean isYes = Boolean.valueOf(specificationValues.get(0).getValue());
                        if (isYes) {
                            value = getContext().getResources().getString(R.string.yes);
                        } else {
                            value = getContext().getResources().getString(R.string.no);
                        }
                    } else {
                        // Only the first stored value is shown even if more rows exist for a
                        // single-value specification.
                        value = specificationValues.get(0).getValue();
                    }
                }
            }
            // Inactive specifications are still listed when they have a value, so data recorded
            // against them stays visible; only inactive ones with an empty value are dropped.
            if(!specification.isActive() && value.equals("")){
                continue;
            }

            cursor.addRow(new Object[] {specification.getRowId(), specification.getId(), specification.getName(), value});

        }

        return cursor;
    }

    /**
     * Returns the item column of the property_items row with the given id, or null when no row
     * matches or the query throws; both cases are only logged.
     */
    private String getItemForPropertyItem(String propertyItemId) {
        String retVal = null;
        Cursor c = null;
        try {
            String[] columns = new String[] { "item" };
            String selection = "id=?";
            String[] args = new String[] { propertyItemId };

            c = CyneVioApplication.getDatabase().query(
                    "property_items", columns, selection,
                    args, null, null, null);
            if (!c.moveToFirst()) {
                Log.e(TAG, "Could not find item for property item "
                        + propertyItemId);
            } else {
                retVal = c.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retVal;
    }
}
