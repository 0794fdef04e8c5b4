package com.selbenia.bb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Store;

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
    public void stopBackend() {
        backend.stop();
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
}
