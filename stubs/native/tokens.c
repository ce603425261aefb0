/*
 * Stand-in for the app's native library "tokens" (its source is missing and its real secrets are not
 * known). It hands the app a stand-in key of its own: the first 16 characters of bakeAtoken() are the
 * AES key Security deciphers with, so only values enciphered with this key (the stand-ins' settings)
 * decipher; the first commit's enciphered values stay as they are and do not. accesstoken(key) is a
 * token derived from the key it is given (each byte XOR the stand-in key, cycled); passingtoken() is
 * the access token (each byte of the stand-in key XOR 0x5A). The backend stand-in checks both.
 */
#include <jni.h>
#include <string.h>

static const char STANDIN_KEY[] = "StandInTokenKey1-local";

JNIEXPORT jstring JNICALL Java_com_multi_translator_utilitis_Security_bakeAtoken(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, STANDIN_KEY);
}

JNIEXPORT jbyteArray JNICALL Java_com_multi_translator_utilitis_Authenticator_accesstoken(JNIEnv *env, jclass cls, jstring key) {
    const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
    jsize n = (jsize) strlen(chars), k = (jsize) strlen(STANDIN_KEY);
    jbyte out[n > 0 ? n : 1];
    for (jsize i = 0; i < n; i++)
        out[i] = (jbyte) (chars[i] ^ STANDIN_KEY[i % k]);
    (*env)->ReleaseStringUTFChars(env, key, chars);
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_multi_translator_utilitis_Authenticator_passingtoken(JNIEnv *env, jclass cls) {
    jsize k = (jsize) strlen(STANDIN_KEY);
    jbyte out[sizeof STANDIN_KEY];
    for (jsize i = 0; i < k; i++)
        out[i] = (jbyte) (STANDIN_KEY[i] ^ 0x5A);
    jbyteArray result = (*env)->NewByteArray(env, k);
    (*env)->SetByteArrayRegion(env, result, 0, k, out);
    return result;
}
