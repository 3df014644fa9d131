/*
 * Writes problem records to the "problems" table through ResourceManager. addProblem and
 * editProblem copy their arguments into ContentValues and insert or update. The observation
 * variants make the same calls with significance fixed at 100 and impact, suggestion, additional
 * info and repair cost set to null. Every edit writes active=true, so editing a deactivated
 * problem makes it active again. deactivateProblem writes only active=false.
 */
package com.cynevio.mobile.manager;

import android.content.ContentValues;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import javax.inject.Inject;

public class ProblemManager {
  private final String TAG = LogUtils.makeLogTag(ProblemManager.class);

  private ResourceManager mResourceManager;

  @Inject
  public ProblemManager(ResourceManager resourceManager) {
    // A missing ResourceManager fails at construction rather than on the first write.
    mResourceManager = Preconditions.checkNotNull(resourceManager);
  }

  /**
   * Only itemId and description are required. The other arguments are stored as given, null
   * included, and the result is whatever ID insert reports.
   */
  public String addProblem(String itemId, String description, int significance, String impact, String suggestion,
                           String additional, String url, Integer repairCost, String propertyId) {
    Log.d(
        TAG, "addProblem(), itemId: " + itemId
            + ", description: " + description
            + ", significance: " + significance
            + ", impact: " + impact
            + ", suggestion: " + suggestion
            + ", additional: " + additional
            + ", url: " + url
            + ", repairCost: " + repairCost
            + ", propertyId: " + propertyId
    );
    Preconditions.checkNotNull(itemId);
    Preconditions.checkNotNull(description);

    ContentValues values = new ContentValues();
    values.put("item", itemId);
    values.put("description", description);
    values.put("significance", significance);
    values.put("impact", impact);
    values.put("suggestion", suggestion);
    values.put("additional", additional);
    values.put("url", url);
    // New problems always start active.
    values.put("active", true);
    // repairCost is an Integer, so a null is stored as null rather than zero.
    values.put("repair_cost", repairCost);
    values.put("property", propertyId);

    return mResourceManager.insert("problems", values);
  }

  public String addObservation(String itemId, String description, String url, String propertyId) {
    Log.d(
        TAG, "addObservation(), itemId: " + itemId
            + ", description: " + description
            + ", url: " + url
            + ", propertyId: " + propertyId
    );
    // An observation is a problem row with significance 100 and the detail fields left null.
    return addProblem(
        itemId, description, 100, null, null, null, url, null, propertyId);
  }

  /**
   * Leaves the item and property columns unchanged and returns update's success flag. Passing null
   * for impact or similar fields overwrites any stored values with null.
   */
  public boolean editProblem(String problemId, String description, int significance, String impact,
                             String suggestion, String additional, String url, Integer repairCost) {
    Log.d(
        TAG, "editProblem(), problemId: " + problemId
            + ", description: " + description
            + ", significance: " + significance
            + ", impact: " + impact
            + ", suggestion: " + suggestion
            + ", additional: " + additional
            + ", url: " + url
            + ", repairCost: " + repairCost
    );
    Preconditions.checkNotNull(problemId);
    Preconditions.checkNotNull(description);

    ContentValues values = new ContentValues();
    values.put("description", description);
    values.put("significance", significance);
    values.put("impact", impact);
    values.put("suggestion", suggestion);
    values.put("additional", additional);
    values.put("url", url);
    values.put("active", true);
    values.put("repair_cost", repairCost);

    return mResourceManager.update("problems", problemId, values);
  }

  /**
   * Calls editProblem with the observation defaults, so any impact, suggestion, additional info or
   * repair cost already stored is cleared to null.
   */
  public boolean editObservation(String problemId, String description, String url) {
    Log.d(
        TAG, "editObservation(), problemId: " + problemId
            + ", description: " + description
            + ", url: " + url
    );
    return editProblem(
        problemId, description, 100, null, null, null, url, null);
  }

  /**
   * The row is kept and only its active flag is changed; all other columns stay as they are.
   */
  public boolean deactivateProblem(String problemId) {
    Log.d(TAG, "deactivateProblem(), problemId: " + problemId);
    Preconditions.checkNotNull(problemId);

    ContentValues values = new ContentValues();
    values.put("active", false);

    return mResourceManager.update("problems", problemId, values);
  }
}
