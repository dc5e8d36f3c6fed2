/*
 * Stand-in for the EARS SDK's local reference database library libears-local-jni.so. The app
 * only loads it; the database stand-in is Java (com.nortaren.ears.local in stubs/java).
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
