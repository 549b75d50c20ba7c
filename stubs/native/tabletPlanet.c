/*
 * Stand-in for the native vector renderer "tabletPlanet" that TabletPlanetVectorRenderEngine loads.
 * The real renderer is not available: this placeholder fills every bitmap it is handed with one
 * solid colour and answers as the callers expect. It opens no document and writes no file.
 */
#include <jni.h>

#define PLACEHOLDER_COLOUR ((jint) 0xFF8FA8C8)

static void fill(JNIEnv *env, jobject bitmap) {
    if (bitmap == NULL) return;
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID erase = (*env)->GetMethodID(env, bitmapClass, "eraseColor", "(I)V");
    if (erase == NULL) return; /* exception pending */
    (*env)->CallVoidMethod(env, bitmap, erase, PLACEHOLDER_COLOUR);
}

JNIEXPORT jboolean JNICALL
Java_com_welvovel_tabletplanet_nativecore_TabletPlanetVectorRenderEngine_render(JNIEnv *env, jclass cls,
        jstring path, jobject bitmap, jint page, jint width, jint height, jint flags, jfloat pageWidth) {
    fill(env, bitmap);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_welvovel_tabletplanet_nativecore_TabletPlanetVectorRenderEngine_renderTilePrimitive(JNIEnv *env, jclass cls,
        jobject bitmap, jint from, jint to, jint flags, jfloat scale) {
    fill(env, bitmap);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_welvovel_tabletplanet_nativecore_TabletPlanetVectorRenderEngine_renderTiles(JNIEnv *env, jclass cls,
        jstring path, jobjectArray tiles, jint width, jint height, jint channels, jint flags, jfloat scale) {
    if (tiles == NULL) return JNI_FALSE;
    jsize count = (*env)->GetArrayLength(env, tiles);
    for (jsize i = 0; i < count; i++) {
        jobject tile = (*env)->GetObjectArrayElement(env, tiles, i);
        fill(env, tile);
        (*env)->DeleteLocalRef(env, tile);
    }
    return JNI_TRUE;
}

/* No document is kept open, so there is nothing to open or close. */
JNIEXPORT jboolean JNICALL
Java_com_welvovel_tabletplanet_nativecore_TabletPlanetVectorRenderEngine_openDoc(JNIEnv *env, jclass cls, jstring uri) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_welvovel_tabletplanet_nativecore_TabletPlanetVectorRenderEngine_closeResources(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

/* The placeholder hands no bitmap to fill here, so it writes nothing and says so. */
JNIEXPORT jboolean JNICALL
Java_com_welvovel_tabletplanet_nativecore_TabletPlanetVectorRenderEngine_renderToDisk(JNIEnv *env, jclass cls,
        jstring png, jstring xml, jint from, jint to, jint flags, jint channels, jfloat scale) {
    return JNI_FALSE;
}
