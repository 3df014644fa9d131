package com.cynevio.mobile.misc;

import android.net.Uri;
import android.os.Environment;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.net.APIHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * A class of static methods that act as replacement for the Android Log class.
 * Messages are logged under the "HHZ" tag, prefixed with the tag param.
 * These methods also replicate the log data to a persistent, rotated file if not logging only to console (via consoleLoggingOnly() method).
 * Errors are also sent to Logentries in non-debuggable builds once a user has logged in.
 * <p/>
 * There is also one method in this class (getLogFilesForEmailing) that retrieves a list of copied log files
 * from this app's private storage area into public external storage.
 * <p/>
 * The uris for these files are meant to be added to an email as attachments.
 */
public class Log
{
	/**
	 * 1048576 bytes is 1024 × 1024. Rotation starts once hhz.1.log is larger than this.
	 */
	static private final long MAX_FILE_SIZE = 1048576; // 1Mb max size for persisted log files
	static public final String TAG = "HHZ";
	/**
	 * Once set, nothing in this class clears it. From then on messages go only to System.out,
	 * never to logcat, files or Logentries.
	 */
	static private boolean mConsoleLoggingOnly = false;

	static public void consoleLoggingOnly()
	{
		mConsoleLoggingOnly = true;
	}

	// Info-level logging
	static public void i(String tag, String msg)
	{
		if (mConsoleLoggingOnly)
		{
			System.out.println("I/" + TAG + ": " + tag + " : " + msg);
		}
		else
		{
			android.util.Log.i(TAG, tag + " : " + msg);
			iToFile(TAG, tag + " : " + msg);
		}
	}

	static public void i(String msg)
	{
		// The tag defaults to TAG, so the logcat body reads "HHZ : msg".
		Log.i(TAG, msg);
	}

	// Debug-level logging
	static public void d(String tag, String msg)
	{
		if (mConsoleLoggingOnly)
		{
			System.out.println("D/" + TAG + ": " + tag + " : " + msg);
		}
		else
		{
			android.util.Log.d(TAG, tag + " : " + msg);
			dToFile(TAG, tag + " : " + msg);
		}
	}

	static public void d(String msg)
	{
		Log.d(TAG, msg);
	}

	// Warn-level logging
	static public void w(String tag, String msg, Throwable t)
	{
		if (mConsoleLoggingOnly)
		{
			System.out.println("W/" + TAG + ": " + tag + " : " + msg + " - " + Log.getStackTrace(t));
		}
		else
		{
			// The message and the stack trace are written as two separate file entries.
			android.util.Log.w(TAG, tag + " : " + msg, t);
			wToFile(TAG, tag + " : " + msg);
			wToFile(TAG, tag + " : " + Log.getStackTrace(t));
		}
	}

	static public void w(String tag, String msg)
	{
		if (mConsoleLoggingOnly)
		{
			System.out.println("W/" + TAG + ": " + tag + " : " + msg);
		}
		else
		{
			android.util.Log.w(TAG, tag + " : " + msg);
			wToFile(TAG, tag + " : " + msg);
		}
	}

	static public void w(String msg)
	{
		Log.w(TAG, msg);
	}

	// Error-level logging
	static public void e(String tag, String msg)
	{
		if (mConsoleLoggingOnly)
		{
			System.out.println("E/" + TAG + ": " + tag + " : " + msg);
		}
		else
		{
			android.util.Log.e(TAG, tag + " : " + msg);
			eToFile(TAG, tag + " : " + msg);
			
			// Only msg goes to Logentries, without the tag. The entry also carries recent logcat
			// lines.
			if (Log.sendToLogEntries())
				logMessage(Log.generateLogEntry(msg));
		}
	}

	static public void e(String tag, String msg, Throwable t)
	{
		if (mConsoleLoggingOnly)
		{
			System.out.println("E/" + TAG + ": " + tag + " : " + msg + " - " + Log.getStackTrace(t));
		}
		else
		{
			android.util.Log.e(TAG, tag + " : " + msg, t);
			eToFile(TAG, tag + " : " + msg);
			eToFile(TAG, tag + " : " + Log.getStackTrace(t));
			
			if (Log.sendToLogEntries())
				logMessage(generateLogEntry(msg + "-" + Log.getStackTrace(t)));
		}
	}

	static public void e(String tag, Throwable t)
	{
		if (mConsoleLoggingOnly)
		{
			System.out.println("E/" + TAG + ": " + tag + " : " + Log.getStackTrace(t));
		}
		else
		{
			android.util.Log.e(TAG, tag + " : " + Log.getStackTrace(t));
			eToFile(TAG, tag + " : " + Log.getStackTrace(t));
			
			if (Log.sendToLogEntries())
				logMessage(generateLogEntry(Log.getStackTrace(t)));
		}
	}

	static public void e(Throwable t)
	{
		if (mConsoleLoggingOnly)
		{
			System.out.println("E/" + TAG + ": " + TAG + " : " + Log.getStackTrace(t));
		}
		else
		{
			android.util.Log.e(TAG, Log.getStackTrace(t));
			eToFile(TAG, Log.getStackTrace(t));
			
			if (Log.sendToLogEntries())
				logMessage(generateLogEntry(Log.getStackTrace(t)));
		}
	}

	/**
	 * t must not be null; calling printStackTrace on null throws.
	 */
	static private String getStackTrace(final Throwable t)
	{
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		t.printStackTrace(printWriter);

		return result.toString();
	}
	
	static private void logMessage(String message)
	{
		LogErrorService.requestLogErrorToLogentries(message);
	}

	static private void iToFile(String tag, String msg)
	{
		Log.writeToFile("I", tag, msg);
	}

	static private void dToFile(String tag, String msg)
	{
		Log.writeToFile("D", tag, msg);
	}

	static private void wToFile(String tag, String msg)
	{
		Log.writeToFile("W", tag, msg);
	}

	static private void eToFile(String tag, String msg)
	{
		Log.writeToFile("E", tag, msg);
	}

	/**
	 * Static synchronized, so one thread at a time rotates or appends; without it, two threads
	 * could rotate the same file twice.
	 */
	static private synchronized void writeToFile(String logType, String tag, String msg)
	{
		if (CyneVioApplication.isFileLoggingEnabled())
		{
			try
			{
				// Rotation keeps at most four files: hhz.1 is current and hhz.4 is oldest. The
				// steps run oldest first, so each rename targets a name just freed.
				File logFile = Log.getLogFile(1);
				// Determine if current version of log file is over file size threshold and needs to be rotated
				if (logFile.exists() && logFile.length() > Log.MAX_FILE_SIZE)
				{
					android.util.Log.d(TAG, "Log file " + logFile.getName() + " size of " + logFile.length() +
							" exceeds MAX_FILE_SIZE of " + Log.MAX_FILE_SIZE);
					// Delete file with highest number
					File oldLogFile = Log.getLogFile(4);
					if (oldLogFile.exists())
					{
						android.util.Log.d(TAG, "Deleting log file " + oldLogFile.getName());
						oldLogFile.delete();
					}

					// Rename hhz.3.log to hhz.4.log
					File underOldLogFile = Log.getLogFile(3);
					if (underOldLogFile.exists())
					{
						android.util.Log.d(TAG, "Renaming log file " + underOldLogFile.getName() + " to " + oldLogFile.getName());
						underOldLogFile.renameTo(oldLogFile);
					}

					// Rename hhz.2.log to hhz.3.log
					File underUnderOldLogFile = Log.getLogFile(2);
					if (underUnderOldLogFile.exists())
					{
						android.util.Log.d(TAG, "Renaming log file " + underUnderOldLogFile.getName() + " to " + underOldLogFile.getName());
						underUnderOldLogFile.renameTo(underOldLogFile);
					}

					// Rename hhz.1.log to hhz.2.log
					android.util.Log.d(TAG, "Renaming log file " + logFile.getName() + " to " + underUnderOldLogFile.getName());
					// The logFile object still names hhz.1.log after this rename, so the
					// FileWriter below starts a new, empty current file.
					logFile.renameTo(underUnderOldLogFile);
				}

				String dateTime = Utility.getIso8601Format().format(new Date(System.currentTimeMillis()));
				// Retrieve the process id
				int processId = android.os.Process.myPid();
				// Retrieve the thread id
				int threadId = android.os.Process.myTid();
				// Entry format example: "<time> 1234-1240 E/HHZ : tag : msg", with process id 1234
				// and thread id 1240.
				String message = String.format("%s %d-%d %s/%s : %s", dateTime, processId, threadId, logType, tag, msg);

				// Log data into hhz.1.log file
				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
				// The newline is written before the message, so each entry starts on its own line
				// and the file begins with an empty line.
				bufferedWriter.newLine();
				bufferedWriter.write(message);
				bufferedWriter.close();
			}
			catch (Exception ex)
			{
				// This uses android.util.Log directly, so a failed write does not re-enter
				// writeToFile.
				android.util.Log.e(TAG, "Unable to write to log file", ex);
			}
		}
	}

	/**
	 * Returns null, not an empty list, when external storage isn't mounted. A file that fails to
	 * copy is skipped and the rest are still returned.
	 */
	static public ArrayList getLogFilesForEmailing()
	{
		ArrayList<Uri> uriList = null;

		if (!Log.isExternalStorageWritable())
		{
			Log.d(TAG, "Unable to get log files for emailing. External storage is not writable.");
		}
		else
		{
			uriList = new ArrayList<>();

			// 1..4 matches the set of files kept by rotation in writeToFile.
			for (int index = 1; index <= 4; index++)
			{
				try
				{
					File logFile = Log.getLogFile(index);
					if (logFile.exists())
					{
						// Copy log file into external public folder
						File logDirectory = Log.getExternalLogDirectory();
						File externalLogFile = new File(logDirectory.getPath(), logFile.getName());
						Utility.copyFile(logFile, externalLogFile);

						// Add Uri for copied log file to list
						uriList.add(Uri.fromFile(externalLogFile));
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Unable to get log files for emailing.", ex);
				}
			}
		}

		return uriList;
	}

	static private File getLogFile(int logIndex)
	{
		return new File(CyneVioApplication.getContext().getFilesDir(), "hhz." + logIndex +
				".log");
	}

	static private boolean isExternalStorageWritable()
	{
		boolean isWritable = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			isWritable = true;
		}

		return isWritable;
	}

	static private File getExternalLogDirectory()
	{
		File publicDirectory = new File(Environment.getExternalStoragePublicDirectory("CyneVio").getPath());
		// The directory is returned even if creation failed; the copy into it then throws and is
		// caught for that file.
		if (!publicDirectory.exists() && !publicDirectory.mkdirs())
		{
			Log.e(TAG, "Unable to create external public directory 'CyneVio'.");
		}

		return publicDirectory;
	}
	
	/**
	 * Remote reporting happens only in non-debuggable builds once a login email is known.
	 */
	private static boolean sendToLogEntries()
	{
		return (!CyneVioApplication.isDebuggable() && APIHelper.getInstance().getLastLoginEmail() != null);
	}
	
	/**
	 * Builds space-separated key="value" pairs. EntryID is a fresh random UUID, so each report is
	 * distinct.
	 */
	private static String generateLogEntry(String msg)
	{
		StringBuilder logEntry = new StringBuilder();
	    UUID entryId = UUID.randomUUID();
	    
	    logEntry.append("EntryID=\"");
        logEntry.append(entryId);
        logEntry.append("\" ");

        logEntry.append("User=\"");
        logEntry.append(APIHelper.getInstance().getLastLoginEmail());
        logEntry.append("\" ");

        logEntry.append("Version=\"");
        logEntry.append(CyneVioApplication.getVersion());
        logEntry.append("\" ");

        logEntry.append("OSVersion=\"");
        logEntry.append(DeviceInfo.getOSVersion());
        logEntry.append("\" ");

        logEntry.append("Manufacturer=\"");
        logEntry.append(DeviceInfo.getManufacturer());
        logEntry.append("\" ");

        logEntry.append("Model=\"");
        logEntry.append(DeviceInfo.getModel());
        logEntry.append("\" ");
        
        logEntry.append("CurrentProperty=\"");
        logEntry.append(CyneVioApplication.getCurrentPropertyId());
        logEntry.append("\" ");
        
        logEntry.append("Detail=\"");
        logEntry.append(msg);
        logEntry.append("\" ");
	    
	    logEntry.append("Log=\"");
		// The Log value holds up to the last 200 logcat lines.
		logEntry.append(Log.getLogCat());
		logEntry.append("\" ");
	    
	    return logEntry.toString();
	}
	
	public static StringBuilder getLogCat() 
	{
		StringBuilder log = new StringBuilder();

		try 
		{
			// Keeps HHZ at debug and above and silences every other tag (*:S). -t 200 dumps the
			// last 200 lines and exits, so the read loop ends.
			Process process = Runtime.getRuntime().exec("logcat -t 200 -v threadtime " + TAG + ":D: *:S");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try
			{
				String line;

				while ((line = bufferedReader.readLine()) != null) 
				{
					// Escape double quotes so the line fits inside the quoted Log value
					line = line.replace("\"", "\\\"");
					log.append(line);
					log.append('\n');
				}
			}
			finally
			{
				process.destroy();
				bufferedReader.close();
			}
		} 
		catch (IOException ex)
		{
			// No logging this error, obviously
		}

		// On IOException, the lines read before the failure are returned, possibly none.
		return log;
	}
}
