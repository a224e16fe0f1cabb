package com.belronor.wtinsight;

import android.util.Log;

/**
 * Log channels of the libraries the SDK uses, and the SDK's log level.
 */
enum AppLog {
    LOG_PICASSO(Log.VERBOSE);

    private final int level;

    AppLog(int level) {
        this.level = level;
    }

    /**
     * Whether this channel's messages reach the system log at the current level.
     */
    boolean isLogSys() {
        return level >= ALog.minLevel;
    }

    static void setMinLevel(int minLevel) {
        ALog.minLevel = minLevel;
    }
}
