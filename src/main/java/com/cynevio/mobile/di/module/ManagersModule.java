package com.cynevio.mobile.di.module;

import com.cynevio.mobile.manager.AccountManager;
import com.cynevio.mobile.misc.PreferencesHelper;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Dependency injection module for app-wide Manager classes.
 * <p/>
 * Note: This module depends on the {@link com.cynevio.mobile.misc.PreferencesHelper},
 * make sure that the instance is available in graph.
 */
@Module
public class ManagersModule {

  /**
   * Constructs and provides an instance of {@link com.cynevio.mobile.manager.AccountManager} class as a
   * singleton dependence for graph
   *
   * @param preferencesHelper an instance of {@link com.cynevio.mobile.misc.PreferencesHelper},
   *                          required to create a new instance of AccountManager
   * @return an instance of {@link com.cynevio.mobile.manager.AccountManager} for injections
   */
  @Provides
  @Singleton
  AccountManager provideApplicationContext(PreferencesHelper preferencesHelper) {
    // Because of @Singleton, Dagger builds this once per component, so every injection of
    // AccountManager shares one instance wrapping the graph's PreferencesHelper.
    return new AccountManager(preferencesHelper);
  }
}
