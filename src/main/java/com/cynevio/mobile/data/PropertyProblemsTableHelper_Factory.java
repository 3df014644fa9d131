/*
 * Supplies PropertyProblemsTableHelper instances to Dagger. Each get() builds a new helper with
 * its no-argument constructor and passes it through the stored members injector before returning
 * it.
 */
package com.cynevio.mobile.data;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class PropertyProblemsTableHelper_Factory implements Factory<PropertyProblemsTableHelper> {
  private final MembersInjector<PropertyProblemsTableHelper> propertyProblemsTableHelperMembersInjector;

  public PropertyProblemsTableHelper_Factory(MembersInjector<PropertyProblemsTableHelper> propertyProblemsTableHelperMembersInjector) {  
    // The null check runs only when the JVM has assertions enabled.
    assert propertyProblemsTableHelperMembersInjector != null;
    this.propertyProblemsTableHelperMembersInjector = propertyProblemsTableHelperMembersInjector;
  }

  @Override
  public PropertyProblemsTableHelper get() {  
    // A new helper is built on every call, so instances are not shared.
    return MembersInjectors.injectMembers(propertyProblemsTableHelperMembersInjector, new PropertyProblemsTableHelper());
  }

  public static Factory<PropertyProblemsTableHelper> create(MembersInjector<PropertyProblemsTableHelper> propertyProblemsTableHelperMembersInjector) {  
    return new PropertyProblemsTableHelper_Factory(propertyProblemsTableHelperMembersInjector);
  }
}
