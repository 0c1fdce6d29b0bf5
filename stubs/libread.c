/*
 * Stand-in for libread, the maker's native library behind util/A, which can't be had here.
 * It hands out the addresses of the stub vehicle service (stubs/java/.../VehicleService.java):
 * <base>/<fordon|tekniskadata|foto>/<key>, where <base> is the system property
 * fordonskoll.service (default http://127.0.0.1:8765), and a request header of its own.
 */
#include <jni.h>
#include <stdio.h>

static const char *PATHS[] = { "fordon", "tekniskadata", "foto" };

JNIEXPORT jstring JNICALL Java_se_cydaza_fordonskoll_util_A_a(JNIEnv *env, jclass cls, jobject context,
        jstring key, jint index) {
    if (key == NULL || index < 0 || index > 2) {
        return NULL;
    }
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring base = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "fordonskoll.service"), (*env)->NewStringUTF(env, "http://127.0.0.1:8765"));

    const char *b = (*env)->GetStringUTFChars(env, base, NULL);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    char url[2048];
    int n = snprintf(url, sizeof url, "%s/%s/", b, PATHS[index]);
    // The key goes into the path percent-encoded, byte by byte of its UTF-8.
    for (const unsigned char *p = (const unsigned char *) k; *p && n < (int) sizeof url - 4; p++) {
        if ((*p >= 'A' && *p <= 'Z') || (*p >= 'a' && *p <= 'z') || (*p >= '0' && *p <= '9')) {
            url[n++] = (char) *p;
        } else {
            n += snprintf(url + n, 4, "%%%02X", *p);
        }
    }
    url[n] = '\0';
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, base, b);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL Java_se_cydaza_fordonskoll_util_A_b(JNIEnv *env, jclass cls, jobject context) {
    return (*env)->NewStringUTF(env, "X-Stub-Key");
}

JNIEXPORT jstring JNICALL Java_se_cydaza_fordonskoll_util_A_c(JNIEnv *env, jclass cls, jobject context) {
    return (*env)->NewStringUTF(env, "stub-key-1");
}
