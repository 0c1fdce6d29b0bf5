package se.cydaza.fordonskoll.util;

import android.content.Context;

/**
 * JNI bridge to the {@code libread} shared library.
 */
public final class A {

    static {
        // Runs once on first use of the class, so a missing library fails here and not at a later
        // native call.
        System.loadLibrary("read");
    }

    public static native String a(Context context, String key, int length);

    public static native String b(Context context);

    public static native String c(Context context);
}
