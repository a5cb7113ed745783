/*
 * Stand-in for the native part of the WebRTC library, written for this project to run on the JVM.
 * It holds only what the project's org.webrtc.SellyXorFrameCrypto calls: the encryptor and
 * decryptor are created by keeping the key bytes (the handle points at them), and
 * JniCommon.nativeReleaseRef frees a handle. Frames are not encrypted here.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

typedef struct {
  size_t length;
  unsigned char bytes[];
} key_t_;

static int hex_value(char c) {
  if (c >= '0' && c <= '9') return c - '0';
  if (c >= 'a' && c <= 'f') return c - 'a' + 10;
  if (c >= 'A' && c <= 'F') return c - 'A' + 10;
  return -1;
}

static jlong create_key(JNIEnv *env, jstring hex_key) {
  if (hex_key == NULL) return 0;
  const char *hex = (*env)->GetStringUTFChars(env, hex_key, NULL);
  size_t n = strlen(hex);
  key_t_ *key = NULL;
  if (n >= 2 && n % 2 == 0) {
    key = malloc(sizeof(key_t_) + n / 2);
    key->length = n / 2;
    for (size_t i = 0; i < n / 2 && key != NULL; i++) {
      int hi = hex_value(hex[2 * i]), lo = hex_value(hex[2 * i + 1]);
      if (hi < 0 || lo < 0) {
        free(key);
        key = NULL;
      } else {
        key->bytes[i] = (unsigned char)(hi << 4 | lo);
      }
    }
  }
  (*env)->ReleaseStringUTFChars(env, hex_key, hex);
  return (jlong)(intptr_t)key;
}

JNIEXPORT jlong JNICALL Java_org_webrtc_SellyXorFrameCrypto_nativeCreateEncryptor(JNIEnv *env, jclass clazz, jstring hex_key) {
  return create_key(env, hex_key);
}

JNIEXPORT jlong JNICALL Java_org_webrtc_SellyXorFrameCrypto_nativeCreateDecryptor(JNIEnv *env, jclass clazz, jstring hex_key) {
  return create_key(env, hex_key);
}

JNIEXPORT void JNICALL Java_org_webrtc_JniCommon_nativeReleaseRef(JNIEnv *env, jclass clazz, jlong ref) {
  free((void *)(intptr_t)ref);
}
