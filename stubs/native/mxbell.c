/*
 * Stand-in for the app's C++ side (Qt/C++), which is not rebuilt here. It implements the native
 * methods that the Java classes call. Each call writes one line: the method's name, then its
 * arguments, each after a space (text as received with line breaks escaped, byte arrays in hex).
 * The line goes to the file named by MXBELL_NATIVE_LOG when it is set, else to standard output.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *openLog(const char *method)
{
    const char *path = getenv("MXBELL_NATIVE_LOG");
    FILE *log = (path && *path) ? fopen(path, "a") : NULL;
    if (!log)
        log = stdout;
    fputs(method, log);
    return log;
}

static void closeLog(FILE *log)
{
    fputc('\n', log);
    if (log == stdout)
        fflush(log);
    else
        fclose(log);
}

/* At most limit bytes of the text's UTF-8 form, as native code reads it; limit < 0: all. */
static void putText(JNIEnv *env, FILE *log, jstring text, jlong limit)
{
    fputc(' ', log);
    if (!text) {
        fputs("null", log);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    for (jlong i = 0; chars[i] && (limit < 0 || i < limit); ++i) {
        if (chars[i] == '\n')
            fputs("\\n", log);
        else if (chars[i] == '\r')
            fputs("\\r", log);
        else
            fputc(chars[i], log);
    }
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_selmevik_bell_SettingsCallbacks_fileDataReceived(JNIEnv *env, jclass cls, jstring data)
{
    FILE *log = openLog("fileDataReceived");
    putText(env, log, data, -1);
    closeLog(log);
}

JNIEXPORT void JNICALL Java_com_selmevik_bell_NotificationCallbacks_jsonReceived(JNIEnv *env, jclass cls, jstring data, jlong length)
{
    FILE *log = openLog("jsonReceived");
    putText(env, log, data, length);
    fprintf(log, " %lld", (long long) length);
    closeLog(log);
}

JNIEXPORT void JNICALL Java_com_selmevik_bell_NotificationCallbacks_newPhoneIDChanged(JNIEnv *env, jclass cls, jstring oldPhoneID, jstring newPhoneID, jstring deviceName)
{
    FILE *log = openLog("newPhoneIDChanged");
    putText(env, log, oldPhoneID, -1);
    putText(env, log, newPhoneID, -1);
    putText(env, log, deviceName, -1);
    closeLog(log);
}

JNIEXPORT void JNICALL Java_com_selmevik_bell_NotificationCallbacks_notificationKeysChanged(JNIEnv *env, jclass cls, jstring apiKey, jstring deviceKey)
{
    FILE *log = openLog("notificationKeysChanged");
    putText(env, log, apiKey, -1);
    putText(env, log, deviceKey, -1);
    closeLog(log);
}

JNIEXPORT void JNICALL Java_com_selmevik_bell_NotificationCallbacks_notificationReceived(JNIEnv *env, jclass cls, jstring cameraID)
{
    FILE *log = openLog("notificationReceived");
    putText(env, log, cameraID, -1);
    closeLog(log);
}

JNIEXPORT void JNICALL Java_com_selmevik_bell_AlertCallbacks_buttonClicked(JNIEnv *env, jclass cls, jint viewTabID, jint buttonIndex)
{
    FILE *log = openLog("buttonClicked");
    fprintf(log, " %d %d", (int) viewTabID, (int) buttonIndex);
    closeLog(log);
}

JNIEXPORT void JNICALL Java_com_selmevik_bell_AlertCallbacks_textfieldTexts(JNIEnv *env, jclass cls, jint viewTabID, jobject texts)
{
    FILE *log = openLog("textfieldTexts");
    fprintf(log, " %d", (int) viewTabID);
    jclass list = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, list, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    jint count = (*env)->CallIntMethod(env, texts, size);
    for (jint i = 0; i < count; ++i) {
        jstring text = (jstring) (*env)->CallObjectMethod(env, texts, get, i);
        putText(env, log, text, -1);
        (*env)->DeleteLocalRef(env, text);
    }
    closeLog(log);
}

/* dataRead is overloaded in Java, so this one takes the long JNI name of (long, byte[], int). */
JNIEXPORT void JNICALL Java_com_selmevik_bell_AudioCallbacks_dataRead__J_3BI(JNIEnv *env, jclass cls, jlong nativeObject, jbyteArray bytes, jint length)
{
    FILE *log = openLog("dataRead");
    fprintf(log, " %lld ", (long long) nativeObject);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    for (jint i = 0; i < length; ++i)
        fprintf(log, "%02x", (unsigned char) data[i]);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    fprintf(log, " %d", (int) length);
    closeLog(log);
}
