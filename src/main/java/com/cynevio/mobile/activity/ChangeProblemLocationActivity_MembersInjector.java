/*
 * Sets the activity's two injected table-helper fields from Dagger providers. create builds an
 * injector that holds both providers. injectMembers rejects a null activity, then asks each
 * provider for a value on every call, so the provider's scope decides whether the activity gets a
 * shared or a fresh helper. The two static methods each set one field from a given provider.
 */
package com.cynevio.mobile.activity;

import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyProblemsTableHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChangeProblemLocationActivity_MembersInjector implements MembersInjector<ChangeProblemLocationActivity> {
	private final Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider;
	private final Provider<PropertyProblemsTableHelper> propertyProblemsTableHelperProvider;

	public ChangeProblemLocationActivity_MembersInjector(
			Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider,
			Provider<PropertyProblemsTableHelper> propertyProblemsTableHelperProvider) {
		// These asserts check the providers only when assertions are enabled; otherwise a null
		// provider is stored and fails at the first injection.
		assert propertyItemsTableHelperProvider != null;
		this.propertyItemsTableHelperProvider = propertyItemsTableHelperProvider;
		assert propertyProblemsTableHelperProvider != null;
		this.propertyProblemsTableHelperProvider = propertyProblemsTableHelperProvider;
	}

	public static MembersInjector<ChangeProblemLocationActivity> create(
			Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider,
			Provider<PropertyProblemsTableHelper> propertyProblemsTableHelperProvider) {
		return new ChangeProblemLocationActivity_MembersInjector(propertyItemsTableHelperProvider, propertyProblemsTableHelperProvider);
	}

	@Override
	public void injectMembers(ChangeProblemLocationActivity instance) {
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		}
		instance.propertyItemsTableHelper = propertyItemsTableHelperProvider.get();
		instance.propertyProblemsTableHelper = propertyProblemsTableHelperProvider.get();
	}

	/**
	 * Unlike injectMembers, these static setters do not check the instance for null.
	 */
	public static void injectPropertyItemsTableHelper(ChangeProblemLocationActivity instance, Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider) {
		instance.propertyItemsTableHelper = propertyItemsTableHelperProvider.get();
	}

	public static void injectPropertyProblemsTableHelper(ChangeProblemLocationActivity instance, Provider<PropertyProblemsTableHelper> propertyProblemsTableHelperProvider) {
		instance.propertyProblemsTableHelper = propertyProblemsTableHelperProvider.get();
	}
}
