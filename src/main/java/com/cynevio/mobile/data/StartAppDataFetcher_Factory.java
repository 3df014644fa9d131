/*
 * Dagger factory that builds a StartAppDataFetcher: get() constructs one with a SyncFlowsManager
 * taken from the provider, then runs the members injector on it before returning it. The
 * constructor's asserts reject null dependencies only when Java assertions are enabled. Each get()
 * call creates a new StartAppDataFetcher.
 */
package com.cynevio.mobile.data;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class StartAppDataFetcher_Factory implements Factory<StartAppDataFetcher> {
  private final MembersInjector<StartAppDataFetcher> startAppDataFetcherMembersInjector;

  private final Provider<SyncFlowsManager> syncFlowsManagerProvider;

  public StartAppDataFetcher_Factory(
      MembersInjector<StartAppDataFetcher> startAppDataFetcherMembersInjector,
      Provider<SyncFlowsManager> syncFlowsManagerProvider) {
    assert startAppDataFetcherMembersInjector != null;
    this.startAppDataFetcherMembersInjector = startAppDataFetcherMembersInjector;
    assert syncFlowsManagerProvider != null;
    this.syncFlowsManagerProvider = syncFlowsManagerProvider;
  }

  @Override
  public StartAppDataFetcher get() {
    // Field injection runs after construction, so the instance receives a SyncFlowsManager as a
    // constructor argument and again through its injected field, from two separate provider.get()
    // calls.
    return MembersInjectors.injectMembers(
        startAppDataFetcherMembersInjector, new StartAppDataFetcher(syncFlowsManagerProvider.get()));
  }

  public static Factory<StartAppDataFetcher> create(
      MembersInjector<StartAppDataFetcher> startAppDataFetcherMembersInjector,
      Provider<SyncFlowsManager> syncFlowsManagerProvider) {
    return new StartAppDataFetcher_Factory(startAppDataFetcherMembersInjector, syncFlowsManagerProvider);
  }
}
