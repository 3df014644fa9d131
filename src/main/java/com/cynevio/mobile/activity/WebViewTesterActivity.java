/*
 * A small in-app browser: the typed address loads in a WebView with JavaScript and zoom enabled
 * when Enter or the Go button is pressed. Progress reports switch between the progress bar and the
 * Go button, and Back steps through the page history before leaving.
 */
package com.cynevio.mobile.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Utility;

public class WebViewTesterActivity extends AppCompatActivity {

    private EditText mUrl;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private Button mGoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view_tester);
        mUrl = (EditText) findViewById(R.id.url);

        // Reacts only to ACTION_DOWN of Enter, so the matching key-up does not load the page a
        // second time.
        mUrl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER) {
                    navigate();
                    handled = true;
                }
                return handled;
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mUrl.setText(url);
                return false;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                    mGoButton.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mGoButton.setVisibility(View.GONE);
                }
            }
        });

        mGoButton = (Button) findViewById(R.id.go_button);
        mGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
            }
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void navigate() {
        String text = mUrl.getText().toString();
        if (text.length() > 0) {
            if (!text.matches("^(https?)://.*$")) {
                mUrl.setText("http://" + text);
            }
            Utility.dismissSoftKeyboard(this, mUrl);
            mProgressBar.setVisibility(View.VISIBLE);
            mGoButton.setVisibility(View.GONE);
            mWebView.loadUrl(mUrl.getText().toString());
        }
    }
}
