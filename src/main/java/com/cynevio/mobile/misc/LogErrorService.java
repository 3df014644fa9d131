package com.cynevio.mobile.misc;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.cynevio.mobile.CyneVioApplication;
import com.logentries.logger.AndroidLogger;

/**
 * An {@link IntentService} subclass that sends error messages to Logentries
 * in a service on a separate handler thread.
 */
public class LogErrorService extends IntentService
{
	private static final String TAG = LogUtils.makeLogTag(LogErrorService.class);

	/**
	 * This constant tags the intent and is matched in onHandleIntent, so both sides must use the
	 * same constant.
	 */
	private static final String ACTION_SEND_ERROR_TO_LOGENTRIES = "com.cynevio.mobile.service.action.SEND_ERROR_TO_LOGENTRIES";

	private static final String ARG_LOG_MESSAGE = "log_message";

	/**
	 * Starts this service to send the given message to Logentries. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	public static void requestLogErrorToLogentries(String message)
	{
		Log.d(TAG, "requestLogErrorToLogentries()");

		Intent intent = new Intent(CyneVioApplication.getContext(), LogErrorService.class);
		intent.setAction(ACTION_SEND_ERROR_TO_LOGENTRIES);
		intent.putExtra(ARG_LOG_MESSAGE, message);
		CyneVioApplication.getContext().startService(intent);
	}

	public LogErrorService()
	{
		super("LogErrorService");
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent)
	{
		Log.d(TAG, "onHandleIntent: " + intent);

		if (intent != null)
		{
			final String action = intent.getAction();

			Log.d(TAG, "action: " + action);
			// A null intent or null action is ignored without logging.
			if (action != null)
			{
				switch (action)
				{
					case ACTION_SEND_ERROR_TO_LOGENTRIES:
						final String message = intent.getStringExtra(ARG_LOG_MESSAGE);
						handleActionLogErrorToLogentries(message);
						break;

					default:
						Log.w(TAG, "Unknown action: " + action);
						break;
				}
			}
		}
	}

	/**
	 * Sends the message to Logentries in the provided background thread.
	 */
	private void handleActionLogErrorToLogentries(String message)
	{
		// With no logger for the current server path the message is dropped.
		Log.d(TAG, "handleActionLogErrorToLogentries()");

		AndroidLogger logger = LogEntries.getLogger();
		if (logger != null)
		{
			logger.log(message);
		}
	}
}
