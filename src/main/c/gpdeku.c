/* gpdeku: the native side of NativeBridge. It reaches the Android framework through JNI. */
#include <jni.h>

static jmethodID getViewRootImpl, getSurfaceControl, copy, mirrorSurface, release;
static jclass surfaceControlClass;

JNIEXPORT void JNICALL
Java_com_google_android_play_deku_screencapture_NativeBridge_nativeInitialize(JNIEnv *env, jclass cls) {
    jclass view = (*env)->FindClass(env, "android/view/View");
    jclass root = (*env)->FindClass(env, "android/view/ViewRootImpl");
    jclass sc = (*env)->FindClass(env, "android/view/SurfaceControl");
    if (view == NULL || root == NULL || sc == NULL) return;
    surfaceControlClass = (*env)->NewGlobalRef(env, sc);
    getViewRootImpl = (*env)->GetMethodID(env, view, "getViewRootImpl", "()Landroid/view/ViewRootImpl;");
    if (getViewRootImpl == NULL) return;
    getSurfaceControl = (*env)->GetMethodID(env, root, "getSurfaceControl", "()Landroid/view/SurfaceControl;");
    if (getSurfaceControl == NULL) return;
    copy = (*env)->GetMethodID(env, sc, "<init>", "(Landroid/view/SurfaceControl;Ljava/lang/String;)V");
    if (copy == NULL) return;
    mirrorSurface = (*env)->GetStaticMethodID(env, sc, "mirrorSurface",
            "(Landroid/view/SurfaceControl;)Landroid/view/SurfaceControl;");
    if (mirrorSurface == NULL) return;
    release = (*env)->GetMethodID(env, sc, "release", "()V");
}

JNIEXPORT jobject JNICALL
Java_com_google_android_play_deku_screencapture_NativeBridge_nativeGetSurfaceControl(JNIEnv *env, jclass cls, jobject view) {
    if (view == NULL) return NULL;
    jobject root = (*env)->CallObjectMethod(env, view, getViewRootImpl);
    if (root == NULL) return NULL;
    jobject sc = (*env)->CallObjectMethod(env, root, getSurfaceControl);
    if (sc == NULL) return NULL;
    /* A copy, so that releasing it leaves the window's own control alone. */
    return (*env)->NewObject(env, surfaceControlClass, copy, sc, (*env)->NewStringUTF(env, "gpdeku"));
}

JNIEXPORT jobject JNICALL
Java_com_google_android_play_deku_screencapture_NativeBridge_nativeGetMirrorSurfaceControl(JNIEnv *env, jclass cls, jobject sc) {
    return (*env)->CallStaticObjectMethod(env, surfaceControlClass, mirrorSurface, sc);
}

JNIEXPORT void JNICALL
Java_com_google_android_play_deku_screencapture_NativeBridge_nativeReleaseSurfaceControl(JNIEnv *env, jclass cls, jobject sc) {
    if (sc != NULL) (*env)->CallVoidMethod(env, sc, release);
}
