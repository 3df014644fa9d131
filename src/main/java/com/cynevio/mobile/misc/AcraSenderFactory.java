/*
 * Supplies ACRA with its report sender: each create call ignores the context and configuration and
 * returns a new LogentriesSender.
 */
package com.cynevio.mobile.misc;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class AcraSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new LogentriesSender();
    }
}
