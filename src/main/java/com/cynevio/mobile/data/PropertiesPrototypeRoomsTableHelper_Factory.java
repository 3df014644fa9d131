/*
 * Enum-singleton injection factory whose get builds a fresh helper with the no-argument
 * constructor on every call, and create returns that shared instance.
 */
package com.cynevio.mobile.data;

import dagger.internal.Factory;

public enum PropertiesPrototypeRoomsTableHelper_Factory implements Factory<PropertiesPrototypeRoomsTableHelper> {
  INSTANCE;

  @Override public PropertiesPrototypeRoomsTableHelper get() {  
    return new PropertiesPrototypeRoomsTableHelper();
  }

  public static Factory<PropertiesPrototypeRoomsTableHelper> create() {
    return INSTANCE;
  }
}
