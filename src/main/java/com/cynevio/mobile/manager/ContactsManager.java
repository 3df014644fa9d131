/*
 * Asks the API whether a property has a buyer, using a blocking GET through the shared APIHelper
 * instance.
 */
package com.cynevio.mobile.manager;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import javax.inject.Inject;

public class ContactsManager {
  private static final String TAG = LogUtils.makeLogTag(ContactsManager.class);

  @Inject
  public ContactsManager() {
  }

  /**
   * Returns true only when a response comes back and reports success. A null response and an
   * unsuccessful one both give false, and the two cases differ only in what is logged.
   */
  public boolean checkBuyer(String propertyId) {
    boolean propertyHasBuyer = false;

    APIHelper apiHelper = APIHelper.getInstance();
    APIResponse apiResponse = apiHelper.doGet("properties", propertyId, "buyer");

    if (apiResponse != null) {
      if (apiResponse.success()) {
        Log.d(TAG, "Found a buyer for property " + propertyId + " so posting inspection...");
        propertyHasBuyer = true;
      } else {
        Log.d(TAG, "No buyer found for property " + propertyId);
      }
    }

    return propertyHasBuyer;
  }
}
