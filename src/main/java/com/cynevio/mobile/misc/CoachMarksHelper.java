/*
 * Holds integer ids for coach-mark shots and wipes the private showcase_internal preferences store
 * so recorded shots are forgotten.
 */
package com.cynevio.mobile.misc;

import android.content.Context;
import android.content.SharedPreferences;

public class CoachMarksHelper {
    public static final int SHOT_ID_PROPERTY_DETAILS = 1;
    public static final int SHOT_ID_ITEM_DETAILS = 2;
    public static final int SHOT_ID_CONCERN_DETAILS = 3;
    public static final int SHOT_ID_INVALID = -1;

    public static void resetShotStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("showcase_internal", Context.MODE_PRIVATE);
        // commit writes synchronously, so the store is already empty when this method returns.
        prefs.edit().clear().commit();
    }
}
