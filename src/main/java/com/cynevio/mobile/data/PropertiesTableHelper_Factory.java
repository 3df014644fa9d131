/*
 * A Dagger Factory that supplies a PropertiesTableHelper. Each get() call constructs a new
 * instance and passes it through the members injector given to create.
 */
package com.cynevio.mobile.data;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class PropertiesTableHelper_Factory implements Factory<PropertiesTableHelper> {
  private final MembersInjector<PropertiesTableHelper> propertiesTableHelperMembersInjector;

  public PropertiesTableHelper_Factory(
      MembersInjector<PropertiesTableHelper> propertiesTableHelperMembersInjector) {
    // This null check runs only when Java assertions are enabled. Otherwise a null injector is
    // stored and the failure shows up later in get().
    assert propertiesTableHelperMembersInjector != null;
    this.propertiesTableHelperMembersInjector = propertiesTableHelperMembersInjector;
  }

  @Override
  public PropertiesTableHelper get() {
    return MembersInjectors.injectMembers(
        propertiesTableHelperMembersInjector, new PropertiesTableHelper());
  }

  public static Factory<PropertiesTableHelper> create(
      MembersInjector<PropertiesTableHelper> propertiesTableHelperMembersInjector) {
    return new PropertiesTableHelper_Factory(propertiesTableHelperMembersInjector);
  }
}
