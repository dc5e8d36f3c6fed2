/*
 * Stand-in for the EARS SDK's extractor library libears-xtr-jni.so. The app only loads it; the
 * extraction stand-in is Java (com.nortaren.ears.xtr in stubs/java).
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
