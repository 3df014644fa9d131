package com.cynevio.mobile.domain;

/**
 * Simple business object for a photo or video file captured for a property item.
 */
public class PropertyItemMedia extends DomainBase {

  private String mPropertyItem;
  /**
   * Bare file name; the file itself lives in the temp or cache directory (see ImageUtils).
   */
  private String mFilename;
  /**
   * MIME type, e.g. image/jpeg or video/mp4.
   */
  private String mMediaType;

  public String getPropertyItem() {
    return mPropertyItem;
  }

  public void setPropertyItem(String propertyItem) {
    mPropertyItem = propertyItem;
  }

  public String getFilename() {
    return mFilename;
  }

  public void setFilename(String filename) {
    mFilename = filename;
  }

  public String getMediaType() {
    return mMediaType;
  }

  public void setMediaType(String mediaType) {
    mMediaType = mediaType;
  }
}
