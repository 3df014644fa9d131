/*
 * Updates a property's inspection time through ResourceManager.
 */
package com.cynevio.mobile.manager;

import android.content.ContentValues;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.data.ResourceManager;

import javax.inject.Inject;

public class PropertyManager {

  private ResourceManager mResourceManager;

  @Inject
  public PropertyManager(ResourceManager resourceManager) {
    mResourceManager = Preconditions.checkNotNull(resourceManager);
  }

  /**
   * Both arguments are required. The time string is stored unchanged in the property's
   * inspection_time column, and the method returns update's success flag.
   */
  public boolean setInspectionTime(String propertyId, String time) {
    Preconditions.checkNotNull(propertyId);
    Preconditions.checkNotNull(time);

    ContentValues values = new ContentValues();
    values.put("inspection_time", time);

    return mResourceManager.update("properties", propertyId, values);
  }

}
