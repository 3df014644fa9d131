/*
 * Covers sign-in through LoginActivity: the online login from the dashboard and the download it
 * starts, wrong and empty credentials, offline logout followed by offline login, and the login
 * asked for when the server rejects the stored token. Tests type into the fields and press the
 * login button. They then check the result the screen sets, APIHelper's token, the saved account,
 * the server's request counts and the database. The dashboard is handed the login's result through
 * receiveResult before the tests check what it does next.
 */
package com.cynevio.mobile.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.InspectionSyncTableHelper;
import com.cynevio.mobile.manager.AccountManager;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.net.APIHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void loginFromDashboardDownloadsTheInspections() throws Exception {
        // With no account yet, the dashboard starts the login screen straight away.
        InspectionListsActivity dashboard = Robolectric.buildActivity(InspectionListsActivity.class).setup().get();
        LoginActivity login = AppTest.<LoginActivity>startNext(dashboard).get();

        ((EditText) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        // Online sign-in is asynchronous, so the test waits until the screen finishes.
        waitFor("login", login::isFinishing);

        ShadowActivity shadow = shadowOf(login);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(EMAIL, APIHelper.getInstance().getLastLoginEmail());
        assertNotNull(APIHelper.getInstance().getAuthorizationToken());
        // The typed credentials can be restored from preferences.
        AccountManager.Account saved = new AccountManager(new PreferencesHelper()).restoreAccountCredentials();
        assertEquals(EMAIL + ":" + PASSWORD, saved.getEmail() + ":" + saved.getPassword());
        // The raw preference value must differ from the typed password, so it isn't stored as
        // typed.
        assertNotEquals(PASSWORD, context.getSharedPreferences("hhz_preferences", 0).getString("key_user_password", null));

        // Handing the result back makes the dashboard download: two properties and some room
        // types.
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
        // The error text appears only after the server's answer.
        waitFor("the answer", () -> login.findViewById(R.id.login_error_text).getVisibility() == android.view.View.VISIBLE);

        assertTrue(!login.isFinishing());
        // A rejected login leaves no token.
        assertNull(APIHelper.getInstance().getAuthorizationToken());
        assertEquals(login.getString(R.string.login_error_invalid_credentials), errorText(login));
    }

    @Test
    public void emptyFieldsGetTheirErrorAndNothingIsSent() throws Exception {
        InspectionListsActivity dashboard = Robolectric.buildActivity(InspectionListsActivity.class).setup().get();
        LoginActivity login = AppTest.<LoginActivity>startNext(dashboard).get();
        EditText email = login.findViewById(R.id.login_email);
        EditText password = login.findViewById(R.id.login_password);
        String required = login.getString(R.string.login_error_field_required);

        // With both fields empty, each gets the required-field error.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(required, email.getError());
        assertEquals(required, password.getError());

        // Filling the email clears only its own error on the next press.
        email.setText(EMAIL);
        login.findViewById(R.id.login_button).performClick();
        assertNull(email.getError());
        assertEquals(required, password.getError());

        // Gives any request time to go out, then proves that none was sent.
        settle(200);
        assertFalse(login.isFinishing());
        assertEquals(0, server.requestCount("GET", "/api/user-details"));
    }

    @Test
    public void offlineLogoutClearsTheTokenAndOnlyTheSavedCredentialsBringTheDataBack() throws Exception {
        InspectionListsActivity dashboard = startDashboardWithData().get();
        // Lets pending requests finish before the network is cut.
        waitForQuietServer();
        DashboardTest.offline();
        // An unsent change is queued, so logout first asks about unsent changes.
        new InspectionSyncTableHelper().insert("UPDATE", "prop-1001", "properties", "prop-1001");
        // Remembered, to show that the rooms come back complete.
        long rooms = count("property_rooms", null);
        shadowOf(dashboard).clickMenuItem(R.id.action_logout);
        DashboardTest.confirmUnsentChanges(dashboard).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", () -> shadowOf(dashboard).peekNextStartedActivityForResult() != null);
        // Logout clears the token and empties the properties table.
        assertNull(APIHelper.getInstance().getAuthorizationToken());
        assertEquals(0, count("properties", null));

        Intent intent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        // Offline, a wrong password is refused at once with the offline message, with nothing to
        // wait for.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.login_error_offline), errorText(login));

        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        // The saved password signs in offline at once, and the result is flagged as an offline
        // login.
        login.findViewById(R.id.login_button).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra(LoginActivity.EXTRA_OFFLINE_LOGIN, false));
        // After the result, the dashboard has both properties and all the rooms again, and the
        // queued sync row is still there.
        shadowOf(dashboard).receiveResult(intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertFalse(dashboard.isFinishing());
        assertEquals(2, count("properties", null));
        assertEquals(rooms, count("property_rooms", null));
        assertEquals(1, count("inspection_sync", null));
        waitFor("the inspections listed", () -> ((ListView) dashboard.findViewById(R.id.open_inspections_list_view))
                .getAdapter().getCount() == 1);
    }

    @Test
    public void serverRejectingTheTokenAsksForLoginWithTheEmailLocked() throws Exception {
        InspectionListsActivity dashboard = startDashboardWithData().get();
        waitForQuietServer();
        String token = APIHelper.getInstance().getAuthorizationToken();
        // The token is replaced by a Basic pair with a stale password, so the server rejects the
        // refresh.
        APIHelper.getInstance().setAuthorizationToken(Base64.encodeToString(
                (EMAIL + ":an-old-password").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

        shadowOf(dashboard).clickMenuItem(R.id.action_refresh_inspection_data);
        // A one-slot array because the lambda can't assign a local variable.
        Intent[] locked = {null};
        waitFor("login with the email locked", () -> {
            // Each poll drains every started activity, since getNextStartedActivity consumes them,
            // and keeps any login intent with the email locked.
            for (Intent i; (i = shadowOf(dashboard).getNextStartedActivity()) != null; ) {
                if (i.getBooleanExtra(LoginActivity.EXTRA_DISABLE_CHANGING_EMAIL, false)) {
                    locked[0] = i;
                }
            }
            return locked[0] != null;
        });
        // The rejection clears the token, yet the room types already match the server's.
        assertNull(APIHelper.getInstance().getAuthorizationToken());
        assertEquals(server.resources("room-types").size(), count("room_types", null));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, locked[0]).setup().get();
        EditText email = login.findViewById(R.id.login_email);
        // The locked screen is prefilled with the email and won't let it change.
        assertEquals(EMAIL, email.getText().toString());
        assertFalse(email.isEnabled());
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        waitFor("login", login::isFinishing);
        // Signing in again with the right password restores the same token as before.
        assertEquals(token, APIHelper.getInstance().getAuthorizationToken());
    }

    private static String errorText(LoginActivity login) {
        TextView error = login.findViewById(R.id.login_error_text);
        // Null while the error view is hidden, so callers can tell no error from an empty one.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }
}
