/*
 * Describes a room of a property by name, type, owning property and description. Equality and
 * hashing use only the name, type and property.
 */
package com.cynevio.mobile.domain;

/**
 * Simple business object for rooms associated with a property.
 */
public class PropertyRoom extends DomainBase {

  private String mName;
  private String mType;
  private String mProperty;

  private String mDescription;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getType() {
    return mType;
  }

  public void setType(String type) {
    mType = type;
  }

  public String getProperty() {
    return mProperty;
  }

  public void setProperty(String property) {
    mProperty = property;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    mDescription = description;
  }

  /**
   * Two rooms with different ids or descriptions are equal when name, type and property match. The
   * name may be null on both sides, but mType and mProperty must be non-null on this object or
   * equals throws.
   */
  @Override
  public boolean equals(Object o) {
    boolean result = false;

    if (this == o) {
      result = true;
    } else if ((o != null) && (getClass() == o.getClass())) {
      PropertyRoom that = (PropertyRoom) o;
      result = (mName != null) ? mName.equals(that.mName) : (that.mName == null);

      if (result) {
        result = mType.equals(that.mType);

        if (result) {
          result = mProperty.equals(that.mProperty);
        }
      }
    }

    return result;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields as equals using the factor 31, with a null name contributing
    // 0. For example, a null name gives 31*type.hashCode() + property.hashCode().
    int result = (mName != null) ? mName.hashCode() : 0;
    result = (31 * result) + mType.hashCode();
    result = (31 * result) + mProperty.hashCode();

    return result;
  }

  @Override
  public String toString() {
    return "PropertyRoom{" +
        "mId=" + mId +
        ", mName=" + mName +
        ", mType=" + mType +
        ", mProperty=" + mProperty +
        ", mDescription=" + mDescription +
        "} ";
  }
}
