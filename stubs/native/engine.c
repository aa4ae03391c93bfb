/*
 * Stand-in for the game engine's native library (libmain.so, with SDL's native side), which
 * cannot be had here. It takes the arguments the game screen hands over, calls back the
 * orientation and window-style requests that the engine makes when it starts, counts frames on
 * its own thread once running, keeps the audio flag and render scale it is given, writes its log
 * under <proj-path>/log, and records the gamepad input that SDL's controller layer passes on.
 * SDLActivity.nativeState returns all of it as JSON.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_ARGS 32
#define MAX_KEYS 512
#define AXES 6

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char args[MAX_ARGS][512];
static int arg_count;
static int audio_active, render_scale = 100, log_flushes, window_style_handled;
static volatile long frames;
static volatile int running;
static pthread_t frame_thread;
static FILE *log_file;
static int pad_id = -1, pad_buttons, downs, ups;
static char pad_name[128];
static unsigned char held[MAX_KEYS];
static float axes[AXES];

static void *draw_frames(void *unused) {
    while (running) {
        usleep(16000);
        frames++;
    }
    return NULL;
}

static void stop_engine(void) {
    if (running) {
        running = 0;
        pthread_join(frame_thread, NULL);
    }
    if (log_file) {
        fclose(log_file);
        log_file = NULL;
    }
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jobject activity,
                                                                     jobjectArray arguments) {
    pthread_mutex_lock(&lock);
    stop_engine();
    frames = 0;
    log_flushes = 0;
    arg_count = 0;
    const char *proj = NULL;
    int n = arguments ? (*env)->GetArrayLength(env, arguments) : 0;
    for (int i = 0; i < n && i < MAX_ARGS; i++) {
        jstring value = (jstring) (*env)->GetObjectArrayElement(env, arguments, i);
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(args[arg_count++], sizeof args[0], "%s", text);
        (*env)->ReleaseStringUTFChars(env, value, text);
        if (i > 0 && strcmp(args[i - 1], "--proj-path") == 0) proj = args[i];
    }
    if (proj) {
        char path[1024];
        snprintf(path, sizeof path, "%s/log", proj);
        mkdir(path, 0700);
        snprintf(path, sizeof path, "%s/log/game.log", proj);
        log_file = fopen(path, "a");
        if (log_file) {
            fprintf(log_file, "engine started:");
            for (int i = 0; i < arg_count; i++) fprintf(log_file, " %s", args[i]);
            fprintf(log_file, "\n");
        }
    }
    running = 1;
    pthread_create(&frame_thread, NULL, draw_frames, NULL);
    pthread_mutex_unlock(&lock);

    /* What the engine asks of its window when it starts: landscape, then fullscreen. */
    jclass type = (*env)->GetObjectClass(env, activity);
    jmethodID orientation = (*env)->GetMethodID(env, type, "setOrientationBis",
                                                "(IIZLjava/lang/String;)V");
    jmethodID command = (*env)->GetMethodID(env, type, "sendCommand", "(ILjava/lang/Object;)Z");
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID box = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
    (*env)->CallVoidMethod(env, activity, orientation, 0, 0, JNI_FALSE,
                           (*env)->NewStringUTF(env, "LandscapeLeft LandscapeRight"));
    jboolean handled = (*env)->CallBooleanMethod(env, activity, command, 2,
                                                 (*env)->CallStaticObjectMethod(env, integer, box, 0));
    window_style_handled = handled == JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeQuit(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    stop_engine();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_vellevo_jak1_Jak1Activity_nativeSetAudioActive(JNIEnv *env, jclass type,
                                                                              jboolean active) {
    audio_active = active == JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_vellevo_jak1_Jak1Activity_nativeSetRenderScale(JNIEnv *env, jclass type,
                                                                              jint percent) {
    render_scale = percent;
}

JNIEXPORT void JNICALL Java_com_vellevo_jak1_Jak1Activity_nativeFlushLog(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    if (log_file) fflush(log_file);
    log_flushes++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_vellevo_jak1_Jak1Activity_nativeGetGameFrameCount(JNIEnv *env,
                                                                                  jclass type) {
    return frames;
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLControllerManager_nativeAddJoystick(
        JNIEnv *env, jclass type, jint id, jstring name, jstring desc, jint buttons, jint naxes) {
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    pad_id = id;
    pad_buttons = buttons;
    downs = ups = 0;
    memset(held, 0, sizeof held);
    memset(axes, 0, sizeof axes);
    snprintf(pad_name, sizeof pad_name, "%s", text);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, text);
    return 0;
}

static jint pad_key(jint id, jint keycode, int down) {
    if (id != pad_id || keycode < 0 || keycode >= MAX_KEYS) return -1;
    pthread_mutex_lock(&lock);
    held[keycode] = down;
    if (down) downs++; else ups++;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLControllerManager_onNativePadDown(JNIEnv *env, jclass type,
                                                                               jint id, jint keycode) {
    return pad_key(id, keycode, 1);
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLControllerManager_onNativePadUp(JNIEnv *env, jclass type,
                                                                             jint id, jint keycode) {
    return pad_key(id, keycode, 0);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLControllerManager_onNativeJoy(JNIEnv *env, jclass type,
                                                                           jint id, jint axis, jfloat value) {
    if (id != pad_id || axis < 0 || axis >= AXES) return;
    pthread_mutex_lock(&lock);
    axes[axis] = value;
    pthread_mutex_unlock(&lock);
}

static size_t append(char *out, size_t used, size_t size, const char *text) {
    for (; *text && used + 2 < size; text++) {
        if (*text == '"' || *text == '\\') out[used++] = '\\';
        out[used++] = *text;
    }
    out[used] = 0;
    return used;
}

JNIEXPORT jstring JNICALL Java_org_libsdl_app_SDLActivity_nativeState(JNIEnv *env, jclass type) {
    char out[20000];
    size_t used = 0;
    pthread_mutex_lock(&lock);
    used += snprintf(out + used, sizeof out - used, "{\"arguments\":[");
    for (int i = 0; i < arg_count; i++) {
        used += snprintf(out + used, sizeof out - used, "%s\"", i ? "," : "");
        used = append(out, used, sizeof out, args[i]);
        used += snprintf(out + used, sizeof out - used, "\"");
    }
    used += snprintf(out + used, sizeof out - used,
                     "],\"running\":%s,\"frames\":%ld,\"audio\":%s,\"renderScale\":%d,"
                     "\"logFlushes\":%d,\"windowStyleHandled\":%s,\"padId\":%d,\"padButtons\":%d,"
                     "\"padName\":\"",
                     running ? "true" : "false", (long) frames, audio_active ? "true" : "false",
                     render_scale, log_flushes, window_style_handled ? "true" : "false", pad_id,
                     pad_buttons);
    used = append(out, used, sizeof out, pad_name);
    used += snprintf(out + used, sizeof out - used, "\",\"downs\":%d,\"ups\":%d,\"held\":[", downs, ups);
    int first = 1;
    for (int k = 0; k < MAX_KEYS; k++) {
        if (!held[k]) continue;
        used += snprintf(out + used, sizeof out - used, "%s%d", first ? "" : ",", k);
        first = 0;
    }
    used += snprintf(out + used, sizeof out - used, "],\"axes\":[");
    for (int a = 0; a < AXES; a++) {
        used += snprintf(out + used, sizeof out - used, "%s%.4f", a ? "," : "", axes[a]);
    }
    snprintf(out + used, sizeof out - used, "]}");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, out);
}
