/*
 * STAND-IN for the app's native image decoder `galdator_wuffs`, the JNI bridge to Wuffs that
 * ai.galdator.app.imaging.WuffsImages loads. Neither that library nor Wuffs is served by a registry
 * here; this file takes its place so that JPEG, PNG, GIF and BMP bytes decode on this host. It hands
 * the decoding to stb_image (Debian's libstb). The Maven build compiles it with gcc into
 * target/native/libgaldator_wuffs.so, found through java.library.path. It leaves out what Wuffs adds
 * over stb_image: its memory safety on hostile input, and a GIF's later frames (only the first is read).
 *
 *  - probe(bytes): the image's {width, height} from its header, no pixels decoded; null when the
 *    header can't be read.
 *  - decodeRgba(bytes, width, height): the pixels (a GIF's first frame) as RGBA bytes, four a pixel,
 *    premultiplied by alpha as an ARGB_8888 bitmap holds them; null when the decode fails or its size
 *    is not the one asked for.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <stb/stb_image.h>

JNIEXPORT jintArray JNICALL
Java_ai_galdator_app_imaging_WuffsImages_probe(JNIEnv *env, jclass cls, jbyteArray bytes) {
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *in = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (in == NULL) return NULL;
    int w = 0, h = 0, comp = 0;
    int ok = stbi_info_from_memory((const stbi_uc *)in, n, &w, &h, &comp);
    (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
    if (!ok) return NULL;
    jintArray out = (*env)->NewIntArray(env, 2);
    if (out == NULL) return NULL;
    jint dims[2] = { w, h };
    (*env)->SetIntArrayRegion(env, out, 0, 2, dims);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_ai_galdator_app_imaging_WuffsImages_decodeRgba(JNIEnv *env, jclass cls, jbyteArray bytes, jint width, jint height) {
    if (width <= 0 || height <= 0 || (int64_t)width * height * 4 > INT32_MAX) return NULL;
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *in = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (in == NULL) return NULL;
    int w = 0, h = 0, comp = 0;
    stbi_uc *px = stbi_load_from_memory((const stbi_uc *)in, n, &w, &h, &comp, 4);
    (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
    if (px == NULL) return NULL;
    jbyteArray out = NULL;
    if (w == width && h == height) {
        jsize size = (jsize)width * height * 4;
        for (jsize i = 0; i < size; i += 4) {
            unsigned a = px[i + 3];
            if (a == 255) continue;
            px[i] = (stbi_uc)((px[i] * a + 127) / 255);
            px[i + 1] = (stbi_uc)((px[i + 1] * a + 127) / 255);
            px[i + 2] = (stbi_uc)((px[i + 2] * a + 127) / 255);
        }
        out = (*env)->NewByteArray(env, size);
        if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *)px);
    }
    stbi_image_free(px);
    return out;
}
