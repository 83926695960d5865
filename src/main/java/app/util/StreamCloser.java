/*
 * Closes Closeables, skipping nulls and swallowing IOException, so a failed close neither throws
 * nor stops the remaining ones from closing.
 */
package app.util;

import java.io.Closeable;
import java.io.IOException;

public final class StreamCloser {

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            close(closeable);
        }
    }

}
