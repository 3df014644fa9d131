/*
 * Drives the app's push listener with each message action it handles and checks the effects on the
 * local database, the server, notifications and the log file. receive builds a RECEIVE intent from
 * key and value pairs, runs GcmListenerService, and waits until the service stops itself, so each
 * assertion sees the finished handling. The sync tests first start the dashboard with downloaded
 * data. They then run CyneVioService by hand for each sync the app requested, and use the server's
 * PUT counts and the inspection_sync queue as evidence.
 */
package com.cynevio.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.misc.DeviceInfo;
import com.cynevio.mobile.net.APIHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageTest extends AppTest {

    @Test
    public void resetSyncAndForceFullSyncMessagesSyncTheProperty() {
        startDashboardWithData();
        CyneVioApplication.setCurrentPropertyId("prop-1001");
        ContentValues values = new ContentValues();
        values.put("name", "Galley Kitchen");
        ResourceManager.getInstance().update("property_rooms", "room-1001-kitchen", values);
        // Fails exactly one PUT to property rooms with status 500, so this sync leaves the
        // property with _sync_state 2.
        server.failNext("PUT", "/api/property-rooms/", 1, 500);
        runRequestedSync();
        assertEquals("2", string("SELECT _sync_state FROM properties WHERE id = 'prop-1001'"));

        // reset-sync sets the state back to 0 and requests a sync. That sync is run next and must
        // deliver the rename that failed before.
        receive("action", "reset-sync", "property", "prop-1001");
        assertEquals("0", string("SELECT _sync_state FROM properties WHERE id = 'prop-1001'"));
        runRequestedSync();
        assertEquals("Galley Kitchen", server.resource("property-rooms", "room-1001-kitchen").optString("name"));

        // The PUT count is taken before force-full-sync, so the check below requires exactly one
        // PUT per queued row. For example, with 18 rows queued the count must rise by 18.
        int puts = server.requestCount("PUT", "/api/");
        receive("action", "force-full-sync", "property", "prop-1001");
        // force-full-sync queues the property's rooms and items; with this data that is 5 room
        // rows and 13 item rows.
        assertEquals(5, count("inspection_sync", "table_name = 'property_rooms'"));
        assertEquals(13, count("inspection_sync", "table_name = 'property_items'"));
        long queued = count("inspection_sync", null);
        runRequestedSync();
        assertEquals(puts + queued, server.requestCount("PUT", "/api/"));
        // Once the sync has run, the queue must be empty, so every queued row was sent and
        // removed.
        assertEquals(0, count("inspection_sync", null));
    }

    @Test
    public void clientUpdateAndExecuteSqlMessages() throws Exception {
        receive("action", "notify-client-update", "title", "Update needed", "body", "Please update the app.");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification, relying on the update message posting one before anything
        // else.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Update needed", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap intent opens the store page for the app's package.
        assertEquals("market://details?id=com.cynevio.mobile",
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        // The SQL runs whatever the server, here the stand-in, which gets no log.
        receive("action", "execute-sql", "sql", "INSERT INTO property_types (id, name) VALUES ('pt-local', 'Local')");
        assertEquals("Local", string("SELECT name FROM property_types WHERE id = 'pt-local'"));

        // The SQL runs, and its result is logged, for the app's production server.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_server_path", APIHelper.PROD_SERVER_PATH).commit();
        // The requestId comes back in the log line, which is how the assertion finds the result of
        // this request.
        receive("action", "execute-sql", "requestId", "req-7",
                "sql", "INSERT INTO property_types (id, name) VALUES ('pt-pushed', 'Pushed')");
        assertEquals("Pushed", string("SELECT name FROM property_types WHERE id = 'pt-pushed'"));
        String log = new String(Files.readAllBytes(new File(context.getFilesDir(),
                "logentries/YOUR_LOGENTRIES_PROD_TOKEN.log").toPath()), StandardCharsets.UTF_8);
        // The whole log is the failure message, so a mismatch shows what was written.
        assertTrue(log, log.contains("requestId=\"req-7\" rowCount=0"));
    }

    @Test
    public void deviceIsRegisteredAndRegisteredAgainWhenTheTokenChanges() {
        startDashboardWithData();
        // Starting the dashboard requested device registration; the test runs that service by
        // hand.
        Intent registration = nextStartedService(RegistrationIntentService.class);
        Robolectric.buildService(RegistrationIntentService.class, registration).create().get()
                .onHandleIntent(registration);

        // The server stores the device record under the device's unique identifier, so the same id
        // finds it again after re-registration.
        JSONObject device = server.resource("device-info", DeviceInfo.getDeviceUniqueIdentifier());
        String token = device.optString("pushToken");
        assertEquals("Android", device.optString("os"));
        assertTrue(context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE)
                .getStringSet("subscribed_topics", null).contains("/topics/global"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentGcmTokenToServer", false));

        // Clearing the stored instance ID preferences and then running the token-refresh listener
        // makes the app register again with a token that must differ.
        context.getSharedPreferences("instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildService(InstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        registration = nextStartedService(RegistrationIntentService.class);
        Robolectric.buildService(RegistrationIntentService.class, registration).create().get()
                .onHandleIntent(registration);
        assertNotEquals(token, server.resource("device-info", DeviceInfo.getDeviceUniqueIdentifier())
                .optString("pushToken"));
        // Re-registration must update the one device record, not add a second one.
        assertEquals(1, server.resources("device-info").size());
    }

    /** Delivers a push message to the app's listener and waits until it has been handled. */
    private static void receive(String... keysAndValues) {
        // Every message claims the global topic as sender; the pairs below are added as string
        // extras.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/global");
        // Keys and values alternate, so an odd number of arguments throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        ServiceController<GcmListenerService> listener =
                Robolectric.buildService(GcmListenerService.class, message).create().startCommand(0, 1);
        // The listener stops itself once handling is done, which is the signal that the message
        // was handled.
        waitFor("the message", () -> shadowOf(listener.get()).isStoppedBySelf());
    }
}
