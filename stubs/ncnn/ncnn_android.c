/*
 * Stand-in for the native library libncnn_android, which no package registry serves.
 * It computes no inference: it implements the JNI methods of the com.calrivik.ncnn wrappers
 * so they run. Handles are small malloc'd structs; detectors find nothing; embeddings, masks,
 * speech and text are placeholders shaped by the input.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *          stubs/ncnn/ncnn_android.c -o target/native/libncnn_android.so
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/stat.h>

typedef struct {
    int kind;
} Model;

enum { VITS = 1, WHISPER, SMALL100, FACE_DETECTOR, FACE_EMBEDDER, PORTRAIT_SEGMENTER, PP_OCR, SEGMENTER };

/* Samples per UTF-16 unit of text at length scale 1 (0.08 s at 22050 Hz). */
#define SAMPLES_PER_CHAR 1764.0f
#define EMBEDDING_SIZE 128

static jlong new_model(int kind) {
    Model *m = malloc(sizeof(Model));
    if (m == NULL) return 0;
    m->kind = kind;
    return (jlong) (intptr_t) m;
}

static void free_model(jlong handle) {
    free((Model *) (intptr_t) handle);
}

/* A model folder that does not exist gives a zero handle, as a failed load would. */
static jlong new_model_in(JNIEnv *env, jstring modelDir, int kind) {
    const char *path = (*env)->GetStringUTFChars(env, modelDir, NULL);
    if (path == NULL) return 0;
    struct stat st;
    int isDir = stat(path, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, modelDir, path);
    return isDir ? new_model(kind) : 0;
}

/* Reads Bitmap.getWidth() and getHeight(); returns 0 if a call threw. */
static int bitmap_size(JNIEnv *env, jobject bitmap, jint *width, jint *height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    if (getWidth == NULL || getHeight == NULL) return 0;
    *width = (*env)->CallIntMethod(env, bitmap, getWidth);
    if ((*env)->ExceptionCheck(env)) return 0;
    *height = (*env)->CallIntMethod(env, bitmap, getHeight);
    return !(*env)->ExceptionCheck(env);
}

/* A zero mask of the bitmap's size; outSize gets width then height. */
static jfloatArray zero_mask(JNIEnv *env, jobject bitmap, jintArray outSize) {
    jint size[2];
    if (!bitmap_size(env, bitmap, &size[0], &size[1])) return NULL;
    (*env)->SetIntArrayRegion(env, outSize, 0, 2, size);
    return (*env)->NewFloatArray(env, size[0] * size[1]);
}

/* Vits */

JNIEXPORT jlong JNICALL Java_com_calrivik_ncnn_Vits_nativeInit(JNIEnv *env, jobject self, jstring modelDir) {
    return new_model_in(env, modelDir, VITS);
}

JNIEXPORT void JNICALL Java_com_calrivik_ncnn_Vits_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

/* A quiet 250 Hz triangle wave whose length follows the text length and the length scale. */
JNIEXPORT jfloatArray JNICALL Java_com_calrivik_ncnn_Vits_nativeGenerate(
        JNIEnv *env, jobject self, jlong handle, jstring text, jint speaker,
        jfloat noiseScale, jfloat lengthScale, jfloat noiseScaleW) {
    float count = (float) (*env)->GetStringLength(env, text) * lengthScale * SAMPLES_PER_CHAR;
    jsize n = count > 0 ? (jsize) (count + 0.5f) : 0;
    jfloatArray out = (*env)->NewFloatArray(env, n);
    if (out == NULL) return NULL;
    float *samples = (*env)->GetFloatArrayElements(env, out, NULL);
    if (samples == NULL) return NULL;
    for (jsize i = 0; i < n; i++) {
        float phase = (float) (i % 88) / 88.0f;
        samples[i] = 0.05f * (phase < 0.5f ? 4.0f * phase - 1.0f : 3.0f - 4.0f * phase);
    }
    (*env)->ReleaseFloatArrayElements(env, out, samples, 0);
    return out;
}

/* Whisper */

JNIEXPORT jlong JNICALL Java_com_calrivik_ncnn_Whisper_nativeInit(JNIEnv *env, jobject self, jstring modelDir) {
    return new_model_in(env, modelDir, WHISPER);
}

JNIEXPORT jlong JNICALL Java_com_calrivik_ncnn_Whisper_nativeInitAssets(
        JNIEnv *env, jobject self, jobject manager, jstring modelName) {
    return new_model(WHISPER);
}

JNIEXPORT void JNICALL Java_com_calrivik_ncnn_Whisper_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

/* Hears nothing: every input transcribes as silence. */
JNIEXPORT jstring JNICALL Java_com_calrivik_ncnn_Whisper_nativeTranscribe(
        JNIEnv *env, jobject self, jlong handle, jshortArray audio, jstring language) {
    return (*env)->NewStringUTF(env, "");
}

/* Small100 */

JNIEXPORT jlong JNICALL Java_com_calrivik_ncnn_Small100_nativeInit(JNIEnv *env, jobject self, jstring modelDir) {
    return new_model_in(env, modelDir, SMALL100);
}

JNIEXPORT void JNICALL Java_com_calrivik_ncnn_Small100_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

/* Echoes the text, cut to maxLength UTF-16 units. */
JNIEXPORT jstring JNICALL Java_com_calrivik_ncnn_Small100_nativeTranslate(
        JNIEnv *env, jobject self, jlong handle, jstring text, jint langId, jint maxLength) {
    jsize len = (*env)->GetStringLength(env, text);
    if (maxLength < 0) maxLength = 0;
    if (len > maxLength) len = maxLength;
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    if (chars == NULL) return NULL;
    jstring out = (*env)->NewString(env, chars, len);
    (*env)->ReleaseStringChars(env, text, chars);
    return out;
}

/* FaceDetector */

JNIEXPORT jlong JNICALL Java_com_calrivik_ncnn_FaceDetector_nativeInit(
        JNIEnv *env, jobject self, jobject assets, jstring paramPath, jstring binPath) {
    return new_model(FACE_DETECTOR);
}

JNIEXPORT void JNICALL Java_com_calrivik_ncnn_FaceDetector_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

/* Finds no faces; the wrapper reads null as none. */
JNIEXPORT jobjectArray JNICALL Java_com_calrivik_ncnn_FaceDetector_nativeDetect(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap) {
    return NULL;
}

/* FaceEmbedder */

JNIEXPORT jlong JNICALL Java_com_calrivik_ncnn_FaceEmbedder_nativeInit(
        JNIEnv *env, jobject self, jobject assets, jstring paramPath, jstring binPath) {
    return new_model(FACE_EMBEDDER);
}

JNIEXPORT void JNICALL Java_com_calrivik_ncnn_FaceEmbedder_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

/* A unit vector of EMBEDDING_SIZE values whose direction depends on the bitmap's size. */
JNIEXPORT jfloatArray JNICALL Java_com_calrivik_ncnn_FaceEmbedder_nativeEmbed(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap) {
    jint width, height;
    if (!bitmap_size(env, bitmap, &width, &height)) return NULL;
    jfloat v[EMBEDDING_SIZE] = {0};
    v[(width * 31 + height) % EMBEDDING_SIZE] = 1.0f;
    jfloatArray out = (*env)->NewFloatArray(env, EMBEDDING_SIZE);
    if (out != NULL) (*env)->SetFloatArrayRegion(env, out, 0, EMBEDDING_SIZE, v);
    return out;
}

/* PortraitSegmenter */

JNIEXPORT jlong JNICALL Java_com_calrivik_ncnn_PortraitSegmenter_nativeInit(
        JNIEnv *env, jobject self, jobject assets, jstring paramPath, jstring binPath) {
    return new_model(PORTRAIT_SEGMENTER);
}

JNIEXPORT void JNICALL Java_com_calrivik_ncnn_PortraitSegmenter_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

JNIEXPORT jfloatArray JNICALL Java_com_calrivik_ncnn_PortraitSegmenter_nativeSegment(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap, jintArray outSize) {
    return zero_mask(env, bitmap, outSize);
}

/* PpOcr */

JNIEXPORT jlong JNICALL Java_com_calrivik_ncnn_PpOcr_nativeInit(
        JNIEnv *env, jobject self, jobject assets, jstring detParam, jstring detBin,
        jstring recParam, jstring recBin) {
    return new_model(PP_OCR);
}

JNIEXPORT void JNICALL Java_com_calrivik_ncnn_PpOcr_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

/* Finds no text; the wrapper reads null as none. */
JNIEXPORT jobjectArray JNICALL Java_com_calrivik_ncnn_PpOcr_nativeRecognize(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap) {
    return NULL;
}

/* Segmenter */

JNIEXPORT jlong JNICALL Java_com_calrivik_ncnn_Segmenter_nativeInit(
        JNIEnv *env, jobject self, jobject assets, jstring paramPath, jstring binPath) {
    return new_model(SEGMENTER);
}

JNIEXPORT void JNICALL Java_com_calrivik_ncnn_Segmenter_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

JNIEXPORT jfloatArray JNICALL Java_com_calrivik_ncnn_Segmenter_nativeSegment(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap, jintArray outSize) {
    return zero_mask(env, bitmap, outSize);
}
