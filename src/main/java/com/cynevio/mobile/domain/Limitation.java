package com.cynevio.mobile.domain;

/**
 * Simple business object for a limitation that can be applied to a property, a room or an item.
 */
public class Limitation extends DomainBase {

  /**
   * "item", "room", "general" or "system"; tells which of item, room type and system is set.
   */
  private String mType;
  private String mDescription;
  private String mItem;
  private String mRoomType;
  private String mSystem;
  /**
   * Matches the column default: a limitation is active unless it says otherwise.
   */
  private boolean mActive = true;

  public String getType() {
    return mType;
  }

  public void setType(String type) {
    mType = type;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    mDescription = description;
  }

  public String getItem() {
    return mItem;
  }

  public void setItem(String item) {
    mItem = item;
  }

  public String getRoomType() {
    return mRoomType;
  }

  public void setRoomType(String roomType) {
    mRoomType = roomType;
  }

  public String getSystem() {
    return mSystem;
  }

  public void setSystem(String system) {
    mSystem = system;
  }

  public boolean isActive() {
    return mActive;
  }

  public void setActive(boolean active) {
    mActive = active;
  }
}
