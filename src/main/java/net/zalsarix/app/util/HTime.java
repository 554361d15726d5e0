/*
 * Formats the current time as sortable text.
 */
package net.zalsarix.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HTime {

    // current time as "yyyy-MM-dd HH:mm:ss"
    public static String ms2YmdHisText() {
        // Locale.US keeps ASCII digits whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
