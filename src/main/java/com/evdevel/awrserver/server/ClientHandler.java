package com.evdevel.awrserver.server;

import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.application.ApplicationSettings;
import com.evdevel.awrserver.db.SQLCrossMonthQuery;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.awrserver.project.ProjectManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

/**
 * This thread is responsible for communicating with one client.
 * Once a connection is received from server socket, it will activate a ClientHandler object
 * by creating an instance and calling the start() method.
 */
class ClientHandler extends BackgroundTask {

	private Socket 					clientSocket = null;
	private ProjectManager 			dataManager = null;
	private ApplicationSettings 	applicationSettings = null;
	private String 					dataDir;
	private ServerConfig 			addressFilter;
	private static int 				connectionCounter = 0;
	private ObjectOutputStream 		objectOut;
	private RequestHandler 			requestHandler;
	private Integer 				threadId;
	private ObjectInputStream 		objectIn;
	private static final int 		MAX_IDLE_TICKS = 120; // after 60 seconds of idle time, the connection is closed
	public static final int			BUFFER_SIZE = 1024 * 1024;  // 1 MB		
	
	ClientHandler(Socket clientSocket, String dataDir, ProjectManager dataManager, 
			   ApplicationSettings applicationSettings, ServerConfig addressFilter 	) {
		super();
		this.clientSocket = clientSocket;
		try {
			this.clientSocket.setSoTimeout(500);
		} catch (SocketException e) {
		} // half a second wait, we don't want to be stuck forever on readObject()
		this.dataDir = dataDir;
		this.dataManager = dataManager;
		this.applicationSettings = applicationSettings;
		this.addressFilter = addressFilter;
		this.threadId = ++ClientHandler.connectionCounter;
        ServerApplication.log(Level.CONFIG, "Server thread started");
	}
	
	private void writeResponse(Object objectResponse) throws IOException {
		
		if(objectOut == null) {
			objectOut = new ObjectOutputStream(new BufferedOutputStream(clientSocket.getOutputStream(), BUFFER_SIZE));
		}
		
		objectOut.writeUnshared(objectResponse);
		objectOut.flush();
		
		// causes problems to keep the old instances in memory
		objectOut.reset();			
	}
	
	/**
	 * Runs the thread until the Server is stopped
	 */
	public void run() {
		try {
			objectIn = new ObjectInputStream(new BufferedInputStream(clientSocket.getInputStream(), BUFFER_SIZE));
			requestHandler = new RequestHandler(threadId, dataDir, dataManager, applicationSettings, clientSocket.getInetAddress().getHostAddress());

			// check whether the client address is allowed to connect
			Object response = null;
			boolean abort = false;
			
			if( !addressFilter.isAllowed(InetAddress.getAllByName(clientSocket.getInetAddress().getHostAddress())) ) {
				response = "NotAllowed";
				abort = true;
			} else {
				response = requestHandler.handleRequest(null); //welcome message
			}

			//flush the initial request (the IP), not used
			try {
				if (!abort)
					objectIn.readObject();
			} catch(SocketTimeoutException e) {
				// it is OK, the client is not sending any IP address
			}
			
			writeResponse(response);
			int idleTicks = 0; // the number of times when the socket.read was idle

			while (!abort && WrapperServiceBase.isRunning()) {

				Object in = null;
				
				try {
					in = objectIn.readObject();
				} catch(SocketTimeoutException e) {
					idleTicks ++;
					if(idleTicks > MAX_IDLE_TICKS)
					{
						dataManager.logClientTimeout(threadId);					
						break; // exit from this thread, the socket gets closed
					}
					else
					{
						continue; // continue to wait instead of exit the method
					}
				}
				
				idleTicks = 0; // reset the counter
				
				if (in == null) {
					break;
				}

				if (in instanceof String) {
					
					if (((String) in).equals("KeepAlive")) {
						
						writeResponse("KeepAlive");
						continue;
					}

					response = requestHandler.handleRequest((String) in);
					
				} else if (in instanceof SQLCrossMonthQuery) {
					SQLCrossMonthQuery query = (SQLCrossMonthQuery) in;
					response = requestHandler.runQuery("dateSql", query);
					
				} else if (in instanceof SQLQuery) {
					SQLQuery query = (SQLQuery) in;
					response = requestHandler.runQuery("sql", query);
					
				} else {
                    ServerApplication.log(Level.INFO, "Server thread encountered an unexpected input type: " + in.getClass());
					response = null;
				}

				abort = (response == null) || (response instanceof String && response.equals("Bye"));
				
				writeResponse(response);
				
				// memory monitor for server instance
				ServerApplication.logMemoryUsageSampled();
			} 

			if(WrapperServiceBase.isRunning())
                ServerApplication.log(Level.FINE, "Server thread finished");
			
		} catch (SocketException e) {
            ServerApplication.log(Level.FINE, "Server thread could not receive data from client (connection reset by peer): ", e);
		} catch (IOException e) {
            ServerApplication.log(Level.FINE, "Server thread encountered an error: ", e);
		} catch (ClassNotFoundException e) {
            ServerApplication.log(Level.INFO, "Server thread encountered an error: ", e);
		} catch (Exception e) {
            ServerApplication.log(Level.INFO, "Server thread encountered an error: ", e);
		} finally {
			cleanup();
		}
	}
	
	void cleanup() {
		//Clean up
		if (objectOut != null) {
			try {
				objectOut.close();
			} catch (IOException e) {
                ServerApplication.log(Level.INFO, "Server thread failed to close output stream: ", e);
			}
		}
		
		if(objectIn != null)
		{
			try	{ 
				objectIn.close();
			}
			catch(IOException e) {
                ServerApplication.log(Level.INFO, "Server thread failed to close input stream: ", e);
			}
		}
		
		if(WrapperServiceBase.isRunning())
            ServerApplication.log(Level.FINE, "Server thread cleaning up and exiting.");
		
		try {
			clientSocket.close();
		} catch (IOException e) {
            ServerApplication.log(Level.INFO, "Server thread failed to close socket: ", e);
		} finally {
			clientSocket = null;
		}
		
		try {
			dataManager.handleClientDisconnect(threadId);
			applicationSettings.removeClient(threadId);

			if(requestHandler != null)
				requestHandler.close();

		} catch (ConfigurationException e) {
            ServerApplication.log(Level.INFO, "Server thread failed to clean up: ", e);
		}
	}
}
