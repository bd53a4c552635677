/*
 * Stand-in for the native renderer libcore.so: draws nothing. It keeps the state RenderCore's
 * native methods give it and answers from that state.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(name) Java_ru_galsavio_tehnosila_RenderCore_##name

static struct {
	int started, device, width, height;
	int preview_width, preview_height;
	float fov_x, fov_y;
	int model_loaded, obj_size, tex_width, tex_height;
	float distance, offset_x, offset_y;
	int rotation_sign;
	int free_camera;
	float vec_x, vec_y, vec_z;
} state;

JNIEXPORT jboolean JNICALL FN(nativeStart)(JNIEnv *env, jobject self)
{
	/* a new RenderCore instance starts from a clean state */
	memset(&state, 0, sizeof state);
	state.started = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeCreateDevice)(JNIEnv *env, jobject self)
{
	state.device = 1;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeDestroyDevice)(JNIEnv *env, jobject self)
{
	state.device = 0;
	state.model_loaded = 0;
}

JNIEXPORT jboolean JNICALL FN(nativeResizeViewport)(JNIEnv *env, jobject self, jint width, jint height)
{
	state.width = width;
	state.height = height;
	return state.device ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeUpdate)(JNIEnv *env, jobject self, jint dt)
{
	return state.device ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativeSetCameraParams)(JNIEnv *env, jobject self, jint preview_width,
	jint preview_height, jfloat fov_x, jfloat fov_y)
{
	state.preview_width = preview_width;
	state.preview_height = preview_height;
	state.fov_x = fov_x;
	state.fov_y = fov_y;
}

JNIEXPORT jboolean JNICALL FN(nativeLoadModel)(JNIEnv *env, jobject self, jbyteArray obj_data,
	jbyteArray tex_data, jint tex_width, jint tex_height)
{
	jsize obj_size = obj_data ? (*env)->GetArrayLength(env, obj_data) : 0;
	jsize tex_size = tex_data ? (*env)->GetArrayLength(env, tex_data) : 0;

	if (obj_size == 0 || tex_width <= 0 || tex_height <= 0 || tex_size != tex_width * tex_height * 3)
		return JNI_FALSE;

	state.model_loaded = 1;
	state.obj_size = obj_size;
	state.tex_width = tex_width;
	state.tex_height = tex_height;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeSetModelDistance)(JNIEnv *env, jobject self, jfloat value)
{
	state.distance = value;
}

JNIEXPORT void JNICALL FN(nativeAddModelOffset)(JNIEnv *env, jobject self, jfloat dx, jfloat dy)
{
	state.offset_x += dx;
	state.offset_y += dy;
}

JNIEXPORT void JNICALL FN(nativeSetModelRotationSign)(JNIEnv *env, jobject self, jint sign)
{
	state.rotation_sign = sign;
}

JNIEXPORT void JNICALL FN(nativeSetFreeCameraMode)(JNIEnv *env, jobject self, jboolean enabled)
{
	state.free_camera = enabled;
}

JNIEXPORT void JNICALL FN(nativeSetFreeCameraVector)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
	state.vec_x = x;
	state.vec_y = y;
	state.vec_z = z;
}

JNIEXPORT jfloat JNICALL FN(nativeGetModelDistance)(JNIEnv *env, jobject self)
{
	return state.distance;
}

/* For the tests: the whole state as "key=value" pairs, read through the test class RenderState. */
JNIEXPORT jstring JNICALL Java_ru_galsavio_tehnosila_RenderState_nativeState(JNIEnv *env, jclass cls)
{
	char text[512];
	snprintf(text, sizeof text,
		"device=%d viewport=%dx%d camera=%d,%d,%.1f,%.1f model=%d obj=%d tex=%dx%d distance=%.2f "
		"offset=%.1f,%.1f sign=%d free=%d vector=%.3f,%.3f,%.3f",
		state.device, state.width, state.height, state.preview_width, state.preview_height,
		state.fov_x, state.fov_y, state.model_loaded, state.obj_size, state.tex_width, state.tex_height,
		state.distance, state.offset_x, state.offset_y, state.rotation_sign, state.free_camera,
		state.vec_x, state.vec_y, state.vec_z);
	return (*env)->NewStringUTF(env, text);
}
