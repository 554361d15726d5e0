/*
 * Wraps android.util.Log so that every message is also kept in an in-memory list of the latest 200
 * formatted lines. It also provides a hidden debug dialog that shows app and device info, that
 * list, and a Navi URL picker. Each logging method first calls addToQueue and then forwards to
 * Logcat only when App.LOG_ENABLED is set; e() also remembers the message as lastError.
 * processDebugClicks opens showDialogDebug after a burst of taps, and that dialog's Log and Navi
 * URL buttons lead on to showDialogLog and showDialogBaseUrl. The static queue and lastError are
 * shared by all callers.
 */
package net.zalsarix.app.util;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.zalsarix.app.App;
import net.zalsarix.app.BuildConfig;

@SuppressWarnings("unused")
public class Log {

    /**
     * Formatted lines, oldest at the head; used as a FIFO whose head is dropped once it grows past
     * QUEUE_MAX.
     */
    private static final Queue<String> queue = new LinkedList<>();

    /**
     * Upper bound on queue size; also shown in the log dialog's title.
     */
    private static final int QUEUE_MAX = 200;

    /**
     * Count of quick successive taps, compared against the threshold in processDebugClicks.
     */
    private static int debugClicks = 0;
    /**
     * Time in ms of the previous tap; 0 until the first tap, so the first tap never counts as
     * quick.
     */
    private static long debugClickLast = 0L;
    /**
     * Latest error text from e(), printed at the end of getBaseInfoString and reset by the log
     * dialog's Clear button.
     */
    private static String lastError;

    // LOG METHODS
    // -----------------------------------------------------------------------------------------------------------------

    public static void i(String tag, String msg) {
        // Queued before the LOG_ENABLED check, so the in-app log fills even when Logcat output is
        // off.
        addToQueue(tag, msg);
        if (App.LOG_ENABLED) android.util.Log.i(tag, "| Thread: " + Thread.currentThread().getName()+ " | " + msg);
    }

    public static void e(String tag, String msg) {
        // The "ERROR" level puts " | ERROR | " into the line, which getLogStringBuilder matches to
        // highlight it.
        addToQueue(tag, msg, "ERROR");
        // Only the most recent error is kept; each call overwrites the previous one.
        lastError = tag + " | Thread: " + Thread.currentThread().getName() + "\n" + msg;
        if (App.LOG_ENABLED) android.util.Log.e(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
    }

    public static void d(String tag, String msg) {
        addToQueue(tag, msg);
        if (App.LOG_ENABLED) android.util.Log.d(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
    }

    public static void v(String tag, String msg) {
        addToQueue(tag, msg);
        if (App.LOG_ENABLED) android.util.Log.v(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
    }

    public static void w(String tag, String msg) {
        addToQueue(tag, msg);
        if (App.LOG_ENABLED) android.util.Log.w(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
    }

    public static void dumpBundle(String tag, Bundle b) {
        // Unlike the other methods, nothing is queued here when logging is disabled.
        if (App.LOG_ENABLED) {
            if(b == null) {
                addToQueue(tag, "dumpBundle(null)");
                android.util.Log.d(tag, "| dumpBundle(null)");
            } else {
                for (String key : b.keySet()) {
                    Object o = b.get(key);
                    // One entry per key, showing the value and its runtime class, with "[null]"
                    // for both when the value is null.
                    String msg = String.format("dumpBundle | key: %s, val: %s (%s)", key, o != null ? o.toString() : "[null]", o != null ? o.getClass().getName() : "[null]");
                    addToQueue(tag, msg);
                    if (App.LOG_ENABLED) android.util.Log.d(tag, "| " + msg);
                }
            }
        }
    }

    private static void addToQueue(String tag, String msg) {
        addToQueue(tag, msg, null);
    }

    /**
     * Static synchronized, so concurrent loggers add under the class lock; any exception, such as
     * one from time formatting, is swallowed so logging never throws into the caller.
     */
    private static synchronized void addToQueue(String tag, String msg, String level) {
        try {
            queue.add(HTime.ms2YmdHisText() + " | " + tag + (level != null ? " | " + level : "") + " | Thread: " + Thread.currentThread().getName() + " | " + msg);
            // Each call adds exactly one line, so one poll keeps the size at most 200: the 201st
            // line evicts the oldest.
            if (queue.size() > QUEUE_MAX) queue.poll();
        } catch (Exception e) {}
    }

    // -----------------------------------------------------------------------------------------------------------------


    // DEBUG METHODS
    // -----------------------------------------------------------------------------------------------------------------

    public static void processDebugClicks(final Context ctx) {
        // A tap within 3 s of the previous one increments the count, and a longer gap resets it to
        // 0. Starting from 0, taps two to six raise it to 5, so six quick taps open the dialog.
        debugClicks = debugClickLast > (System.currentTimeMillis() - 3000L) ? debugClicks+1 : 0;
        if (debugClicks > 4) {
            showDialogDebug(ctx);
            debugClicks = 0;
        }
        // Updated after the check so the 3 s window is measured between consecutive taps, not from
        // the first tap.
        debugClickLast = System.currentTimeMillis();
    }

    public static void showDialogDebug(final Context ctx) {
        final String msg = getBaseInfoString(ctx);
        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle("App info").setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        }).setNegativeButton("Log", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { showDialogLog(ctx); }
        }).setNeutralButton("Navi URL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { showDialogBaseUrl(ctx); }
        }).create();
        // The message TextView is looked up only after show(), because the dialog's views exist
        // only once it is shown; the smaller text fits the long report.
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setTextSize(11f);
    }

    public static void showDialogLog(final Context ctx) {
        // The log text is built once when the dialog opens; lines logged afterwards appear only
        // when it is reopened.
        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle("Last " + QUEUE_MAX + " log messages").setMessage(getLogStringBuilder()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).setNegativeButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "["+ctx.getPackageName()+"] App debug info");
                // String concatenation turns the spannable log into plain text, so the error
                // highlighting is not sent.
                i.putExtra(android.content.Intent.EXTRA_TEXT, getBaseInfoString(ctx) +"\n\n---------------\n\n" + getLogStringBuilder());
                ctx.startActivity(Intent.createChooser(i, null));
            }
        }).setNeutralButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears only the in-memory copy and the stored error; Logcat output is untouched.
                // Under the class lock that guards adds.
                synchronized (Log.class) {
                    queue.clear();
                }
                lastError = null;
            }
        }).create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setTextSize(10f);
    }

    public static void showDialogBaseUrl(final Context ctx) {
        final List<String> urls = App.getAllNaviUrls();
        // A null list means no picker is shown.
        if (urls == null) return;
        final String[] urlsArr = new String[urls.size()];
        urls.toArray(urlsArr);
        // indexOf gives -1 when the current URL is not in the list, and the dialog then starts
        // with no item checked.
        int checked = urls.indexOf(App.getNaviUrl());
        new AlertDialog.Builder(ctx).setTitle("Navi URL").setSingleChoiceItems(urlsArr, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A valid choice is saved through App.setNaviUrl, confirmed with a toast, and
                // closes the dialog at once.
                if (which >= 0 && which <= urls.size()-1) {
                    String url = urls.get(which);
                    App.setNaviUrl(url);
                    Toast.makeText(ctx, "Navi URL: " + url, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            }
        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    public static String getBaseInfoString(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("Package: ").append(ctx.getPackageName()).append("\n");

        sb.append("ENV: ").append(App.ENV).append("\n");
        sb.append("APP_VERSION: ").append(BuildConfig.VERSION_NAME).append("\n");
        sb.append("APP_VERSION_INT: ").append(BuildConfig.VERSION_CODE).append("\n");


        sb.append("-------------------------------------------\n");
        PackageManager pm = ctx.getPackageManager();
        // A failure in this block skips only the remaining installer, size and target lines; the
        // rest of the report still builds.
        try {
            // Store Information
            ApplicationInfo i = pm.getApplicationInfo(ctx.getPackageName(), 0);
            String installer = pm.getInstallerPackageName(i.packageName);
            // Any installer other than the Play Store package name, including null, is reported as
            // "NOT Play Store".
            sb.append("Installer: ").append(installer).append(" (").append("com.android.vending".equals(installer) ? "Play Store" : "NOT Play Store").append(")").append("\n");
            // APK Size & Target
            sb.append("APK size: ").append(HFileSystem.readableFileSize(new File(i.publicSourceDir).length())).append("\n");
            sb.append("targetSdkVersion: ").append(i.targetSdkVersion).append("\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Signature
        sb.append("Signature MD5: ").append(HDevice.getCertificate((Application)App.getAppContext(), "MD5")).append("\n");
        sb.append("Signature SHA1: ").append(HDevice.getCertificate((Application)App.getAppContext(), "SHA1")).append("\n");

        sb.append("-------------------------------------------\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK_INT: " + Build.VERSION.SDK_INT + ")").append("\n");
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        sb.append("Model: ").append(Build.BRAND).append(", ").append(Build.MODEL).append("\n");
        sb.append("Product: ").append(Build.PRODUCT ).append(" (").append(Build.DEVICE).append(")").append("\n");
        sb.append("Screen: ").append(HDevice.getScreenSize(HDevice.SCREEN_WIDTH)).append(" x ");
        sb.append(HDevice.getScreenSize(HDevice.SCREEN_HEIGHT)).append(" x ");
        sb.append(HDevice.getScreenDensity(App.getAppContext())).append("\n");

        sb.append("-------------------------------------------\n");
        // The preference dump is appended as HSettings.getAll returns it, after a line break.
        sb.append("Preferences: ").append("\n").append(HSettings.getAll(false)).append("\n");


        // LAST ERROR
        if (lastError != null) {
            // This section appears only if e() was called since start-up or the last Clear.
            sb.append("-------------------------------------------\n");
            sb.append("LAST ERROR: ").append("\n").append(lastError);
        }

        return sb.toString();
    }

    /**
     * Static synchronized like addToQueue, so a logger on another thread can't change the list
     * while it is iterated.
     */
    public static synchronized SpannableStringBuilder getLogStringBuilder() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Placeholder text shown for an empty queue; it is cleared before the first real line is
        // appended.
        sb.append("Log is empty.");
        if (queue.size() > 0) {
            sb.clear();
            for (String s : queue) {
                // Highlighting relies on the marker addToQueue inserts for errors, so any line
                // whose text contains " | ERROR | " is coloured too.
                if (s.contains(" | ERROR | ")) {
                    SpannableString s2 = new SpannableString(s);
                    // White text on a dark red background over the whole line; flags 0 use the
                    // default span behaviour.
                    s2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                    s2.setSpan(new BackgroundColorSpan(Color.rgb(160,44,44)), 0, s.length(), 0);
                    sb.append(s2);
                } else {
                    sb.append(s);
                }
                // Every line, including the last, ends with a newline.
                sb.append("\n");
            }
        }
        return sb;
    }

    // -----------------------------------------------------------------------------------------------------------------

}
