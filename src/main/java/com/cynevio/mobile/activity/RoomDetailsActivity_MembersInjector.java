/*
 * Dagger members injector for RoomDetailsActivity. It holds one Provider per table helper, all
 * supplied through create or the constructor. injectMembers then pulls one instance from each
 * provider and writes it straight into the activity's matching field.
 */
package com.cynevio.mobile.activity;

import com.cynevio.mobile.data.DefaultLimitationsTableHelper;
import com.cynevio.mobile.data.PropertiesPrototypeRoomsTableHelper;
import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the four table-helper fields of a RoomDetailsActivity from their providers. The fields
 * are assigned directly, so they must stay non-private and keep these names.
 */
public final class RoomDetailsActivity_MembersInjector implements MembersInjector<RoomDetailsActivity> {
  /**
   * One provider per injected field; each is read on every injectMembers call.
   */
  private final Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider;

  private final Provider<PropertiesPrototypeRoomsTableHelper> propertiesPrototypeRoomsTableHelperProvider;

  private final Provider<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperProvider;

  private final Provider<DefaultLimitationsTableHelper> defaultLimitationsTableHelperProvider;

  public RoomDetailsActivity_MembersInjector(
      Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider,
      Provider<PropertiesPrototypeRoomsTableHelper> propertiesPrototypeRoomsTableHelperProvider,
      Provider<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperProvider,
      Provider<DefaultLimitationsTableHelper> defaultLimitationsTableHelperProvider) {
    // These checks run only when Java assertions are enabled. Otherwise a null provider is stored
    // and only fails later, when injectMembers calls get on it.
    assert propertyItemsTableHelperProvider != null;
    this.propertyItemsTableHelperProvider = propertyItemsTableHelperProvider;
    assert propertiesPrototypeRoomsTableHelperProvider != null;
    this.propertiesPrototypeRoomsTableHelperProvider = propertiesPrototypeRoomsTableHelperProvider;
    assert propertyRoomItemsTableHelperProvider != null;
    this.propertyRoomItemsTableHelperProvider = propertyRoomItemsTableHelperProvider;
    assert defaultLimitationsTableHelperProvider != null;
    this.defaultLimitationsTableHelperProvider = defaultLimitationsTableHelperProvider;
  }

  /**
   * Static factory that does exactly what the constructor does.
   */
  public static MembersInjector<RoomDetailsActivity> create(
      Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider,
      Provider<PropertiesPrototypeRoomsTableHelper> propertiesPrototypeRoomsTableHelperProvider,
      Provider<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperProvider,
      Provider<DefaultLimitationsTableHelper> defaultLimitationsTableHelperProvider) {
    return new RoomDetailsActivity_MembersInjector(
        propertyItemsTableHelperProvider,
        propertiesPrototypeRoomsTableHelperProvider,
        propertyRoomItemsTableHelperProvider,
        defaultLimitationsTableHelperProvider);
  }

  @Override
  public void injectMembers(RoomDetailsActivity instance) {
    // A null activity is rejected before any provider is asked for an instance.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called once per field on each injection, in this order. Whether two injections share
    // an instance is up to each provider.
    instance.propertyItemsTableHelper = propertyItemsTableHelperProvider.get();
    instance.propertiesPrototypeRoomsTableHelper = propertiesPrototypeRoomsTableHelperProvider.get();
    instance.propertyRoomItemsTableHelper = propertyRoomItemsTableHelperProvider.get();
    instance.defaultLimitationsTableHelper = defaultLimitationsTableHelperProvider.get();
  }
}
