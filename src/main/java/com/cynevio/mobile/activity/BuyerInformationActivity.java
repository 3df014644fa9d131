/*
 * Shows a server-hosted buyer-information page for one property in a WebView and closes once the
 * page's OK or Cancel action is resolved. onCreate reads the property id and a pass-through flag
 * from the launching Intent. It then registers a JavaScript bridge and loads the page with an
 * Authorization header. The bridge's OK handler asks the injected ContactsManager, as async work,
 * whether a buyer exists. A positive answer finishes and echoes the flag back to the caller, and a
 * negative one shows an alert and leaves the page open.
 */
package com.cynevio.mobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.manager.ContactsManager;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class BuyerInformationActivity extends AppCompatActivity {
    private final static String TAG = LogUtils.makeLogTag(BuyerInformationActivity.class);
    public final static String EXTRA_PROPERTY_ID = "extra_property_id";
    /**
     * Also used as a result extra: closeBuyerInformationActivity puts the received value back
     * under this same key, so the caller gets back what it passed in.
     */
    public final static String EXTRA_POST_INSPECTION_AFTER_SAVE = "extra_post_inspection_after_save";

    @Inject
    ContactsManager contactsManager;

    private String mPropertyId;
    private boolean mPostInspectionAfterSave;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((CyneVioApplication) getApplication()).getDependencyInjector().inject(this);

        // Injection on the line above runs before the page is loaded, so contactsManager is
        // already set when the page can first call okButtonClicked.
        setContentView(R.layout.activity_buyer_information);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        mPropertyId = getIntent().getStringExtra(EXTRA_PROPERTY_ID);
        // Defaults to false when the caller does not supply the extra.
        mPostInspectionAfterSave = getIntent().getBooleanExtra(EXTRA_POST_INSPECTION_AFTER_SAVE, false);
        Log.d(TAG, "BuyerInformationActivity.onCreate(), propertyId: " + mPropertyId + ", postInspectionAfterSave: " + mPostInspectionAfterSave);

        final WebView webView = (WebView) findViewById(R.id.webView);
        assert webView != null;
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page calls these methods as HHZApp.okButtonClicked() and
        // HHZApp.cancelButtonClicked(); WebView invokes bridge methods on a background thread, not
        // the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void okButtonClicked() {
                AsyncWorkManager.<Boolean>withResults()
                        .setAsyncWork(() -> contactsManager.checkBuyer(mPropertyId))
                        .setAsyncResult(isBuyerExist -> {
                            // A null result matches neither branch, so the page stays open with no
                            // dialog or message.
                            if (isBuyerExist != null) {
                                if (isBuyerExist) {
                                    closeBuyerInformationActivity();
                                } else {
                                    showAddBuyerDialog();
                                }
                            }
                        })
                        .build();

            }

            @JavascriptInterface
            public void cancelButtonClicked() {
                Intent i = new Intent();
                // Cancel also reports RESULT_OK, but with an empty Intent, so the caller finds no
                // EXTRA_POST_INSPECTION_AFTER_SAVE extra and falls back to its own default.
                setResult(RESULT_OK, i);
                finish();
            }
        }, "HHZApp");

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Visibility is switched only at exactly 100, so until loading completes both
                // views keep the visibility the layout gives them.
                if (progress == 100) {
                    assert progressBar != null;
                    progressBar.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the message as handled. ERROR messages are logged with line
                // and source and shown to the user as a generic server error. LOG, TIP, DEBUG and
                // WARNING are dropped silently, and any other level falls back to the default
                // handling.
                boolean result = true;
                switch (consoleMessage.messageLevel()) {
                    case ERROR:
                        String message = String.format("Buyer information error: %s in line %s of %s",
                                consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
                        Log.e(TAG, message);
                        Utility.showToast(getApplicationContext(), getResources().getString(R.string.server_error));
                        break;
                    case LOG:
                    case TIP:
                    case DEBUG:
                    case WARNING:
                        break;
                    default:
                        result = super.onConsoleMessage(consoleMessage);
                        break;
                }
                return result;
            }
        });

        // load url
        String url = String.format("%s/buyer-info/?property=%s/", APIHelper.getInstance().getServerPath(), mPropertyId);
        // For example, with property id 42 the URL is the server path followed by
        // /buyer-info/?property=42/, with the id inserted as is.
        Log.i(TAG, "BuyerInformationActivity url: " + url);
        Map<String, String> headers = new HashMap<>();
        // The token is inserted as returned by APIHelper; no encoding is applied here.
        headers.put("Authorization", String.format("Basic %s", APIHelper.getInstance().getAuthorizationToken()));
        webView.loadUrl(url, headers);
    }

    /**
     * This is the only exit that returns EXTRA_POST_INSPECTION_AFTER_SAVE, and it is reached only
     * when checkBuyer reports true.
     */
    private void closeBuyerInformationActivity() {
        Intent i = new Intent();
        i.putExtra(EXTRA_POST_INSPECTION_AFTER_SAVE, mPostInspectionAfterSave);
        setResult(RESULT_OK, i);
        finish();
    }

    private void showAddBuyerDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("");
        alertDialog.setMessage(getString(R.string.buyer_absent_info));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // The button has no action beyond dismissing, so the user stays on the page and can press
        // OK again to repeat the buyer check.
        alertDialog.setPositiveButton(R.string.ok,
                (dialog1, which) -> {
                });

        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // finish() without setResult gives the caller RESULT_CANCELED, even though the Up
                // arrow was turned off in onCreate.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
