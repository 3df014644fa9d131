package com.cynevio.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.manager.AccountManager;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import javax.inject.Inject;

/**
 * Asks for the email and password. Online, the credentials become the HTTP Basic token, which is
 * verified with an authenticated GET of the user details. Offline, they are compared with the
 * credentials saved at the last online login.
 * <p/>
 * RESULT_OK always carries a data intent with the boolean extras {@link #EXTRA_OFFLINE_LOGIN} and
 * {@link #EXTRA_LAST_LOGIN_EMAIL_CHANGED}. Back gives RESULT_CANCELED.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LogUtils.makeLogTag(LoginActivity.class);

    /**
     * Boolean extra. When true the email field is prefilled with the last login email and locked.
     */
    public static final String EXTRA_DISABLE_CHANGING_EMAIL = "extra_disable_changing_email";
    public static final String EXTRA_OFFLINE_LOGIN = "extra_offline_login";
    public static final String EXTRA_LAST_LOGIN_EMAIL_CHANGED = "extra_last_login_email_changed";

    @Inject
    AccountManager accountManager;

    private EditText mEmailField;
    private EditText mPasswordField;
    private Button mLoginButton;
    private ProgressBar mProgressBar;
    private TextView mErrorTextView;

    /**
     * True while the online verification runs, so a second tap does not start another one.
     */
    private boolean mIsLoginInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ((CyneVioApplication) getApplication()).getDependencyInjector().inject(this);

        mEmailField = (EditText) findViewById(R.id.login_email);
        mPasswordField = (EditText) findViewById(R.id.login_password);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mProgressBar = (ProgressBar) findViewById(R.id.login_progress);
        mErrorTextView = (TextView) findViewById(R.id.login_error_text);

        if (getIntent().getBooleanExtra(EXTRA_DISABLE_CHANGING_EMAIL, false)) {
            lockEmailField();
        }

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The caller finishes on RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Prefills the email of the last login and locks the field. With no known email the field
     * stays editable, since the user could not log in otherwise.
     */
    private void lockEmailField() {
        String email = APIHelper.getInstance().getLastLoginEmail();
        if (TextUtils.isEmpty(email)) {
            email = accountManager.restoreAccountCredentials().getEmail();
        }

        if (!TextUtils.isEmpty(email)) {
            mEmailField.setText(email);
            mEmailField.setEnabled(false);
            mPasswordField.requestFocus();
        }
    }

    private void attemptLogin() {
        if (mIsLoginInProgress) {
            return;
        }

        mEmailField.setError(null);
        mPasswordField.setError(null);
        showError(null);

        final String email = mEmailField.getText().toString().trim();
        final String password = mPasswordField.getText().toString();

        // The password is checked first, so the focus ends on the first empty field.
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            mPasswordField.setError(getString(R.string.login_error_field_required));
            focusView = mPasswordField;
        }
        if (TextUtils.isEmpty(email)) {
            mEmailField.setError(getString(R.string.login_error_field_required));
            focusView = mEmailField;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        if (Utility.gotConnectivity()) {
            loginOnline(email, password);
        } else {
            loginOffline(email, password);
        }
    }

    /**
     * Sets the token built from the credentials and verifies it on a background thread with an
     * authenticated GET of the user details.
     */
    private void loginOnline(final String email, final String password) {
        Log.d(TAG, "loginOnline(), email: " + email);

        final String token = buildAuthorizationToken(email, password);
        if (token == null) {
            showError(getString(R.string.login_error_failed));
            return;
        }

        final APIHelper apiHelper = APIHelper.getInstance();
        apiHelper.setAuthorizationToken(token);

        setLoginInProgress(true);
        AsyncWorkManager.withResults()
                .setAsyncWork(() -> apiHelper.doGet(APIHelper.RESOURCE_USER_DETAILS))
                .setAsyncResult(result -> onLoginResponse((APIResponse) result, email, password))
                .build();
    }

    private void onLoginResponse(APIResponse response, String email, String password) {
        setLoginInProgress(false);

        // A verified token is kept only on success. Any other answer means the token is not
        // known to work, so it is cleared.
        if (response != null && response.success()) {
            Log.d(TAG, "Login verified for " + email);
            APIHelper apiHelper = APIHelper.getInstance();
            boolean lastLoginEmailChanged = isLastLoginEmailChanged(email);
            apiHelper.setLastLoginEmail(email);
            accountManager.saveAccountCredentials(email, password);

            finishWithLogin(false, lastLoginEmailChanged);
            return;
        }

        APIHelper.getInstance().setAuthorizationToken(null);

        if (isFinishing()) {
            return;
        }

        String message = null;
        if (response == null) {
            Log.w(TAG, "Login failed, no response");
        } else {
            Log.w(TAG, "Login failed, response code: " + response.getResponseCode());
            if (response.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                message = getString(R.string.login_error_invalid_credentials);
            } else if (response.isRequestTimedOut()) {
                message = getString(R.string.login_error_server_unreachable);
            }
        }
        showError(message != null ? message : getString(R.string.login_error_failed));
    }

    /**
     * Accepts the credentials saved at the last online login on this device.
     */
    private void loginOffline(String email, String password) {
        Log.d(TAG, "loginOffline(), email: " + email);

        AccountManager.Account account = accountManager.restoreAccountCredentials();
        if (email.equalsIgnoreCase(account.getEmail()) && password.equals(account.getPassword())) {
            // The database copied at logout is put back before the dashboard reloads its lists.
            CyneVioApplication.getOpenHelper().close();
            CyneVioApplication.getOpenHelper().replaceDatabase();
            CyneVioApplication.reInitDatabaseOpenHelper();
            finishWithLogin(true, isLastLoginEmailChanged(email));
        } else {
            showError(getString(R.string.login_error_offline));
        }
    }

    private boolean isLastLoginEmailChanged(String email) {
        String lastLoginEmail = APIHelper.getInstance().getLastLoginEmail();
        return lastLoginEmail == null || !lastLoginEmail.equalsIgnoreCase(email);
    }

    private void finishWithLogin(boolean offlineLogin, boolean lastLoginEmailChanged) {
        Intent data = new Intent();
        data.putExtra(EXTRA_OFFLINE_LOGIN, offlineLogin);
        data.putExtra(EXTRA_LAST_LOGIN_EMAIL_CHANGED, lastLoginEmailChanged);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The token is the base64 of "email:password", sent by APIHelper as HTTP Basic authorization.
     * NO_WRAP keeps long credentials on one line.
     */
    private static String buildAuthorizationToken(String email, String password) {
        try {
            return Base64.encodeToString((email + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e);
            return null;
        }
    }

    private void setLoginInProgress(boolean inProgress) {
        mIsLoginInProgress = inProgress;
        mProgressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        mLoginButton.setEnabled(!inProgress);
    }

    /**
     * Shows the message under the fields until the next attempt. Null hides it.
     */
    private void showError(String message) {
        if (TextUtils.isEmpty(message)) {
            mErrorTextView.setText(null);
            mErrorTextView.setVisibility(View.GONE);
        } else {
            mErrorTextView.setText(message);
            mErrorTextView.setVisibility(View.VISIBLE);
        }
    }
}
