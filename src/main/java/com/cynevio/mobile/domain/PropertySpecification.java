/*
 * Stores one specification value for a property; it is the property-level counterpart of
 * PropertyItemSpecification under the shared HasSpecification contract. The property link is the
 * only field outside that contract.
 */
package com.cynevio.mobile.domain;

/**
 * Simple business object for specifications associated with a property.
 */
public class PropertySpecification extends DomainBase implements HasSpecification {

  /**
   * Not part of HasSpecification, so code that works only through the interface cannot read it.
   */
  private String mProperty;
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

  public String getProperty() {
    return mProperty;
  }

  public void setProperty(String property) {
    mProperty = property;
  }

  @Override
  public String toString() {
    // Prints id, specification, property and value, in that order.
    return "PropertySpecification{" +
        ", mId=" + mId +
        ", mSpecification=" + mSpecification +
        ", mProperty=" + mProperty +
        ", mValue=" + mValue +
        '}';
  }
}
