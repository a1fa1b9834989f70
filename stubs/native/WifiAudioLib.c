/*
 * Stand-in for WifiAudioLib, the vendor's native library for the Wi-Fi audio device, which can't
 * be had: the natives that ESAudio calls, over TCP. It reports the connection through the
 * wrapper's WifiAudioStatusCallBack and hands what the device sends to WifiAudioDataCallBack.
 *
 * Framing of the stand-ins (this library and stubs/device/WifiAudioDevice.java), both ways:
 *   mode (1 byte), command (1 byte), payload length (4 bytes, little-endian), payload.
 * Modes and commands are the wrapper's GPSOCK_MODE_* and GPSOCK_CMD_* values. The payload of a
 * data transfer start is di, dt (1 byte each; di 0: to the device, 1: from it); of a stop,
 * bPowerOff (1 byte); of raw data and of a vendor command, their bytes.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define CONNECTING 1
#define CONNECTED 2
#define DISCONNECTED 3
#define ERROR_LOST_CONNECTION 0xFFC0
#define MODE_VENDOR 255
#define CMD_VENDOR 0
#define MODE_DATA_TRANSFER 3
#define CMD_START 0
#define CMD_STOP 1
#define CMD_RAW_DATA 2
#define HEADER_SIZE 6

static JavaVM *jvm;
static jobject wrapper;          /* the wrapper that connected, to call back */
static int sock = -1;
static volatile int closing;
static pthread_t reader;
static pthread_mutex_t send_lock = PTHREAD_MUTEX_INITIALIZER;
static char download_path[1024] = ".";
static int download_count;

static void report_status(JNIEnv *env, int status)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, wrapper),
            "WifiAudioStatusCallBack", "(IIIII[B)V");
    (*env)->CallVoidMethod(env, wrapper, method, status, 0, 0, 0, 0, NULL);
}

static void report_data(JNIEnv *env, jboolean end, const char *data, int length)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, wrapper),
            "WifiAudioDataCallBack", "(ZI[B)V");
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) data);
    (*env)->CallVoidMethod(env, wrapper, method, end, length, bytes);
    (*env)->DeleteLocalRef(env, bytes);
}

static int read_fully(int fd, char *buffer, int length)
{
    for (int done = 0; done < length;) {
        ssize_t count = recv(fd, buffer + done, length - done, 0);
        if (count <= 0)
            return -1;
        done += count;
    }
    return 0;
}

/* Reads what the device sends until the connection ends. */
static void *read_loop(void *unused)
{
    JNIEnv *env;
    FILE *download = NULL;
    unsigned char header[HEADER_SIZE];
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    while (read_fully(sock, (char *) header, HEADER_SIZE) == 0) {
        int length = header[2] | header[3] << 8 | header[4] << 16 | header[5] << 24;
        char *payload = malloc(length > 0 ? length : 1);
        if (read_fully(sock, payload, length) != 0) {
            free(payload);
            break;
        }
        if (header[0] == MODE_DATA_TRANSFER && header[1] == CMD_START) {
            char path[1100];
            snprintf(path, sizeof path, "%s/download%d.bin", download_path, ++download_count);
            download = fopen(path, "wb");
        } else if (header[0] == MODE_DATA_TRANSFER && header[1] == CMD_RAW_DATA) {
            if (download)
                fwrite(payload, 1, length, download);
            report_data(env, JNI_FALSE, payload, length);
        } else if (header[0] == MODE_DATA_TRANSFER && header[1] == CMD_STOP) {
            if (download)
                fclose(download);
            download = NULL;
            report_data(env, JNI_TRUE, payload, 0);
        }
        free(payload);
    }
    if (download)
        fclose(download);
    if (!closing)
        report_status(env, ERROR_LOST_CONNECTION);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void close_connection(void)
{
    if (sock >= 0) {
        closing = 1;
        shutdown(sock, SHUT_RDWR);
        pthread_join(reader, NULL);
        close(sock);
        sock = -1;
    }
}

/* Sends one framed message; returns the bytes sent, or -1 when not connected. */
static int send_message(int mode, int command, const void *payload, int length)
{
    unsigned char header[HEADER_SIZE] = {mode, command, length, length >> 8, length >> 16, length >> 24};
    int result = -1;
    pthread_mutex_lock(&send_lock);
    if (sock >= 0 && send(sock, header, HEADER_SIZE, MSG_NOSIGNAL) == HEADER_SIZE
            && send(sock, payload, length, MSG_NOSIGNAL) == length)
        result = HEADER_SIZE + length;
    pthread_mutex_unlock(&send_lock);
    return result;
}

/* Sends the first length bytes of a Java byte array as one message. */
static int send_array(JNIEnv *env, int mode, int command, jbyteArray array, int length)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    int result = send_message(mode, command, bytes, length);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_WifiAudioLibWrapper_WAConnectToDevice(JNIEnv *env, jobject self,
        jstring address, jint port)
{
    struct sockaddr_in device = {.sin_family = AF_INET, .sin_port = htons(port)};
    const char *text = (*env)->GetStringUTFChars(env, address, NULL);
    int valid = inet_pton(AF_INET, text, &device.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, address, text);
    (*env)->GetJavaVM(env, &jvm);
    close_connection();
    if (wrapper)
        (*env)->DeleteGlobalRef(env, wrapper);
    wrapper = (*env)->NewGlobalRef(env, self);
    report_status(env, CONNECTING);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (!valid || connect(fd, (struct sockaddr *) &device, sizeof device) != 0) {
        close(fd);
        report_status(env, DISCONNECTED);
        return -1;
    }
    sock = fd;
    closing = 0;
    report_status(env, CONNECTED);
    pthread_create(&reader, NULL, read_loop, NULL);
    return 0;
}

JNIEXPORT void JNICALL Java_tortenia_com_GPLib_WifiAudioLibWrapper_WADisconnect(JNIEnv *env, jobject self)
{
    close_connection();
    if (wrapper)
        report_status(env, DISCONNECTED);
}

JNIEXPORT void JNICALL Java_tortenia_com_GPLib_WifiAudioLibWrapper_WASetDownloadPath(JNIEnv *env, jobject self,
        jstring path)
{
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(download_path, sizeof download_path, "%s", text);
    (*env)->ReleaseStringUTFChars(env, path, text);
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_WifiAudioLibWrapper_WASendVendorCmd(JNIEnv *env, jobject self,
        jbyteArray command, jint size)
{
    return send_array(env, MODE_VENDOR, CMD_VENDOR, command, size);
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_WifiAudioLibWrapper_WASendDataTransStart(JNIEnv *env, jobject self,
        jint di, jint dt)
{
    unsigned char payload[2] = {di, dt};
    return send_message(MODE_DATA_TRANSFER, CMD_START, payload, sizeof payload);
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_WifiAudioLibWrapper_WASendDataTransRawData(JNIEnv *env, jobject self,
        jbyteArray data, jint length)
{
    return send_array(env, MODE_DATA_TRANSFER, CMD_RAW_DATA, data, length);
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_WifiAudioLibWrapper_WASendDataTransStop(JNIEnv *env, jobject self,
        jboolean power_off)
{
    unsigned char payload[1] = {power_off};
    return send_message(MODE_DATA_TRANSFER, CMD_STOP, payload, sizeof payload);
}
