/*
 * Checks that error reports reach the production log file through two paths. One is an ACRA silent
 * exception sent by SenderService. The other is an error the app logs for an execute-sql push with
 * no SQL, sent by LogErrorService. Each test runs the started service by hand and then polls the
 * log file until the expected text appears.
 */
package com.cynevio.mobile;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.cynevio.mobile.misc.LogErrorService;
import com.cynevio.mobile.net.APIHelper;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

public class CrashReportTest extends AppTest {

    /**
     * Reports go to the log of the app's production server. ACRA keeps the Application it was
     * first started with in static fields, so it is started again for this test's Application.
     */
    @Before
    public void useTheProductionLog() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_server_path", APIHelper.PROD_SERVER_PATH).commit();
        for (String name : new String[] {"mApplication", "configProxy", "errorReporterSingleton"}) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ACRA.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void crashReportIsSentThroughTheLogentriesSender() throws Exception {
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash for the report"));
        // handleSilentException only records a start of SenderService; Robolectric does not run
        // started services, so the test runs it itself.
        Intent send = nextStartedService(SenderService.class);
        Robolectric.buildService(SenderService.class, send).create().startCommand(0, 1);

        waitForProductionLog("STACK_TRACE=java.lang.IllegalStateException: crash for the report");
    }

    @Test
    public void loggedErrorsAreSentThroughLogErrorService() throws Exception {
        logIn();
        // The message has no sql extra, which makes the app log the error whose Detail text is
        // awaited below.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "execute-sql");
        Robolectric.buildService(GcmListenerService.class, message).create().startCommand(0, 1);
        // The error service is started from background work, so the test polls first;
        // nextStartedService would assert at once.
        waitFor("the error log request", () -> hasStarted(LogErrorService.class));
        Intent request = nextStartedService(LogErrorService.class);
        Robolectric.buildService(LogErrorService.class, request).create().startCommand(0, 1);

        waitForProductionLog("User=\"" + EMAIL + "\"");
        waitForProductionLog("Detail=\"execute-sql push message received with no SQL.\"");
    }

    /** Waits until the Logentries log of the production server holds the text. */
    private void waitForProductionLog(String text) {
        // The file appears only after the first write, hence the exists check before each read.
        File log = new File(context.getFilesDir(), "logentries/YOUR_LOGENTRIES_PROD_TOKEN.log");
        waitFor(text, () -> {
            try {
                return log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text);
            } catch (IOException e) {
                // BooleanSupplier cannot throw checked exceptions, so a read failure is rethrown
                // unchecked and ends the wait.
                throw new UncheckedIOException(e);
            }
        });
    }

    private static boolean hasStarted(Class<?> service) {
        // getAllStartedServices reads without consuming, so the intent stays queued for
        // nextStartedService afterwards.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
