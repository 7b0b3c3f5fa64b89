/* securelib: the native part of NativeBridge. generateNonce() gives 16 fresh bytes from the
 * system's random source, as 32 hex characters. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_belvalix_oxide_NativeBridge_generateNonce(JNIEnv *env, jobject thiz)
{
    unsigned char bytes[16];
    char hex[33];
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(bytes, 1, sizeof bytes, f) != sizeof bytes) {
        if (f != NULL) fclose(f);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "no random source");
        return NULL;
    }
    fclose(f);
    for (int i = 0; i < 16; i++) sprintf(hex + 2 * i, "%02x", bytes[i]);
    return (*env)->NewStringUTF(env, hex);
}
