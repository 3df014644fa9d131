package com.cynevio.mobile.domain;

/**
 * Common interface for Specification Value for both property and property item
 */
public interface HasSpecification {
  String getSpecification();

  void setSpecification(String specification);

  String getValue();

  void setValue(String value);

  /**
   * Neither implementation defines the id accessors itself; both inherit them from DomainBase.
   */
  String getId();

  void setId(String id);
}
