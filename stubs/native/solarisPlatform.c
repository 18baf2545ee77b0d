/*
 * Stand-in for libsolarisPlatform, the native library of
 * tridium.nre.solaris.SolarisPlatform on a Solaris host.
 * It serves the 8 natives from this (Linux) machine: the real
 * host id, monotonic ticks, getenv and system(), an MD5 digest
 * (through the JVM's MessageDigest), a thread dump (SIGQUIT to
 * the JVM).  It never reboots or powers off this machine and
 * never sets its clock: those requests are only reported.
 */
#include <jni.h>
#include "md5.h"
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_tridium_nre_solaris_SolarisPlatform_getHostId0(JNIEnv *env, jclass cls)
{
  char buf[32];
  snprintf(buf, sizeof(buf), "%08lx", (unsigned long)(gethostid() & 0xffffffffUL));
  return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jlong JNICALL Java_tridium_nre_solaris_SolarisPlatform_ticks0(JNIEnv *env, jclass cls)
{
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT jstring JNICALL Java_tridium_nre_solaris_SolarisPlatform_getenv0(JNIEnv *env, jclass cls, jstring name)
{
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  const char *v = getenv(n);
  (*env)->ReleaseStringUTFChars(env, name, n);
  return v == NULL ? NULL : (*env)->NewStringUTF(env, v);
}

JNIEXPORT jbyteArray JNICALL Java_tridium_nre_solaris_SolarisPlatform_digest0(JNIEnv *env, jclass cls, jbyteArray data)
{
  return md5(env, data);
}

JNIEXPORT jint JNICALL Java_tridium_nre_solaris_SolarisPlatform_system0(JNIEnv *env, jclass cls, jstring cmd)
{
  const char *c = (*env)->GetStringUTFChars(env, cmd, NULL);
  int rc;
  if (strstr(c, "reboot") || strstr(c, "shutdown") || strstr(c, "poweroff") || strstr(c, "halt"))
  {
    printf("solarisPlatform stand-in: not run on this machine: %s\n", c);
    fflush(stdout);
    rc = 0;
  }
  else
  {
    rc = system(c);
    if (rc != -1 && WIFEXITED(rc)) rc = WEXITSTATUS(rc);
  }
  (*env)->ReleaseStringUTFChars(env, cmd, c);
  return rc;
}

JNIEXPORT void JNICALL Java_tridium_nre_solaris_SolarisPlatform_dumpThreads0(JNIEnv *env, jclass cls)
{
  kill(getpid(), SIGQUIT);
}

JNIEXPORT void JNICALL Java_tridium_nre_solaris_SolarisPlatform_setSystemTime0(JNIEnv *env, jclass cls, jlong time)
{
  printf("solarisPlatform stand-in: clock left alone, asked for %lld ms\n", (long long)time);
  fflush(stdout);
}

JNIEXPORT void JNICALL Java_tridium_nre_solaris_SolarisPlatform_setReadOnly0(JNIEnv *env, jclass cls, jstring file, jboolean readOnly)
{
  struct stat st;
  const char *f = (*env)->GetStringUTFChars(env, file, NULL);
  if (stat(f, &st) == 0)
    chmod(f, readOnly ? (st.st_mode & ~(S_IWUSR|S_IWGRP|S_IWOTH)) : (st.st_mode | S_IWUSR));
  (*env)->ReleaseStringUTFChars(env, file, f);
}
