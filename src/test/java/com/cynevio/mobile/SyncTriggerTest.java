/*
 * Tests each event that should request a sync: app start, a boot broadcast, a connectivity change
 * with and without a network, and the repeating alarm. Each phase drains the recorded service
 * starts with syncRequests and counts only those aimed at CyneVioService. Finally the alarm's
 * request is handled directly, to confirm that the queued rename reaches the server and the sync
 * queue is emptied.
 */
package com.cynevio.mobile;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.data.SyncAlarmService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SyncTriggerTest extends AppTest {

    @Test
    public void appStartBootConnectivityAndTheAlarmEachStartASync() {
        // The start request was recorded before the test body ran.
        assertEquals("app start", 1, syncRequests().size());
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId("prop-1001");
        ContentValues values = new ContentValues();
        values.put("name", "Galley Kitchen");
        ResourceManager.getInstance().update("property_rooms", "room-1001-kitchen", values);
        // Drains the requests caused by the edit, so each count below measures only its own
        // trigger.
        syncRequests();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the broadcast receivers time to run before the requests are counted.
        settle(100);
        assertEquals("boot", 1, syncRequests().size());

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(100);
        assertEquals("connectivity regained", 1, syncRequests().size());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the same broadcast must request nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(100);
        assertEquals("connectivity lost", 0, syncRequests().size());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 10 minutes, that is 600 000 ms.
        assertEquals(10 * 60 * 1000, alarm.interval);
        alarms.fireAlarm(alarm);
        Intent alarmStart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncAlarmService.class.getName(), alarmStart.getComponent().getClassName());
        // The alarm only starts SyncAlarmService. Running its command is what requests the sync.
        Robolectric.buildService(SyncAlarmService.class, alarmStart).create().startCommand(0, 1);
        List<Intent> requests = syncRequests();
        assertEquals("alarm", 1, requests.size());

        Robolectric.buildService(CyneVioService.class, requests.get(0)).create().get().onHandleIntent(requests.get(0));
        assertEquals("Galley Kitchen", server.resource("property-rooms", "room-1001-kitchen").optString("name"));
        // No id left means the inspection_sync table is empty.
        assertNull(string("SELECT id FROM inspection_sync"));
    }

    /** The sync requests recorded since the last call; other service starts are dropped. */
    private static List<Intent> syncRequests() {
        List<Intent> requests = new ArrayList<>();
        // Each getNextStartedService call removes one recorded start. The loop runs until none are
        // left, so starts of other services are dropped as well.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (CyneVioService.class.getName().equals(next.getComponent().getClassName())) {
                requests.add(next);
            }
        }
        return requests;
    }
}
