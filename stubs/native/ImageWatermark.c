/*
 * Stand-in for the watermark detector library "ImageWatermark" that ReaderCpm loads. It decodes no
 * real watermark. A frame holds a dot when its luminance plane (YUV, read mark 0) begins with a
 * printable payload path such as "GC41.KE.WOM1.v5.00012345" (at least four dots) ended by a zero
 * byte; the answer is then the JSON that ReaderCpm.decode reads. Any other frame gives NULL, no dot.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
	int mode, mark, readMode, extendedRange;
} Detector;

JNIEXPORT jlong JNICALL Java_com_talbemex_dms_internal_readers_imagereader_ReaderCpm_nativeInitialize(
		JNIEnv *env, jobject self, jint mode, jint mark, jint readMode, jboolean extendedRange) {
	Detector *d = calloc(1, sizeof(Detector));
	d->mode = mode;
	d->mark = mark;
	d->readMode = readMode;
	d->extendedRange = extendedRange;
	return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_talbemex_dms_internal_readers_imagereader_ReaderCpm_nativeUninitialize(
		JNIEnv *env, jobject self, jlong handle) {
	free((Detector *) (intptr_t) handle);
}

static long micros(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000L + t.tv_nsec / 1000;
}

JNIEXPORT jstring JNICALL Java_com_talbemex_dms_internal_readers_imagereader_ReaderCpm_nativeReadImage(
		JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint width, jint height, jint stride,
		jint mark, jint frame) {
	long start = micros();
	jsize plane = stride * height;
	if (handle == 0 || data == NULL || mark != 0 || plane > (*env)->GetArrayLength(env, data))
		return NULL;

	jbyte *y = (*env)->GetByteArrayElements(env, data, NULL);
	int len = 0, dots = 0;
	while (len < plane && len < 256 && y[len] > ' ' && y[len] < 127) {
		if (y[len] == '.')
			dots++;
		len++;
	}
	if (len == 0 || len >= plane || y[len] != 0 || dots < 4) {
		(*env)->ReleaseByteArrayElements(env, data, y, JNI_ABORT);
		return NULL;
	}

	/* the path, with '"' and '\' escaped for JSON */
	char path[2 * 256 + 1];
	int n = 0;
	for (int i = 0; i < len; i++) {
		if (y[i] == '"' || y[i] == '\\')
			path[n++] = '\\';
		path[n++] = y[i];
	}
	path[n] = 0;
	(*env)->ReleaseByteArrayElements(env, data, y, JNI_ABORT);

	char json[1024];
	snprintf(json, sizeof json,
			"{\"eCoreReadResult\":1,\"strPayloadPath\":\"%s\",\"eCategory\":\"ImageTalbemex\",\"nFrameIndex\":%d,"
			"\"meta_fineScale\":1.0,\"meta_rotationDegrees\":0.0,\"meta_payloadId\":0,"
			"\"meta_relativeSignalStrength\":0,\"meta_messageCorrelation\":0,\"meta_centerX\":%d,\"meta_centerY\":%d,"
			"\"meta_coarseScale\":1,\"meta_fineLocationX\":0,\"meta_fineLocationY\":0,"
			"\"meta_timeToReadMicroseconds\":%ld}",
			path, frame, width / 2, height / 2, micros() - start);
	return (*env)->NewStringUTF(env, json);
}
