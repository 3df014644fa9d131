/*
 * A node in a tree of collections, linked upward through mParent. compareTo orders collections by
 * name alone, and toString shows only the parent's id.
 */
package com.cynevio.mobile.domain;

/**
 * Simple business object for {@link Item}s organized into nestable collections.
 */
public class ItemCollection extends DomainBase implements Comparable<ItemCollection> {

  private String mName;
  private ItemCollection mParent;

  @Override
  public int compareTo(ItemCollection other) {
    // Both names must be non-null, and other must be non-null, or this throws
    // NullPointerException.
    return mName.compareTo(other.getName());
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public ItemCollection getParent() {
    return mParent;
  }

  public void setParent(ItemCollection parent) {
    mParent = parent;
  }

  @Override
  public String toString() {
    // Printing only the parent id keeps the output to one level instead of walking up the whole
    // chain.
    return "ItemCollection{" +
        "mName='" + mName + '\'' +
        ", mId=" + mId +
        ", mParent=" + ((mParent == null) ? "null" : mParent.getId()) +
        "} ";
  }
}
