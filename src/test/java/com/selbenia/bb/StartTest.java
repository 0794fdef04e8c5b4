/*
 * Robolectric tests that start the package's launcher activity and follow where it forwards: to
 * the login screen when nothing is stored, or to the main tabs after a login. The shared launch
 * helper resolves the launcher intent, runs StartActivity through setup, checks that it finishes
 * and forwards to the expected class, and returns that forwarded intent. Each test then builds its
 * target activity from that intent and inspects the resulting screen. The login test also renders
 * the whole window into target/start.png.
 */
package com.selbenia.bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.selbenia.bb.activity.LoginActivity;
import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.activity.StartActivity;
import com.selbenia.bb.fragment.IndexFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/** The start: the manifest's launcher routes on the stored login. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends BackendTestBase {

    /**
     * The README's start run: the backend is up (the base), the launcher leads to the login screen,
     * whose picture is written to target/start.png.
     */
    @Test
    public void launcherWithoutLoginShowsLogin() throws Exception {
        // Building the activity from the forwarded intent, not a fresh one, keeps the test on the
        // real launch path.
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch(LoginActivity.class)).setup().get();
        assertTrue(login.findViewById(R.id.phone) instanceof EditText);
        assertTrue(login.findViewById(R.id.captcha) instanceof EditText);
        // The screen has its session key from the backend.
        waitFor(() -> ReflectionHelpers.getField(login, "xid") != null);

        View decor = login.getWindow().getDecorView();
        DisplayMetrics screen = login.getResources().getDisplayMetrics();
        // Measuring and laying out the decor view with EXACTLY specs at the full screen size gives
        // it real bounds before it is drawn into the bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        // With the class's native graphics mode, draw produces real pixels in this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // compress returns false if encoding or writing fails; PNG is lossless, so the quality
            // value has no effect.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    @Test
    public void launcherWithLoginShowsMainTabs() {
        // A login is stored before launch, so StartActivity forwards to MainActivity instead.
        login("13800000001", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch(MainActivity.class)).setup().get();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // The tag doubles as the assertion message, so a missing spec names its tab.
        for (String tag : new String[]{"index", "message", "discovery", "home"}) {
            assertNotNull(tag, shadowOf(tabs).getSpecByTag(tag));
        }
        assertEquals("index", tabs.getCurrentTabTag());
        // The index fragment is registered under the same tag as the current tab.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("index") instanceof IndexFragment);
    }

    /** Starts the package's launcher activity and returns the intent it forwards to, which must open target. */
    private static Intent launch(Class<? extends Activity> target) {
        App app = App.getApp();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher must resolve to StartActivity.
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // StartActivity finishes during setup, having only routed.
        assertTrue(start.isFinishing());
        // getNextStartedActivity takes the next intent recorded on the shadow.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }
}
