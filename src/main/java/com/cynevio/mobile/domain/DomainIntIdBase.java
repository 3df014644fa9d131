package com.cynevio.mobile.domain;

/**
 * Base of the business objects keyed by an int id (the metadata status tables).
 */
public abstract class DomainIntIdBase {

  protected int mId;

  public int getId() {
    return mId;
  }

  public void setId(int id) {
    mId = id;
  }
}
