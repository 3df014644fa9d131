/*
 * Holds the descriptive data of a problem: a description, an impact, an int significance, a
 * suggestion, an int repair cost, a URL, and flags for common and active. The item and property
 * links are kept as plain strings. All fields besides the description are filled through setters
 * after construction, so unset strings stay null, ints 0 and booleans false.
 */
package com.cynevio.mobile.domain;

/**
 * Simple business object for a problem related to a particular item.
 */
public class Problem extends DomainBase {

  private String mDescription;
  private String mImpact;
  private int mSignificance;

  private String mItem;
  private String mSuggestion;
  private String mAdditional;
  /**
   * Unlike the other fields this one has no m prefix, so setCommon must write this.common to get
   * past its parameter of the same name.
   */
  private boolean common;
  private int mRepairCost;
  private String mUrl;
  private boolean mActive;
  private String mProperty;

  public Problem() {
  }

  /**
   * Sets only the description; every other field keeps its default until a setter is called.
   */
  public Problem(String description) {
    mDescription = description;
  }

  public int getSignificance() {
    return mSignificance;
  }

  public void setSignificance(int significance) {
    mSignificance = significance;
  }

  public String getSuggestion() {
    return mSuggestion;
  }

  public void setSuggestion(String suggestion) {
    mSuggestion = suggestion;
  }

  public boolean isCommon() {
    return common;
  }

  public void setCommon(boolean common) {
    this.common = common;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    mDescription = description;
  }

  public String getImpact() {
    return mImpact;
  }

  public void setImpact(String impact) {
    mImpact = impact;
  }

  public String getItem() {
    return mItem;
  }

  public void setItem(String item) {
    mItem = item;
  }

  public String getAdditional() {
    return mAdditional;
  }

  public void setAdditional(String additional) {
    mAdditional = additional;
  }

  public int getRepairCost() {
    return mRepairCost;
  }

  public void setRepairCost(int repairCost) {
    mRepairCost = repairCost;
  }

  public String getUrl() {
    return mUrl;
  }

  public void setUrl(String url) {
    mUrl = url;
  }

  public boolean isActive() {
    return mActive;
  }

  public void setActive(boolean active) {
    mActive = active;
  }

  public String getProperty() {
    return mProperty;
  }

  public void setProperty(String property) {
    mProperty = property;
  }

  @Override
  public String toString() {
    // The labels repairCost, url, active and property differ from the names of the fields they
    // print.
    return "Problem{" +
        "mId='" + mId + '\'' +
        ", mItem=" + mItem +
        ", mDescription=" + mDescription +
        ", mImpact=" + mImpact +
        ", mSignificance=" + mSignificance +
        ", mSuggestion=" + mSuggestion +
        ", mAdditional=" + mAdditional +
        ", common=" + common +
        ", repairCost=" + mRepairCost +
        ", url=" + mUrl +
        ", active=" + mActive +
        ", property=" + mProperty +
        "} ";
  }
}
