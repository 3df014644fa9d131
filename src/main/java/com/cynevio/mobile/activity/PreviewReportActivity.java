/*
 * Shows the server-rendered inspection report for one property in a WebView, sending a Basic
 * Authorization header with the first page load. At the same time, a cursor loader reads the
 * property's full address from the local database, and that address becomes both the action-bar
 * title and the download file name. Downloads started from the page go through the generated
 * PreviewReportActivityPermissionsDispatcher, which runs onDownloadStart only once write-storage
 * permission is held. Across recreation, the WebView history and the loaded address are kept in
 * the saved bundle instead of being fetched again.
 */
package com.cynevio.mobile.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.NeedStoragePermissionDelegate;
import com.cynevio.mobile.misc.SimpleCursorLoader;
import com.cynevio.mobile.misc.Utility;
import com.cynevio.mobile.net.APIHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * This annotation makes PermissionsDispatcher generate PreviewReportActivityPermissionsDispatcher
 * from the annotated methods below.
 */
@RuntimePermissions
public class PreviewReportActivity extends BaseNeedStoragePermissionActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = LogUtils.makeLogTag(PreviewReportActivity.class);

    /**
     * The caller must supply this intent extra; without it, mPropertyId is null and String.format
     * writes the text "null" into the report URL.
     */
    public static final String ARG_PROPERTY_ID = "property_id";

    @BindView(R.id.progress_bar) ProgressBar mProgressBar;
    @BindView(R.id.webView) WebView mWebView;

    private static final int PROPERTY_ADDRESS_LOADER = 1;
    private static final String STATE_PROPERTY_ADDRESS = "state_property_address";

    /**
     * This field feeds the report URL, the loader's selection argument and the fallback file name.
     */
    private String mPropertyId;
    /**
     * This stays null until the loader finds a row or a saved state restores it, and
     * onDownloadStart falls back to the property id while it is null.
     */
    private String mPropertyAddress;
    private NeedStoragePermissionDelegate mStoragePermissionDelegate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_preview_report);
        ButterKnife.bind(this);

        // The clients and the download listener are installed before the first loadUrl, so the
        // first page already reports progress and can trigger downloads.
        initWebView();
        mStoragePermissionDelegate = new NeedStoragePermissionDelegate(R.string.permission_write_external_storage_rationale_download);

        // This must run before the loader starts and before the URL is built, because both read
        // mPropertyId.
        getIntentData();

        // The loader is started only on first creation; after recreation, the address comes solely
        // from the saved state.
        if(savedInstanceState == null) {
            getSupportLoaderManager().initLoader(PROPERTY_ADDRESS_LOADER, null, this);
            // For example, a server path S and property id 42 give "S/report/show/42".
            String server_path_with_token =  String.format("%s/report/show/%s", APIHelper.getInstance().getServerPath(), mPropertyId);
            Map<String, String> extraHeaders = new HashMap<>();
            // The header is attached only to this initial load; later navigations loaded through
            // shouldOverrideUrlLoading carry no extra headers.
            extraHeaders.put("Authorization", String.format("Basic %s", APIHelper.getInstance().getAuthorizationToken()));
            mWebView.loadUrl(server_path_with_token, extraHeaders);
        } else {
            mWebView.restoreState(savedInstanceState);
            mPropertyAddress = savedInstanceState.getString(STATE_PROPERTY_ADDRESS);
            // The saved address can be null if the state was saved before the loader finished.
            if(mPropertyAddress != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(mPropertyAddress);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the WebView's back/forward list lets the recreated activity restore the page
        // instead of reloading it with the header.
        mWebView.saveState(outState);
        outState.putString(STATE_PROPERTY_ADDRESS, mPropertyAddress);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch(id) {
            case PROPERTY_ADDRESS_LOADER:
                return new PropertyAddressCursorLoader(this, mPropertyId);

            default:
                // Only the address loader is started here, so any other id is a programming error.
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Any failure is logged and then rethrown, so it still propagates to the loader framework.
        try {
            Log.d(TAG, "Found " + data.getCount() + " rows");
            switch (loader.getId()) {
                case PROPERTY_ADDRESS_LOADER:
                    // If no row matches the id, the address stays null, the title is left
                    // unchanged, and downloads are named with the property id instead.
                    if(data.moveToFirst()) {
                        // Index 0 matches the single column in the loader's projection.
                        mPropertyAddress = data.getString(PropertyAddressCursorLoader.COLUMN_FULL_ADDRESS);
                        if(getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(mPropertyAddress);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(e);
            throw e;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // don't need to do anything here
    }

    private void getIntentData(){
        mPropertyId = getIntent().getStringExtra(ARG_PROPERTY_ID);
    }

    private void initWebView(){
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing "htm2pdf" only adds a toast; it is still loaded like every
                // other link.
                if (url.contains("htm2pdf")) {
                    Utility.showToast(PreviewReportActivity.this, "PDF will start downloading shortly.");
                }
                // Loading the URL in this same WebView and returning true keeps navigation inside
                // the activity rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is hidden and the page shown only once progress reaches 100; nothing
                // shows the bar again for later loads.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only the URL is forwarded; the dispatcher calls onDownloadStart at once if
                // permission is held, and otherwise after the permission is granted.
                PreviewReportActivityPermissionsDispatcher.onDownloadStartWithCheck(PreviewReportActivity.this, url);
            }
        });
    }

    /**
     * This method is package-private so that the generated dispatcher in the same package can call
     * it.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onDownloadStart(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // For example, address A gives the file name "CyneVio Inspection Report - A.pdf".
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                String.format("CyneVio Inspection Report - %s.pdf",
                        mPropertyAddress != null ? mPropertyAddress.replace('/', '-') : mPropertyId));
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The system DownloadManager carries out the download outside the activity and shows a
        // notification when it completes.
        dm.enqueue(request);
    }

    /**
     * The class is static so the loader holds no implicit reference to the activity; it receives
     * only the context and the id.
     */
    private static class PropertyAddressCursorLoader extends SimpleCursorLoader {
        public static final int COLUMN_FULL_ADDRESS = 0;

        private static final String[] COLUMNS = {
                "full_address"
        };

        /**
         * The null clauses are simply omitted, so SQL comes out roughly as "SELECT DISTINCT
         * full_address FROM properties WHERE id = ?", and it is built once when the class loads.
         */
        private static final boolean DISTINCT = true;
        private static final String TABLES = "properties";
        private static final String WHERE = "id = ?";
        private static final String GROUP_BY = null;
        private static final String HAVING = null;
        private static final String ORDER_BY = null;
        private static final String LIMIT = null;

        private static final String SQL = SQLiteQueryBuilder.buildQueryString(
                DISTINCT, TABLES, COLUMNS, WHERE, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        private String[] mSelectionArgs;

        public PropertyAddressCursorLoader(Context context, String propertyId) {
            super(context);
            // The id is bound to the "?" placeholder rather than spliced into the SQL text.
            mSelectionArgs = new String[]{propertyId};

            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            // This runs on the loader's background thread, so the query does not block the UI.
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }
    }

    /**
     * The annotations must sit on this class for the dispatcher generator to find them, while the
     * behaviour itself comes from the base class.
     */
    @Override
    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showRationaleForWriteExternalStorage(PermissionRequest request) {
        super.showRationaleForWriteExternalStorage(request);
    }

    @Override
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedForWriteExternalStorage() {
        super.showDeniedForWriteExternalStorage();
    }

    @Override
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showNeverAskForWriteExternalStorage() {
        // Unlike the two handlers above, the never-ask case is handled by the delegate, which was
        // built with the download-specific rationale string.
        mStoragePermissionDelegate.showNeverAskForWriteExternalStorage(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher ignores every request code except its own, so other permission results
        // pass through untouched.
        PreviewReportActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
