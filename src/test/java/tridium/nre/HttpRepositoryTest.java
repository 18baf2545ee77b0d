/*
 * Checks the HTTP repository at two levels. stationJobs starts three StationServer threads on free
 * ports, each over its own directory: one open, one protected with the right credentials, and one
 * given wrong ones. It runs HttpRepositoryMain once over all three and checks both the printed
 * lines and the files left on disk. redirectsAndShortBodies uses Canned sockets, which replay a
 * fixed reply and record each request head. The remaining tests call AuthenticationRequest,
 * HttpInputStream, ChunkedOutputStream and HttpDateFormat directly, with no process or socket.
 */
package tridium.nre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import tridium.nre.net.AuthenticationRequest;
import tridium.nre.net.ChunkedOutputStream;
import tridium.nre.net.HttpDateFormat;
import tridium.nre.net.HttpInputStream;
import tridium.station.StationServer;

/**
 * The HTTP repository against a station: a program under Nre
 * lists, reads, writes, deletes, renames, copies and makes a
 * directory on the station stand-in, with and without Basic
 * authentication; follows a redirect and refuses a body cut
 * short; then the challenge, chunk and date rules below it.
 */
public class HttpRepositoryTest
{
  @Test
  public void stationJobs() throws Exception
  {
    TestHome home = new TestHome();
    // Index i configures station i: station 0 has no login, station 1 gets the right password, and
    // station 2 a wrong one. Stations 1 and 2 both require admin/secret.
    String[] user = { null, "admin", "admin" };
    String[] pass = { null, "secret", "wrong" };
    StationServer[] station = new StationServer[3];
    // The main class name plus three triples gives 1 + 3*3 = 10 arguments.
    String[] args = new String[10];
    args[0] = "tridium.nre.HttpRepositoryMain";
    for (int i=0; i<3; ++i)
    {
      home.write("station" + i + "/a.txt", "hello");
      home.write("station" + i + "/b.txt", "bye");
      home.write("station" + i + "/sub/c.txt", "sea");
      // Port 0 lets the server choose a free port, which is read back with getPort for the URL.
      station[i] = new StationServer(0, home.file("station" + i), user[i] == null ? null : "admin", "secret");
      Thread t = new Thread(station[i]);
      // A daemon thread, so a server still blocked in accept cannot keep the JVM from exiting.
      t.setDaemon(true);
      t.start();
      args[1+3*i] = "http://127.0.0.1:" + station[i].getPort() + "/";
      args[2+3*i] = user[i] == null ? "-" : user[i];
      args[3+3*i] = user[i] == null ? "-" : pass[i];
    }
    TestHome.Run run;
    // The servers are closed even when the child run throws.
    try { run = home.solaris(args); }
    finally { for (int i=0; i<3; ++i) station[i].close(); }

    // without authentication and with the right credentials
    String mime = home.read("nre/lib/mime.properties");
    for (int i=0; i<2; ++i)
    {
      String s = "station" + i + "/";
      String p = "[" + i + "] ";
      // Truncated to whole seconds, because HTTP dates carry no milliseconds; for example, 1234567
      // becomes 1234000.
      long time = home.file(s + "a.txt").lastModified() / 1000 * 1000;
      assertTrue(run.out, run.out.contains(p + "list: 200 a.txt=5 b.txt=3 sub/\n"));
      assertTrue(run.out, run.out.contains(p + "read: 200 hello@" + time + " sea\n"));
      assertTrue(run.out, run.out.contains(p + "write refused: failed tridium.nre.net.HttpException: Invalid status code: 404 (Not Found)\n"));
      // reopen sees new.txt at 5000 bytes, the length of BIG (10 chars repeated 500 times).
      assertTrue(run.out, run.out.contains(p + "reopen: 200 5000\n"));
      assertTrue(run.out, run.out.contains(p + "read deleted: failed tridium.nre.net.HttpException: Invalid status code: 404 (Not Found)\n"));
      // After all jobs, b.txt is gone, new.txt is renamed, and mime.properties and newdir are
      // added.
      assertTrue(run.out, run.out.contains(p + "list again: 200 a.txt=5 mime.properties=" + mime.length() +
        " newdir/ renamed.txt=5000 sub/\n"));
      String[] jobs = { "write chunked", "write length", "write over", "delete", "rename", "copy", "mkdir" };
      for (int j=0; j<jobs.length; ++j) assertTrue(run.out, run.out.contains(p + jobs[j] + ": ok\n"));
      assertEquals(HttpRepositoryMain.BIG, home.read(s + "renamed.txt"));
      assertEquals(mime, home.read(s + "mime.properties"));
      assertEquals("hello", home.read(s + "sub/a-copy.txt"));
      assertEquals("SEA", home.read(s + "sub/c.txt"));
      assertTrue(home.file(s + "newdir").isDirectory());
      assertFalse(home.file(s + "b.txt").exists());
      assertFalse(home.file(s + "new.txt").exists());
    }

    // wrong credentials: nothing is seen and nothing changes
    assertTrue(run.out, run.out.contains("[2] list: 401\n"));
    // With the wrong password, read prints a time of -1 and a null stream for /sub/c.txt, along
    // with the 401.
    assertTrue(run.out, run.out.contains("[2] read: 401 @-1 null\n"));
    assertTrue(run.out, run.out.contains("[2] write chunked: failed tridium.nre.net.HttpException: Invalid status code: 401 (Unauthorized)\n"));
    assertTrue(run.out, run.out.contains("[2] mkdir: failed tridium.nre.net.HttpException: Invalid status code: 401 (Unauthorized)\n"));
    // The station 2 tree must still hold exactly its starting files.
    String[] left = home.file("station2").list();
    Arrays.sort(left);
    assertEquals("[a.txt, b.txt, sub]", Arrays.asList(left).toString());
    assertEquals("[c.txt]", Arrays.asList(home.file("station2/sub").list()).toString());
  }

  @Test
  public void redirectsAndShortBodies() throws Exception
  {
    // credentials and the Host header stay with the host they are for
    Canned to = new Canned("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n", "");
    Canned from = new Canned("HTTP/1.1 302 Found\r\nLocation: http://localhost:" + to.port + "/x\r\nContent-Length: 0\r\n", "");
    // Content-Length promises 10 bytes, but only the 3 bytes of abc come before the close.
    Canned cut = new Canned("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 10\r\n", "abc");
    TestHome.Run run = new TestHome().solaris("tridium.nre.HttpRepositoryMain", "redirect", from.url(), cut.url());
    assertTrue(run.out, run.out.contains("redirect: 200 http://localhost:" + to.port + "/x\n"));
    // The check is > 0 rather than >= 0, because the head starts with the request line, not a
    // header.
    assertTrue(from.asked.toString(), from.asked.indexOf("Authorization: Basic ") > 0);
    assertTrue(to.asked.toString(), to.asked.indexOf("\r\nHost: localhost:" + to.port + "\r\n") > 0);
    assertTrue(to.asked.toString(), to.asked.indexOf("Authorization") < 0);
    assertTrue(run.out, run.out.contains("short: failed java.io.IOException: Connection closed after 3 of 10 bytes\n"));
    assertTrue(run.out, run.out.contains("short stream: failed java.io.IOException: Connection closed after 3 of 10 bytes\n"));
  }

  /** Gives every connection the same answer, keeping the requests. */
  static class Canned extends Thread
  {
    /**
     * Field initializers run before this body, so server and port are set before the thread starts
     * serving.
     */
    Canned(String head, String body) throws IOException
    {
      reply = head + "Connection: close\r\n\r\n" + body;
      setDaemon(true);
      start();
    }

    String url() { return "http://127.0.0.1:" + port + "/"; }

    public void run()
    {
      try
      {
        while (true)
        {
          Socket s = server.accept();
          InputStream in = s.getInputStream();
          StringBuffer head = new StringBuffer();
          // Reads byte by byte until the blank line that ends the head, or end of stream; any
          // request body is left unread.
          for (int c = 0; c >= 0 && head.indexOf("\r\n\r\n") < 0; )
            if ((c = in.read()) >= 0) head.append((char)c);
          asked.append(head);
          s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
          s.close();
        }
      }
      catch (IOException e) {}
    }

    /**
     * Bound to loopback only, with a backlog of 5; port 0 picks a free port.
     */
    final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    final int port = server.getLocalPort();
    final String reply;
    /**
     * Holds the request heads of every connection, appended in arrival order.
     */
    final StringBuffer asked = new StringBuffer();
  }

  @Test
  public void authenticationChallenges() throws Exception
  {
    // The realm keeps its quotes, and a Basic challenge here has no further params.
    AuthenticationRequest basic = new AuthenticationRequest("Basic realm=\"station\"");
    assertEquals("\"station\"", basic.getRealm());
    assertFalse(basic.getParams().hasMoreElements());
    assertNull(basic.getParamValue("nonce"));
    // Values keep their quotes, and an = inside quotes stays part of the value.
    AuthenticationRequest digest = new AuthenticationRequest("Digest realm=\"station\", nonce=\"ab=\", opaque=\"5c\"");
    assertEquals("Digest", digest.getScheme());
    assertEquals("\"ab=\"", digest.getParamValue("nonce"));
    assertEquals("\"5c\"", digest.getParamValue("opaque"));
  }

  @Test
  public void chunkedBodies() throws Exception
  {
    // a response in chunks, with an extension and trailers: the
    // body ends after the trailers, the socket is left at the next response
    ByteArrayInputStream socket = new ByteArrayInputStream(
      "4\r\nWiki\r\n5;name=x\r\npedia\r\n0\r\nExpires: never\r\n\r\nHTTP/1.1 200".getBytes("ISO-8859-1"));
    InputStream in = new HttpInputStream(socket, true);
    // The 4 and 5 byte chunks join into one body; the ;name=x extension and the trailer never
    // reach the caller.
    assertEquals("Wikipedia", new String(in.readAllBytes(), "ISO-8859-1"));
    assertEquals(-1, in.read());
    // What remains on the socket starts exactly at the next response.
    assertEquals("HTTP/1.1 200", new String(socket.readAllBytes(), "ISO-8859-1"));

    // a request body: chunks of the buffer size, one last chunk however often closed
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // With a buffer size of 4, each full buffer goes out as one chunk, so 9 bytes become 4 + 4,
    // and flush sends the leftover 1.
    OutputStream out = new ChunkedOutputStream(sent, 4);
    out.write("Wikipedia".getBytes("ISO-8859-1"));
    out.flush();
    out.write('!');
    // close sends the buffered '!' as a chunk of 1 and then the 0 terminator; the second close
    // adds nothing.
    out.close();
    out.close();
    assertEquals("4\r\nWiki\r\n4\r\npedi\r\n1\r\na\r\n1\r\n!\r\n0\r\n\r\n", sent.toString("ISO-8859-1"));
  }

  @Test
  public void lastModifiedDates()
  {
    // Three date forms give the same instant, in milliseconds since the epoch.
    assertEquals(784111777000L, HttpDateFormat.parse("Sun, 06 Nov 1994 08:49:37 GMT"));
    assertEquals(784111777000L, HttpDateFormat.parse("Sunday, 06-Nov-94 08:49:37 GMT"));
    assertEquals(784111777000L, HttpDateFormat.parse("Sun Nov  6 08:49:37 1994"));
    try
    {
      // A date in none of those forms must throw IllegalArgumentException.
      HttpDateFormat.parse("06/11/1994");
      fail();
    }
    catch (IllegalArgumentException e) {}
  }
}
