/*
 * Dagger factory that builds a new PropertyManager on every get, taking a ResourceManager from the
 * provider each time.
 */
package com.cynevio.mobile.manager;

import com.cynevio.mobile.data.ResourceManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PropertyManager_Factory implements Factory<PropertyManager> {
  private final Provider<ResourceManager> resourceManagerProvider;

  public PropertyManager_Factory(Provider<ResourceManager> resourceManagerProvider) {
    // Runs only when JVM assertions are enabled. Otherwise a null provider is caught only when get
    // dereferences it.
    assert resourceManagerProvider != null;
    this.resourceManagerProvider = resourceManagerProvider;
  }

  @Override
  public PropertyManager get() {
    return new PropertyManager(resourceManagerProvider.get());
  }

  public static Factory<PropertyManager> create(
      Provider<ResourceManager> resourceManagerProvider) {
    return new PropertyManager_Factory(resourceManagerProvider);
  }
}
