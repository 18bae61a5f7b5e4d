/*
 * Stand-in for libtalrifen17.so, the Talrifen hybrid-app engine (renderer and script runtime)
 * that com.talrifen.Talrifen loads with System.loadLibrary("talrifen17").
 *
 * This is NOT the engine and does not rebuild any of it. It is a plain JNI library that
 * exports every native method the com.talrifen Java classes declare, so that the Java side can
 * load and run without the real engine:
 *  - every native prints one line to standard output with its arguments, e.g.
 *      talrifen17: nativeSendSystemEvent("onresume", "{}")
 *    and, where the environment names a file in TALRIFEN17_EVENTS, appends the line to it, so
 *    that a test can read what the engine received;
 *  - every native returns its type's plain default (0, false, null), except as noted below;
 *  - getRealBoundRect answers an empty android.graphics.Rect (callers take an element's bounds as
 *    never null);
 *  - nativeStart gives the platform a thread of its own (ThreadUtils.preparePlatformThread,
 *    then loopPlatformThread) and returns once that thread is prepared;
 *  - nativeInitializeApplication answers onInitialized(), nativeLoadApplication(2) answer
 *    onLoaded() and nativeDestroyPlatformGlobal answers onDestroyed(), each on the calling
 *    application object and on the calling thread (the Java side calls them on the platform
 *    thread); after onLoaded() the layout handed in gets dismissLoadingDialog(), which closes
 *    the splash;
 *  - getRect, getRealBoundRect and getBoundRect answer an element's rect from the file beside
 *    $TALRIFEN17_EVENTS named "<that file>.rects", where a run places elements by lines
 *    "handle left top right bottom" (the last line for a handle counts); null for others;
 *  - objects handed in (context, asset manager, application, layout, activity) are kept as
 *    global references; a licence domain URL handed in is kept and nothing is decided on it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- one line of output per call ---- */

struct line { char *p; size_t n, cap; };

static void grow(struct line *l, size_t extra)
{
    if (l->n + extra + 1 <= l->cap)
        return;
    size_t cap = (l->n + extra + 1) * 2;
    char *p = realloc(l->p, cap);
    if (p) {
        l->p = p;
        l->cap = cap;
    }
}

static void put(struct line *l, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int k = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (k < 0)
        return;
    grow(l, (size_t)k);
    if (l->n + (size_t)k + 1 > l->cap)
        return;
    va_start(ap, fmt);
    vsnprintf(l->p + l->n, (size_t)k + 1, fmt, ap);
    va_end(ap);
    l->n += (size_t)k;
}

static void put_char(struct line *l, char c)
{
    grow(l, 1);
    if (l->n + 2 > l->cap)
        return;
    l->p[l->n++] = c;
    l->p[l->n] = '\0';
}

/* Appends text, escaped so that one call stays on one line. */
static void put_text(struct line *l, const char *s, int quoted)
{
    if (quoted)
        put_char(l, '"');
    for (; *s; s++) {
        switch (*s) {
        case '"':  put(l, quoted ? "\\\"" : "\""); break;
        case '\\': put(l, "\\\\"); break;
        case '\n': put(l, "\\n"); break;
        case '\r': put(l, "\\r"); break;
        case '\t': put(l, "\\t"); break;
        default:   put_char(l, *s); break;
        }
    }
    if (quoted)
        put_char(l, '"');
}

/* Strings are printed quoted; other objects by their toString(). */
static void put_object(JNIEnv *env, struct line *l, jobject obj)
{
    if (obj == NULL) {
        put(l, "null");
        return;
    }
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    int is_string = (*env)->IsInstanceOf(env, obj, string_class);
    jstring text = obj;
    if (!is_string) {
        jclass object_class = (*env)->FindClass(env, "java/lang/Object");
        jmethodID to_string = (*env)->GetMethodID(env, object_class, "toString", "()Ljava/lang/String;");
        text = (*env)->CallObjectMethod(env, obj, to_string);
        (*env)->DeleteLocalRef(env, object_class);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            text = NULL;
        }
    }
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    if (chars) {
        put_text(l, chars, is_string);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    } else {
        put(l, "null");
    }
    if (!is_string && text)
        (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, string_class);
}

/* Prints one line, and appends it to the file named by $TALRIFEN17_EVENTS where there is one. */
static void emit(const char *text)
{
    printf("%s\n", text);
    fflush(stdout);
    const char *events = getenv("TALRIFEN17_EVENTS");
    FILE *f = events ? fopen(events, "a") : NULL;
    if (f) {
        fprintf(f, "%s\n", text);
        fclose(f);
    }
}

/*
 * Prints "talrifen17: name(args)". Each character of types gives one argument:
 * i int, s short, z boolean, j long, d double, S String, O other object, A array (its length).
 */
static void say(JNIEnv *env, const char *name, const char *types, ...)
{
    struct line l = { NULL, 0, 0 };
    va_list ap;
    va_start(ap, types);
    put(&l, "talrifen17: %s(", name);
    for (const char *t = types; *t; t++) {
        if (t != types)
            put(&l, ", ");
        switch (*t) {
        case 'i': case 's': put(&l, "%d", va_arg(ap, int)); break;
        case 'z': put(&l, "%s", va_arg(ap, int) ? "true" : "false"); break;
        case 'j': put(&l, "%lld", (long long)va_arg(ap, jlong)); break;
        case 'd': put(&l, "%g", va_arg(ap, double)); break;
        case 'A': {
            jarray array = va_arg(ap, jarray);
            if (array)
                put(&l, "array[%d]", (int)(*env)->GetArrayLength(env, array));
            else
                put(&l, "null");
            break;
        }
        default: put_object(env, &l, va_arg(ap, jobject)); break;
        }
    }
    va_end(ap);
    put(&l, ")");
    emit(l.p ? l.p : name);
    free(l.p);
}

/* ---- references kept from the Java side ---- */

static pthread_mutex_t keep_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject talrifen_class, app_context, context_class, asset_manager, asset_manager_class;
static jobject application_ref, layout_ref, activity_ref;
static jobject deploy_update_type, license_domain_url;

/* Replaces *slot with a global reference to obj (or with NULL). */
static void keep(JNIEnv *env, jobject *slot, jobject obj)
{
    pthread_mutex_lock(&keep_lock);
    if (*slot)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_unlock(&keep_lock);
}

/*
 * Calls the no-argument void method on the application object, on the calling thread. A Java
 * exception it throws is left pending, so it reaches the Java caller of the native.
 */
static void call_back(JNIEnv *env, jobject app, const char *method)
{
    char text[128];
    snprintf(text, sizeof text, "talrifen17: -> %s()", method);
    emit(text);
    jclass cls = (*env)->GetObjectClass(env, app);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "()V");
    if (id)
        (*env)->CallVoidMethod(env, app, id);
    (*env)->DeleteLocalRef(env, cls);
}

/* ---- the platform thread ---- */

/*
 * What nativeStart hands the new thread. ThreadUtils is resolved on the Java thread through the
 * class loader of the Talrifen object (under Robolectric the app classes live in a sandbox class
 * loader, which FindClass on a freshly attached thread would not see).
 */
struct platform_start {
    JavaVM *vm;
    jclass thread_utils;   /* global reference */
    jobject loader;        /* global reference, becomes the thread's context class loader */
    jmethodID prepare, loop;
    int state;             /* 0 starting, 1 prepared, -1 failed; guarded by start_lock */
};

static pthread_mutex_t start_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t start_cond = PTHREAD_COND_INITIALIZER;

static int clear_exception(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static void *platform_main(void *arg)
{
    struct platform_start *start = arg;
    JavaVM *vm = start->vm;
    jclass thread_utils = start->thread_utils;
    jobject loader = start->loader;
    jmethodID loop = start->loop;
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "TalrifenPlatform", NULL };
    int ok = 0;

    /* A daemon, so that a looping platform thread never keeps the VM from exiting. */
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, &args) == JNI_OK) {
        /* Like a thread started from Java, it gets the starter's class loader as context. */
        jclass thread_class = (*env)->FindClass(env, "java/lang/Thread");
        jmethodID current = (*env)->GetStaticMethodID(env, thread_class, "currentThread", "()Ljava/lang/Thread;");
        jmethodID set_loader = (*env)->GetMethodID(env, thread_class, "setContextClassLoader", "(Ljava/lang/ClassLoader;)V");
        jobject self = (*env)->CallStaticObjectMethod(env, thread_class, current);
        (*env)->CallVoidMethod(env, self, set_loader, loader);
        clear_exception(env);
        (*env)->DeleteLocalRef(env, self);
        (*env)->DeleteLocalRef(env, thread_class);

        (*env)->CallStaticVoidMethod(env, thread_utils, start->prepare);
        ok = !clear_exception(env);
    }

    /* After this, start belongs to nativeStart again and is not touched here. */
    pthread_mutex_lock(&start_lock);
    start->state = ok ? 1 : -1;
    pthread_cond_broadcast(&start_cond);
    pthread_mutex_unlock(&start_lock);

    if (ok) {
        /* Runs until the looper quits. A Java exception that ends it is left pending, so that
         * detaching hands it to the thread's uncaught exception handler, as for a Java thread. */
        (*env)->CallStaticVoidMethod(env, thread_utils, loop);
        emit("talrifen17: platform thread ends");
        (*env)->DeleteGlobalRef(env, thread_utils);
        (*env)->DeleteGlobalRef(env, loader);
    }
    if (env)
        (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void start_platform_thread(JNIEnv *env, jobject thiz)
{
    struct platform_start start;
    memset(&start, 0, sizeof start);

    /* thiz.getClass().getClassLoader().loadClass("com.talrifen.util.ThreadUtils") */
    jclass own_class = (*env)->GetObjectClass(env, thiz);
    jclass class_class = (*env)->FindClass(env, "java/lang/Class");
    jclass loader_class = (*env)->FindClass(env, "java/lang/ClassLoader");
    jmethodID get_loader = (*env)->GetMethodID(env, class_class, "getClassLoader", "()Ljava/lang/ClassLoader;");
    jmethodID load_class = (*env)->GetMethodID(env, loader_class, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jobject loader = (*env)->CallObjectMethod(env, own_class, get_loader);
    if ((*env)->ExceptionCheck(env) || loader == NULL)
        goto fail;
    jstring name = (*env)->NewStringUTF(env, "com.talrifen.util.ThreadUtils");
    jclass thread_utils = (*env)->CallObjectMethod(env, loader, load_class, name);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    /* GetStaticMethodID also initializes ThreadUtils, here on the Java thread. */
    start.prepare = (*env)->GetStaticMethodID(env, thread_utils, "preparePlatformThread", "()V");
    start.loop = (*env)->GetStaticMethodID(env, thread_utils, "loopPlatformThread", "()V");
    if ((*env)->ExceptionCheck(env) || (*env)->GetJavaVM(env, &start.vm) != JNI_OK)
        goto fail;
    start.thread_utils = (*env)->NewGlobalRef(env, thread_utils);
    start.loader = (*env)->NewGlobalRef(env, loader);

    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int started = pthread_create(&thread, &attr, platform_main, &start) == 0;
    pthread_attr_destroy(&attr);

    if (started) {
        pthread_mutex_lock(&start_lock);
        while (start.state == 0)
            pthread_cond_wait(&start_cond, &start_lock);
        pthread_mutex_unlock(&start_lock);
    }
    if (started && start.state > 0) {
        emit("talrifen17: platform thread prepared");
        return;
    }
    (*env)->DeleteGlobalRef(env, start.thread_utils);
    (*env)->DeleteGlobalRef(env, start.loader);
fail:
    if (!(*env)->ExceptionCheck(env)) {
        jclass error = (*env)->FindClass(env, "java/lang/IllegalStateException");
        (*env)->ThrowNew(env, error, "talrifen17: the platform thread could not be started");
    }
}

/* ---- com.talrifen.Native ---- */

JNIEXPORT void JNICALL Java_com_talrifen_Native_GetSDcardPath(JNIEnv *env, jclass cls, jstring Path)
{ say(env, "GetSDcardPath", "S", Path); }

JNIEXPORT void JNICALL Java_com_talrifen_Native_GetMimeType(JNIEnv *env, jclass cls, jstring Path)
{ say(env, "GetMimeType", "S", Path); }

JNIEXPORT void JNICALL Java_com_talrifen_Native_ShowErrorMsg(JNIEnv *env, jclass cls)
{ say(env, "ShowErrorMsg", ""); }

JNIEXPORT void JNICALL Java_com_talrifen_Native_DesktopMode(JNIEnv *env, jclass cls)
{ say(env, "DesktopMode", ""); }

JNIEXPORT void JNICALL Java_com_talrifen_Native_TalrifenConfigMode(JNIEnv *env, jclass cls)
{ say(env, "TalrifenConfigMode", ""); }

JNIEXPORT void JNICALL Java_com_talrifen_Native_IntervalKickTimer(JNIEnv *env, jclass cls, jint depth, jlong penalty)
{ say(env, "IntervalKickTimer", "ij", depth, penalty); }

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeConnect(JNIEnv *env, jclass cls, jlong client_obj_addr, jstring host, jstring port, jstring userId)
{
    say(env, "XPushNativeConnect", "jSSS", client_obj_addr, host, port, userId);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeCommand(JNIEnv *env, jclass cls, jlong client_obj_addr, jstring command_id, jstring comment)
{
    say(env, "XPushNativeCommand", "jSS", client_obj_addr, command_id, comment);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeIsConnected(JNIEnv *env, jclass cls, jlong client_obj_addr)
{ say(env, "XPushNativeIsConnected", "j", client_obj_addr); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeDisconnect(JNIEnv *env, jclass cls, jlong client_obj_addr, jboolean dontRescue)
{ say(env, "XPushNativeDisconnect", "jz", client_obj_addr, dontRescue); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_Native_XPushNativeRequestMessage(JNIEnv *env, jclass cls, jlong client_obj_addr, jstring message_id, jobjectArray values)
{
    say(env, "XPushNativeRequestMessage", "jSA", client_obj_addr, message_id, values);
    return JNI_FALSE;
}


/* ---- com.talrifen.Talrifen ---- */

JNIEXPORT void JNICALL Java_com_talrifen_Talrifen_nativeSetup(JNIEnv *env, jobject thiz, jclass clazz, jobject context, jclass clazzContext, jobject am, jclass clazzAm)
{
    say(env, "nativeSetup", "OOOOO", clazz, context, clazzContext, am, clazzAm);
    keep(env, &talrifen_class, clazz);
    keep(env, &app_context, context);
    keep(env, &context_class, clazzContext);
    keep(env, &asset_manager, am);
    keep(env, &asset_manager_class, clazzAm);
}

JNIEXPORT void JNICALL Java_com_talrifen_Talrifen_nativeStart(JNIEnv *env, jobject thiz)
{ say(env, "nativeStart", ""); start_platform_thread(env, thiz); }

JNIEXPORT void JNICALL Java_com_talrifen_Talrifen_nativeStop(JNIEnv *env, jobject thiz)
{ say(env, "nativeStop", ""); }

JNIEXPORT void JNICALL Java_com_talrifen_Talrifen_nativeExit(JNIEnv *env, jobject thiz)
{ say(env, "nativeExit", ""); }


/* ---- com.talrifen.TalrifenActivity ---- */

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenActivity_pausePlatform(JNIEnv *env, jobject thiz, jstring talrifenApplicationKey, jobject talrifenView)
{ say(env, "pausePlatform", "SO", talrifenApplicationKey, talrifenView); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenActivity_resumePlatform(JNIEnv *env, jobject thiz, jstring talrifenApplicationKey, jobject talrifenView)
{ say(env, "resumePlatform", "SO", talrifenApplicationKey, talrifenView); }


/* ---- com.talrifen.TalrifenApplication ---- */

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSetLayout(JNIEnv *env, jobject thiz, jstring keyname, jobject layout)
{ say(env, "nativeSetLayout", "SO", keyname, layout); keep(env, &layout_ref, layout); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSetActivity(JNIEnv *env, jobject thiz, jstring keyname, jobject activity)
{
    say(env, "nativeSetActivity", "SO", keyname, activity);
    keep(env, &activity_ref, activity);
}

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSetDeployUpdateType(JNIEnv *env, jobject thiz, jstring keyname, jstring updateType)
{
    say(env, "nativeSetDeployUpdateType", "SS", keyname, updateType);
    keep(env, &deploy_update_type, updateType);
}

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSetLicenseDomainURL(JNIEnv *env, jobject thiz, jstring keyname, jstring bootstrapURL)
{
    say(env, "nativeSetLicenseDomainURL", "SS", keyname, bootstrapURL);
    keep(env, &license_domain_url, bootstrapURL); /* kept, nothing decided */
}

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeInitializeApplication(JNIEnv *env, jobject thiz, jstring keyname, jstring paramString)
{
    say(env, "nativeInitializeApplication", "SS", keyname, paramString);
    call_back(env, thiz, "onInitialized");
}

/* the application is loaded: tell it, then close the layout's splash */
static void loaded(JNIEnv *env, jobject app)
{
    call_back(env, app, "onLoaded");
    if (layout_ref)
        call_back(env, layout_ref, "dismissLoadingDialog");
}

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeLoadApplication(JNIEnv *env, jobject thiz, jstring keyname)
{ say(env, "nativeLoadApplication", "S", keyname); loaded(env, thiz); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeLoadApplication2(JNIEnv *env, jobject thiz, jstring keyname, jstring startupURL, jstring params)
{
    say(env, "nativeLoadApplication2", "SSS", keyname, startupURL, params);
    loaded(env, thiz);
}

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendDeviceEvent(JNIEnv *env, jobject thiz, jstring eventID, jstring keyname, jstring data)
{ say(env, "nativeSendDeviceEvent", "SSS", eventID, keyname, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendTalrifenEvent(JNIEnv *env, jobject thiz, jstring eventID, jstring keyname, jstring data)
{ say(env, "nativeSendTalrifenEvent", "SSS", eventID, keyname, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendApplicationEvent(JNIEnv *env, jobject thiz, jstring eventID, jstring data)
{ say(env, "nativeSendApplicationEvent", "SS", eventID, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendSystemEvent(JNIEnv *env, jobject thiz, jstring eventID, jstring data)
{ say(env, "nativeSendSystemEvent", "SS", eventID, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendEnvironmentEvent(JNIEnv *env, jobject thiz, jstring eventID, jstring data)
{ say(env, "nativeSendEnvironmentEvent", "SS", eventID, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendExtendedAPIEvent(JNIEnv *env, jobject thiz, jlong exEventID, jobject data)
{ say(env, "nativeSendExtendedAPIEvent", "jO", exEventID, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendFileUpDownEvent(JNIEnv *env, jobject thiz, jstring eventID, jstring keyname, jstring data)
{ say(env, "nativeSendFileUpDownEvent", "SSS", eventID, keyname, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendWrapperEvent(JNIEnv *env, jobject thiz, jlong eventID, jstring keyname, jstring commandID, jstring data)
{ say(env, "nativeSendWrapperEvent", "jSSS", eventID, keyname, commandID, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendWrapperDeviceEvent(JNIEnv *env, jobject thiz, jstring commandID, jstring data)
{ say(env, "nativeSendWrapperDeviceEvent", "SS", commandID, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendSystemUIEvent(JNIEnv *env, jobject thiz, jstring eventID, jstring data)
{ say(env, "nativeSendSystemUIEvent", "SS", eventID, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeSendAutomationMethodEvent(JNIEnv *env, jobject thiz, jstring eventId, jstring key, jstring data)
{ say(env, "nativeSendAutomationMethodEvent", "SSS", eventId, key, data); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeNewPlatformGlobal(JNIEnv *env, jobject thiz, jstring keyname)
{ say(env, "nativeNewPlatformGlobal", "S", keyname); keep(env, &application_ref, thiz); }

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeDestroyPlatformGlobal(JNIEnv *env, jobject thiz, jstring keyname)
{
    say(env, "nativeDestroyPlatformGlobal", "S", keyname);
    call_back(env, thiz, "onDestroyed");
}

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenApplication_nativeCacheDBCommitAndUpdateTempToSrc(JNIEnv *env, jobject thiz, jstring keyname)
{ say(env, "nativeCacheDBCommitAndUpdateTempToSrc", "S", keyname); }


/* ---- com.talrifen.util.TalrifenElementUtils ---- */

/* The element's rect as placed in "$TALRIFEN17_EVENTS.rects", as an android.graphics.Rect, or NULL. */
static jobject element_rect(JNIEnv *env, jlong handle)
{
    const char *events = getenv("TALRIFEN17_EVENTS");
    if (!events)
        return NULL;
    char path[4096];
    snprintf(path, sizeof path, "%s.rects", events);
    FILE *f = fopen(path, "r");
    if (!f)
        return NULL;
    long long h;
    int r[4], found = 0, left = 0, top = 0, right = 0, bottom = 0;
    while (fscanf(f, "%lld %d %d %d %d", &h, &r[0], &r[1], &r[2], &r[3]) == 5) {
        if (h == (long long)handle) {
            found = 1;
            left = r[0]; top = r[1]; right = r[2]; bottom = r[3];
        }
    }
    fclose(f);
    if (!found)
        return NULL;
    jclass rect_class = (*env)->FindClass(env, "android/graphics/Rect");
    if (!rect_class)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, rect_class, "<init>", "(IIII)V");
    jobject rect = (*env)->NewObject(env, rect_class, init, left, top, right, bottom);
    (*env)->DeleteLocalRef(env, rect_class);
    return rect;
}

JNIEXPORT jshort JNICALL Java_com_talrifen_util_TalrifenElementUtils_getNodeType(JNIEnv *env, jclass cls, jlong nodeHandle)
{ say(env, "getNodeType", "j", nodeHandle); return 0; }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getRect(JNIEnv *env, jclass cls, jlong nodeHandle)
{ say(env, "getRect", "j", nodeHandle); return element_rect(env, nodeHandle); }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getUpdateBoundRect(JNIEnv *env, jclass cls, jlong nodeHandle, jboolean incParent)
{ say(env, "getUpdateBoundRect", "jz", nodeHandle, incParent); return NULL; }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getRealBoundRect(JNIEnv *env, jclass cls, jlong nodeHandle, jboolean incParent)
{
    say(env, "getRealBoundRect", "jz", nodeHandle, incParent);
    jobject rect = element_rect(env, nodeHandle);
    if (rect)
        return rect;
    /* an element's bounds are never null: an empty android.graphics.Rect where none is placed */
    jclass rect_class = (*env)->FindClass(env, "android/graphics/Rect");
    jmethodID init = (*env)->GetMethodID(env, rect_class, "<init>", "()V");
    return (*env)->NewObject(env, rect_class, init);
}

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getClientRect(JNIEnv *env, jclass cls, jlong nodeHandle)
{ say(env, "getClientRect", "j", nodeHandle); return NULL; }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getBoundRect(JNIEnv *env, jclass cls, jlong nodeHandle)
{ say(env, "getBoundRect", "j", nodeHandle); return element_rect(env, nodeHandle); }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getClippedRectByParent(JNIEnv *env, jclass cls, jlong nodeHandle)
{ say(env, "getClippedRectByParent", "j", nodeHandle); return NULL; }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getMainNodes(JNIEnv *env, jclass cls, jlong rootContainerHandle, jshort filter)
{ say(env, "getMainNodes", "js", rootContainerHandle, filter); return NULL; }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getChildNodes(JNIEnv *env, jclass cls, jlong nodeHandle, jshort filter)
{ say(env, "getChildNodes", "js", nodeHandle, filter); return NULL; }

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_getParentNode(JNIEnv *env, jclass cls, jlong nodeHandle, jshort filter)
{ say(env, "getParentNode", "js", nodeHandle, filter); return 0; }

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_getFocusedElementHandle(JNIEnv *env, jclass cls, jlong containerHandle)
{ say(env, "getFocusedElementHandle", "j", containerHandle); return 0; }

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_hitTest(JNIEnv *env, jclass cls, jlong rootControlHandle, jlong exceptedHandle, jobject point)
{ say(env, "hitTest", "jjO", rootControlHandle, exceptedHandle, point); return 0; }

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_hitTestChild(JNIEnv *env, jclass cls, jlong nodeHandle, jobject point, jint opt)
{ say(env, "hitTestChild", "jOi", nodeHandle, point, opt); return 0; }

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_hitTestByControl(JNIEnv *env, jclass cls, jlong rootControlHandle, jlong exceptedHandle, jobject point)
{ say(env, "hitTestByControl", "jjO", rootControlHandle, exceptedHandle, point); return 0; }

JNIEXPORT jstring JNICALL Java_com_talrifen_util_TalrifenElementUtils_getElementId(JNIEnv *env, jclass cls, jlong nodeHandle)
{ say(env, "getElementId", "j", nodeHandle); return NULL; }

JNIEXPORT jint JNICALL Java_com_talrifen_util_TalrifenElementUtils_getScale(JNIEnv *env, jclass cls, jlong nodeHandle)
{ say(env, "getScale", "j", nodeHandle); return 0; }

JNIEXPORT jint JNICALL Java_com_talrifen_util_TalrifenElementUtils_getAccessibilityStat(JNIEnv *env, jclass cls, jlong controlNodeHandle)
{ say(env, "getAccessibilityStat", "j", controlNodeHandle); return 0; }

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getViewportInitScale(JNIEnv *env, jclass cls, jlong containerHandle)
{ say(env, "getViewportInitScale", "j", containerHandle); return 0.0; }

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getViewportMinimumScale(JNIEnv *env, jclass cls, jlong containerHandle)
{ say(env, "getViewportMinimumScale", "j", containerHandle); return 0.0; }

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getViewportMaximumScale(JNIEnv *env, jclass cls, jlong containerHandle)
{ say(env, "getViewportMaximumScale", "j", containerHandle); return 0.0; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_getViewportUserScalable(JNIEnv *env, jclass cls, jlong containerHandle)
{ say(env, "getViewportUserScalable", "j", containerHandle); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_isTextAreaNode(JNIEnv *env, jclass cls, jlong inputNodeHandle)
{ say(env, "isTextAreaNode", "j", inputNodeHandle); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_isEnable(JNIEnv *env, jclass cls, jlong controlNodeHandle)
{ say(env, "isEnable", "j", controlNodeHandle); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_isVisible(JNIEnv *env, jclass cls, jlong controlNodeHandle)
{ say(env, "isVisible", "j", controlNodeHandle); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_isRealVisible(JNIEnv *env, jclass cls, jlong controlNodeHandle)
{ say(env, "isRealVisible", "j", controlNodeHandle); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_canScrollVertically(JNIEnv *env, jclass cls, jlong nodeHandle, jint direction, jboolean isViewPort)
{
    say(env, "canScrollVertically", "jiz", nodeHandle, direction, isViewPort);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_talrifen_util_TalrifenElementUtils_canScrollHorizontally(JNIEnv *env, jclass cls, jlong nodeHandle, jint direction, jboolean isViewPort)
{
    say(env, "canScrollHorizontally", "jiz", nodeHandle, direction, isViewPort);
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_talrifen_util_TalrifenElementUtils_nativeGetWrapperHandleFromControlNode(JNIEnv *env, jclass cls, jlong controlNodeHandle)
{ say(env, "nativeGetWrapperHandleFromControlNode", "j", controlNodeHandle); return 0; }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getScrollOffset(JNIEnv *env, jclass cls, jlong nodeHandle)
{ say(env, "getScrollOffset", "j", nodeHandle); return NULL; }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getWindowBitmapSize(JNIEnv *env, jclass cls, jlong windowHandle)
{ say(env, "getWindowBitmapSize", "j", windowHandle); return NULL; }

JNIEXPORT jobject JNICALL Java_com_talrifen_util_TalrifenElementUtils_getClientOffset(JNIEnv *env, jclass cls, jlong windowHandle)
{ say(env, "getClientOffset", "j", windowHandle); return NULL; }

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getNativeWindowScaleX(JNIEnv *env, jclass cls, jstring windowName)
{ say(env, "getNativeWindowScaleX", "S", windowName); return 0.0; }

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getNativeWindowScaleY(JNIEnv *env, jclass cls, jstring windowName)
{ say(env, "getNativeWindowScaleY", "S", windowName); return 0.0; }

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getTargetScale(JNIEnv *env, jclass cls, jstring windowName)
{ say(env, "getTargetScale", "S", windowName); return 0.0; }

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getScaleX(JNIEnv *env, jclass cls, jstring windowName)
{ say(env, "getScaleX", "S", windowName); return 0.0; }

JNIEXPORT jdouble JNICALL Java_com_talrifen_util_TalrifenElementUtils_getScaleY(JNIEnv *env, jclass cls, jstring windowName)
{ say(env, "getScaleY", "S", windowName); return 0.0; }


/* ---- com.talrifen.util.TalrifenThread ---- */

JNIEXPORT void JNICALL Java_com_talrifen_util_TalrifenThread_callThreadFunction(JNIEnv *env, jclass cls, jlong id)
{ say(env, "callThreadFunction", "j", id); }


/* ---- com.talrifen.view.TalrifenLayout ---- */

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenLayout_setupJNI(JNIEnv *env, jobject thiz)
{ say(env, "setupJNI", ""); }


/* ---- com.talrifen.view.TalrifenView ---- */

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeIsPreventScreenshot(JNIEnv *env, jobject thiz)
{ say(env, "nativeIsPreventScreenshot", ""); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeIsPreventClipboard(JNIEnv *env, jobject thiz)
{ say(env, "nativeIsPreventClipboard", ""); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeIsPreventCookie(JNIEnv *env, jobject thiz)
{ say(env, "nativeIsPreventCookie", ""); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL Java_com_talrifen_view_TalrifenView_nativeIsPreventCache(JNIEnv *env, jobject thiz)
{ say(env, "nativeIsPreventCache", ""); return JNI_FALSE; }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeResetScroll(JNIEnv *env, jobject thiz, jstring accessibilityFocuseId)
{ say(env, "nativeResetScroll", "S", accessibilityFocuseId); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeCancelSelectionText(JNIEnv *env, jobject thiz)
{ say(env, "nativeCancelSelectionText", ""); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeDrawWindow(JNIEnv *env, jobject thiz, jobject rect)
{ say(env, "nativeDrawWindow", "O", rect); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSendMotionEvent(JNIEnv *env, jobject thiz, jobject me)
{ say(env, "nativeSendMotionEvent", "O", me); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSendGestureEvent(JNIEnv *env, jobject thiz, jobject me, jint gestureCode)
{ say(env, "nativeSendGestureEvent", "Oi", me, gestureCode); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSendKeyEvent(JNIEnv *env, jobject thiz, jobject event)
{ say(env, "nativeSendKeyEvent", "O", event); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendFocusEvent(JNIEnv *env, jobject thiz, jint cmd, jobject me, jlong childhandle)
{ say(env, "sendFocusEvent", "iOj", cmd, me, childhandle); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSendKeypadEvent(JNIEnv *env, jobject thiz, jint nMessage, jint wParam, jlong lParam, jobject event)
{ say(env, "nativeSendKeypadEvent", "iijO", nMessage, wParam, lParam, event); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendOnCommand(JNIEnv *env, jobject thiz, jint cmd, jlong lParam)
{ say(env, "sendOnCommand", "ij", cmd, lParam); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeSetSurface(JNIEnv *env, jobject thiz, jobject surface)
{ say(env, "nativeSetSurface", "O", surface); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_paintWindow(JNIEnv *env, jobject thiz, jobject surface, jobject invalidatedRect)
{ say(env, "paintWindow", "OO", surface, invalidatedRect); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_updateKeyState(JNIEnv *env, jobject thiz, jobject event)
{ say(env, "updateKeyState", "O", event); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendSelectionHandleCenterDragging(JNIEnv *env, jobject thiz, jboolean bMode)
{ say(env, "sendSelectionHandleCenterDragging", "z", bMode); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendSelectionHandleMovedPos(JNIEnv *env, jobject thiz, jint idx, jint x, jint y)
{ say(env, "sendSelectionHandleMovedPos", "iii", idx, x, y); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendOnPaint(JNIEnv *env, jobject thiz, jlong handle)
{ say(env, "sendOnPaint", "j", handle); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_sendViewSize(JNIEnv *env, jobject thiz, jint width, jint height)
{ say(env, "sendViewSize", "ii", width, height); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_accessibilityTouchMove(JNIEnv *env, jobject thiz, jobject event)
{ say(env, "accessibilityTouchMove", "O", event); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeAccessibilityHover(JNIEnv *env, jobject thiz, jlong handle, jobject point)
{ say(env, "nativeAccessibilityHover", "jO", handle, point); }

JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenView_nativeAccessibilityGesture(JNIEnv *env, jobject thiz, jint gestureId)
{ say(env, "nativeAccessibilityGesture", "i", gestureId); }


/* ---- com.talrifen.view.googlemap.TalrifenMapManager ---- */

JNIEXPORT void JNICALL Java_com_talrifen_view_googlemap_TalrifenMapManager_sendWebviewEvent(JNIEnv *env, jobject thiz, jint type)
{ say(env, "sendWebviewEvent", "i", type); }

