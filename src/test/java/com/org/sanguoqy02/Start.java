/*
 * Boots the app inside Robolectric, then runs a script from standard input against the game's
 * activity and prints every side effect. main runs the class through JUnit. Its one test, run,
 * sets up the splash and waits for MainActivity.mActivity, then sends each script line either to a
 * timed wait or to call, which invokes a MainActivity method by reflection. Every step ends in
 * pass, the only place time moves. pass drains Robolectric's records, using the counters and the
 * service map kept in fields so that each event is printed once.
 */
package com.org.sanguoqy02;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.plugin.cloudapp.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: Android's part is played by Robolectric (the app installed with its permissions
 * granted, MyApplication, the launcher SplashActivity, then the activity it opens); Unity's part
 * reads lines "MethodName arg …" from standard input and calls the game's MainActivity by name.
 * "sleep MS" lets MS milliseconds pass. After each line it prints what the system showed or did.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Application app;
    private ShadowApplication system;
    /**
     * How many broadcasts, toasts and dialogs are already printed, used as start indices into
     * Robolectric's growing lists; notifications instead holds the last count seen.
     */
    private int broadcasts, toasts, dialogs, notifications;
    /**
     * Services started through pass, keyed by class name: a repeated start reuses the instance,
     * and a stop destroys it and removes it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Lets the harness run as a plain program; the exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        system = shadowOf(app);
        // Grants every permission the manifest requests, read back from the installed package, so
        // the app's permission checks see them as granted.
        system.grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits at most 200 steps of 50 ms, about 10 seconds, for the game activity to set
        // MainActivity.mActivity; the loop ends either way.
        for (int i = 0; i < 200 && MainActivity.mActivity == null; i++) {
            pass(50);
        }
        pass(0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            // Limit 2 keeps the arguments as one string, so call can split them by the chosen
            // method's parameter count; a blank line gives an empty first word.
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (words[0].equals("sleep")) {
                // Runs in steps of 50 ms, rounding up: sleep 120 passes 50 three times, 150 ms in
                // all, and sleep 0 passes none.
                for (int ms = Integer.parseInt(words[1]); ms > 0; ms -= 50) {
                    pass(50);
                }
            } else {
                call(words[0], words.length > 1 ? words[1] : "");
                pass(0);
            }
        }
    }

    /** Calls the game's public method by name, the arguments converted to its parameter types. */
    private void call(String name, String rest) throws Exception {
        for (Method method : MainActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A method qualifies only if its name matches and it has parameters exactly when text
            // follows the name; getMethods lists inherited methods too, in no set order, so among
            // same-named overloads whichever comes first is taken.
            if (!method.getName().equals(name) || (types.length == 0) != rest.isEmpty()) {
                continue;
            }
            // The limit lets the last parameter take the rest with its spaces: for two String
            // parameters, "a b c" gives "a" and "b c".
            String[] words = rest.split(" ", Math.max(types.length, 1));
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length && i < words.length; i++) {
                // int and boolean parameters are parsed, and other parameters get the String;
                // Boolean.valueOf gives false for anything but "true" in any case.
                args[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i])
                        : types[i] == boolean.class ? (Object) Boolean.valueOf(words[i]) : words[i];
            }
            Object result = method.invoke(MainActivity.mActivity, args);
            if (method.getReturnType() != void.class) {
                System.out.println("returns: " + result);
            }
            return;
        }
        System.out.println("no public method " + name);
    }

    /** Lets ms milliseconds pass for the app and the background work, then prints what showed. */
    private void pass(long ms) throws Exception {
        // The real sleep lets background threads progress; idleFor then moves the main looper's
        // clock by the same amount and runs the tasks that fall due.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        List<Intent> sent = system.getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            System.out.println("[broadcast] " + sent.get(broadcasts));
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        // Started activities in the game's or plugin's packages are built and resumed with their
        // intent, so a game screen really runs; others are only printed.
        for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) {
            System.out.println("[activity started] " + intent);
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.startsWith("com.org.sanguoqy02") || name.startsWith("com.plugin.cloudapp")) {
                Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity.class), intent).setup();
            }
        }
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            System.out.println("[service started] " + intent);
            // The package manager maps the intent, implicit or explicit, to the manifest's service
            // class.
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Each start, first or repeated, delivers onStartCommand with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            // A stop for a service not in the map is reported as not running and destroys nothing.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            System.out.println("[service stopped] " + intent + (service == null ? " (not running)" : ""));
            if (service != null) {
                service.destroy();
            }
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            AlertDialog dialog = (AlertDialog) shown.get(dialogs);
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(
                Application.NOTIFICATION_SERVICE)).getAllNotifications();
        // Notifications are compared by count only: when the number posted changes, the whole list
        // is printed again.
        if (posted.size() != notifications) {
            notifications = posted.size();
            for (Notification n : posted) {
                System.out.println("[notification] " + n.extras.get(Notification.EXTRA_TITLE) + ": "
                        + n.extras.get(Notification.EXTRA_TEXT));
            }
            System.out.println("[notifications] " + notifications + " shown");
        }
    }
}
