/*
 * Stand-in for the forge renderer (libforge.1659.0a51.so): the JNI natives of
 * com.seldanix.forge.NativeBridge.NativeBridge and NativeBridge_TaskRunner. Nothing is drawn and no
 * native task runs: render-target and bitmap-store handles are counters, a draw returns no flags,
 * and the JPEG and bitmap-cache codecs report failure so that Java decodes by itself. The core's
 * shared data is kept per process. A script's info is "header;;;;sign;;;;md5": the stand-in can't
 * read a signed header, so it gives "{}" and no signature, with the script's real MD5.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#define F(name) Java_com_seldanix_forge_NativeBridge_NativeBridge_##name
#define T(name) Java_com_seldanix_forge_NativeBridge_NativeBridge_1TaskRunner_##name
#define SHARED_KEYS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong next_runtime = 0;
static jint next_bitmap = 0;
static jint shared[SHARED_KEYS];
static int shared_set[SHARED_KEYS];

/* "prefix<md5 of bytes in hex>suffix", the MD5 taken with java.security.MessageDigest; NULL on error. */
static jstring md5_info(JNIEnv *env, jbyteArray bytes, const char *prefix, const char *suffix) {
    jclass digest_class = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID get = (*env)->GetStaticMethodID(env, digest_class, "getInstance",
                                              "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject digest = (*env)->CallStaticObjectMethod(env, digest_class, get, (*env)->NewStringUTF(env, "MD5"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID run = (*env)->GetMethodID(env, digest_class, "digest", "([B)[B");
    jbyteArray sum = (jbyteArray) (*env)->CallObjectMethod(env, digest, run, bytes);
    jbyte raw[16];
    (*env)->GetByteArrayRegion(env, sum, 0, 16, raw);
    char text[256];
    int n = snprintf(text, sizeof text - 40, "%s", prefix);
    for (int i = 0; i < 16; i++) {
        n += snprintf(text + n, 3, "%02x", (unsigned char) raw[i]);
    }
    snprintf(text + n, sizeof text - n, "%s", suffix);
    return (*env)->NewStringUTF(env, text);
}

/* The file's bytes, or NULL when it can't be read. */
static jbyteArray file_bytes(JNIEnv *env, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) {
        return NULL;
    }
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    char *data = malloc(size > 0 ? size : 1);
    size_t got = fread(data, 1, size, file);
    fclose(file);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) got);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) got, (const jbyte *) data);
    free(data);
    return bytes;
}

JNIEXPORT jstring JNICALL F(NativeReadMainJsInfo)(JNIEnv *env, jclass c, jint id, jstring data) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "()[B");
    return md5_info(env, (jbyteArray) (*env)->CallObjectMethod(env, data, get_bytes), "{};;;;;;;;", "");
}

JNIEXPORT jstring JNICALL F(NativeReadMainJsInfoFromFile)(JNIEnv *env, jclass c, jint id, jstring path) {
    jbyteArray bytes = file_bytes(env, path);
    return bytes == NULL ? NULL : md5_info(env, bytes, "{};;;;;;;;", "");
}

JNIEXPORT jstring JNICALL F(NativeReadFileJsvSign)(JNIEnv *env, jclass c, jstring path, jboolean sign) {
    jbyteArray bytes = file_bytes(env, path);
    if (bytes == NULL) {
        return NULL;
    }
    char size[32];
    snprintf(size, sizeof size, ";;;;;;;;%d", (int) (*env)->GetArrayLength(env, bytes));
    return md5_info(env, bytes, "", size);
}

JNIEXPORT void JNICALL F(NativeUpdateGLContextToken)(JNIEnv *env, jclass c, jlong canvas, jint token) {
}

JNIEXPORT void JNICALL F(NativeTerminateSyncThread)(JNIEnv *env, jclass c, jlong canvas) {
}

JNIEXPORT void JNICALL F(NativeOnTouchEvent)(JNIEnv *env, jclass c, jlong rt, jint state, jfloat x, jfloat y,
                                            jfloat vx, jfloat vy) {
}

JNIEXPORT void JNICALL F(NativeOnHoverEvent)(JNIEnv *env, jclass c, jlong rt, jfloat x, jfloat y) {
}

JNIEXPORT void JNICALL F(NativeSetUptimeFromJava)(JNIEnv *env, jclass c, jlong uptime) {
}

JNIEXPORT jint JNICALL F(NativeSample)(JNIEnv *env, jclass c, jint x) {
    return x;
}

JNIEXPORT jint JNICALL F(NativeCompressBitmap)(JNIEnv *env, jclass c, jobject bitmap, jstring path) {
    return -1;
}

JNIEXPORT jint JNICALL F(NativeDecompressBitmap)(JNIEnv *env, jclass c, jstring path, jint store, jintArray out) {
    return -1;
}

JNIEXPORT void JNICALL F(NativeImageResample)(JNIEnv *env, jclass c, jint mode, jobject src, jobject dst) {
}

JNIEXPORT jint JNICALL F(NativeTryTurboJpeg)(JNIEnv *env, jclass c, jstring path, jstring track, jint width,
                                            jint max, jboolean bytes, jint store, jintArray out) {
    return -1;
}

JNIEXPORT void JNICALL F(NativeSetCoreSharedData)(JNIEnv *env, jclass c, jint key, jint value) {
    if (key >= 0 && key < SHARED_KEYS) {
        pthread_mutex_lock(&lock);
        shared[key] = value;
        shared_set[key] = 1;
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT jint JNICALL F(NativeGetCoreSharedData)(JNIEnv *env, jclass c, jint key) {
    jint value = -1;
    if (key >= 0 && key < SHARED_KEYS) {
        pthread_mutex_lock(&lock);
        if (shared_set[key]) {
            value = shared[key];
        }
        pthread_mutex_unlock(&lock);
    }
    return value;
}

JNIEXPORT void JNICALL F(NativeMarkGLViewStatus)(JNIEnv *env, jclass c, jlong rt, jboolean loaded) {
}

JNIEXPORT jlong JNICALL F(NativeCreateForgeRT)(JNIEnv *env, jclass c, jlong canvas, jint mode, jint fps) {
    pthread_mutex_lock(&lock);
    jlong handle = ++next_runtime;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL F(NativeUpdateCompAuth)(JNIEnv *env, jclass c, jlong rt, jobjectArray names, jstring key,
                                              jintArray values) {
}

JNIEXPORT void JNICALL F(NativeUpdateNetStatus)(JNIEnv *env, jclass c, jlong rt, jstring type, jint connected) {
}

JNIEXPORT void JNICALL F(NativeUpdateForgeRTDynamicSet)(JNIEnv *env, jclass c, jlong rt, jstring json) {
}

JNIEXPORT void JNICALL F(NativeForgeRTOnScreenHidden)(JNIEnv *env, jclass c, jlong rt) {
}

JNIEXPORT void JNICALL F(NativeForgeRTOnScreenShow)(JNIEnv *env, jclass c, jlong rt) {
}

JNIEXPORT void JNICALL F(NativeForgeRTShowAuthCorner)(JNIEnv *env, jclass c, jlong rt, jint corner) {
}

JNIEXPORT void JNICALL F(NativeReleaseForgeRT)(JNIEnv *env, jclass c, jlong rt) {
}

JNIEXPORT jint JNICALL F(NativeForgeRTOnDraw)(JNIEnv *env, jclass c, jlong rt, jlong time) {
    return 0;
}

JNIEXPORT jint JNICALL F(NativeBmpStoreNewBitmap)(JNIEnv *env, jclass c, jint store, jint w, jint h, jint len) {
    pthread_mutex_lock(&lock);
    jint id = ++next_bitmap;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jint JNICALL F(NativeBmpStoreClearBitmap)(JNIEnv *env, jclass c, jint store, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL F(NativeBmpStoreRemoveBitmap)(JNIEnv *env, jclass c, jint store, jint id) {
    return 0;
}

JNIEXPORT void JNICALL T(NativeCleanup)(JNIEnv *env, jclass c, jlong thread) {
}

JNIEXPORT void JNICALL T(NativeRun)(JNIEnv *env, jclass c, jlong runner, jlong task, jint delay) {
}

JNIEXPORT void JNICALL T(NativeBenchmark)(JNIEnv *env, jclass c, jlong runner) {
}

JNIEXPORT void JNICALL T(NativeBenchmark2)(JNIEnv *env, jclass c, jlong loop) {
}
