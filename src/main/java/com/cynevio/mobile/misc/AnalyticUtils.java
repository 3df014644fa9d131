/*
 * Maps screen classes to the names reported to Google Analytics, using two static tables keyed by
 * simple class name. The dialog table is hard-coded and built lazily on the first dialog lookup.
 * The activity table is read from the screenName entries of the production tracker XML when
 * initialize runs, which AnalyticHelper.initialize does. The category and action constants are
 * event strings for callers.
 */
package com.cynevio.mobile.misc;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.cynevio.mobile.R;
import com.cynevio.mobile.fragment.AddEditCustomProblemDialogFragment;
import com.cynevio.mobile.fragment.BaseAnalyticDialogFragment;
import com.cynevio.mobile.fragment.ConfirmationDialogFragment;
import com.cynevio.mobile.fragment.EnterItemNameDialog;
import com.cynevio.mobile.fragment.EnterRoomNameDialog;
import com.cynevio.mobile.fragment.FindItemDialogFragment;
import com.cynevio.mobile.fragment.FindItemResultsDialogFragment;
import com.cynevio.mobile.fragment.NewInspectionDetailsDialogFragment;
import com.cynevio.mobile.fragment.SetConcernLocationDialogFragment;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnalyticUtils {

    public final static String CATEGORY_MULTIPLE_NAVIGATION = "MultipleNavigation";

    public final static String ACTION_EDIT_PROBLEM = "EditProblem";
    public static final String ACTION_VIEW_CONCERN = "ViewConcern";
    public static final String ACTION_VIEW_IMAGE = "ViewImage";
    public static final String ACTION_ADD_ROOM = "AddRoom";
    public static final String ACTION_DELETE_ROOM = "DeleteRoom";
    public static final String ACTION_VIEW_ROOM = "ViewRoom";
    public static final String ACTION_ADD_ITEM = "AddItem";
    public static final String ACTION_VIEW_ITEM = "ViewItem";
    public static final String ACTION_PREVIEW_REPORT = "PreviewReport";

    private static final String TAG = LogUtils.makeLogTag(AnalyticUtils.class);

    /**
     * Null until the first getScreenNameDialog call builds it.
     */
    private static HashMap<String, String> sDialogNamesDictionary;
    /**
     * Keyed by the last dot-separated part of each class name in the tracker XML; stays null until
     * initialize runs.
     */
    private static HashMap<String, String> sActivitiesNamesDictionary;

    /**
     * Google Analytics constants associate Dialog class by its name and analytic names
     *
     * @param dialog instance of Dialog
     * @return Analytic name or null if not found
     */
    @Nullable
    public static String getScreenNameDialog(BaseAnalyticDialogFragment dialog) {
        // Built on first use, so dialog lookups work even if initialize never ran.
        if (sDialogNamesDictionary == null) {
            initDictionaryDialog();
        }
        // The runtime class is used, so a subclass of a listed dialog has a different simple name
        // and yields null.
        return sDialogNamesDictionary.get(dialog.getClass().getSimpleName());
    }

    /**
     * Google Analytics constants associate Dialog name by simple name and analytic names
     *
     * @param dialog simple name of Dialog
     * @return Analytic name or null if not found
     */
    @Nullable
    public static String getScreenNameDialog(String dialog) {
        if (sDialogNamesDictionary == null) {
            initDictionaryDialog();
        }
        return sDialogNamesDictionary.get(dialog);
    }

    /**
     * Google Analytics constants associate Activity name by class and analytic names.
     *
     * @param clazz class of Activity
     * @return Analytic name or null
     */
    @Nullable
    public static String getScreenNameActivity(Class<? extends AppCompatActivity> clazz) {
        // Returns null rather than failing when initialize has not run.
        return sActivitiesNamesDictionary == null ?
                null : sActivitiesNamesDictionary.get(clazz.getSimpleName());
    }

    /**
     * Google Analytics constants associate Activity name by simple name and analytic names.
     *
     * @param activityName simple name of Activity
     * @return Analytic name or null
     */
    @Nullable
    public static String getScreenNameActivity(String activityName) {
        return sActivitiesNamesDictionary == null ?
                null : sActivitiesNamesDictionary.get(activityName);
    }

    /**
     * Calling this again replaces the whole table with a fresh one.
     */
    private static void initDictionaryDialog() {
        sDialogNamesDictionary = new HashMap<>();
        sDialogNamesDictionary.put(AddEditCustomProblemDialogFragment.class.getSimpleName(),
                "AddCustomConcernScreen");
        sDialogNamesDictionary.put(EnterRoomNameDialog.class.getSimpleName(),
                "AddRoomScreen");
        sDialogNamesDictionary.put(EnterItemNameDialog.class.getSimpleName(),
                "AddItemScreen");
        sDialogNamesDictionary.put(SetConcernLocationDialogFragment.class.getSimpleName(),
                "AddCustomConcernLocationScreen");
        sDialogNamesDictionary.put(FindItemDialogFragment.class.getSimpleName(),
                "FindItemScreen");
        sDialogNamesDictionary.put(FindItemResultsDialogFragment.class.getSimpleName(),
                "FindItemResultScreen");
        sDialogNamesDictionary.put(NewInspectionDetailsDialogFragment.class.getSimpleName(),
                "AddInspectionScreen");
        sDialogNamesDictionary.put(ConfirmationDialogFragment.class.getSimpleName(),
                "ConfirmationScreen");
    }

    /**
     * Reads the production tracker resource with a pull parser and records one entry per
     * screenName start tag. The activity names therefore come from that XML whichever tracker is
     * in use.
     */
    private static void initDictionaryActivity(Context context) {
        // A fresh map is assigned before parsing, so a failed parse leaves only the entries read
        // before the error.
        sActivitiesNamesDictionary = new HashMap<>();

        final String TAG_SCREEN_NAME = "screenName";
        XmlResourceParser rp = null;

        try {
            rp = context.getResources().getXml(R.xml.production_tracker);

            int eventType = rp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        String name = rp.getName();
                        if (name.equals(TAG_SCREEN_NAME)) {
                            String className = rp.getAttributeValue(null, "name");
                            // For example, name="com.cynevio.mobile.MainActivity" gives the key
                            // MainActivity, which matches getSimpleName lookups.
                            String[] nameParts = className.split("\\.");
                            final String shortName = nameParts[nameParts.length - 1];
                            // The token right after the start tag is taken as the screen name, so
                            // the element's text must follow the tag directly, with no comment
                            // between them.
                            rp.nextToken();
                            final String analyticScreenName = rp.getText();
                            sActivitiesNamesDictionary.put(shortName, analyticScreenName);
                        }
                        break;
                }

                eventType = rp.nextToken();
            }
        } catch (XmlPullParserException | IOException e) {
            // Parse and read errors are logged and swallowed, so initialize does not throw for a
            // bad resource.
            Log.e(TAG, e);
        } finally {
            // rp stays null if getXml itself threw, which is why close is guarded.
            if (rp != null) {
                rp.close();
            }
        }
    }

    /**
     * Only the activity table is loaded here, and calling again rebuilds it.
     */
    public static void initialize(Context context) {
        initDictionaryActivity(context);
    }

}
