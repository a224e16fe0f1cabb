package com.belronor.wtinsight;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Logging by level: ALog.d, ALog.i, ALog.w and ALog.e. A message is written only when its level is
 * at least minLevel, an android.util.Log priority (8 turns logging off).
 */
final class ALog {
    private ALog() {}

    static int minLevel = Log.INFO;

    static final Logger d = new Logger(Log.DEBUG);
    static final Logger i = new Logger(Log.INFO);
    static final Logger w = new Logger(Log.WARN);
    static final Logger e = new Logger(Log.ERROR);

    /**
     * Logs the throwable as an error, then throws it when it is unchecked.
     */
    static void throwIt(Object tag, Throwable t) {
        e.tagMsg(tag, t);
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
    }

    static final class Logger {
        private final int level;

        private Logger(int level) {
            this.level = level;
        }

        /**
         * Formats with String.format; a format that does not fit its arguments is logged as given.
         */
        void tagFmt(Object tag, String format, Object... args) {
            if (level < minLevel) {
                return;
            }
            String message;
            try {
                message = String.format(Locale.US, format, args);
            } catch (RuntimeException ex) {
                message = format;
            }
            write(tag, message, null);
        }

        /**
         * Joins the parts; a Throwable part is logged with its stack trace.
         */
        void tagMsg(Object tag, Object... parts) {
            if (level < minLevel) {
                return;
            }
            StringBuilder message = new StringBuilder();
            Throwable throwable = null;
            for (Object part : parts) {
                if (part instanceof Throwable && throwable == null) {
                    throwable = (Throwable) part;
                }
                message.append(part);
            }
            write(tag, message.toString(), throwable);
        }

        void msg(Object... parts) {
            tagMsg("ALog", parts);
        }

        private void write(Object tag, String message, @Nullable Throwable throwable) {
            String tagName = tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
            if (throwable != null) {
                message = message + '\n' + Log.getStackTraceString(throwable);
            }
            Log.println(level, tagName, message);
            ALogFileWriter.write(level, tagName, message);
        }
    }
}
