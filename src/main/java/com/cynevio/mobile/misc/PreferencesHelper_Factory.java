/*
 * Dagger factory as an enum singleton: every get() builds a new PreferencesHelper, with no
 * caching.
 */
package com.cynevio.mobile.misc;

import dagger.internal.Factory;

public enum PreferencesHelper_Factory implements Factory<PreferencesHelper> {
  INSTANCE;

  @Override public PreferencesHelper get() {
    return new PreferencesHelper();
  }

  public static Factory<PreferencesHelper> create() {
    return INSTANCE;
  }
}
