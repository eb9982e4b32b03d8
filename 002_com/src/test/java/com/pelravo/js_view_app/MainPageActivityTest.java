/*
 * Robolectric tests of MainPageActivity's own screen logic, where no app ever loads: the layout
 * with no URL, taking a URL from the starting intent or a later new intent, the two-step back on
 * the startup screen and the back button hiding after three seconds, and failing with the
 * download-timeout code against a socket that never answers. start() runs setup() and then drains
 * the main looper, so posted work has run before each assertion. setUp installs the host for every
 * test.
 */
package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelravo.js_view_app.view.JSViewParent;

import host.HostInstaller;
import host.JsWorld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {
    /**
     * Only the URL text matters to the tests that use it; none of them waits for this address to
     * load.
     */
    private static final String APP_URL = "http://127.0.0.1:1/app/index.html";

    @Before
    public void setUp() {
        HostInstaller.install(RuntimeEnvironment.getApplication());
    }

    private static ActivityController<MainPageActivity> start(Intent intent) {
        ActivityController<MainPageActivity> controller =
                Robolectric.buildActivity(MainPageActivity.class, intent).setup();
        // Runs work queued on the main looper so that layout and any load request have already
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Intent withUrl(String key, String url) {
        return new Intent(Intent.ACTION_MAIN).putExtra(key, url);
    }

    private static JSViewParent parentOf(MainPageActivity activity) {
        return activity.findViewById(R.id.jsViewParent);
    }

    @Test
    public void startLaysOutTheMainPageAndLoadsNothingWithoutUrl() {
        MainPageActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        assertNotNull(activity.findViewById(R.id.rootView));
        assertNotNull(activity.findViewById(R.id.coreDownLoad));
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.jsvTestTips).getVisibility());
        // With no URL extra no JS view is pushed, so there is no top view.
        assertNull(parentOf(activity).getTopJSView());
    }

    @Test
    public void intentWithUrlIsLoadedIntoTheParent() {
        // The URL extra becomes the params URL of the top app, and DEBUG=1 also shows the test
        // tips.
        MainPageActivity activity = start(withUrl("URL", APP_URL).putExtra("DEBUG", "1")).get();
        assertEquals(APP_URL, parentOf(activity).getTopJSView().getMiniApp().getParams().getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jsvTestTips).getVisibility());
    }

    @Test
    public void backOnTheStartupScreenFirstShowsTheBackButtonThenGoesBack() {
        MainPageActivity activity = start(withUrl("URL", APP_URL)).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startupContain).getVisibility());
        View back = activity.findViewById(R.id.back);

        // The first back down is consumed and changes nothing.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, back.getVisibility());
        // The next up shows the back button and the activity stays open.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertFalse(activity.isFinishing());

        // A second up while the button is showing hides the startup screen and finishes the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.startupContain).getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonHidesAgainAfterThreeSeconds() {
        MainPageActivity activity = start(withUrl("URL", APP_URL)).get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Moving the main looper's clock ahead three seconds runs the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());
    }

    @Test
    public void anAppServerThatNeverAnswersFailsTheAppWithATimeout() throws Exception {
        // Backlog 1 and never accepted: the connection can be made but no reply ever comes, so
        // only the download timeout can end the load.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            MainPageActivity activity = start(withUrl("URL", "http://127.0.0.1:" + silent.getLocalPort() + "/app/main.js")).get();
            MiniApp miniApp = parentOf(activity).getTopJSView().getMiniApp();
            // Given a longer wait limit of 20, since the failure comes from the timeout.
            JsWorld.idleUntil(() -> miniApp.getState() == MiniApp.STATE_FAIL, 20);
            ViewGroup startup = activity.findViewById(R.id.startupContain);
            assertEquals(View.VISIBLE, startup.getVisibility());
            String shown = ((TextView) startup.getChildAt(0)).getText().toString();
            // The startup screen stays up and its first TextView shows the timeout error code.
            assertTrue(shown, shown.contains(String.valueOf(MiniAppObserver.ERROR_CODE_MAIN_JS_DOWNLOAD_TIMEOUT)));
        }
    }

    @Test
    public void newIntentWithMiniAppUrlIsLoaded() {
        ActivityController<MainPageActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        // A MINIAPPURL extra is copied into URL on the same intent and then loaded as the top app.
        Intent intent = withUrl("MINIAPPURL", APP_URL);
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP_URL, intent.getStringExtra("URL"));
        assertEquals(APP_URL, parentOf(controller.get()).getTopJSView().getMiniApp().getParams().getUrl());
    }
}
