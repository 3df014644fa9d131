/*
 * Supplies PropertyRoomItemsTableHelper instances to Dagger. Each get() creates a new helper with
 * the no-argument constructor and applies the stored members injector to it before handing it out.
 */
package com.cynevio.mobile.data;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class PropertyRoomItemsTableHelper_Factory implements Factory<PropertyRoomItemsTableHelper> {
  private final MembersInjector<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperMembersInjector;

  public PropertyRoomItemsTableHelper_Factory(MembersInjector<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperMembersInjector) {  
    // The check runs only when the JVM has assertions enabled, so a null injector can otherwise
    // pass through.
    assert propertyRoomItemsTableHelperMembersInjector != null;
    this.propertyRoomItemsTableHelperMembersInjector = propertyRoomItemsTableHelperMembersInjector;
  }

  @Override
  public PropertyRoomItemsTableHelper get() {  
    return MembersInjectors.injectMembers(propertyRoomItemsTableHelperMembersInjector, new PropertyRoomItemsTableHelper());
  }

  public static Factory<PropertyRoomItemsTableHelper> create(MembersInjector<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperMembersInjector) {  
    return new PropertyRoomItemsTableHelper_Factory(propertyRoomItemsTableHelperMembersInjector);
  }
}
