package com.cynevio.mobile.activity;

import android.app.Activity;
import android.widget.EditText;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;
import com.cynevio.mobile.net.APIHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void loginFromDashboardDownloadsTheInspections() throws Exception {
        InspectionListsActivity dashboard = Robolectric.buildActivity(InspectionListsActivity.class).setup().get();
        LoginActivity login = AppTest.<LoginActivity>startNext(dashboard).get();

        ((EditText) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        waitFor("login", login::isFinishing);

        ShadowActivity shadow = shadowOf(login);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(EMAIL, APIHelper.getInstance().getLastLoginEmail());
        assertNotNull(APIHelper.getInstance().getAuthorizationToken());

        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        waitFor("the download", () -> count("properties", null) == 2 && count("room_types", null) > 0);
    }

    @Test
    public void wrongPasswordKeepsTheLoginScreen() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        waitFor("the answer", () -> login.findViewById(R.id.login_error_text).getVisibility() == android.view.View.VISIBLE);

        assertTrue(!login.isFinishing());
        assertNull(APIHelper.getInstance().getAuthorizationToken());
    }
}
