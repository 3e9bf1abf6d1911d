/*
 * Singleton that writes to Logcat under one tag. debug writes at debug level, while info and log
 * both write at info level.
 */
package util;

import android.util.Log;

public class AppLogger {
    private static final String TAG = "AppStore";
    private static final AppLogger instance = new AppLogger();

    public static AppLogger getInstance() {
        return instance;
    }

    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void log(String msg) {
        Log.i(TAG, msg);
    }
}
