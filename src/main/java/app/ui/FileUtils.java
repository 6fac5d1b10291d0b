/*
 * Reads a whole file into a byte array whose size is taken from File.length().
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    public static byte[] readBytes(File file) throws IOException {
        // The length is read before the stream opens, so an empty file gives a zero-length array.
        byte[] ret = new byte[(int) file.length()];
        try (FileInputStream stream = new FileInputStream(file)) {
            //noinspection ResultOfMethodCallIgnored
            stream.read(ret);
        }
        return ret;
    }

}
