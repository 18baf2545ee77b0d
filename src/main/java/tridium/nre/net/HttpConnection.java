package tridium.nre.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tridium.nre.Nre;

/**
 * This class implements the client side of an HTTP 1.1 connection.
 */
public class HttpConnection
{
 /**
  * The various methods of HTTP requests.
  */
  public static final String GET = "GET";
  public static final String PUT = "PUT";
  public static final String HEAD = "HEAD";

 /**
  * Constants for standard authentication scheme types.
  */
  public static final int AUTH_TYPE_NONE = -1;
  public static final int AUTH_TYPE_BASIC = 0; // user/pass

 /**
  * Constants used by the class (HTTP1.1).
  */
  public static final String HTTP_VERSION = "HTTP/1.1";
  public static final String CRLF = "\r\n"; // carriage-return + line-feed

 /**
  * The default connection timeout to use when none is specified by the
  * connectionTimeout property.
  */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 15000L;  // in milliseconds

 /**
  * This static is used as a global map by all instances of this class to
  * store the last authentication request received from every host. The first
  * connection requires two trips to the host, but successive connections
  * with authentication can save a trip.
  */
  private static Hashtable authRequests; // map <String(host:port), AuthenticationRequest>

 /**
  * Instance variables.
  */
  
  private URL startUrl;
  private String requestMethod = GET;

  private String scheme;
  private String userName;
  private String password;

  private String hostHeader;

  private StatusLine statusLine;
  private boolean allowMultipleRequests = true;
  private boolean firstAttempt = true;
  private boolean requestComplete = true;


  // request and response state flags
  private boolean transferChunked          = false;
  private boolean followRedirects   = false;
  private boolean redirected               = false;

  private Socket socket;
  private BufferedOutputStream out;
  private PrintWriter pw;
  private InputStream in;

  private int timeout  = 0;
  private long connTimeout = -1;  // connection timeout

 /**
  * Request headers are kept in the order they were set; response headers
  * are keyed by their lower-case name.
  */
  private Vector requestHeaderFields;
  private Hashtable responseHeaderFields;  // map <String(lc header name), String(value)>

 /**
  * A header name and its value, stored as given.
  */
  public class NameValue
  {
    public String name;
    public String value;
  
    public NameValue(String name, String value)
    {
      this.name = name;
      this.value = value;
    }
    
    public NameValue(String name, int value)
    {
      this.name = name;
      this.value = Integer.toString(value);
    }
    
    public NameValue(String name, boolean value)
    {
      this.name = name;
      this.value = ""+value;
    }
  }

 /**
  * This class encapsulates the status-line received from the server. It is
  * read and parsed from the stream when constructed.
  */
  public class StatusLine
  {
    private InputStream in;
    private String version;  // "HTTP/1.1"
    private int statusCode;
    private String message;

    protected void readVersion() throws IOException
    {
      StringBuffer temp = new StringBuffer(8);  // enough for "HTTP/1.1"

      int b = in.read();
      while (b != -1 && b != ' ')
      {
        temp.append((char)b);
        b = in.read();
      }
      
      version = temp.toString();
    }
    
    public String getVersion()  { return version; }
    
    protected void readStatusCode() throws IOException
    {
      StringBuffer temp = new StringBuffer(3);  // enough for "200"

      int b = in.read();
      while (b != -1 && b != ' ')
      {
        temp.append((char)b);
        b = in.read();
      }
      
      // An empty or non-numeric code, for example when the stream ends early, throws
      // NumberFormatException out of the constructor.
      statusCode = Integer.parseInt(temp.toString());
    }
    
    public int getStatusCode()  { return statusCode; }
    
    protected void readMessage() throws IOException
    {
      StringBuffer temp = new StringBuffer(25);

      int b = in.read();
      while (b != -1 && b != '\r')
      {
        temp.append((char)b);
        b = in.read();
      }

      in.read();  // eat the '\n' - '\r' should have been last character

      message = temp.toString();
    }
    
    public String getMessage()  { return message; }
    
    public String toString()
    {
      StringBuffer temp = new StringBuffer();
      temp.append(version).append(" ").append(statusCode).append(" ").append(message);
      return temp.toString();
    }

   /**
    * Constructor
    */
    public StatusLine(InputStream in) throws IOException
    {
      this.in = in;
    
      readVersion();
      readStatusCode();
      readMessage();
    }
  }

/***************************************************************************
 *
 * Constructor
 *
 ***************************************************************************/

   /**
   * Constructor.
   */
   public HttpConnection(URL url)
   {
      startUrl = url;
      requestHeaderFields = new Vector(5);
      responseHeaderFields = new Hashtable(5);

      // set the BasicClientAuthenticator when objects are created
      this.setAuthenticator("basic",new BasicClientAuthenticator());
      // This table is shared by all instances and is created by the first one.
      if (authRequests == null) authRequests = new Hashtable(5);
      
      connTimeout = getConnectionTimeout();
      timeout = 0; 
   }

/***************************************************************************
 *
 * Timeout methods
 *
 ***************************************************************************/

 /**
  * This method returns the current connection timeout. If the property
  * 'connectionTimeout' is specified, then that value is used. It must be an
  * integer in units of seconds. If it is not an integer, then it is ignored
  * and DEFAULT_CONNECTION_TIMEOUT is used.
  */
  public long getConnectionTimeout()
  {
    // -1 means not yet set. The property is then read once, here or in the constructor. Setting -1
    // again forces a re-read on the next call.
    if (connTimeout == -1)
    {
      String userTimeout = System.getProperty("connectionTimeout",null);
      if (userTimeout == null)
        connTimeout = DEFAULT_CONNECTION_TIMEOUT;
      else
      {
        try
        {
          // The property is in seconds. For example, " 30 " gives 30000 ms.
          connTimeout = Integer.parseInt(userTimeout.trim()) * 1000;
        }
        catch (NumberFormatException e)
        {
          e.printStackTrace();
          connTimeout = DEFAULT_CONNECTION_TIMEOUT;
        }
      }
    }
    
    return connTimeout;
  }

 /**
  * This method sets the connection timeout used when the socket is next
  * opened.
  */
  public void setConnectionTimeout(long ctimeout)
  {
    connTimeout = ctimeout;
  }

 /**
  * This method sets the current timeout.
  */
  public void setTimeout(int value) throws SocketException
  {
    timeout = value;
    
    // With no socket yet, the value is applied when open creates one.
    if (socket != null)
      socket.setSoTimeout(value);
  }


/***************************************************************************
 *
 * Getter and setter functions
 *
 ***************************************************************************/

  public URL getUrl() { return startUrl; }

  public String getRequestMethod() { return requestMethod; }

  public void setRequestMethod(String rm) { requestMethod = rm; }

  // ------------------------------
  // Request Headers
  // ------------------------------

  public void setRequestHeader(String name, String value)
  {
    // The first header set after a completed request clears all headers of that request. Every
    // header for the next request must therefore be set again.
    checkHeaderReset();
    requestHeaderFields.addElement(new NameValue(name, value));
  }

  public void setRequestHeader(String name, int i)
  {
    checkHeaderReset();
    requestHeaderFields.addElement(new NameValue(name, i));
  }

  public void setRequestHeader(String name, boolean b)
  {
    checkHeaderReset();
    requestHeaderFields.addElement(new NameValue(name, b));
  }

 /**
  * If the header have been sent out, then we need to be able to clear them
  * for the next request.
  */
  private final void checkHeaderReset()
  {
    // This starts true, so the first header ever set clears an empty list.
    if (requestComplete)
    {
      requestHeaderFields.removeAllElements();
      requestComplete = false;
    }
  }

  /**
   * Case insensitive search for name to remove.
   */

  public void removeRequestHeader(String name)
  {
    // Only the first match is removed, so a header set twice still has one copy left.
    for (int i = 0; i < requestHeaderFields.size(); i++)
    {
      NameValue nv = (NameValue)requestHeaderFields.elementAt(i);
      if (nv.name.equalsIgnoreCase(name))
      {
        requestHeaderFields.removeElementAt(i);
        break;
      }
    }
  }

  // ------------------------------
  // Authentication
  // ------------------------------

 /**
  * Authenticators are registered by the type of authentication they will do.
  * If a caller fails to provide an authenticator for the method used by the
  * server, then the operation will fail.
  */
  private Hashtable authenticators;  // map <authType, ClientAuthenticator>

  public void setAuthenticator(String scheme, ClientAuthenticator auth)
  {
    if (authenticators==null) authenticators = new Hashtable(5);

    // Keys are lower-cased, so "Basic" and "basic" name the same authenticator. A null
    // authenticator removes the entry for that scheme.
    if (auth==null)
      authenticators.remove(scheme.toLowerCase());
    else
      authenticators.put(scheme.toLowerCase(), auth);
  }

 /**
  * Lookup an authenticator based on a scheme. This method looks for a
  * ClientAuthenticator registered for the request's authentication scheme,
  * or for Basic when there is no request.
  */
  protected ClientAuthenticator getAuthenticator(AuthenticationRequest req)
  {
    if (authenticators==null) return null;

    // get the type of authentication
    String t;
    if (req != null)
      t = req.getScheme();
    else
      t = "Basic";  // plain-text password
    
    return (ClientAuthenticator)authenticators.get(t.toLowerCase());
  }

  // ------------------------------
  // Redirects
  // ------------------------------

  public void setFollowRedirects(boolean f) { followRedirects = f; }

  public boolean isRedirected() { return redirected; }

  // ------------------------------
  // Connections
  // ------------------------------

/**
 * This method translates a string protocol value, i.e. "http" or "https" to
 * the string used as a protocol prefix for the sockets, i.e. "tcp" or "ssl".
*/

  public static String getSocketProtocol(String url_protocol)
  {
    if (url_protocol.equalsIgnoreCase("http"))
      return "tcp";
    if (url_protocol.equalsIgnoreCase("https"))
      return "ssl";
    
    // Any protocol other than "https" is opened as plain "tcp".
    return "tcp";
  }

  /**
   * Open a connection.
   */
  public int open() throws IOException
  {
    return open(null, null);
  }

  public int open(String user, String passwd) throws IOException
  {
    return open("basic", user, passwd, true);
  }

  /**
   * Open a connection.
   */
  public int open(String scheme, String user, String passwd) throws IOException
  {
    return open(scheme, user, passwd, true);
  }

  /**
   * Open a connection.
   */
  private final synchronized int open(String scheme, String user, String passwd, boolean allow) throws IOException
  {
    this.scheme = scheme;
    this.userName = user;
    this.password = passwd;

    String host = startUrl.getHost();
    String protocol = startUrl.getProtocol();
    int port = startUrl.getPort();
    boolean useDefaultPort = (port == -1);
    // A URL with no port gets 80 for "http" and 443 for every other protocol.
    if (useDefaultPort)
      port = (protocol.equalsIgnoreCase("http") ? 80: 443);
    
    StringBuffer temp = new StringBuffer(host.length()+5);
    temp.append(host);
    // The port appears in the Host header only when the URL gives one, even ":80". For example,
    // port 8080 gives "host:8080".
    if (!useDefaultPort) temp.append(':').append(port);
    hostHeader = temp.toString();

    // A zero or negative timeout uses the create call with no connection timeout.
    if (connTimeout > 0)
      socket = Nre.socket().create(getSocketProtocol(protocol),
                       host, port, connTimeout);
    else
      socket = Nre.socket().create(getSocketProtocol(protocol),
                       host, port);

    in = new BufferedInputStream(socket.getInputStream());
    out = new BufferedOutputStream(socket.getOutputStream());
    this.pw = new PrintWriter(out);
    allowMultipleRequests = true;  // a new socket takes requests until a response closes it

    // A timeout of 0 leaves the socket's read timeout unchanged.
    if (timeout > 0)
     socket.setSoTimeout(timeout);

    return newRequest(startUrl.getFile(), scheme, user, passwd, allow);
  }

  /**
   * Start a new request.
   */
  public int newRequest(String file) throws IOException
  {
    return newRequest(file, userName, password);
  }

  /**
   * Start a new request.
   */
  public int newRequest(String file, String user, String passwd) throws IOException
  {
    return newRequest(file, scheme, user, passwd, true);
  }
  
  /**
   * After directly sending the bytes of a POST body, postComplete() should be
   * called to flush them and read the response.
   */
  public int postComplete() throws IOException
  {
    // The match is exact and case-sensitive, so "post" is refused.
    if (!requestMethod.equals("POST"))
     throw new IllegalStateException("Request was not a post.");
  
    out.flush();
  
     // The headers of the response to the previous write are dropped before this response is read.
     responseHeaderFields.clear();

     return readResponse(in);
  }

 /**
   * Start a new request.
   */
  private final synchronized int newRequest(String file, String scheme, String user,
                                        String passwd, boolean allow) throws IOException
  {
    if (this.pw == null)
      throw new SocketException("Connection has been closed.");
    if (!allowMultipleRequests)
      throw new IOException("This connection doesn't allow multiple requests.");
  
      // store int return values
    int rc;
  
      // save user and passwd values and keep them around for
      // the return trip used for authentication
    userName = user;
    password = passwd;
  
    if (firstAttempt)
      setRequestHeader("Host", hostHeader);

      // if a valid authentication request has already been
      // received from this host, then add authorization
      // header. if no authentication scheme is supported,
      // then nothing will be added, except any old value
      // for the authorization header that gets removed.
  
      // pre-emptive authentication
    setFromLastAuthorization(startUrl, user, passwd);
  
      // The Host and Authorization headers must be in place before this, because writeRequest
      // sends the whole header list at once.
      writeRequest(this.pw, file);

    // read response
rc = readResponse(in);

    // Only 302 is followed, and only once followRedirects has been set, since it starts false.
    if ((rc == 302) && followRedirects)
    {
      String loc = getResponseHeader("location");
  
      if (loc != null)
      {
        redirected = true;
  
        URL from = startUrl;
        // Location must be an absolute URL. A relative one makes the URL constructor throw
        // MalformedURLException.
        startUrl = new URL(loc); // url redirect
        close();

        // the new host gets its own Host header, and another
        // host gets no credentials
        removeRequestHeader("Host");
        // The old Host header was removed just above, and this flag lets newRequest add one for
        // the redirect target.
        firstAttempt = true;
        // Only the host and port are compared (see getHashString), so a redirect to another path
        // on the same server keeps the credentials, while a redirect to any other server gets
        // none. For example, "a:80" to "b:80" drops them.
        if (!getHashString(startUrl).equals(getHashString(from)))
          user = passwd = null;
        // The original allow flag is passed on, so a 401 after a redirect is still answered when
        // it would have been before.
        return open(scheme, user, passwd, allow);
      }
    }
  
    else if ((rc == 401) && allow)
    {
      // With no user name a 401 goes straight back to the caller. The flags are reset so the next
      // header set starts a fresh request.
      if ((user == null)||(user.length()==0))
      {
        firstAttempt = true;
        requestComplete = true;
        return rc;
      }
  
        // construct authentication request based on header
      String authString;
      if ( (authString = getResponseHeader("www-authenticate")) == null)
      { firstAttempt = true; requestComplete = true; return rc; }  // no authentication requested

      AuthenticationRequest request = new AuthenticationRequest(authString);

      // The scheme in the server's challenge replaces the one the caller asked for, for this retry
      // and the ones that follow.
      scheme = request.getScheme();

        // connection will probably be closed, but keep
        // last authentication around for next time
      setLastAuthRequest(startUrl, request);
  
      // The challenge has already been cached by the line above, so a later request to this host
      // can still use it pre-emptively once a matching authenticator is registered.
      if (getAuthenticator(request) == null)
      { firstAttempt = true; requestComplete = true; return rc; }  // one was not specified for this authentication scheme

      // the server has probably closed the connection; the call to
      // open() will establish a new socket connection for this file
      close();
      // The retry asks for the file of this request, resolved against the current URL, not the
      // file the connection was opened with. For example, opened on "/a" and then newRequest("/b")
      // retries "/b".
      startUrl = new URL(startUrl, file);
  
      // Passing false means a second 401 from the retry is returned to the caller instead of
      // starting another authentication round.
      return open(scheme, user, passwd, false);
    }
    firstAttempt = true;



  
    requestComplete = true;
    return rc;
  }

  /**
   * If authentication is necessary, this must be updated.
   */
  private final void setFromLastAuthorization(URL url, String userName, String passwd)
  {
    // need to update or none will be sent
    removeRequestHeader("Authorization");

    // The old Authorization header has already been removed, so with no user name the request goes
    // out with none.
    if (userName==null || userName.length()==0) return;
    if (passwd==null) passwd="";  // treat a missing password as empty
    
    AuthenticationRequest req = getLastAuthRequest(url);
    // When this host has never sent a challenge, req is null and getAuthenticator falls back to
    // the "basic" authenticator. The call is then made with a null request.
    ClientAuthenticator auth = getAuthenticator(req);
    if (auth != null)
      auth.authenticate(req, userName, passwd, this);
  }

 /**
  * Write the request.
  */
  private final void writeRequest(PrintWriter pw, String file)
  {
    // Clearing this means a retry on the same request cycle does not add a second Host header. On
    // the 401 retry below, firstAttempt stays false and requestComplete stays false, so the Host
    // header from the first attempt is reused as it stands.
    firstAttempt = false;

    pw.print(requestMethod);
    pw.print(' ');
    pw.print(HttpUtil.encodeUrl(file));
    pw.print(' ');
    pw.print(HTTP_VERSION);
    pw.print(CRLF);

    // print header fields
    NameValue nv;

    for (int i = 0; i < requestHeaderFields.size(); i++)
    {
      nv = (NameValue)requestHeaderFields.elementAt(i);
      pw.print(nv.name);
      pw.print(": ");
      pw.print(nv.value);
      pw.print(CRLF);
    }

    pw.print(CRLF);
    pw.flush();

    // The previous response's headers are dropped here, so they can't be mixed with the headers
    // read for this request.
    responseHeaderFields.clear();
  }

  /**
   * This method reads the status line and the response headers and returns
   * the status code.
   */
  protected int readResponse(InputStream in) throws IOException
  {
    // read the start line
    statusLine = new StatusLine(in);

    StringBuffer temp = new StringBuffer(30);

    String name=null, value=null;

    // while end of headers is not found, read headers
    int b = in.read();
    // A line that starts with '\r' is the blank line ending the headers. End of stream also stops
    // the loop.
    while (b != -1 && b != '\r')
    {
      temp.setLength(0);
      // while not end of headers and hasn't found ':'
      // read more bytes for header name
      while (b != -1 && b != ':')
      {
        temp.append((char)b);
        b = in.read();
      }

      name = temp.toString();

      // strip any space at the beginning of the header
      b = in.read();  // the 'SP' after the ':'
      // Leading spaces of the value are skipped, but trailing spaces are kept.
      while (b != -1 && b == ' ')
        b = in.read();

      temp.setLength(0);
      // read until end of header field
      while (b != -1 && b != '\r')
      {
        temp.append((char)b);
        b = in.read();
      }

      b = in.read();  // the '\n' - '\r' should be one byte back
      // if the above reads and doesn't find '\n', the connection
      // may be lost or an invalid response was read from the server
      // b may have -1 here, but there is a check at the while test
      //  to eliminate having to do the check again (check isn't free)
      b = in.read();  // read next byte

      value = temp.toString();
      // Both are always non-null here. A header name that repeats keeps only its last value.
      if ((name != null) && (value != null))
        responseHeaderFields.put(name.toLowerCase(), value);
    }

    b = in.read(); // read the '\n' that ends the headers

    String connection = getResponseHeader("Connection");
    if ((connection != null) && connection.equalsIgnoreCase("close"))
    {
      // A 302 never clears the flag, so the redirect path can close and reopen on its own.
      if (statusLine.getStatusCode() != 302)
         allowMultipleRequests = false;
    }

    return statusLine.getStatusCode();
  }

/***************************************************************************
 *
 * Accessors (getters and setters)
 *
 ***************************************************************************/

 /**
  * Response fields from the last request.
  */
  public String getResponseVersion()   { return statusLine.getVersion(); }
  public int getStatusCode() { return statusLine.getStatusCode(); }
  public String getStatusMessage() { return statusLine.getMessage(); }

 /**
  * Content related accessors (getters)
  */
  public String getContentType() { return getResponseHeader("Content-Type"); }
  public int getContentLength() { return getResponseHeaderInt("Content-Length"); }

 /**
  * Request headers accessors.
  */
  public String getRequestHeader(String h)
  {
    if (requestHeaderFields==null) return null;

    for (int i=0; i<requestHeaderFields.size(); i++)
      if (((NameValue)requestHeaderFields.elementAt(i)).name.equalsIgnoreCase(h))
        return ((NameValue)requestHeaderFields.elementAt(i)).value;
  
    return null;
  }


  // ------------------------------
  // Response Headers
  // ------------------------------

 /**
  * All of the above acessor functions of the response headers provides access
  * to the individual cases. However, generically, this function makes the
  * response headers visible.
  */
  public Hashtable getResponseHeader()
  {
    return responseHeaderFields;
  }

 /**
  * Generic function to access all parts of the return headers by name.
  */
  public String getResponseHeader(String headerName)
  {
    return (String)responseHeaderFields.get(headerName.toLowerCase());
  }

 /**
  *
  * @return an Enumeration of the lower-case header names in the response
  */
  public Enumeration getResponseHeaderNames()
  {
     return responseHeaderFields.keys();
  }

 /**
  * Generic function to access all parts of the return headers by name, and
  * have the header field returned as an integer (like a timeout or
  * content length).
  */
  public int getResponseHeaderInt(String headerName)
  {
    String value;

    // Here -1 means missing or not an integer, and cannot be told apart from a header whose value
    // really is -1.
    if ( (value = (String)responseHeaderFields.get(headerName.toLowerCase())) != null)
    {
      try {  return Integer.parseInt(value); }
      catch (Exception e)
      {
        // ignore - return invalid response
      }
    }

    return -1;  // missing or invalid value
  }

 /**
  * Generic function to access all parts of the return headers by name, and
  * have the header field returned as a long date value.
  */
  public long getResponseHeaderDate(String headerName)
  {
    String value;

    if ( (value = (String)responseHeaderFields.get(headerName.toLowerCase())) != null)
    {
      try {  return HttpDateFormat.parse(value); }
      catch (Exception e)
      {
        // ignore - return invalid response
      }
    }

    return -1;  // missing or invalid value
  }

 /**
  * Returns a stream over the response body, decoded when chunked or
  * bounded by the Content-Length otherwise.
  */
  public InputStream getInputStream() throws IOException
  {
    if (!isOpen())
      throw new IOException("HttpConnection Input Stream not open");

    int len = getResponseHeaderInt("Content-Length");
    String transferEncoding = getResponseHeader("Transfer-Encoding");

    // Chunked transfer takes precedence over Content-Length. Otherwise len is -1 when the header
    // is missing or not an integer.
    if ((transferEncoding != null) && transferEncoding.equalsIgnoreCase("chunked"))
      return new HttpInputStream(in, true);  // chunked encoded data
    else
      return new HttpInputStream(in, len);
  }

  public OutputStream getOutputStream() throws IOException
  {
    if (!isOpen())
      throw new IOException("HttpConnection Output Stream not open");
  
    String chunked = getRequestHeader("Transfer-Encoding");
    if ((chunked != null) && chunked.equalsIgnoreCase("chunked"))
    {
      // This records which kind of stream was handed out, for isTransferChunked.
      transferChunked = true;
      return new ChunkedOutputStream(out, 2048);
    }
    else
    {
      transferChunked = false;
      return out;
    }
  }

 /**
  * This method is called after getOutputStream is called and if the output
  * stream could be a ChunkedOutputStream.  In that case, this method
  * determines whether or not the ChunkedOutputStream was actually returned.
  */
  public boolean isTransferChunked()
  {
    return transferChunked;
  }

 /**
  * This method returns true while the socket is open, or false when the
  * connection has been closed.
  */
  public boolean isOpen()
  {
    return socket != null;
  }
 /**
  * This method returns true if the Http response indicates that the
  * connection should be closed and a new connection established to make
  * more requests.
  */
  public boolean shouldClose()
  {
    return !allowMultipleRequests;
  }

  public void close()
  {
    if (socket != null)
    {
      // Each step has its own try so that a failure part-way still reaches socket.close(). The
      // writer is flushed first so its buffered bytes reach the stream before it closes.
      try {pw.flush();} catch (Exception e) {}
      try {in.close();}  catch (Exception e) {}
      try {out.flush();} catch (Exception e) {}
      try {out.close();} catch (Exception e) {}
      try {socket.close();} catch (Exception e) {}

      // set these to null to prevent a double close
      pw = null;
      in = null;
      out = null;

      // Once this is null, isOpen returns false and stream access throws. The null pw makes
      // newRequest throw until open is called again.
      socket = null;
    }
  }

  // ------------------------------
  // Dump
  // ------------------------------

  public String dumpResponseHeader()
  {
    StringBuffer temp = new StringBuffer(100);

    temp.append(statusLine).append('\n');

    Enumeration e = responseHeaderFields.keys();
    if (!e.hasMoreElements())
      return temp.toString();

    String key;
    while (e.hasMoreElements())
    {
     key = (String)e.nextElement();
     temp.append("   ").append(key)
    .append(": ").append(responseHeaderFields.get(key));
      temp.append('\n');
    }

    return temp.toString();
  }

/***************************************************************************
 *
 * HTTP Authentication Classes
 *
 ***************************************************************************/

 /**
  * A hash key for a requested URL. This key is the host name concatenated
  * with a string representation of the port.
  */
  private final String getHashString(URL url)
  {
    String host = url.getHost().toLowerCase();
    int port = url.getPort();
    // A URL with no port and one with an explicit port 80 share the same key, e.g. both become
    // "a:80", so they share one cached authentication request.
    if (port == -1) port = 80; // normalize on default port
    return host + ":" + port;
  }

 /**
  * Lookup an authentication record from the last page received from a host.
  */
  protected AuthenticationRequest getLastAuthRequest(URL url)
  {
    return (AuthenticationRequest)authRequests.get(getHashString(url));
  }

 /**
  * Store an authentication request for a URL.
  */
  protected void setLastAuthRequest(URL url, AuthenticationRequest req)
  {
    String hashKey = getHashString(url);

    // Only a key not already present can cause an eviction. A repeat host replaces its own entry,
    // so the table never grows past 30. The entry thrown away is whichever key the Hashtable
    // enumerates first, not necessarily the oldest.
    if (authRequests.get(hashKey) == null)  // not a repeat
    {
      // limit number of entries to 30
      if (authRequests.size() == 30)
      {
        Enumeration e = authRequests.keys();
        if (e.hasMoreElements()) authRequests.remove(e.nextElement());  // throw one away
      }
    }

      // add authorization request to last
    authRequests.put(hashKey, req);
  }

/***************************************************************************
 *
 * Common HTTP Functions
 *
 ***************************************************************************/

 /**
  * This method gets the status code from the response and expects 200.
  * If a '200 OK' status code is returned, then this function does nothing.
  * Otherwise, an HttpException is thrown with the status code value.
  */
  public void checkOk() throws HttpException
  {
    checkStatus(200);  // look for 200 OK response
  }
 /**
  * This method gets the status code from the response and compares that
  * with whatever is passed in.  If not an exact match of the code,
  * an HttpException is generated.
  */
  public void checkStatus(int checkValue) throws HttpException
  {
    int code = getStatusCode();
    // The match is exact, so checkOk fails on any other success code such as 204.
    if (code != checkValue)
      throw new HttpException(checkValue, code);
  }

} // end HttpConnection class
