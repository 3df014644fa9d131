/*
 * Stores one specification value for a property item, keyed by the specification and the property
 * item it belongs to. It meets the HasSpecification contract, so shared code can treat it like a
 * PropertySpecification. The interface's getId and setId are inherited from DomainBase.
 */
package com.cynevio.mobile.domain;

/**
 * Simple business object for specifications associated with a property item.
 */
public class PropertyItemSpecification extends DomainBase implements HasSpecification {

  private String mPropertyItem;
  private String mSpecification;
  private String mValue;

  @Override
  public String getSpecification() {
    return mSpecification;
  }

  @Override
  public void setSpecification(String specification) {
    mSpecification = specification;
  }

  @Override
  public String getValue() {
    return mValue;
  }

  @Override
  public void setValue(String value) {
    mValue = value;
  }

  public String getPropertyItem() {
    return mPropertyItem;
  }

  public void setPropertyItem(String propertyItem) {
    mPropertyItem = propertyItem;
  }
}
