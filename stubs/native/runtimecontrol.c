/*
 * Stand-in for the web runtime's control library (libruntimecontrol.so). The real library drives
 * the web runtime, a renderer, which this project does not rebuild. Each native method of
 * WebRuntimeControlService logs one line with its arguments through android.util.Log under the
 * tag "WebRuntimeNative", and succeeds.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LOG_TAG "WebRuntimeNative"

static void logLine(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, LOG_TAG);
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Appends " <text of s>" to line, which holds size bytes. */
static void append(JNIEnv *env, char *line, size_t size, jstring s) {
    const char *text = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    size_t used = strlen(line);
    snprintf(line + used, size - used, " %s", text == NULL ? "null" : text);
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, text);
    }
}

JNIEXPORT jint JNICALL
Java_com_amazon_webruntime_WebRuntimeControlService_native_1Initialize(JNIEnv *env, jobject self) {
    logLine(env, "Initialize");
    return 0;
}

JNIEXPORT void JNICALL
Java_com_amazon_webruntime_WebRuntimeControlService_native_1Destroy(JNIEnv *env, jobject self) {
    logLine(env, "Destroy");
}

JNIEXPORT jint JNICALL
Java_com_amazon_webruntime_WebRuntimeControlService_native_1StartChrome(JNIEnv *env, jobject self,
        jstring dataPath, jobjectArray commandLineArgs) {
    char line[4096] = "StartChrome";
    append(env, line, sizeof line, dataPath);
    jsize count = commandLineArgs == NULL ? 0 : (*env)->GetArrayLength(env, commandLineArgs);
    for (jsize i = 0; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, commandLineArgs, i);
        append(env, line, sizeof line, arg);
        (*env)->DeleteLocalRef(env, arg);
    }
    logLine(env, line);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_amazon_webruntime_WebRuntimeControlService_native_1StopChrome(JNIEnv *env, jobject self) {
    logLine(env, "StopChrome");
}

JNIEXPORT void JNICALL
Java_com_amazon_webruntime_WebRuntimeControlService_native_1SetCookie(JNIEnv *env, jobject self,
        jstring url, jstring data) {
    char line[4096] = "SetCookie";
    append(env, line, sizeof line, url);
    append(env, line, sizeof line, data);
    logLine(env, line);
}

JNIEXPORT void JNICALL
Java_com_amazon_webruntime_WebRuntimeControlService_native_1RequestProcessScores(JNIEnv *env, jobject self) {
    logLine(env, "RequestProcessScores");
}

JNIEXPORT void JNICALL
Java_com_amazon_webruntime_WebRuntimeControlService_native_1ClearData(JNIEnv *env, jobject self) {
    logLine(env, "ClearData");
}

JNIEXPORT void JNICALL
Java_com_amazon_webruntime_WebRuntimeControlService_native_1OnLocationUpdate(JNIEnv *env, jobject self,
        jobject location) {
    char line[4096] = "OnLocationUpdate";
    jstring text = NULL;
    if (location != NULL) {
        jclass object = (*env)->FindClass(env, "java/lang/Object");
        jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
        text = (jstring) (*env)->CallObjectMethod(env, location, toString);
        (*env)->DeleteLocalRef(env, object);
    }
    append(env, line, sizeof line, text);
    logLine(env, line);
}
