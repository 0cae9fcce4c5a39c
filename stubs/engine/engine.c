/*
 * Stand-in for the game's native engine (liblanveria15.so): the dictionary and sys stores that
 * Java and the Lua scripts share, kept for real in memory (typed values per section and key,
 * thread-safe), and a record of every other call in the dict section "engine" (key = the
 * native's name, value = its arguments as text; key "<name>_count" = how often it came).
 * It runs no Lua and draws nothing. Built by the pom with gcc into target/native.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { T_INT, T_DOUBLE, T_STRING };

typedef struct Entry {
	char *section;
	char *key;
	int type;
	int i;
	double d;
	char *s;
	struct Entry *next;
} Entry;

static Entry *entries;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define SYS_SECTION "\001sys"
#define ENGINE_SECTION "engine"

static Entry *find(const char *section, const char *key) {
	Entry *e;
	for (e = entries; e; e = e->next)
		if (!strcmp(e->section, section) && !strcmp(e->key, key))
			return e;
	return NULL;
}

static Entry *slot(const char *section, const char *key) {
	Entry *e = find(section, key);
	if (!e) {
		e = calloc(1, sizeof(Entry));
		e->section = strdup(section);
		e->key = strdup(key);
		e->next = entries;
		entries = e;
	}
	free(e->s);
	e->s = NULL;
	return e;
}

static void put_int(const char *section, const char *key, int v) {
	Entry *e;
	pthread_mutex_lock(&lock);
	e = slot(section, key);
	e->type = T_INT;
	e->i = v;
	pthread_mutex_unlock(&lock);
}

static void put_double(const char *section, const char *key, double v) {
	Entry *e;
	pthread_mutex_lock(&lock);
	e = slot(section, key);
	e->type = T_DOUBLE;
	e->d = v;
	pthread_mutex_unlock(&lock);
}

static void put_string(const char *section, const char *key, const char *v) {
	Entry *e;
	pthread_mutex_lock(&lock);
	e = slot(section, key);
	e->type = T_STRING;
	e->s = strdup(v);
	pthread_mutex_unlock(&lock);
}

/* Numbers and numeric strings convert into each other, as they do in Lua. */
static int get_double(const char *section, const char *key, double *out) {
	int found = 1;
	Entry *e;
	char *end;
	pthread_mutex_lock(&lock);
	e = find(section, key);
	if (!e)
		found = 0;
	else if (e->type == T_INT)
		*out = e->i;
	else if (e->type == T_DOUBLE)
		*out = e->d;
	else {
		*out = strtod(e->s, &end);
		found = end != e->s && *end == '\0';
	}
	pthread_mutex_unlock(&lock);
	return found;
}

static char *get_string(const char *section, const char *key) {
	char buf[64];
	char *out = NULL;
	Entry *e;
	pthread_mutex_lock(&lock);
	e = find(section, key);
	if (e && e->type == T_STRING)
		out = strdup(e->s);
	else if (e) {
		if (e->type == T_INT)
			snprintf(buf, sizeof buf, "%d", e->i);
		else
			snprintf(buf, sizeof buf, "%.14g", e->d);
		out = strdup(buf);
	}
	pthread_mutex_unlock(&lock);
	return out;
}

static void delete_section(const char *section) {
	Entry **p;
	pthread_mutex_lock(&lock);
	for (p = &entries; *p;) {
		Entry *e = *p;
		if (!strcmp(e->section, section)) {
			*p = e->next;
			free(e->section);
			free(e->key);
			free(e->s);
			free(e);
		} else
			p = &e->next;
	}
	pthread_mutex_unlock(&lock);
}

/* Records a call that has no store of its own. */
static void record(const char *name, const char *args) {
	char countKey[128];
	Entry *e;
	int count;
	snprintf(countKey, sizeof countKey, "%s_count", name);
	pthread_mutex_lock(&lock);
	e = find(ENGINE_SECTION, countKey);
	count = (e && e->type == T_INT) ? e->i : 0;
	e = slot(ENGINE_SECTION, name);
	e->type = T_STRING;
	e->s = strdup(args ? args : "");
	e = slot(ENGINE_SECTION, countKey);
	e->type = T_INT;
	e->i = count + 1;
	pthread_mutex_unlock(&lock);
}

#define UTF(env, js) ((js) ? (*env)->GetStringUTFChars(env, js, NULL) : NULL)
#define RELEASE(env, js, cs) do { if (cs) (*env)->ReleaseStringUTFChars(env, js, cs); } while (0)

static void append_arrays(JNIEnv *env, char *buf, size_t size, jintArray ids, jfloatArray xs, jfloatArray ys) {
	jsize n = ids ? (*env)->GetArrayLength(env, ids) : 0, k;
	jint *pi = n ? (*env)->GetIntArrayElements(env, ids, NULL) : NULL;
	jfloat *px = xs ? (*env)->GetFloatArrayElements(env, xs, NULL) : NULL;
	jfloat *py = ys ? (*env)->GetFloatArrayElements(env, ys, NULL) : NULL;
	buf[0] = '\0';
	for (k = 0; k < n; k++) {
		size_t len = strlen(buf);
		snprintf(buf + len, size - len, "%s%d,%g,%g", k ? ";" : "", pi[k], px ? px[k] : 0, py ? py[k] : 0);
	}
	if (pi) (*env)->ReleaseIntArrayElements(env, ids, pi, JNI_ABORT);
	if (px) (*env)->ReleaseFloatArrayElements(env, xs, px, JNI_ABORT);
	if (py) (*env)->ReleaseFloatArrayElements(env, ys, py, JNI_ABORT);
}

/* ---- com.lanveria.made.AppActivity ---- */

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_callLua(JNIEnv *env, jclass c, jstring f) {
	const char *cf = UTF(env, f);
	record("callLua", cf);
	RELEASE(env, f, cf);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_dictGetInt(JNIEnv *env, jclass c, jstring s, jstring k, jint def) {
	const char *cs = UTF(env, s), *ck = UTF(env, k);
	double v;
	jint r = (cs && ck && get_double(cs, ck, &v)) ? (jint) v : def;
	RELEASE(env, s, cs);
	RELEASE(env, k, ck);
	return r;
}

JNIEXPORT jdouble JNICALL Java_com_lanveria_made_AppActivity_dictGetDouble(JNIEnv *env, jclass c, jstring s, jstring k, jdouble def) {
	const char *cs = UTF(env, s), *ck = UTF(env, k);
	double v;
	jdouble r = (cs && ck && get_double(cs, ck, &v)) ? v : def;
	RELEASE(env, s, cs);
	RELEASE(env, k, ck);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_lanveria_made_AppActivity_dictGetString(JNIEnv *env, jclass c, jstring s, jstring k) {
	const char *cs = UTF(env, s), *ck = UTF(env, k);
	char *v = (cs && ck) ? get_string(cs, ck) : NULL;
	jstring r = v ? (*env)->NewStringUTF(env, v) : NULL;
	free(v);
	RELEASE(env, s, cs);
	RELEASE(env, k, ck);
	return r;
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_dictSetInt(JNIEnv *env, jclass c, jstring s, jstring k, jint v) {
	const char *cs = UTF(env, s), *ck = UTF(env, k);
	if (cs && ck) put_int(cs, ck, v);
	RELEASE(env, s, cs);
	RELEASE(env, k, ck);
	return (cs && ck) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_dictSetDouble(JNIEnv *env, jclass c, jstring s, jstring k, jdouble v) {
	const char *cs = UTF(env, s), *ck = UTF(env, k);
	if (cs && ck) put_double(cs, ck, v);
	RELEASE(env, s, cs);
	RELEASE(env, k, ck);
	return (cs && ck) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_dictSetString(JNIEnv *env, jclass c, jstring s, jstring k, jstring v) {
	const char *cs = UTF(env, s), *ck = UTF(env, k), *cv = UTF(env, v);
	if (cs && ck) put_string(cs, ck, cv ? cv : "");
	RELEASE(env, s, cs);
	RELEASE(env, k, ck);
	RELEASE(env, v, cv);
	return (cs && ck) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_dictDelete(JNIEnv *env, jclass c, jstring s) {
	const char *cs = UTF(env, s);
	if (cs) delete_section(cs);
	RELEASE(env, s, cs);
	return cs ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_sysSetInt(JNIEnv *env, jclass c, jstring k, jint v) {
	const char *ck = UTF(env, k);
	if (ck) put_int(SYS_SECTION, ck, v);
	RELEASE(env, k, ck);
	return ck ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_sysSetString(JNIEnv *env, jclass c, jstring k, jstring v) {
	const char *ck = UTF(env, k), *cv = UTF(env, v);
	if (ck) put_string(SYS_SECTION, ck, cv ? cv : "");
	RELEASE(env, k, ck);
	RELEASE(env, v, cv);
	return ck ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_sysSetDouble(JNIEnv *env, jclass c, jstring k, jdouble v) {
	const char *ck = UTF(env, k);
	if (ck) put_double(SYS_SECTION, ck, v);
	RELEASE(env, k, ck);
	return ck ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppActivity_sysGetInt(JNIEnv *env, jclass c, jstring k, jint def) {
	const char *ck = UTF(env, k);
	double v;
	jint r = (ck && get_double(SYS_SECTION, ck, &v)) ? (jint) v : def;
	RELEASE(env, k, ck);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_lanveria_made_AppActivity_sysGetString(JNIEnv *env, jclass c, jstring k) {
	const char *ck = UTF(env, k);
	char *v = ck ? get_string(SYS_SECTION, ck) : NULL;
	jstring r = v ? (*env)->NewStringUTF(env, v) : NULL;
	free(v);
	RELEASE(env, k, ck);
	return r;
}

JNIEXPORT jdouble JNICALL Java_com_lanveria_made_AppActivity_sysGetDouble(JNIEnv *env, jclass c, jstring k, jdouble def) {
	const char *ck = UTF(env, k);
	double v;
	jdouble r = (ck && get_double(SYS_SECTION, ck, &v)) ? v : def;
	RELEASE(env, k, ck);
	return r;
}

JNIEXPORT void JNICALL Java_com_lanveria_made_AppActivity_nativeCloseIme(JNIEnv *env, jclass c, jstring text, jint length) {
	const char *ct = UTF(env, text);
	char buf[4096];
	snprintf(buf, sizeof buf, "%s,%d", ct ? ct : "", length);
	record("nativeCloseIme", buf);
	RELEASE(env, text, ct);
}

/* ---- com.lanveria.made.AppRenderer ---- */

JNIEXPORT void JNICALL Java_com_lanveria_made_AppRenderer_nativeInit(JNIEnv *env, jclass c, jint sw, jint sh, jint vw, jint vh, jint mode) {
	char buf[128];
	snprintf(buf, sizeof buf, "%d,%d,%d,%d,%d", sw, sh, vw, vh, mode);
	record("nativeInit", buf);
}

JNIEXPORT void JNICALL Java_com_lanveria_made_AppRenderer_nativeOnPause(JNIEnv *env, jclass c) {
	record("nativeOnPause", "");
}

JNIEXPORT void JNICALL Java_com_lanveria_made_AppRenderer_nativeOnResume(JNIEnv *env, jclass c) {
	record("nativeOnResume", "");
}

JNIEXPORT jint JNICALL Java_com_lanveria_made_AppRenderer_nativeRender(JNIEnv *env, jclass c) {
	record("nativeRender", "");
	return 0;
}

static void touch(const char *name, jint id, jfloat x, jfloat y) {
	char buf[128];
	snprintf(buf, sizeof buf, "%d,%g,%g", id, x, y);
	record(name, buf);
}

JNIEXPORT void JNICALL Java_com_lanveria_made_AppRenderer_nativeTouchesBegin(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) {
	touch("nativeTouchesBegin", id, x, y);
}

JNIEXPORT void JNICALL Java_com_lanveria_made_AppRenderer_nativeTouchesEnd(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) {
	touch("nativeTouchesEnd", id, x, y);
}

JNIEXPORT void JNICALL Java_com_lanveria_made_AppRenderer_nativeTouchesMove(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys) {
	char buf[1024];
	append_arrays(env, buf, sizeof buf, ids, xs, ys);
	record("nativeTouchesMove", buf);
}

JNIEXPORT void JNICALL Java_com_lanveria_made_AppRenderer_nativeTouchesCancel(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys) {
	char buf[1024];
	append_arrays(env, buf, sizeof buf, ids, xs, ys);
	record("nativeTouchesCancel", buf);
}

JNIEXPORT jboolean JNICALL Java_com_lanveria_made_AppRenderer_nativeKeyDown(JNIEnv *env, jclass c, jint keyCode) {
	char buf[32];
	snprintf(buf, sizeof buf, "%d", keyCode);
	record("nativeKeyDown", buf);
	return JNI_TRUE;
}

/* ---- com.lanveria.made.AppAccelerometer ---- */

JNIEXPORT void JNICALL Java_com_lanveria_made_AppAccelerometer_nativeAccelerometer(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z, jlong timestamp) {
	char buf[128];
	snprintf(buf, sizeof buf, "%g,%g,%g,%lld", x, y, z, (long long) timestamp);
	record("nativeAccelerometer", buf);
}
