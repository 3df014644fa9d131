/*
 * Ties a problem to a property item and records where it was found, through a location string and
 * a property room. It also holds arrays of images and media, and toString prints the contents of
 * those arrays.
 */
package com.cynevio.mobile.domain;

import java.util.Arrays;

/**
 * Simple business object linking a problem to a particular item.
 */
public class PropertyProblem extends DomainBase {

  private String mProblem;
  private String mPropertyItem;
  private String [] mImages;
  private String [] mMedia;
  private String mLocation;
  private String mPropertyRoom;

  public String getProblem() {
    return mProblem;
  }

  public void setProblem(String problem) {
    mProblem = problem;
  }

  public String getPropertyItem() {
    return mPropertyItem;
  }

  public void setPropertyItem(String propertyItem) {
    mPropertyItem = propertyItem;
  }

  /**
   * The array getters and setters pass references straight through, so the caller and this object
   * share the same array.
   */
  public String[] getImages() {
    return mImages;
  }

  public void setImages(String[] images) {
    mImages = images;
  }

  public String[] getMedia() {
    return mMedia;
  }

  public void setMedia(String[] media) {
    mMedia = media;
  }

  public String getLocation() {
    return mLocation;
  }

  public void setLocation(String location) {
    mLocation = location;
  }

  public String getPropertyRoom() {
    return mPropertyRoom;
  }

  public void setPropertyRoom(String propertyRoom) {
    mPropertyRoom = propertyRoom;
  }

  @Override
  public String toString() {
    // Arrays.toString prints the elements, or "null" for an unset array, instead of the array's
    // identity.
    return "PropertyProblem{" +
        "mId=" + mId +
        ", mProblem=" + mProblem +
        ", mPropertyItem=" + mPropertyItem +
        ", mImages=" + Arrays.toString(mImages) +
        ", mMedia=" + Arrays.toString(mMedia) +
        ", mLocation=" + mLocation +
        ", mPropertyRoom=" + mPropertyRoom +
        "} ";
  }
}
