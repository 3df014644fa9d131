/*
 * Supplies PropertyProblemMediaManager instances for Dagger by taking a ResourceManager from the
 * held Provider on each get() call, so every call builds a new manager and nothing is cached.
 */
package com.cynevio.mobile.manager;

import com.cynevio.mobile.data.ResourceManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PropertyProblemMediaManager_Factory implements Factory<PropertyProblemMediaManager> {
  private final Provider<ResourceManager> resourceManagerProvider;

  public PropertyProblemMediaManager_Factory(Provider<ResourceManager> resourceManagerProvider) {
    // Checked only when JVM assertions are enabled; with them off, a null provider is accepted
    // here.
    assert resourceManagerProvider != null;
    this.resourceManagerProvider = resourceManagerProvider;
  }

  @Override
  public PropertyProblemMediaManager get() {
    return new PropertyProblemMediaManager(resourceManagerProvider.get());
  }

  public static Factory<PropertyProblemMediaManager> create(Provider<ResourceManager> resourceManagerProvider) {
    return new PropertyProblemMediaManager_Factory(resourceManagerProvider);
  }
}
