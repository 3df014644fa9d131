/*
 * Fills ChangeInspectionTimeActivity.mPropertyManager from a Dagger Provider. injectMembers
 * rejects a null activity and then assigns one provider instance. The static
 * injectMPropertyManager does the same assignment without the null check.
 */
package com.cynevio.mobile.activity;

import com.cynevio.mobile.manager.PropertyManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChangeInspectionTimeActivity_MembersInjector implements MembersInjector<ChangeInspectionTimeActivity> {
  private final Provider<PropertyManager> mPropertyManagerProvider;

  public ChangeInspectionTimeActivity_MembersInjector(Provider<PropertyManager> mPropertyManagerProvider) {
    assert mPropertyManagerProvider != null;
    this.mPropertyManagerProvider = mPropertyManagerProvider;
  }

  public static MembersInjector<ChangeInspectionTimeActivity> create(Provider<PropertyManager> mPropertyManagerProvider) {
    return new ChangeInspectionTimeActivity_MembersInjector(mPropertyManagerProvider);
  }

  @Override
  public void injectMembers(ChangeInspectionTimeActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call takes a fresh get() from the provider, so whether the PropertyManager is shared
    // across activities depends on the provider's binding.
    instance.mPropertyManager = mPropertyManagerProvider.get();
  }

  public static void injectMPropertyManager(ChangeInspectionTimeActivity instance, Provider<PropertyManager> mPropertyManagerProvider) {
    instance.mPropertyManager = mPropertyManagerProvider.get();
  }
}
