/*
 * Stand-in for the native mediaLib codec library clib_jiio, which can't be had: the pieces that
 * the codec files share. Handles are ints naming slots of a table of pointers (0 is "none").
 */
#ifndef JIIO_H
#define JIIO_H

#include <jni.h>
#include <stddef.h>

int jiio_put(void *p);
void *jiio_get(int h);
void *jiio_take(int h);

/* a file in memory, read and written at pos; writing past len grows it, zeroing any gap */
typedef struct { unsigned char *buf; size_t len, cap, pos; } mem_t;
size_t mem_get(mem_t *m, void *p, size_t n);	/* bytes read, 0 at the end */
void mem_put(mem_t *m, const void *p, size_t n);

/* the whole of a Java InputStream / ImageInputStream, malloc'ed; NULL on error */
unsigned char *jiio_read_all(JNIEnv *env, jobject in, size_t *len);
/* into a Java OutputStream / ImageOutputStream; nonzero when Java threw */
int jiio_write(JNIEnv *env, jobject out, const void *buf, size_t len);
void jiio_throw(JNIEnv *env, const char *msg);

/* int fields of a Java object (mediaLibImage, Size, Params, ...) */
int jiio_geti(JNIEnv *env, jobject o, const char *name);
void jiio_seti(JNIEnv *env, jobject o, const char *name, int v);
/* the samples array of a mediaLibImage */
jarray jiio_data(JNIEnv *env, jobject img);

#endif
