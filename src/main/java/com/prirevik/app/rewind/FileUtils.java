/*
 * Writes byte data to a file, first turning a ByteBuffer or a com.prirevik.base.Buffer into a byte
 * array and sending it through save(byte[], String). Failures are logged and swallowed, so callers
 * get no signal that the file was not written.
 */
package com.prirevik.app.rewind;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Copies from index 0 up to the limit whatever the current position, and leaves the position
     * at the limit.
     */
    public static void save(ByteBuffer buffer, String fileName) {
        byte[] bytes = new byte[buffer.limit()];

        buffer.rewind();
        buffer.get(bytes);

        save(bytes, fileName);
    }

    public static void save(com.prirevik.base.Buffer buffer, String fileName) {
        byte[] bytes = new byte[buffer.getSize()];

        buffer.get(bytes, 0, 0, buffer.getSize());
        save(bytes, fileName);
    }

    public static void save(byte[] data, String fileName) {
        Log.d(TAG, String.format("Saving %s", fileName));
        Log.d(TAG, String.format("Size = %d", data.length));
        File file = new File(fileName);
        FileOutputStream outputStream = null;
        try {
            // FileNotFoundException from the constructor is an IOException; both early returns
            // still run the finally block that closes the stream.
            try {
                outputStream = new FileOutputStream(file);
            } catch (IOException e) {
                Log.e(TAG, "IOException!!!!"); //$NON-NLS-1$
                Log.e(TAG, "Ex:", e); //$NON-NLS-1$
                return;
            }
            try {
                outputStream.write(data);
            } catch (IOException e) {
                Log.e(TAG, "IOException!!!!"); //$NON-NLS-1$
                Log.e(TAG, "Ex:", e); //$NON-NLS-1$
                return;
            }
            Log.d(TAG, "Done saving."); //$NON-NLS-1$
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception when closing output stream!"); //$NON-NLS-1$
                    Log.e(TAG, "Ex:", e); //$NON-NLS-1$
                }
            }
        }
    }
}
