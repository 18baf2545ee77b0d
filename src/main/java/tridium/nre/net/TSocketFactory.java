/*
 * Declares creation of server sockets by port, optionally with a backlog, and client sockets by
 * host name or address.
 */
package tridium.nre.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract interface TSocketFactory
{
  ServerSocket createServerSocket(int port) throws IOException;
  ServerSocket createServerSocket(int port, int backlog) throws IOException;
  Socket createSocket(String host, int port) throws IOException;
  Socket createSocket(InetAddress host, int port) throws IOException;
}
