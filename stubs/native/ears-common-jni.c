/*
 * Stand-in for the EARS SDK's licence library libears-common-jni.so: the natives of
 * com.nortaren.ears.common.License. No licence ships and no key exists, so it always refuses:
 * Register, RegisterComponent, RegisterComponents and Replace throw LicenseException, Check
 * answers a refusal, LicenseKeyValuePairs and DeregisterComponent return an error code, and
 * Deregister does nothing.
 */
#include <jni.h>

#define LICENSE_ERROR (-1)

static jint refuse(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "com/nortaren/ears/common/LicenseException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, "no valid licence");
    return LICENSE_ERROR;
}

JNIEXPORT jint JNICALL Java_com_nortaren_ears_common_License_Register(JNIEnv *env, jclass cls,
        jstring license, jstring deviceId, jobject context)
{
    return refuse(env);
}

JNIEXPORT void JNICALL Java_com_nortaren_ears_common_License_Deregister(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_com_nortaren_ears_common_License_RegisterComponent(JNIEnv *env, jclass cls,
        jint component, jstring regCode)
{
    return refuse(env);
}

JNIEXPORT jint JNICALL Java_com_nortaren_ears_common_License_RegisterComponents(JNIEnv *env, jclass cls,
        jobject components)
{
    return refuse(env);
}

JNIEXPORT jint JNICALL Java_com_nortaren_ears_common_License_DeregisterComponent(JNIEnv *env, jclass cls,
        jint component)
{
    return LICENSE_ERROR;
}

JNIEXPORT jint JNICALL Java_com_nortaren_ears_common_License_Replace(JNIEnv *env, jclass cls,
        jstring replaced, jstring replacement, jobject components)
{
    return refuse(env);
}

JNIEXPORT jstring JNICALL Java_com_nortaren_ears_common_License_Check(JNIEnv *env, jclass cls, jstring apikey)
{
    return (*env)->NewStringUTF(env, "refused: no valid licence");
}

JNIEXPORT jint JNICALL Java_com_nortaren_ears_common_License_LicenseKeyValuePairs(JNIEnv *env, jclass cls,
        jint requestedRights, jobject outMap)
{
    return LICENSE_ERROR;
}
