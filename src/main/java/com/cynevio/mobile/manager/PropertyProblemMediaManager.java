/*
 * Creates and updates rows in the property_problem_media table, each pairing a property problem id
 * with a property item media id. Inserts go through the injected ResourceManager, either one row
 * at a time or as a batch built from two id lists. Moving a row to another problem goes through
 * ResourceManager.getInstance(). Ids are null-checked with Guava before they are put into
 * ContentValues.
 */
package com.cynevio.mobile.manager;

import android.content.ContentValues;

import com.cynevio.mobile.data.ResourceManager;

import java.util.ArrayList;

import javax.inject.Inject;

import static com.google.common.base.Preconditions.checkNotNull;

public class PropertyProblemMediaManager {

    private ResourceManager mResourceManager;

    @Inject
    public PropertyProblemMediaManager(ResourceManager resourceManager) {
        this.mResourceManager = checkNotNull(resourceManager);
    }

    /**
     * Builds one row per (media, problem) pair, so 2 media ids and 3 problem ids give 6 rows,
     * grouped by media id because media is the outer loop. If either list is empty, an empty list
     * goes to insertAll. A null id throws NullPointerException before anything is inserted, since
     * insertAll runs only after both loops finish.
     */
    public ArrayList<String> addPropertyProblemMediaAll(ArrayList<String> propertyProblemIds, ArrayList<String> propertyItemMediaIds) {

        ArrayList<ContentValues> objects = new ArrayList<ContentValues>();

        for (String propertyItemMediaId : propertyItemMediaIds) {
            for (String propertyProblemId : propertyProblemIds) {
                checkNotNull(propertyProblemId);
                checkNotNull(propertyItemMediaId);
                ContentValues object = new ContentValues();
                object.put("property_problem", propertyProblemId);
                object.put("property_item_media", propertyItemMediaId);
                objects.add(object);
            }
        }

        return mResourceManager.insertAll("property_problem_media", objects);
    }

    public String addPropertyProblemMedia(String propertyProblemId, String propertyItemMediaId) {
        checkNotNull(propertyProblemId);
        checkNotNull(propertyItemMediaId);
        ContentValues values = new ContentValues();
        values.put("property_problem", propertyProblemId);
        values.put("property_item_media", propertyItemMediaId);
        return mResourceManager.insert("property_problem_media", values);
    }

    /**
     * Rewrites only the property_problem column of the row with the given id and returns the
     * boolean from update.
     */
    public boolean movePropertyProblemMediaToPropertyProblem(String propertyProblemMediaId, String propertyProblemId) {
        checkNotNull(propertyProblemMediaId);
        checkNotNull(propertyProblemId);

        ContentValues ppmValues = new ContentValues();
        ppmValues.put("property_problem", propertyProblemId);
        boolean success = ResourceManager.getInstance().update("property_problem_media", propertyProblemMediaId, ppmValues);

        return success;
    }
    /**
     * A null media list returns a new empty list without touching the database. Otherwise the work
     * goes to the manager passed in, not to this instance.
     */
    public ArrayList<String> attachMediaToPropertyProblem(PropertyProblemMediaManager ppmm, ArrayList<String> propertyProblemIds, ArrayList<String> propertyItemMediaIds) {

        return propertyItemMediaIds == null ? new ArrayList<String>() : ppmm.addPropertyProblemMediaAll(propertyProblemIds, propertyItemMediaIds);
    }
}
