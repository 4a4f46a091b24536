/*
 * Opens sockets through the runtime's default SSL socket factory, looked up again on each call.
 * The overload taking connection parameters binds to the local address first and then connects
 * with their timeout.
 */
package com.evdevel.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Lets commons-httpclient open its HTTPS connections through the SSL socket factory of the
 * Java runtime, with the connect timeout of the connection parameters.
 */
public class SocketFactoryAdapter implements SecureProtocolSocketFactory
{
	private static SSLSocketFactory factory()
	{
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return factory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return factory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
		throws IOException
	{
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		// No parameters, or a timeout of 0, takes the four-argument path, which sets no connect
		// timeout; a timeout of 5000 limits the connect below to 5 seconds.
		if (timeout == 0)
			return createSocket(host, port, localAddress, localPort);
		Socket socket = factory().createSocket();
		boolean connected = false;
		try
		{
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
			connected = true;
			return socket;
		}
		finally
		{
			// Any exception from bind or connect leaves the flag false, so the unconnected socket
			// is closed while the exception still propagates.
			if (!connected)
			{
				try
				{
					socket.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return factory().createSocket(socket, host, port, autoClose);
	}
}
