package com.cynevio.mobile.domain;

/**
 * Simple business object for inspection status.
 */
public class InspectionStatus extends DomainIntIdBase {

  /**
   * Keyed by an int id through DomainIntIdBase, unlike the DomainBase objects.
   */
  private String mName;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }
}
