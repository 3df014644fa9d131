/*
 * Supplies PropertyRoomsTableHelper instances to Dagger: create wraps a members injector in this
 * factory, and each get call builds a new helper and passes it through that injector before
 * returning it.
 */
package com.cynevio.mobile.data;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class PropertyRoomsTableHelper_Factory implements Factory<PropertyRoomsTableHelper> {
  private final MembersInjector<PropertyRoomsTableHelper> propertyRoomsTableHelperMembersInjector;

  public PropertyRoomsTableHelper_Factory(
      MembersInjector<PropertyRoomsTableHelper> propertyRoomsTableHelperMembersInjector) {
    assert propertyRoomsTableHelperMembersInjector != null;
    this.propertyRoomsTableHelperMembersInjector = propertyRoomsTableHelperMembersInjector;
  }

  @Override
  public PropertyRoomsTableHelper get() {
    // Nothing is cached, so each call yields a separate helper.
    return MembersInjectors.injectMembers(
        propertyRoomsTableHelperMembersInjector, new PropertyRoomsTableHelper());
  }

  public static Factory<PropertyRoomsTableHelper> create(
      MembersInjector<PropertyRoomsTableHelper> propertyRoomsTableHelperMembersInjector) {
    return new PropertyRoomsTableHelper_Factory(propertyRoomsTableHelperMembersInjector);
  }
}
