/*
 * Builds and runs the injector that fills a CyneVioService's mSyncFlowsManager field: create()
 * wraps a provider, and injectMembers() or the static injectMSyncFlowsManager() asks that provider
 * for a value and writes it into the given service.
 */
package com.cynevio.mobile;

import com.cynevio.mobile.data.SyncFlowsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector that sets CyneVioService.mSyncFlowsManager from the provider.
 */
public final class CyneVioService_MembersInjector implements MembersInjector<CyneVioService> {
    public CyneVioService_MembersInjector(Provider<SyncFlowsManager> mSyncFlowsManagerProvider) {
        assert mSyncFlowsManagerProvider != null;
        this.mSyncFlowsManagerProvider = mSyncFlowsManagerProvider;
    }

    @Override
    public void injectMembers(CyneVioService instance) {
        // Rejects a null service with NullPointerException before the provider is called.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.mSyncFlowsManager = mSyncFlowsManagerProvider.get();
        }
    }

    private final Provider<SyncFlowsManager> mSyncFlowsManagerProvider;

    public static MembersInjector<CyneVioService> create(Provider<SyncFlowsManager> mSyncFlowsManagerProvider) {
        return new CyneVioService_MembersInjector(mSyncFlowsManagerProvider);
    }

    /**
     * Pulls a value from the provider on each call, as injectMembers does but without its null
     * guard.
     */
    public static void injectMSyncFlowsManager(CyneVioService instance, Provider<SyncFlowsManager> mSyncFlowsManagerProvider) {
        instance.mSyncFlowsManager = mSyncFlowsManagerProvider.get();
    }
}
