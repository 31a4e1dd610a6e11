/*
 * Stand-in for the app's renderer native-lib, which is not rebuilt here: one JNI function for each
 * native method of NativeAssimpView, with the same signatures. It renders nothing.
 * nativeAssimpCreated reads the model file at the given path and, once read, calls back
 * loadFinish() on the view; nodeShow hides a node type when its second argument is false and shows
 * it again when true, and keeps which types are hidden, also shown in the system property
 * "native-lib.hidden" (the names joined by commas); the other calls are taken and dropped.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_NODES 32
#define NAME_LENGTH 64

static char hidden[MAX_NODES][NAME_LENGTH];
static int hiddenCount = 0;

#define VIEW(name) Java_com_cn_zenvalio_boneapp_assimp_NativeAssimpView_##name

JNIEXPORT void JNICALL VIEW(nativeAssimpCreated)(JNIEnv *env, jobject view, jobject surface, jobject assetManager,
        jstring objectResName, jint modelCcw, jint screenWidth, jint canvasType) {
    const char *path = (*env)->GetStringUTFChars(env, objectResName, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, objectResName, path);
    if (file == NULL) {
        return;
    }
    char buffer[8192];
    while (fread(buffer, 1, sizeof buffer, file) > 0) {
    }
    fclose(file);
    jclass viewClass = (*env)->GetObjectClass(env, view);
    (*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, viewClass, "loadFinish", "()V"));
}

static void publishHidden(JNIEnv *env) {
    char joined[MAX_NODES * NAME_LENGTH] = "";
    for (int i = 0; i < hiddenCount; i++) {
        if (i > 0) strcat(joined, ",");
        strcat(joined, hidden[i]);
    }
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID setProperty = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, setProperty, (*env)->NewStringUTF(env, "native-lib.hidden"),
            (*env)->NewStringUTF(env, joined));
}

JNIEXPORT void JNICALL VIEW(nodeShow)(JNIEnv *env, jobject view, jstring nodename, jboolean show) {
    const char *name = (*env)->GetStringUTFChars(env, nodename, NULL);
    int found = -1;
    for (int i = 0; i < hiddenCount; i++) {
        if (strcmp(hidden[i], name) == 0) found = i;
    }
    if (!show && found < 0 && hiddenCount < MAX_NODES) {
        strncpy(hidden[hiddenCount], name, NAME_LENGTH - 1);
        hiddenCount++;
    } else if (show && found >= 0) {
        memmove(hidden[found], hidden[found + 1], (size_t) (hiddenCount - found - 1) * NAME_LENGTH);
        hiddenCount--;
    }
    (*env)->ReleaseStringUTFChars(env, nodename, name);
    publishHidden(env);
}

JNIEXPORT void JNICALL VIEW(nativeAssimpDestroyed)(JNIEnv *env, jobject view) {}
JNIEXPORT void JNICALL VIEW(nativeAssimpDoFrame)(JNIEnv *env, jobject view) {}
JNIEXPORT void JNICALL VIEW(nativeRotate)(JNIEnv *env, jobject view, jfloat degrees) {}
JNIEXPORT void JNICALL VIEW(nativeAssimpChanged)(JNIEnv *env, jobject view, jint width, jint height) {}
JNIEXPORT void JNICALL VIEW(nativeAssimpScaleAsync)(JNIEnv *env, jobject view, jfloat scaleFactorDiff) {}
JNIEXPORT void JNICALL VIEW(nativeAssimpScale)(JNIEnv *env, jobject view, jfloat scaleFactorDiff) {}
JNIEXPORT void JNICALL VIEW(nativeAssimpMove)(JNIEnv *env, jobject view, jfloat distanceX, jfloat distanceY, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL VIEW(initModel)(JNIEnv *env, jobject view, jfloat x, jfloat y, jfloat z, jfloat scale) {}
JNIEXPORT void JNICALL VIEW(nativeAssimpScrollAsync)(JNIEnv *env, jobject view, jint x, jint y) {}
JNIEXPORT void JNICALL VIEW(nativeAssimpScroll)(JNIEnv *env, jobject view, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL VIEW(nativeDoubleTap)(JNIEnv *env, jobject view) {}
