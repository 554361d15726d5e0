/*
 * Tests Log's in-app buffer and dialogs: the 200-entry limit and last-error record, building the
 * text while another thread logs, dumpBundle only while logging is on, the log dialog's clear,
 * highlight and send buttons, and the six-tap app info dialog. Buttons are pressed through the
 * dialogs, and the main looper is run so that posted work finishes before checks.
 */
package net.zalsarix.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.zalsarix.app.App;
import net.zalsarix.app.MainActivity;
import net.zalsarix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Text of the dialog's standard message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling the looper runs what the click posted, such as dismissing the dialog or opening the
     * next one.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queueKeepsLatest200AndLastError() {
        Log.i("T", "first");
        for (int n = 0; n < 100; n++) {
            Log.d("T", "d" + n);
            Log.w("T", "w" + n);
        }
        Log.v("T", "verbose");
        Log.e("T", "broken");

        String log = Log.getLogStringBuilder().toString();
        assertEquals(200, log.split("\n").length);
        assertFalse(log.contains("| T | Thread: SDK 35 Main Thread | first\n"));
        assertFalse(log.contains("| d0\n"));
        assertTrue(log.contains("| T | Thread: SDK 35 Main Thread | verbose\n"));
        assertTrue(log.endsWith("| T | ERROR | Thread: SDK 35 Main Thread | broken\n"));
        // The last error is also kept apart from the queue, shown at the end of the base info.
        assertTrue(Log.getBaseInfoString(App.getAppContext()).endsWith("LAST ERROR: \nT | Thread: SDK 35 Main Thread\nbroken"));
    }

    @Test
    public void logTextBuildsWhileAnotherThreadLogs() throws Exception {
        for (int n = 0; n < 200; n++) Log.v("T", "fill" + n);
        Thread logger = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) Log.v("T", "busy");
        });
        logger.start();
        try {
            for (int n = 0; n < 200; n++) assertTrue(Log.getLogStringBuilder().length() > 0);
        } finally {
            logger.interrupt();
            logger.join();
        }
    }

    @Test
    public void dumpBundleQueuesOnlyWhileLogEnabled() {
        Bundle bundle = new Bundle();
        bundle.putInt("count", 3);
        Log.dumpBundle("T", bundle);
        // With App.LOG_ENABLED false, dumpBundle leaves nothing in the log.
        assertFalse(Log.getLogStringBuilder().toString().contains("dumpBundle"));

        App.LOG_ENABLED = true;
        try {
            Log.dumpBundle("T", bundle);
            Log.dumpBundle("T", null);
        } finally {
            // Restored in finally, since other tests assert that logging is off.
            App.LOG_ENABLED = false;
        }
        String log = Log.getLogStringBuilder().toString();
        assertTrue(log.contains("| dumpBundle | key: count, val: 3 (java.lang.Integer)\n"));
        // A null bundle is logged as dumpBundle(null) rather than failing.
        assertTrue(log.contains("| dumpBundle(null)\n"));
    }

    @Test
    public void logDialogClearsHighlightsErrorsAndSends() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Log.e("T", "old");
        Log.showDialogLog(activity);
        // The neutral button clears the log, which leaves the placeholder text and drops the
        // stored last error.
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Log is empty.", Log.getLogStringBuilder().toString());
        assertFalse(Log.getBaseInfoString(activity).contains("LAST ERROR"));

        Log.i("T", "fine");
        Log.e("T", "failed");
        Log.showDialogLog(activity);
        AlertDialog dialog = latestDialog();
        Spanned text = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        String[] lines = text.toString().split("\n");
        // One info line and one error line remain after the clear.
        assertEquals(2, lines.length);
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // A single background span covers exactly the error line.
        assertEquals(1, spans.length);
        assertEquals(lines[1], text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertTrue(lines[1].endsWith(" | T | ERROR | Thread: SDK 35 Main Thread | failed"));

        // The negative button opens a share chooser. Its text is the base info, a separator line,
        // then the log text as shown.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[net.zalsarix.app] App debug info", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Log.getBaseInfoString(activity) + "\n\n---------------\n\n" + text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sixQuickTapsOpenAppInfo() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        HSettings.putString("navi_url", "http://localhost:8080/");
        TextView label = activity.findViewById(R.id.label);
        assertEquals("Zalsarix", label.getText().toString());
        // Five taps open nothing; the sixth opens the app info dialog.
        for (int n = 0; n < 5; n++) label.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        label.performClick();

        String info = message(latestDialog());
        assertTrue(info.startsWith("Package: net.zalsarix.app\nENV: prod\nAPP_VERSION: 4.3.6\nAPP_VERSION_INT: 2021100745\n"));
        assertTrue(info.contains("Installer: null (NOT Play Store)\n"));
        assertTrue(info.contains("Screen: 320 x 470 x 1.0\n"));
        // Stored preferences appear in the info, one per line.
        assertTrue(info.contains("Preferences: \nnavi_url: http://localhost:8080/\n"));

        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        // The neutral button opens the navi URL list with the stored localhost entry, item 1,
        // checked.
        assertEquals(1, latestDialog().getListView().getCheckedItemPosition());
    }
}
