package net.zalsarix.app.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.DisplayMetrics;

import java.security.MessageDigest;

import net.zalsarix.app.App;

public class HDevice {

    public static final int SCREEN_WIDTH = 2;
    public static final int SCREEN_HEIGHT = 3;

    /**
     * Fingerprint of the app's signing certificate with the given digest ("MD5", "SHA1"), as hex
     * pairs joined by ':'; null when the package has no signature or the digest fails.
     */
    @SuppressWarnings("deprecation")
    public static String getCertificate(Application app, String algorithm) {
        try {
            Signature[] signatures = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) return null;
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray())) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // SCREEN_WIDTH or SCREEN_HEIGHT in pixels
    public static int getScreenSize(int which) {
        DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
        return which == SCREEN_WIDTH ? metrics.widthPixels : which == SCREEN_HEIGHT ? metrics.heightPixels : 0;
    }

    public static float getScreenDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }
}
