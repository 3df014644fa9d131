/*
 * Recomputes one property item's status in the background. It reads the significances of every
 * problem linked to the item, keeps the most significant one, maps it to a status through
 * StatusAndSignificanceUtils and writes that status back through ResourceManager. The read and the
 * write share one database transaction, and if requested, the given Activity is finished
 * afterwards on the UI thread.
 */
package com.cynevio.mobile.misc;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.data.ResourceManager;

/**
 * Async task to recompute the status of a property item based on its problems.
 */
public class UpdateItemStatusAsyncTask extends AsyncTask<String,Void,Void> {

    private Context mContext;
    private boolean mFinishActivityOnCompletion;

    public UpdateItemStatusAsyncTask(Context context, boolean finishActivityOnCompletion) {
        mContext = context;
        mFinishActivityOnCompletion = finishActivityOnCompletion;
    }

    private static final String TABLES = "property_items pi "
            + "INNER JOIN property_problems pp "
            + "ON pp.property_item = pi.id "
            + "INNER JOIN problems p "
            + "ON p.id = pp.problem";
    private static final String WHERE = "pi.id = ?";
    private static final String[] COLUMNS = {
            "p.significance"
    };
    private static final String GROUP_BY = null;
    private static final String HAVING = null;
    private static final String ORDER_BY = null;
    private static final String LIMIT = null;
    /**
     * Selects the distinct significance values of the problems joined to the item through
     * property_problems; the single parameter is the item id.
     */
    private static final String QUERY_SIGNIFICANCES = SQLiteQueryBuilder.buildQueryString(true,
            TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

    @Override
    protected Void doInBackground(String... idData) {
        // Needs at least two arguments: the item id first and the property id second.
        String itemId = idData[0];
        String propertyId = idData[1];
        CyneVioApplication.getDatabase().beginTransaction();
        Cursor c = null;
        try {
            c = CyneVioApplication.getDatabase().rawQuery(
                    QUERY_SIGNIFICANCES, new String[]{itemId});
            // Starting at SIGNIFICANCE_NONE means an item with no problems ends up satisfactory;
            // for significances 300 and 50, the fold keeps 50.
            int mostSignificant = StatusAndSignificanceUtils.SIGNIFICANCE_NONE;
            while(c.moveToNext()) {
                mostSignificant = StatusAndSignificanceUtils.moreSignificant(mostSignificant , c.getInt(0));
            }
            int status = StatusAndSignificanceUtils.problemSignificanceToStatus(mostSignificant);

            ContentValues cv = new ContentValues();
            cv.put("status", status);
            ResourceManager.getInstance().update("property_items", itemId, cv, true, propertyId);
            // Reached only if nothing above threw; otherwise endTransaction rolls back the update.
            CyneVioApplication.getDatabase().setTransactionSuccessful();
        } finally {
            CyneVioApplication.getDatabase().endTransaction();
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // When finishing is requested, the context must be an Activity, or the cast fails.
        if(mFinishActivityOnCompletion){
            ((Activity)mContext).finish();
        }
    }

}
