package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ConnectionResult;
import com.evdevel.awrserver.ErrorMessages;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.resultset.AbstractResultSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The desktop program's connection to the application server. One connection is shared by the
 * remote databases; each request is a text command or a query object, written as a Java object,
 * and answered with one object (see the server's ClientHandler). A LockException answer is thrown;
 * a result set answer is copied into the query's result set.
 */
public class RemoteConnections
{
	private static final int KEEP_ALIVE_MILLIS = 30000;

	private static Connection shared = new Connection();

	private RemoteConnections()
	{
	}

	/** The connection the remote databases share. */
	public static Connection getConnection()
	{
		return shared;
	}

	/**
	 * Tries a connection to the server and closes it again: status 1 when the server welcomed it.
	 */
	public static ConnectionResult openConnection(String host, int port)
	{
		Connection test = new Connection();
		try
		{
			test.open(host, port);
			return new ConnectionResult(ConnectionResult.CONNECTED, test.getWelcome());
		}
		catch (Exception e)
		{
			return new ConnectionResult(ConnectionResult.FAILED, e.getMessage());
		}
		finally
		{
			test.close();
		}
	}

	/** The error code of a server answer, or -1 when the answer is no error. */
	public static int getErrorCode(Object answer)
	{
		return ErrorMessages.parseCode(answer);
	}

	public static int parseErrorCode(Object answer)
	{
		return ErrorMessages.parseCode(answer);
	}

	public static class Connection
	{
		private Socket socket;
		private ObjectOutputStream out;
		private ObjectInputStream in;
		private String host;
		private int port;
		private String welcome;
		private boolean loggedIn;
		/** Counts the connects, so a database can tell that its connection was replaced. */
		private int version;
		private long lastUse;
		private Thread keepAlive;

		/**
		 * Connects and reads the server's welcome. A connection already open to the same server is
		 * kept.
		 */
		public synchronized void open(String newHost, int newPort)
			throws UnknownHostException, SocketException, IOException, ConfigurationException
		{
			if (isOpen() && newHost.equals(host) && newPort == port)
				return;
			close();
			host = newHost;
			port = newPort;
			Socket s = new Socket(newHost, newPort);
			try
			{
				out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
				// the server reads and drops the client's address first
				write(InetAddress.getLocalHost().getHostAddress());
				in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
				Object answer = in.readObject();
				if (!(answer instanceof String) || ((String) answer).equals("NotAllowed"))
					throw new ConfigurationException("The server refused the connection: " + answer, 4);
				welcome = (String) answer;
			}
			catch (ClassNotFoundException e)
			{
				s.close();
				throw new IOException(e.getMessage());
			}
			catch (IOException e)
			{
				s.close();
				throw e;
			}
			catch (ConfigurationException e)
			{
				s.close();
				throw e;
			}
			socket = s;
			version++;
			lastUse = System.currentTimeMillis();
			startKeepAlive();
		}

		/** Connects to the server the program's settings name. */
		public void connect() throws ConfigurationException
		{
			try
			{
				open(AbstractApplication.GetApplicationServer(), AbstractApplication.GetApplicationServerPort());
			}
			catch (IOException e)
			{
				throw new ConfigurationException("Failed to connect to the server " + AbstractApplication.GetApplicationServer()
					+ " on port " + AbstractApplication.GetApplicationServerPort() + " : " + e.getMessage(), 4);
			}
		}

		private void write(Object request) throws IOException
		{
			out.writeUnshared(request);
			out.flush();
			// the shared query objects are sent again with new content
			out.reset();
		}

		/**
		 * Sends a request and returns the server's answer.
		 *
		 * @param waitForLock the request asks for a lock (kept for the callers; the server
		 *            answers at once either way)
		 * @param source the database that sends it
		 */
		public synchronized Object send(Object request, boolean waitForLock, Object source)
			throws IOException, ClassNotFoundException, LockException, ConfigurationException
		{
			if (!isOpen())
				throw new ConfigurationException("Not connected to the server", 4);
			Object answer;
			try
			{
				write(request);
				answer = in.readObject();
			}
			catch (IOException e)
			{
				close();
				throw e;
			}
			lastUse = System.currentTimeMillis();
			if (answer instanceof LockException)
				throw (LockException) answer;
			if (request instanceof SQLQuery && answer instanceof AbstractResultSet)
			{
				AbstractResultSet results = ((SQLQuery) request).GetResultSet();
				if (results != null)
					results.ShallowCopy((AbstractResultSet) answer);
			}
			return answer;
		}

		public Object send(SQLQuery query, Object source)
			throws IOException, ClassNotFoundException, LockException, ConfigurationException
		{
			return send((Object) query, false, source);
		}

		public Object sendCommand(String command, boolean waitForLock, Object source)
			throws IOException, ClassNotFoundException, LockException, ConfigurationException
		{
			return send(command, waitForLock, source);
		}

		public Object sendQuery(SQLQuery query, Object source)
			throws IOException, ClassNotFoundException, LockException, ConfigurationException
		{
			return send((Object) query, false, source);
		}

		/** Keeps an idle connection open; the server drops one that is silent for a minute. */
		private void startKeepAlive()
		{
			final Socket current = socket;
			keepAlive = new Thread("Server keep-alive")
			{
				public void run()
				{
					while (socket == current && current != null)
					{
						try
						{
							Thread.sleep(KEEP_ALIVE_MILLIS / 3);
							synchronized (Connection.this)
							{
								if (socket != current)
									return;
								if (System.currentTimeMillis() - lastUse >= KEEP_ALIVE_MILLIS)
									send("KeepAlive", false, null);
							}
						}
						catch (Exception e)
						{
							return;
						}
					}
				}
			};
			keepAlive.setDaemon(true);
			keepAlive.start();
		}

		public synchronized void close()
		{
			if (socket == null)
				return;
			try
			{
				// the server answers "Bye" and closes its end
				write("Bye");
				socket.setSoTimeout(2000);
				in.readObject();
			}
			catch (Exception e)
			{
				// the server may already be gone
			}
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			socket = null;
			out = null;
			in = null;
			loggedIn = false;
		}

		public synchronized boolean isOpen()
		{
			return socket != null && !socket.isClosed();
		}

		public boolean isReady()
		{
			return isOpen();
		}

		public boolean isConnected()
		{
			return isOpen();
		}

		public boolean isAvailable()
		{
			return isOpen();
		}

		public String getHost()
		{
			return host;
		}

		public int getPort()
		{
			return port;
		}

		public String getWelcome()
		{
			return welcome;
		}

		public int getVersion()
		{
			return version;
		}

		public boolean isLoggedIn()
		{
			return loggedIn;
		}

		public void setLoggedIn(boolean loggedIn)
		{
			this.loggedIn = loggedIn;
		}
	}
}
