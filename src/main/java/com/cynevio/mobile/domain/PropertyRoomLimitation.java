package com.cynevio.mobile.domain;

/**
 * Simple business object for limitations associated with a property room.
 */
public class PropertyRoomLimitation extends DomainBase {

  private String mLimitation;
  /**
   * Both fields are string references: the limitation and its owning room.
   */
  private String mPropertyRoom;

  public String getLimitation() {
    return mLimitation;
  }

  public void setLimitation(String limitation) {
    mLimitation = limitation;
  }

  public String getPropertyRoom() {
    return mPropertyRoom;
  }

  public void setPropertyRoom(String propertyRoom) {
    mPropertyRoom = propertyRoom;
  }
}
