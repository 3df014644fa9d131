/*
 * Dagger members injector that fills the fragment's mStartAppDataFetcher field from a provider.
 * Each injectMembers call fetches one value from the provider and throws NullPointerException for
 * a null fragment.
 */
package com.cynevio.mobile.fragment;

import com.cynevio.mobile.data.StartAppDataFetcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InspectionListsFragment_MembersInjector implements MembersInjector<InspectionListsFragment> {
	private final Provider<StartAppDataFetcher> mStartAppDataFetcherProvider;

	public InspectionListsFragment_MembersInjector(Provider<StartAppDataFetcher> mStartAppDataFetcherProvider) {
		assert (mStartAppDataFetcherProvider != null);
		this.mStartAppDataFetcherProvider = mStartAppDataFetcherProvider;
	}

	public static MembersInjector<InspectionListsFragment> create(
			Provider<StartAppDataFetcher> mStartAppDataFetcherProvider) {
		return new InspectionListsFragment_MembersInjector(mStartAppDataFetcherProvider);
	}

	@Override
	public void injectMembers(InspectionListsFragment instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		instance.mStartAppDataFetcher = this.mStartAppDataFetcherProvider.get();
	}

	/**
	 * Static form for setting the field directly; unlike injectMembers it has no null check on the
	 * instance.
	 */
	public static void injectMStartAppDataFetcher(InspectionListsFragment instance,
			Provider<StartAppDataFetcher> mStartAppDataFetcherProvider) {
		instance.mStartAppDataFetcher = mStartAppDataFetcherProvider.get();
	}
}
