/*
 * Fills the four table-helper fields of an ItemDetailsActivity from Dagger providers. The
 * providers are captured once, through create or the constructor, and every injectMembers call
 * asks each of them for a value with get(), so whether the activity receives a shared or a new
 * helper depends on how that provider is bound. The static inject methods set a single field from
 * a provider the caller passes in, ignoring the stored ones.
 */
package com.cynevio.mobile.activity;

import com.cynevio.mobile.data.DefaultLimitationsTableHelper;
import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomsTableHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ItemDetailsActivity_MembersInjector implements MembersInjector<ItemDetailsActivity> {
  private final Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider;

  private final Provider<PropertyRoomsTableHelper> propertyRoomsTableHelperProvider;

  private final Provider<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperProvider;

  private final Provider<DefaultLimitationsTableHelper> defaultLimitationsTableHelperProvider;

  public ItemDetailsActivity_MembersInjector(
      Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider,
      Provider<PropertyRoomsTableHelper> propertyRoomsTableHelperProvider,
      Provider<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperProvider,
      Provider<DefaultLimitationsTableHelper> defaultLimitationsTableHelperProvider) {
    // Java assertions only run when the runtime enables them, so a null provider can be stored
    // here unnoticed and then fail later at its get() call.
    assert propertyItemsTableHelperProvider != null;
    this.propertyItemsTableHelperProvider = propertyItemsTableHelperProvider;
    assert propertyRoomsTableHelperProvider != null;
    this.propertyRoomsTableHelperProvider = propertyRoomsTableHelperProvider;
    assert propertyRoomItemsTableHelperProvider != null;
    this.propertyRoomItemsTableHelperProvider = propertyRoomItemsTableHelperProvider;
    assert defaultLimitationsTableHelperProvider != null;
    this.defaultLimitationsTableHelperProvider = defaultLimitationsTableHelperProvider;
  }

  public static MembersInjector<ItemDetailsActivity> create(
      Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider,
      Provider<PropertyRoomsTableHelper> propertyRoomsTableHelperProvider,
      Provider<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperProvider,
      Provider<DefaultLimitationsTableHelper> defaultLimitationsTableHelperProvider) {
    return new ItemDetailsActivity_MembersInjector(
        propertyItemsTableHelperProvider,
        propertyRoomsTableHelperProvider,
        propertyRoomItemsTableHelperProvider,
        defaultLimitationsTableHelperProvider);
  }

  @Override
  public void injectMembers(ItemDetailsActivity instance) {
    // An assignment to a field of a null reference still evaluates the right-hand side before
    // throwing, so without this check the first provider's get() would run for a target that can
    // never receive the value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The fields are set in declaration order, and get() is called again on every injection rather
    // than once per injector.
    instance.propertyItemsTableHelper = propertyItemsTableHelperProvider.get();
    instance.propertyRoomsTableHelper = propertyRoomsTableHelperProvider.get();
    instance.propertyRoomItemsTableHelper = propertyRoomItemsTableHelperProvider.get();
    instance.defaultLimitationsTableHelper = defaultLimitationsTableHelperProvider.get();
  }

  /**
   * There is no null check on instance here, so a null target throws NullPointerException only
   * after the provider's get() has already run; the same holds for the three methods below.
   */
  public static void injectPropertyItemsTableHelper(ItemDetailsActivity instance,
      Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider) {
    instance.propertyItemsTableHelper = propertyItemsTableHelperProvider.get();
  }

  public static void injectPropertyRoomsTableHelper(ItemDetailsActivity instance,
      Provider<PropertyRoomsTableHelper> propertyRoomsTableHelperProvider) {
    instance.propertyRoomsTableHelper = propertyRoomsTableHelperProvider.get();
  }

  public static void injectPropertyRoomItemsTableHelper(ItemDetailsActivity instance,
      Provider<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperProvider) {
    instance.propertyRoomItemsTableHelper = propertyRoomItemsTableHelperProvider.get();
  }

  public static void injectDefaultLimitationsTableHelper(ItemDetailsActivity instance,
      Provider<DefaultLimitationsTableHelper> defaultLimitationsTableHelperProvider) {
    instance.defaultLimitationsTableHelper = defaultLimitationsTableHelperProvider.get();
  }
}
