package com.selbenia.bb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Store;
import com.selbenia.bb.activity.MainActivity;

/**
 * Starts the backend replacement (stubs/server) on free ports for each test and points App's
 * hosts at it; they are read at request time, and FileService reads FILE_HOST/FILE_PORT when a
 * login starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        backend.start(0, 0, 0);
        App.HTTP_HOST = "http://127.0.0.1:" + backend.httpPort();
        App.IMAGE_HOST = "http://127.0.0.1:" + backend.imagePort();
        App.FILE_HOST = "127.0.0.1";
        App.FILE_PORT = backend.filePort();
    }

    @After
    public void stopBackend() throws InterruptedException {
        backend.stop();
        // Replies still on their way (answered, or refused now) reach this test's screens, not the next test.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Fast path: a session made by the backend, stored as LoginActivity stores it. */
    protected void login(String phone, int state) {
        Store.Session session = backend.login(phone);
        App.getApp().setAuthority(session.xid, session.key, phone, state, 0);
    }

    /** Logs in on the login screen as a user does: phone, get captcha, the captcha, login. */
    protected void loginOnScreen(Activity login, String phone) {
        // The key of onCreate must be there first, or it could replace the one the captcha was sent with.
        waitFor(() -> ReflectionHelpers.getField(login, "xid") != null);
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        login.findViewById(R.id.sendCaptcha).performClick();
        waitFor(() -> ReflectionHelpers.getField(login, "salt") != null);
        ((EditText) login.findViewById(R.id.captcha)).setText(backend.lastCaptcha(phone));
        login.findViewById(R.id.validateCaptcha).performClick();
        waitFor(() -> App.getApp().isAuthorized());
    }

    /** MainActivity (logged in) switched to tab tag ("index", "message", "discovery", "home") once its view is made. */
    protected static ActivityController<MainActivity> openTab(String tag) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.get().getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main;
    }

    /** The next screen of type that from started (other screens it started are passed over), built and shown. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("not started: " + type.getSimpleName(), intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
