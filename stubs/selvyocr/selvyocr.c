/*
 * Stand-in for libselvyocr-lib.so, the SELVY OCR engine that
 * com.rallelix.selvyocr.hyundaielevator.SelvyRecognizer loads with
 * System.loadLibrary("selvyocr-lib").
 *
 * This is NOT the OCR engine: it recognises nothing. It exports the four natives SelvyRecognizer
 * declares (instance methods), prints one line per call to standard output, and answers every
 * recognition with the same "nothing recognised" result that SelvyRecognizer.recognize itself
 * returns for a missing bitmap: [{'result':'fail'}]. Its callers look for "success" in the
 * result, so they take this as a failed recognition.
 */
#include <jni.h>
#include <stdio.h>

static const char NOTHING_RECOGNISED[] = "[{'result':'fail'}]";

JNIEXPORT void JNICALL
Java_com_rallelix_selvyocr_hyundaielevator_SelvyRecognizer_nInitialize(JNIEnv *env, jobject thiz)
{
    printf("selvyocr: nInitialize()\n");
    fflush(stdout);
}

JNIEXPORT jstring JNICALL
Java_com_rallelix_selvyocr_hyundaielevator_SelvyRecognizer_nRecognize(JNIEnv *env, jobject thiz,
        jobject bmp, jint param1, jboolean param2, jstring param3)
{
    const char *text = param3 ? (*env)->GetStringUTFChars(env, param3, NULL) : NULL;
    printf("selvyocr: nRecognize(%s, %d, %s, ", bmp ? "bitmap" : "null", (int)param1,
           param2 ? "true" : "false");
    if (text)
        printf("\"%s\")\n", text);
    else
        printf("null)\n");
    fflush(stdout);
    if (text)
        (*env)->ReleaseStringUTFChars(env, param3, text);
    return (*env)->NewStringUTF(env, NOTHING_RECOGNISED);
}

JNIEXPORT void JNICALL
Java_com_rallelix_selvyocr_hyundaielevator_SelvyRecognizer_nFinalize(JNIEnv *env, jobject thiz)
{
    printf("selvyocr: nFinalize()\n");
    fflush(stdout);
}

/* The result of the last recognition, which is always the "nothing recognised" answer. */
JNIEXPORT jstring JNICALL
Java_com_rallelix_selvyocr_hyundaielevator_SelvyRecognizer_nGetResultJson(JNIEnv *env, jobject thiz)
{
    printf("selvyocr: nGetResultJson()\n");
    fflush(stdout);
    return (*env)->NewStringUTF(env, NOTHING_RECOGNISED);
}
