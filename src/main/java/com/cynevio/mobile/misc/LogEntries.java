/*
 * Supplies a Logentries AndroidLogger for the server the app currently talks to. The production or
 * staging server path selects a logger that is created lazily with that environment's token and
 * then cached. Any other path, or an exception while choosing or creating one, yields null, so
 * LogErrorService checks the result before logging.
 */
package com.cynevio.mobile.misc;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.net.APIHelper;
import com.logentries.logger.AndroidLogger;

import java.io.IOException;

public class LogEntries
{
	private static final String TAG = LogUtils.makeLogTag(LogEntries.class);

	private static final String PROD_TOKEN = "YOUR_LOGENTRIES_PROD_TOKEN";
	private static final String STAGING_TOKEN = "YOUR_LOGENTRIES_STAGING_TOKEN";
	private static AndroidLogger sProdLogger;
	private static AndroidLogger sStagingLogger;

	public static AndroidLogger getLogger()
	{
		AndroidLogger logger = null;

		try
		{
			// A switch on a null String throws NullPointerException, which the catch below turns
			// into a null result.
			switch (APIHelper.getInstance().getServerPath())
			{
				case APIHelper.PROD_SERVER_PATH:
					logger = LogEntries.getProdLogger();
					break;

				case APIHelper.STAGING_SERVER_PATH:
					logger = LogEntries.getStagingLogger();
					break;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Attempt to getLogger() produce an exception: " + ex);
		}

		return logger;
	}

	/**
	 * The logger is built on the first call and reused afterwards. If createInstance throws, the
	 * field stays null and the exception reaches getLogger, so a later call tries again.
	 */
	private static AndroidLogger getProdLogger() throws IOException
	{
		if (sProdLogger == null)
		{
			// These named locals only label the positional arguments given to createInstance.
			final boolean logHostnameflag = false;
			final boolean logDevIdFlag = false;
			final boolean logLocalTZFlag = false;
			final String customHostnameString = null;
			final int bufferCapacityInt = 0;
			final boolean useHttpFlag = false;

			sProdLogger = AndroidLogger.createInstance(CyneVioApplication.getContext(), logHostnameflag, logDevIdFlag,
					logLocalTZFlag, customHostnameString, bufferCapacityInt, PROD_TOKEN, useHttpFlag);
		}

		return sProdLogger;
	}

	/**
	 * Mirrors getProdLogger, with its own cache and the staging token.
	 */
	private static AndroidLogger getStagingLogger() throws IOException
	{
		if (sStagingLogger == null)
		{
			final boolean logHostnameflag = false;
			final boolean logDevIdFlag = false;
			final boolean logLocalTZFlag = false;
			final String customHostnameString = null;
			final int bufferCapacityInt = 0;
			final boolean useHttpFlag = false;

			sStagingLogger = AndroidLogger.createInstance(CyneVioApplication.getContext(), logHostnameflag, logDevIdFlag,
					logLocalTZFlag, customHostnameString, bufferCapacityInt, STAGING_TOKEN, useHttpFlag);
		}

		return sStagingLogger;
	}
}
