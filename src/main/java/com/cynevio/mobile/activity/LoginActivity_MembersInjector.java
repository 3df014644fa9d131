/*
 * Fills the accountManager field of a LoginActivity from a Dagger provider captured when the
 * injector is created. injectMembers rejects a null target before calling the provider, while the
 * static injectAccountManager sets the field from a provider the caller passes in and does no null
 * check.
 */
package com.cynevio.mobile.activity;

import com.cynevio.mobile.manager.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<AccountManager> accountManagerProvider;

  public LoginActivity_MembersInjector(Provider<AccountManager> accountManagerProvider) {
    assert accountManagerProvider != null;
    this.accountManagerProvider = accountManagerProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<AccountManager> accountManagerProvider) {
    return new LoginActivity_MembersInjector(accountManagerProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A value is requested from the provider on every injection.
    instance.accountManager = accountManagerProvider.get();
  }

  public static void injectAccountManager(LoginActivity instance,
      Provider<AccountManager> accountManagerProvider) {
    instance.accountManager = accountManagerProvider.get();
  }
}
