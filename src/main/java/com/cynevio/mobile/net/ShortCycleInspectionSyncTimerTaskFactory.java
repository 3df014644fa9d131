/*
 * Makes a new ShortCycleInspectionSyncTimerTask for the given property ID on each call; a null ID
 * means metadata.
 */
package com.cynevio.mobile.net;

import java.util.TimerTask;

public class ShortCycleInspectionSyncTimerTaskFactory {

    public ShortCycleInspectionSyncTimerTaskFactory() {
    }

    public TimerTask getTimerTask(String propertyId) {
        return new ShortCycleInspectionSyncTimerTask(propertyId);
    }
}
