/*
 * Stand-in for the JS engine (V8 with its JSI binding), built as libv8.1020.so: the JNI natives of
 * com.solvetra.jsi.AbstractLayer. No JS is interpreted. Contexts are counters, announced to
 * AbstractLayer.Extra as they are made and destroyed; NativeEnterLoop blocks until NativeExitLoop
 * is called for the context. A call into JS (NativeCallFunction) and
 * each script run are handed to the host's JS world, host.JsWorld, when the class loader of the
 * caller has one (tests and the launcher play JS there); otherwise nothing happens.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#define MAX_CONTEXTS 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static jlong next_context = 0;
static int exit_requested[MAX_CONTEXTS];

static int slot(jlong handle) {
    return (int) (handle % MAX_CONTEXTS);
}

/* host.JsWorld from the class loader of caller, or NULL. */
static jclass world(JNIEnv *env, jclass caller) {
    jclass class_class = (*env)->FindClass(env, "java/lang/Class");
    jmethodID get_loader = (*env)->GetMethodID(env, class_class, "getClassLoader", "()Ljava/lang/ClassLoader;");
    jobject loader = (*env)->CallObjectMethod(env, caller, get_loader);
    if (loader == NULL) {
        return NULL;
    }
    jclass loader_class = (*env)->FindClass(env, "java/lang/ClassLoader");
    jmethodID load = (*env)->GetMethodID(env, loader_class, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jobject found = (*env)->CallObjectMethod(env, loader, load, (*env)->NewStringUTF(env, "host.JsWorld"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (jclass) found;
}

static jint run(JNIEnv *env, jclass caller, jlong context, jstring code, jstring path) {
    jclass w = world(env, caller);
    if (w == NULL) {
        return 0;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, w, "evaluate", "(JLjava/lang/String;Ljava/lang/String;)I");
    return (*env)->CallStaticIntMethod(env, w, m, context, code, path);
}

/* JSCore */

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeRunJavaScript(
        JNIEnv *env, jclass c, jlong context, jstring code, jstring path) {
    return run(env, c, context, code, path);
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeRunJavaScriptFromFile(
        JNIEnv *env, jclass c, jlong context, jstring desc, jstring path) {
    return run(env, c, context, NULL, path);
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeGetCurrDebugPort(
        JNIEnv *env, jclass c, jlong context) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeEnterLoop(
        JNIEnv *env, jclass c, jlong context) {
    pthread_mutex_lock(&lock);
    while (!exit_requested[slot(context)]) {
        pthread_cond_wait(&changed, &lock);
    }
    exit_requested[slot(context)] = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeExitLoop(
        JNIEnv *env, jclass c, jlong context) {
    pthread_mutex_lock(&lock);
    exit_requested[slot(context)] = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

/* As the engine does, a global context is announced to the Java side (AbstractLayer.Extra) when it
 * is made and when it goes, so that the extensions it holds are destroyed with it. */
static jclass extra_class(JNIEnv *env) {
    return (*env)->FindClass(env, "com/solvetra/jsi/AbstractLayer/AbstractLayer$Extra");
}

JNIEXPORT jlong JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeCreateGlobalContext(
        JNIEnv *env, jclass c, jint group, jint id, jstring name, jint flags, jstring path) {
    pthread_mutex_lock(&lock);
    jlong handle = ++next_context;
    exit_requested[slot(handle)] = 0;
    pthread_mutex_unlock(&lock);
    jclass extra = extra_class(env);
    (*env)->CallStaticIntMethod(env, extra, (*env)->GetStaticMethodID(env, extra, "PlatformInitGlobal", "(JZ)I"),
            handle, JNI_FALSE);
    return handle;
}

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeDestroyGlobalContext(
        JNIEnv *env, jclass c, jlong context) {
    jclass extra = extra_class(env);
    (*env)->CallStaticIntMethod(env, extra, (*env)->GetStaticMethodID(env, extra, "PlatformDeinitGlobal", "(J)I"), context);
}

JNIEXPORT jlong JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024JSCore_NativeGetV8ContextHandle(
        JNIEnv *env, jclass c, jlong context) {
    return context;
}

/* Extra */

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeCallFunction(
        JNIEnv *env, jclass c, jlong context, jlong extra, jobject function, jobjectArray params, jobject result,
        jint options) {
    jclass w = world(env, c);
    if (w == NULL) {
        return 0;
    }
    jlong handle = 0;
    if (function != NULL) {
        jclass function_class = (*env)->GetObjectClass(env, function);
        handle = (*env)->GetLongField(env, function, (*env)->GetFieldID(env, function_class, "handle", "J"));
    }
    jmethodID m = (*env)->GetStaticMethodID(env, w, "call", "(JJJ[Ljava/lang/Object;I)Ljava/lang/Object;");
    jobject value = (*env)->CallStaticObjectMethod(env, w, m, context, extra, handle, params, options);
    if (result != NULL && !(*env)->ExceptionCheck(env)) {
        jclass result_class = (*env)->GetObjectClass(env, result);
        (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, result_class, "data", "Ljava/lang/Object;"), value);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeEvaluate(
        JNIEnv *env, jclass c, jlong context, jstring code, jstring path, jint options) {
    return run(env, c, context, code, path);
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeInterruptEvaluate(
        JNIEnv *env, jclass c, jlong context, jstring code, jstring value) {
    return run(env, c, context, code, NULL);
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeDeclareGlobalProperty(
        JNIEnv *env, jclass c, jlong context, jstring name, jstring value) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeDisclaimGlobalProperty(
        JNIEnv *env, jclass c, jlong context, jlong extra) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Extra_NativeDeclareGlobalClass(
        JNIEnv *env, jclass c, jlong context, jstring name, jstring classPath, jobjectArray methods) {
    return 0;
}

/* Log, Initiator, DevTools, ErrCode */

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Log_NativeEnableTag(
        JNIEnv *env, jclass c, jstring tag) {
}

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Initiator_NativeSetInspectorInfo(
        JNIEnv *env, jclass c, jstring lib, jstring dir) {
}

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Initiator_NativePreset(
        JNIEnv *env, jclass c, jstring base, jstring ca, jstring tags) {
}

JNIEXPORT void JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024Initiator_NativeSetV8Cache(
        JNIEnv *env, jclass c, jboolean enabled) {
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024DevTools_NativeInitial(
        JNIEnv *env, jclass c, jstring version) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024DevTools_NativeStartInspector(
        JNIEnv *env, jclass c, jlong context, jobjectArray domains) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024DevTools_NativeStopInspector(
        JNIEnv *env, jclass c, jlong context) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024DevTools_NativeDispatchProtocolEvent(
        JNIEnv *env, jclass c, jlong context, jstring event, jstring request) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_solvetra_jsi_AbstractLayer_AbstractLayer_00024ErrCode_NativeToString(
        JNIEnv *env, jclass c, jint code) {
    char text[32];
    snprintf(text, sizeof text, "ErrCode(%d)", (int) code);
    return (*env)->NewStringUTF(env, text);
}
