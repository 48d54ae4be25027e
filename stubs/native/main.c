/*
 * Stand-in for the native engine library libmain (the real engine is not rebuilt here).
 * JNI_OnLoad tells the Java side the engine is ready by calling the private static
 * jam.firebase.JamFirebase.jniInit(). Every native method the Java code declares is implemented
 * and does nothing but log one line through android.util.Log.i with tag "main": the method's
 * name followed by its arguments in parentheses, e.g. "onNativeKeyDown(29)".
 * Plain C99 and JNI only.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define LOG_TAG "main"
#define LINE_CAP 4096

/* ---- line buffer ------------------------------------------------------------------------- */

typedef struct {
    char buf[LINE_CAP];
    size_t len;
} Line;

static void line_init(Line *l)
{
    l->buf[0] = '\0';
    l->len = 0;
}

/* Appends printf-style text; a line longer than the buffer is cut. */
static void line_add(Line *l, const char *fmt, ...)
{
    va_list ap;
    int n;

    va_start(ap, fmt);
    n = vsnprintf(l->buf + l->len, LINE_CAP - l->len, fmt, ap);
    va_end(ap);
    if (n > 0) {
        l->len += (size_t)n < LINE_CAP - l->len ? (size_t)n : LINE_CAP - 1 - l->len;
    }
}

/* Appends a Java string (modified UTF-8), or "null". */
static void line_add_jstring(Line *l, JNIEnv *env, jstring s)
{
    const char *chars;

    if (s == NULL) {
        line_add(l, "null");
        return;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        (*env)->ExceptionClear(env);
        line_add(l, "?");
        return;
    }
    line_add(l, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Sends the line to android.util.Log.i(LOG_TAG, line). */
static void line_log(Line *l, JNIEnv *env)
{
    jclass logClass;
    jmethodID mid;
    jstring tag, msg;

    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    logClass = (*env)->FindClass(env, "android/util/Log");
    if (logClass == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    mid = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (mid != NULL) {
        tag = (*env)->NewStringUTF(env, LOG_TAG);
        msg = (*env)->NewStringUTF(env, l->buf);
        if (tag != NULL && msg != NULL) {
            (*env)->CallStaticIntMethod(env, logClass, mid, tag, msg);
        }
        if (tag != NULL) {
            (*env)->DeleteLocalRef(env, tag);
        }
        if (msg != NULL) {
            (*env)->DeleteLocalRef(env, msg);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, logClass);
}

/* Logs "name(<string>)". */
static void log_string_call(JNIEnv *env, const char *name, jstring s)
{
    Line l;

    line_init(&l);
    line_add(&l, "%s(", name);
    line_add_jstring(&l, env, s);
    line_add(&l, ")");
    line_log(&l, env);
}

/* ---- field access ------------------------------------------------------------------------ */

static jfieldID field_id(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    jfieldID fid = (*env)->GetFieldID(env, cls, name, sig);
    if (fid == NULL) {
        (*env)->ExceptionClear(env);
    }
    return fid;
}

static void add_string_field(Line *l, JNIEnv *env, jobject obj, jclass cls, const char *name)
{
    jfieldID fid = field_id(env, cls, name, "Ljava/lang/String;");
    jstring s;

    if (fid == NULL) {
        line_add(l, "?");
        return;
    }
    s = (jstring)(*env)->GetObjectField(env, obj, fid);
    line_add_jstring(l, env, s);
    if (s != NULL) {
        (*env)->DeleteLocalRef(env, s);
    }
}

static void add_int_field(Line *l, JNIEnv *env, jobject obj, jclass cls, const char *name)
{
    jfieldID fid = field_id(env, cls, name, "I");

    if (fid == NULL) {
        line_add(l, "?");
        return;
    }
    line_add(l, "%d", (int)(*env)->GetIntField(env, obj, fid));
}

static void add_long_field(Line *l, JNIEnv *env, jobject obj, jclass cls, const char *name)
{
    jfieldID fid = field_id(env, cls, name, "J");

    if (fid == NULL) {
        line_add(l, "?");
        return;
    }
    line_add(l, "%lld", (long long)(*env)->GetLongField(env, obj, fid));
}

/* ---- Play Games objects ------------------------------------------------------------------ */

/* One achievement: "<id> name=<name> type=<type> status=<status> steps=<currentSteps>/<totalSteps>". */
static void add_achievement(Line *l, JNIEnv *env, jobject ach)
{
    jclass cls;

    if (ach == NULL) {
        line_add(l, "null");
        return;
    }
    cls = (*env)->GetObjectClass(env, ach);
    add_string_field(l, env, ach, cls, "id");
    line_add(l, " name=");
    add_string_field(l, env, ach, cls, "name");
    line_add(l, " type=");
    add_int_field(l, env, ach, cls, "type");
    line_add(l, " status=");
    add_int_field(l, env, ach, cls, "status");
    line_add(l, " steps=");
    add_int_field(l, env, ach, cls, "currentSteps");
    line_add(l, "/");
    add_int_field(l, env, ach, cls, "totalSteps");
    (*env)->DeleteLocalRef(env, cls);
}

/* Score inside a leaderboard: "<rank>:<playerID>=<score> (<displayScore> by <name> at <timestamp>s)". */
static void add_score_short(Line *l, JNIEnv *env, jobject score)
{
    jclass cls;

    if (score == NULL) {
        line_add(l, "null");
        return;
    }
    cls = (*env)->GetObjectClass(env, score);
    add_string_field(l, env, score, cls, "rank");
    line_add(l, ":");
    add_string_field(l, env, score, cls, "playerID");
    line_add(l, "=");
    add_long_field(l, env, score, cls, "score");
    line_add(l, " (");
    add_string_field(l, env, score, cls, "displayScore");
    line_add(l, " by ");
    add_string_field(l, env, score, cls, "name");
    line_add(l, " at ");
    add_int_field(l, env, score, cls, "timestamp");
    line_add(l, "s)");
    (*env)->DeleteLocalRef(env, cls);
}

/* An array: "null", or "[<element>, ...]" with each element written by add. */
static void add_array(Line *l, JNIEnv *env, jobjectArray array,
                      void (*add)(Line *, JNIEnv *, jobject))
{
    jsize i, n;

    if (array == NULL) {
        line_add(l, "null");
        return;
    }
    n = (*env)->GetArrayLength(env, array);
    line_add(l, "[");
    for (i = 0; i < n; i++) {
        jobject element = (*env)->GetObjectArrayElement(env, array, i);
        if (i > 0) {
            line_add(l, ", ");
        }
        add(l, env, element);
        if (element != NULL) {
            (*env)->DeleteLocalRef(env, element);
        }
    }
    line_add(l, "]");
}

/* Leaderboard: "id=<id> name=<name> order=<scoreOrder> scores=[<score>, ...]". */
static void add_leaderboard(Line *l, JNIEnv *env, jobject lb)
{
    jclass cls;
    jfieldID fid;
    jobjectArray scores;

    if (lb == NULL) {
        line_add(l, "null");
        return;
    }
    cls = (*env)->GetObjectClass(env, lb);
    line_add(l, "id=");
    add_string_field(l, env, lb, cls, "id");
    line_add(l, " name=");
    add_string_field(l, env, lb, cls, "name");
    line_add(l, " order=");
    add_int_field(l, env, lb, cls, "scoreOrder");
    line_add(l, " scores=");
    fid = field_id(env, cls,
                   "scores", "[Lcom/cytelor/marmalade/s3eGooglePlayServices/impl/s3eGooglePlayLeaderboardScore;");
    if (fid == NULL) {
        line_add(l, "?");
    } else {
        scores = (jobjectArray)(*env)->GetObjectField(env, lb, fid);
        add_array(l, env, scores, add_score_short);
        if (scores != NULL) {
            (*env)->DeleteLocalRef(env, scores);
        }
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void log_leaderboard_call(JNIEnv *env, const char *name, jobject lb)
{
    Line l;

    line_init(&l);
    line_add(&l, "%s(", name);
    add_leaderboard(&l, env, lb);
    line_add(&l, ")");
    line_log(&l, env);
}

/* ---- jam.firebase.JamFirebase ------------------------------------------------------------ */

JNIEXPORT void JNICALL
Java_jam_firebase_JamFirebase_nativeOnNewFirebaseTokenCallback(JNIEnv *env, jclass cls, jstring token)
{
    (void)cls;
    log_string_call(env, "nativeOnNewFirebaseTokenCallback", token);
}

JNIEXPORT void JNICALL
Java_jam_firebase_JamFirebase_nativeOnLaunchThroughNotification(JNIEnv *env, jclass cls, jstring metadata)
{
    (void)cls;
    log_string_call(env, "nativeOnLaunchThroughNotification", metadata);
}

JNIEXPORT void JNICALL
Java_jam_firebase_JamFirebase_nativeOnNotificationArrived(JNIEnv *env, jclass cls, jstring metadata)
{
    (void)cls;
    log_string_call(env, "nativeOnNotificationArrived", metadata);
}

/* ---- library load ------------------------------------------------------------------------ */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    /*
     * jniInit may run JamFirebase calls queued before the engine was ready, and they reach the
     * natives below while this library is still loading. A JVM may not link this library's
     * symbols by name until loading returns, so those three are bound explicitly first.
     */
    static const JNINativeMethod firebaseNatives[] = {
        { "nativeOnNewFirebaseTokenCallback", "(Ljava/lang/String;)V",
          (void *)Java_jam_firebase_JamFirebase_nativeOnNewFirebaseTokenCallback },
        { "nativeOnLaunchThroughNotification", "(Ljava/lang/String;)V",
          (void *)Java_jam_firebase_JamFirebase_nativeOnLaunchThroughNotification },
        { "nativeOnNotificationArrived", "(Ljava/lang/String;)V",
          (void *)Java_jam_firebase_JamFirebase_nativeOnNotificationArrived },
    };
    JNIEnv *env = NULL;
    jclass cls;
    jmethodID mid;

    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK || env == NULL) {
        return JNI_VERSION_1_6;
    }
    /* The engine is ready: JamFirebase.jniInit(). */
    cls = (*env)->FindClass(env, "jam/firebase/JamFirebase");
    if (cls != NULL) {
        if ((*env)->RegisterNatives(env, cls, firebaseNatives,
                                    (jint)(sizeof(firebaseNatives) / sizeof(firebaseNatives[0]))) != JNI_OK) {
            (*env)->ExceptionClear(env);
        }
        mid = (*env)->GetStaticMethodID(env, cls, "jniInit", "()V");
        if (mid != NULL) {
            (*env)->CallStaticVoidMethod(env, cls, mid);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    return JNI_VERSION_1_6;
}

/* ---- jam.inappreview.JamInAppReview ------------------------------------------------------ */

JNIEXPORT void JNICALL
Java_jam_inappreview_JamInAppReview_nativeOnInAppReviewRequestResultCallback(JNIEnv *env, jclass cls,
                                                                             jboolean result)
{
    Line l;

    (void)cls;
    line_init(&l);
    line_add(&l, "nativeOnInAppReviewRequestResultCallback(%s)", result ? "true" : "false");
    line_log(&l, env);
}

/* ---- com.cytelor.marmalade.s3eGooglePlayServices.JamGooglePlay --------------------------- */

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1SignInCallback(JNIEnv *env, jclass cls,
                                                                                     jstring json)
{
    (void)cls;
    log_string_call(env, "native_SignInCallback", json);
}

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1SignOutCallback(JNIEnv *env, jclass cls)
{
    Line l;

    (void)cls;
    line_init(&l);
    line_add(&l, "native_SignOutCallback()");
    line_log(&l, env);
}

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1AchievementsLoadedCallback(
    JNIEnv *env, jclass cls, jobjectArray achievements)
{
    Line l;

    (void)cls;
    line_init(&l);
    line_add(&l, "native_AchievementsLoadedCallback(");
    add_array(&l, env, achievements, add_achievement);
    line_add(&l, ")");
    line_log(&l, env);
}

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1AchievementUnlockedCallback(
    JNIEnv *env, jclass cls, jstring achievementID)
{
    (void)cls;
    log_string_call(env, "native_AchievementUnlockedCallback", achievementID);
}

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1AchievementRevealedCallback(
    JNIEnv *env, jclass cls, jstring achievementID)
{
    (void)cls;
    log_string_call(env, "native_AchievementRevealedCallback", achievementID);
}

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1CurrentPlayerLeaderboardScoreLoadedCallback(
    JNIEnv *env, jclass cls, jobject score)
{
    Line l;
    jclass scoreClass;

    (void)cls;
    line_init(&l);
    line_add(&l, "native_CurrentPlayerLeaderboardScoreLoadedCallback(");
    if (score == NULL) {
        line_add(&l, "null");
    } else {
        scoreClass = (*env)->GetObjectClass(env, score);
        line_add(&l, "rank=");
        add_string_field(&l, env, score, scoreClass, "rank");
        line_add(&l, " score=");
        add_long_field(&l, env, score, scoreClass, "score");
        line_add(&l, " player=");
        add_string_field(&l, env, score, scoreClass, "playerID");
        (*env)->DeleteLocalRef(env, scoreClass);
    }
    line_add(&l, ")");
    line_log(&l, env);
}

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1PlayerCenteredScoresLoadedCallback(
    JNIEnv *env, jclass cls, jobject leaderboard)
{
    (void)cls;
    log_leaderboard_call(env, "native_PlayerCenteredScoresLoadedCallback", leaderboard);
}

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1TopScoresLoadedCallback(
    JNIEnv *env, jclass cls, jobject leaderboard)
{
    (void)cls;
    log_leaderboard_call(env, "native_TopScoresLoadedCallback", leaderboard);
}

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1ScoreSubmittedCallback(
    JNIEnv *env, jclass cls, jstring leaderboardID)
{
    (void)cls;
    log_string_call(env, "native_ScoreSubmittedCallback", leaderboardID);
}

JNIEXPORT void JNICALL
Java_com_cytelor_marmalade_s3eGooglePlayServices_JamGooglePlay_native_1ErrorCallback(JNIEnv *env, jclass cls,
                                                                                    jint errorType)
{
    Line l;

    (void)cls;
    line_init(&l);
    line_add(&l, "native_ErrorCallback(%d)", (int)errorType);
    line_log(&l, env);
}

/* ---- org.libsdl.app.SDLActivity ---------------------------------------------------------- */

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint keycode)
{
    Line l;

    (void)cls;
    line_init(&l);
    line_add(&l, "onNativeKeyDown(%d)", (int)keycode);
    line_log(&l, env);
}

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint keycode)
{
    Line l;

    (void)cls;
    line_init(&l);
    line_add(&l, "onNativeKeyUp(%d)", (int)keycode);
    line_log(&l, env);
}
