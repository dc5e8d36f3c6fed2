/*
 * Stand-in for the Alreza native decoder libCoreDecoder.so behind the natives of
 * com.alreza.decoder.CD. It decodes this simple coding from the audio it is given:
 *
 * A buffer of 1024 samples at 8 kHz is 32 slots of 32 samples. A slot's level is the mean of
 * |sample|; a slot reads 1 when its level is at least half the loudest slot's, else 0. Slots 0-15
 * carry a 16-bit codeword, most significant bit first, and slots 16-31 the same bits inverted; a
 * buffer whose halves don't match that way carries no packet, and ms stays null. With a packet:
 * ms is the codeword in decimal, tS the buffer's timestamp, cP 5040 and cO 108. For every buffer:
 * cSS is its RMS x 100 / 32768, at least 1 when it is not silent; sS is Red under 5, Amber under
 * 20, Green from 20; sC and msC are Weak, Medium and Strong to match.
 *
 * pC() and i(context) make a context and a handle, c(handle) and pD(context) free them; prD fills
 * a new com.alreza.decoder.PD and calls cedl.pDR with it once for every buffer.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define SLOTS 32

struct context { int slots; };
struct handle { struct context *context; };

JNIEXPORT jlong JNICALL Java_com_alreza_decoder_CD_pC(JNIEnv *env, jclass cls)
{
    struct context *c = malloc(sizeof *c);
    if (c)
        c->slots = SLOTS;
    return (jlong)(intptr_t)c;
}

JNIEXPORT jlong JNICALL Java_com_alreza_decoder_CD_i(JNIEnv *env, jclass cls, jlong context)
{
    struct handle *h = malloc(sizeof *h);
    if (h)
        h->context = (struct context *)(intptr_t)context;
    return (jlong)(intptr_t)h;
}

JNIEXPORT void JNICALL Java_com_alreza_decoder_CD_c(JNIEnv *env, jclass cls, jlong handle)
{
    free((void *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_alreza_decoder_CD_pD(JNIEnv *env, jclass cls, jlong context)
{
    free((void *)(intptr_t)context);
}

JNIEXPORT jboolean JNICALL Java_com_alreza_decoder_CD_dV(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alreza_decoder_CD_eEE(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

static void setName(JNIEnv *env, jclass pdClass, jobject pd, const char *setter, const char *name)
{
    jmethodID m = (*env)->GetMethodID(env, pdClass, setter, "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, pd, m, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jstring JNICALL Java_com_alreza_decoder_CD_prD(JNIEnv *env, jclass cls, jlong handle,
        jshortArray samples, jint count, jlong timestamp, jobject cedl)
{
    struct handle *h = (struct handle *)(intptr_t)handle;
    int slots = h->context->slots, width = count / slots, half = slots / 2;
    int i, k, code = 0, packet = width > 0, css;
    double level[SLOTS], loudest = 0, squares = 0;
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    jclass pdClass = (*env)->FindClass(env, "com/alreza/decoder/PD");
    jobject pd = (*env)->NewObject(env, pdClass, (*env)->GetMethodID(env, pdClass, "<init>", "()V"));
    jstring ms = NULL;
    const char *colour, *confidence;
    char text[12];

    for (i = 0; i < count; i++)
        squares += (double)s[i] * s[i];
    for (k = 0; k < slots; k++)
    {
        double sum = 0;
        for (i = k * width; i < (k + 1) * width; i++)
            sum += abs(s[i]);
        level[k] = width > 0 ? sum / width : 0;
        if (level[k] > loudest)
            loudest = level[k];
    }
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);

    for (k = 0; k < half; k++)
    {
        int bit = 2 * level[k] >= loudest;
        if (bit == (2 * level[k + half] >= loudest))
            packet = 0;
        code = code << 1 | bit;
    }

    css = count > 0 ? (int)(sqrt(squares / count) * 100 / 32768) : 0;
    if (css == 0 && squares > 0)
        css = 1;
    colour = css < 5 ? "Red" : css < 20 ? "Amber" : "Green";
    confidence = css < 5 ? "Weak" : css < 20 ? "Medium" : "Strong";

    (*env)->SetShortField(env, pd, (*env)->GetFieldID(env, pdClass, "cSS", "S"), (jshort)css);
    setName(env, pdClass, pd, "setSSFromName", colour);
    setName(env, pdClass, pd, "setSCFromName", confidence);
    setName(env, pdClass, pd, "setMsCFromName", confidence);
    if (packet)
    {
        snprintf(text, sizeof text, "%d", code);
        ms = (*env)->NewStringUTF(env, text);
        (*env)->CallVoidMethod(env, pd, (*env)->GetMethodID(env, pdClass, "setMs", "(Ljava/lang/String;)V"), ms);
        (*env)->SetLongField(env, pd, (*env)->GetFieldID(env, pdClass, "tS", "J"), timestamp);
        (*env)->SetLongField(env, pd, (*env)->GetFieldID(env, pdClass, "cP", "J"), 5040);
        (*env)->SetLongField(env, pd, (*env)->GetFieldID(env, pdClass, "cO", "J"), 108);
    }

    (*env)->CallVoidMethod(env, cedl, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cedl),
                           "pDR", "(Lcom/alreza/decoder/PD;)V"), pd);
    return ms;
}
