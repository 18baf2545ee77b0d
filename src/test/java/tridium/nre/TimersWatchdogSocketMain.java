package tridium.nre;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import tridium.nre.drivers.SocketDriver;
import tridium.nre.drivers.TimerListener;
import tridium.nre.drivers.TimersDriver;
import tridium.nre.drivers.WatchdogDriver;
import tridium.nre.net.TSocketFactory;

/**
 * Main class for TimersWatchdogSocketTest: drives the timers,
 * watchdog and socket drivers of the platform and prints what
 * happens; ends with a watchdog that restarts the platform.
 */
public class TimersWatchdogSocketMain
  implements TimerListener
{
  /**
   * The test expects each firing to print its id and a null object.
   */
  public long timerExpired(int id, Object o)
  {
    System.out.println("timer " + id + " fired " + o);
    return 0;
  }

  public static void main(String[] args) throws Exception
  {
    // timers: two fire, one is cancelled
    TimersDriver timers = Nre.timers();
    TimerListener l = new TimersWatchdogSocketMain();
    int a = timers.addSoftTimer(l, 1);
    int b = timers.addSoftTimer(l, 2);
    int c = timers.addSoftTimer(l, 1);
    // c is cancelled before it can fire, so it must never print; cancelling -1, an id never handed
    // out, must not throw, or main would stop here.
    timers.cancelTimer(c);
    timers.cancelTimer(-1);
    System.out.println("timers a=" + a + " b=" + b + " c=" + c);

    // log-only watchdogs: w1 is never reset, w2 is reset in time
    WatchdogDriver wd = Nre.platform().watchdog();
    // create(true) makes a log-only watchdog; w1 is started and never reset, so it has to log
    // exactly one expiry warning.
    int w1 = wd.create(true);
    int w2 = wd.create(true);
    wd.start(w1, 1);
    System.out.println("watchdogs w1=" + w1 + " w2=" + w2);

    // sockets: a server made through a registered factory on 127.0.0.1
    SocketDriver sd = Nre.socket();
    sd.registerFactory("local", new LocalFactory());
    // Port 0 lets the system choose a free port; LocalFactory binds the server to 127.0.0.1.
    final ServerSocket server = sd.createServer("local", 0);
    int port = server.getLocalPort();
    Thread acceptor = new Thread()
    {
      public void run()
      {
        try
        {
          // It accepts exactly two connections, one for each create below, and writes 'x' (120) to
          // each before closing it.
          for(int i=0; i<2; ++i)
          {
            Socket s = server.accept();
            s.getOutputStream().write('x');
            s.close();
          }
        }
        catch(IOException e) { e.printStackTrace(); }
      }
    };
    // As a daemon, the acceptor cannot keep the JVM alive.
    acceptor.setDaemon(true);
    acceptor.start();
    System.out.println("connect read " + read(sd.create("127.0.0.1", port, 5000L)));
    System.out.println("create read " + read(sd.create("tcp", "127.0.0.1", port)));
    PrintWriter out = new PrintWriter(System.out, true);
    sd.dumpThreadTable(out);
    server.close();
    // Binding and then closing a socket yields a port with nothing listening, so the connect below
    // must fail with ConnectException.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int closedPort = closed.getLocalPort();
    closed.close();
    try { sd.create("127.0.0.1", closedPort, 2000L); System.out.println("closed port connected"); }
    catch(IOException e) { System.out.println("closed port: " + e); }
    // Once "local" is unregistered, createServer must throw UnsupportedProtocolException.
    sd.unregisterSocketFactory("local");
    try { sd.createServer("local", 0); System.out.println("local still there"); }
    catch(IOException e) { System.out.println("unregistered: " + e); }

    wd.start(w2, 2);
    // Resets come every 500 ms over 3.5 s, each well inside the 2 s limit, so w2 never expires.
    for(int i=0; i<7; ++i)
    {
      Thread.sleep(500);
      wd.reset(w2, 2);
    }
    wd.delete(w2);
    timers.cancelTimer(a);

    // a watchdog that is not log only restarts the platform
    wd.start(wd.create(false), 1);
    Thread.sleep(5000);
    System.out.println("not restarted");
  }

  /**
   * Reads one byte, closes the socket and returns the byte, or -1 at end of stream.
   */
  static int read(Socket s) throws IOException
  {
    InputStream in = s.getInputStream();
    int x = in.read();
    s.close();
    return x;
  }

  static class LocalFactory implements TSocketFactory
  {
    public ServerSocket createServerSocket(int port) throws IOException
    {
      // The one-argument form uses a backlog of 5.
      return createServerSocket(port, 5);
    }
    public ServerSocket createServerSocket(int port, int backlog) throws IOException
    {
      return new ServerSocket(port, backlog, InetAddress.getByName("127.0.0.1"));
    }
    public Socket createSocket(String host, int port) throws IOException
    {
      return new Socket(host, port);
    }
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
      return new Socket(host, port);
    }
  }
}
