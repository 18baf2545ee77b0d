/*
 * Implements a repository whose resources live on an HTTP server, mapping operations to requests:
 * HEAD for metadata, GET for content, POST for writes, DELETE for removal, and GET on special
 * server paths with header parameters for rename, copy and directory creation. Every request runs
 * over the one field conn, which is reused while the server keeps it open and rebuilt when it must
 * close or reuse throws. openConnection is the single place a new connection is opened; it answers
 * 401 challenges with credentials cached per realm in a table shared by all instances. Niagara-
 * response headers carry listings, icons, names, visibility, read-only and flash flags.
 */
package tridium.nre.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import tridium.nre.Nre;
import tridium.nre.Repository;
import tridium.nre.Resource;
import tridium.nre.ResourceAndContent;
import tridium.nre.net.AuthenticationRequest;
import tridium.nre.net.HttpConnection;
import tridium.nre.net.HttpException;

//
// Http (Hypertext transfer protocol) repository
//
public class HttpRepository extends Repository
{
    public static final String DEFAULT_SCHEME = "Basic";

    /**
     * REMOTE_REPOSITORY is sent with every request; the other header names are read from responses
     * when building a Resource.
     */
    public static final String REMOTE_REPOSITORY = "Niagara-Remote-Repository";
    public static final String DIRECTORY_LIST = "Niagara-Directory-List";
    public static final String ICON_PATH = "Niagara-Icon-Path";
    public static final String DISPLAY_NAME = "Niagara-Display-Name";
    public static final String INVISIBLE = "Niagara-Invisible";
    public static final String READ_ONLY = "Niagara-Read-Only";

    /**
     * Pairs an authentication scheme with the credentials that answered it; authStore holds one
     * per realm, updated in place on a new challenge.
     */
    static private class SchemeAndData
    {
        public SchemeAndData(String scheme, AuthorizationData data)
        {
            this.scheme = scheme;
            this.data   = data;
        }
        public String scheme;
        public AuthorizationData data;
    }

    // Check if this file system is flash resident
    public boolean isFlashFileSystem()
    {
        // Set from the Niagara-ffs header by openConnection, so it reflects the last freshly
        // opened connection and is false before any.
        return isFlash;
    }

    // Send a request with the given method on the saved connection,
    // retrying once on a fresh connection if the saved one fails
    private final int submitRequest(URL url, String requestMethod)
        throws IOException
    {
        int code = 200;

        // Two passes suffice: a failed reuse nulls conn, so the second pass always takes the
        // new-connection branch, whose exceptions propagate to the caller.
        for (int i = 0; i < 2; i++)
        {
            if (conn == null)
            {
                conn = new HttpConnection(url);
                conn.setFollowRedirects(true);
                conn.setRequestMethod(requestMethod);
                code = openConnection(conn);
                break;
            }
            else try
            {
                conn.setRequestMethod(requestMethod);
                // newRequest may itself replace conn when the server asked to close.
                code = newRequest(conn, url);
                break;
            }
            catch (Exception ex)
            {
                // Any failure on a reused connection is treated as a dead connection and
                // discarded.
                conn.close();
                conn = null;
            }
        }
        return code;
    }

    protected Resource doGetResource(String path)
        throws IOException
    {
        URL url = null;
        try { url = new URL(getUrl(), path); }
        catch (MalformedURLException e) {}

        Resource resource = instantiateResource(path, submitRequest(url, "HEAD"), conn);

        // Dropping the reference when the server asked to close makes the next request open a new
        // connection.
        if (conn.shouldClose()) conn = null;
        return resource;
    }

    protected ResourceAndContent doGetResourceAndContent(String path)
        throws IOException
    {
        try
        {
            // With a positive Content-Length the body is read fully into memory so conn can be
            // released or reused; otherwise the live connection stream is returned.
            Resource resource = instantiateResource(path, submitRequest(new URL(getUrl(), path), "GET"), conn);
            InputStream instr = null;

            if (!resource.isDir())
            {
                instr = conn.getInputStream();
            }

            instr = conn.getInputStream();
            // Read before conn may be cleared below.
            int contentLength = conn.getContentLength();

            if (conn.shouldClose()) conn = null;

            if (contentLength > 0)
            {
                byte[] b = new byte[contentLength];

                int amount = 0;
                // Reads until the declared length is met or the stream ends; e.g. 1000 bytes
                // arriving as 600 then 400 end with amount 1000, while an end after 600 throws.
                for (int n = 0; amount < contentLength &&
                     (n = instr.read(b, amount, contentLength - amount)) != -1; amount += n);
                if (amount < contentLength)
                    throw new IOException("Connection closed after " + amount + " of " + contentLength + " bytes");

                instr = new ByteArrayInputStream(b);
            }

            return new ResourceAndContent(resource, instr);
        }
        catch (IOException ioe)
        {
            // An I/O failure leaves the stream position unknown, so the connection is discarded.
            if (conn != null)
            {
                conn.close();
                conn = null;
            }

            throw ioe;
        }
    }

    // Create a resource from a connection
    protected Resource instantiateResource(String path, int code,
            HttpConnection conn)
    {
        Resource resource = null;
        // Any status but 200 yields a bare Resource carrying only the status code and response
        // headers for the caller to inspect.
        switch (code)
        {
            case 200:
                break;
            default:
                resource = new Resource(path);
                resource.setStatusCode(code);
                resource.setResponseHeader(conn.getResponseHeader());
                return resource;
        }

        int length = conn.getContentLength();

        // A 200 response without Content-Type becomes a status-204 resource with no attributes.
        if (conn.getContentType() == null)
        {
            Nre.error("Cannot load the requested resource because it has no content type.");
            resource = new Resource(path);
            resource.setStatusCode(204);
            return resource;
        }

        MimeType mimeType = new MimeType(conn.getContentType());

        int attributes = Resource.RC_EXISTS | Resource.RC_VISIBLE;

        // Check read only attrib
        if (conn.getResponseHeaderInt(READ_ONLY) == 1) attributes |= Resource.RC_READ_ONLY;

        // Read icon, display name and last modified date
        String icon = conn.getResponseHeader(ICON_PATH);
        String name = conn.getResponseHeader(DISPLAY_NAME);
        long lastModified = conn.getResponseHeaderDate("Last-Modified");

        // Check if it is a directory or true directory
        boolean isDirectory =
            mimeType.equals(MimeConst.DIR) ||
            mimeType.equals(MimeConst.JAR);
        // JAR content is treated as a directory too, receiving RC_IS_DIR and a child list.
        if (isDirectory)
        {
            attributes |= Resource.RC_IS_DIR;
        }

        // Check if visible
        if (conn.getResponseHeader(INVISIBLE) == null)
        {
            attributes |= Resource.RC_VISIBLE;
        }
        else
        {
            attributes &= ~Resource.RC_VISIBLE;
        }

        String[] children = null;

        // Directory keep track of children
        if (isDirectory)
        {
            // Children arrive as one header joined by '&': "a.txt&b" gives {"a.txt", "b"};
            // StringTokenizer skips empty tokens, and an absent header leaves children null.
            String lst = conn.getResponseHeader(DIRECTORY_LIST);
            if (lst != null)
            {
                Vector names = new Vector(25);
                StringTokenizer toker = new StringTokenizer(lst, "&");
                while (toker.hasMoreTokens())
                {
                    names.addElement(toker.nextToken());
                }
                children = new String[names.size()];
                names.copyInto(children);
            }
        }

        resource = new Resource(path, length, lastModified, attributes, children, mimeType, name, icon);

        return resource;
    }

    // Get an input stream holding the content of the given resource
    protected InputStream doGetInputStream(Resource resource)
        throws IOException
    {
        // Directories have no content stream.
        if (resource.isDir()) return null;

        int code = submitRequest(new URL(getUrl(), resource.getPath()), "GET");
        if (code != 200) throw HttpException.fromConnection(200, code, conn);

        InputStream instr = conn.getInputStream();

        ByteArrayOutputStream outBuf = new ByteArrayOutputStream(256);

        // Copies the whole body into memory so the result no longer depends on conn.
        int ch = instr.read();
        while (ch != -1)
        {
            outBuf.write((byte)ch);
            ch = instr.read();
        }
        // Fewer bytes than the declared Content-Length means the connection ended early.
        if (outBuf.size() < conn.getContentLength())
            throw new IOException("Connection closed after " + outBuf.size() + " of " + conn.getContentLength() + " bytes");
        return new ByteArrayInputStream(outBuf.toByteArray());
    }

    // Get an output stream to use for this repository device
    protected OutputStream doGetOutputStream(Resource resource)
        throws  IOException
    {
        // Same two-pass retry as submitRequest, but with POST headers set before opening; the
        // caller writes the body through the returned stream.
        URL url = new URL(getUrl(), resource.getPath());
        int code = 200;
        for (int i = 0; i < 2; i++)
        {
            if (conn == null)
            {
                conn = new HttpConnection(url);
                conn.setFollowRedirects(true);
                conn.setRequestMethod("POST");
                conn.setRequestHeader("Connection", "close");
                int length = (int)resource.getLength();
                // Length 0 counts as unknown and is sent chunked; e.g. length 512 sends
                // Content-Length: 512.
                if (length == 0) length = -1;
                conn.setRequestHeader("Content-Type", resource.getMimeType().toString());
                if (length < 0)
                    conn.setRequestHeader("Transfer-Encoding", "chunked");
                else
                    conn.setRequestHeader("Content-Length", length);

                code = openConnection(conn);
                break;
            }
            else try
            {
                conn.setRequestMethod("POST");
                conn.setRequestHeader("Connection", "close");
                int length = (int)resource.getLength();
                if (length == 0) length = -1;
                conn.setRequestHeader("Content-Type", resource.getMimeType().toString());
                if (length < 0)
                    conn.setRequestHeader("Transfer-Encoding", "chunked");
                else
                    conn.setRequestHeader("Content-Length", length);
                code = newRequest(conn, url);
                break;
            }
            catch (Exception ioe)
            {
                conn.close();
                conn = null;
            }
        }

        // Only a 1xx status means the server awaits the body; the stream then owns the connection,
        // and conn is cleared so later requests open a new one.
        if (code / 100 == 1)
        {
            HttpRepositoryOutputStream outStr = new HttpRepositoryOutputStream(conn,
                    conn.getOutputStream());
            conn = null;
            return outStr;
        }
        else
        {
            throw HttpException.fromConnection(100, code, conn);
        }
    }

    // Delete this file
    protected void doDelete(Resource resource)
        throws IOException
    {
        URL url = null;
        String path = resource.getPath();
        try { url = new URL(getUrl(), path); }
        catch (MalformedURLException e) {}
        int code = submitRequest(url, "DELETE");
        // Only exactly 200 counts as success here.
        if (code != 200) throw HttpException.fromConnection(200, code, conn);
    }

    // Creating a resource does nothing here
    public void doCreate(Resource resource)
        throws IOException
    {
        // The resource comes into being when its output stream is written
    }

    // Rename a resource
    protected void doMove(Resource oldResource, Resource newResource)
        throws IOException
    {
        URL url = null;
        // Rename is a GET to a server path with source and target in Niagara_fromPath and
        // Niagara_toPath; headers are set in both branches because the retry uses a new
        // HttpConnection.
        try { url = new URL(getUrl(), "/$$Niagara_localRename"); }
        catch (MalformedURLException e) {}

        int code = 200;
        for (int i = 0; i < 2; i++)
        {
            if (conn == null)
            {
                conn = new HttpConnection(url);
                conn.setFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.setRequestHeader("Niagara_fromPath", oldResource.getPath());
                conn.setRequestHeader("Niagara_toPath", newResource.getPath());
                code = openConnection(conn);
                break;
            }
            else try
            {
                conn.setRequestMethod("GET");
                conn.setRequestHeader("Niagara_fromPath", oldResource.getPath());
                conn.setRequestHeader("Niagara_toPath", newResource.getPath());
                code = newRequest(conn, url);
                break;
            }
            catch (Exception ioe)
            {
                conn.close();
                conn = null;
            }
        }

        if (code != 200) throw HttpException.fromConnection(200, code, conn);
    }

    // Copy a resource
    protected void doLocalCopy(Resource oldResource, Resource newResource)
        throws IOException
    {
        URL url = null;
        // Same request shape as doMove, aimed at the copy path.
        try { url = new URL(getUrl(), "/$$Niagara_localCopy"); }
        catch (MalformedURLException e) {}

        int code = 200;
        for (int i = 0; i < 2; i++)
        {
            if (conn == null)
            {
                conn = new HttpConnection(url);
                conn.setFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.setRequestHeader("Niagara_fromPath", oldResource.getPath());
                conn.setRequestHeader("Niagara_toPath", newResource.getPath());
                code = openConnection(conn);
                break;
            }
            else try
            {
                conn.setRequestMethod("GET");
                conn.setRequestHeader("Niagara_fromPath", oldResource.getPath());
                conn.setRequestHeader("Niagara_toPath", newResource.getPath());
                code = newRequest(conn, url);
                break;
            }
            catch (Exception ioe)
            {
                conn.close();
                conn = null;
            }
        }
        if (code != 200) throw HttpException.fromConnection(200, code, conn);
    }

    // Create new library of the given name
    public void doCreateNewLibrary(Resource resource)
        throws IOException
    {
        URL url = null;
        // Without a leading slash this path resolves against the repository URL's directory rather
        // than the server root; the new directory's path goes in Niagara_dirPath.
        try { url = new URL(getUrl(), "$$Niagara_localDir"); }
        catch (MalformedURLException e) {}

        int code = 200;
        for (int i = 0; i < 2; i++)
        {
            if (conn == null)
            {
                conn = new HttpConnection(url);
                conn.setFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.setRequestHeader("Niagara_dirPath", resource.getPath());
                code = openConnection(conn);
                break;
            }
            else try
            {
                conn.setRequestMethod("GET");
                conn.setRequestHeader("Niagara_dirPath", resource.getPath());
                code = newRequest(conn, url);
                break;
            }
            catch (Exception ioe)
            {
                conn.close();
                conn = null;
            }
        }

        if (code != 200) throw HttpException.fromConnection(200, code, conn);
    }

    protected void doClose()
    {
        if (conn != null)
        {
            conn.close();
            conn = null;
        }
    }

    private final int openConnection(HttpConnection conn)
        throws IOException
    {
        String scheme, user, pass;
        scheme = user = pass = null;

        // Starting from the last challenged realm lets the first attempt carry cached credentials
        // before any 401.
        String realm = lastRealm;
        SchemeAndData stored = null;

        if (realm != null)
        {
            stored = (SchemeAndData)authStore.get(realm);
            if (stored != null)
            {
                scheme = stored.scheme;
                user = stored.data.getUserName();
                pass = stored.data.getPassword();
            }
        }

        int count = 0;
        int code = 401;

        // Up to four opens: after each 401 new credentials are fetched and count rises, and a
        // fourth 401, seen at count 3, is returned as the result.
        while (code == 401 && (count < 4))
        {
            conn.setRequestHeader(REMOTE_REPOSITORY, "true");
            code = conn.open(scheme, user, pass);

            if (conn.isRedirected())
            {
                Nre.redirect(this, getUrl(), conn.getUrl());
            }

            if (code == 401)
            {
                if (count == 3) return code;
                AuthenticationRequest authReq = new AuthenticationRequest(conn.getResponseHeader("WWW-Authenticate"));
                realm = lastRealm = authReq.getRealm();

                AuthorizationDataSource source = getAuthDataSource();
                // With no data source, or no data from it, the 401 is returned as the status.
                if (source == null) return code;

                AuthorizationData data =
                    source.getAuthorizationData(
                        getUrl().getHost(), getUrl().getPort(),
                        authReq.getScheme(), authReq.getRealm());

                if (data == null) return code;

                // An entry found for the earlier realm is updated in place; otherwise a new one is
                // stored under the challenged realm.
                if (stored != null) {
                    stored.scheme = authReq.getScheme();
                    stored.data = data;
                }
                else
                {
                    stored = new SchemeAndData(authReq.getScheme(), data);
                    authStore.put(realm, stored);
                }

                count++;

                scheme = stored.scheme;
                user = stored.data.getUserName();
                pass = stored.data.getPassword();
            }
        }

        String ffs = conn.getResponseHeader("Niagara-ffs");
        isFlash = ffs != null && ffs.equalsIgnoreCase("true");

        return code;
    }

    // get a new connection
    private final int newRequest(HttpConnection connection, URL url)
        throws IOException
    {
        // On a close request the old connection is closed and a new one opened with the same
        // method, replacing conn; otherwise only the URL's file part is sent on the kept-alive
        // connection.
        if (connection.shouldClose())
        {
            String method = connection.getRequestMethod();
            connection.close();
            conn = new HttpConnection(url);
            conn.setFollowRedirects(true);
            conn.setRequestMethod(method);
            return openConnection(conn);
        }
        else {
            connection.setRequestHeader(REMOTE_REPOSITORY, "true");
            return connection.newRequest(url.getFile());
        }
    }

    // Create an http repository of the given type for the given url
    public HttpRepository(int type, URL url)
    {
        super(type, url);

        // authStore is static, so the first repository creates it and all later ones share it.
        if (authStore == null) {
            authStore = new Hashtable(10);
        }
    }

    // Fields
    private HttpConnection  conn;     // our connection
    private AuthorizationData authData;
    /**
     * Realm of the most recent 401 challenge, used to select cached credentials.
     */
    private String          lastRealm;
    private boolean         isFlash;
    private static Hashtable authStore;  // Where we store previous authData objects
}
