/*
 * Models an inspectable item that hangs in a tree of ItemCollection parents. Items are ordered
 * first by the name of their top-level collection and then by their own name. getRoot climbs the
 * parent chain, and compareTo uses it so that items group under their root collection.
 */
package com.cynevio.mobile.domain;

/**
 * Simple business object for inspectable items.
 */
public class Item extends DomainBase implements Comparable<Item> {

  private String mName;
  private ItemCollection mParent;

  private boolean mShared;

  /**
   * Follows getParent links until it reaches a collection with no parent. mParent must be set
   * first, or the loop's first call throws NullPointerException.
   */
  public ItemCollection getRoot() {
    ItemCollection currParent = mParent;

    while (currParent.getParent() != null) {
      currParent = currParent.getParent();
    }

    return currParent;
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

  public boolean isShared() {
    return mShared;
  }

  public void setShared(boolean shared) {
    mShared = shared;
  }

  @Override
  public int compareTo(Item other) {
    int comp;

    if (this == other) {
      comp = 0;
    } else if ((other == null) || !(other instanceof Item)) {
      comp = 1;
    } else {
      ItemCollection otherRoot = other.getRoot();
      ItemCollection myRoot = getRoot();

      // Roots compare by name only. For example, an item under Bathroom sorts before one under
      // Kitchen>Plumbing, because "Bathroom" < "Kitchen".
      comp = myRoot.compareTo(otherRoot);

      if (comp == 0) {
        // Items with equal root names and equal names compare as 0 even when their ids differ.
        comp = mName.compareTo(other.getName());

        if (comp == 0) {
          comp = 0;
        }
      }
    }

    return comp;
  }

  @Override
  public String toString() {
    return "Item{" +
        "mName='" + mName + '\'' +
        ", mId=" + mId +
        ", mParent=" + mParent +
        "} ";
  }
}
