/*
 * Stand-in for the native mihomo proxy core (libmihomo.so), which cannot be built here.
 * It implements the six JNI entry points of com.garberio.helper.MihomoCore and keeps only
 * whether a core is running. It proxies no traffic. Each call that returns a string answers ""
 * on success and an error text otherwise, as the Java callers expect.
 */
#include <jni.h>
#include <string.h>

static int running = 0;

static int is_blank(JNIEnv *env, jstring s) {
    if (s == NULL) return 1;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    int blank = 1;
    for (const char *p = c; *p; p++) {
        if (*p != ' ' && *p != '\n' && *p != '\r' && *p != '\t') { blank = 0; break; }
    }
    (*env)->ReleaseStringUTFChars(env, s, c);
    return blank;
}

JNIEXPORT jstring JNICALL Java_com_garberio_helper_MihomoCore_nativeVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jstring JNICALL Java_com_garberio_helper_MihomoCore_nativeValidate(JNIEnv *env, jclass cls,
        jstring yaml, jstring homeDir) {
    return (*env)->NewStringUTF(env, is_blank(env, yaml) ? "config is empty" : "");
}

JNIEXPORT jstring JNICALL Java_com_garberio_helper_MihomoCore_nativeStart(JNIEnv *env, jclass cls,
        jstring homeDir, jstring yaml, jint tunFd, jstring ctlAddr, jstring secret, jobject protector) {
    if (is_blank(env, yaml)) return (*env)->NewStringUTF(env, "config is empty");
    if (tunFd < 0) return (*env)->NewStringUTF(env, "invalid tun fd");
    running = 1;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_garberio_helper_MihomoCore_nativeStop(JNIEnv *env, jclass cls) {
    running = 0;
}

JNIEXPORT jstring JNICALL Java_com_garberio_helper_MihomoCore_nativeReload(JNIEnv *env, jclass cls, jstring yaml) {
    if (!running) return (*env)->NewStringUTF(env, "core is not running");
    if (is_blank(env, yaml)) return (*env)->NewStringUTF(env, "config is empty");
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_garberio_helper_MihomoCore_nativeCloseAllConnections(JNIEnv *env, jclass cls) {
}
