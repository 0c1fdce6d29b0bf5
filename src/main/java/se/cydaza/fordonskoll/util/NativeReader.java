package se.cydaza.fordonskoll.util;

import android.content.Context;

/**
 * Reads the vehicle service's addresses and request header from the native library.
 */
public final class NativeReader {

    /**
     * index 0 is the vehicle, 1 its technical data and 2 its photo.
     */
    public static String getUrl(Context context, String licenseNumber, int index) {
        return A.a(context, licenseNumber, index);
    }

    public static String getHeaderName(Context context) {
        return A.b(context);
    }

    public static String getHeaderValue(Context context) {
        return A.c(context);
    }
}
