/*
 * Dagger factory for DefaultLimitationsTableHelper: each get call constructs a new helper and runs
 * it through the supplied members injector before returning it, and create wraps an injector in
 * such a factory.
 */
package com.cynevio.mobile.data;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class DefaultLimitationsTableHelper_Factory implements Factory<DefaultLimitationsTableHelper> {
  private final MembersInjector<DefaultLimitationsTableHelper> defaultLimitationsTableHelperMembersInjector;

  public DefaultLimitationsTableHelper_Factory(MembersInjector<DefaultLimitationsTableHelper> defaultLimitationsTableHelperMembersInjector) {  
    // A null injector is rejected here only when Java assertions are enabled.
    assert defaultLimitationsTableHelperMembersInjector != null;
    this.defaultLimitationsTableHelperMembersInjector = defaultLimitationsTableHelperMembersInjector;
  }

  @Override
  public DefaultLimitationsTableHelper get() {  
    // Nothing is cached, so every request yields a distinct instance.
    return MembersInjectors.injectMembers(defaultLimitationsTableHelperMembersInjector, new DefaultLimitationsTableHelper());
  }

  public static Factory<DefaultLimitationsTableHelper> create(MembersInjector<DefaultLimitationsTableHelper> defaultLimitationsTableHelperMembersInjector) {  
    return new DefaultLimitationsTableHelper_Factory(defaultLimitationsTableHelperMembersInjector);
  }
}
