/*
 * Pulls server-side settings through APIHelper GET requests and applies them locally. The
 * repair-cost flag and item-status icon prefixes and colours go into PreferencesHelper.
 * Concern-significance and report-legend settings rewrite rows through the significances, problems
 * and item-statuses table helpers. Each update method stands alone: it returns silently on a null,
 * failed or JSON-less response, and it logs JSONException instead of rethrowing it. Setting names
 * are dot-separated keys whose segments the private lookup methods turn into numeric ids, and an
 * unknown name gives 0.
 */
package com.cynevio.mobile.manager;

import android.graphics.Color;

import com.cynevio.mobile.data.ItemStatusesTableHelper;
import com.cynevio.mobile.data.ProblemsTableHelper;
import com.cynevio.mobile.data.SignificancesTableHelper;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.StatusAndSignificanceUtils;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkNotNull;

public class SettingsManager {

    private static final String TAG = LogUtils.makeLogTag(SettingsManager.class);

    private PreferencesHelper mPreferencesHelper;

    public SettingsManager(PreferencesHelper preferencesHelper) {
        mPreferencesHelper = checkNotNull(preferencesHelper);
    }

    /**
     * Expects one JSON object whose boolean "value" is stored as the repair-cost preference. A
     * missing or non-boolean value raises JSONException, which is logged and leaves the preference
     * as it was.
     */
    public void updateDisplayRepairCostEnabled() {
        Log.d(TAG, "updateDisplayRepairCostEnabled()");

        APIResponse resp = APIHelper.getInstance().doGet("settings/display.repaircost.enabled");
        if (resp == null || !resp.success() || resp.getJSON() == null) {
            return;
        }

        Log.d(TAG, "Got JSON: " + resp.getJSON());

        try {
            JSONObject jsonObject = new JSONObject(resp.getJSON());

            if (jsonObject != null) {
                boolean repairCostEnabled = jsonObject.getBoolean("value");
                Log.d(TAG, "Got 'repairCostEnabled' value: " + repairCostEnabled);
                mPreferencesHelper.setRepairCostEnabled(repairCostEnabled);
            }
        } catch (JSONException je) {
            Log.e(TAG, je);
        }
    }

    /**
     * Splits each entry's name on dots: the second segment names the significance and the third
     * names the kind of setting. Entries with fewer than three segments are skipped without a log
     * line. Ids come from getSignificanceIdFromName, and an id of 0 (unknown name) blocks every
     * write through the significanceId > 0 checks.
     */
    public void updateConcernSignificances() {
        Log.d(TAG, "updateConcernSignificances()");

        APIResponse resp = APIHelper.getInstance().doGet("settings?category=Concern%20Significance");
        if (resp == null || !resp.success() || resp.getJSON() == null) {
            return;
        }

        // Returns early when Utility.isJSONArrayValid rejects the body, before any parsing.
        if (!Utility.isJSONArrayValid(resp.getJSON())) {
            return;
        }

        Log.d(TAG, "Got JSON: " + resp.getJSON());

        try {
            JSONArray settingsArray = new JSONArray(resp.getJSON());
            // Both helpers are created once per call and reused for every entry in the array.
            SignificancesTableHelper significancesTableHelper = new SignificancesTableHelper();
            ProblemsTableHelper problemsTableHelper = new ProblemsTableHelper();

            for (int i = 0; i < settingsArray.length(); i++) {
                JSONObject setting = settingsArray.getJSONObject(i);
                String value = setting.getString("value");
                String name = setting.getString("name");
                // The dot is escaped because split takes a regular expression, in which a bare dot
                // matches any character.
                String[] nameParts = name.split("\\.");

                if (nameParts.length >= 3) {
                    String significanceName = nameParts[1];
                    String type = nameParts[2];
                    int significanceId = getSignificanceIdFromName(significanceName);

                    Log.d(TAG, "Found 'type' " + type + " for significance '" + significanceName+ "'"
                            + "(" + significanceId + ") with 'value': " + value);

                    // Each handled case ends in continue, which moves to the next entry and skips
                    // the unknown-type log after the switch, so only unmatched types reach that
                    // log.
                    switch (type) {
                        case "disabled":
                            // The significance counts as enabled only when the value is exactly
                            // "false". Any other value disables it and is then read as the id of
                            // the significance its problems are remapped to. For example,
                            // x.majorconcern.disabled with value "40" disables significance 30 and
                            // remaps its problems from 30 to 40.
                            boolean enabled = "false".equals(value);
                            Log.d(TAG, significanceName + " significance enabled: " + enabled);
                            if (significanceId > 0 && !enabled) {
                                Log.d(TAG, "Disabling significance " + significanceName + "(" + significanceId + ")");
                                int updatedSignificanceRowCount = significancesTableHelper.setEnabled(significanceId, false);
                                Log.d(TAG, "Updated " + updatedSignificanceRowCount + " significance rows");
                                Log.d(TAG, "Remapping all problems for significance "
                                        + significanceName + "(" + significanceId + ") to significance value " + value);
                                // Runs after the significance row is disabled; both row counts are
                                // only logged.
                                int updatedProblemsRowCount = problemsTableHelper.remapSignificance(significanceId, Integer.valueOf(value));
                                Log.d(TAG, "Remapped " + updatedProblemsRowCount + " problems from significance "
                                        + significanceId + " to " + value);
                            }
                            continue;
                        // For example, x.cosmetic.label with value "Cosmetic issue" renames
                        // significance 70 to that text.
                        case "label":
                            if (significanceId > 0) {
                                Log.d(TAG, "Setting custom label '" + value + "' for significance " + significanceName + "(" + significanceId + ")");
                                int updatedSignificanceRowCount = significancesTableHelper.setName(significanceId, value);
                                Log.d(TAG, "Updated " + updatedSignificanceRowCount + " significance rows");
                            }
                            continue;
                        // The value is an item-status name converted with getItemStatusIdFromName,
                        // so an unrecognised value stores status id 0.
                        case "itemstatus":
                            if (significanceId > 0) {
                                Log.d(TAG, "Setting item status '" + value + "' for significance " + significanceName + "(" + significanceId + ")");
                                int updatedSignificanceRowCount = significancesTableHelper.setStatus(significanceId, getItemStatusIdFromName(value));
                                Log.d(TAG, "Updated " + updatedSignificanceRowCount + " significance rows");
                            }
                            continue;
                    }

                    Log.d(TAG, "Unknown 'Concern Significance' setting type: " + type);
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, je);
        }
    }

    /**
     * Uses only entries whose type is "statusIcon". The status name is the second dot segment, and
     * the value holds an icon prefix and a colour name separated by a pipe. For example, value
     * "warn|orange" on a name whose second segment is "poor" stores prefix "warn" and
     * Color.rgb(242, 120, 0) under STATUS_POOR.
     */
    public void updateItemStatusIcons() {
        Log.d(TAG, "updateItemStatusIcon()");

        APIResponse resp = APIHelper.getInstance().doGet("settings?category=Item%20Status%20Icons");
        if (resp == null || !resp.success() || resp.getJSON() == null) {
            return;
        }

        if (!Utility.isJSONArrayValid(resp.getJSON())) {
            return;
        }

        Log.d(TAG, "Got JSON: " + resp.getJSON());

        try {
            JSONArray settingsArray = new JSONArray(resp.getJSON());

            for (int i = 0; i < settingsArray.length(); i++) {
                JSONObject setting = settingsArray.getJSONObject(i);
                String type = setting.getString("type");
                if ("statusIcon".equals(type)) {
                    String value = setting.getString("value");
                    String name = setting.getString("name");
                    String[] nameParts = name.split("\\.");
                    if (nameParts.length >= 3) {
                        String statusName = nameParts[1];
                        int statusId = getItemStatusIdFromName(statusName);
                        Log.d(TAG, "Found 'type' " + type + " for item status '" + statusName + "'"
                                + "(" + statusId + ") with 'value': " + value);
                        // The pipe is escaped because, as a regular expression, a bare | matches
                        // the empty string and would split between every character.
                        String[] valueParts = value.split("\\|");
                        String iconPrefix = valueParts[0];
                        String iconColor = valueParts[1];

                        mPreferencesHelper.setItemStatusIconPrefix(statusId, iconPrefix);
                        // A colour name outside getColorFromString's list is stored as 0.
                        mPreferencesHelper.setItemStatusIconColor(statusId, getColorFromString(iconColor));
                    }
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, je);
        }
    }

    /**
     * Applies only text-type entries whose name starts with report.style.legend, has exactly five
     * dot segments and ends in label; the fourth segment names the status. For example,
     * report.style.legend.poor.label with value "Needs Repair" renames the STATUS_POOR item-status
     * row.
     */
    public void updateReportLegendStatusText() {
        Log.d(TAG, "updateReportLegendStatusText()");

        APIResponse resp = APIHelper.getInstance().doGet("settings?category=Report%20Legend%20Status%20Text");
        if (resp == null || !resp.success() || resp.getJSON() == null) {
            return;
        }

        if (!Utility.isJSONArrayValid(resp.getJSON())) {
            return;
        }

        Log.d(TAG, "Got JSON: " + resp.getJSON());

        try {
            JSONArray settingsArray = new JSONArray(resp.getJSON());
            // Created once per call and reused for every matching entry.
            ItemStatusesTableHelper itemStatusesTableHelper = new ItemStatusesTableHelper();

            for (int i = 0; i < settingsArray.length(); i++) {
                JSONObject setting = settingsArray.getJSONObject(i);
                String type = setting.getString("type");
                if ("text".equals(type)) {
                    String value = setting.getString("value");
                    String name = setting.getString("name");
                    String[] nameParts = name.split("\\.");
                    if (name.startsWith("report.style.legend") && nameParts.length == 5 && "label".equals(nameParts[4])) {
                        String statusName = nameParts[3];
                        int statusId = getItemStatusIdFromName(statusName);
                        Log.d(TAG, "Found 'report.style.legend label' for status '"
                                + statusName + "'(" + statusId + ") with 'value': " + value);
                        int updatedItemStatusesRowCount = itemStatusesTableHelper.setName(statusId, value);
                        Log.d(TAG, "Relabeled " + updatedItemStatusesRowCount + " item-statuses id " + statusId
                                + " to name '" + value + "'");
                    }
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, je);
        }
    }

    /**
     * Maps a fixed set of lowercase significance keys to the numeric ids passed to the table
     * helpers. Any other name gives 0, which callers treat as no match.
     */
    private int getSignificanceIdFromName(String name) {
        int id = 0;
        switch (name) {
            case "safetyconcern":
                id = 20;
                break;
            case "notworking":
                id = 10;
                break;
            case "majorconcern":
                id = 30;
                break;
            case "possibleconcern":
                id = 40;
                break;
            case "moderateconcern":
                id = 50;
                break;
            case "minorconcern":
                id = 60;
                break;
            case "cosmetic":
                id = 70;
                break;
            case "observationtomonitor":
                id = 80;
                break;
            case "old":
                id = 90;
                break;
            case "compliment":
                id = 100;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Accepts both the compact lowercase key and the spaced display label for each status, so
     * "poor" and "Poor" both give STATUS_POOR. Cases without break fall through to the shared
     * assignment, which lets three spellings map to STATUS_SAFETY_HAZARD. Any other string,
     * including a different capitalisation, gives 0.
     */
    private int getItemStatusIdFromName(String name) {
        int id;
        switch (name) {
            case "notapplicable":
                // NOOP
            case "Not Applicable":
                id = StatusAndSignificanceUtils.STATUS_NOT_APPLICABLE;
                break;
            case "nottested":
            case "Not Inspected":
                id = StatusAndSignificanceUtils.STATUS_NOT_TESTED;
                break;
            case "satisfactory":
            case "Satisfactory":
                id = StatusAndSignificanceUtils.STATUS_SATISFACTORY;
                break;
            case "marginal":
            case "Marginal":
                id = StatusAndSignificanceUtils.STATUS_MARGINAL;
                break;
            case "poor":
            case "Poor":
                id = StatusAndSignificanceUtils.STATUS_POOR;
                break;
            case "notworking":
            case "Not Working":
                id = StatusAndSignificanceUtils.STATUS_NOT_WORKING;
                break;
            case "hazard":
                // NOOP
            case "Safety Hazard":
                // NOOP
            case "safetyhazard":
                id = StatusAndSignificanceUtils.STATUS_SAFETY_HAZARD;
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    /**
     * Returns an opaque ARGB int for each of the ten listed names. The hex literals carry alpha
     * 0xff and Color.rgb sets alpha to 0xff, so "blue" becomes 0xff3150e5. An unknown name returns
     * 0, which is fully transparent in ARGB.
     */
    private int getColorFromString(String color) {
        int colorValue = 0;
        switch (color) {
            case "black":
                colorValue = 0xff000000;
                break;
            case "blue":
                colorValue = Color.rgb(49, 80, 229);
                break;
            case "dkblue":
                colorValue = Color.rgb(32, 48, 129);
                break;
            case "dkgreen":
                colorValue = Color.rgb(43, 91, 34);
                break;
            case "green":
                colorValue = Color.rgb(86, 182, 70);
                break;
            case "grey":
                colorValue = 0xff888888;
                break;
            case "orange":
                colorValue = Color.rgb(242, 120, 0);
                break;
            case "purple":
                colorValue = Color.rgb(167, 70, 229);
                break;
            case "red":
                colorValue = 0xffff0000;
                break;
            case "yellow":
                colorValue = Color.rgb(255, 224, 0);
                break;

        }
        return colorValue;
    }

}
