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

    @Nullable private static File file;

    private ALogFileWriter() {}

    static synchronized void init(Context context) {
        file = new File(context.getCacheDir(), FILE_NAME);
    }

    static synchronized void write(int level, String tag, String message) {
        if (file == null) {
            return;
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(System.currentTimeMillis() + " " + level + " " + tag + ": " + message + "\n");
        } catch (IOException ex) {
            file = null;
        }
    }
}
