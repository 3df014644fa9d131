/*
 * Base for the network helpers: it installs a TLS socket factory as the default for
 * HttpsURLConnection once, when the class is first loaded, and times requests for logging.
 * Subclasses call startTimer before a request, stopTimer after it, then logElapsedTime, which
 * prints the gap between the two stored times; logging before both stamps are set reports a stale
 * figure.
 */
package com.cynevio.mobile.net;

import android.net.Uri;

import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Base class for the network helpers. It installs a TLS socket factory
 * for HTTPS connections and provides timing of requests for logging.
 */
public class BaseNetworkHelper {
	private static final String TAG = LogUtils.makeLogTag(BaseNetworkHelper.class);

	protected static final int HTTP_CONNECTION_TIMEOUT = 60000;
	protected static final int HTTP_READ_TIMEOUT       = 60000;

	static {
		try {
			Log.d(TAG, "Preventing fallback to SSLv3...");
			// A failure to build the factory is only logged, so the class still loads and the
			// earlier default factory stays in place.
			HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			Log.e(TAG, e);
		}
	}

	private long mStartTime;
	private long mStopTime;

	protected void startTimer() {
		mStartTime = System.currentTimeMillis();
	}

	protected void stopTimer() {
		mStopTime = System.currentTimeMillis();
	}

	protected void logElapsedTime(String aMethod, String aUrl, JSONObject someParams) {
		logElapsedTime(aMethod, aUrl, (someParams != null) ? someParams.toString() : "");
	}

	protected void logElapsedTime(String aMethod, String aUrl, Map<String, String> someParams) {
		logElapsedTime(aMethod, aUrl, (someParams != null) ? someParams.toString() : "");
	}

	protected void logElapsedTime(String aMethod, String aUrl, Uri aFileUri) {
		logElapsedTime(aMethod, aUrl, (aFileUri != null) ? aFileUri.toString() : "");
	}

	/**
	 * Elapsed time is stop minus start: a start of 1000 and a stop of 1250 print 250ms.
	 */
	protected void logElapsedTime(String aMethod, String aUrl, String someParams) {
		Log.d(String.format("APIHelper - Elapsed Time: %dms for %s %s %s",
		                    (mStopTime - mStartTime), aMethod, aUrl, someParams));
	}
}
