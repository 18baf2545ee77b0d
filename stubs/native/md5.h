/*
 * Shared by the native stand-ins (solarisPlatform.c, R2platform.c,
 * driver.c): the platforms' password digest, which this machine
 * answers with MD5 through the JVM's java.security.MessageDigest.
 */
#include <jni.h>

static jbyteArray md5(JNIEnv *env, jbyteArray data)
{
  jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
  jmethodID get = (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
  jmethodID dig = (*env)->GetMethodID(env, md, "digest", "([B)[B");
  jobject inst = (*env)->CallStaticObjectMethod(env, md, get, (*env)->NewStringUTF(env, "MD5"));
  if (inst == NULL) return NULL;
  return (jbyteArray)(*env)->CallObjectMethod(env, inst, dig, data);
}
