/*
 * Dagger factory that builds a new PropertyProblemManager on every get, taking a ResourceManager
 * from the provider each time.
 */
package com.cynevio.mobile.manager;

import com.cynevio.mobile.data.ResourceManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PropertyProblemManager_Factory implements Factory<PropertyProblemManager> {
  private final Provider<ResourceManager> resourceManagerProvider;

  public PropertyProblemManager_Factory(Provider<ResourceManager> resourceManagerProvider) {
    // Checked only when JVM assertions are enabled. Otherwise a null provider causes a
    // NullPointerException on the first get.
    assert resourceManagerProvider != null;
    this.resourceManagerProvider = resourceManagerProvider;
  }

  @Override
  public PropertyProblemManager get() {
    // Each call builds a new manager. Whether they share one ResourceManager depends on the
    // provider's scope.
    return new PropertyProblemManager(resourceManagerProvider.get());
  }

  public static Factory<PropertyProblemManager> create(
      Provider<ResourceManager> resourceManagerProvider) {
    return new PropertyProblemManager_Factory(resourceManagerProvider);
  }
}
