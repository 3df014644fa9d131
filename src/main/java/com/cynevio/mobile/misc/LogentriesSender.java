/*
 * Sends each crash report as one log entry. The fields are flattened into "NAME=value" lines in
 * the report's iteration order, and the result goes to the logger obtained from
 * LogEntries.getLogger() when the sender is constructed.
 */
package com.cynevio.mobile.misc;

import android.content.Context;

import com.logentries.logger.AndroidLogger;

import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class LogentriesSender implements ReportSender {
    private AndroidLogger logger;
    private static final String NEW_LINE = System.getProperty("line.separator");

    public LogentriesSender() {
        logger = LogEntries.getLogger();
    }

    @Override
    public void send(final Context context, final CrashReportData errorContent) throws ReportSenderException {
        StringBuilder sb = new StringBuilder();

        // The enum constant's name is the key, so a report with three fields becomes three lines
        // in a single log call.
        for(Map.Entry<ReportField, String> reportField : errorContent.entrySet()) {
            String key = reportField.getKey().name();
            sb.append(key).append("=").append(reportField.getValue()).append(NEW_LINE);
        }

        logger.log(sb.toString());
    }
}
