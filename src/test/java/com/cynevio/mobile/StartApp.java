/*
 * Runs the app outside the suite the way a phone starts it and reports the top screen as text and
 * as a PNG. start chooses a server, writes it to the server path preference, then builds the
 * launcher and the activity it opened. If app.login is set, it fills the login form and submits
 * it. When the login screen finishes, its result goes back to the launcher. idle pumps the main
 * looper between steps so background threads and posted work progress. print walks the visible
 * view tree and save renders the root view into a bitmap file.
 */
package com.cynevio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynevio.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would: the Application, then the manifest's launcher activity, then whatever
 * that starts on top. Prints what the top screen shows and saves a PNG of it. Not part of the test suite
 * (run it by name, see the README). System properties:
 * app.server (server URL; default: the stand-in server started in-process), app.login (email:password to
 * log in with on the login screen), app.png (where to save the picture; default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer stubServer = null;
        String server = System.getProperty("app.server");
        // An empty property counts as unset and starts StubServer on a free port.
        if (server == null || server.isEmpty()) {
            stubServer = StubServer.start(0);
            server = stubServer.baseUrl();
        }
        System.out.println("Server: " + server);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_server_path", server).commit();
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity screen = start(launch);
            Activity launcher = screen;
            // peek leaves the intent queued for getNextStartedActivity below, and keeps a
            // reference to it for handing back the login result later.
            Intent next = shadowOf(launcher).peekNextStartedActivity();
            if (next != null) {
                screen = start(shadowOf(launcher).getNextStartedActivity());
            }
            String login = System.getProperty("app.login");
            // A login is tried only when the launcher opened another screen, taken to be the login
            // form.
            if (login != null && !login.isEmpty() && screen != launcher) {
                String[] parts = login.split(":", 2);
                ((EditText) screen.findViewById(R.id.login_email)).setText(parts[0]);
                ((EditText) screen.findViewById(R.id.login_password)).setText(parts.length > 1 ? parts[1] : "");
                screen.findViewById(R.id.login_button).performClick();
                Activity loginScreen = screen;
                // Gives the login up to 5 seconds to finish the login screen.
                idle(5000, loginScreen::isFinishing);
                if (loginScreen.isFinishing()) {
                    ShadowActivity shadow = shadowOf(loginScreen);
                    // Robolectric does not pass results between activities, so the login screen's
                    // result code and data go to the launcher, matched by the intent it started.
                    shadowOf(launcher).receiveResult(next, shadow.getResultCode(), shadow.getResultIntent());
                    screen = launcher;
                }
                // The condition is never true, so this always idles the full 10 seconds to let
                // work after login run.
                idle(10000, () -> false);
            }
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView(), "  ");
            save(screen.getWindow().getDecorView());
        } finally {
            // Only a server started by this run is stopped; an external app.server is left alone.
            if (stubServer != null) {
                stubServer.stop();
            }
        }
    }

    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idles 3 seconds after setup so startup background work and posted tasks run before the
        // screen is read.
        idle(3000, () -> false);
        return activity;
    }

    /** Runs the main looper while the app's background threads work, until the condition holds or time is up. */
    private static void idle(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each round. The final idle after the loop runs pending
        // main-thread work once more even when time ran out.
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in parentheses; for an empty field with hint Email
            // this prints (Email). With neither, nothing is printed.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void save(View root) throws Exception {
        // A root that was never laid out has zero size, so it is measured at 480 by 800 instead.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("app.png", "target/screen.png"));
        // The absolute form gives a relative path such as target/screen.png a parent folder to
        // create.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
