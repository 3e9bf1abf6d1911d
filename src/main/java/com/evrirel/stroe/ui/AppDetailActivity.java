/*
 * Screen class that exposes a static formatter for byte counts.
 */
package com.evrirel.stroe.ui;

import java.util.Locale;

public class AppDetailActivity extends BaseActivity {

    /** The size in megabytes, as "1.5M". */
    public static String formatSize(long size) {
        // Example: 1572864 / 1048576 = 1.5, printed as "1.5M". Locale.US keeps the dot as the
        // decimal separator.
        return String.format(Locale.US, "%.1fM", size / 1048576f);
    }
}
