/*
 * Dagger factory that builds a new ProblemManager on every get, taking a ResourceManager from the
 * provider each time.
 */
package com.cynevio.mobile.manager;

import com.cynevio.mobile.data.ResourceManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProblemManager_Factory implements Factory<ProblemManager> {
  private final Provider<ResourceManager> resourceManagerProvider;

  public ProblemManager_Factory(Provider<ResourceManager> resourceManagerProvider) {
    // This check runs only when JVM assertions are enabled. Otherwise a null provider is accepted
    // here and fails on the first get.
    assert resourceManagerProvider != null;
    this.resourceManagerProvider = resourceManagerProvider;
  }

  @Override
  public ProblemManager get() {
    // Each call builds a new manager. Whether they share one ResourceManager depends on the
    // provider's scope.
    return new ProblemManager(resourceManagerProvider.get());
  }

  public static Factory<ProblemManager> create(
      Provider<ResourceManager> resourceManagerProvider) {
    return new ProblemManager_Factory(resourceManagerProvider);
  }
}
