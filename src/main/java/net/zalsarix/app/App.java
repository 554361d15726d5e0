/*
 * Sets up process-wide state when the application starts and tracks activity lifecycle events.
 * onCreate fills the static context, environment, logging flag and preferences, then registers the
 * instance for lifecycle callbacks; the static getters return null until it has run. The callbacks
 * keep two flags: one for whether an activity is resumed, and one for whether an activity whose
 * class name contains "Billing" exists. The navigation URL is read from stored settings, with the
 * string resource as the default.
 */
package net.zalsarix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.List;

import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;

public class App extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    public static final String ENV_DEV = "dev";
    public static final String ENV_PROD = "prod";
    /**
     * Null until onCreate runs, which is why isDev checks for null before comparing.
     */
    public static String ENV;

    public static boolean LOG_ENABLED = true;

    private static Context context;

    private static SharedPreferences settings;
    private static final String PREFS_NAME = "prefrences";

    // true while an activity is resumed
    private static boolean isAppVisible = false;

    // check if Billing Activity is started
    private static boolean isBillingStarted = false;

    // used inside App only
    private static final String TAG = "App";

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        ENV = ENV_PROD;
        // ENV is set to ENV_PROD just above, so this evaluates to false.
        LOG_ENABLED = ENV.equals(ENV_DEV);
        Log.v(TAG, "onCreate, ENV: " + ENV + ", APP_VERSION: " + BuildConfig.VERSION_NAME + ", INT: " + BuildConfig.VERSION_CODE);

        // getSettings() returns null until this line has run.
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Registering last means the callbacks only run once context and settings are already set.
        registerActivityLifecycleCallbacks(this);
    }

    // install multidex support
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
        // load when onCreate needs them.
        MultiDex.install(this);
    }

    public static boolean isDev() {
        return ENV != null && ENV.equals(ENV_DEV);
    }

    public static Context getAppContext() {
        return App.context;
    }

    public static SharedPreferences getSettings() {
        return settings;
    }

    private static final String PREF_KEY_NAVI_URL = "navi_url";

    // first get navi url from prefrences, if not available simply get it from strings.xml
    public static String getNaviUrl() {
        // Calls getAppContext, so calling this before onCreate has set the context throws a
        // NullPointerException.
        return HSettings.getString(PREF_KEY_NAVI_URL, getAppContext().getString(R.string.navigationUrl));
    }

    public static void setNaviUrl(String url) {
        Log.v(TAG, "setNaviUrl: " + url);
        HSettings.putString(PREF_KEY_NAVI_URL, url);
    }

    public static List<String> getAllNaviUrls() {
        List<String> list = new ArrayList<String>();
        // The result always has two entries, the remote URL first and then the local one, whatever
        // URL is currently stored.
        list.add(getAppContext().getString(R.string.navigationUrl));
        list.add(getAppContext().getString(R.string.navigationUrlLocal));
        return list;
    }

    // check if app is started inside an androidtest
    public static boolean isAndroidTest() {
        try {
            // This lookup succeeds only when the Espresso class is on the classpath;
            // ClassNotFoundException is caught by the Exception handler.
            Class.forName("androidx.test.espresso.Espresso");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /*
     * define activity lifecycle global callbacks
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        String className = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityCreated: " + className);

        // This is a substring match, so names such as "BillingActivity" and "InAppBillingScreen"
        // both set the flag.
        if (className.contains("Billing")) {
            isBillingStarted = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.v(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.v(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());
        isAppVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.v(TAG, "onActivityPaused: " + activity.getClass().getSimpleName());
        // When the user moves from activity A to activity B, A pauses before B resumes, so this
        // flag is briefly false during the switch.
        isAppVisible = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.v(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.v(TAG, "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        String className = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityDestroyed: " + className);

        if (className.contains("Billing")) {
            isBillingStarted = false;
        }
    }
}
