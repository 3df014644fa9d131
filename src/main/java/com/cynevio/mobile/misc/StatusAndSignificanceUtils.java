/*
 * Maps item status ids and problem significance ids to names, colours, icons and derived statuses,
 * using two lazily filled in-memory caches of the status and significance tables. Each cache is
 * filled in one of two ways: in the background by its AsyncTask, whose onPostExecute stores the
 * result, or by the blocking getters, which run the same query on the calling thread while the
 * cache is still null. Lookups go through those getters, so the first lookup after a forced
 * refresh blocks on the database. problemSignificanceToStatus and getItemStatus turn an item's
 * most significant problem into a status; lower significance numbers rank as more significant and
 * higher status numbers as worse.
 */
package com.cynevio.mobile.misc;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.dto.Significance;

import java.util.List;

/**
 * Helper class for working with item statuses and significances.
 */
public class StatusAndSignificanceUtils {

    public static final int INSPECTION_STATUS_POSTED = 30;
    public static final int STATUS_NOT_APPLICABLE = 10;
    public static final int STATUS_NOT_WORKING = 80;
    public static final int STATUS_SAFETY_HAZARD = 90;
    /**
     * The significance query leaves out SIGNIFICANCE_IN_WORKING_ORDER, and
     * problemSignificanceToStatus handles it and SIGNIFICANCE_NONE before any lookup.
     */
    public static final int SIGNIFICANCE_IN_WORKING_ORDER = 100;
    public static final int STATUS_NOT_TESTED = 15;
    public static final int STATUS_POOR = 40;
    public static final int STATUS_MARGINAL = 30;
    public static final int STATUS_SATISFACTORY = 20;
    public static final int SIGNIFICANCE_NONE = 1000;

    private static final String TAG = LogUtils.makeLogTag(StatusAndSignificanceUtils.class);

    /** Start caching items. */
    public static void refreshCacheIfNeededAsync(){
        // A map stays null until its task's onPostExecute runs, so lookups made before then fall
        // through to the blocking getters.
        if(sStatusesMap == null) {
            new QueryStatusDbAsyncTask().execute();
        }
        if(sSignificancesMap == null){
            new QuerySignificanceDbAsyncTask().execute();
        }
    }

    /** Forget cache and start refetching statuses. */
    public static void forceRefreshCacheAsync(){
        // Clearing both maps makes the call below start both queries; until they finish, lookups
        // run their own blocking query.
        sStatusesMap = null;
        sSignificancesMap = null;
        refreshCacheIfNeededAsync();
    }

    /**
     * Null means not loaded; onPostExecute writes these on the UI thread, and the blocking getters
     * write them on whatever thread calls them.
     */
    private static ImmutableMap<Integer, String> sStatusesMap;
    private static  ImmutableMap<Integer, Significance> sSignificancesMap;

    /** Do a blocking call to get status info. Cached. */
    private static ImmutableMap<Integer, String> getStatusMapNow(){
        if(sStatusesMap == null){
            // The query runs on this thread. Because this map is now set, the following call can
            // only start the significance task, and only if that map is still null.
            sStatusesMap = new QueryStatusDbAsyncTask().doInForeground();
            refreshCacheIfNeededAsync();
        }
        return sStatusesMap;
    }

    /** Do a blocking call to get significance data. Cached. */
    private static ImmutableMap<Integer, Significance> getSignificancesMapNow(){
        if(sSignificancesMap == null){
            sSignificancesMap = new QuerySignificanceDbAsyncTask().doInForeground();
            refreshCacheIfNeededAsync();
        }
        return sSignificancesMap;
    }

    private static int getStatusColor(int statusId) {
        return new PreferencesHelper().getItemStatusIconColor(statusId);
    }

    public static Significance getSignificanceById(int id){
        // Returns null for unknown ids, for disabled rows and for SIGNIFICANCE_IN_WORKING_ORDER,
        // since the query leaves all of these out.
        return getSignificancesMapNow().get(id);
    }

    public static List<Significance> getSignificancesOrderedByDisplayOrder(){
        // ImmutableMap keeps insertion order and the query sorts by newProblemDisplayOrder, so the
        // list comes out in display order.
        return getSignificancesMapNow().values().asList();
    }

    /**
     * Get status name from status ID
     */
    public static String getStatusById(int id) {
        return getStatusMapNow().get(id);
    }

    public static void fillInItemStatus(Context ctx, ImageView img, TextView text, int status_id) {
        String packageName = ctx.getPackageName();
        String iconPrefix = new PreferencesHelper().getItemStatusIconPrefix(status_id);
        // getIdentifier returns 0 when no drawable has that name, so the image is replaced only
        // for a positive id; otherwise the view keeps its previous image.
        int id = ctx.getResources().getIdentifier("item_status_" + iconPrefix, "drawable", packageName);
        text.setText(getStatusName(status_id));
        int statusColor = getStatusColor(status_id);
        // One colour tints the icon and the text and fills both backgrounds; an alpha of 40 out of
        // 255 makes the fill about 16% opaque.
        img.setColorFilter(statusColor);
        img.setBackgroundColor(statusColor);
        img.getBackground().setAlpha(40);
        text.setTextColor(statusColor);
        text.setBackgroundColor(statusColor);
        text.getBackground().setAlpha(40);
        if (id > 0) {
            img.setImageResource(id);
        }
    }

    /**
     * Get status name
     *
     * @return the name of the status
     */
    public static String getStatusName(int stat) {
        return getStatusMapNow().get(stat);
    }

    public static int getNotApplicableStatusId(){
        return StatusAndSignificanceUtils.STATUS_NOT_APPLICABLE;
    }

    public static int getSatisfactoryStatusId(){
        return StatusAndSignificanceUtils.STATUS_SATISFACTORY;
    }

    public static int getNotTestedStatusId(){
        return StatusAndSignificanceUtils.STATUS_NOT_TESTED;
    }

    /**
     * Get the appropriate system image for this status
     *
     * @param status the status to a system image for
     * @return the image resource
     */
    public static int getSystemImageForStatus(int status){
        // For example, 80 and 90 both fall through to the warning icon; only 10 and 20 have icons
        // of their own.
        switch(status){
            case STATUS_NOT_APPLICABLE:
                return R.drawable.icon_detail_non;
            case STATUS_SATISFACTORY:
                return R.drawable.icon_detail_checkmark;
            default:
                return R.drawable.icon_detail_warning;
        }
    }

    public static int moreSignificant(int a, int b){
        // Lower ids rank as more significant, so moreSignificant(1000, 50) is 50. A fold that
        // starts from SIGNIFICANCE_NONE keeps the lowest value seen.
        return Math.min(a, b);
    }

    public static boolean isWorseStatus(int a, int b){
        // Higher status ids are worse, so isWorseStatus(80, 20) is true.
        return a > b;
    }

    public static int problemSignificanceToStatus(int problemSignificance){
        // Neither special value is in the significance map, so both are handled before the lookup;
        // an item with no problems arrives here with 1000.
        if(problemSignificance == SIGNIFICANCE_NONE
                || problemSignificance == SIGNIFICANCE_IN_WORKING_ORDER){
            return STATUS_SATISFACTORY;
        }else{
            Significance significance = getSignificancesMapNow().get(problemSignificance);
            // An id missing from the cache, such as a disabled significance, is logged and treated
            // as satisfactory instead of failing.
            if(significance == null){
                Log.e(TAG, "Unknown significance: " + problemSignificance);
                return STATUS_SATISFACTORY;
            }else{
                return significance.status;
            }
        }
    }

    public static int getItemStatus(int oldStatus, int mostSignificantProblem){
        // Not applicable and not tested are kept whatever the problems are; any other old status,
        // such as 40, is replaced by the status derived from the most significant problem.
        switch(oldStatus){
            case STATUS_NOT_APPLICABLE:
                return getNotApplicableStatusId();
            case STATUS_NOT_TESTED:
                return getNotTestedStatusId();
            default:
                return problemSignificanceToStatus(mostSignificantProblem);
        }
    }

    static class QuerySignificanceDbAsyncTask extends AsyncTask<Void, Void, ImmutableMap<Integer, Significance>> {

        private static final String TAG = LogUtils.makeLogTag(QuerySignificanceDbAsyncTask.class);

        /**
         * Runs the query on the calling thread without calling onPostExecute, so the caller must
         * store the result itself, as getSignificancesMapNow does.
         */
        ImmutableMap<Integer, Significance> doInForeground(){
            return doInBackground();
        }

        @Override
        protected ImmutableMap<Integer, Significance> doInBackground(Void...params) {
            ImmutableMap.Builder<Integer,Significance> resultBuilder = new ImmutableMap.Builder<>();
            Cursor c = CyneVioApplication.getDatabase().query(
                    false, "significances",
                    new String[]{"id", "name", "newProblemDisplayOrder", "status"},
                    "id != " + SIGNIFICANCE_IN_WORKING_ORDER
                            + " AND "
                            + "_enabled = 1",
                    null, null, null,
                    "newProblemDisplayOrder",
                    null);
            try {
                while (c.moveToNext()) {
                    // If an id repeats, ImmutableMap.Builder throws on build().
                    resultBuilder.put(c.getInt(0), new Significance(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3)));
                }
            } finally {
                c.close();
            }
            return resultBuilder.build();
        }

        @Override
        protected void onPostExecute(ImmutableMap<Integer, Significance> result) {
            super.onPostExecute(result);
            Log.d(TAG, "Set significance cache to "+result);
            sSignificancesMap = result;
        }

    }

    /**
     * Loads every row of item_statuses as an id-to-name map, in the order the database returns the
     * rows.
     */
    static class QueryStatusDbAsyncTask extends AsyncTask<Void, Void, ImmutableMap<Integer, String>> {

        private static final String TAG = LogUtils.makeLogTag(QueryStatusDbAsyncTask.class);

        ImmutableMap<Integer, String> doInForeground(){
            return doInBackground();
        }

        @Override
        protected ImmutableMap<Integer, String> doInBackground(Void...params) {
            ImmutableMap.Builder<Integer,String> resultBuilder = new ImmutableMap.Builder<>();
            Cursor c = CyneVioApplication.getDatabase().query(
                    false, "item_statuses", new String[] { "id", "name" },
                    null, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    resultBuilder.put(c.getInt(0), c.getString(1));
                }
            } finally {
                c.close();
            }
            return resultBuilder.build();
        }

        @Override
        protected void onPostExecute(ImmutableMap<Integer, String> result) {
            super.onPostExecute(result);
            Log.d(TAG, "Set status cache to "+result);
            sStatusesMap = result;
        }

    }

}
