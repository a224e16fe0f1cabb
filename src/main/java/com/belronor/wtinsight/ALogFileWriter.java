package com.belronor.wtinsight;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends what ALog writes to alog.txt in the app's cache folder, from init on.
 */
final class ALogFileWriter {
    private static final String FILE_NAME = "alog.txt";

    @Nullable private static Writer writer;

    private ALogFileWriter() {}

    /**
     * Opens the file once; later calls keep the writer already open.
     */
    static synchronized void init(Context context) {
        if (writer != null) {
            return;
        }
        try {
            writer = new FileWriter(new File(context.getCacheDir(), FILE_NAME), true);
        } catch (IOException ex) {
            writer = null;
        }
    }

    /**
     * Each line is flushed, so the file holds it even if the process dies; a failed write stops
     * the file logging.
     */
    static synchronized void write(int level, String tag, String message) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(System.currentTimeMillis() + " " + level + " " + tag + ": " + message + "\n");
            writer.flush();
        } catch (IOException ex) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }
}
