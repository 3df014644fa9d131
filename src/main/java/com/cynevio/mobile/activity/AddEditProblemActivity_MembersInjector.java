/*
 * Fills the three @Inject manager fields of AddEditProblemActivity from Dagger Provider instances
 * given at construction. injectMembers calls get() on each provider once per call, so whether the
 * activity shares a manager instance depends on each provider's scoping. The static inject methods
 * each set one field from a provider passed in directly.
 */
package com.cynevio.mobile.activity;

import com.cynevio.mobile.manager.ProblemManager;
import com.cynevio.mobile.manager.PropertyProblemManager;
import com.cynevio.mobile.manager.PropertyProblemMediaManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddEditProblemActivity_MembersInjector
    implements MembersInjector<AddEditProblemActivity> {
  private final Provider<PropertyProblemManager> mPropertyProblemManagerProvider;

  private final Provider<ProblemManager> mProblemManagerProvider;

  private final Provider<PropertyProblemMediaManager> mPropertyProblemMediaManagerProvider;

  public AddEditProblemActivity_MembersInjector(
      Provider<PropertyProblemManager> mPropertyProblemManagerProvider,
      Provider<ProblemManager> mProblemManagerProvider,
      Provider<PropertyProblemMediaManager> mPropertyProblemMediaManagerProvider) {
    // These checks use assert, so they run only when Java assertions are enabled; otherwise a null
    // provider fails later at get().
    assert mPropertyProblemManagerProvider != null;
    this.mPropertyProblemManagerProvider = mPropertyProblemManagerProvider;
    assert mProblemManagerProvider != null;
    this.mProblemManagerProvider = mProblemManagerProvider;
    assert mPropertyProblemMediaManagerProvider != null;
    this.mPropertyProblemMediaManagerProvider = mPropertyProblemMediaManagerProvider;
  }

  /**
   * Factory that does the same as calling the constructor.
   */
  public static MembersInjector<AddEditProblemActivity> create(
      Provider<PropertyProblemManager> mPropertyProblemManagerProvider,
      Provider<ProblemManager> mProblemManagerProvider,
      Provider<PropertyProblemMediaManager> mPropertyProblemMediaManagerProvider) {
    return new AddEditProblemActivity_MembersInjector(
        mPropertyProblemManagerProvider, mProblemManagerProvider, mPropertyProblemMediaManagerProvider);
  }

  @Override
  public void injectMembers(AddEditProblemActivity instance) {
    // A null instance fails before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPropertyProblemManager = mPropertyProblemManagerProvider.get();
    instance.mProblemManager = mProblemManagerProvider.get();
    instance.mPropertyProblemMediaManager = mPropertyProblemMediaManagerProvider.get();
  }

  /**
   * Sets only this field; the other two are left as they are.
   */
  public static void injectMPropertyProblemManager(
      AddEditProblemActivity instance,
      Provider<PropertyProblemManager> mPropertyProblemManagerProvider) {
    instance.mPropertyProblemManager = mPropertyProblemManagerProvider.get();
  }

  public static void injectMProblemManager(
      AddEditProblemActivity instance, Provider<ProblemManager> mProblemManagerProvider) {
    instance.mProblemManager = mProblemManagerProvider.get();
  }

  public static void injectMPropertyProblemMediaManager(
      AddEditProblemActivity instance,
      Provider<PropertyProblemMediaManager> mPropertyProblemMediaManagerProvider) {
    instance.mPropertyProblemMediaManager = mPropertyProblemMediaManagerProvider.get();
  }
}
