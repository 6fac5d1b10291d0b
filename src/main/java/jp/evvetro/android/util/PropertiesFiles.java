/*
 * Loads and saves java.util.Properties as XML files under the app's private files directory, and
 * offers null-returning key lookups on a loaded Properties. Load and save are synchronized on the
 * same instance, so calls made through INSTANCE never overlap one another.
 */
package jp.evvetro.android.util;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class PropertiesFiles {
    public static final PropertiesFiles INSTANCE;

    static {
        INSTANCE = new PropertiesFiles();
    }

    private PropertiesFiles() {}

    /**
     * Returns the parsed properties only when the file exists and parses. It returns null when the
     * file is missing or reading throws an IOException, including a malformed-XML error, so
     * callers must handle null.
     */
    public final synchronized Properties loadProperties(String fileName, String dirName, Context context) {
        Intrinsics.checkParameterIsNotNull(fileName, "fileName");
        Intrinsics.checkParameterIsNotNull(dirName, "dirName");
        Intrinsics.checkParameterIsNotNull(context, "context");
        final Properties config = new Properties();

        try {
            // dirName is appended directly to the files-directory path, so it must begin with a
            // separator; for example, "/conf" gives ".../files/conf". The directory is created
            // even on a read.
            final String dirPath = context.getFilesDir().toString() + dirName;
            final File dir = new File(dirPath);
            dir.mkdirs();

            final File file = new File(dir, fileName);
            if (file.exists()) {
                config.loadFromXML(new FileInputStream(file));
                return config;
            } else {
                file.toString();
            }
        } catch (final IOException e) {
        }

        // ファイルが存在しない場合や読み込みに失敗した場合は null を返します
        return null;
    }

    /**
     * Overwrites the whole file with every entry in config; failures while writing or closing are
     * swallowed, so the caller gets no signal that saving failed.
     */
    public final synchronized void saveProperties(Properties config, String fileName, String dirName, Context context) {
        Intrinsics.checkParameterIsNotNull(config, "config");
        Intrinsics.checkParameterIsNotNull(fileName, "fileName");
        Intrinsics.checkParameterIsNotNull(dirName, "dirName");
        Intrinsics.checkParameterIsNotNull(context, "context");

        final String dirPath = context.getFilesDir().toString() + dirName;
        final File dir = new File(dirPath);
        dir.mkdirs();

        final File file = new File(dir, fileName);

        FileOutputStream fileOutput = null;
        try {
            fileOutput = new FileOutputStream(file);
            config.storeToXML(fileOutput, null);
        } catch (final IOException e) {
            e.getMessage();
        } finally {
            // The stream is closed only if it was opened, because a failed FileOutputStream
            // constructor leaves fileOutput null.
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (final IOException e) {
                    e.getMessage();
                }
            }
        }
    }

    public static boolean hasKey(Properties config, String key) {
        Intrinsics.checkParameterIsNotNull(config, "config");
        Intrinsics.checkParameterIsNotNull(key, "key");
        return config.containsKey(key);
    }

    /**
     * Returns null for an absent key instead of throwing, so callers must null-check the result.
     */
    public static String getValue(Properties config, String key) {
        Intrinsics.checkParameterIsNotNull(config, "config");
        Intrinsics.checkParameterIsNotNull(key, "key");
        if (config.containsKey(key)) {
            return config.getProperty(key);
        }
        return null;
    }
}
