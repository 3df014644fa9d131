/*
 * Sets the injected mSyncFlowsManager field of an existing StartAppDataFetcher from a
 * SyncFlowsManager provider. injectMembers rejects a null instance with NullPointerException,
 * while the static injectMSyncFlowsManager sets the same field without that check. Because the
 * field is assigned from this class, it cannot be private in StartAppDataFetcher.
 */
package com.cynevio.mobile.data;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StartAppDataFetcher_MembersInjector implements MembersInjector<StartAppDataFetcher> {
  private final Provider<SyncFlowsManager> mSyncFlowsManagerProvider;

  public StartAppDataFetcher_MembersInjector(Provider<SyncFlowsManager> mSyncFlowsManagerProvider) {
    assert mSyncFlowsManagerProvider != null;
    this.mSyncFlowsManagerProvider = mSyncFlowsManagerProvider;
  }

  public static MembersInjector<StartAppDataFetcher> create(
      Provider<SyncFlowsManager> mSyncFlowsManagerProvider) {
    return new StartAppDataFetcher_MembersInjector(mSyncFlowsManagerProvider);
  }

  @Override
  public void injectMembers(StartAppDataFetcher instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mSyncFlowsManager = mSyncFlowsManagerProvider.get();
  }

  public static void injectMSyncFlowsManager(
      StartAppDataFetcher instance, Provider<SyncFlowsManager> mSyncFlowsManagerProvider) {
    instance.mSyncFlowsManager = mSyncFlowsManagerProvider.get();
  }
}
