package com.cynevio.mobile.domain;

import java.io.Serializable;

/**
 * Base of the business objects keyed by a text id. Serializable so whole objects can travel in
 * Intent extras and saved state.
 */
public abstract class DomainBase implements Serializable {

  /**
   * The row's text id (a UUID for local rows). Subclasses read it directly.
   */
  protected String mId;

  /**
   * SQLite rowid of the row the object was read from, when the query selected it; otherwise 0.
   */
  private long mRowId;

  public String getId() {
    return mId;
  }

  public void setId(String id) {
    mId = id;
  }

  public long getRowId() {
    return mRowId;
  }

  public void setRowId(long rowId) {
    mRowId = rowId;
  }
}
