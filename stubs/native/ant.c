/*
 * Stand-in for the JSI binding between the JS engine and the renderer (libant.8.0.so): the
 * inject and uninject natives of com.seldanix.forge.NativeBridge.NativeBridge. The engine
 * stand-in runs no JS, so there is nothing to bind.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_seldanix_forge_NativeBridge_NativeBridge_NativeJSCoreInject(
        JNIEnv *env, jclass c, jlong context, jint view, jint token) {
}

JNIEXPORT void JNICALL Java_com_seldanix_forge_NativeBridge_NativeBridge_NativeJSCoreUnInject(
        JNIEnv *env, jclass c, jint view) {
}
