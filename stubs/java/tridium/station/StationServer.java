// Stand-in for the web server of a Niagara station (another program,
// not available here).  It serves one folder the way the NRE's
// tridium.nre.util.HttpRepository and tridium.nre.net.HttpConnection
// talk to a station, worked out from those classes alone.
package tridium.station;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * StationServer serves a folder over HTTP/1.1 on 127.0.0.1:
 * <pre>
 *   HEAD, GET /path    a file, or for a folder an empty body with
 *                      Content-Type application/x-tridium-dir and
 *                      Niagara-Directory-List "a&amp;b&amp;c"; with
 *                      Content-Length, Last-Modified, and
 *                      Niagara-Read-Only / Niagara-Invisible when so
 *   POST /path         "100 Continue", then the body (Content-Length
 *                      or chunked) becomes the file: 201
 *   DELETE /path       removes the file or folder: 200
 *   GET /$$Niagara_localRename, /$$Niagara_localCopy
 *                      Niagara_fromPath to Niagara_toPath: 200
 *   GET /$$Niagara_localDir
 *                      makes the folder Niagara_dirPath: 200
 * </pre>
 * 404 when a path is missing, 403 when a job cannot be done.
 * Given a user and password, a request without the matching
 * "Authorization: Basic" gets 401 with WWW-Authenticate, and
 * the connection closes.  Connections are kept alive unless the
 * request says close.
 *
 * <p>Usage: java tridium.station.StationServer port folder [user password]
 */
public class StationServer
  implements Runnable
{

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  public static void main(String[] args) throws IOException
  {
    if (args.length != 2 && args.length != 4)
    {
      System.out.println("usage: java tridium.station.StationServer <port> <folder> [<user> <password>]");
      System.exit(1);
    }
    String user = args.length == 4 ? args[2] : null;
    String password = args.length == 4 ? args[3] : null;
    StationServer s = new StationServer(Integer.parseInt(args[0]), new File(args[1]), user, password);
    System.out.println("Serving " + s.root + " at http://127.0.0.1:" + s.getPort() + "/");
    s.run();
  }

  /**
   * Listen on 127.0.0.1:port (0 picks a free port) to serve
   * the folder; user null for no authentication.
   */
  public StationServer(int port, File folder, String user, String password)
    throws IOException
  {
    root = folder.getCanonicalFile();
    if (!root.isDirectory()) throw new IOException("Not a folder: " + folder);
    if (user != null)
      auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("ISO-8859-1"));
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
  }

  public int getPort() { return server.getLocalPort(); }

  public void close() throws IOException { server.close(); }

  /**
   * Accept connections until closed, each served by a thread.
   */
  public void run()
  {
    try
    {
      while (true)
      {
        final Socket s = server.accept();
        Thread t = new Thread("StationServer:" + s.getPort())
        {
          public void run() { serve(s); }
        };
        t.setDaemon(true);
        t.start();
      }
    }
    catch (IOException e)
    {
      // closed
    }
  }

////////////////////////////////////////////////////////////////
// Requests
////////////////////////////////////////////////////////////////

  /**
   * Serve the requests of one connection until it closes,
   * idles for 30 seconds or a response ends it.
   */
  void serve(Socket s)
  {
    try
    {
      s.setSoTimeout(30000);
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      while (handle(in, out)) out.flush();
      out.flush();
    }
    catch (Exception e)
    {
      // the client went away, idled or sent garbage
    }
    finally
    {
      try { s.close(); } catch (IOException e) {}
    }
  }

  /**
   * Serve one request; return false when the connection ends.
   */
  boolean handle(InputStream in, OutputStream out) throws IOException
  {
    StringTokenizer line = new StringTokenizer(readLine(in), " ");
    if (line.countTokens() != 3)
    {
      reply(out, 400, "", 0, true);
      return false;
    }
    String method = line.nextToken();
    String path = line.nextToken();
    if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
    path = text(path, true);

    Hashtable h = new Hashtable();
    for (String l = readLine(in); l.length() > 0; l = readLine(in))
    {
      int colon = l.indexOf(':');
      if (colon > 0) h.put(l.substring(0, colon).trim().toLowerCase(), l.substring(colon+1).trim());
    }
    boolean close = "close".equalsIgnoreCase((String)h.get("connection"));
    boolean post = method.equals("POST");
    if (!post) body(in, h, null);  // a POST body comes after "100 Continue"

    if (auth != null && !auth.equals(h.get("authorization")))
    {
      reply(out, 401, "WWW-Authenticate: Basic realm=\"station\"\r\n", 0, true);
      return false;
    }

    int code;
    if (post)
      code = post(in, out, file(path), h);
    else if (method.equals("DELETE"))
      code = delete(file(path));
    else if (method.equals("GET") && path.equals("/$$Niagara_localRename"))
      code = move(h, false);
    else if (method.equals("GET") && path.equals("/$$Niagara_localCopy"))
      code = move(h, true);
    else if (method.equals("GET") && path.equals("/$$Niagara_localDir"))
      code = makeDir(file(text((String)h.get("niagara_dirpath"), false)));
    else if (method.equals("GET") || method.equals("HEAD"))
      return get(out, file(path), method.equals("GET"), close);
    else
      code = 501;
    reply(out, code, "", 0, close);
    return !close;
  }

  /**
   * HEAD or GET of a file or folder.
   */
  boolean get(OutputStream out, File f, boolean body, boolean close)
    throws IOException
  {
    if (f == null || !f.exists())
    {
      reply(out, 404, "", 0, close);
      return !close;
    }

    StringBuffer h = new StringBuffer();
    SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    date.setTimeZone(TimeZone.getTimeZone("GMT"));
    h.append("Last-Modified: ").append(date.format(new Date(f.lastModified()))).append("\r\n");
    if (!f.canWrite()) h.append("Niagara-Read-Only: 1\r\n");
    if (f.isHidden()) h.append("Niagara-Invisible: true\r\n");

    if (f.isDirectory())
    {
      String[] kids = f.list();
      Arrays.sort(kids);
      h.append("Content-Type: application/x-tridium-dir\r\n");
      h.append("Niagara-Directory-List: ");
      for (int i=0; i<kids.length; ++i) h.append(i == 0 ? "" : "&").append(kids[i]);
      reply(out, 200, h.append("\r\n").toString(), 0, close);
      return !close;
    }

    String type = URLConnection.guessContentTypeFromName(f.getName());
    h.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n");
    reply(out, 200, h.toString(), f.length(), close);
    if (body)
    {
      InputStream fin = new FileInputStream(f);
      try { copy(fin, out, f.length()); }
      finally { fin.close(); }
    }
    return !close;
  }

  /**
   * POST: after "100 Continue" the body becomes the file.
   */
  int post(InputStream in, OutputStream out, File f, Hashtable h)
    throws IOException
  {
    if (f == null || !f.getParentFile().isDirectory()) return 404;
    if (f.isDirectory()) return 403;
    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
    out.flush();
    OutputStream fout = new FileOutputStream(f);
    try { body(in, h, fout); }
    finally { fout.close(); }
    return 201;
  }

  int delete(File f)
  {
    if (f == null || !f.exists()) return 404;
    if (f.equals(root)) return 403;
    return remove(f) ? 200 : 403;
  }

  /**
   * Rename or copy Niagara_fromPath to Niagara_toPath.
   */
  int move(Hashtable h, boolean copy) throws IOException
  {
    File from = file(text((String)h.get("niagara_frompath"), false));
    File to = file(text((String)h.get("niagara_topath"), false));
    if (from == null || !from.exists()) return 404;
    if (to == null || to.exists() || from.equals(root) ||
        to.getPath().startsWith(from.getPath() + File.separator))
      return 403;
    if (copy) return copyTree(from, to) ? 200 : 403;
    return from.renameTo(to) ? 200 : 403;
  }

  int makeDir(File d)
  {
    if (d == null) return 403;
    return d.isDirectory() || d.mkdir() ? 200 : 403;
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  /**
   * The file of a request path, or null if none or outside the folder.
   */
  File file(String path) throws IOException
  {
    if (path == null) return null;
    File f = new File(root, path).getCanonicalFile();
    if (f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator)) return f;
    return null;
  }

  static boolean remove(File f)
  {
    if (Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS))
    {
      String[] kids = f.list();
      for (int i=0; i<kids.length; ++i) remove(new File(f, kids[i]));
    }
    return f.delete();
  }

  static boolean copyTree(File from, File to)
  {
    try
    {
      if (!from.isDirectory())
      {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        return true;
      }
      if (!to.mkdir()) return false;
      String[] kids = from.list();
      for (int i=0; i<kids.length; ++i)
        if (!copyTree(new File(from, kids[i]), new File(to, kids[i]))) return false;
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

////////////////////////////////////////////////////////////////
// HTTP
////////////////////////////////////////////////////////////////

  /**
   * Write a status line and headers ending in CRLF each,
   * for a body of length bytes.
   */
  static void reply(OutputStream out, int code, String headers, long length, boolean close)
    throws IOException
  {
    String reason;
    switch (code)
    {
      case 200: reason = "OK"; break;
      case 201: reason = "Created"; break;
      case 401: reason = "Unauthorized"; break;
      case 403: reason = "Forbidden"; break;
      case 404: reason = "Not Found"; break;
      default:  reason = "Error"; break;
    }
    String s = "HTTP/1.1 " + code + " " + reason + "\r\n" + headers +
      "Content-Length: " + length + "\r\n" + (close ? "Connection: close\r\n" : "") + "\r\n";
    out.write(s.getBytes("UTF-8"));
  }

  /**
   * Read a request body (Content-Length or chunked with
   * trailers) into to, or drop it when to is null.
   */
  static void body(InputStream in, Hashtable h, OutputStream to) throws IOException
  {
    String length = (String)h.get("content-length");
    if ("chunked".equalsIgnoreCase((String)h.get("transfer-encoding")))
    {
      while (true)
      {
        String size = readLine(in);
        if (size.indexOf(';') >= 0) size = size.substring(0, size.indexOf(';'));
        int n = Integer.parseInt(size.trim(), 16);
        if (n == 0) break;
        copy(in, to, n);
        readLine(in);
      }
      while (readLine(in).length() > 0);
    }
    else if (length != null)
    {
      copy(in, to, Long.parseLong(length));
    }
  }

  static void copy(InputStream in, OutputStream to, long n) throws IOException
  {
    byte[] buf = new byte[4096];
    while (n > 0)
    {
      int r = in.read(buf, 0, (int)Math.min(buf.length, n));
      if (r < 0) throw new EOFException();
      if (to != null) to.write(buf, 0, r);
      n -= r;
    }
  }

  /**
   * A line of bytes as chars, without its CRLF.
   */
  static String readLine(InputStream in) throws IOException
  {
    StringBuffer s = new StringBuffer();
    int b;
    while ((b = in.read()) != '\n')
    {
      if (b < 0) throw new EOFException();
      if (b != '\r') s.append((char)b);
    }
    return s.toString();
  }

  /**
   * A path as sent (bytes as chars), %XX decoded when it is
   * from the request line, read as UTF-8.
   */
  static String text(String s, boolean url) throws IOException
  {
    if (s == null) return null;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int i=0; i<s.length(); ++i)
    {
      char c = s.charAt(i);
      if (url && c == '%' && i+2 < s.length())
      {
        b.write(Integer.parseInt(s.substring(i+1, i+3), 16));
        i += 2;
      }
      else b.write(c);
    }
    return new String(b.toByteArray(), "UTF-8");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final File root;
  private String auth;  // the expected Authorization header, or null
  private ServerSocket server;
}
