/*
 * Covers login with phone and captcha, first login, offline refusal, logout, loss of the session,
 * and the main screen's tabs and polling, with Robolectric activities against the in-process
 * backend. Tests either type a phone and captcha on LoginActivity or call login to start signed
 * in. They then drive MainActivity's tabs and check toasts, the next started activity, the
 * preferences named config, and backend.store. The store is also used by the backend's handlers,
 * so tests lock it while they change or read its lists.
 */
package com.selbenia.bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbenia.bb.activity.InitializationActivity;
import com.selbenia.bb.activity.LoginActivity;
import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.service.FileService;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import backend.Store;

/**
 * Puts the empty shadows below in place of Robolectric's own for TabHost and TabSpec, for this
 * class only.
 */
@Config(shadows = {SessionTest.RealTabHost.class, SessionTest.RealTabSpec.class})
public class SessionTest extends BackendTestBase {

    /** Robolectric's TabHost shadows keep no tab views; with the real TabHost the tabs can be tapped. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Empty shadow for TabSpec, paired with RealTabHost.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Nothing is in the store for this phone at the start; firstLoginLeadsToInitialization relies
    // on that.
    private static final String PHONE = "13800000001";

    // Polls until the latest toast has exactly text; some tests below read ShadowToast only once
    // instead.
    private static void assertToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static View tab(MainActivity main, int i) {
        // Tab i's view in the tab widget: 0 index, 1 message, 2 discovery, 3 home, as
        // tabsAndMessageBadge checks.
        return ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(i);
    }

    private static String nextStarted() {
        // Takes the next activity started on the application, or null if none was started.
        Intent intent = shadowOf(App.getApp()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    // Jobs 3-5: key, captcha and login of a user who has a baby, with the login screen's checks.
    @Test
    public void loginWithPhoneAndCaptcha() {
        // A relation of PHONE to a new baby id gives PHONE a baby, so the login ends on
        // MainActivity rather than on the setup screen.
        synchronized (backend.store) {
            Store.Relation relation = new Store.Relation();
            relation.uid = PHONE;
            relation.bid = backend.store.newId();
            backend.store.relations.add(relation);
        }
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Waits for the private field xid to be set before the screen is used.
        waitFor(() -> ReflectionHelpers.getField(login, "xid") != null);
        TextView sendCaptcha = login.findViewById(R.id.sendCaptcha);
        EditText captcha = login.findViewById(R.id.captcha);
        ((EditText) login.findViewById(R.id.phone)).setText("10012345678");
        sendCaptcha.performClick();
        assertToast("请输入正确的手机号码");
        login.findViewById(R.id.validateCaptcha).performClick();
        assertToast("请先获取验证码");
        ((EditText) login.findViewById(R.id.phone)).setText("+86" + PHONE);
        sendCaptcha.performClick();
        // salt being set marks the captcha request as answered; the button then shows a seconds
        // countdown.
        waitFor(() -> ReflectionHelpers.getField(login, "salt") != null);
        assertTrue(sendCaptcha.getText().toString().matches("\\d+秒后获取"));
        // Blank input counts as empty, and a wrong code gets a different toast.
        captcha.setText("  ");
        login.findViewById(R.id.validateCaptcha).performClick();
        assertToast("请输入验证码");
        captcha.setText("x");
        login.findViewById(R.id.validateCaptcha).performClick();
        assertToast("验证码错误");
        // lastCaptcha gives the code the backend issued, which logs in and saves PHONE under
        // config.
        captcha.setText(backend.lastCaptcha(PHONE));
        login.findViewById(R.id.validateCaptcha).performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertEquals(PHONE, login.getSharedPreferences("config", Context.MODE_PRIVATE).getString("phone", null));
    }

    // Job 9: a new user's first login leads to the setup screen.
    @Test
    public void firstLoginLeadsToInitialization() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // PHONE has no relation here, so the login ends on InitializationActivity.
        loginOnScreen(login, PHONE);
        waitFor(login::isFinishing);
        assertEquals(InitializationActivity.class.getName(), nextStarted());
    }

    // Job 8: offline, requests are refused with a toast; online again, the captcha can be asked for.
    @Test
    public void offlineRefusal() {
        ConnectivityManager cm = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the online state can be put back later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected wifi network as the active one, so the login screen already shows the
        // offline toast at start.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("无法连接网络", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.phone)).setText(PHONE);
        login.findViewById(R.id.sendCaptcha).performClick();
        // The second toast is sendCaptcha's refusal.
        assertEquals(2, ShadowToast.shownToastCount());
        // With the online info back, the same button reaches the backend, which salt being set
        // shows.
        shadowOf(cm).setActiveNetworkInfo(online);
        login.findViewById(R.id.sendCaptcha).performClick();
        waitFor(() -> ReflectionHelpers.getField(login, "salt") != null);
    }

    // Job 6: logout from the Home tab; it stops the file service, and the next login starts another.
    @Test
    public void logoutFromHomeTab() throws InterruptedException {
        login(PHONE, 1);
        // Held so that, after logout, the test can check that this thread ends.
        FileService fileService = ServiceFactory.create(FileService.class);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Tab 3 is Home; the logout button is polled for because it appears only after the switch.
        tab(main, 3).performClick();
        waitFor(() -> main.findViewById(R.id.logout) != null);
        main.findViewById(R.id.logout).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.option_layout)).getChildAt(0).performClick();
        assertFalse(App.getApp().isAuthorized());
        assertTrue(main.getSharedPreferences("config", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), nextStarted());
        // Waits at most 10 s for the service thread to end.
        fileService.join(10000);
        assertFalse(fileService.isAlive());
        login(PHONE, 1);
        // A new login gives a live service, so it cannot be the thread that ended.
        assertTrue(ServiceFactory.create(FileService.class).isAlive());
    }

    // Job 7: a reply with X-Status 402 (the server no longer knows the session) logs out.
    @Test
    public void status402LogsOut() {
        login(PHONE, 1);
        synchronized (backend.store) {
            // With the sessions gone, MainActivity's first request is answered with X-Status 402.
            backend.store.sessions.clear();
        }
        Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> !App.getApp().isAuthorized());
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    // Jobs 10, 11: /event/get fills the message badge and clears changed avatars; the four tabs
    // switch, and opening the message tab hides the badge.
    @Test
    public void tabsAndMessageBadge() throws Exception {
        login(PHONE, 1);
        // A one-byte avatar file named after another user, whom PHONE's uploads list below, so
        // /event/get has to delete it.
        File avatar = new File(FileUtils.AVATAR_PATH + "13800000002");
        avatar.getParentFile().mkdirs();
        Files.write(avatar.toPath(), new byte[1]);
        synchronized (backend.store) {
            // 100 notices for PHONE, more than the badge shows, so it reads 99+.
            for (int i = 0; i < 100; i++) {
                Store.Notice notice = new Store.Notice();
                notice.to = PHONE;
                backend.store.notices.add(notice);
            }
            backend.store.user(PHONE).uploads.add("13800000002");
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TextView badge = tab(main, 1).findViewById(R.id.message_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("99+", badge.getText().toString());
        // Polled under the store lock, since the backend empties uploads.
        waitFor(() -> {
            synchronized (backend.store) {
                return backend.store.user(PHONE).uploads.isEmpty();
            }
        });
        assertFalse(avatar.exists());
        TabHost tabHost = main.findViewById(android.R.id.tabhost);
        String[] tags = {"index", "message", "discovery", "home"};
        // The order 2, 3, 0, 1 visits every tab and ends on message, which hides the badge that is
        // checked after the loop.
        for (int i : new int[] {2, 3, 0, 1}) {
            tab(main, i).performClick();
            assertEquals(tags[i], tabHost.getCurrentTabTag());
            // Runs the pending main-looper work, so the fragment shown is visible before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
        }
        assertEquals(View.GONE, badge.getVisibility());
    }

    // Job 10's polling ends with MainActivity: once it is destroyed, no /event/get clears a new upload.
    @Test
    public void pollingStopsAtDestroy() throws Exception {
        login(PHONE, 1);
        synchronized (backend.store) {
            Store.Notice notice = new Store.Notice();
            notice.to = PHONE;
            backend.store.notices.add(notice);
        }
        // The controller is kept so the screen can be paused, stopped and destroyed later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A visible badge shows that one poll has run.
        waitFor(() -> tab(main.get(), 1).findViewById(R.id.message_count).getVisibility() == View.VISIBLE);
        main.pause().stop().destroy();
        synchronized (backend.store) {
            // An upload added after destroy, which a later poll would clear.
            backend.store.user(PHONE).uploads.add("13800000002");
        }
        // Moves the main looper 31 s ahead so that a poll due in that span would run; the sleeps
        // and idles below give any reply time to land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        for (int i = 0; i < 2; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        synchronized (backend.store) {
            assertFalse(backend.store.user(PHONE).uploads.isEmpty());
        }
    }

    // Job 12 from the Home tab: after a publish (refresh(1)) the Index tab shows again, so tapping it stays there.
    @Test
    public void publishFromHomeShowsIndex() {
        login(PHONE, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tab(main.get(), 3).performClick();
        // refresh(1) stands for a publish; after pause and resume, tapping Index has to leave
        // Index current.
        App.getApp().getOnRefreshListener().refresh(1);
        main.pause().resume();
        tab(main.get(), 0).performClick();
        assertEquals("index", ((TabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }
}
