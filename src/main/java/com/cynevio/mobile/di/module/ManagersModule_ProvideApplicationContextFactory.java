package com.cynevio.mobile.di.module;

import com.cynevio.mobile.manager.AccountManager;
import com.cynevio.mobile.misc.PreferencesHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Calls ManagersModule.provideApplicationContext with a PreferencesHelper from its provider. Each
 * get() builds a new AccountManager; the component wraps this factory to keep a single one.
 */
public final class ManagersModule_ProvideApplicationContextFactory implements Factory<AccountManager> {
  private final ManagersModule module;

  private final Provider<PreferencesHelper> preferencesHelperProvider;

  public ManagersModule_ProvideApplicationContextFactory(
      ManagersModule module, Provider<PreferencesHelper> preferencesHelperProvider) {
    assert module != null;
    this.module = module;
    assert preferencesHelperProvider != null;
    this.preferencesHelperProvider = preferencesHelperProvider;
  }

  @Override
  public AccountManager get() {
    return Preconditions.checkNotNull(
        module.provideApplicationContext(preferencesHelperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AccountManager> create(
      ManagersModule module, Provider<PreferencesHelper> preferencesHelperProvider) {
    return new ManagersModule_ProvideApplicationContextFactory(module, preferencesHelperProvider);
  }
}
