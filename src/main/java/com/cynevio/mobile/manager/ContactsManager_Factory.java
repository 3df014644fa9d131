/*
 * Dagger factory for a class with no dependencies, so one enum constant serves every caller and
 * builds a new ContactsManager on each get.
 */
package com.cynevio.mobile.manager;

import dagger.internal.Factory;

public enum ContactsManager_Factory implements Factory<ContactsManager> {
  INSTANCE;

  @Override
  public ContactsManager get() {
    return new ContactsManager();
  }

  public static Factory<ContactsManager> create() {
    return INSTANCE;
  }
}
