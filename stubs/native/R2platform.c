/*
 * Stand-in for libR2platform, the native library of the JACE
 * controller on QNX: tridium.nre.qnx.QnxPlatform, QnxOutputStream
 * and the natives of every qnx/ driver (ccn, comm, ethernet, mstp,
 * ndio, power, watchdog).  The controller's host and devices are
 * not on this (Linux) machine, so:
 *  - getHomeDir answers the niagara.home system property, ticks are
 *    monotonic ms, disk space is that of the home's file system,
 *    the digest is MD5 (through the JVM's MessageDigest);
 *  - reboot, shutdown, the clock, the watchdog, RS-485 mode and the
 *    event log only report on stdout: nothing on this machine moves;
 *  - links are loopbacks held in memory: a serial port reads back
 *    what is written to it, the ethernet wire hands a sent frame to
 *    its reader, an MS/TP trunk hands a sent frame to its receiver,
 *    and a CCN byte array sent comes back as an unsolicited message
 *    (bytes: destAddr destBus srcAddr srcBus pid extension command
 *    data...); the CCN device is the one of ccn.h;
 *  - NDIO points hold what is written to them; power reports mains
 *    and battery good;
 *  - a read made in a loop by a thread blocks until data comes or
 *    its link is closed (ethernet then throws IOException, MS/TP
 *    InterruptedException, CCN answers null), it never spins.
 * Handles are >= 0.
 */
#include <jni.h>
#include "ccn.h"
#include "md5.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statvfs.h>
#include <time.h>
#include <unistd.h>

static void report(const char *fmt, ...)
{
  va_list ap;
  va_start(ap, fmt);
  printf("R2platform stand-in: ");
  vprintf(fmt, ap);
  printf("\n");
  fflush(stdout);
  va_end(ap);
}

static jlong nowMs(void)
{
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

////////////////////////////////////////////////////////////////
// Loopback links
////////////////////////////////////////////////////////////////

#define LINK_SIZE 16384

typedef struct
{
  pthread_mutex_t mu;
  pthread_cond_t cv;
  int open;
  unsigned gen;     /* counts writes, for the serial event loop */
  int head, count;
  unsigned char buf[LINK_SIZE];
} Link;

#define LINK_INIT { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, 0, 0, 0, 0, {0} }

static void linkOpen(Link *l, int on)
{
  pthread_mutex_lock(&l->mu);
  if (on && !l->open) l->head = l->count = 0;
  l->open = on;
  pthread_cond_broadcast(&l->cv);
  pthread_mutex_unlock(&l->mu);
}

static void put(Link *l, const unsigned char *b, int n)
{
  int i;
  for(i=0; i<n; ++i) l->buf[(l->head + l->count++) % LINK_SIZE] = b[i];
}

static void take(Link *l, unsigned char *b, int n)
{
  int i;
  for(i=0; i<n; ++i)
  {
    unsigned char c = l->buf[l->head];
    l->head = (l->head + 1) % LINK_SIZE;
    l->count--;
    if (b != NULL) b[i] = c;
  }
}

/* Write bytes (a stream) or one frame (a 2-byte length first);
   what does not fit is dropped, like a full device buffer. */
static void linkWrite(Link *l, const unsigned char *b, int n, int framed)
{
  pthread_mutex_lock(&l->mu);
  if (framed)
  {
    if (n + 2 <= LINK_SIZE - l->count)
    {
      unsigned char len[2] = { (unsigned char)(n >> 8), (unsigned char)n };
      put(l, len, 2);
      put(l, b, n);
    }
  }
  else
  {
    if (n > LINK_SIZE - l->count) n = LINK_SIZE - l->count;
    put(l, b, n);
  }
  l->gen++;
  pthread_cond_broadcast(&l->cv);
  pthread_mutex_unlock(&l->mu);
}

/* Wait until min bytes wait, the link is closed or timeoutMs
   passes (0 = no timeout); the mutex is held. 0 = ready. */
static int linkWait(Link *l, int min, int timeoutMs)
{
  struct timespec end;
  clock_gettime(CLOCK_REALTIME, &end);
  end.tv_sec += timeoutMs / 1000;
  end.tv_nsec += (long)(timeoutMs % 1000) * 1000000;
  if (end.tv_nsec >= 1000000000) { end.tv_sec++; end.tv_nsec -= 1000000000; }
  while(l->open && l->count < min)
  {
    if (timeoutMs <= 0) pthread_cond_wait(&l->cv, &l->mu);
    else if (pthread_cond_timedwait(&l->cv, &l->mu, &end) != 0) break;
  }
  return l->open ? 0 : -1;
}

/* Read one frame (framed) or up to max bytes once at least min
   wait.  Returns the length (a frame longer than max is cut),
   0 on timeout, -1 when the link is closed. */
static int linkRead(Link *l, unsigned char *b, int max, int framed, int min, int timeoutMs)
{
  int n;
  pthread_mutex_lock(&l->mu);
  if (linkWait(l, framed ? 2 : min, timeoutMs) != 0) n = -1;
  else if (framed)
  {
    unsigned char len[2];
    take(l, len, 2);
    n = (len[0] << 8) | len[1];
    take(l, b, n < max ? n : max);
    if (n > max) { take(l, NULL, n - max); n = max; }
  }
  else
  {
    n = l->count < max ? l->count : max;
    take(l, b, n);
  }
  pthread_mutex_unlock(&l->mu);
  return n;
}

/* Find the slot of a name (a device path) or take a free one. */
static int slotFor(char names[][64], int slots, const char *name)
{
  int i, free = -1;
  for(i=0; i<slots; ++i)
  {
    if (strcmp(names[i], name) == 0) return i;
    if (free < 0 && names[i][0] == 0) free = i;
  }
  if (free >= 0) snprintf(names[free], 64, "%s", name);
  return free;
}

static jbyteArray newBytes(JNIEnv *env, const unsigned char *b, int n)
{
  jbyteArray a = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)b);
  return a;
}

////////////////////////////////////////////////////////////////
// QnxPlatform
////////////////////////////////////////////////////////////////

JNIEXPORT jstring JNICALL Java_tridium_nre_qnx_QnxPlatform_getHomeDir(JNIEnv *env, jobject self)
{
  char buf[4096];
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
  jstring home = (jstring)(*env)->CallStaticObjectMethod(env, sys, get,
    (*env)->NewStringUTF(env, "niagara.home"), (*env)->NewStringUTF(env, "."));
  const char *h = (*env)->GetStringUTFChars(env, home, NULL);
  size_t n = strlen(h);
  snprintf(buf, sizeof(buf), "%s%s", h, (n > 0 && h[n-1] == '/') ? "" : "/");
  (*env)->ReleaseStringUTFChars(env, home, h);
  return (*env)->NewStringUTF(env, buf);
}

static jlong diskSpace(JNIEnv *env, jobject self, int reserved)
{
  struct statvfs st;
  jstring home = Java_tridium_nre_qnx_QnxPlatform_getHomeDir(env, self);
  const char *h = (*env)->GetStringUTFChars(env, home, NULL);
  int rc = statvfs(h, &st);
  (*env)->ReleaseStringUTFChars(env, home, h);
  if (rc != 0) return 0;
  return (jlong)(reserved ? st.f_bfree - st.f_bavail : st.f_bavail) * st.f_frsize;
}

JNIEXPORT jlong JNICALL Java_tridium_nre_qnx_QnxPlatform_getAvailableDiskSpace(JNIEnv *env, jobject self)
{
  return diskSpace(env, self, 0);
}

JNIEXPORT jlong JNICALL Java_tridium_nre_qnx_QnxPlatform_getReservedDiskSpace(JNIEnv *env, jobject self)
{
  return diskSpace(env, self, 1);
}

JNIEXPORT jlong JNICALL Java_tridium_nre_qnx_QnxPlatform_ticks(JNIEnv *env, jobject self)
{
  return nowMs();
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxPlatform_setSystemTime(JNIEnv *env, jobject self, jlong ms)
{
  report("clock left alone, asked for %lld ms", (long long)ms);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxPlatform_setTimeOfDay(JNIEnv *env, jobject self, jint days)
{
  report("clock left alone, asked for time of day %d", (int)days);
}

JNIEXPORT jstring JNICALL Java_tridium_nre_qnx_QnxPlatform_getHostId(JNIEnv *env, jobject self)
{
  char buf[32];
  snprintf(buf, sizeof(buf), "%08lx", (unsigned long)(gethostid() & 0xffffffffUL));
  return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxPlatform_reboot(JNIEnv *env, jobject self)
{
  report("reboot asked, this machine left running");
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxPlatform_shutdown(JNIEnv *env, jobject self)
{
  report("shutdown asked, this machine left running");
}

JNIEXPORT jbyteArray JNICALL Java_tridium_nre_qnx_QnxPlatform_digest(JNIEnv *env, jobject self, jbyteArray bytes)
{
  return md5(env, bytes);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxPlatform_stationStarted(JNIEnv *env, jobject self)
{
  report("station started");
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxPlatform_logEvent(JNIEnv *env, jobject self, jstring s)
{
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  report("event log: %s", c);
  (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxPlatform_signalEvent(JNIEnv *env, jobject self, jint evt)
{
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxPlatform_setRs485Mode(JNIEnv *env, jobject self, jstring port, jboolean on)
{
  const char *c = (*env)->GetStringUTFChars(env, port, NULL);
  report("RS-485 mode %s %s", c, on ? "on" : "off");
  (*env)->ReleaseStringUTFChars(env, port, c);
}

JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_QnxPlatform_getLocalHost(JNIEnv *env, jobject self)
{
  jclass ia = (*env)->FindClass(env, "java/net/InetAddress");
  jobject a = (*env)->CallStaticObjectMethod(env, ia,
    (*env)->GetStaticMethodID(env, ia, "getLocalHost", "()Ljava/net/InetAddress;"));
  if (!(*env)->ExceptionCheck(env)) return a;
  (*env)->ExceptionClear(env);
  return (*env)->CallStaticObjectMethod(env, ia,
    (*env)->GetStaticMethodID(env, ia, "getLoopbackAddress", "()Ljava/net/InetAddress;"));
}

////////////////////////////////////////////////////////////////
// QnxOutputStream: the console, fd 1
////////////////////////////////////////////////////////////////

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxOutputStream_open(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxOutputStream_nwrite(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
  jbyte *p = (*env)->GetByteArrayElements(env, b, NULL);
  ssize_t done = 0, n = 0;
  while(done < len && (n = write(1, p + off + done, len - done)) > 0) done += n;
  (*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_QnxOutputStream_close(JNIEnv *env, jobject self)
{
}

////////////////////////////////////////////////////////////////
// QnxCcnDriver
////////////////////////////////////////////////////////////////

static Link ccnUnsol = LINK_INIT;

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_openDriverCommJNI(JNIEnv *env, jobject self, jobject props)
{
  if (ccnOpen(env, props) != 0) return -1;
  linkOpen(&ccnUnsol, 1);
  return 0;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_closeDriverJNI(JNIEnv *env, jobject self)
{
  linkOpen(&ccnUnsol, 0);
}

JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_changeTableNameJNI(JNIEnv *env, jobject self, jobject def)
{
  return ccnAck(env, NULL);
}

JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_readTableJNI(JNIEnv *env, jobject self, jobject def)
{
  return ccnRead(env, def, 't', ccnByte(env, def, "getBlockSize"));
}

JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_writeTableJNI(JNIEnv *env, jobject self, jobject def, jbyteArray buf)
{
  ccnWrite(env, def, 't', buf);
  return ccnAck(env, NULL);
}

JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_readVariableJNI(JNIEnv *env, jobject self, jobject def)
{
  return ccnRead(env, def, 'v', 4);
}

JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_writeVariableJNI(JNIEnv *env, jobject self, jobject def, jint value)
{
  ccnWrite(env, def, 'v', ccnValue(env, value));
  return ccnAck(env, NULL);
}

JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_autoVariableJNI(JNIEnv *env, jobject self, jobject def)
{
  return ccnAck(env, NULL);
}

JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_readObjectDataJNI(JNIEnv *env, jobject self, jobject def)
{
  return ccnRead(env, NULL, 0, ccnByte(env, def, "getDataSize"));
}

JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_sendByteArrayJNI(JNIEnv *env, jobject self, jbyteArray buf)
{
  int n = (*env)->GetArrayLength(env, buf);
  jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
  linkWrite(&ccnUnsol, (unsigned char *)p, n, 1);
  (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
  return ccnAck(env, NULL);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_setLowLevelDebugJNI(JNIEnv *env, jobject self, jboolean on, jint maxBytes)
{
}

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_changeExtendedParamsJNI(JNIEnv *env, jobject self,
  jboolean chTimeouts, jboolean forceWait, jshort waitTime, jbyte rxRetry, jbyte miss, jint waitTnT)
{
  return 0;
}

/* Blocks until a message is sent or the driver closed (null). */
JNIEXPORT jobject JNICALL Java_tridium_nre_qnx_ccn_QnxCcnDriver_getNextUnsolicitedMessageJNI(JNIEnv *env, jobject self)
{
  unsigned char b[LINK_SIZE];
  int n = linkRead(&ccnUnsol, b, sizeof(b), 1, 0, 0);
  jclass c;
  if (n < 0) return NULL;
  if (n < 7) { memset(b + n, 0, 7 - n); n = 7; }
  c = (*env)->FindClass(env, "tridium/nre/drivers/CcnUnsolicitedMsg");
  return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(BBBBBBB[BS)V"),
    (jbyte)b[0], (jbyte)b[1], (jbyte)b[2], (jbyte)b[3], (jbyte)b[4], (jbyte)b[5], (jbyte)b[6],
    newBytes(env, b + 7, n - 7), (jshort)(n - 7));
}

////////////////////////////////////////////////////////////////
// QnxEthernetDriver: one wire
////////////////////////////////////////////////////////////////

static Link wire = LINK_INIT;

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ethernet_QnxEthernetDriver_open(JNIEnv *env, jobject self, jstring dev, jint option)
{
  linkOpen(&wire, 1);
  return 0;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_ethernet_QnxEthernetDriver_close(JNIEnv *env, jobject self, jint handle)
{
  linkOpen(&wire, 0);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_ethernet_QnxEthernetDriver_write(JNIEnv *env, jobject self, jint handle, jbyteArray packet, jint len)
{
  jbyte *p = (*env)->GetByteArrayElements(env, packet, NULL);
  linkWrite(&wire, (unsigned char *)p, len, 1);
  (*env)->ReleaseByteArrayElements(env, packet, p, JNI_ABORT);
}

/* Blocks until a frame comes; a closed wire throws. */
JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ethernet_QnxEthernetDriver_read(JNIEnv *env, jobject self, jint handle, jbyteArray packet)
{
  unsigned char b[LINK_SIZE];
  int n = linkRead(&wire, b, (*env)->GetArrayLength(env, packet), 1, 0, 0);
  if (n < 0) { throwNew(env, "java/io/IOException", "ethernet closed"); return -1; }
  (*env)->SetByteArrayRegion(env, packet, 0, n, (jbyte *)b);
  return n;
}

/* A locally administered address. */
JNIEXPORT void JNICALL Java_tridium_nre_qnx_ethernet_QnxEthernetDriver_getAddress(JNIEnv *env, jobject self, jstring dev, jbyteArray address)
{
  static const unsigned char mac[6] = { 0x02, 0x52, 0x32, 0x00, 0x00, 0x01 };
  (*env)->SetByteArrayRegion(env, address, 0, 6, (const jbyte *)mac);
}

////////////////////////////////////////////////////////////////
// QnxSerialPort (qnx/comm): a loopback per device name
////////////////////////////////////////////////////////////////

#define PORTS 8

static char portNames[PORTS][64];
static Link ports[PORTS] = { LINK_INIT, LINK_INIT, LINK_INIT, LINK_INIT, LINK_INIT, LINK_INIT, LINK_INIT, LINK_INIT };

static int portField(JNIEnv *env, jobject self, const char *name)
{
  return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"));
}

/* The port of the object's fd (fd = slot + 1), or -1. */
static int port(JNIEnv *env, jobject self)
{
  int fd = portField(env, self, "fd");
  return (fd >= 1 && fd <= PORTS) ? fd - 1 : -1;
}

static Link *openPort(JNIEnv *env, jobject self)
{
  int i = port(env, self);
  if (i >= 0 && ports[i].open) return &ports[i];
  throwNew(env, "java/io/IOException", "port not open");
  return NULL;
}

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_open(JNIEnv *env, jobject self, jstring osname)
{
  const char *c = (*env)->GetStringUTFChars(env, osname, NULL);
  int i = slotFor(portNames, PORTS, c);
  (*env)->ReleaseStringUTFChars(env, osname, c);
  if (i < 0) { throwNew(env, "java/io/IOException", "no free port"); return -1; }
  linkOpen(&ports[i], 1);
  return i + 1;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_nativeClose(JNIEnv *env, jobject self)
{
  int i = port(env, self);
  if (i >= 0) linkOpen(&ports[i], 0);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_nativeSetSerialPortParams(JNIEnv *env, jobject self,
  jint baud, jint db, jint sb, jint p)
{
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_writeByte(JNIEnv *env, jobject self, jint b)
{
  unsigned char c = (unsigned char)b;
  Link *l = openPort(env, self);
  if (l != NULL) linkWrite(l, &c, 1, 0);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_writeArray(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
  Link *l = openPort(env, self);
  jbyte *p;
  if (l == NULL) return;
  p = (*env)->GetByteArrayElements(env, b, NULL);
  linkWrite(l, (unsigned char *)p + off, len, 0);
  (*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_drain(JNIEnv *env, jobject self)
{
  openPort(env, self);
}

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_nativeavailable(JNIEnv *env, jobject self)
{
  Link *l = openPort(env, self);
  int n = 0;
  if (l == NULL) return 0;
  pthread_mutex_lock(&l->mu);
  n = l->count;
  pthread_mutex_unlock(&l->mu);
  return n;
}

/* Blocks until threshold bytes (at most len) wait, the receive
   timeout passes (what waits is read, maybe 0 bytes) or the port
   is closed (IOException).  The read natives hold the port's
   monitor, which close() needs: a wait of 1 ms each 200 ms lets
   close() in. */
static int readPort(JNIEnv *env, jobject self, unsigned char *b, int len)
{
  Link *l = openPort(env, self);
  int min = portField(env, self, "threshold"), timeout = portField(env, self, "timeout"), ready, n;
  jlong end = nowMs() + timeout, left = 200;
  jmethodID wait = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "wait", "(J)V");
  if (l == NULL) return -1;
  if (min > len) min = len;
  if (min < 1) min = 1;
  for(;;)
  {
    if (timeout > 0 && (left = end - nowMs()) <= 0) break;
    pthread_mutex_lock(&l->mu);
    ready = linkWait(l, min, left < 200 ? (int)left : 200) != 0 || l->count >= min;
    pthread_mutex_unlock(&l->mu);
    if (ready) break;
    (*env)->CallVoidMethod(env, self, wait, (jlong)1);
    if ((*env)->ExceptionCheck(env))
    {
      (*env)->ExceptionClear(env);
      throwNew(env, "java/io/InterruptedIOException", "read interrupted");
      return -1;
    }
  }
  n = linkRead(l, b, len, 0, 0, 0);
  if (n < 0) throwNew(env, "java/io/IOException", "port closed");
  return n;
}

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_readByte(JNIEnv *env, jobject self)
{
  unsigned char c;
  int n = readPort(env, self, &c, 1);
  return n == 1 ? c : -1;
}

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_readArray(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
  unsigned char buf[LINK_SIZE];
  int n = readPort(env, self, buf, len < LINK_SIZE ? len : LINK_SIZE);
  if (n > 0) (*env)->SetByteArrayRegion(env, b, off, n, (jbyte *)buf);
  return n;
}

/* The monitor thread: DATA_AVAILABLE (1) each time data comes,
   until the port is closed or the thread interrupted. */
JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_eventLoop(JNIEnv *env, jobject self)
{
  jclass tc = (*env)->FindClass(env, "java/lang/Thread");
  jobject t = (*env)->CallStaticObjectMethod(env, tc, (*env)->GetStaticMethodID(env, tc, "currentThread", "()Ljava/lang/Thread;"));
  jmethodID interrupted = (*env)->GetMethodID(env, tc, "isInterrupted", "()Z");
  jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "sendEvent", "(IZ)V");
  int i = port(env, self);
  unsigned seen;
  Link *l;
  if (i < 0) return;
  l = &ports[i];
  pthread_mutex_lock(&l->mu);
  seen = l->gen - 1;   /* data already waiting counts as come */
  while(l->open && !(*env)->CallBooleanMethod(env, t, interrupted))
  {
    if (l->gen != seen && l->count > 0)
    {
      seen = l->gen;
      pthread_mutex_unlock(&l->mu);
      (*env)->CallVoidMethod(env, self, send, 1, JNI_TRUE);
      if ((*env)->ExceptionCheck(env)) return;
      pthread_mutex_lock(&l->mu);
    }
    else
    {
      struct timespec end;
      clock_gettime(CLOCK_REALTIME, &end);
      end.tv_sec += 1;
      pthread_cond_timedwait(&l->cv, &l->mu, &end);
    }
  }
  pthread_mutex_unlock(&l->mu);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_setflowcontrol(JNIEnv *env, jobject self, jint mode)
{
  openPort(env, self);
}

/* Modem lines of a loopback plug: RTS to CTS, DTR to CD. */
enum { DTR, RTS, DSR };
static jboolean portLines[PORTS][3];

static void setLine(JNIEnv *env, jobject self, int which, jboolean on)
{
  int i = port(env, self);
  if (i >= 0) portLines[i][which] = on;
}

static jboolean getLine(JNIEnv *env, jobject self, int which)
{
  int i = port(env, self);
  return i >= 0 && portLines[i][which];
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_setDTR(JNIEnv *env, jobject self, jboolean on) { setLine(env, self, DTR, on); }
JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_setRTS(JNIEnv *env, jobject self, jboolean on) { setLine(env, self, RTS, on); }
JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_setDSR(JNIEnv *env, jobject self, jboolean on) { setLine(env, self, DSR, on); }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_isDTR(JNIEnv *env, jobject self) { return getLine(env, self, DTR); }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_isRTS(JNIEnv *env, jobject self) { return getLine(env, self, RTS); }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_isDSR(JNIEnv *env, jobject self) { return getLine(env, self, DSR); }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_isCTS(JNIEnv *env, jobject self) { return getLine(env, self, RTS); }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_isCD(JNIEnv *env, jobject self) { return getLine(env, self, DTR); }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_isRI(JNIEnv *env, jobject self) { return JNI_FALSE; }

JNIEXPORT void JNICALL Java_tridium_nre_qnx_comm_QnxSerialPort_sendBreak(JNIEnv *env, jobject self, jint millis)
{
}

////////////////////////////////////////////////////////////////
// QnxMstpDriver: a loopback per trunk device
////////////////////////////////////////////////////////////////

#define TRUNKS 4

static char trunkNames[TRUNKS][64];
static Link trunks[TRUNKS] = { LINK_INIT, LINK_INIT, LINK_INIT, LINK_INIT };
static jint trunkAddress[TRUNKS];

static Link *trunk(JNIEnv *env, jint h)
{
  if (h >= 0 && h < TRUNKS && trunks[h].open) return &trunks[h];
  throwNew(env, "java/lang/IllegalArgumentException", "MSTP trunk not open");
  return NULL;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_loadJNI(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_unloadJNI(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_openJNI(JNIEnv *env, jobject self, jstring trunkDev, jstring serialDev,
  jint baud, jint maxMasters, jint maxInfoFrames, jint address, jint rcvBufSize)
{
  const char *c = (*env)->GetStringUTFChars(env, trunkDev, NULL);
  int h = slotFor(trunkNames, TRUNKS, c);
  (*env)->ReleaseStringUTFChars(env, trunkDev, c);
  if (h < 0) return -1;
  trunkAddress[h] = address;
  linkOpen(&trunks[h], 1);
  return h;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_closeJNI(JNIEnv *env, jobject self, jint h)
{
  Link *l = trunk(env, h);
  if (l != NULL) linkOpen(l, 0);
}

/* A frame on the trunk: srcAddr, replyExpected, data. */
JNIEXPORT void JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_sendFrameJNI(JNIEnv *env, jobject self, jint h, jbyte src,
  jbyteArray data, jboolean reply)
{
  unsigned char b[512];
  int n = (*env)->GetArrayLength(env, data);
  Link *l = trunk(env, h);
  if (l == NULL) return;
  if (n > (int)sizeof(b) - 2) n = sizeof(b) - 2;
  b[0] = (unsigned char)src;
  b[1] = reply ? 1 : 0;
  (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b + 2);
  linkWrite(l, b, n + 2, 1);
}

/* Blocks until a frame comes; a closed trunk throws
   InterruptedException, which ends the receiving thread. */
JNIEXPORT jint JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_rcvFrameJNI(JNIEnv *env, jobject self, jint h, jobject frame)
{
  unsigned char b[512];
  jclass fc = (*env)->GetObjectClass(env, frame);
  int n = (h >= 0 && h < TRUNKS) ? linkRead(&trunks[h], b, sizeof(b), 1, 0, 0) : -1;
  if (n < 2) { throwNew(env, "java/lang/InterruptedException", "MSTP trunk closed"); return -1; }
  (*env)->SetByteField(env, frame, (*env)->GetFieldID(env, fc, "srcAddr", "B"), (jbyte)b[0]);
  (*env)->SetBooleanField(env, frame, (*env)->GetFieldID(env, fc, "dataExpectingReply", "Z"), b[1] ? JNI_TRUE : JNI_FALSE);
  (*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, fc, "data", "[B"), newBytes(env, b + 2, n - 2));
  return n - 2;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_setBaudRateJNI(JNIEnv *env, jobject self, jint h, jint v) { trunk(env, h); }
JNIEXPORT void JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_setMaxMasterJNI(JNIEnv *env, jobject self, jint h, jint v) { trunk(env, h); }
JNIEXPORT void JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_setMaxInfoFramesJNI(JNIEnv *env, jobject self, jint h, jint v) { trunk(env, h); }

JNIEXPORT void JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_setAddressJNI(JNIEnv *env, jobject self, jint h, jint address)
{
  if (trunk(env, h) != NULL) trunkAddress[h] = address;
}

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_mstp_QnxMstpDriver_getAddressJNI(JNIEnv *env, jobject self, jint h)
{
  return trunk(env, h) != NULL ? trunkAddress[h] : -1;
}

////////////////////////////////////////////////////////////////
// QnxNdioDriver: points that hold what is written
////////////////////////////////////////////////////////////////

#define SLOTS 16
#define UIS 16

static jint ndioType[SLOTS][UIS], ndioValue[SLOTS][UIS], ndioConfig[SLOTS];
static jlong ndioStart;

static int ndio(jint slot, jint ui)
{
  return slot >= 0 && slot < SLOTS && ui >= 0 && ui < UIS;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_initialize(JNIEnv *env, jobject self)
{
  ndioStart = nowMs();
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_shutdown(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_keepAlive(JNIEnv *env, jobject self) { }
JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_readIoType(JNIEnv *env, jobject self, jint slot) { return 0; }
JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_readIoConfigState(JNIEnv *env, jobject self, jint slot) { return 0; }
JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_getErrorFlags(JNIEnv *env, jobject self, jint slot) { return 0; }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_isProcessorOk(JNIEnv *env, jobject self, jint slot) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_checkFirstRead(JNIEnv *env, jobject self, jint slot) { return JNI_TRUE; }
JNIEXPORT jlong JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_checkFirstReadTimestamp(JNIEnv *env, jobject self, jint slot) { return ndioStart; }

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_readUIType(JNIEnv *env, jobject self, jint slot, jint ui)
{
  return ndio(slot, ui) ? ndioType[slot][ui] : 0;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_writeUIType(JNIEnv *env, jobject self, jint slot, jint ui, jint type)
{
  if (ndio(slot, ui)) ndioType[slot][ui] = type;
}

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_readValue(JNIEnv *env, jobject self, jint slot, jint ui, jint type)
{
  return ndio(slot, ui) ? ndioValue[slot][ui] : 0;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_writeValue(JNIEnv *env, jobject self, jint slot, jint ui, jint type, jint value)
{
  if (ndio(slot, ui)) ndioValue[slot][ui] = value;
}

/* A counter input counts what its point holds. */
JNIEXPORT jlong JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_readUICount(JNIEnv *env, jobject self, jint slot, jint ui)
{
  return ndio(slot, ui) ? (jlong)(unsigned)ndioValue[slot][ui] : 0;
}

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_readConfigCode(JNIEnv *env, jobject self, jint slot)
{
  return ndio(slot, 0) ? ndioConfig[slot] : 0;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_ndio_QnxNdioDriver_writeConfigCode(JNIEnv *env, jobject self, jint slot, jint code)
{
  if (ndio(slot, 0)) ndioConfig[slot] = code;
}

////////////////////////////////////////////////////////////////
// QnxPowerDriver: mains and battery good
////////////////////////////////////////////////////////////////

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_power_QnxPowerDriver_openPowerd0(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_power_QnxPowerDriver_checkPower0(JNIEnv *env, jobject self, jint h) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_tridium_nre_qnx_power_QnxPowerDriver_testBatterySla0(JNIEnv *env, jobject self, jint h) { return JNI_TRUE; }

////////////////////////////////////////////////////////////////
// QnxWatchdogDriver: only reports
////////////////////////////////////////////////////////////////

JNIEXPORT jint JNICALL Java_tridium_nre_qnx_watchdog_QnxWatchdogDriver_create0(JNIEnv *env, jobject self, jstring name, jboolean logOnly)
{
  const char *c = (*env)->GetStringUTFChars(env, name, NULL);
  report("watchdog create %s logOnly=%d", c, logOnly ? 1 : 0);
  (*env)->ReleaseStringUTFChars(env, name, c);
  return 0;
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_watchdog_QnxWatchdogDriver_start0(JNIEnv *env, jobject self, jint timeout)
{
  report("watchdog start %d s", (int)timeout);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_watchdog_QnxWatchdogDriver_reset0(JNIEnv *env, jobject self, jint timeout)
{
  report("watchdog reset %d s", (int)timeout);
}

JNIEXPORT void JNICALL Java_tridium_nre_qnx_watchdog_QnxWatchdogDriver_delete0(JNIEnv *env, jobject self)
{
  report("watchdog delete");
}
