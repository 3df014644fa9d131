/*
 * Stand-in for the Logentries Android logger (com.logentries:logentries-android), which is not
 * served here: instead of sending to the Logentries service it appends every message, one line
 * each, to files/logentries/<token>.log under the app's files directory. Line breaks inside a
 * message are written as U+2028 so a message stays on one line.
 */
package com.logentries.logger;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AndroidLogger {

    private static final String TAG = "AndroidLogger";

    static final String LOG_DIR = "logentries";

    private final File mLogFile;
    private final String mHostName;
    private final String mDeviceId;
    private final boolean mLocalTimeZone;

    private AndroidLogger(File logFile, String hostName, String deviceId, boolean localTimeZone) {
        mLogFile = logFile;
        mHostName = hostName;
        mDeviceId = deviceId;
        mLocalTimeZone = localTimeZone;
    }

    /**
     * Makes a logger for the log identified by token.
     *
     * @param context          any context of the app; its files directory holds the log
     * @param logHostname      prefix each line with HostName=customHostname (or the device model)
     * @param logDevId         prefix each line with DeviceId=ANDROID_ID
     * @param logLocalTZ       timestamps in the local time zone instead of UTC
     * @param customHostname   host name to log, or null for the device model
     * @param bufferCapacity   size of the sending queue; this stand-in writes at once and has none
     * @param token            the log token; names the log file
     * @param useHttp          transport choice; this stand-in does not send
     * @throws IOException if there is no token or the log file cannot be created
     */
    public static AndroidLogger createInstance(Context context, boolean logHostname, boolean logDevId,
                                               boolean logLocalTZ, String customHostname, int bufferCapacity,
                                               String token, boolean useHttp) throws IOException {
        if (context == null) {
            throw new IOException("No context to keep the log in");
        }
        if (token == null || token.trim().isEmpty()) {
            throw new IOException("No log token given");
        }

        File dir = new File(context.getFilesDir(), LOG_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create log directory " + dir);
        }
        File logFile = new File(dir, token.replaceAll("[^A-Za-z0-9._-]", "_") + ".log");
        if (!logFile.exists() && !logFile.createNewFile()) {
            throw new IOException("Cannot create log file " + logFile);
        }

        String hostName = null;
        if (logHostname) {
            hostName = (customHostname != null && !customHostname.isEmpty()) ? customHostname : Build.MODEL;
        }
        String deviceId = null;
        if (logDevId) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return new AndroidLogger(logFile, hostName, deviceId, logLocalTZ);
    }

    /**
     * Appends message as one line: timestamp, optional host name and device id, then the message.
     */
    public void log(String message) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        if (!mLocalTimeZone) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        StringBuilder line = new StringBuilder(format.format(new Date()));
        if (mHostName != null) {
            line.append(" HostName=").append(mHostName);
        }
        if (mDeviceId != null) {
            line.append(" DeviceId=").append(mDeviceId);
        }
        line.append(' ').append(String.valueOf(message).replaceAll("\r\n|\r|\n", "\u2028")).append('\n');

        synchronized (AndroidLogger.class) {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(mLogFile, true), StandardCharsets.UTF_8)) {
                writer.write(line.toString());
            } catch (IOException e) {
                Log.e(TAG, "Cannot write to " + mLogFile, e);
            }
        }
    }
}
