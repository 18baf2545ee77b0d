/*
 * Stand-in for libdriver, the native library of
 * tridium.nre.vxworks.VxWorksPlatform and of every tridium.nre.vxworks
 * driver on a JACE controller running VxWorks.  The VxWorks host and the
 * controller's devices are not here, so this library plays them on this
 * (Linux) machine:
 * - platform: the home is the niagara.home property, the console stream
 *   writes to fd 1, ticks are monotonic ms, reboot, shutdown and the clock
 *   are only reported (this machine is left alone);
 * - links are a loopback: what is written to a serial port (COM1..COM6),
 *   EIB port, ethernet device, MSTP trunk, LON device or the CCN bus comes
 *   back to its reader; on a serial port DTR comes back as DSR and CD, RTS
 *   as CTS, a break as a break; the CCN device is the one of ccn.h;
 * - natives that a thread calls in a loop (serial eventLoop, rcvFrameJNI,
 *   ethernet read, getNextUnsolicitedMessageJNI) block until data or a
 *   close;
 * - handles are >= 0 (LON handles 1..4), power and battery are OK, NDIO
 *   and DeviceNet outputs are read back as inputs.
 */
#include <errno.h>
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

#define P(name) Java_tridium_nre_vxworks_##name

/* one lock and one condition for all the links: every change broadcasts */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

static void report(const char *fmt, ...)
{
  va_list ap;
  va_start(ap, fmt);
  printf("driver stand-in: ");
  vprintf(fmt, ap);
  printf("\n");
  fflush(stdout);
  va_end(ap);
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* wait on cv until the deadline (none when ms <= 0); 0 on timeout */
static int waitMs(const struct timespec *deadline)
{
  if (deadline == NULL) { pthread_cond_wait(&cv, &mu); return 1; }
  return pthread_cond_timedwait(&cv, &mu, deadline) != ETIMEDOUT;
}

static struct timespec *deadlineMs(struct timespec *ts, int ms)
{
  if (ms <= 0) return NULL;
  clock_gettime(CLOCK_REALTIME, ts);
  ts->tv_sec += ms / 1000;
  ts->tv_nsec += (long)(ms % 1000) * 1000000;
  if (ts->tv_nsec >= 1000000000) { ts->tv_sec++; ts->tv_nsec -= 1000000000; }
  return ts;
}

static jlong nowMs(void)
{
  struct timespec ts;
  clock_gettime(CLOCK_REALTIME, &ts);
  return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

////////////////////////////////////////////////////////////////
// Loopback queues
////////////////////////////////////////////////////////////////

/* a byte stream (serial, EIB) */
#define BYTES 4096
typedef struct { unsigned char b[BYTES]; int head, n; } Bytes;

/* returns how many bytes did not fit */
static int putBytes(Bytes *q, const jbyte *b, int len)
{
  int i;
  for(i=0; i<len && q->n < BYTES; ++i, ++q->n) q->b[(q->head + q->n) % BYTES] = b[i];
  pthread_cond_broadcast(&cv);
  return len - i;
}

static int takeBytes(Bytes *q, jbyte *b, int len)
{
  int i;
  for(i=0; i<len && q->n > 0; ++i, --q->n, q->head = (q->head + 1) % BYTES) b[i] = q->b[q->head];
  return i;
}

/* a queue of frames (ethernet, MSTP, LON, CCN), each with a tag */
#define FRAMES 16
#define FRAMEMAX 1514
typedef struct { int head, n, len[FRAMES], tag[FRAMES]; jbyte d[FRAMES][FRAMEMAX]; } Frames;

static void putFrame(JNIEnv *env, Frames *q, jbyteArray a, int len, int tag)
{
  int i = (q->head + q->n) % FRAMES;
  if (q->n == FRAMES) return;  /* full: dropped as on a busy wire */
  if (len > FRAMEMAX) len = FRAMEMAX;
  (*env)->GetByteArrayRegion(env, a, 0, len, q->d[i]);
  q->len[i] = len;
  q->tag[i] = tag;
  q->n++;
  pthread_cond_broadcast(&cv);
}

/* copy the next frame into a (at most max bytes), return its length */
static int takeFrame(JNIEnv *env, Frames *q, jbyteArray a, int max, int *tag)
{
  int len = q->len[q->head];
  if (tag != NULL) *tag = q->tag[q->head];
  (*env)->SetByteArrayRegion(env, a, 0, len < max ? len : max, q->d[q->head]);
  q->head = (q->head + 1) % FRAMES;
  q->n--;
  return len;
}

////////////////////////////////////////////////////////////////
// VxWorksOutputStream: the console
////////////////////////////////////////////////////////////////

JNIEXPORT void JNICALL P(VxWorksOutputStream_open)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL P(VxWorksOutputStream_close)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL P(VxWorksOutputStream_nwrite)(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
  jbyte *p = (*env)->GetByteArrayElements(env, b, NULL);
  int done = 0;
  while(done < len)
  {
    ssize_t n = write(1, p + off + done, len - done);
    if (n < 0 && errno == EINTR) continue;
    if (n <= 0) break;
    done += n;
  }
  (*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
}

////////////////////////////////////////////////////////////////
// VxWorksPlatform
////////////////////////////////////////////////////////////////

JNIEXPORT jstring JNICALL P(VxWorksPlatform_getHomeDir)(JNIEnv *env, jobject self)
{
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  jstring h = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "niagara.home"));
  const char *s;
  char buf[4096];
  if (h == NULL) return (*env)->NewStringUTF(env, "./");
  s = (*env)->GetStringUTFChars(env, h, NULL);
  snprintf(buf, sizeof(buf), "%s%s", s, (*s && s[strlen(s)-1] == '/') ? "" : "/");
  (*env)->ReleaseStringUTFChars(env, h, s);
  return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jlong JNICALL P(VxWorksPlatform_getAvailableDiskSpace)(JNIEnv *env, jobject self)
{
  struct statvfs st;
  jstring h = P(VxWorksPlatform_getHomeDir)(env, self);
  const char *s = (*env)->GetStringUTFChars(env, h, NULL);
  int rc = statvfs(s, &st);
  (*env)->ReleaseStringUTFChars(env, h, s);
  return rc == 0 ? (jlong)st.f_bavail * st.f_frsize : 0;
}

JNIEXPORT jlong JNICALL P(VxWorksPlatform_getReservedDiskSpace)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jlong JNICALL P(VxWorksPlatform_ticks)(JNIEnv *env, jobject self)
{
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL P(VxWorksPlatform_setSystemTime)(JNIEnv *env, jobject self, jlong t)
{
  report("clock left alone, asked for %lld ms", (long long)t);
}

JNIEXPORT void JNICALL P(VxWorksPlatform_setTimeOfDay)(JNIEnv *env, jobject self, jint t)
{
  report("clock left alone, asked for time of day %d", (int)t);
}

JNIEXPORT jstring JNICALL P(VxWorksPlatform_getHostId)(JNIEnv *env, jobject self)
{
  char buf[32];
  snprintf(buf, sizeof(buf), "%08lx", (unsigned long)(gethostid() & 0xffffffffUL));
  return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL P(VxWorksPlatform_reboot)(JNIEnv *env, jobject self)
{
  report("reboot asked for, this machine is left running");
}

JNIEXPORT void JNICALL P(VxWorksPlatform_shutdown)(JNIEnv *env, jobject self)
{
  report("shutdown asked for, this machine is left running");
}

JNIEXPORT void JNICALL P(VxWorksPlatform_stationStarted)(JNIEnv *env, jobject self)
{
  report("station started");
}

JNIEXPORT void JNICALL P(VxWorksPlatform_logEvent)(JNIEnv *env, jobject self, jstring msg)
{
  const char *s = (*env)->GetStringUTFChars(env, msg, NULL);
  report("event: %s", s);
  (*env)->ReleaseStringUTFChars(env, msg, s);
}

/* the controller's LEDs and RS-485 transceivers are not here */
JNIEXPORT void JNICALL P(VxWorksPlatform_signalEvent)(JNIEnv *env, jobject self, jint e) {}

JNIEXPORT void JNICALL P(VxWorksPlatform_setRs485Mode)(JNIEnv *env, jobject self, jstring port, jboolean on) {}

JNIEXPORT jbyteArray JNICALL P(VxWorksPlatform_digest)(JNIEnv *env, jobject self, jbyteArray data)
{
  return md5(env, data);
}

////////////////////////////////////////////////////////////////
// Serial ports COM1..COM6 (VxWorksSerialPort, fd = port number)
////////////////////////////////////////////////////////////////

#define PORTS 6
/* event types of javax.comm.SerialPortEvent */
enum { DATA_AVAILABLE = 1, OUTPUT_BUFFER_EMPTY, CTS, DSR, RI, CD, OE, PE, FE, BI };

typedef struct { int gen, dtr, rts, events, states; Bytes in; } Port;
static Port ports[PORTS];

static int field(JNIEnv *env, jobject self, const char *name)
{
  return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"));
}

static Port *port(JNIEnv *env, jobject self)
{
  int fd = field(env, self, "fd");
  return (fd >= 1 && fd <= PORTS) ? &ports[fd-1] : NULL;
}

/* post an event to the port's eventLoop; mu held */
static void post(Port *p, int type, int state)
{
  p->events |= 1 << type;
  p->states = state ? (p->states | 1 << type) : (p->states & ~(1 << type));
  pthread_cond_broadcast(&cv);
}

JNIEXPORT jint JNICALL P(comm_VxWorksSerialPort_open)(JNIEnv *env, jobject self, jstring name)
{
  const char *s = (*env)->GetStringUTFChars(env, name, NULL);
  int n = 0;
  if (sscanf(s, "COM%d", &n) != 1 || n < 1 || n > PORTS) n = 0;
  (*env)->ReleaseStringUTFChars(env, name, s);
  if (n == 0) { throwNew(env, "java/io/IOException", "No such serial port"); return -1; }
  pthread_mutex_lock(&mu);
  ports[n-1].in.n = 0;
  ports[n-1].events = 0;
  pthread_mutex_unlock(&mu);
  return n;
}

JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_nativeClose)(JNIEnv *env, jobject self)
{
  Port *p = port(env, self);
  if (p == NULL) return;
  pthread_mutex_lock(&mu);
  p->gen++;
  p->in.n = 0;
  p->dtr = p->rts = p->events = 0;
  pthread_cond_broadcast(&cv);
  pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_nativeSetSerialPortParams)(JNIEnv *env, jobject self, jint speed, jint dataBits, jint stopBits, jint parity)
{
  if (speed <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 3 || parity < 0 || parity > 4)
    throwNew(env, "javax/comm/UnsupportedCommOperationException", "Unsupported serial port parameters");
}

JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_setflowcontrol)(JNIEnv *env, jobject self, jint mode)
{
  if (mode < 0 || mode > 15) throwNew(env, "java/io/IOException", "Unsupported flow control");
}

JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_writeArray)(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
  Port *p = port(env, self);
  jbyte *d;
  if (p == NULL) { throwNew(env, "java/io/IOException", "Port not open"); return; }
  d = (*env)->GetByteArrayElements(env, b, NULL);
  pthread_mutex_lock(&mu);
  if (putBytes(&p->in, d + off, len) > 0) post(p, OE, 1);
  if (p->in.n > 0) post(p, DATA_AVAILABLE, 1);
  post(p, OUTPUT_BUFFER_EMPTY, 1);
  pthread_mutex_unlock(&mu);
  (*env)->ReleaseByteArrayElements(env, b, d, JNI_ABORT);
}

JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_writeByte)(JNIEnv *env, jobject self, jint b)
{
  jbyteArray a = (*env)->NewByteArray(env, 1);
  jbyte v = (jbyte)b;
  (*env)->SetByteArrayRegion(env, a, 0, 1, &v);
  P(comm_VxWorksSerialPort_writeArray)(env, self, a, 0, 1);
}

JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_drain)(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL P(comm_VxWorksSerialPort_nativeavailable)(JNIEnv *env, jobject self)
{
  Port *p = port(env, self);
  return p == NULL ? 0 : p->in.n;
}

/*
 * Wait for the port's receive threshold (at most len bytes) until its
 * receive timeout (ms, 0 = none) or a close; copy what came, -1 if
 * nothing came before a close.
 */
JNIEXPORT jint JNICALL P(comm_VxWorksSerialPort_readArray)(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
  Port *p = port(env, self);
  int want = field(env, self, "threshold"), g, n;
  struct timespec ts, *end = deadlineMs(&ts, field(env, self, "timeout"));
  jbyte buf[BYTES];
  if (p == NULL) { throwNew(env, "java/io/IOException", "Port not open"); return -1; }
  if (len > BYTES) len = BYTES;
  if (want > len) want = len;
  pthread_mutex_lock(&mu);
  g = p->gen;
  while(p->in.n < want && p->gen == g && waitMs(end)) ;
  n = takeBytes(&p->in, buf, len);
  if (n == 0 && p->gen != g) n = -1;
  pthread_mutex_unlock(&mu);
  if (n > 0) (*env)->SetByteArrayRegion(env, b, off, n, buf);
  return n;
}

JNIEXPORT jint JNICALL P(comm_VxWorksSerialPort_readByte)(JNIEnv *env, jobject self)
{
  jbyteArray a = (*env)->NewByteArray(env, 1);
  jbyte v;
  if (P(comm_VxWorksSerialPort_readArray)(env, self, a, 0, 1) != 1) return -1;
  (*env)->GetByteArrayRegion(env, a, 0, 1, &v);
  return v & 0xff;
}

/* run by the port's monitor thread: hand events to sendEvent until a close */
JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_eventLoop)(JNIEnv *env, jobject self)
{
  Port *p = port(env, self);
  jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "sendEvent", "(IZ)V");
  int g, ev, st, t;
  if (p == NULL) return;
  pthread_mutex_lock(&mu);
  g = p->gen;
  while(p->gen == g)
  {
    if (p->events == 0) { pthread_cond_wait(&cv, &mu); continue; }
    ev = p->events;
    st = p->states;
    p->events = 0;
    pthread_mutex_unlock(&mu);
    for(t = DATA_AVAILABLE; t <= BI; ++t)
    {
      if (!(ev & 1 << t)) continue;
      (*env)->CallVoidMethod(env, self, send, t, (st & 1 << t) ? JNI_TRUE : JNI_FALSE);
      if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    }
    pthread_mutex_lock(&mu);
  }
  pthread_mutex_unlock(&mu);
}

/* modem lines: DTR comes back as DSR and CD, RTS as CTS */
JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_setDTR)(JNIEnv *env, jobject self, jboolean on)
{
  Port *p = port(env, self);
  if (p == NULL) return;
  pthread_mutex_lock(&mu);
  if (p->dtr != on) { p->dtr = on; post(p, DSR, on); post(p, CD, on); }
  pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_setRTS)(JNIEnv *env, jobject self, jboolean on)
{
  Port *p = port(env, self);
  if (p == NULL) return;
  pthread_mutex_lock(&mu);
  if (p->rts != on) { p->rts = on; post(p, CTS, on); }
  pthread_mutex_unlock(&mu);
}

/* DSR is an input of the port */
JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_setDSR)(JNIEnv *env, jobject self, jboolean on) {}

JNIEXPORT jboolean JNICALL P(comm_VxWorksSerialPort_isDTR)(JNIEnv *env, jobject self)
{
  Port *p = port(env, self);
  return p != NULL && p->dtr;
}

JNIEXPORT jboolean JNICALL P(comm_VxWorksSerialPort_isRTS)(JNIEnv *env, jobject self)
{
  Port *p = port(env, self);
  return p != NULL && p->rts;
}

JNIEXPORT jboolean JNICALL P(comm_VxWorksSerialPort_isCTS)(JNIEnv *env, jobject self)
{
  return P(comm_VxWorksSerialPort_isRTS)(env, self);
}

JNIEXPORT jboolean JNICALL P(comm_VxWorksSerialPort_isDSR)(JNIEnv *env, jobject self)
{
  return P(comm_VxWorksSerialPort_isDTR)(env, self);
}

JNIEXPORT jboolean JNICALL P(comm_VxWorksSerialPort_isCD)(JNIEnv *env, jobject self)
{
  return P(comm_VxWorksSerialPort_isDTR)(env, self);
}

JNIEXPORT jboolean JNICALL P(comm_VxWorksSerialPort_isRI)(JNIEnv *env, jobject self) { return JNI_FALSE; }

JNIEXPORT void JNICALL P(comm_VxWorksSerialPort_sendBreak)(JNIEnv *env, jobject self, jint millis)
{
  Port *p = port(env, self);
  if (p == NULL) return;
  pthread_mutex_lock(&mu);
  post(p, BI, 1);
  pthread_mutex_unlock(&mu);
}

////////////////////////////////////////////////////////////////
// EIB serial (handle 0 = COM1, 1 = COM2)
////////////////////////////////////////////////////////////////

static Bytes eib[2];
static int eibGen[2];

JNIEXPORT jint JNICALL P(eibSerial_VxWorksEibSerialDriver_open)(JNIEnv *env, jobject self, jint portType)
{
  if (portType < 0 || portType > 1) return -1;
  pthread_mutex_lock(&mu);
  eib[portType].n = 0;
  pthread_mutex_unlock(&mu);
  return portType;
}

JNIEXPORT void JNICALL P(eibSerial_VxWorksEibSerialDriver_close)(JNIEnv *env, jobject self, jint h)
{
  if (h < 0 || h > 1) return;
  pthread_mutex_lock(&mu);
  eibGen[h]++;
  eib[h].n = 0;
  pthread_cond_broadcast(&cv);
  pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL P(eibSerial_VxWorksEibSerialDriver_write)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint len)
{
  jbyte *d;
  if (h < 0 || h > 1) { throwNew(env, "java/io/IOException", "Invalid EIB handle"); return; }
  d = (*env)->GetByteArrayElements(env, b, NULL);
  pthread_mutex_lock(&mu);
  putBytes(&eib[h], d, len);
  pthread_mutex_unlock(&mu);
  (*env)->ReleaseByteArrayElements(env, b, d, JNI_ABORT);
}

/* wait for bytes or a close; return how many were read, -1 on close */
JNIEXPORT jint JNICALL P(eibSerial_VxWorksEibSerialDriver_read)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint len)
{
  jbyte buf[BYTES];
  int g, n;
  if (h < 0 || h > 1) { throwNew(env, "java/io/IOException", "Invalid EIB handle"); return -1; }
  if (len > BYTES) len = BYTES;
  pthread_mutex_lock(&mu);
  g = eibGen[h];
  while(eib[h].n == 0 && eibGen[h] == g) pthread_cond_wait(&cv, &mu);
  n = eibGen[h] == g ? takeBytes(&eib[h], buf, len) : -1;
  pthread_mutex_unlock(&mu);
  if (n > 0) (*env)->SetByteArrayRegion(env, b, 0, n, buf);
  return n;
}

////////////////////////////////////////////////////////////////
// Ethernet (one device, "fei", handle 0)
////////////////////////////////////////////////////////////////

static Frames eth;
static int ethGen;

JNIEXPORT jint JNICALL P(ethernet_VxWorksEthernetDriver_open)(JNIEnv *env, jobject self, jstring name, jint type)
{
  return 0;
}

JNIEXPORT void JNICALL P(ethernet_VxWorksEthernetDriver_close)(JNIEnv *env, jobject self, jint h)
{
  pthread_mutex_lock(&mu);
  ethGen++;
  eth.n = 0;
  pthread_cond_broadcast(&cv);
  pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL P(ethernet_VxWorksEthernetDriver_getAddress)(JNIEnv *env, jobject self, jint h, jbyteArray a)
{
  /* a locally administered address */
  jbyte mac[6] = { 0x02, 0x00, 0x00, 0x00, 0x00, 0x01 };
  (*env)->SetByteArrayRegion(env, a, 0, 6, mac);
}

JNIEXPORT void JNICALL P(ethernet_VxWorksEthernetDriver_write)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint len)
{
  pthread_mutex_lock(&mu);
  putFrame(env, &eth, b, len, 0);
  pthread_mutex_unlock(&mu);
}

/* wait for a frame or a close */
JNIEXPORT jint JNICALL P(ethernet_VxWorksEthernetDriver_read)(JNIEnv *env, jobject self, jint h, jbyteArray b)
{
  int g, n = -1;
  pthread_mutex_lock(&mu);
  g = ethGen;
  while(eth.n == 0 && ethGen == g) pthread_cond_wait(&cv, &mu);
  if (ethGen == g) n = takeFrame(env, &eth, b, (*env)->GetArrayLength(env, b), NULL);
  pthread_mutex_unlock(&mu);
  if (n < 0) throwNew(env, "java/io/IOException", "Ethernet device closed");
  return n;
}

////////////////////////////////////////////////////////////////
// MSTP trunks (handles 0..3)
////////////////////////////////////////////////////////////////

#define TRUNKS 4
typedef struct { int open, gen, address; Frames rx; } Trunk;
static Trunk trunks[TRUNKS];

static Trunk *trunk(JNIEnv *env, int h)
{
  if (h >= 0 && h < TRUNKS && trunks[h].open) return &trunks[h];
  throwNew(env, "java/lang/IllegalArgumentException", "Invalid MSTP handle");
  return NULL;
}

JNIEXPORT void JNICALL P(mstp_VxWorksMstpDriver_loadJNI)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL P(mstp_VxWorksMstpDriver_unloadJNI)(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL P(mstp_VxWorksMstpDriver_openJNI)(JNIEnv *env, jobject self, jstring commPort, jint baud, jint maxMaster, jint maxInfoFrames, jint address, jint rs485Direction)
{
  int h;
  pthread_mutex_lock(&mu);
  for(h = 0; h < TRUNKS && trunks[h].open; ++h) ;
  if (h < TRUNKS)
  {
    trunks[h].open = 1;
    trunks[h].address = address;
    trunks[h].rx.n = 0;
  }
  pthread_mutex_unlock(&mu);
  return h < TRUNKS ? h : -1;
}

JNIEXPORT void JNICALL P(mstp_VxWorksMstpDriver_closeJNI)(JNIEnv *env, jobject self, jint h)
{
  Trunk *t = trunk(env, h);
  if (t == NULL) return;
  pthread_mutex_lock(&mu);
  t->open = 0;
  t->gen++;
  pthread_cond_broadcast(&cv);
  pthread_mutex_unlock(&mu);
}

/* the frame comes back from this trunk's own address */
JNIEXPORT void JNICALL P(mstp_VxWorksMstpDriver_sendFrameJNI)(JNIEnv *env, jobject self, jint h, jbyte frameType, jbyteArray data, jboolean der)
{
  Trunk *t = trunk(env, h);
  if (t == NULL) return;
  pthread_mutex_lock(&mu);
  putFrame(env, &t->rx, data, (*env)->GetArrayLength(env, data), der);
  pthread_mutex_unlock(&mu);
}

/* wait for a frame (filled into frame) or a close (InterruptedException) */
JNIEXPORT jint JNICALL P(mstp_VxWorksMstpDriver_rcvFrameJNI)(JNIEnv *env, jobject self, jint h, jobject frame)
{
  Trunk *t = trunk(env, h);
  jclass fc = (*env)->GetObjectClass(env, frame);
  jbyteArray data = NULL;
  int g, der = 0, src = 0, n = -1;
  if (t == NULL) return -1;
  pthread_mutex_lock(&mu);
  g = t->gen;
  while(t->rx.n == 0 && t->gen == g) pthread_cond_wait(&cv, &mu);
  if (t->gen == g)
  {
    n = t->rx.len[t->rx.head];
    data = (*env)->NewByteArray(env, n);
    takeFrame(env, &t->rx, data, n, &der);
    src = t->address;
  }
  pthread_mutex_unlock(&mu);
  if (n < 0) { throwNew(env, "java/lang/InterruptedException", "MSTP trunk closed"); return -1; }
  (*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, fc, "setSrcAddr", "(B)V"), (jbyte)src);
  (*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, fc, "setData", "([B)V"), data);
  (*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, fc, "setDataExpectingReply", "(Z)V"), der ? JNI_TRUE : JNI_FALSE);
  return n;
}

JNIEXPORT void JNICALL P(mstp_VxWorksMstpDriver_setAddressJNI)(JNIEnv *env, jobject self, jint h, jint address)
{
  Trunk *t = trunk(env, h);
  if (t != NULL) t->address = address;
}

JNIEXPORT jint JNICALL P(mstp_VxWorksMstpDriver_getAddressJNI)(JNIEnv *env, jobject self, jint h)
{
  Trunk *t = trunk(env, h);
  return t == NULL ? -1 : t->address;
}

/* the loopback has no line speed or token passing */
JNIEXPORT void JNICALL P(mstp_VxWorksMstpDriver_setBaudRateJNI)(JNIEnv *env, jobject self, jint h, jint v) { trunk(env, h); }

JNIEXPORT void JNICALL P(mstp_VxWorksMstpDriver_setMaxMasterJNI)(JNIEnv *env, jobject self, jint h, jint v) { trunk(env, h); }

JNIEXPORT void JNICALL P(mstp_VxWorksMstpDriver_setMaxInfoFramesJNI)(JNIEnv *env, jobject self, jint h, jint v) { trunk(env, h); }

////////////////////////////////////////////////////////////////
// LON devices (handles 1..4)
////////////////////////////////////////////////////////////////

#define LDVS 4
static int ldvOpen[LDVS];
static Frames ldv[LDVS];

static int ldvCheck(JNIEnv *env, int h)
{
  if (h >= 1 && h <= LDVS && ldvOpen[h-1]) return 1;
  throwNew(env, "java/io/IOException", "Invalid ldvHandle");
  return 0;
}

JNIEXPORT jint JNICALL P(lon_VxWorksLonDriver_ldvOpen)(JNIEnv *env, jobject self, jstring name)
{
  int i;
  pthread_mutex_lock(&mu);
  for(i = 0; i < LDVS && ldvOpen[i]; ++i) ;
  if (i < LDVS) { ldvOpen[i] = 1; ldv[i].n = 0; }
  pthread_mutex_unlock(&mu);
  return i < LDVS ? i + 1 : -1;
}

JNIEXPORT void JNICALL P(lon_VxWorksLonDriver_ldvClose)(JNIEnv *env, jobject self, jint h)
{
  if (!ldvCheck(env, h)) return;
  pthread_mutex_lock(&mu);
  ldvOpen[h-1] = 0;
  pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL P(lon_VxWorksLonDriver_ldvWrite)(JNIEnv *env, jobject self, jint h, jbyteArray b)
{
  if (!ldvCheck(env, h)) return;
  pthread_mutex_lock(&mu);
  putFrame(env, &ldv[h-1], b, (*env)->GetArrayLength(env, b), 0);
  pthread_mutex_unlock(&mu);
}

/* the next message, -1 when none waits */
JNIEXPORT jint JNICALL P(lon_VxWorksLonDriver_ldvRead)(JNIEnv *env, jobject self, jint h, jbyteArray b)
{
  int n = -1;
  if (!ldvCheck(env, h)) return -1;
  pthread_mutex_lock(&mu);
  if (ldv[h-1].n > 0) n = takeFrame(env, &ldv[h-1], b, (*env)->GetArrayLength(env, b), NULL);
  pthread_mutex_unlock(&mu);
  return n;
}

////////////////////////////////////////////////////////////////
// CCN: the device of ccn.h; a write is ACKed (0x06) with the bytes
// it carried; sendByteArray also comes back as an unsolicited message
////////////////////////////////////////////////////////////////

static int ccnGen;
static jbyte ccnAddr, ccnBus;
static Frames ccnRx;

JNIEXPORT jint JNICALL P(ccn_VxWorksCcnDriver_openDriverCommJNI)(JNIEnv *env, jobject self, jobject cp)
{
  jclass c = (*env)->GetObjectClass(env, cp);
  jbyte a = (*env)->CallByteMethod(env, cp, (*env)->GetMethodID(env, c, "getReceiveAddress", "()B"));
  jbyte b = (*env)->CallByteMethod(env, cp, (*env)->GetMethodID(env, c, "getReceiveBus", "()B"));
  if (ccnOpen(env, cp) != 0) return -1;
  pthread_mutex_lock(&mu);
  ccnAddr = a;
  ccnBus = b;
  ccnRx.n = 0;
  pthread_mutex_unlock(&mu);
  return 0;
}

JNIEXPORT void JNICALL P(ccn_VxWorksCcnDriver_closeDriverJNI)(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&mu);
  ccnGen++;
  ccnRx.n = 0;
  pthread_cond_broadcast(&cv);
  pthread_mutex_unlock(&mu);
}

JNIEXPORT jobject JNICALL P(ccn_VxWorksCcnDriver_changeTableNameJNI)(JNIEnv *env, jobject self, jobject d) { return ccnAck(env, NULL); }

JNIEXPORT jobject JNICALL P(ccn_VxWorksCcnDriver_readTableJNI)(JNIEnv *env, jobject self, jobject d)
{
  return ccnRead(env, d, 't', ccnByte(env, d, "getBlockSize"));
}

JNIEXPORT jobject JNICALL P(ccn_VxWorksCcnDriver_readVariableJNI)(JNIEnv *env, jobject self, jobject d) { return ccnRead(env, d, 'v', 4); }

JNIEXPORT jobject JNICALL P(ccn_VxWorksCcnDriver_autoVariableJNI)(JNIEnv *env, jobject self, jobject d) { return ccnAck(env, NULL); }

JNIEXPORT jobject JNICALL P(ccn_VxWorksCcnDriver_readObjectDataJNI)(JNIEnv *env, jobject self, jobject d)
{
  return ccnRead(env, NULL, 0, ccnByte(env, d, "getDataSize"));
}

JNIEXPORT jobject JNICALL P(ccn_VxWorksCcnDriver_writeTableJNI)(JNIEnv *env, jobject self, jobject d, jbyteArray data)
{
  ccnWrite(env, d, 't', data);
  return ccnAck(env, data);
}

JNIEXPORT jobject JNICALL P(ccn_VxWorksCcnDriver_writeVariableJNI)(JNIEnv *env, jobject self, jobject d, jint v)
{
  jbyteArray a = ccnValue(env, v);
  ccnWrite(env, d, 'v', a);
  return ccnAck(env, a);
}

JNIEXPORT jobject JNICALL P(ccn_VxWorksCcnDriver_sendByteArrayJNI)(JNIEnv *env, jobject self, jbyteArray data)
{
  int len = (*env)->GetArrayLength(env, data);
  pthread_mutex_lock(&mu);
  putFrame(env, &ccnRx, data, len, 0);
  pthread_mutex_unlock(&mu);
  return ccnAck(env, data);
}

JNIEXPORT void JNICALL P(ccn_VxWorksCcnDriver_setLowLevelDebugJNI)(JNIEnv *env, jobject self, jboolean on, jint mode) {}

JNIEXPORT jint JNICALL P(ccn_VxWorksCcnDriver_changeExtendedParamsJNI)(JNIEnv *env, jobject self, jboolean arcnet, jboolean ext, jshort speed, jbyte a, jbyte b, jint retries)
{
  return 0;
}

/* wait for an unsolicited message or a close (null) */
JNIEXPORT jobject JNICALL P(ccn_VxWorksCcnDriver_getNextUnsolicitedMessageJNI)(JNIEnv *env, jobject self)
{
  jclass c = (*env)->FindClass(env, "tridium/nre/drivers/CcnUnsolicitedMsg");
  jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(BBBBBBB[BS)V");
  jbyteArray data = NULL;
  int g, n = 0;
  pthread_mutex_lock(&mu);
  g = ccnGen;
  while(ccnRx.n == 0 && ccnGen == g) pthread_cond_wait(&cv, &mu);
  if (ccnGen == g)
  {
    n = ccnRx.len[ccnRx.head];
    data = (*env)->NewByteArray(env, n);
    takeFrame(env, &ccnRx, data, n, NULL);
  }
  pthread_mutex_unlock(&mu);
  if (data == NULL) return NULL;
  return (*env)->NewObject(env, c, m, ccnAddr, ccnBus, ccnAddr, ccnBus, (jbyte)0, (jbyte)0, (jbyte)0, data, (jshort)n);
}

////////////////////////////////////////////////////////////////
// NDIO: outputs written are read back
////////////////////////////////////////////////////////////////

#define MODULES 16
#define POINTS 16
static int ndioValue[MODULES][POINTS], ndioUIType[MODULES][POINTS], ndioConfig[MODULES];

#define NDIO_OK(m, p) ((m) >= 0 && (m) < MODULES && (p) >= 0 && (p) < POINTS)

JNIEXPORT jint JNICALL P(ndio_VxWorksNdioDriver_readValue)(JNIEnv *env, jobject self, jint m, jint p, jint type)
{
  return NDIO_OK(m, p) ? ndioValue[m][p] : 0;
}

JNIEXPORT void JNICALL P(ndio_VxWorksNdioDriver_writeValue)(JNIEnv *env, jobject self, jint m, jint p, jint type, jint v)
{
  if (NDIO_OK(m, p)) ndioValue[m][p] = v;
}

JNIEXPORT jint JNICALL P(ndio_VxWorksNdioDriver_readUIType)(JNIEnv *env, jobject self, jint m, jint p)
{
  return NDIO_OK(m, p) ? ndioUIType[m][p] : 0;
}

JNIEXPORT void JNICALL P(ndio_VxWorksNdioDriver_writeUIType)(JNIEnv *env, jobject self, jint m, jint p, jint t)
{
  if (NDIO_OK(m, p)) ndioUIType[m][p] = t;
}

JNIEXPORT jint JNICALL P(ndio_VxWorksNdioDriver_readConfigCode)(JNIEnv *env, jobject self, jint m)
{
  return NDIO_OK(m, 0) ? ndioConfig[m] : 0;
}

JNIEXPORT void JNICALL P(ndio_VxWorksNdioDriver_writeConfigCode)(JNIEnv *env, jobject self, jint m, jint c)
{
  if (NDIO_OK(m, 0)) ndioConfig[m] = c;
}

JNIEXPORT jint JNICALL P(ndio_VxWorksNdioDriver_readIoType)(JNIEnv *env, jobject self, jint m) { return 0; }

JNIEXPORT jint JNICALL P(ndio_VxWorksNdioDriver_readIoConfigState)(JNIEnv *env, jobject self, jint m) { return 0; }

JNIEXPORT jlong JNICALL P(ndio_VxWorksNdioDriver_readUICount)(JNIEnv *env, jobject self, jint m, jint p) { return 0; }

JNIEXPORT jboolean JNICALL P(ndio_VxWorksNdioDriver_checkFirstRead)(JNIEnv *env, jobject self, jint m) { return JNI_TRUE; }

JNIEXPORT jlong JNICALL P(ndio_VxWorksNdioDriver_checkFirstReadTimestamp)(JNIEnv *env, jobject self, jint m) { return 0; }

JNIEXPORT jint JNICALL P(ndio_VxWorksNdioDriver_getErrorFlags)(JNIEnv *env, jobject self, jint m) { return 0; }

JNIEXPORT jboolean JNICALL P(ndio_VxWorksNdioDriver_isProcessorOk)(JNIEnv *env, jobject self, jint m) { return JNI_TRUE; }

JNIEXPORT void JNICALL P(ndio_VxWorksNdioDriver_keepAlive)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL P(ndio_VxWorksNdioDriver_initialize)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL P(ndio_VxWorksNdioDriver_shutdown)(JNIEnv *env, jobject self) {}

////////////////////////////////////////////////////////////////
// DeviceNet: the Omron DRT1 output is read back as its input
////////////////////////////////////////////////////////////////

static jbyte dnPort;

JNIEXPORT void JNICALL P(devicenet_VxWorksDeviceNetDriver_open)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL P(devicenet_VxWorksDeviceNetDriver_omronDRT1_1OD08write)(JNIEnv *env, jobject self, jbyte v)
{
  dnPort = v;
}

JNIEXPORT jbyte JNICALL P(devicenet_VxWorksDeviceNetDriver_omronDRT1_1ID08read)(JNIEnv *env, jobject self)
{
  return dnPort;
}

////////////////////////////////////////////////////////////////
// Power: mains and battery are OK
////////////////////////////////////////////////////////////////

JNIEXPORT jboolean JNICALL P(power_VxWorksPowerDriver_checkPower)(JNIEnv *env, jobject self) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL P(power_VxWorksPowerDriver_checkBattery)(JNIEnv *env, jobject self) { return JNI_TRUE; }

////////////////////////////////////////////////////////////////
// Watchdog: ids are handed out and reported; none resets this machine
////////////////////////////////////////////////////////////////

#define DOGS 8
static int dogUsed[DOGS];

JNIEXPORT jint JNICALL P(watchdog_VxWorksWatchdogDriver_create)(JNIEnv *env, jobject self, jboolean logOnly)
{
  int i;
  pthread_mutex_lock(&mu);
  for(i = 0; i < DOGS && dogUsed[i]; ++i) ;
  if (i < DOGS) dogUsed[i] = 1;
  pthread_mutex_unlock(&mu);
  return i < DOGS ? i : -1;
}

JNIEXPORT void JNICALL P(watchdog_VxWorksWatchdogDriver_start)(JNIEnv *env, jobject self, jint id, jint seconds)
{
  if (id >= 0 && id < DOGS && dogUsed[id]) report("watchdog %d started, %d s", (int)id, (int)seconds);
}

JNIEXPORT void JNICALL P(watchdog_VxWorksWatchdogDriver_reset)(JNIEnv *env, jobject self, jint id, jint seconds) {}

JNIEXPORT void JNICALL P(watchdog_VxWorksWatchdogDriver_delete)(JNIEnv *env, jobject self, jint id)
{
  if (id >= 0 && id < DOGS && dogUsed[id]) { dogUsed[id] = 0; report("watchdog %d deleted", (int)id); }
}

////////////////////////////////////////////////////////////////
// Dial-up: the modem link is a loopback that always answers
////////////////////////////////////////////////////////////////

static int dialState, dialBaud;
static char dialNumber[128];
static jlong dialAttempt, dialSuccess;

JNIEXPORT jboolean JNICALL P(dialup_VxWorksDialUpDriver_connect)(JNIEnv *env, jobject self, jstring number, jstring password, jstring baudRate)
{
  const char *n = (*env)->GetStringUTFChars(env, number, NULL);
  const char *b = (*env)->GetStringUTFChars(env, baudRate, NULL);
  snprintf(dialNumber, sizeof(dialNumber), "%s", n);
  dialBaud = atoi(b);
  (*env)->ReleaseStringUTFChars(env, number, n);
  (*env)->ReleaseStringUTFChars(env, baudRate, b);
  dialAttempt = dialSuccess = nowMs();
  dialState = 1;
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL P(dialup_VxWorksDialUpDriver_directConnect)(JNIEnv *env, jobject self, jstring number, jstring password, jstring baudRate)
{
  return P(dialup_VxWorksDialUpDriver_connect)(env, self, number, password, baudRate);
}

JNIEXPORT jboolean JNICALL P(dialup_VxWorksDialUpDriver_ispConnect)(JNIEnv *env, jobject self)
{
  dialAttempt = dialSuccess = nowMs();
  dialState = 1;
  return JNI_TRUE;
}

JNIEXPORT void JNICALL P(dialup_VxWorksDialUpDriver_disconnect)(JNIEnv *env, jobject self)
{
  dialState = 0;
  dialNumber[0] = 0;
}

JNIEXPORT jboolean JNICALL P(dialup_VxWorksDialUpDriver_isConnected)(JNIEnv *env, jobject self) { return dialState == 1; }

JNIEXPORT jboolean JNICALL P(dialup_VxWorksDialUpDriver_isConnectedNumber)(JNIEnv *env, jobject self, jstring number)
{
  const char *n = (*env)->GetStringUTFChars(env, number, NULL);
  jboolean r = dialState == 1 && strcmp(n, dialNumber) == 0;
  (*env)->ReleaseStringUTFChars(env, number, n);
  return r;
}

JNIEXPORT jstring JNICALL P(dialup_VxWorksDialUpDriver_getConnectedNumber)(JNIEnv *env, jobject self)
{
  return dialState == 1 ? (*env)->NewStringUTF(env, dialNumber) : NULL;
}

JNIEXPORT jstring JNICALL P(dialup_VxWorksDialUpDriver_getRemoteIpAddress)(JNIEnv *env, jobject self)
{
  return dialState == 1 ? (*env)->NewStringUTF(env, "127.0.0.1") : NULL;
}

JNIEXPORT jstring JNICALL P(dialup_VxWorksDialUpDriver_getLocalIpAddress)(JNIEnv *env, jobject self)
{
  return P(dialup_VxWorksDialUpDriver_getRemoteIpAddress)(env, self);
}

JNIEXPORT jint JNICALL P(dialup_VxWorksDialUpDriver_getCurrentState)(JNIEnv *env, jobject self) { return dialState; }

JNIEXPORT jint JNICALL P(dialup_VxWorksDialUpDriver_getConnectedBaudRate)(JNIEnv *env, jobject self) { return dialState == 1 ? dialBaud : 0; }

JNIEXPORT jlong JNICALL P(dialup_VxWorksDialUpDriver_getLastConnectionAttempt)(JNIEnv *env, jobject self) { return dialAttempt; }

JNIEXPORT jlong JNICALL P(dialup_VxWorksDialUpDriver_getLastSuccessfulConnection)(JNIEnv *env, jobject self) { return dialSuccess; }

JNIEXPORT jint JNICALL P(dialup_VxWorksDialUpDriver_getLastError)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT void JNICALL P(dialup_VxWorksDialUpDriver_setDebug)(JNIEnv *env, jobject self, jboolean on) {}
