/*
 * Defines a specification that can describe properties: a name, a type string, the item it applies
 * to, a list of allowed values, and flags for strictness, multiple values and active state.
 * isValueUnique checks a candidate against the stored values, ignoring whitespace and case.
 */
package com.cynevio.mobile.domain;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Simple business object for defining specifications by which properties may be described.
 */
public class Specification extends DomainBase {

  /**
   * Type values defined for mType; setType itself accepts any string.
   */
  public static final String TYPE_ENUM = "enum";
  public static final String TYPE_NUMERIC = "numeric";
  public static final String TYPE_ALPHANUMERIC = "alphanumeric";
  public static final String TYPE_BOOLEAN = "boolean";

  private String mName;
  private String mType;

  private String mItem;
  private ArrayList<String> mValues;
  private boolean mStrict;
  private boolean mMultiValue;
  private String mDefaultValue;
  private boolean mActive;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getType() {
    return mType;
  }

  public void setType(String type) {
    mType = type;
  }

  public String getItem() {
    return mItem;
  }

  public void setItem(String item) {
    mItem = item;
  }

  public ArrayList<String> getValues() {
    return mValues;
  }

  public void setValues(ArrayList<String> values) {
    mValues = values;
  }

  public boolean isStrict() {
    return mStrict;
  }

  public void setStrict(boolean strict) {
    mStrict = strict;
  }

  public boolean isMultiValue() {
    return mMultiValue;
  }

  public void setMultiValue(boolean multiValue) {
    mMultiValue = multiValue;
  }

  public String getDefaultValue() {
    return mDefaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    mDefaultValue = defaultValue;
  }

  public boolean isActive() {
    return mActive;
  }

  public void setActive(boolean active) {
    mActive = active;
  }

  /**
   * Returns true if a value equal to the given one, ignoring whitespace and case, is already present.
   */
  public boolean isValueUnique(@NonNull String newValue) {
    // getValues() must be non-null here, since the for-each loop throws NullPointerException on a
    // null list. An empty list gives false.
    boolean result = false;

    for (String value : getValues()){
      // Both sides drop every whitespace character and are lower-cased. For example, an existing
      // "Living Room" and a new "living room " both become "livingroom", so the method returns
      // true.
      final String searchedItem = value.replaceAll("\\s","").toLowerCase();
      final String searchedValue = newValue.replaceAll("\\s","").toLowerCase();

      if (searchedItem.equals(searchedValue)){
        result = true;
        break;
      }
    }

    return result;
  }
}
