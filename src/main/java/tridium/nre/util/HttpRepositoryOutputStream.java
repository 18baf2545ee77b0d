/*
 * Buffers a repository POST body; on close it flushes, ends a chunked body by closing the raw
 * stream, then reads the server's reply and throws unless it is 2xx. It owns the connection handed
 * over by HttpRepository.doGetOutputStream.
 */
package tridium.nre.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import tridium.nre.net.HttpConnection;
import tridium.nre.net.HttpException;

/**
 * Output stream that completes the HTTP POST of a repository resource when closed
 */
public class HttpRepositoryOutputStream extends BufferedOutputStream
{
    public void close() throws IOException
    {
        flush();
        if (conn.isTransferChunked())
        {
            out.close();
        }

        if (conn.getRequestMethod().equals("POST"))
        {
            int response = conn.postComplete();

            // E.g. 201 and 204 pass, while 500 throws with 201 as the expected code.
            if (response / 100 != 2)
            {
                throw HttpException.fromConnection(201, response, conn);
            }
        }

        if (conn.shouldClose())
        {
            flush();
            out.close();
        }
    }

    public HttpRepositoryOutputStream(HttpConnection conn, OutputStream out)
    {
        super(out);
        this.conn = conn;
        this.out = out;
    }

    HttpConnection conn;
    OutputStream out;
}
