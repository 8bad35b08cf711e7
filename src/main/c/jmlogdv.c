/*
 * Native log store for JMLogdvManger.
 * Records are JSON lines in files named by their first record's local time
 * (yyyy_MM_dd_HH_mm_ss_SSS); crash reports go to "crash-" files in the same dir.
 * One mutex guards all state, callers come from several threads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <fcntl.h>
#include <unistd.h>
#include <dirent.h>
#include <limits.h>
#include <sys/stat.h>

#define NAME_LEN 23 /* yyyy_MM_dd_HH_mm_ss_SSS */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_dir;
static int g_file_size, g_count_max, g_expiry_day;
static int g_debug;
static char *g_crash_key;

/* file being written */
static int g_fd = -1;
static long long g_cur_size;
static dev_t g_cur_dev;
static ino_t g_cur_ino;

/* a log file found in a dir */
typedef struct {
    char name[NAME_LEN + 1];
    long long first;
    time_t mtime;
    dev_t dev;
    ino_t ino;
} entry;

static void dbg(const char *fmt, ...)
{
    va_list ap;
    if (!g_debug)
        return;
    va_start(ap, fmt);
    fputs("jmlogdv: ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static char *dup_jstr(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (!s)
        return strdup("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c)
        return NULL;
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void join(char *buf, size_t n, const char *dir, const char *name)
{
    size_t l = strlen(dir);
    snprintf(buf, n, "%s%s%s", dir, (l && dir[l - 1] == '/') ? "" : "/", name);
}

/* ms -> yyyy_MM_dd_HH_mm_ss_SSS in local time */
static void fmt_time(char *buf, size_t n, long long ms)
{
    time_t t = (time_t)(ms / 1000);
    struct tm tm;
    char s[32];
    localtime_r(&t, &tm);
    strftime(s, sizeof(s), "%Y_%m_%d_%H_%M_%S", &tm);
    snprintf(buf, n, "%s_%03d", s, (int)(ms % 1000));
}

/* yyyy_MM_dd_HH_mm_ss_SSS -> ms, -1 if the name is not such a date */
static long long parse_name(const char *s)
{
    int i, v[7], k = 0;
    struct tm tm;
    time_t t;
    if (strlen(s) != NAME_LEN)
        return -1;
    for (i = 0; i < NAME_LEN; i++) {
        int sep = (i == 4 || i == 7 || i == 10 || i == 13 || i == 16 || i == 19);
        if (sep ? s[i] != '_' : (s[i] < '0' || s[i] > '9'))
            return -1;
    }
    for (i = 0; i < 7; i++)
        v[i] = 0;
    for (i = 0; i < NAME_LEN; i++) {
        if (s[i] == '_')
            k++;
        else
            v[k] = v[k] * 10 + (s[i] - '0');
    }
    if (v[1] < 1 || v[1] > 12 || v[2] < 1 || v[2] > 31 || v[3] > 23 || v[4] > 59 || v[5] > 60)
        return -1;
    memset(&tm, 0, sizeof(tm));
    tm.tm_year = v[0] - 1900;
    tm.tm_mon = v[1] - 1;
    tm.tm_mday = v[2];
    tm.tm_hour = v[3];
    tm.tm_min = v[4];
    tm.tm_sec = v[5];
    tm.tm_isdst = -1;
    t = mktime(&tm);
    if (t == (time_t)-1)
        return -1;
    return (long long)t * 1000 + v[6];
}

static int cmp_entry(const void *a, const void *b)
{
    return strcmp(((const entry *)a)->name, ((const entry *)b)->name);
}

/* log files in dir, sorted by name; count, or -1 */
static int list_logs(const char *dir, entry **out)
{
    DIR *d = opendir(dir);
    struct dirent *de;
    entry *v = NULL;
    int n = 0, cap = 0;
    char path[PATH_MAX];
    *out = NULL;
    if (!d)
        return -1;
    while ((de = readdir(d)) != NULL) {
        struct stat st;
        long long first = parse_name(de->d_name);
        if (first < 0)
            continue;
        join(path, sizeof(path), dir, de->d_name);
        if (stat(path, &st) != 0 || !S_ISREG(st.st_mode))
            continue;
        if (n == cap) {
            entry *nv = realloc(v, sizeof(entry) * (cap = cap ? cap * 2 : 16));
            if (!nv)
                break;
            v = nv;
        }
        strcpy(v[n].name, de->d_name);
        v[n].first = first;
        v[n].mtime = st.st_mtime;
        v[n].dev = st.st_dev;
        v[n].ino = st.st_ino;
        n++;
    }
    closedir(d);
    if (n)
        qsort(v, n, sizeof(entry), cmp_entry);
    *out = v;
    return n;
}

static int is_cur(const entry *e)
{
    return g_fd >= 0 && e->dev == g_cur_dev && e->ino == g_cur_ino;
}

/* local_time at the end of a record's last bytes buf[0..n), or fallback */
static long long tail_time(char *buf, int n, long long fallback)
{
    static const char key[] = "\"local_time\":";
    const int kl = sizeof(key) - 1;
    int e = n, s;
    while (e > 0 && (buf[e - 1] == '\n' || buf[e - 1] == '\r'))
        e--;
    if (e <= 0 || buf[e - 1] != '}')
        return fallback;
    s = --e;
    while (s > 0 && buf[s - 1] >= '0' && buf[s - 1] <= '9')
        s--;
    if (s > 0 && buf[s - 1] == '-')
        s--;
    if (s == e || s < kl || memcmp(buf + s - kl, key, kl) != 0)
        return fallback;
    buf[e] = 0;
    return strtoll(buf + s, NULL, 10);
}

/* local_time of the file's last line, or fallback */
static long long last_time(const char *path, long long fallback)
{
    char buf[64];
    struct stat st;
    int fd = open(path, O_RDONLY | O_CLOEXEC), n = 0;
    if (fd < 0)
        return fallback;
    if (fstat(fd, &st) == 0 && st.st_size > 0) {
        off_t off = st.st_size > (off_t)sizeof(buf) ? st.st_size - (off_t)sizeof(buf) : 0;
        n = (int)pread(fd, buf, sizeof(buf), off);
    }
    close(fd);
    return tail_time(buf, n, fallback);
}

/* local_time of the file's first line, or fallback: a name may run ahead of it by a few ms */
static long long first_time(const char *path, long long fallback)
{
    char buf[4096], tail[64];
    int fd = open(path, O_RDONLY | O_CLOEXEC), tl = 0;
    ssize_t n;
    if (fd < 0)
        return fallback;
    while ((n = read(fd, buf, sizeof(buf))) > 0) {
        char *nl = memchr(buf, '\n', (size_t)n);
        int take = nl ? (int)(nl - buf) : (int)n, keep = take < (int)sizeof(tail) ? take : (int)sizeof(tail);
        if (tl + keep > (int)sizeof(tail)) {
            memmove(tail, tail + tl + keep - (int)sizeof(tail), sizeof(tail) - keep);
            tl = (int)sizeof(tail) - keep;
        }
        memcpy(tail + tl, buf + take - keep, keep);
        tl += keep;
        if (nl)
            break;
    }
    close(fd);
    return tail_time(tail, tl, fallback);
}

static int in_range(const char *dir, const entry *e, long long from, long long to)
{
    char path[PATH_MAX];
    join(path, sizeof(path), dir, e->name);
    if (first_time(path, e->first) > to)
        return 0;
    return last_time(path, e->first) >= from;
}

static void close_cur(void)
{
    if (g_fd >= 0) {
        close(g_fd);
        g_fd = -1;
        dbg("closed current file");
    }
}

static void remove_file(const char *dir, const char *name)
{
    char path[PATH_MAX];
    join(path, sizeof(path), dir, name);
    if (unlink(path) == 0)
        dbg("removed %s", path);
    else
        dbg("remove %s failed: %s", path, strerror(errno));
}

/* keep at most countMax log files, oldest go first; never the open one */
static void prune(void)
{
    entry *v;
    int n, i, left;
    if (g_count_max <= 0 || (n = list_logs(g_dir, &v)) <= 0)
        return;
    for (i = 0, left = n; i < n && left > g_count_max; i++) {
        if (is_cur(&v[i]))
            continue;
        remove_file(g_dir, v[i].name);
        left--;
    }
    free(v);
}

/* remove log files last modified more than expiryDay days ago */
static void expire(void)
{
    entry *v;
    int n, i;
    time_t lim;
    if (g_expiry_day <= 0 || (n = list_logs(g_dir, &v)) <= 0)
        return;
    lim = time(NULL) - (time_t)g_expiry_day * 86400;
    for (i = 0; i < n; i++)
        if (!is_cur(&v[i]) && v[i].mtime < lim)
            remove_file(g_dir, v[i].name);
    free(v);
}

/* new file in g_dir named prefix + time; next free millisecond if taken */
static int create_named(const char *prefix, long long ms, char *path, size_t n)
{
    char name[64];
    for (;;) {
        int fd;
        snprintf(name, sizeof(name), "%s", prefix);
        fmt_time(name + strlen(prefix), sizeof(name) - strlen(prefix), ms);
        join(path, n, g_dir, name);
        fd = open(path, O_WRONLY | O_CREAT | O_EXCL | O_APPEND | O_CLOEXEC, 0644);
        if (fd >= 0 || errno != EEXIST)
            return fd;
        ms++;
    }
}

static int write_all(int fd, const char *p, size_t n)
{
    while (n > 0) {
        ssize_t w = write(fd, p, n);
        if (w < 0) {
            if (errno == EINTR)
                continue;
            return -1;
        }
        p += w;
        n -= (size_t)w;
    }
    return 0;
}

/* appends s as UTF-8 (JSON-escaped if json); needs 6 bytes per UTF-16 unit */
static char *put_jstr(JNIEnv *env, char *p, jstring s, int json)
{
    jsize n, i;
    const jchar *c;
    if (!s)
        return p;
    n = (*env)->GetStringLength(env, s);
    c = (*env)->GetStringChars(env, s, NULL);
    if (!c)
        return p;
    for (i = 0; i < n; i++) {
        unsigned u = c[i];
        if (u < 0x80) {
            if (json && (u == '"' || u == '\\')) {
                *p++ = '\\';
                *p++ = (char)u;
            } else if (json && u < 0x20) {
                switch (u) {
                case '\n': p += sprintf(p, "\\n"); break;
                case '\r': p += sprintf(p, "\\r"); break;
                case '\t': p += sprintf(p, "\\t"); break;
                case '\b': p += sprintf(p, "\\b"); break;
                case '\f': p += sprintf(p, "\\f"); break;
                default: p += sprintf(p, "\\u%04x", u);
                }
            } else {
                *p++ = (char)u;
            }
        } else if (u < 0x800) {
            *p++ = (char)(0xC0 | (u >> 6));
            *p++ = (char)(0x80 | (u & 0x3F));
        } else if (u >= 0xD800 && u <= 0xDBFF && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] <= 0xDFFF) {
            unsigned cp = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
            *p++ = (char)(0xF0 | (cp >> 18));
            *p++ = (char)(0x80 | ((cp >> 12) & 0x3F));
            *p++ = (char)(0x80 | ((cp >> 6) & 0x3F));
            *p++ = (char)(0x80 | (cp & 0x3F));
        } else if (u >= 0xD800 && u <= 0xDFFF) {
            /* lone surrogate */
            if (json)
                p += sprintf(p, "\\u%04x", u);
            else
                p += sprintf(p, "\xEF\xBF\xBD");
        } else {
            *p++ = (char)(0xE0 | (u >> 12));
            *p++ = (char)(0x80 | ((u >> 6) & 0x3F));
            *p++ = (char)(0x80 | (u & 0x3F));
        }
    }
    (*env)->ReleaseStringChars(env, s, c);
    return p;
}

static jsize jlen(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringLength(env, s) : 0;
}

JNIEXPORT jint JNICALL
Java_com_dalvatra_jmlogdv_JMLogdvManger_init(JNIEnv *env, jobject thiz, jstring dir,
                                             jint logFileSize, jint countMax, jint expiryDay)
{
    struct stat st;
    int ok;
    char *d = dup_jstr(env, dir);
    (void)thiz;
    if (!d)
        return -1;
    pthread_mutex_lock(&g_lock);
    close_cur();
    free(g_dir);
    g_dir = d;
    g_file_size = logFileSize;
    g_count_max = countMax;
    g_expiry_day = expiryDay;
    ok = stat(d, &st) == 0 && S_ISDIR(st.st_mode) && access(d, W_OK | X_OK) == 0;
    dbg("init %s size=%d count=%d expiry=%d -> %s", d, logFileSize, countMax, expiryDay,
        ok ? "ok" : "not writable");
    if (ok) {
        expire();
        prune();
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? 0 : -1;
}

JNIEXPORT void JNICALL
Java_com_dalvatra_jmlogdv_JMLogdvManger_debug(JNIEnv *env, jobject thiz, jboolean on)
{
    (void)env;
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    g_debug = on ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL
Java_com_dalvatra_jmlogdv_JMLogdvManger_write(JNIEnv *env, jobject thiz, jint level, jstring tag,
                                              jstring log, jlong nowTimeMills, jstring processName,
                                              jint processId, jstring threadName, jlong threadId,
                                              jboolean isMainThread)
{
    size_t cap = 6 * ((size_t)jlen(env, tag) + jlen(env, log) + jlen(env, processName) + jlen(env, threadName)) + 256;
    char *line = malloc(cap), *p;
    size_t len;
    int rc = -1;
    (void)thiz;
    if (!line)
        return -1;
    /* one JSON line, LogModel field order */
    p = line + sprintf(line, "{\"level\":%d,\"process_id\":%d,\"thread_id\":%lld,\"process_name\":\"",
                       (int)level, (int)processId, (long long)threadId);
    p = put_jstr(env, p, processName, 1);
    p += sprintf(p, "\",\"thread_name\":\"");
    p = put_jstr(env, p, threadName, 1);
    p += sprintf(p, "\",\"is_main\":%s,\"tag\":\"", isMainThread ? "true" : "false");
    p = put_jstr(env, p, tag, 1);
    p += sprintf(p, "\",\"msg\":\"");
    p = put_jstr(env, p, log, 1);
    p += sprintf(p, "\",\"local_time\":%lld}\n", (long long)nowTimeMills);
    len = (size_t)(p - line);

    pthread_mutex_lock(&g_lock);
    if (!g_dir)
        goto out;
    /* roll over a non-empty file the record would take past logFileSize */
    if (g_fd >= 0 && g_cur_size > 0 && g_cur_size + (long long)len > g_file_size)
        close_cur();
    if (g_fd < 0) {
        char path[PATH_MAX];
        struct stat st;
        g_fd = create_named("", nowTimeMills, path, sizeof(path));
        if (g_fd < 0) {
            dbg("create %s failed: %s", path, strerror(errno));
            goto out;
        }
        fstat(g_fd, &st);
        g_cur_dev = st.st_dev;
        g_cur_ino = st.st_ino;
        g_cur_size = 0;
        dbg("new file %s", path);
        prune();
    }
    if (write_all(g_fd, line, len) == 0) {
        g_cur_size += (long long)len;
        rc = 0;
    } else {
        dbg("write failed: %s", strerror(errno));
    }
out:
    pthread_mutex_unlock(&g_lock);
    free(line);
    return rc;
}

JNIEXPORT void JNICALL
Java_com_dalvatra_jmlogdv_JMLogdvManger_writeArchived(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    close_cur();
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jobjectArray JNICALL
Java_com_dalvatra_jmlogdv_JMLogdvManger_fileList(JNIEnv *env, jobject thiz, jstring dir,
                                                 jlong from, jlong to)
{
    char *d = dup_jstr(env, dir), path[PATH_MAX];
    entry *v = NULL;
    int n, i, k = 0;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr;
    (void)thiz;
    if (!cls) {
        free(d);
        return NULL;
    }
    pthread_mutex_lock(&g_lock);
    n = d ? list_logs(d, &v) : -1;
    /* keep the matching files at the front of v */
    for (i = 0; i < n; i++)
        if (!is_cur(&v[i]) && in_range(d, &v[i], from, to))
            v[k++] = v[i];
    dbg("fileList %s [%lld, %lld] -> %d", d ? d : "?", (long long)from, (long long)to, k);
    pthread_mutex_unlock(&g_lock);

    arr = (*env)->NewObjectArray(env, k, cls, NULL);
    for (i = 0; arr && i < k; i++) {
        jstring s;
        join(path, sizeof(path), d, v[i].name);
        s = (*env)->NewStringUTF(env, path);
        if (!s)
            break;
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    free(v);
    free(d);
    return arr;
}

JNIEXPORT void JNICALL
Java_com_dalvatra_jmlogdv_JMLogdvManger_fileListClear(JNIEnv *env, jobject thiz, jstring dir,
                                                      jlong from, jlong to)
{
    char *d = dup_jstr(env, dir);
    entry *v = NULL;
    int n, i;
    (void)thiz;
    if (!d)
        return;
    pthread_mutex_lock(&g_lock);
    n = list_logs(d, &v);
    for (i = 0; i < n; i++) {
        if (!in_range(d, &v[i], from, to))
            continue;
        /* the open file goes too */
        if (is_cur(&v[i]))
            close_cur();
        remove_file(d, v[i].name);
    }
    pthread_mutex_unlock(&g_lock);
    free(v);
    free(d);
}

JNIEXPORT jint JNICALL
Java_com_dalvatra_jmlogdv_JMLogdvManger_initCrash(JNIEnv *env, jobject thiz, jstring key)
{
    char *k = dup_jstr(env, key);
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    free(g_crash_key);
    g_crash_key = k;
    dbg("crash key set");
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_dalvatra_jmlogdv_JMLogdvManger_writeCrash(JNIEnv *env, jobject thiz, jstring content)
{
    char *buf = malloc(6 * (size_t)jlen(env, content) + 1), *p, path[PATH_MAX];
    int fd;
    (void)thiz;
    if (!buf)
        return;
    p = put_jstr(env, buf, content, 0);
    pthread_mutex_lock(&g_lock);
    if (g_dir) {
        fd = create_named("crash-", now_ms(), path, sizeof(path));
        if (fd >= 0) {
            if (write_all(fd, buf, (size_t)(p - buf)) != 0)
                dbg("write %s failed: %s", path, strerror(errno));
            close(fd);
            dbg("crash file %s", path);
        } else {
            dbg("create %s failed: %s", path, strerror(errno));
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(buf);
}
