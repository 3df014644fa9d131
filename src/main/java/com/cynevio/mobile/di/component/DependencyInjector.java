/*
 * Dagger component interface that lists every type that can receive field injection from the
 * AppModule and ManagersModule bindings. Each inject overload fills the injected fields of one
 * target type. @Singleton scopes the component, so singleton-scoped bindings are cached once per
 * component instance rather than once per target.
 */
package com.cynevio.mobile.di.component;

import com.cynevio.mobile.CyneVioService;
import com.cynevio.mobile.activity.AddEditProblemActivity;
import com.cynevio.mobile.activity.BuyerInformationActivity;
import com.cynevio.mobile.activity.ChangeInspectionTimeActivity;
import com.cynevio.mobile.activity.ChangeProblemLocationActivity;
import com.cynevio.mobile.activity.InspectionListsActivity;
import com.cynevio.mobile.activity.ItemDetailsActivity;
import com.cynevio.mobile.activity.LoginActivity;
import com.cynevio.mobile.activity.RoomDetailsActivity;
import com.cynevio.mobile.di.module.AppModule;
import com.cynevio.mobile.di.module.ManagersModule;
import com.cynevio.mobile.fragment.AddEditCustomProblemDialogFragment;
import com.cynevio.mobile.fragment.InspectionListsFragment;
import com.cynevio.mobile.fragment.InspectionSummaryFragment;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = { AppModule.class, ManagersModule.class })
public interface DependencyInjector {

    // Java picks the overload by the argument's static type, so a subclass passed as one of these
    // types gets only the members that type declares or inherits.
    void inject(CyneVioService cyneVioService);

    void inject(LoginActivity loginActivity);

    void inject(InspectionListsActivity inspectionListsActivity);

    void inject(InspectionListsFragment inspectionListsFragment);

    void inject(RoomDetailsActivity roomDetailsActivity);

    void inject(ItemDetailsActivity itemDetailsActivity);

    void inject(AddEditProblemActivity addEditProblemActivity);

    void inject(AddEditCustomProblemDialogFragment addEditCustomProblemDialogFragmentInstance);

    void inject(ChangeProblemLocationActivity changeProblemLocationActivity);

    void inject(InspectionSummaryFragment inspectionSummaryFragment);

    void inject(BuyerInformationActivity buyerInformationActivity);

    void inject(ChangeInspectionTimeActivity changeInspectionTimeActivity);

}
