package com.ixlebex.entrytunes;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixlebex.entrytunes.stubs.ApiStubServer;
import com.ixlebex.entrytunes.utilities.BusProvider;
import com.ixlebex.entrytunes.utilities.download.DownloadHelper;
import com.ixlebex.entrytunes.utilities.song.PlayerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: one replacement API server for the whole run (ApiConfig reads its address from
 * the system property before the app first loads it), activities launched as the system would, and
 * the app's process-wide singletons cleared after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PASSWORD = "secret12";
    protected static ApiStubServer server;
    private static int accounts;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = ApiStubServer.start(0);
            System.setProperty("entrytunes.base_url", server.baseUrl());
        }
    }

    @After
    public void closeActivities() throws Exception {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        ((Map<?, ?>) field(BusProvider.getInstance(), "handlersByType")).clear();
        setStatic(PlayerManager.class, "instance", null);
        setStatic(DownloadHelper.class, "instance", null);
    }

    /**
     * Makes an active account on the server through its own endpoints, as register and activation
     * leave it, and returns its phone number (the password is {@link #PASSWORD}).
     */
    protected static String newAccount() throws Exception {
        String phone = "+62812" + (1000000 + (++accounts) + (System.nanoTime() / 1000 % 1000) * 1000);
        post("user/register", null, "phone_number", phone, "password", PASSWORD, "name", "Tester " + accounts,
                "gender", "m", "birth_date", "1990-01-31");
        post("user/sent_activate_code", null, "phone_number", phone);
        post("user/activation_user", null, "phone_number", phone, "activation_code", server.lastSms(phone));
        return phone;
    }

    /** Signs a new account in through the login screen and returns the tabs it opens. */
    protected MainActivity signIn() throws Exception {
        final LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.phone_number_et)).setText(newAccount());
        ((EditText) login.findViewById(R.id.password_et)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        waitUntil("sign-in", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return next(login, MainActivity.class);
    }

    /** A form POST to the replacement server, as the app sends it; returns the JSON answer. */
    protected static JSONObject post(String path, String apiKey, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        if (apiKey != null) {
            connection.setRequestProperty("X-API-KEY", apiKey);
        }
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(scanner.next());
    }

    /** Creates, starts and resumes an activity from an intent, as the system does. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** Launches the activity that {@code from} has just started, failing if it started another. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return launch(type, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: server replies arrive on other threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
