/*
 * Stand-in for the game's native engine, libpizzaboy_native.so (the engine is not part of this
 * repository). Each JNI function prints its call and arguments to Java's System.err.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jclass printStream = (*env)->GetObjectClass(env, err);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

#define CALL(name) Java_com_privelio_pizzaboy_PizzaBoyNative_##name

JNIEXPORT void JNICALL CALL(start)(JNIEnv *env, jclass cls)
{
    print(env, "engine: start()");
}

JNIEXPORT void JNICALL CALL(stop)(JNIEnv *env, jclass cls)
{
    print(env, "engine: stop()");
}

JNIEXPORT void JNICALL CALL(init)(JNIEnv *env, jclass cls, jint width, jint height)
{
    char line[64];
    snprintf(line, sizeof line, "engine: init(%d, %d)", (int) width, (int) height);
    print(env, line);
}

JNIEXPORT void JNICALL CALL(update)(JNIEnv *env, jclass cls)
{
    print(env, "engine: update()");
}

JNIEXPORT void JNICALL CALL(touchInput)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint action)
{
    char line[96];
    snprintf(line, sizeof line, "engine: touchInput(%.1f, %.1f, %d)", x, y, (int) action);
    print(env, line);
}

JNIEXPORT void JNICALL CALL(onAlertClosed)(JNIEnv *env, jclass cls, jint status)
{
    char line[48];
    snprintf(line, sizeof line, "engine: onAlertClosed(%d)", (int) status);
    print(env, line);
}

JNIEXPORT void JNICALL CALL(onTextInput)(JNIEnv *env, jclass cls, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char line[128];
    snprintf(line, sizeof line, "engine: onTextInput(%s)", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    print(env, line);
}

JNIEXPORT void JNICALL CALL(submitTouchInput)(JNIEnv *env, jclass cls)
{
    print(env, "engine: submitTouchInput()");
}
