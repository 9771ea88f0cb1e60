/*
 * linkmobileutil: the native side of com.belritra.linkutil.LinkMobileUtil.
 * Downloads (libcurl, one thread per task, at most MAX_RUNNING transferring at once), file helpers,
 * the MP3 encoder (LAME) and the requests to the app's backend. Results go back through the Java
 * callbacks of the LinkMobileUtil object that made the first call.
 * The backend's address is read from the environment variable U2B_BACKEND_URL.
 */
#include <jni.h>
#include <curl/curl.h>
#include <lame/lame.h>
#include <pthread.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define OP_DOWNLOADING 1
#define OP_DOWNLOAD_PAUSE 2
#define OP_DOWNLOAD_CANCELED 4
#define OP_DOWNLOAD_ALLDONE (-1)
#define OP_DOWNLOAD_WAITING 8

#define MAX_RUNNING 3
#define DEFAULT_BACKEND "http://127.0.0.1:18080"
#define ENGINE_NAME "youtube-dl"

enum { T_IDLE, T_RUNNING, T_PAUSED, T_FAILED, T_DONE, T_CANCELED };
enum { STOP_NONE, STOP_PAUSE, STOP_CANCEL, STOP_TERMINATE };

static JavaVM *g_vm;
static jobject g_obj;
static jclass g_string_class;
static jstring g_utf8;
static jmethodID m_begin, m_downloading, m_done, m_state, m_mp3, m_request, m_parse, m_string_new, m_get_bytes;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static int g_next_id = 1;
static int g_running = 0;

/* ---------- Java callbacks ---------- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    g_vm = vm;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    jclass s = (*env)->FindClass(env, "java/lang/String");
    g_string_class = (*env)->NewGlobalRef(env, s);
    m_string_new = (*env)->GetMethodID(env, s, "<init>", "([BLjava/lang/String;)V");
    m_get_bytes = (*env)->GetMethodID(env, s, "getBytes", "(Ljava/lang/String;)[B");
    g_utf8 = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
    curl_global_init(CURL_GLOBAL_ALL);
    return JNI_VERSION_1_6;
}

/* Keeps the LinkMobileUtil object and its callback ids; callbacks from native threads never look
 * up app classes (that would load them in another class loader). */
static void bind_object(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (g_obj == NULL) {
        jclass c = (*env)->GetObjectClass(env, thiz);
        m_begin = (*env)->GetMethodID(env, c, "onDownloadBegin", "(III)V");
        m_downloading = (*env)->GetMethodID(env, c, "onDownloading", "(IIIIII)V");
        m_done = (*env)->GetMethodID(env, c, "onDownloadDone", "(II)V");
        m_state = (*env)->GetMethodID(env, c, "onDownloadOperateState", "(II)V");
        m_mp3 = (*env)->GetMethodID(env, c, "onMp3ConvertProgress", "(II)V");
        m_request = (*env)->GetMethodID(env, c, "onRequestFromRemoteWwebServerResponse", "(IILjava/lang/String;)V");
        m_parse = (*env)->GetMethodID(env, c, "onParseRemoteUrlResponse", "(IILjava/lang/String;)V");
        g_obj = (*env)->NewGlobalRef(env, thiz);
    }
    pthread_mutex_unlock(&g_lock);
}

/* The env of the current thread; attaches a native thread (as daemon) when needed. */
static JNIEnv *env_get(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
        *attached = 1;
    }
    return env;
}

static void env_put(JNIEnv *env, int attached) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (attached) {
        (*g_vm)->DetachCurrentThread(g_vm);
    }
}

static void call_ints(jmethodID m, int n, int a, int b, int c, int d, int e, int f) {
    int attached;
    if (g_obj == NULL) {
        return;
    }
    JNIEnv *env = env_get(&attached);
    if (n == 2) {
        (*env)->CallVoidMethod(env, g_obj, m, a, b);
    } else if (n == 3) {
        (*env)->CallVoidMethod(env, g_obj, m, a, b, c);
    } else {
        (*env)->CallVoidMethod(env, g_obj, m, a, b, c, d, e, f);
    }
    env_put(env, attached);
}

static void cb_state(int id, int op) { call_ints(m_state, 2, id, op, 0, 0, 0, 0); }
static void cb_begin(int id, int code, long long total) { call_ints(m_begin, 3, id, code, (int) total, 0, 0, 0); }
static void cb_done(int id) { call_ints(m_done, 2, id, OP_DOWNLOAD_ALLDONE, 0, 0, 0, 0); }
static void cb_mp3(int id, int progress) { call_ints(m_mp3, 2, id, progress, 0, 0, 0, 0); }

static void cb_progress(int id, long long total, long long got) {
    call_ints(m_downloading, 6, id, OP_DOWNLOAD_ALLDONE, (int) total, (int) got, (int) got, (int) got);
}

/* body is UTF-8 (not necessarily modified UTF-8), so it goes through new String(bytes, "UTF-8") */
static void cb_text(jmethodID m, int id, int code, const char *body, size_t len) {
    int attached;
    if (g_obj == NULL) {
        return;
    }
    JNIEnv *env = env_get(&attached);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) body);
    jstring text = (*env)->NewObject(env, g_string_class, m_string_new, bytes, g_utf8);
    (*env)->CallVoidMethod(env, g_obj, m, id, code, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, bytes);
    env_put(env, attached);
}

/* ---------- helpers ---------- */

static int new_id(void) {
    pthread_mutex_lock(&g_lock);
    int id = g_next_id++;
    pthread_mutex_unlock(&g_lock);
    return id;
}

/* the string's UTF-8 bytes (GetStringUTFChars gives modified UTF-8, wrong for paths with emoji) */
static char *jstr(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("");
    }
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, m_get_bytes, g_utf8);
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *r = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) r);
    r[n] = 0;
    (*env)->DeleteLocalRef(env, bytes);
    return r;
}

static double now_sec(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec + tv.tv_usec / 1e6;
}

static long long file_size(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 ? (long long) st.st_size : -1;
}

static void start_thread(void *(*fn)(void *), void *arg) {
    pthread_t th;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    pthread_create(&th, &attr, fn, arg);
    pthread_attr_destroy(&attr);
}

/* rename, or copy and delete when the two paths are on different file systems */
static int move_path(const char *from, const char *to) {
    if (rename(from, to) == 0) {
        return 0;
    }
    if (errno != EXDEV) {
        return -1;
    }
    FILE *in = fopen(from, "rb");
    FILE *out = in ? fopen(to, "wb") : NULL;
    if (out == NULL) {
        if (in) fclose(in);
        return -1;
    }
    char buf[65536];
    size_t n;
    int ok = 1;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            ok = 0;
            break;
        }
    }
    fclose(in);
    if (fclose(out) != 0 || !ok) {
        unlink(to);
        return -1;
    }
    return unlink(from);
}

static const char *backend_url(void) {
    const char *b = getenv("U2B_BACKEND_URL");
    return (b && *b) ? b : DEFAULT_BACKEND;
}

/* ---------- downloads ---------- */

typedef struct task {
    int id;
    int nparts;
    char *url[2];
    char *dest[2];
    int part_done[2];
    long long part_size[2];
    int state;
    volatile int stop;
    int active;     /* a thread is working on it */
    int resume;     /* continue from the bytes in dest */
    struct task *next;
} task;

static task *g_tasks;

typedef struct xfer {
    task *t;
    CURL *curl;
    int part;
    FILE *fp;
    long long offset;   /* bytes already in dest when the request was sent */
    long long got;
    int checked;
    int skip;           /* body of an answer that is not the file */
    int *begun;
    double last;
} xfer;

static task *find_task(int id) {
    task *t;
    for (t = g_tasks; t != NULL && t->id != id; t = t->next) {
    }
    return t;
}

static long long task_total(task *t) {
    long long total = 0;
    for (int i = 0; i < t->nparts; i++) {
        if (t->part_size[i] > 0) {
            total += t->part_size[i];
        }
    }
    return total;
}

static long long task_downloaded(task *t, xfer *x) {
    long long d = 0;
    for (int i = 0; i < t->nparts; i++) {
        if (x != NULL && i == x->part) {
            d += x->offset + x->got;
        } else if (t->part_done[i]) {
            d += t->part_size[i];
        }
    }
    return d;
}

/* First bytes of an answer: decide whether it is the file (200, or 206 to a range request). */
static int check_answer(xfer *x) {
    long code = 0;
    curl_off_t length = -1;
    x->checked = 1;
    curl_easy_getinfo(x->curl, CURLINFO_RESPONSE_CODE, &code);
    if (code != 200 && code != 206) {
        x->skip = 1;
        return 1;
    }
    if (code == 200) {
        x->offset = 0;      /* the server sent the whole file again */
    }
    x->fp = fopen(x->t->dest[x->part], x->offset > 0 ? "ab" : "wb");
    if (x->fp == NULL) {
        return 0;
    }
    curl_easy_getinfo(x->curl, CURLINFO_CONTENT_LENGTH_DOWNLOAD_T, &length);
    x->t->part_size[x->part] = length >= 0 ? x->offset + length : -1;
    if (!*x->begun) {
        *x->begun = 1;
        cb_begin(x->t->id, 200, task_total(x->t));
    }
    return 1;
}

static size_t on_write(char *data, size_t size, size_t nmemb, void *arg) {
    xfer *x = arg;
    size_t n = size * nmemb;
    if (x->t->stop) {
        return 0;
    }
    if (!x->checked && !check_answer(x)) {
        return 0;
    }
    if (x->skip) {
        return n;
    }
    if (fwrite(data, 1, n, x->fp) != n) {
        return 0;
    }
    x->got += n;
    double now = now_sec();
    if (now - x->last >= 0.2) {
        x->last = now;
        cb_progress(x->t->id, task_total(x->t), task_downloaded(x->t, x));
    }
    return n;
}

static int on_xferinfo(void *arg, curl_off_t dt, curl_off_t dn, curl_off_t ut, curl_off_t un) {
    return ((xfer *) arg)->t->stop ? 1 : 0;
}

/* Fetches one part into its dest. Returns 0 when the part is complete, else the failure code
 * (HTTP status or curl code); -1 when stopped. */
static int fetch_part(task *t, int part, int *begun) {
    xfer x;
    memset(&x, 0, sizeof x);
    x.t = t;
    x.part = part;
    x.begun = begun;
    x.offset = t->resume ? file_size(t->dest[part]) : 0;
    if (x.offset < 0) {
        x.offset = 0;
    }
    x.curl = curl_easy_init();
    curl_easy_setopt(x.curl, CURLOPT_URL, t->url[part]);
    curl_easy_setopt(x.curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(x.curl, CURLOPT_CONNECTTIMEOUT, 30L);
    curl_easy_setopt(x.curl, CURLOPT_WRITEFUNCTION, on_write);
    curl_easy_setopt(x.curl, CURLOPT_WRITEDATA, &x);
    curl_easy_setopt(x.curl, CURLOPT_NOPROGRESS, 0L);
    curl_easy_setopt(x.curl, CURLOPT_XFERINFOFUNCTION, on_xferinfo);
    curl_easy_setopt(x.curl, CURLOPT_XFERINFODATA, &x);
    if (x.offset > 0) {
        curl_easy_setopt(x.curl, CURLOPT_RESUME_FROM_LARGE, (curl_off_t) x.offset);
    }
    CURLcode res = curl_easy_perform(x.curl);
    long code = 0;
    curl_easy_getinfo(x.curl, CURLINFO_RESPONSE_CODE, &code);
    curl_easy_cleanup(x.curl);
    int fail = 0;
    if (t->stop) {
        fail = -1;
    } else if (res != CURLE_OK) {
        fail = res;
    } else if (code == 416 && x.offset > 0) {
        t->part_size[part] = x.offset;      /* the file was already complete */
    } else if (code != 200 && code != 206) {
        fail = (int) code;
    } else if (!x.checked && !check_answer(&x)) {
        fail = CURLE_WRITE_ERROR;           /* empty answer: create the empty file */
    }
    if (x.fp != NULL && fclose(x.fp) != 0 && fail == 0) {
        fail = CURLE_WRITE_ERROR;
    }
    if (fail == 0) {
        t->part_size[part] = file_size(t->dest[part]);
        t->part_done[part] = 1;
    }
    return fail;
}

static void *download_thread(void *arg) {
    task *t = arg;
    int attached;
    JNIEnv *env = env_get(&attached);
    int waited = 0, goon = t->resume, begun = 0, fail = 0;

    pthread_mutex_lock(&g_lock);
    while (g_running >= MAX_RUNNING && t->stop == STOP_NONE) {
        if (!waited) {
            waited = 1;
            pthread_mutex_unlock(&g_lock);
            cb_state(t->id, OP_DOWNLOAD_WAITING);
            pthread_mutex_lock(&g_lock);
            continue;
        }
        pthread_cond_wait(&g_cond, &g_lock);
    }
    int running = t->stop == STOP_NONE;
    if (running) {
        g_running++;
        t->state = T_RUNNING;
    }
    pthread_mutex_unlock(&g_lock);

    if (running) {
        if (goon) {
            cb_state(t->id, OP_DOWNLOADING);
        }
        for (int i = 0; i < t->nparts && fail == 0; i++) {
            if (!t->part_done[i]) {
                fail = fetch_part(t, i, &begun);
            }
            t->resume = 1;      /* later runs and later parts continue from what is on disk */
        }
    }

    pthread_mutex_lock(&g_lock);
    if (running) {
        g_running--;
        pthread_cond_broadcast(&g_cond);
    }
    int stop = t->stop;
    t->stop = STOP_NONE;
    t->active = 0;
    if (stop == STOP_CANCEL) {
        t->state = T_CANCELED;
    } else if (stop != STOP_NONE) {
        t->state = T_PAUSED;
    } else {
        t->state = fail ? T_FAILED : T_DONE;
    }
    int state = t->state;
    pthread_mutex_unlock(&g_lock);

    if (state == T_CANCELED) {
        for (int i = 0; i < t->nparts; i++) {
            unlink(t->dest[i]);
        }
        cb_state(t->id, OP_DOWNLOAD_CANCELED);
    } else if (state == T_PAUSED) {
        if (stop == STOP_PAUSE) {
            cb_state(t->id, OP_DOWNLOAD_PAUSE);
        }
    } else if (state == T_FAILED) {
        cb_begin(t->id, fail, task_total(t));
    } else {
        long long total = task_total(t);
        cb_progress(t->id, total, total);
        cb_done(t->id);
    }
    env_put(env, attached);
    return NULL;
}

/* splits "A\"B" into at most two parts */
static int split2(const char *s, char **out) {
    const char *q = strchr(s, '"');
    if (q == NULL) {
        out[0] = strdup(s);
        return 1;
    }
    out[0] = strndup(s, q - s);
    out[1] = strdup(q + 1);
    return 2;
}

JNIEXPORT jint JNICALL Java_com_belritra_linkutil_LinkMobileUtil_downloadFile(JNIEnv *env, jobject thiz, jstring url, jstring dest, jboolean resume) {
    bind_object(env, thiz);
    char *u = jstr(env, url), *d = jstr(env, dest);
    task *t = calloc(1, sizeof(task));
    char *dests[2] = {NULL, NULL};
    t->nparts = split2(u, t->url);
    int nd = split2(d, dests);
    for (int i = 0; i < t->nparts; i++) {
        /* a second url without a second path goes beside the first as .mp3 */
        if (i < nd) {
            t->dest[i] = dests[i];
        } else {
            t->dest[i] = malloc(strlen(dests[0]) + 5);
            sprintf(t->dest[i], "%s.mp3", dests[0]);
        }
    }
    if (nd > t->nparts) {
        free(dests[1]);
    }
    free(u);
    free(d);
    t->resume = resume ? 1 : 0;
    t->active = 1;
    pthread_mutex_lock(&g_lock);
    t->id = g_next_id++;
    t->next = g_tasks;
    g_tasks = t;
    pthread_mutex_unlock(&g_lock);
    start_thread(download_thread, t);
    return t->id;
}

JNIEXPORT void JNICALL Java_com_belritra_linkutil_LinkMobileUtil_pauseDownload(JNIEnv *env, jobject thiz, jint id) {
    bind_object(env, thiz);
    pthread_mutex_lock(&g_lock);
    task *t = find_task(id);
    int report = 0;
    if (t != NULL && t->active) {
        t->stop = STOP_PAUSE;
        pthread_cond_broadcast(&g_cond);
    } else if (t != NULL && t->state != T_DONE && t->state != T_CANCELED) {
        t->state = T_PAUSED;
        report = 1;
    }
    pthread_mutex_unlock(&g_lock);
    if (report) {
        cb_state(id, OP_DOWNLOAD_PAUSE);
    }
}

JNIEXPORT void JNICALL Java_com_belritra_linkutil_LinkMobileUtil_goonDownload(JNIEnv *env, jobject thiz, jint id) {
    bind_object(env, thiz);
    pthread_mutex_lock(&g_lock);
    task *t = find_task(id);
    int start = t != NULL && !t->active && t->state != T_DONE && t->state != T_CANCELED;
    if (start) {
        t->active = 1;
        t->resume = 1;
        t->stop = STOP_NONE;
    }
    pthread_mutex_unlock(&g_lock);
    if (start) {
        start_thread(download_thread, t);
    }
}

JNIEXPORT void JNICALL Java_com_belritra_linkutil_LinkMobileUtil_cancelDownoad(JNIEnv *env, jobject thiz, jint id) {
    bind_object(env, thiz);
    pthread_mutex_lock(&g_lock);
    task *t = find_task(id);
    int report = 0;
    if (t != NULL && t->active) {
        t->stop = STOP_CANCEL;
        pthread_cond_broadcast(&g_cond);
    } else if (t != NULL && t->state != T_DONE && t->state != T_CANCELED) {
        t->state = T_CANCELED;
        report = 1;
    }
    pthread_mutex_unlock(&g_lock);
    if (report) {
        for (int i = 0; i < t->nparts; i++) {
            unlink(t->dest[i]);
        }
        cb_state(id, OP_DOWNLOAD_CANCELED);
    }
}

JNIEXPORT void JNICALL Java_com_belritra_linkutil_LinkMobileUtil_terminationAll(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    for (task *t = g_tasks; t != NULL; t = t->next) {
        if (t->active) {
            t->stop = STOP_TERMINATE;
        }
    }
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

/* ---------- files ---------- */

JNIEXPORT jint JNICALL Java_com_belritra_linkutil_LinkMobileUtil_getFileSize(JNIEnv *env, jobject thiz, jstring path) {
    char *p = jstr(env, path);
    long long size = file_size(p);
    free(p);
    return (jint) size;
}

JNIEXPORT void JNICALL Java_com_belritra_linkutil_LinkMobileUtil_movefile(JNIEnv *env, jobject thiz, jstring file, jstring folder) {
    char *f = jstr(env, file), *d = jstr(env, folder);
    const char *slash = strrchr(f, '/');
    const char *name = slash ? slash + 1 : f;
    size_t dl = strlen(d);
    char *to = malloc(dl + strlen(name) + 2);
    sprintf(to, "%s%s%s", d, (dl > 0 && d[dl - 1] == '/') ? "" : "/", name);
    move_path(f, to);
    free(to);
    free(f);
    free(d);
}

JNIEXPORT void JNICALL Java_com_belritra_linkutil_LinkMobileUtil_renamefile(JNIEnv *env, jobject thiz, jstring from, jstring to) {
    char *f = jstr(env, from), *t = jstr(env, to);
    move_path(f, t);
    free(f);
    free(t);
}

JNIEXPORT void JNICALL Java_com_belritra_linkutil_LinkMobileUtil_deletefile(JNIEnv *env, jobject thiz, jstring path) {
    char *p = jstr(env, path);
    unlink(p);
    free(p);
}

/* 1 for an ID3v2 tag or an MPEG Layer III frame header at the start */
JNIEXPORT jint JNICALL Java_com_belritra_linkutil_LinkMobileUtil_isMp3File(JNIEnv *env, jobject thiz, jstring path) {
    char *p = jstr(env, path);
    unsigned char h[4] = {0};
    FILE *fp = fopen(p, "rb");
    free(p);
    if (fp == NULL) {
        return 0;
    }
    size_t n = fread(h, 1, sizeof h, fp);
    fclose(fp);
    if (n >= 3 && memcmp(h, "ID3", 3) == 0) {
        return 1;
    }
    return n == 4 && h[0] == 0xFF && (h[1] & 0xE0) == 0xE0
           && ((h[1] >> 3) & 3) != 1        /* MPEG version not reserved */
           && ((h[1] >> 1) & 3) == 1        /* layer III */
           && (h[2] >> 4) != 15 && ((h[2] >> 2) & 3) != 3;
}

/* ---------- MP3 encoder ---------- */

typedef struct coder {
    int id;
    lame_global_flags *gf;
    FILE *fp;
    char *src;
    char *tmp;
    long long srcsize;
    int channels;
    int last;
    struct coder *next;
} coder;

static coder *g_coders;

/* removes and returns the coder of id */
static coder *take_coder(int id) {
    coder **pp, *c = NULL;
    for (pp = &g_coders; *pp != NULL; pp = &(*pp)->next) {
        if ((*pp)->id == id) {
            c = *pp;
            *pp = c->next;
            break;
        }
    }
    return c;
}

static void free_coder(coder *c) {
    if (c->fp) fclose(c->fp);
    if (c->gf) lame_close(c->gf);
    free(c->src);
    free(c->tmp);
    free(c);
}

JNIEXPORT jint JNICALL Java_com_belritra_linkutil_LinkMobileUtil_beginLameMp3Coder(JNIEnv *env, jobject thiz, jint id, jstring src, jint samplerate, jint channels, jint bitrate, jint duration) {
    bind_object(env, thiz);
    coder *c = calloc(1, sizeof(coder));
    c->id = id;
    c->src = jstr(env, src);
    c->tmp = malloc(strlen(c->src) + 9);
    sprintf(c->tmp, "%s.tmp.mp3", c->src);
    c->srcsize = file_size(c->src);
    c->channels = channels;
    c->gf = lame_init();
    if (c->gf != NULL) {
        lame_set_in_samplerate(c->gf, samplerate);
        lame_set_num_channels(c->gf, channels);
        lame_set_mode(c->gf, channels == 1 ? MONO : JOINT_STEREO);
        lame_set_brate(c->gf, bitrate);
    }
    if (c->gf == NULL || (channels != 1 && channels != 2) || lame_init_params(c->gf) < 0
        || (c->fp = fopen(c->tmp, "w+b")) == NULL) {
        free_coder(c);
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    coder *old = take_coder(id);
    c->next = g_coders;
    g_coders = c;
    pthread_mutex_unlock(&g_lock);
    if (old != NULL) {
        unlink(old->tmp);
        free_coder(old);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belritra_linkutil_LinkMobileUtil_encodeMp3FromPcmdata(JNIEnv *env, jobject thiz, jint id, jbyteArray buffer, jint size, jint totalsize) {
    pthread_mutex_lock(&g_lock);
    coder *c;
    for (c = g_coders; c != NULL && c->id != id; c = c->next) {
    }
    pthread_mutex_unlock(&g_lock);
    if (c == NULL || buffer == NULL || size <= 0) {
        return -1;
    }
    int samples = size / 2 / c->channels;
    int outsize = samples * 5 / 4 + 7200;
    unsigned char *out = malloc(outsize);
    jbyte *pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
    int n;
    if (c->channels == 2) {
        n = lame_encode_buffer_interleaved(c->gf, (short *) pcm, samples, out, outsize);
    } else {
        n = lame_encode_buffer(c->gf, (short *) pcm, NULL, samples, out, outsize);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, pcm, JNI_ABORT);
    if (n > 0) {
        fwrite(out, 1, n, c->fp);
    }
    free(out);
    int progress = c->srcsize > 0 ? (int) ((long long) totalsize * 100 / c->srcsize) : 0;
    if (progress > 100) {
        progress = 100;
    }
    if (progress > c->last) {
        c->last = progress;
        cb_mp3(id, progress);
    }
    return n;
}

JNIEXPORT void JNICALL Java_com_belritra_linkutil_LinkMobileUtil_closeLameMp3Coder(JNIEnv *env, jobject thiz, jint id) {
    bind_object(env, thiz);
    pthread_mutex_lock(&g_lock);
    coder *c = take_coder(id);
    pthread_mutex_unlock(&g_lock);
    if (c != NULL) {
        unsigned char out[7200];
        int n = lame_encode_flush(c->gf, out, sizeof out);
        if (n > 0) {
            fwrite(out, 1, n, c->fp);
        }
        lame_mp3_tags_fid(c->gf, c->fp);
        int ok = fclose(c->fp) == 0;
        c->fp = NULL;
        if (!ok || move_path(c->tmp, c->src) != 0) {
            unlink(c->tmp);
        }
        free_coder(c);
    }
    cb_mp3(id, -1);
}

/* ---------- backend requests ---------- */

typedef struct buf {
    char *data;
    size_t len;
} buf;

static size_t on_body(char *data, size_t size, size_t nmemb, void *arg) {
    buf *b = arg;
    size_t n = size * nmemb;
    b->data = realloc(b->data, b->len + n + 1);
    memcpy(b->data + b->len, data, n);
    b->len += n;
    b->data[b->len] = 0;
    return n;
}

/* GET url into b; the HTTP status, or the curl code when there was no answer */
static int http_get(const char *url, buf *b) {
    CURL *curl = curl_easy_init();
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 30L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_body);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, b);
    CURLcode res = curl_easy_perform(curl);
    long code = 0;
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &code);
    curl_easy_cleanup(curl);
    return res == CURLE_OK ? (int) code : (int) res;
}

typedef struct request {
    int id;
    jmethodID reply;
    char *url;
} request;

static void *request_thread(void *arg) {
    request *r = arg;
    int attached;
    JNIEnv *env = env_get(&attached);
    buf b = {NULL, 0};
    int code = http_get(r->url, &b);
    cb_text(r->reply, r->id, code, b.data ? b.data : "", b.len);
    env_put(env, attached);
    free(b.data);
    free(r->url);
    free(r);
    return NULL;
}

/* backend + path + escaped value, answered on its own thread through reply */
static jint backend_request(JNIEnv *env, jobject thiz, jmethodID *reply, const char *path, jstring value) {
    bind_object(env, thiz);
    char *v = jstr(env, value);
    char *e = curl_easy_escape(NULL, v, 0);
    const char *base = backend_url();
    request *r = calloc(1, sizeof(request));
    r->id = new_id();
    r->reply = *reply;
    r->url = malloc(strlen(base) + strlen(path) + strlen(e) + 1);
    sprintf(r->url, "%s%s%s", base, path, e);
    curl_free(e);
    free(v);
    int id = r->id;
    start_thread(request_thread, r);
    return id;
}

JNIEXPORT jint JNICALL Java_com_belritra_linkutil_LinkMobileUtil_requestFromRemoteWwebServer(JNIEnv *env, jobject thiz, jstring link) {
    return backend_request(env, thiz, &m_request, "/request?link=", link);
}

JNIEXPORT jint JNICALL Java_com_belritra_linkutil_LinkMobileUtil_parseRemoteUrl(JNIEnv *env, jobject thiz, jstring url) {
    return backend_request(env, thiz, &m_parse, "/parse?url=", url);
}

/* fetches the backend's engine file and puts it into the folder when it differs from the local one */
static void *engine_thread(void *arg) {
    char *folder = arg;
    const char *base = backend_url();
    char *url = malloc(strlen(base) + sizeof("/engine/" ENGINE_NAME));
    sprintf(url, "%s/engine/%s", base, ENGINE_NAME);
    buf b = {NULL, 0};
    if (http_get(url, &b) == 200) {
        size_t fl = strlen(folder);
        char *local = malloc(fl + sizeof(ENGINE_NAME) + 6);
        sprintf(local, "%s%s%s", folder, (fl > 0 && folder[fl - 1] == '/') ? "" : "/", ENGINE_NAME);
        int same = 0;
        if (file_size(local) == (long long) b.len) {
            FILE *fp = fopen(local, "rb");
            if (fp != NULL) {
                char *old = malloc(b.len + 1);
                same = fread(old, 1, b.len, fp) == b.len && memcmp(old, b.data ? b.data : "", b.len) == 0;
                free(old);
                fclose(fp);
            }
        }
        if (!same) {
            char *tmp = malloc(strlen(local) + 5);
            sprintf(tmp, "%s.tmp", local);
            FILE *fp = fopen(tmp, "wb");
            if (fp != NULL) {
                int ok = fwrite(b.data ? b.data : "", 1, b.len, fp) == b.len;
                if (fclose(fp) == 0 && ok) {
                    rename(tmp, local);
                } else {
                    unlink(tmp);
                }
            }
            free(tmp);
        }
        free(local);
    }
    free(b.data);
    free(url);
    free(folder);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_belritra_linkutil_LinkMobileUtil_checkYoutubedlUpdate(JNIEnv *env, jobject thiz, jstring folder) {
    start_thread(engine_thread, jstr(env, folder));
}
