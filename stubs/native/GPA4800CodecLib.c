/*
 * Stand-in for GPA4800CodecLib, the vendor's native A4800 codec library, which can't be had.
 * A lossy coding of its own for 16 kHz mono frames of FRAME_SIZE samples: the mode is the bit rate
 * (32000 to 64000 bit/s in steps of 1000), and a frame becomes mode/1000 shorts, each the mean of
 * one stretch of the frame; decoding interpolates linearly between the stretches' centres.
 * The encoder holds one frame back, so it has one frame of delay, as C_A4800Codec expects.
 */
#include <jni.h>
#include <string.h>

#define FRAME_SIZE 256
#define MAX_PACK_SIZE 64

static int pack_size = 1;
static jshort held[FRAME_SIZE]; /* the frame that the next EncFrame codes */

/* Stretch k of a frame covers the samples from stretch_start(k) up to stretch_start(k + 1). */
static int stretch_start(int k)
{
    return k * FRAME_SIZE / pack_size;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_GPA4800CodecWrapper_FrameInit(JNIEnv *env, jobject self,
        jint mode, jobject para)
{
    if (mode < 32000 || mode > 64000 || mode % 1000 != 0)
        return 1;
    pack_size = mode / 1000;
    memset(held, 0, sizeof held);
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, para), "i32PackSize", "I");
    (*env)->SetIntField(env, para, field, pack_size);
    return 0;
}

JNIEXPORT jshortArray JNICALL Java_tortenia_com_GPLib_GPA4800CodecWrapper_EncFrame(JNIEnv *env, jobject self,
        jshortArray input)
{
    jshort frame[FRAME_SIZE] = {0};
    jshort code[MAX_PACK_SIZE];
    jsize length = (*env)->GetArrayLength(env, input);
    (*env)->GetShortArrayRegion(env, input, 0, length < FRAME_SIZE ? length : FRAME_SIZE, frame);
    for (int k = 0; k < pack_size; k++) {
        long sum = 0;
        for (int i = stretch_start(k); i < stretch_start(k + 1); i++)
            sum += held[i];
        code[k] = (jshort) (sum / (stretch_start(k + 1) - stretch_start(k)));
    }
    memcpy(held, frame, sizeof held);
    jshortArray output = (*env)->NewShortArray(env, pack_size);
    (*env)->SetShortArrayRegion(env, output, 0, pack_size, code);
    return output;
}

JNIEXPORT jshortArray JNICALL Java_tortenia_com_GPLib_GPA4800CodecWrapper_DecFrame(JNIEnv *env, jobject self,
        jshortArray input)
{
    jshort code[MAX_PACK_SIZE] = {0};
    jshort frame[FRAME_SIZE];
    jsize length = (*env)->GetArrayLength(env, input);
    (*env)->GetShortArrayRegion(env, input, 0, length < pack_size ? length : pack_size, code);
    for (int i = 0; i < FRAME_SIZE; i++) {
        /* where sample i lies, counted in stretches from the first stretch's centre */
        double x = (i + 0.5) * pack_size / FRAME_SIZE - 0.5;
        int k = x < 0 ? 0 : (int) x;
        if (k >= pack_size - 1) {
            frame[i] = code[pack_size - 1];
        } else {
            double t = x < 0 ? 0 : x - k;
            frame[i] = (jshort) (code[k] * (1 - t) + code[k + 1] * t);
        }
    }
    jshortArray output = (*env)->NewShortArray(env, FRAME_SIZE);
    (*env)->SetShortArrayRegion(env, output, 0, FRAME_SIZE, frame);
    return output;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_GPA4800CodecWrapper_TestBitStream(JNIEnv *env, jobject self,
        jshortArray stream)
{
    jshort mode = 0;
    if ((*env)->GetArrayLength(env, stream) > 0)
        (*env)->GetShortArrayRegion(env, stream, 0, 1, &mode);
    return (unsigned short) mode;
}
