/*
 * Sets the injected StartAppDataFetcher field of an InspectionListsActivity from a Dagger
 * Provider, either through a MembersInjector instance or through the static helper.
 */
package com.cynevio.mobile.activity;

import com.cynevio.mobile.data.StartAppDataFetcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InspectionListsActivity_MembersInjector implements MembersInjector<InspectionListsActivity> {
  private final Provider<StartAppDataFetcher> mDataFetcherProvider;

  public InspectionListsActivity_MembersInjector(Provider<StartAppDataFetcher> mDataFetcherProvider) {  
    // The assert is checked only when the JVM runs with assertions enabled.
    assert mDataFetcherProvider != null;
    this.mDataFetcherProvider = mDataFetcherProvider;
  }

  public static MembersInjector<InspectionListsActivity> create(Provider<StartAppDataFetcher> mDataFetcherProvider) {  
      return new InspectionListsActivity_MembersInjector(mDataFetcherProvider);
  }

  @Override
  public void injectMembers(InspectionListsActivity instance) {  
    // A null instance is rejected with NullPointerException; the static injectMDataFetcher below
    // does no such check.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call takes a value from the provider, so whether it is a shared instance depends on the
    // provider's binding.
    instance.mDataFetcher = mDataFetcherProvider.get();
  }

  public static void injectMDataFetcher(
      InspectionListsActivity instance, Provider<StartAppDataFetcher> mDataFetcherProvider) {  
    instance.mDataFetcher = mDataFetcherProvider.get();
  }
}
