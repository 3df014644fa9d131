package com.cynevio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.cynevio.mobile.activity.InspectionListsActivity;
import com.cynevio.mobile.manager.AccountManager;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.stubserver.StubServer;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the Application is started by Robolectric from the manifest, the stand-in
 * server runs in-process and the app's server path setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String EMAIL = "inspector@example.com";
    public static final String PASSWORD = "secret1";

    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_server_path", server.baseUrl()).commit();
    }

    @After
    public void stopServer() throws Exception {
        waitForQuietServer();
        server.stop();
        resetStatics();
    }

    /** Stores what a successful login stores: token, last login email and the saved credentials. */
    protected void logIn() {
        APIHelper.getInstance().setAuthorizationToken(Base64.encodeToString(
                (EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        APIHelper.getInstance().setLastLoginEmail(EMAIL);
        new AccountManager(new PreferencesHelper()).saveAccountCredentials(EMAIL, PASSWORD);
    }

    /** Logs in and starts the dashboard, waiting until it has downloaded the metadata and the server's inspections. */
    protected ActivityController<InspectionListsActivity> startDashboardWithData() {
        logIn();
        ActivityController<InspectionListsActivity> controller =
                Robolectric.buildActivity(InspectionListsActivity.class).setup();
        waitFor("the first download", () -> count("room_types", null) > 0
                && count("properties", null) >= server.resources("properties").stream()
                        .filter(p -> p.optInt("inspectionStatus") < 30).count());
        waitForQuietServer();
        return controller;
    }

    /** Waits until the app's background work has stopped calling the server for a while. */
    protected void waitForQuietServer() {
        long[] last = {-1, 0};
        waitFor("the server to go quiet", () -> {
            long n = 0;
            for (String method : new String[] {"GET", "PUT", "POST", "DELETE"}) {
                n += server.requestCount(method, "/");
            }
            if (n != last[0]) {
                last[0] = n;
                last[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[1] > 500;
        });
    }

    /** Starts the activity that the given activity started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity started by " + from.getClass().getSimpleName());
        }
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The next activity started for a result of this class, skipping the ones started before. */
    protected static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) {
        waitFor(type.getSimpleName(), () -> {
            ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
            if (next != null && !type.getName().equals(next.intent.getComponent().getClassName())) {
                shadowOf(from).getNextStartedActivityForResult();
                return false;
            }
            return next != null;
        });
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** The last started service of this class, skipping the other services started before. */
    protected static Intent nextStartedService(Class<?> service) {
        Intent found = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        assertNotNull(service.getSimpleName() + " not started", found);
        return found;
    }

    /** Runs CyneVioService for the sync request the app made last, as the system would. */
    protected static void runRequestedSync() {
        Intent request = nextStartedService(CyneVioService.class);
        Robolectric.buildService(CyneVioService.class, request).create().get().onHandleIntent(request);
    }

    /** Runs the main looper until the condition holds, letting the app's background threads work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets background work and the main looper settle for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("settling", () -> System.currentTimeMillis() > end);
    }

    public static long count(String table, String where, String... args) {
        try (Cursor c = CyneVioApplication.getDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), args)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    public static String string(String sql, String... args) {
        try (Cursor c = CyneVioApplication.getDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The app keeps singletons and timers in static fields, and FileProvider caches the first test's paths; each test
     * starts from a new Application.
     */
    private static void resetStatics() throws Exception {
        String[][] fields = {
                {"com.cynevio.mobile.net.APIHelper", "mInstance"},
                {"com.cynevio.mobile.net.AWSHelper", "mInstance"},
                {"com.cynevio.mobile.data.SyncManager", "mInstance"},
                {"com.cynevio.mobile.data.ResourceManager", "mInstance"},
                {"com.cynevio.mobile.data.MetadataHelper", "mInstance"},
                {"com.cynevio.mobile.data.PropertyChangesHelper", "mInstance"},
                {"com.cynevio.mobile.data.DashboardSyncHelper", "sInstance"},
                {"com.cynevio.mobile.misc.StatusAndSignificanceUtils", "sStatusesMap"},
                {"com.cynevio.mobile.misc.StatusAndSignificanceUtils", "sSignificancesMap"},
                {"com.cynevio.mobile.misc.AnalyticHelper", "sAnalytics"},
                {"com.cynevio.mobile.misc.AnalyticHelper", "sTracker"},
                {"com.cynevio.mobile.misc.LogEntries", "sProdLogger"},
                {"com.cynevio.mobile.misc.LogEntries", "sStagingLogger"},
                {"com.cynevio.mobile.ConnectivityChangedReceiver", "mConnectivityTimer"},
                {"com.cynevio.mobile.data.SyncRowProcessor", "mShortCycleRetryTimer"},
                {"com.cynevio.mobile.data.SyncRowProcessor", "mLongCycleRetryTimer"},
                {"com.cynevio.mobile.data.SyncRowProcessor", "mNoResponseRetryTimer"},
                {"com.cynevio.mobile.CyneVioService", "mIsSyncingInspections"},
        };
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // ButterKnife's click debouncer stays off when a test ends before its re-enabling runnable ran.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Timer) {
                ((Timer) value).cancel();
            }
            if (Modifier.isStatic(field.getModifiers())) {
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        }
    }
}
