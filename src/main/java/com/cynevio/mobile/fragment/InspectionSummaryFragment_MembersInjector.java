/*
 * Sets an InspectionSummaryFragment's two dependency fields from Dagger providers. The constructor
 * or create stores one provider per field. injectMembers then calls get() on each provider and
 * assigns the results to the fragment's contactsManager and propertiesTableHelper fields. The two
 * static helpers set a single field from a provider the caller passes in.
 */
package com.cynevio.mobile.fragment;

import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.manager.ContactsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InspectionSummaryFragment_MembersInjector implements MembersInjector<InspectionSummaryFragment> {
  private final Provider<ContactsManager> contactsManagerProvider;

  private final Provider<PropertiesTableHelper> propertiesTableHelperProvider;

  public InspectionSummaryFragment_MembersInjector(
      Provider<ContactsManager> contactsManagerProvider,
      Provider<PropertiesTableHelper> propertiesTableHelperProvider) {
    // These asserts run only when the JVM has assertions enabled. With them off, a null provider
    // is stored and fails only later, when get() is called.
    assert contactsManagerProvider != null;
    this.contactsManagerProvider = contactsManagerProvider;
    assert propertiesTableHelperProvider != null;
    this.propertiesTableHelperProvider = propertiesTableHelperProvider;
  }

  public static MembersInjector<InspectionSummaryFragment> create(
      Provider<ContactsManager> contactsManagerProvider,
      Provider<PropertiesTableHelper> propertiesTableHelperProvider) {
    return new InspectionSummaryFragment_MembersInjector(
        contactsManagerProvider, propertiesTableHelperProvider);
  }

  @Override
  public void injectMembers(InspectionSummaryFragment instance) {
    // The null check comes before any provider is used, so a null target triggers no get() call.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are filled in this order. If the first get() throws, propertiesTableHelper is left
    // unset.
    instance.contactsManager = contactsManagerProvider.get();
    instance.propertiesTableHelper = propertiesTableHelperProvider.get();
  }

  /**
   * Sets only contactsManager. There is no null check here, so a null instance fails on the field
   * write itself.
   */
  public static void injectContactsManager(
      InspectionSummaryFragment instance, Provider<ContactsManager> contactsManagerProvider) {
      instance.contactsManager = contactsManagerProvider.get();
  }

  public static void injectPropertiesTableHelper(
      InspectionSummaryFragment instance, Provider<PropertiesTableHelper> propertiesTableHelperProvider) {
      instance.propertiesTableHelper = propertiesTableHelperProvider.get();
  }
}
