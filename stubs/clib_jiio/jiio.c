/*
 * Stand-in for the native mediaLib codec library clib_jiio, which can't be had: the handle table
 * and the JNI helpers that the codec files share.
 */
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include "jiio.h"

/* a handle is a serial number over the slot's index, so a freed handle never names the next
 * pointer put in its slot */
#define NHANDLES 1024
static struct { void *p; int h; } table[NHANDLES];
static int serial;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

int jiio_put(void *p)
{
    int h = 0;

    pthread_mutex_lock(&lock);
    for (int i = 1; i < NHANDLES && h == 0; i++)
	if (table[i].p == NULL) {
	    serial = (serial + 1) & 0xFFFFF;
	    table[i].p = p;
	    table[i].h = h = serial * NHANDLES + i;
	}
    pthread_mutex_unlock(&lock);
    return h;
}

void *jiio_get(int h)
{
    int i = h % NHANDLES;
    return h > 0 && table[i].h == h ? table[i].p : NULL;
}

void *jiio_take(int h)
{
    void *p;

    pthread_mutex_lock(&lock);
    if ((p = jiio_get(h)) != NULL)
	table[h % NHANDLES].p = NULL, table[h % NHANDLES].h = 0;
    pthread_mutex_unlock(&lock);
    return p;
}

size_t mem_get(mem_t *m, void *p, size_t n)
{
    if (m->pos >= m->len) return 0;
    if (n > m->len - m->pos) n = m->len - m->pos;
    memcpy(p, m->buf + m->pos, n);
    m->pos += n;
    return n;
}

void mem_put(mem_t *m, const void *p, size_t n)
{
    if (m->pos + n > m->cap)
	m->buf = realloc(m->buf, m->cap = 2 * (m->pos + n));
    if (m->pos > m->len)
	memset(m->buf + m->len, 0, m->pos - m->len);
    memcpy(m->buf + m->pos, p, n);
    m->pos += n;
    if (m->pos > m->len) m->len = m->pos;
}

unsigned char *jiio_read_all(JNIEnv *env, jobject in, size_t *len)
{
    jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "read", "([BII)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    size_t n = 0, cap = 65536;
    unsigned char *buf = malloc(cap);
    jint got;

    while ((got = (*env)->CallIntMethod(env, in, read, chunk, 0, 65536)) >= 0) {
	if ((*env)->ExceptionCheck(env))
	    break;
	if (n + got > cap)
	    buf = realloc(buf, cap *= 2);
	(*env)->GetByteArrayRegion(env, chunk, 0, got, (jbyte *) buf + n);
	n += got;
    }
    if ((*env)->ExceptionCheck(env)) {
	free(buf);
	return NULL;
    }
    *len = n;
    return buf;
}

int jiio_write(JNIEnv *env, jobject out, const void *buf, size_t len)
{
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "write", "([BII)V");
    jbyteArray a = (*env)->NewByteArray(env, (jsize) len);

    if (a == NULL)
	return 1;
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, buf);
    (*env)->CallVoidMethod(env, out, write, a, 0, (jint) len);
    return (*env)->ExceptionCheck(env);
}

void jiio_throw(JNIEnv *env, const char *msg)
{
    if (!(*env)->ExceptionCheck(env))
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

int jiio_geti(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetIntField(env, o,
	(*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

void jiio_seti(JNIEnv *env, jobject o, const char *name, int v)
{
    (*env)->SetIntField(env, o,
	(*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), v);
}

jarray jiio_data(JNIEnv *env, jobject img)
{
    return (*env)->GetObjectField(env, img,
	(*env)->GetFieldID(env, (*env)->GetObjectClass(env, img), "data", "Ljava/lang/Object;"));
}
