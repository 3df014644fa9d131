/*
 * Fills BuyerInformationActivity.contactsManager from a Dagger Provider. injectMembers rejects a
 * null activity and then takes one instance from the provider. The static injectContactsManager
 * does the same assignment without the null check.
 */
package com.cynevio.mobile.activity;

import com.cynevio.mobile.manager.ContactsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BuyerInformationActivity_MembersInjector implements MembersInjector<BuyerInformationActivity> {
  private final Provider<ContactsManager> contactsManagerProvider;

  public BuyerInformationActivity_MembersInjector(Provider<ContactsManager> contactsManagerProvider) {
    assert contactsManagerProvider != null;
    this.contactsManagerProvider = contactsManagerProvider;
  }

  public static MembersInjector<BuyerInformationActivity> create(Provider<ContactsManager> contactsManagerProvider) {
    return new BuyerInformationActivity_MembersInjector(contactsManagerProvider);
  }

  @Override
  public void injectMembers(BuyerInformationActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks the provider again, so whether activities share one ContactsManager depends
    // on how the provider is bound.
    instance.contactsManager = contactsManagerProvider.get();
  }

  public static void injectContactsManager(BuyerInformationActivity instance, Provider<ContactsManager> contactsManagerProvider) {
    instance.contactsManager = contactsManagerProvider.get();
  }
}
