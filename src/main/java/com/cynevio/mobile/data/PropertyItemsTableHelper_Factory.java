/*
 * Supplies PropertyItemsTableHelper instances to Dagger: every get() builds a new helper with its
 * no-argument constructor and runs the members injector on it before returning it. create is a
 * static shortcut for the constructor.
 */
package com.cynevio.mobile.data;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class PropertyItemsTableHelper_Factory implements
		Factory<PropertyItemsTableHelper> {
	private final MembersInjector<PropertyItemsTableHelper> propertyItemsTableHelperMembersInjector;

	public PropertyItemsTableHelper_Factory(
			MembersInjector<PropertyItemsTableHelper> propertyItemsTableHelperMembersInjector) {
		// Rejects a null injector only when JVM assertions are enabled; otherwise a null is stored
		// and fails on the first get().
		assert propertyItemsTableHelperMembersInjector != null;
		this.propertyItemsTableHelperMembersInjector = propertyItemsTableHelperMembersInjector;
	}

	@Override
	public PropertyItemsTableHelper get() {
		return MembersInjectors
				.injectMembers(propertyItemsTableHelperMembersInjector,
						new PropertyItemsTableHelper());
	}

	public static Factory<PropertyItemsTableHelper> create(
			MembersInjector<PropertyItemsTableHelper> propertyItemsTableHelperMembersInjector) {
		return new PropertyItemsTableHelper_Factory(
				propertyItemsTableHelperMembersInjector);
	}
}
