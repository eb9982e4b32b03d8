/*
 * Stand-in for the forge renderer (libforge.1659.0a51.so): the JNI natives of
 * com.seldanix.forge.NativeBridge.NativeBridge and NativeBridge_TaskRunner. Nothing is drawn and no
 * native task runs: render-target and bitmap-store handles are counters, a draw returns no flags,
 * and the JPEG and bitmap-cache codecs report failure so that Java decodes by itself. The core's
 * shared data is kept per process.
 */
#include <jni.h>
#include <pthread.h>

#define F(name) Java_com_seldanix_forge_NativeBridge_NativeBridge_##name
#define T(name) Java_com_seldanix_forge_NativeBridge_NativeBridge_1TaskRunner_##name
#define SHARED_KEYS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong next_runtime = 0;
static jint next_bitmap = 0;
static jint shared[SHARED_KEYS];
static int shared_set[SHARED_KEYS];

JNIEXPORT jstring JNICALL F(NativeReadMainJsInfo)(JNIEnv *env, jclass c, jint id, jstring data) {
    return NULL;
}

JNIEXPORT jstring JNICALL F(NativeReadMainJsInfoFromFile)(JNIEnv *env, jclass c, jint id, jstring path) {
    return NULL;
}

JNIEXPORT jstring JNICALL F(NativeReadFileJsvSign)(JNIEnv *env, jclass c, jstring path, jboolean sign) {
    return NULL;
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
