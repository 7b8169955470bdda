/*
 * The app's network server for irusbsink: listens on TCP port 4998, hands each command that a
 * client sends to irusbsink.exec_command (or exec_gccommand in GC mode) and writes the reply back,
 * sends received IR to every client (Send_host) and announces the device by UDP beacon (SendID).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define PORT 4998
#define MAX_CLIENTS 16
#define BUF_SIZE 8192

typedef struct {
    int fd;
    int used;
    int done;
    pthread_t thread;
} client_t;

typedef struct {
    jobject self;
    jmethodID exec;
    jmethodID execgc;
    volatile int gcmode;
    char ip[64];
    char mac[64];
    int listenfd;
    int running;
    pthread_t acceptor;
    pthread_mutex_t lock;
    client_t clients[MAX_CLIENTS];
} sink_t;

typedef struct {
    sink_t *sink;
    client_t *client;
} client_arg_t;

static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static sink_t *sink_of(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativeHandle", "J");
    return (sink_t *) (intptr_t) (*env)->GetLongField(env, obj, fid);
}

static void copy_jstring(JNIEnv *env, jstring str, char *dest, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(dest, size, "%s", chars ? chars : "");
    if (chars)
        (*env)->ReleaseStringUTFChars(env, str, chars);
}

static void send_all(int fd, const char *data, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n <= 0)
            return;
        data += n;
        len -= (size_t) n;
    }
}

/* Counts the complete, non-empty commands in buf[0..len). */
static int count_commands(const char *buf, size_t len) {
    int count = 0;
    size_t start = 0;
    for (size_t i = 0; i < len; i++) {
        if (buf[i] == '\r' || buf[i] == '\n') {
            if (i > start)
                count++;
            start = i + 1;
        }
    }
    return count;
}

static void run_command(JNIEnv *env, sink_t *s, int fd, const char *cmd, int waiting) {
    jstring jcmd = (*env)->NewStringUTF(env, cmd);
    if (jcmd == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jstring reply = (jstring) (*env)->CallObjectMethod(env, s->self, s->gcmode == 1 ? s->execgc : s->exec, jcmd,
                                                       (jint) waiting);
    (*env)->DeleteLocalRef(env, jcmd);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return;
    }
    if (reply != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, reply, NULL);
        if (chars != NULL && chars[0] != '\0') {
            pthread_mutex_lock(&s->lock);
            send_all(fd, chars, strlen(chars));
            pthread_mutex_unlock(&s->lock);
        }
        if (chars != NULL)
            (*env)->ReleaseStringUTFChars(env, reply, chars);
        (*env)->DeleteLocalRef(env, reply);
    }
}

static void *client_main(void *p) {
    client_arg_t *arg = (client_arg_t *) p;
    sink_t *s = arg->sink;
    client_t *c = arg->client;
    free(arg);
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK)
        return NULL;

    char buf[BUF_SIZE + 1];
    size_t len = 0;
    for (;;) {
        ssize_t n = recv(c->fd, buf + len, BUF_SIZE - len, 0);
        if (n <= 0)
            break;
        len += (size_t) n;
        size_t start = 0;
        for (size_t i = 0; i < len; i++) {
            if (buf[i] != '\r' && buf[i] != '\n')
                continue;
            if (i > start) {
                buf[i] = '\0';
                run_command(env, s, c->fd, buf + start, count_commands(buf + i + 1, len - i - 1));
            }
            start = i + 1;
        }
        memmove(buf, buf + start, len - start);
        len -= start;
        if (len == BUF_SIZE) /* a command too long for the buffer is dropped */
            len = 0;
    }

    pthread_mutex_lock(&s->lock);
    close(c->fd);
    c->fd = -1;
    c->done = 1;
    pthread_mutex_unlock(&s->lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void *accept_main(void *p) {
    sink_t *s = (sink_t *) p;
    for (;;) {
        int fd = accept(s->listenfd, NULL, NULL);
        if (fd < 0) {
            if (!s->running)
                break;
            continue;
        }
        pthread_mutex_lock(&s->lock);
        client_t *slot = NULL;
        for (int i = 0; i < MAX_CLIENTS; i++) {
            client_t *c = &s->clients[i];
            if (c->used && c->done) {
                pthread_join(c->thread, NULL);
                c->used = 0;
            }
            if (!c->used && slot == NULL)
                slot = c;
        }
        if (slot == NULL || !s->running) {
            close(fd);
        } else {
            client_arg_t *arg = malloc(sizeof(client_arg_t));
            arg->sink = s;
            arg->client = slot;
            slot->fd = fd;
            slot->used = 1;
            slot->done = 0;
            if (pthread_create(&slot->thread, NULL, client_main, arg) != 0) {
                free(arg);
                close(fd);
                slot->used = 0;
            }
        }
        pthread_mutex_unlock(&s->lock);
    }
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_brileno_irusb_irusbsink_NewObj(JNIEnv *env, jobject obj) {
    sink_t *s = calloc(1, sizeof(sink_t));
    jclass cls = (*env)->GetObjectClass(env, obj);
    s->self = (*env)->NewGlobalRef(env, obj);
    s->exec = (*env)->GetMethodID(env, cls, "exec_command", "(Ljava/lang/String;I)Ljava/lang/String;");
    s->execgc = (*env)->GetMethodID(env, cls, "exec_gccommand", "(Ljava/lang/String;I)Ljava/lang/String;");
    s->listenfd = -1;
    pthread_mutex_init(&s->lock, NULL);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_brileno_irusb_irusbsink_Set_1gcmode(JNIEnv *env, jobject obj, jint set) {
    sink_of(env, obj)->gcmode = set;
}

JNIEXPORT void JNICALL Java_com_brileno_irusb_irusbsink_Set_1ip(JNIEnv *env, jobject obj, jstring ip) {
    sink_t *s = sink_of(env, obj);
    copy_jstring(env, ip, s->ip, sizeof(s->ip));
}

JNIEXPORT void JNICALL Java_com_brileno_irusb_irusbsink_Set_1mac(JNIEnv *env, jobject obj, jstring mac) {
    sink_t *s = sink_of(env, obj);
    copy_jstring(env, mac, s->mac, sizeof(s->mac));
}

JNIEXPORT void JNICALL Java_com_brileno_irusb_irusbsink_Open(JNIEnv *env, jobject obj) {
    sink_t *s = sink_of(env, obj);
    if (s->running)
        return;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    addr.sin_port = htons(PORT);
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(fd, 8) < 0) {
        perror("irusbsink_wrapper: cannot listen on 4998");
        if (fd >= 0)
            close(fd);
        return;
    }
    s->listenfd = fd;
    s->running = 1;
    if (pthread_create(&s->acceptor, NULL, accept_main, s) != 0) {
        s->running = 0;
        close(fd);
        s->listenfd = -1;
    }
}

JNIEXPORT void JNICALL Java_com_brileno_irusb_irusbsink_Close(JNIEnv *env, jobject obj) {
    sink_t *s = sink_of(env, obj);
    if (!s->running)
        return;
    s->running = 0;
    shutdown(s->listenfd, SHUT_RDWR);
    pthread_join(s->acceptor, NULL);
    close(s->listenfd);
    s->listenfd = -1;
    pthread_mutex_lock(&s->lock);
    for (int i = 0; i < MAX_CLIENTS; i++)
        if (s->clients[i].used && !s->clients[i].done)
            shutdown(s->clients[i].fd, SHUT_RDWR);
    pthread_mutex_unlock(&s->lock);
    for (int i = 0; i < MAX_CLIENTS; i++) {
        if (s->clients[i].used) {
            pthread_join(s->clients[i].thread, NULL);
            s->clients[i].used = 0;
        }
    }
}

JNIEXPORT void JNICALL Java_com_brileno_irusb_irusbsink_Send_1host(JNIEnv *env, jobject obj, jstring key) {
    sink_t *s = sink_of(env, obj);
    const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
    if (chars == NULL)
        return;
    pthread_mutex_lock(&s->lock);
    for (int i = 0; i < MAX_CLIENTS; i++)
        if (s->clients[i].used && !s->clients[i].done)
            send_all(s->clients[i].fd, chars, strlen(chars));
    pthread_mutex_unlock(&s->lock);
    (*env)->ReleaseStringUTFChars(env, key, chars);
}

/* The beacon goes to IR_BEACON_HOST:IR_BEACON_PORT, by default the controllers' multicast group. */
JNIEXPORT void JNICALL Java_com_brileno_irusb_irusbsink_SendID(JNIEnv *env, jobject obj) {
    sink_t *s = sink_of(env, obj);
    const char *host = getenv("IR_BEACON_HOST");
    const char *port = getenv("IR_BEACON_PORT");
    char msg[256];
    int len = snprintf(msg, sizeof(msg), "AMXB<-UUID=%s><-SDKClass=Utility><-Config-URL=http://%s><-Status=Ready>\r",
                       s->mac, s->ip);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((uint16_t) (port && *port ? atoi(port) : 9131));
    if (inet_pton(AF_INET, host && *host ? host : "239.255.250.250", &addr.sin_addr) != 1)
        return;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0)
        return;
    sendto(fd, msg, (size_t) len, 0, (struct sockaddr *) &addr, sizeof(addr));
    close(fd);
}
