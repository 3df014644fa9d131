/*
 * Links a named entry to an item and a numeric status. It gives a total order for sorting: by item
 * UUID, then by name, then by its own id as a UUID.
 */
package com.cynevio.mobile.domain;

import java.util.UUID;

/**
 * Simple business object for items associated with a property.
 */
public class PropertyItem extends DomainBase implements Comparable<PropertyItem> {

  private String mName;
  private String mItem;
  private long mStatus;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getItem() {
    return mItem;
  }

  public void setItem(String item) {
    mItem = item;
  }

  public long getStatus() {
    return mStatus;
  }

  public void setStatus(long status) {
    mStatus = status;
  }

  @Override
  public int compareTo(PropertyItem other) {
    int comp;

    if (this == other) {
      comp = 0;
    } else if ((other == null) || !(other instanceof PropertyItem)) {
      comp = 1;
    } else {
      // Both item strings are parsed as UUIDs on every comparison. A null value, or one not in
      // UUID form, throws instead of comparing.
      UUID myItem = UUID.fromString(getItem());
      UUID otherItem = UUID.fromString(other.getItem());

      comp = myItem.compareTo(otherItem);

      if (comp == 0) {
        // For example, two entries for the same item named "Attic" and "Basement" put "Attic"
        // first.
        comp = mName.compareTo(other.getName());

        if (comp == 0) {
          // This is the last tie-breaker: two entries for the same item with the same name still
          // rank apart unless their ids match.
          UUID myId = UUID.fromString(mId);
          UUID otherId = UUID.fromString(other.mId);

          comp = myId.compareTo(otherId);
        }
      }
    }

    return comp;
  }

  @Override
  public String toString() {
    return "PropertyItem{" +
        "mName='" + mName + '\'' +
        ", mId=" + mId +
        ", mItem=" + mItem +
        ", mStatus=" + mStatus +
        '}';
  }
}
