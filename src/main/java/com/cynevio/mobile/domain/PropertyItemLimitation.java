package com.cynevio.mobile.domain;

/**
 * Simple business object for limitations associated with a property item.
 */
public class PropertyItemLimitation extends DomainBase {

  /**
   * Both fields are string references: the limitation and its owning property item.
   */
  private String mLimitation;
  private String mPropertyItem;

  public String getLimitation() {
    return mLimitation;
  }

  public void setLimitation(String limitation) {
    mLimitation = limitation;
  }

  public String getPropertyItem() {
    return mPropertyItem;
  }

  public void setPropertyItem(String propertyItem) {
    mPropertyItem = propertyItem;
  }
}
