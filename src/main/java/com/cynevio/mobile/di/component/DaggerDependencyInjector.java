/*
 * Builds the object graph behind the DependencyInjector component and fills the injectable fields
 * of activities, fragments and the service. Control runs Builder.build, then the private
 * constructor, then initialize, which assigns every provider and members injector once, in an
 * order where each line reads only providers already assigned above it. Each inject method then
 * forwards its target to the matching members injector. The AccountManager, SyncFlowsManager and
 * StartAppDataFetcher providers are wrapped in DoubleCheck, so each yields one cached instance per
 * component that is shared by every target using it. The other providers are not cached by this
 * component.
 */
package com.cynevio.mobile.di.component;

import com.cynevio.mobile.CyneVioService;
import com.cynevio.mobile.CyneVioService_MembersInjector;
import com.cynevio.mobile.activity.AddEditProblemActivity;
import com.cynevio.mobile.activity.AddEditProblemActivity_MembersInjector;
import com.cynevio.mobile.activity.BuyerInformationActivity;
import com.cynevio.mobile.activity.BuyerInformationActivity_MembersInjector;
import com.cynevio.mobile.activity.ChangeInspectionTimeActivity;
import com.cynevio.mobile.activity.ChangeInspectionTimeActivity_MembersInjector;
import com.cynevio.mobile.activity.ChangeProblemLocationActivity;
import com.cynevio.mobile.activity.ChangeProblemLocationActivity_MembersInjector;
import com.cynevio.mobile.activity.InspectionListsActivity;
import com.cynevio.mobile.activity.InspectionListsActivity_MembersInjector;
import com.cynevio.mobile.activity.ItemDetailsActivity;
import com.cynevio.mobile.activity.ItemDetailsActivity_MembersInjector;
import com.cynevio.mobile.activity.LoginActivity;
import com.cynevio.mobile.activity.LoginActivity_MembersInjector;
import com.cynevio.mobile.activity.RoomDetailsActivity;
import com.cynevio.mobile.activity.RoomDetailsActivity_MembersInjector;
import com.cynevio.mobile.data.DefaultLimitationsTableHelper;
import com.cynevio.mobile.data.DefaultLimitationsTableHelper_Factory;
import com.cynevio.mobile.data.PropertiesPrototypeRoomsTableHelper_Factory;
import com.cynevio.mobile.data.PropertiesTableHelper;
import com.cynevio.mobile.data.PropertiesTableHelper_Factory;
import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyItemsTableHelper_Factory;
import com.cynevio.mobile.data.PropertyProblemsTableHelper;
import com.cynevio.mobile.data.PropertyProblemsTableHelper_Factory;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper;
import com.cynevio.mobile.data.PropertyRoomItemsTableHelper_Factory;
import com.cynevio.mobile.data.PropertyRoomsTableHelper;
import com.cynevio.mobile.data.PropertyRoomsTableHelper_Factory;
import com.cynevio.mobile.data.ResourceManager_Factory;
import com.cynevio.mobile.data.StartAppDataFetcher;
import com.cynevio.mobile.data.StartAppDataFetcher_Factory;
import com.cynevio.mobile.data.StartAppDataFetcher_MembersInjector;
import com.cynevio.mobile.data.SyncFlowsManager;
import com.cynevio.mobile.data.SyncFlowsManager_Factory;
import com.cynevio.mobile.di.module.AppModule;
import com.cynevio.mobile.di.module.ManagersModule;
import com.cynevio.mobile.di.module.ManagersModule_ProvideApplicationContextFactory;
import com.cynevio.mobile.fragment.AddEditCustomProblemDialogFragment;
import com.cynevio.mobile.fragment.AddEditCustomProblemDialogFragment_MembersInjector;
import com.cynevio.mobile.fragment.InspectionListsFragment;
import com.cynevio.mobile.fragment.InspectionListsFragment_MembersInjector;
import com.cynevio.mobile.fragment.InspectionSummaryFragment;
import com.cynevio.mobile.fragment.InspectionSummaryFragment_MembersInjector;
import com.cynevio.mobile.manager.AccountManager;
import com.cynevio.mobile.manager.ContactsManager_Factory;
import com.cynevio.mobile.manager.ProblemManager;
import com.cynevio.mobile.manager.ProblemManager_Factory;
import com.cynevio.mobile.manager.PropertyManager;
import com.cynevio.mobile.manager.PropertyManager_Factory;
import com.cynevio.mobile.manager.PropertyProblemManager;
import com.cynevio.mobile.manager.PropertyProblemManager_Factory;
import com.cynevio.mobile.manager.PropertyProblemMediaManager;
import com.cynevio.mobile.manager.PropertyProblemMediaManager_Factory;
import com.cynevio.mobile.misc.PreferencesHelper_Factory;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class DaggerDependencyInjector implements DependencyInjector {
  /**
   * Every provider and members injector field below is assigned exactly once, inside initialize,
   * and afterwards is only read.
   */
  private Provider<PropertyProblemManager> propertyProblemManagerProvider;

  private Provider<ProblemManager> problemManagerProvider;

  private Provider<PropertyProblemMediaManager> propertyProblemMediaManagerProvider;

  private MembersInjector<AddEditProblemActivity> addEditProblemActivityMembersInjector;

  private Provider<PropertyItemsTableHelper> propertyItemsTableHelperProvider;

  private Provider<PropertyProblemsTableHelper> propertyProblemsTableHelperProvider;

  private MembersInjector<ChangeProblemLocationActivity>
      changeProblemLocationActivityMembersInjector;

  /**
   * Wrapped in DoubleCheck, so every get returns the same AccountManager for this component's
   * lifetime.
   */
  private Provider<AccountManager> accountManagerProvider;

  private MembersInjector<LoginActivity> loginActivityMembersInjector;

  private Provider<PropertyManager> propertyManagerProvider;

  private MembersInjector<ChangeInspectionTimeActivity> changeInspectionTimeActivityMembersInjector;

  private MembersInjector<StartAppDataFetcher> startAppDataFetcherMembersInjector;

  /**
   * Read by three consumers: the StartAppDataFetcher members injector, the StartAppDataFetcher
   * factory and the CyneVioService members injector.
   */
  private Provider<SyncFlowsManager> syncFlowsManagerProvider;

  /**
   * Cached, so InspectionListsActivity and InspectionListsFragment receive the same
   * StartAppDataFetcher object.
   */
  private Provider<StartAppDataFetcher> startAppDataFetcherProvider;

  private MembersInjector<InspectionListsActivity> inspectionListsActivityMembersInjector;

  private Provider<PropertyRoomItemsTableHelper> propertyRoomItemsTableHelperProvider;

  private Provider<DefaultLimitationsTableHelper> defaultLimitationsTableHelperProvider;

  private Provider<PropertyRoomsTableHelper> propertyRoomsTableHelperProvider;

  private MembersInjector<RoomDetailsActivity> roomDetailsActivityMembersInjector;

  private MembersInjector<ItemDetailsActivity> itemDetailsActivityMembersInjector;

  private MembersInjector<BuyerInformationActivity> buyerInformationActivityMembersInjector;

  private MembersInjector<InspectionListsFragment> inspectionListsFragmentMembersInjector;

  private MembersInjector<AddEditCustomProblemDialogFragment>
      addEditCustomProblemDialogFragmentMembersInjector;

  private MembersInjector<CyneVioService> cyneVioServiceMembersInjector;

  private Provider<PropertiesTableHelper> propertiesTableHelperProvider;

  private MembersInjector<InspectionSummaryFragment> inspectionSummaryFragmentMembersInjector;

  /**
   * Private, so instances come only from Builder.build, which makes sure managersModule is set
   * before initialize reads it; the assert runs only when assertions are enabled.
   */
  private DaggerDependencyInjector(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  /**
   * Needed only to pass a custom ManagersModule; otherwise create is enough.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shortcut for builder().build(), which supplies a default ManagersModule.
   */
  public static DependencyInjector create() {
    return builder().build();
  }

  /**
   * Order matters because fields start null and each argument is read at the moment of the call.
   * For example, moving the syncFlowsManagerProvider assignment below
   * startAppDataFetcherMembersInjector would hand that injector null.
   */
  private void initialize(final Builder builder) {
    // Not wrapped in DoubleCheck, so this component does no caching of PropertyProblemManager,
    // ProblemManager or PropertyProblemMediaManager.
    this.propertyProblemManagerProvider =
        PropertyProblemManager_Factory.create(ResourceManager_Factory.create());
    this.problemManagerProvider = ProblemManager_Factory.create(ResourceManager_Factory.create());
    this.propertyProblemMediaManagerProvider =
        PropertyProblemMediaManager_Factory.create(ResourceManager_Factory.create());
    // Takes the three providers just assigned, so they must stay above this line.
    this.addEditProblemActivityMembersInjector =
        AddEditProblemActivity_MembersInjector.create(
            propertyProblemManagerProvider,
            problemManagerProvider,
            propertyProblemMediaManagerProvider);
    // The noOp members injector injects no fields into the helper the factory builds.
    this.propertyItemsTableHelperProvider =
        PropertyItemsTableHelper_Factory.create(MembersInjectors.<PropertyItemsTableHelper>noOp());
    this.propertyProblemsTableHelperProvider =
        PropertyProblemsTableHelper_Factory.create(
            MembersInjectors.<PropertyProblemsTableHelper>noOp());
    this.changeProblemLocationActivityMembersInjector =
        ChangeProblemLocationActivity_MembersInjector.create(
            propertyItemsTableHelperProvider, propertyProblemsTableHelperProvider);
    // Reads builder.managersModule, which build has already defaulted if it was unset. The
    // module's factory also receives a PreferencesHelper factory, and DoubleCheck caches the
    // result, so all LoginActivity instances share one AccountManager.
    this.accountManagerProvider =
        DoubleCheck.provider(
            ManagersModule_ProvideApplicationContextFactory.create(
                builder.managersModule, PreferencesHelper_Factory.create()));
    this.loginActivityMembersInjector = LoginActivity_MembersInjector.create(accountManagerProvider);
    this.propertyManagerProvider = PropertyManager_Factory.create(ResourceManager_Factory.create());
    this.changeInspectionTimeActivityMembersInjector =
        ChangeInspectionTimeActivity_MembersInjector.create(propertyManagerProvider);
    // A single SyncFlowsManager per component, shared by StartAppDataFetcher and
    // CyneVioService.
    this.syncFlowsManagerProvider = DoubleCheck.provider(SyncFlowsManager_Factory.create());
    // Passed to the fetcher factory below along with the same SyncFlowsManager provider, so both
    // the constructor and the field injection see the shared manager.
    this.startAppDataFetcherMembersInjector =
        StartAppDataFetcher_MembersInjector.create(syncFlowsManagerProvider);
    // DoubleCheck gives one StartAppDataFetcher per component, reused by the inspection-lists
    // activity and fragment injectors.
    this.startAppDataFetcherProvider =
        DoubleCheck.provider(
            StartAppDataFetcher_Factory.create(
                startAppDataFetcherMembersInjector, syncFlowsManagerProvider));
    this.inspectionListsActivityMembersInjector =
        InspectionListsActivity_MembersInjector.create(startAppDataFetcherProvider);
    this.propertyRoomsTableHelperProvider =
        PropertyRoomsTableHelper_Factory.create(MembersInjectors.<PropertyRoomsTableHelper>noOp());
    this.propertyRoomItemsTableHelperProvider =
        PropertyRoomItemsTableHelper_Factory.create(
            MembersInjectors.<PropertyRoomItemsTableHelper>noOp());
    this.defaultLimitationsTableHelperProvider =
        DefaultLimitationsTableHelper_Factory.create(
            MembersInjectors.<DefaultLimitationsTableHelper>noOp());
    // PropertiesPrototypeRoomsTableHelper_Factory is created inline and is kept nowhere else.
    this.roomDetailsActivityMembersInjector =
        RoomDetailsActivity_MembersInjector.create(
            propertyItemsTableHelperProvider,
            PropertiesPrototypeRoomsTableHelper_Factory.create(),
            propertyRoomItemsTableHelperProvider,
            defaultLimitationsTableHelperProvider);
    // Shares the items, room-items and default-limitations helper providers with
    // RoomDetailsActivity. None of them is wrapped in DoubleCheck here.
    this.itemDetailsActivityMembersInjector =
        ItemDetailsActivity_MembersInjector.create(
            propertyItemsTableHelperProvider,
            propertyRoomsTableHelperProvider,
            propertyRoomItemsTableHelperProvider,
            defaultLimitationsTableHelperProvider);
    // ContactsManager_Factory.create() is called here and again for InspectionSummaryFragment, and
    // neither result is stored in a field.
    this.buyerInformationActivityMembersInjector =
        BuyerInformationActivity_MembersInjector.create(ContactsManager_Factory.create());
    this.inspectionListsFragmentMembersInjector =
        InspectionListsFragment_MembersInjector.create(startAppDataFetcherProvider);
    // PreferencesHelper_Factory.create() is likewise called inline, separate from the call used
    // for AccountManager above.
    this.addEditCustomProblemDialogFragmentMembersInjector =
        AddEditCustomProblemDialogFragment_MembersInjector.create(PreferencesHelper_Factory.create());
    this.cyneVioServiceMembersInjector =
        CyneVioService_MembersInjector.create(syncFlowsManagerProvider);
    this.propertiesTableHelperProvider =
        PropertiesTableHelper_Factory.create(MembersInjectors.<PropertiesTableHelper>noOp());
    this.inspectionSummaryFragmentMembersInjector =
        InspectionSummaryFragment_MembersInjector.create(
            ContactsManager_Factory.create(), propertiesTableHelperProvider);
  }

  /**
   * Each inject method passes the target to its members injector, which sets that target's
   * injected fields. A target must be injected before it reads those fields.
   */
  @Override
  public void inject(AddEditProblemActivity addEditProblemActivity) {
    addEditProblemActivityMembersInjector.injectMembers(addEditProblemActivity);
  }

  @Override
  public void inject(ChangeProblemLocationActivity changeProblemLocationActivity) {
    changeProblemLocationActivityMembersInjector.injectMembers(changeProblemLocationActivity);
  }

  @Override
  public void inject(LoginActivity loginActivity) {
    loginActivityMembersInjector.injectMembers(loginActivity);
  }

  @Override
  public void inject(ChangeInspectionTimeActivity changeInspectionTimeActivity) {
    changeInspectionTimeActivityMembersInjector.injectMembers(changeInspectionTimeActivity);
  }

  @Override
  public void inject(InspectionListsActivity inspectionListsActivity) {
    inspectionListsActivityMembersInjector.injectMembers(inspectionListsActivity);
  }

  @Override
  public void inject(RoomDetailsActivity roomDetailsActivity) {
    roomDetailsActivityMembersInjector.injectMembers(roomDetailsActivity);
  }

  @Override
  public void inject(ItemDetailsActivity itemDetailsActivity) {
    itemDetailsActivityMembersInjector.injectMembers(itemDetailsActivity);
  }

  @Override
  public void inject(BuyerInformationActivity buyerInformationActivity) {
    buyerInformationActivityMembersInjector.injectMembers(buyerInformationActivity);
  }

  @Override
  public void inject(InspectionListsFragment inspectionListsFragment) {
    inspectionListsFragmentMembersInjector.injectMembers(inspectionListsFragment);
  }

  @Override
  public void inject(
      AddEditCustomProblemDialogFragment addEditCustomProblemDialogFragmentInstance) {
    addEditCustomProblemDialogFragmentMembersInjector.injectMembers(
        addEditCustomProblemDialogFragmentInstance);
  }

  /**
   * The service receives the same cached SyncFlowsManager that StartAppDataFetcher uses.
   */
  @Override
  public void inject(CyneVioService cyneVioService) {
    cyneVioServiceMembersInjector.injectMembers(cyneVioService);
  }

  /**
   * Both of this fragment's dependencies come from providers this component does not cache.
   */
  @Override
  public void inject(InspectionSummaryFragment inspectionSummaryFragment) {
    inspectionSummaryFragmentMembersInjector.injectMembers(inspectionSummaryFragment);
  }

  /**
   * Collects modules before build. Only ManagersModule is stored, and a missing one is replaced by
   * a default instance.
   */
  public static final class Builder {
    private ManagersModule managersModule;

    private Builder() {}

    /**
     * Build can be called more than once and reuses the same module object each time. Each call
     * yields a separate component with its own DoubleCheck singletons, so two components do not
     * share a SyncFlowsManager.
     */
    public DependencyInjector build() {
      if (managersModule == null) {
        this.managersModule = new ManagersModule();
      }
      return new DaggerDependencyInjector(this);
    }

    /**
     * Throws on null and otherwise discards appModule. initialize reads nothing from AppModule, so
     * passing one has no effect beyond the null check.
     */
    @Deprecated
    public Builder appModule(AppModule appModule) {
      Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException on null, and a later call replaces an
     * earlier module.
     */
    public Builder managersModule(ManagersModule managersModule) {
      this.managersModule = Preconditions.checkNotNull(managersModule);
      return this;
    }
  }
}
