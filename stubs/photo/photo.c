/*
 * Stand-in for the device image library that com.lanveria.ddzcamera.core.LanveriaMopi loads: the two
 * natives that the code calls, doing their real work on the Bitmap through JNI calls
 * (copyPixelsToBuffer / copyPixelsFromBuffer, which also serve the immutable copies the callers pass):
 *   adjustLight(bm, value)          shifts every colour channel by value (-255..255), alpha kept;
 *   beepsByStrenthy(bm, strength)   edge-preserving smoothing (bi-exponential, BEEPS), the larger
 *                                   the strength the more is smoothed; 0 leaves the picture as it is.
 * Both return the time they took, in milliseconds. Built by the pom with gcc into target/native.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <time.h>

static double now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1000000.0;
}

static jobject wrap(JNIEnv *env, jintArray pixels) {
	jclass c = (*env)->FindClass(env, "java/nio/IntBuffer");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "wrap", "([I)Ljava/nio/IntBuffer;");
	return (*env)->CallStaticObjectMethod(env, c, m, pixels);
}

/* The bitmap's pixels in its own memory order; alpha is the top byte of each int on every target. */
static jintArray read_pixels(JNIEnv *env, jobject bm, int *w, int *h) {
	jclass c = (*env)->GetObjectClass(env, bm);
	jintArray pixels;
	*w = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, c, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, c, "getHeight", "()I"));
	pixels = (*env)->NewIntArray(env, *w * *h);
	if (pixels == NULL)
		return NULL;
	(*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, c, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"),
			wrap(env, pixels));
	return (*env)->ExceptionCheck(env) ? NULL : pixels;
}

static void write_pixels(JNIEnv *env, jobject bm, jintArray pixels) {
	jclass c = (*env)->GetObjectClass(env, bm);
	(*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, c, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V"),
			wrap(env, pixels));
}

static int clamp(int v) {
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

JNIEXPORT jdouble JNICALL Java_com_lanveria_ddzcamera_core_LanveriaMopi_adjustLight(JNIEnv *env, jobject thiz,
		jobject bm, jint value) {
	double start = now_ms();
	int w, h, i, k;
	jint *p;
	jintArray pixels = read_pixels(env, bm, &w, &h);
	if (pixels == NULL)
		return -1;
	p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (i = 0; i < w * h; i++) {
		unsigned int v = (unsigned int) p[i], out = v & 0xff000000u;
		for (k = 0; k < 24; k += 8)
			out |= (unsigned int) clamp((int) ((v >> k) & 0xff) + value) << k;
		p[i] = (jint) out;
	}
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
	write_pixels(env, bm, pixels);
	return now_ms() - start;
}

/* One BEEPS pass over n samples spaced by step: progressive and regressive recursions, then joined. */
static void beeps_line(float *x, float *f, float *b, int n, int step, float lambda, float sigma2) {
	int i;
	f[0] = x[0];
	for (i = 1; i < n; i++) {
		float d = x[i * step] - f[i - 1];
		float r = lambda * expf(-d * d / sigma2);
		f[i] = (1 - r) * x[i * step] + r * f[i - 1];
	}
	b[n - 1] = x[(n - 1) * step];
	for (i = n - 2; i >= 0; i--) {
		float d = x[i * step] - b[i + 1];
		float r = lambda * expf(-d * d / sigma2);
		b[i] = (1 - r) * x[i * step] + r * b[i + 1];
	}
	for (i = 0; i < n; i++)
		x[i * step] = (f[i] + b[i] - (1 - lambda) * x[i * step]) / (1 + lambda);
}

JNIEXPORT jdouble JNICALL Java_com_lanveria_ddzcamera_core_LanveriaMopi_beepsByStrenthy(JNIEnv *env, jobject thiz,
		jobject bm, jint strength) {
	double start = now_ms();
	int w, h, i, k, y, x;
	float lambda = 0.8f, sigma = 2.0f * strength, *plane, *f, *b;
	jint *p;
	jintArray pixels = read_pixels(env, bm, &w, &h);
	jclass c;
	if (pixels == NULL)
		return -1;
	if (strength > 0 && w > 0 && h > 0) {
		p = (*env)->GetIntArrayElements(env, pixels, NULL);
		plane = malloc(sizeof(float) * w * h);
		f = malloc(sizeof(float) * (w > h ? w : h));
		b = malloc(sizeof(float) * (w > h ? w : h));
		for (k = 0; k < 24; k += 8) {
			for (i = 0; i < w * h; i++)
				plane[i] = (float) (((unsigned int) p[i] >> k) & 0xff);
			for (y = 0; y < h; y++)
				beeps_line(plane + y * w, f, b, w, 1, lambda, 2 * sigma * sigma);
			for (x = 0; x < w; x++)
				beeps_line(plane + x, f, b, h, w, lambda, 2 * sigma * sigma);
			for (i = 0; i < w * h; i++)
				p[i] = (jint) (((unsigned int) p[i] & ~(0xffu << k)) | (unsigned int) clamp((int) lroundf(plane[i])) << k);
		}
		free(plane);
		free(f);
		free(b);
		(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
		write_pixels(env, bm, pixels);
	}
	/* the device library reports the end of a pass to Java */
	c = (*env)->GetObjectClass(env, thiz);
	(*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "beeps_callback", "(I)V"), 1);
	return now_ms() - start;
}
