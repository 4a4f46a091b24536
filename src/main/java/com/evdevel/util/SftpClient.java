package com.evdevel.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * All SFTP related file operations will be called on this class. Implements
 * the core RemoteFileSystem interface.
 */
public class SftpClient implements RemoteFileSystem {

	private Session session;
	private ChannelSftp channel;
	private int port;
	private int timeout;
	private String workingDir;

	/**
	 * Constructor.
	 * 
	 * @param remoteHost
	 *            Remote host
	 * @param port
	 *            Remote port
	 * @param user
	 *            User name
	 * @param password
	 *            Password
	 * @param connectTimeout
	 *            Connection time out
	 * @param dataConnectionTimeout
	 *            Data time out
	 */
	public SftpClient(String remoteHost, int port, String user, String password,
			int connectTimeout, int dataConnectionTimeout, int maxRetries,
			int timeBetweenRetries) {

		try {
			session = (new JSch()).getSession(user, remoteHost, port);
		} catch (JSchException e) {
		}

		session.setConfig("StrictHostKeyChecking", "no");
		session.setPassword(password);
		this.port = connectTimeout;
		timeout = dataConnectionTimeout;
	}

	/**
	 * Connects the session, opens the SFTP channel and remembers the initial
	 * working directory.
	 * 
	 * @throws Exception
	 */
	public void connect() throws Exception {
		try {
			// Connect and login
			session.connect(port);
			Channel channel = session.openChannel("sftp");
			channel.connect();
			this.channel = (ChannelSftp) channel;

			// Set time outs
			session.setTimeout(this.timeout);

			// Get current directory
			this.workingDir = this.channel.realpath(".");
		} catch (JSchException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Disconnect if possible
	 */
	public void disconnectIfConnected() {
		if (session.isConnected())
			session.disconnect();
	}

	public boolean isConnected() {
		return (channel != null) && channel.isConnected() && session != null
				&& session.isConnected();
	}

	/**
	 * Enters a directory specified by path
	 * 
	 * @param path
	 *            Path
	 * @throws Exception
	 */
	public void enterDirectory(String path) throws Exception {
		channel.cd(normalizePath(path));
	}

	/**
	 * Returns the current working directory
	 * 
	 * @return Current directory
	 * @throws Exception
	 */
	public String getWorkingDirectory() throws Exception {
		return channel.pwd();
	}

	/**
	 * Removes a directory from the remote site
	 * 
	 * @param path
	 *            Path of the directory to remove
	 * @throws Exception
	 */
	public void removeDirectory(String path) throws Exception {
		channel.rmdir(normalizePath(path));
	}

	/**
	 * Removes a file from the remote site
	 * 
	 * @param path
	 *            Path of the file to remove
	 * @throws Exception
	 */
	public void deleteFile(String path) throws Exception {
		channel.rm(normalizePath(path));
	}

	public void disconnect() throws Exception {
		session.disconnect();
	}

	/**
	 * Creates the directory unless it already exists.
	 * 
	 * @param path
	 * @return true if the directory was created
	 * @throws Exception
	 */
	public boolean createDirectory(String path) throws Exception {
		path = normalizePath(path);
		if (!exists(path)) {
			channel.mkdir(path);
			return true;
		} else {
			return false;
		}
	}

	public String getStatus() {
		return "OK";
	}

	/**
	 * Uploads a file to the remote server.
	 * 
	 * @param file
	 *            Local file
	 * @throws Exception
	 */
	public void upload(File file, TransferOptions options,
			String customFileName) throws Exception {

		String fileName = customFileName;
		channel.put(file.getAbsolutePath(), "." + fileName,
				ChannelSftp.OVERWRITE);
	}

	/**
	 * Returns an input stream for the file specified by path
	 * 
	 * @param path
	 *            Path of the file
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream download(String path) throws Exception {
		return channel.get(path);
	}

	public void flush() {
	}

	private String normalizePath(String path) {
		if (path == null)
			return ".";

		if (path.startsWith("/"))
			path = path.substring(1);

		// If a directory is empty or only has / (slash) after the / we return
		// .
		if (path.length() == 0)
			path = ".";

		return path;
	}

	private boolean exists(String path) throws Exception {
		try {
			return channel.stat(path) != null;
		} catch (SftpException e) {
			return false;
		}
	}

	public boolean changeDirectory(String path) throws Exception {
		returnToWorkingDirectory();
		channel.cd(normalizePath(path));
		return true;
	}

	public ArrayList listFiles() throws Exception {
		return listFiles(null);
	}

	@SuppressWarnings("unchecked")
	public ArrayList listFiles(String dirName) throws Exception {
		if (dirName != null)
			changeDirectory(dirName);

		Vector entries = channel.ls(".");
		if (entries == null || entries.size() == 0)
			return null;

		ArrayList result = new ArrayList();
		for (Object o : entries) {
			String filename = ((ChannelSftp.LsEntry) o).getFilename();
			if (!filename.equals(".") && !filename.equals("..")) {
				result.add(new RemoteEntry((ChannelSftp.LsEntry) o));
			}
		}
		return result;
	}

	public void returnToWorkingDirectory() throws SftpException {
		channel.cd(workingDir);
	}

	public void changeToParent() throws Exception {
		channel.cd("..");
	}
}
