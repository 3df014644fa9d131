/*
 * Attaches a captioned piece of property item media to a property problem, with its annotations
 * kept as a single string. Each field is a plain string read and written through its own accessor,
 * and no validation is done.
 */
package com.cynevio.mobile.domain;

/**
 * Simple business object for captioned media associated with a property problem.
 */
public class PropertyProblemMedia extends DomainBase {

  private String mPropertyProblem;
  private String mPropertyItemMedia;
  private String mAnnotations;
  private String mCaption;

  public String getPropertyProblem() {
    return mPropertyProblem;
  }

  public void setPropertyProblem(String propertyProblem) {
    mPropertyProblem = propertyProblem;
  }

  public String getPropertyItemMedia() {
    return mPropertyItemMedia;
  }

  public void setPropertyItemMedia(String propertyItemMedia) {
    mPropertyItemMedia = propertyItemMedia;
  }

  public String getAnnotations() {
    return mAnnotations;
  }

  public void setAnnotations(String annotations) {
    mAnnotations = annotations;
  }

  public String getCaption() {
    return mCaption;
  }

  public void setCaption(String caption) {
    mCaption = caption;
  }
}
