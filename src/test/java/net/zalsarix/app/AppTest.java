/*
 * Robolectric tests of app start-up, activity lifecycle logging and choosing the navi URL through
 * the debug dialog. Each test inspects App's static state and the shared in-app log text that Log
 * builds.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import net.zalsarix.app.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Whole in-app log as one string, as Log renders it.
     */
    private static String log() {
        return Log.getLogStringBuilder().toString();
    }

    @Test
    public void startCreatesAppFromManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(App.ENV_PROD, App.ENV);
        assertFalse(App.LOG_ENABLED);
        assertFalse(App.isDev());
        assertNotNull(App.getSettings());
        // The start-up line carries the tag, thread, ENV and both version values in one entry.
        assertTrue(log().contains("| App | Thread: SDK 35 Main Thread | onCreate, ENV: prod, APP_VERSION: 4.3.6, INT: 2021100745"));
        assertFalse(App.isAndroidTest());
    }

    @Test
    public void activityLifecycleIsLogged() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        String log = log();
        // Each lifecycle callback of MainActivity must have left its own log line.
        for (String event : Arrays.asList("Created", "Started", "Resumed", "Paused", "Stopped", "Destroyed")) {
            assertTrue(event, log.contains(" | onActivity" + event + ": MainActivity"));
        }
    }

    @Test
    public void naviUrlDefaultsToResourceAndDialogStoresPick() {
        // With no stored choice, the navi URL is the first entry of the list.
        assertEquals(Arrays.asList("https://zalsarix.net/", "http://localhost:8080/"), App.getAllNaviUrls());
        assertEquals("https://zalsarix.net/", App.getNaviUrl());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Log.showDialogBaseUrl(activity);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The current URL is preselected, then item 1 is clicked.
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Runs the work the click posted to the main looper, so the stored value, toast and
        // dismissal can be checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://localhost:8080/", App.getNaviUrl());
        assertEquals("Navi URL: http://localhost:8080/", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // setNaviUrl also takes a URL that is not in the list.
        App.setNaviUrl("https://example.org/");
        assertEquals("https://example.org/", App.getNaviUrl());
    }
}
