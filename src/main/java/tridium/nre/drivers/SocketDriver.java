package tridium.nre.drivers;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tridium.nre.Driver;
import tridium.nre.net.TSocketFactory;
import tridium.nre.net.TUrlStreamHandlerFactory;
import tridium.nre.net.UnsupportedProtocolException;

/**
 * Keeps a per-protocol socket factory list. It also offers connects with a timeout through one
 * reusable ConnectThread per target.
 */
public class SocketDriver
	extends Driver
{
	
	public static final String PROTOCOL_TCP = "tcp";
	public static final String PROTOCOL_SSL = "ssl";

	/**
	 * Replaced by a new array on every change, and null whenever no protocol is registered.
	 */
	private SocketDriver.FactoryListEntry[] factories;
	private Hashtable threadTable = new Hashtable(11);


	public void doLoad()
	{
	}
	

	/**
	 * Prints each entry of the connect thread table.
	 */
	public void dumpThreadTable(PrintWriter out)
	{
		synchronized (threadTable)
		{
			for (Enumeration e = threadTable.elements(); e.hasMoreElements(); )
			{
				out.print("  ");
				out.println(e.nextElement());
			}
		}
	}

	/**
	 * Re-registering a protocol (exact, case-sensitive match) replaces its factory in place. A new
	 * protocol is appended, growing the array by one.
	 */
	public void registerFactory(String protocol, TSocketFactory factory)
	{
		if (factories != null)
		{
			int ii = 0;
			while (ii<factories.length)
			{
				if (factories[ii].protocol.equals(protocol))
				{
					factories[ii] = new FactoryListEntry(protocol, factory);
					return;
				}
				ii++;
			}
			FactoryListEntry[] oldlst = factories;
			factories = new FactoryListEntry[oldlst.length + 1];
			ii = 0;
			while (ii<oldlst.length)
			{
				factories[ii] = oldlst[ii];
				ii++;
			}
			factories[factories.length - 1] = new FactoryListEntry(protocol, factory);
		}
		else
		{
			factories = new FactoryListEntry[1];
			factories[0] = new FactoryListEntry(protocol, factory);
		}
	}

	/**
	 * An unknown protocol or an empty list is a no-op. Removing the only entry sets factories back
	 * to null.
	 */
	public void unregisterSocketFactory(String protocol)
	{
		int ii;
		if (factories == null)
		{
			return;
		}
		int idx = (-1);
		ii = 0;
		while (ii<factories.length)
		{
			if (factories[ii].protocol.equals(protocol))
			{
				idx = ii;
				break;
			}
			ii++;
		}
		if (idx == (-1))
		{
			return;
		}
		if (factories.length == 1)
		{
			factories = null;
		}
		else
		{
			FactoryListEntry[] oldlst = factories;
			factories = new FactoryListEntry[factories.length - 1];
			for (ii = 0; ii<idx; ii++)
			{
				factories[ii] = oldlst[ii];
			}
			for (ii = idx + 1; ii<oldlst.length; ii++)
			{
				factories[ii - 1] = oldlst[ii];
			}
		}
	}

	/**
	 * Returns null for an unregistered protocol. The create and createServer methods turn that
	 * into UnsupportedProtocolException.
	 */
	public TSocketFactory getSocketFactory(String protocol)
	{
		if (factories == null)
		{
			return null;
		}
		for (int ii = 0; ii<factories.length; ii++)
		{
			if (factories[ii].protocol.equals(protocol))
			{
				return factories[ii].factory;
			}
		}
		return null;
	}

	public final ServerSocket createServer(String protocol, int port)
		throws IOException
	{
		TSocketFactory factory = getSocketFactory(protocol);
		if (factory == null)
		{
			throw new UnsupportedProtocolException(protocol);
		}
		return factory.createServerSocket(port);
	}

	public final ServerSocket createServer(String protocol, int port, int backlog)
		throws IOException
	{
		TSocketFactory factory = getSocketFactory(protocol);
		if (factory == null)
		{
			throw new UnsupportedProtocolException(protocol);
		}
		return factory.createServerSocket(port, backlog);
	}

	public Socket create(String protocol, String address, int port)
		throws IOException
	{
		TSocketFactory factory = getSocketFactory(protocol);
		if (factory == null)
		{
			throw new UnsupportedProtocolException(protocol);
		}
		return factory.createSocket(address, port);
	}

	public final Socket create(String protocol, InetAddress address, int port)
		throws IOException
	{
		TSocketFactory factory = getSocketFactory(protocol);
		if (factory == null)
		{
			throw new UnsupportedProtocolException(protocol);
		}
		return factory.createSocket(address, port);
	}

	/**
	 *  Create a plain demultiplexed TCP Socket.  This is useful because 
	 *  socket creation blocks for an indefinite amount of time and is
	 *  not timeout-able.  This method spawns a ConnectThread that is
	 *  then reused across future socket creates to the same target.  Only
	 *  one thread spawned per target across all SocketDriver clients.
	 *
	 *    Parameters: 
	 *      -> address of connection to create (hostname or dotted ip)
	 *      -> port of connection to create
	 *      -> timeout (max time to wait for socket creation to complete) 
	 *    Returns: 
	 *      -> a new, connected socket
	 *    Throws: 
	 *      -> InterruptedIOException if the socket could not connect
	 *         within the specified timeout period.
    */	
	public Socket create(String address, int port, long timeout)
		throws IOException
	{
		return create(PROTOCOL_TCP, address, port, timeout);
	}	


	/**
	 *  Create a plain demultiplexed Socket.  This is useful because 
	 *  socket creation blocks for an indefinite amount of time and is
	 *  not timeout-able.  This method spawns a ConnectThread that is
	 *  then reused across future socket creates to the same target.  Only
	 *  one thread spawned per target (protocol, address, port) across
	 *  all SocketDriver clients.
	 *
	 *    Parameters: 
	 *      -> protocol (TCP, SSL, etc)
	 *      -> address of connection to create (hostname or dotted ip)
	 *      -> port of connection to create
	 *      -> timeout (max time to wait for socket creation to complete) 
	 *    Returns: 
	 *      -> a new, connected socket
	 *    Throws: 
	 *      -> InterruptedIOException if the socket could not connect
	 *         within the specified timeout period.
    */	
	public Socket create(String  protocol, 
						String address, 
						int port, 
						long timeout)
		throws IOException
	{
		// Built the same way as the thread's own hashKey, so the thread can later remove its own
		// table entry.
		TargetKey key = new TargetKey(protocol, address, null, port);		
		ConnectThread connectThread = null;
	
		//reuse the target's connect thread, or spawn a new one if it is gone
		synchronized (threadTable)
		{													
			connectThread = (ConnectThread)threadTable.get(key);	
			// renew() fails only once the thread has marked itself done. A successful renew stops
			// it from exiting at its next idle check.
			if ((connectThread == null) ||		
				(connectThread.renew() == false))
			{
				connectThread = new ConnectThread(this, protocol, address, port);					
				connectThread.start();
				threadTable.put(key, connectThread);								
			}
		}	

		// The wait happens outside the threadTable lock, so a slow connect does not block callers
		// for other targets.
		return connectThread.getSocket(timeout);		
	}
	
	
	public Socket create(InetAddress addr, int port, long timeout)
		throws IOException
	{
		return create(PROTOCOL_TCP, addr, port, timeout);
	}


	/**
	 *  Create a plain demultiplexed Socket.  This is useful because
	 *  socket creation blocks for an indefinite amount of time and is
	 *  not timeout-able.  This method spawns a ConnectThread that is
	 *  then reused across future socket creates to the same target.  Only
	 *  one thread spawned per target across all SocketDriver clients.
	 *
	 *    Parameters: 
	 *      -> protocol (TCP, SSL, etc.)
	 *      -> address of connection to create (InetAddress)
	 *      -> port of connection to create
	 *      -> timeout (max time to wait for socket creation to complete)  
	 *    Returns: 
	 *      -> a new, connected socket
	 *    Throws: 
	 *      -> InterruptedIOException if the socket could not connect
	 *         within the specified timeout period.
    */	
	public Socket create(String  protocol, 
						 InetAddress addr, 
						 int port, 
						 long timeout)
		throws IOException
	{
		TargetKey key = new TargetKey(protocol, null, addr, port);
		ConnectThread connectThread = null;
		
		//reuse the target's connect thread, or spawn a new one if it is gone
		synchronized (threadTable)
		{							
			connectThread = (ConnectThread)threadTable.get(key);	
			if ((connectThread == null) ||		
				(connectThread.renew() == false))
			{
				connectThread = new ConnectThread(this, protocol, addr, port);	
				connectThread.start();
				threadTable.put(key, connectThread);				
			}		
		}	

		return connectThread.getSocket(timeout);		
	}	
	

////////////////////////////////////////////////////////////////
// ConnectThread inner class
////////////////////////////////////////////////////////////////

	private static class ConnectThread extends Thread
	{
		
		/**
		 * One thread per target. It serves pending blockers in FIFO order with one connect each
		 * and exits after a 3 s idle wait with no blockers and no renewal.
		 */
		private String protocol;
		private String address;
		private InetAddress inetAddr;		
		private int port;
		/**
		 * Once done is true it never becomes false again, and renew() then refuses.
		 */
		private boolean done;	
		private boolean renewed;
		private Vector blockers;
		private TargetKey hashKey;
		
		private final SocketDriver socketDriver;

		public String toString()
		{
			synchronized( blockers )
			{
				return getName() + 
					"[" + protocol + "," + address +
					":" + port + "]: blockers=" + blockers.size() +
					", hash=" + this.hashCode();
			}
		}
		
		public TargetKey getHashKey()							{ return hashKey; }
		public int hashCode()									{ return hashKey.hashCode(); }
		public boolean equals(Object o)
		{
			if( o instanceof ConnectThread )
			{
				ConnectThread t = (ConnectThread)o;

				if( port != t.port )
					return false;
				
				if( (address != null && t.address != null) &&
					(address.equals(t.address) == false) )
				{
					return false;
				}
				
				if ((inetAddr != null) && (t.inetAddr != null) &&
					(inetAddr.equals(t.inetAddr) == false))
				{
					return false;
				}

				return true;
			}
			else
				return false;
		}
			
		public synchronized boolean isDone()
		{	
			return done;
		}

		public synchronized boolean renew()
		{
			if( done == false )
			{
				renewed = true;
				return true;
			}
			else
				return false;			
		}

		public Socket getSocket(long timeout) throws IOException
		{
			//add blocker to pending list, wake up the connect thread
			SocketDriver.Blocker blocker = socketDriver.new Blocker();

			synchronized( blockers )
			{
				// At most 5 callers may wait per target. The sixth fails at once with IOException.
				if( blockers.size() == 5 )
				{
					String msg = "Too many pending connections to the target address: " +
							((address != null) ? address : inetAddr.getHostAddress());
					throw new IOException(msg);
				}			
			
				blockers.addElement( blocker );				
				// Wakes the connect thread if it is in its idle wait.
				blockers.notifyAll();
			}

			synchronized( blocker )
			{
				// The socket may already be set before this lock is taken. A timeout of 0 waits
				// without limit, as Object.wait(0) does.
				if( blocker.socket == null )
				{
					try { blocker.wait(timeout); }
					catch( InterruptedException e ) { blocker.aborted = true; throw new InterruptedIOException("Wait interrupted."); }
				}
				
				if( blocker.socket == null )
				{
					//No sock returned from connectThread, so die					
					if( blocker.ex != null )
						throw blocker.ex;

					//The connect may still be in progress; mark the blocker
					//aborted so the connect thread hands the socket elsewhere.
					blocker.aborted = true;					
					throw new InterruptedIOException("Connection attempt timed out.");					
				}
			}
			
			return blocker.socket;
		}
		
		public void run()
		{
			Socket newSocket;			
			Blocker blocker;
			
		  nextBlocker:		  	
			while( true )
			{				
				// Cleared each pass, so only a renew() made after this point keeps the thread
				// alive.
				renewed = false;
				blocker = null;
				
				synchronized(blockers)
				{
					if( blockers.size() == 0 )
					{
						try { blockers.wait(3000L); }
						catch( Exception e ) {}
					}

					if( blockers.size() != 0 )
					{
						blocker = (Blocker)blockers.elementAt(0);
						blockers.removeElementAt(0);
					}
				} 						

				if( blocker != null )
				{					
					try 
					{
						newSocket = null;
						
						// This create has no timeout, so it blocks for as long as the factory's
						// connect takes.
						if( address != null )
							newSocket = socketDriver.create(protocol, address, port);
						else
							newSocket = socketDriver.create(protocol, inetAddr, port);
					
						//Hand the socket to the first blocker that is still waiting
						while(true)
						{
							synchronized(blocker)
							{
								// aborted is set by getSocket under this same lock, so the
								// hand-off and the give-up cannot both succeed.
								if( blocker.aborted == false )
								{
									blocker.socket = newSocket; //set new socket
									blocker.notifyAll();
									continue nextBlocker; 
								}
							}
							
							//Blocker gave up; try the next pending one, or
							//close the socket if nobody is waiting.
							synchronized(blockers)
							{
								// A socket nobody took goes to the next pending caller without a
								// new connect. It is closed only when no caller is waiting.
								if( blockers.size() != 0 )
								{
									blocker = (Blocker)blockers.elementAt(0);
									blockers.removeElementAt(0);
								}
								else
								{
									try{newSocket.close();}
									catch(Exception e) {}
									continue nextBlocker;
								}
							}
						}
					}
					catch( IOException e )
					{
						// Only the current blocker gets the failure. The other pending callers
						// each get their own attempt.
						synchronized(blocker)
						{
							blocker.ex = e;
							blocker.notifyAll();
						}
						continue;
					}
				}

				//No blockers arrived; die unless renewed or new blockers are pending
				synchronized( socketDriver.threadTable )
				{
					synchronized(this)
					{
						if( (blockers.size() == 0) && (renewed == false) )
						{						
							socketDriver.threadTable.remove(hashKey);
							done = true;
							return;
						}
					}
				}
			}
		}

		public ConnectThread(SocketDriver socketDriver, String protocol, String address, int port)
		{
			this.socketDriver = socketDriver;
			done = false;
			renewed = false;
			blockers = new Vector(2);

			this.protocol = protocol;
			this.address = address;			
			this.port = port;
			this.hashKey = socketDriver.new TargetKey(protocol, address, null, port);

			// Daemon, so idle connect threads never keep the JVM running.
			setDaemon(true);
		}

		public ConnectThread(SocketDriver socketDriver, InetAddress inetAddr, int port)
		{
			this(socketDriver, PROTOCOL_TCP, inetAddr, port);
		}

		public ConnectThread(SocketDriver socketDriver, String protocol, InetAddress inetAddr, int port)
		{
			this.socketDriver = socketDriver;
			done = false;			
			renewed = false;
			blockers = new Vector(2);

			this.protocol = protocol;
			this.inetAddr = inetAddr;
			this.port = port;
			this.hashKey = socketDriver.new TargetKey(protocol, null, inetAddr, port);

			setDaemon(true);
		}
	}
		
////////////////////////////////////////////////////////////////
// Miscellaneous inner classes
////////////////////////////////////////////////////////////////	
	
	
	class TargetKey
	{
		
		public String protocol;
		public String address;
		public InetAddress inetAddr;
		public int port;
		
		/**
		 * Example: ("tcp", "host", 80) hashes as "tcphost".hashCode() + 80.
		 */
		public int hashCode()
		{
			if (address != null)
			{
				return (protocol + address).hashCode() + port;
			}
			else if (inetAddr != null)
			{
				return protocol.hashCode() + inetAddr.hashCode() + port;
			}
			else
			{
				return port;
			}
		}
		
		/**
		 * Compares port, then only the address fields that are non-null on both keys. protocol is
		 * not compared.
		 */
		public boolean equals(Object o)
		{
			if (o instanceof TargetKey)
			{
				TargetKey key = (TargetKey) o;
				if (key.port != port)
				{
					return false;
				}
				if ((address != null) && (key.address != null) &&
				    (address.equals(key.address) == false))
				{
					return false;
				}
				if ((inetAddr != null) && (key.inetAddr != null) &&
				    (inetAddr.equals(key.inetAddr) == false))
				{
					return false;
				}
				return true;
			}
			else
			{
				return false;
			}
		}
		
		public TargetKey(String protocol, String address, InetAddress inetAddr, int port)
		{
			this.protocol = protocol;
			this.address = address;
			this.inetAddr = inetAddr;
			this.port = port;
		}
	}

	/**
	 * One per waiting getSocket call, with all fields guarded by its own monitor. socket set means
	 * success, ex means the connect failed, and aborted means the caller stopped waiting.
	 */
	class Blocker
	{	
		public Socket socket;
		public boolean aborted;
		public IOException ex;
		
		public Blocker()
		{			
			socket = null;
			aborted = false;
			ex = null;
		}
	}

	public class TcpSocketFactory
	    implements TSocketFactory
	{
		
		public ServerSocket createServerSocket(int port)
			throws IOException
		{
			// Backlog 50, and a null bind address accepts on all local addresses.
			return new ServerSocket(port, 50, null);
		}

		public ServerSocket createServerSocket(int port, int backlog)
			throws IOException
		{
			return new ServerSocket(port, backlog, null);
		}

		public Socket createSocket(String address, int port)
			throws IOException
		{
			return new Socket(address, port);
		}

		public Socket createSocket(InetAddress address, int port)
			throws IOException
		{
			return new Socket(address, port);
		}

	}

	private class FactoryListEntry
	{
		public String protocol;
		public TSocketFactory factory;

		public FactoryListEntry(String protocol, TSocketFactory factory)
		{
			this.protocol = protocol;
			this.factory = factory;
		}
	}

	public SocketDriver()
	{
		super("socket");
		// TCP is always available from construction on.
		registerFactory(PROTOCOL_TCP, new TcpSocketFactory());
		// The JVM accepts this factory only once and throws an Error on a second call, so only one
		// SocketDriver can be constructed per JVM.
		URL.setURLStreamHandlerFactory(new TUrlStreamHandlerFactory());
	}

	public boolean isDisplayableError(Throwable t)
	{
		return true;
	}
	
}
