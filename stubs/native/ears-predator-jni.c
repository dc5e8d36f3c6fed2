/*
 * Stand-in for the EARS SDK's predator library libears-predator-jni.so: the natives of
 * com.nortaren.ears.predator.Predator. It follows the search results over time: update opens or
 * updates one hypothesis for each result id whose confidence reaches minConf (its latest
 * confidence, refStop = the result's timestamp plus the query's duration, one hit more) and drops
 * a hypothesis that thrs updates in a row have not touched; validate closes those with thrs hits
 * or more and tells the listener of each once; position is the refStop of the last one closed.
 * Peek lists the one matched most recently first, then the more confident.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jlong id;
    jfloat confidence;
    jlong refStop;
    jlong hits;
    jlong idle;
    int told;
} hypothesis;

typedef struct {
    jlong thrs;
    jint minConf;
    jobject listener;
    jobject listenerArg;
    jint queryDuration;
    jlong position;
    int count;
    hypothesis *hyps;
} predator;

enum { ALL, ACTIVE, IDLE };

static predator *get(jlong r)
{
    return (predator *) (intptr_t) r;
}

static jobject new_hypothesis(JNIEnv *env, hypothesis *h)
{
    jclass cls = (*env)->FindClass(env, "com/nortaren/ears/predator/Hypothesis");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(JFJ)V");
    return (*env)->NewObject(env, cls, init, h->id, h->confidence, h->refStop);
}

/* The one matched most recently (fewest updates since its last match) first, then by confidence. */
static int best_first(const void *a, const void *b)
{
    const hypothesis *ha = a, *hb = b;
    if (ha->idle != hb->idle)
        return (ha->idle > hb->idle) - (ha->idle < hb->idle);
    return (ha->confidence < hb->confidence) - (ha->confidence > hb->confidence);
}

static int wanted(predator *p, hypothesis *h, int which)
{
    return which == ALL || (which == ACTIVE) == (h->hits >= p->thrs);
}

static jobject peek(JNIEnv *env, predator *p, int which)
{
    jclass cls = (*env)->FindClass(env, "com/nortaren/ears/predator/Hypothesis");
    jclass listCls = (*env)->FindClass(env, "com/nortaren/ears/predator/HypothesisList");
    jmethodID init = (*env)->GetMethodID(env, listCls, "<init>", "([Lcom/nortaren/ears/predator/Hypothesis;)V");
    int i, n = 0;
    jobjectArray array;

    qsort(p->hyps, p->count, sizeof(hypothesis), best_first);
    for (i = 0; i < p->count; i++)
        if (wanted(p, &p->hyps[i], which))
            n++;
    array = (*env)->NewObjectArray(env, n, cls, NULL);
    for (i = 0, n = 0; i < p->count; i++) {
        if (wanted(p, &p->hyps[i], which)) {
            jobject h = new_hypothesis(env, &p->hyps[i]);
            (*env)->SetObjectArrayElement(env, array, n++, h);
            (*env)->DeleteLocalRef(env, h);
        }
    }
    return (*env)->NewObject(env, listCls, init, array);
}

JNIEXPORT jstring JNICALL Java_com_nortaren_ears_predator_Predator_VersionJNI(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "3.2.0");
}

JNIEXPORT jlong JNICALL Java_com_nortaren_ears_predator_Predator_PredatorCreateJNI(JNIEnv *env, jclass cls,
        jlong thrs, jint minConf, jobject listener, jobject listenerArg)
{
    predator *p = calloc(1, sizeof(predator));
    p->thrs = thrs;
    p->minConf = minConf;
    p->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    p->listenerArg = listenerArg ? (*env)->NewGlobalRef(env, listenerArg) : NULL;
    p->position = -1;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_nortaren_ears_predator_Predator_PredatorDestroyJNI(JNIEnv *env, jclass cls, jlong r)
{
    predator *p = get(r);
    if (p->listener)
        (*env)->DeleteGlobalRef(env, p->listener);
    if (p->listenerArg)
        (*env)->DeleteGlobalRef(env, p->listenerArg);
    free(p->hyps);
    free(p);
}

/* The caller passes the query's position and duration; the duration is kept for update. */
JNIEXPORT jint JNICALL Java_com_nortaren_ears_predator_Predator_PredatorPredictJNI(JNIEnv *env, jclass cls,
        jlong r, jlong pos, jint queryDuration)
{
    get(r)->queryDuration = queryDuration;
    return get(r)->count;
}

JNIEXPORT jint JNICALL Java_com_nortaren_ears_predator_Predator_PredatorUpdateJNI(JNIEnv *env, jclass cls,
        jlong r, jobject list)
{
    predator *p = get(r);
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    jclass resultCls = (*env)->FindClass(env, "com/nortaren/ears/common/IdentifyResult");
    jmethodID size = (*env)->GetMethodID(env, listCls, "size", "()I");
    jmethodID at = (*env)->GetMethodID(env, listCls, "get", "(I)Ljava/lang/Object;");
    jmethodID getId = (*env)->GetMethodID(env, resultCls, "getId", "()J");
    jmethodID getConfidence = (*env)->GetMethodID(env, resultCls, "getConfidence", "()F");
    jmethodID getTimestamp = (*env)->GetMethodID(env, resultCls, "getTimestamp", "()J");
    int i, j, kept = 0, updated = 0, n = (*env)->CallIntMethod(env, list, size);

    for (i = 0; i < p->count; i++)
        p->hyps[i].idle++;
    for (i = 0; i < n; i++) {
        jobject result = (*env)->CallObjectMethod(env, list, at, i);
        jlong id = (*env)->CallLongMethod(env, result, getId);
        jfloat confidence = (*env)->CallFloatMethod(env, result, getConfidence);
        jlong timestamp = (*env)->CallLongMethod(env, result, getTimestamp);
        hypothesis *h = NULL;
        (*env)->DeleteLocalRef(env, result);
        if (confidence < p->minConf)
            continue;
        for (j = 0; j < p->count && h == NULL; j++)
            if (p->hyps[j].id == id)
                h = &p->hyps[j];
        if (h == NULL) {
            p->hyps = realloc(p->hyps, (p->count + 1) * sizeof(hypothesis));
            h = &p->hyps[p->count++];
            h->id = id;
            h->hits = 0;
            h->told = 0;
        }
        h->confidence = confidence;
        h->refStop = timestamp + p->queryDuration;
        h->hits++;
        h->idle = 0;
        updated++;
    }
    for (i = 0; i < p->count; i++)
        if (p->hyps[i].idle < p->thrs)
            p->hyps[kept++] = p->hyps[i];
    p->count = kept;
    return updated;
}

JNIEXPORT jint JNICALL Java_com_nortaren_ears_predator_Predator_PredatorValidateJNI(JNIEnv *env, jclass cls, jlong r)
{
    predator *p = get(r);
    int i, closed = 0;

    for (i = 0; i < p->count; i++) {
        hypothesis *h = &p->hyps[i];
        if (h->hits < p->thrs)
            continue;
        closed++;
        if (h->told)
            continue;
        h->told = 1;
        p->position = h->refStop;
        if (p->listener) {
            jclass listenerCls = (*env)->GetObjectClass(env, p->listener);
            jmethodID closedId = (*env)->GetMethodID(env, listenerCls, "onHypothesisClosed",
                    "(Lcom/nortaren/ears/predator/Hypothesis;Ljava/lang/Object;)V");
            jobject hyp = new_hypothesis(env, h);
            (*env)->CallVoidMethod(env, p->listener, closedId, hyp, p->listenerArg);
            (*env)->DeleteLocalRef(env, hyp);
        }
    }
    return closed;
}

JNIEXPORT jobject JNICALL Java_com_nortaren_ears_predator_Predator_PredatorPeekJNI(JNIEnv *env, jclass cls, jlong r)
{
    return peek(env, get(r), ALL);
}

JNIEXPORT jobject JNICALL Java_com_nortaren_ears_predator_Predator_PredatorPeekActiveJNI(JNIEnv *env, jclass cls, jlong r)
{
    return peek(env, get(r), ACTIVE);
}

JNIEXPORT jobject JNICALL Java_com_nortaren_ears_predator_Predator_PredatorPeekIdleJNI(JNIEnv *env, jclass cls, jlong r)
{
    return peek(env, get(r), IDLE);
}

JNIEXPORT jlong JNICALL Java_com_nortaren_ears_predator_Predator_PredatorPositionJNI(JNIEnv *env, jclass cls, jlong r)
{
    return get(r)->position;
}

JNIEXPORT void JNICALL Java_com_nortaren_ears_predator_Predator_PredatorResetJNI(JNIEnv *env, jclass cls, jlong r)
{
    get(r)->count = 0;
    get(r)->position = -1;
}
