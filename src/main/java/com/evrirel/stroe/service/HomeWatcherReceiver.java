/*
 * Kills the app's own process when system dialogs are closed because of the home key or the screen
 * lock. Any other reason, including recent apps, assist or no reason at all, is only logged.
 */
package com.evrirel.stroe.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.AppLogger;

public class HomeWatcherReceiver extends BroadcastReceiver {
    AppLogger logger = AppLogger.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("HomeWatcherReceiver-----------------   onReceive: action: " + action);
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // android.intent.action.CLOSE_SYSTEM_DIALOGS
            String reason = intent.getStringExtra("reason");
            logger.debug("HomeWatcherReceiver-----------------   reason: " + reason);

            // The comparisons put the constant first, so a missing "reason" extra (null) falls
            // through to the final else.
            if ("homekey".equals(reason)) {
                // 短按Home键
                logger.debug("HomeWatcherReceiver-----------------   homekey");
            }
            else if ("recentapps".equals(reason)) {
                // 长按Home键 或者 activity切换键
                logger.debug("HomeWatcherReceiver-----------------   long press home key or activity switch");
                return;
            }
            else if ("lock".equals(reason)) {
                // 锁屏
                logger.debug("HomeWatcherReceiver-----------------   lock");
            }
            else if ("assist".equals(reason)) {
                logger.debug("HomeWatcherReceiver-----------------   assist");
                return;
            }
            else {
                return;
            }

            // Reached only for "homekey" and "lock", because every other branch returns first.
            killApp();
        }
    }

    private void killApp() {
        // Ends this process at once. Components get no lifecycle callbacks first, so unsaved state
        // is lost.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
