/*
 * Fills the PreferencesHelper field of an AddEditCustomProblemDialogFragment from a Dagger
 * Provider. injectMembers rejects a null target and then takes a new value from the stored
 * provider on each call. The static injectMPreferencesHelper makes the same assignment, but from a
 * provider the caller passes in, and it has no null check.
 */
package com.cynevio.mobile.fragment;

import com.cynevio.mobile.misc.PreferencesHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddEditCustomProblemDialogFragment_MembersInjector implements MembersInjector<AddEditCustomProblemDialogFragment> {
  private final Provider<PreferencesHelper> mPreferencesHelperProvider;

  public AddEditCustomProblemDialogFragment_MembersInjector(Provider<PreferencesHelper> mPreferencesHelperProvider) {  
    // The assert only runs when the JVM has assertions enabled, so a null provider otherwise
    // surfaces later as a failure in get().
    assert mPreferencesHelperProvider != null;
    this.mPreferencesHelperProvider = mPreferencesHelperProvider;
  }

  public static MembersInjector<AddEditCustomProblemDialogFragment> create(Provider<PreferencesHelper> mPreferencesHelperProvider) {  
      return new AddEditCustomProblemDialogFragment_MembersInjector(mPreferencesHelperProvider);
  }

  @Override
  public void injectMembers(AddEditCustomProblemDialogFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPreferencesHelper = mPreferencesHelperProvider.get();
  }

  public static void injectMPreferencesHelper(AddEditCustomProblemDialogFragment instance, Provider<PreferencesHelper> mPreferencesHelperProvider) {  
    instance.mPreferencesHelper = mPreferencesHelperProvider.get();
  }
}
