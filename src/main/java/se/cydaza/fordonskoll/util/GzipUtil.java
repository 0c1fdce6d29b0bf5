/*
 * Converts strings to gzip-compressed UTF-8 bytes and back: compress encodes and gzips in one
 * write, and decompress streams the decoded text out in 4096-char chunks. Both release their
 * streams through closeQuietly and, on an IOException, print the stack trace and return null.
 */
package se.cydaza.fordonskoll.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    public static String decompress(byte[] compressedBytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressedBytes);
        GZIPInputStream gis = null;
        InputStreamReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            gis = new GZIPInputStream(bais);
            reader = new InputStreamReader(gis, "UTF-8");
            char[] buffer = new char[4096];
            int charsRead;
            // read returns -1 at end of stream, so the loop ends only when the gzip data is used
            // up.
            while ((charsRead = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, charsRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the reader also closes the GZIPInputStream it wraps.
            closeQuietly(reader);
        }
        return sb.toString();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    public static byte[] compress(String input) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        
        try {
            gos = new GZIPOutputStream(baos);
            gos.write(input.getBytes("UTF-8"));
            // finish writes the gzip trailer, so it must run before toByteArray or the bytes would
            // be incomplete.
            gos.finish();
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(gos);
        }
    }
}
