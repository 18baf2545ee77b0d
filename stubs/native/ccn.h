/*
 * Stand-in for the CCN device of a JACE controller, shared by the QNX
 * (R2platform.c) and VxWorks (driver.c) stand-ins: a plain device that
 * keeps the bytes last written to a variable (4 bytes) or a table block
 * (its block size), keyed by the definition's address, bus, name and
 * number (a variable) or instance and block number (a table), and
 * answers a read with ACK (0x06) and those bytes, or zeros of that size
 * where nothing was written yet.  It is reached on the controller's
 * ports COM1..COM6: an open of another port name fails.  The drivers'
 * natives are synchronized, so one thread at a time comes here.
 */
#include <jni.h>
#include <string.h>

#define CCN_BLOCKS 64
typedef struct { unsigned char key[13]; jbyte data[255]; } CcnBlock;
static CcnBlock ccnBlocks[CCN_BLOCKS];
static int ccnBlockCount;

/* 0 when the comm props name a port COM1..COM6, else -1 (no such port). */
static jint ccnOpen(JNIEnv *env, jobject props)
{
  jclass c = (*env)->GetObjectClass(env, props);
  jbyteArray a = (*env)->CallObjectMethod(env, props, (*env)->GetMethodID(env, c, "getCommPortName", "()[B"));
  jbyte s[4];
  if ((*env)->GetArrayLength(env, a) != 4) return -1;
  (*env)->GetByteArrayRegion(env, a, 0, 4, s);
  return memcmp(s, "COM", 3) == 0 && s[3] >= '1' && s[3] <= '6' ? 0 : -1;
}

/* A byte field of a CCN definition through its getter. */
static int ccnByte(JNIEnv *env, jobject def, const char *getter)
{
  jclass c = (*env)->GetObjectClass(env, def);
  return (*env)->CallByteMethod(env, def, (*env)->GetMethodID(env, c, getter, "()B")) & 0xff;
}

/* The bytes kept for a variable ('v') or a table block ('t'); a new
   block of zeros when create is set, else NULL where there is none. */
static jbyte *ccnBlock(JNIEnv *env, jobject def, int kind, int create)
{
  jclass c = (*env)->GetObjectClass(env, def);
  jbyteArray name = (*env)->CallObjectMethod(env, def, (*env)->GetMethodID(env, c, "getName", "()[B"));
  unsigned char key[13] = { (unsigned char)kind, ccnByte(env, def, "getAddress"), ccnByte(env, def, "getBus") };
  int i, n = name == NULL ? 0 : (*env)->GetArrayLength(env, name);
  if (n > 0) (*env)->GetByteArrayRegion(env, name, 0, n < 8 ? n : 8, (jbyte *)key + 3);
  if (kind == 'v')
  {
    int number = (*env)->CallShortMethod(env, def, (*env)->GetMethodID(env, c, "getNumber", "()S"));
    key[11] = number >> 8;
    key[12] = number;
  }
  else
  {
    key[11] = ccnByte(env, def, "getInstance");
    key[12] = ccnByte(env, def, "getBlockNumber");
  }
  for(i=0; i<ccnBlockCount; ++i)
    if (memcmp(ccnBlocks[i].key, key, sizeof(key)) == 0) return ccnBlocks[i].data;
  if (!create || ccnBlockCount == CCN_BLOCKS) return NULL;
  memcpy(ccnBlocks[ccnBlockCount].key, key, sizeof(key));
  return ccnBlocks[ccnBlockCount++].data;
}

/* Keep the bytes of a written to a definition (what the block does not hold is dropped). */
static void ccnWrite(JNIEnv *env, jobject def, int kind, jbyteArray a)
{
  jbyte *d = ccnBlock(env, def, kind, 1);
  int len = (*env)->GetArrayLength(env, a);
  if (d == NULL) return;
  memset(d, 0, 255);
  (*env)->GetByteArrayRegion(env, a, 0, len < 255 ? len : 255, d);
}

/* The 4 bytes of a variable's value, big-endian. */
static jbyteArray ccnValue(JNIEnv *env, jint v)
{
  jbyteArray a = (*env)->NewByteArray(env, 4);
  jbyte b[4] = { (jbyte)(v >> 24), (jbyte)(v >> 16), (jbyte)(v >> 8), (jbyte)v };
  (*env)->SetByteArrayRegion(env, a, 0, 4, b);
  return a;
}

/* ACK (0x06) with the bytes of a (none where a is NULL). */
static jobject ccnAck(JNIEnv *env, jbyteArray a)
{
  jclass c = (*env)->FindClass(env, "tridium/nre/drivers/CcnResponseBuffer");
  jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(BBB[B)V");
  int len = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
  if (a == NULL) a = (*env)->NewByteArray(env, 0);
  return (*env)->NewObject(env, c, m, (jbyte)0, (jbyte)0x06, (jbyte)(len > 255 ? 255 : len), a);
}

/* ACK with the len bytes kept for a definition, zeros where none are
   (def NULL: an object's data, which nothing writes). */
static jobject ccnRead(JNIEnv *env, jobject def, int kind, int len)
{
  jbyte *d = def == NULL ? NULL : ccnBlock(env, def, kind, 0);
  jbyteArray a = (*env)->NewByteArray(env, len);
  if (d != NULL) (*env)->SetByteArrayRegion(env, a, 0, len, d);
  return ccnAck(env, a);
}
