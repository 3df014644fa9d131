/*
 * Pairs a limitation with the property it applies to. Both are held as plain strings set through
 * the setters, and the class has no other behaviour.
 */
package com.cynevio.mobile.domain;

/**
 * Simple business object for limitations associated with a property.
 */
public class PropertyLimitation extends DomainBase {

  private String mLimitation;
  private String mProperty;

  public String getLimitation() {
    return mLimitation;
  }

  public void setLimitation(String limitation) {
    mLimitation = limitation;
  }

  public String getProperty() {
    return mProperty;
  }

  public void setProperty(String property) {
    mProperty = property;
  }
}
