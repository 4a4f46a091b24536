/*
 * Four public constructors map their different argument orders onto one private constructor, which
 * stores the settings. A caller must run connect() before any folder or upload call; it retries
 * open(), then settles the working folder into remotePath, creating missing folders if allowed.
 * After open() succeeds, exactly one of ftp or sftp is set, and each folder or upload method
 * branches on sftp first. Most server calls copy the server's answer into lastReply, so errors
 * carry the last reply as their message. The upload methods recurse through the local tree below
 * the current remote folder, checking the cancel state between files; disconnect() or
 * closeConnection() ends the session.
 */
package com.evdevel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Sends local files and folders to an FTP server (plain, FTPES or FTPS, through commons-net)
 * or an SFTP server (through SftpClient): it connects with retries, goes to the remote folder,
 * makes the folders that are missing and uploads. Timeouts and the delay between retries are
 * in seconds. The last reply of the server is kept for the connection test.
 */
public class FtpUploader
{
	private String localPath;
	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private String remotePath;
	private final int mode;
	private final int serverType;
	private final boolean useProxy;
	private final String proxyHost;
	private final int proxyPort;
	private final String proxyUser;
	private final String proxyPassword;
	private final int proxyType;
	private final ResourceBundle bundle;
	private final int retryCount;
	private final int retryDelay;
	private final int readTimeout;
	private final int connectTimeout;
	private final boolean createDirectories;

	private FTPClient ftp;
	private SftpClient sftp;
	private String startDirectory;
	private String lastReply = "";
	private String existsCommand;
	private TransferOptions transferOptions;
	/**
	 * Volatile so that abort() called from another thread is seen by the loops in connect() and
	 * uploadFolderContents().
	 */
	private volatile boolean aborted;

	/** Uploads to a profile; localPath is the file or folder upload() sends. */
	public FtpUploader(String localPath, FtpProfile profile, ResourceBundle bundle, int retryCount, int retryDelay, int readTimeout,
		int connectTimeout, boolean createDirectories)
	{
		// The profile's own timeouts replace the given global ones unless the profile follows the
		// global setting; user comes before folder here, matching the private constructor's order.
		this(localPath, profile.getHost(), profile.getPort(), profile.getUserName(), profile.getFolder(), profile.getPassword(),
			profile.getMode(), profile.getServerType(), profile.isUseProxy(), profile.getProxyHost(), profile.getProxyPort(),
			profile.getProxyUserName(), profile.getProxyPassword(), profile.getProxyMethod(), bundle, retryCount, retryDelay,
			profile.isUseGlobalTimeout() ? readTimeout : profile.getReadTimeout(),
			profile.isUseGlobalTimeout() ? connectTimeout : profile.getConnectionTimeout(), createDirectories);
	}

	/** Uploads to a plain FTP server without proxy. */
	public FtpUploader(String localPath, String host, int port, String remotePath, String user, String password, int mode,
		ResourceBundle bundle, int retryCount, int retryDelay, int readTimeout, int connectTimeout)
	{
		this(localPath, host, port, user, remotePath, password, mode, FtpProfile.kFtp, false, null, 0, null, null,
			FtpProfile.kProxyUserAtHost, bundle, retryCount, retryDelay, readTimeout, connectTimeout, true);
	}

	/**
	 * Uploads with the settings of a report destination; connectionSettings are the connect
	 * and read timeouts, the retry count and the delay, as FtpProfile gives them.
	 */
	public FtpUploader(String localPath, String host, int port, String user, String remotePath, String password, int mode,
		String proxyUser, int proxyPort, String proxyHost, String proxyPassword, int proxyType, boolean useSsl, int serverTimeout,
		int connectionMode, ResourceBundle bundle, boolean useProxy, int[] connectionSettings)
	{
		// Index 0 gives the connect timeout, 2 the retry count and 3 the retry delay; the read
		// timeout comes from serverTimeout, not from index 1, and useSsl selects explicit TLS
		// (FTPES).
		this(localPath, host, port, user, remotePath, password, connectionMode, useSsl ? FtpProfile.kFtpes : FtpProfile.kFtp, useProxy,
			proxyHost, proxyPort, proxyUser, proxyPassword, proxyType, bundle, connectionSettings[2], connectionSettings[3], serverTimeout,
			connectionSettings[0], true);
	}

	/** Uploads the link pages; secure means SFTP. */
	public FtpUploader(String localPath, String host, String user, boolean passive, String remotePath, String password, int port,
		boolean secure, boolean createDirectories, String proxyHost, String proxyPassword, int proxyPort, String proxyUser,
		int proxyType, boolean useProxy, ResourceBundle bundle, int timeout, String remoteSubfolder)
	{
		// A single attempt with no delay, and the one timeout serves both connect and read; the
		// subfolder is appended to the remote path with joinPath.
		this(localPath, host, port, user, joinPath(remotePath, remoteSubfolder), password, passive ? FtpProfile.kPassiveMode
			: FtpProfile.kActiveMode, secure ? FtpProfile.kSftp : FtpProfile.kFtp, useProxy, proxyHost, proxyPort, proxyUser,
			proxyPassword, proxyType, bundle, 1, 0, timeout, timeout, createDirectories);
	}

	private FtpUploader(String localPath, String host, int port, String user, String remotePath, String password, int mode,
		int serverType, boolean useProxy, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, int proxyType,
		ResourceBundle bundle, int retryCount, int retryDelay, int readTimeout, int connectTimeout, boolean createDirectories)
	{
		this.localPath = localPath;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.remotePath = remotePath == null ? "" : remotePath;
		this.mode = mode;
		this.serverType = serverType;
		this.useProxy = useProxy;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.proxyType = proxyType;
		this.bundle = bundle;
		// At least one attempt is always made, so a retry count of 0 or less still connects once.
		this.retryCount = Math.max(1, retryCount);
		this.retryDelay = retryDelay;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		this.createDirectories = createDirectories;
	}

	private static String joinPath(String path, String sub)
	{
		if (sub == null || sub.length() == 0)
			return path;
		if (path == null || path.length() == 0)
			return sub;
		// Adds a slash only when neither side has one: ("pub", "img") gives "pub/img", and so do
		// ("pub/", "img") and ("pub", "/img").
		return path.endsWith("/") || sub.startsWith("/") ? path + sub : path + "/" + sub;
	}

	// ---- session ----------------------------------------------------------------------------

	/** Connects and logs in, trying again as the retry settings say, then enters the remote folder. */
	public void connect() throws Exception
	{
		aborted = false;
		Exception failure = null;
		// When cancelled before the first attempt, failure stays null and the isConnected() check
		// below throws instead.
		for (int attempt = 0; attempt < retryCount && !isCanceled(); attempt++)
		{
			if (attempt > 0 && retryDelay > 0)
				Thread.sleep(retryDelay * 1000L);
			try
			{
				open();
				// Clears the failure of an earlier attempt so that a later success is not reported
				// as an error.
				failure = null;
				break;
			}
			catch (Exception e)
			{
				failure = e;
				// Drops the half-opened client so the next attempt builds a fresh one and
				// isConnected() sees no stale connection.
				closeConnection();
			}
		}
		if (failure != null)
			throw failure;
		if (!isConnected())
			throw new FTPException(lastReply);
		startDirectory = getCurrentDirectory();
		if (remotePath.length() > 0)
		{
			if (!changeDirectory(remotePath))
			{
				if (!createDirectories)
					throw new FTPException(lastReply);
				// A relative path is built below the folder the login landed in; an absolute one
				// is built from the root.
				createDirectories(remotePath.startsWith("/") ? "" : startDirectory, remotePath);
				if (!changeDirectory(remotePath))
					throw new FTPException(lastReply);
			}
			// Stores the server's absolute form of the folder, so resetSession() and
			// createDirectories() can return to it after moving elsewhere.
			remotePath = getCurrentDirectory();
		}
		else
			remotePath = startDirectory;
	}

	private boolean isConnected()
	{
		// The SFTP client is checked first; with neither client set the result is false.
		return sftp != null ? sftp.isConnected() : ftp != null && ftp.isConnected();
	}

	private void open() throws Exception
	{
		if (serverType == FtpProfile.kSftp)
		{
			// Settings are kept in seconds and converted to milliseconds here, as they are for the
			// FTP client below.
			sftp = new SftpClient(host, port, user, password, connectTimeout * 1000, readTimeout * 1000, retryCount, retryDelay);
			sftp.connect();
			lastReply = sftp.getStatus();
			return;
		}
		// The FTPSClient flag selects implicit TLS (true) or explicit TLS negotiated after
		// connecting (false).
		if (serverType == FtpProfile.kFtps)
			ftp = new FTPSClient(true);
		else if (serverType == FtpProfile.kFtpes)
			ftp = new FTPSClient(false);
		else
			ftp = new FTPClient();
		ftp.setConnectTimeout(connectTimeout * 1000);
		ftp.setDefaultTimeout(readTimeout * 1000);
		ftp.setDataTimeout(readTimeout * 1000);
		String connectHost = host;
		int connectPort = port;
		String loginUser = user;
		// The proxy is used only when it is enabled and has a non-empty host; its user and
		// password are only used by the user@host method.
		if (useProxy && proxyHost != null && proxyHost.length() > 0)
		{
			if (proxyType == FtpProfile.kProxyUserAtHost)
			{
				// the proxy server logs in to the real server for user@host
				connectHost = proxyHost;
				connectPort = proxyPort;
				// The real server goes into the user name: user "u", host "h", port 2121 gives
				// "u@h:2121"; on port 21 it gives "u@h".
				loginUser = user + "@" + host + (port != 21 ? ":" + port : "");
			}
			else
				ftp.setProxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort)));
		}
		ftp.connect(connectHost, connectPort);
		lastReply = ftp.getReplyString();
		// The greeting must be a 2xx reply; otherwise the attempt fails and connect() may retry.
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
			throw new FTPException(lastReply);
		// Set only after connect(), because the socket timeout applies to an open socket.
		ftp.setSoTimeout(readTimeout * 1000);
		if (useProxy && proxyType == FtpProfile.kProxyUserAtHost && proxyUser != null && proxyUser.length() > 0)
		{
			// the proxy's own login comes first
			if (!ftp.login(proxyUser, proxyPassword == null ? "" : proxyPassword))
				throw new FTPException(ftp.getReplyString());
		}
		if (!ftp.login(loginUser, password == null ? "" : password))
			throw new FTPException(ftp.getReplyString());
		// PBSZ 0 and PROT P make the data channel encrypted as well, not only the control channel.
		if (ftp instanceof FTPSClient)
		{
			((FTPSClient) ftp).execPBSZ(0);
			((FTPSClient) ftp).execPROT("P");
		}
		if (mode == FtpProfile.kPassiveMode)
			ftp.enterLocalPassiveMode();
		else
			ftp.enterLocalActiveMode();
		// Binary type sends the bytes unchanged, with no line-ending conversion.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		lastReply = ftp.getReplyString();
	}

	/** Logs out and closes the connection. */
	public void disconnect() throws Exception
	{
		// The finally block clears both clients even when logout throws.
		try
		{
			if (ftp != null && ftp.isConnected())
			{
				ftp.logout();
				lastReply = ftp.getReplyString();
			}
			if (sftp != null)
				sftp.disconnectIfConnected();
		}
		finally
		{
			closeConnection();
		}
	}

	/** Closes the connection without logging out. */
	public void closeConnection()
	{
		try
		{
			// Errors on close are swallowed and both fields are cleared, so the next open() always
			// starts with new clients.
			if (ftp != null && ftp.isConnected())
				ftp.disconnect();
		}
		catch (IOException e)
		{
			// the connection is gone either way
		}
		if (sftp != null)
			sftp.disconnectIfConnected();
		ftp = null;
		sftp = null;
	}

	public void close()
	{
		closeConnection();
	}

	/** Stops the transfer under way and any that would follow. */
	public void abort()
	{
		// On FTP the running transfer is also interrupted; on SFTP only the flag acts, stopping
		// the upload before the next file.
		aborted = true;
		try
		{
			if (ftp != null && ftp.isConnected())
				ftp.abort();
		}
		catch (IOException e)
		{
			// the transfer stops when the connection closes
		}
	}

	/** Goes back to the folder the upload started in. */
	public void resetSession() throws Exception
	{
		// After connect(), remotePath holds the absolute folder, so this returns there from
		// anywhere.
		changeDirectory(remotePath);
	}

	public String getLastReply()
	{
		return lastReply == null ? "" : lastReply.trim();
	}

	public void setTransferOptions(TransferOptions options)
	{
		transferOptions = options;
	}

	private boolean isCanceled()
	{
		return aborted || (transferOptions != null && transferOptions.isCanceled());
	}

	// ---- remote folders ---------------------------------------------------------------------

	public String getRemotePath()
	{
		return remotePath;
	}

	public void setRemotePath(String path)
	{
		// Only changes where resetSession() and createDirectories() return to; the working folder
		// is not changed.
		remotePath = path;
	}

	public String getCurrentDirectory() throws Exception
	{
		if (sftp != null)
			return sftp.getWorkingDirectory();
		String dir = ftp.printWorkingDirectory();
		lastReply = ftp.getReplyString();
		if (dir == null)
			throw new FTPException(lastReply);
		return dir;
	}

	public boolean changeDirectory(String path) throws Exception
	{
		if (sftp != null)
		{
			try
			{
				if (path.startsWith("/"))
					sftp.enterDirectory("/" + path);
				else
					sftp.enterDirectory(path);
				return true;
			}
			catch (Exception e)
			{
				// String.valueOf turns a missing message into "null" rather than failing.
				lastReply = String.valueOf(e.getMessage());
				return false;
			}
		}
		boolean ok = ftp.changeWorkingDirectory(path);
		lastReply = ftp.getReplyString();
		return ok;
	}

	/** Makes a folder in the parent folder. */
	public boolean makeDirectory(String parent, String name) throws Exception
	{
		// With no parent, the name is taken relative to the current remote folder.
		String path = parent == null || parent.length() == 0 ? name : joinPath(parent, name);
		if (sftp != null)
		{
			// On SFTP a failure shows in the return value; on FTP a failure throws, so the FTP
			// branch returns only true.
			boolean made = sftp.createDirectory(path.startsWith("/") ? "/" + path : path);
			lastReply = sftp.getStatus();
			return made;
		}
		boolean ok = ftp.makeDirectory(path);
		lastReply = ftp.getReplyString();
		if (!ok)
			throw new FTPException(lastReply);
		return ok;
	}

	/** Makes every folder of path (such as "/a/b/c") that is missing below base. */
	public void createDirectories(String base, String path) throws Exception
	{
		String current = base == null ? "" : base;
		// Folders are probed by entering them, which moves the working folder; the call after the
		// loop moves it back. With base "/home/u" and path "a/b", "/home/u/a" is entered or made
		// in "/home/u", then "/home/u/a/b" in "/home/u/a".
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++)
		{
			// Skips the empty parts that leading, doubled or trailing slashes leave.
			if (parts[i].length() == 0)
				continue;
			// For an absolute path with an empty base, the first parent is "/": "/a/b" probes
			// "/a", then "/a/b".
			String next = joinPath(current.length() == 0 && path.startsWith("/") ? "/" : current, parts[i]);
			if (!changeDirectory(next))
				makeDirectory(current.length() == 0 && path.startsWith("/") ? "/" : current, parts[i]);
			current = next;
		}
		changeDirectory(base == null || base.length() == 0 ? remotePath : base);
	}

	public void removeDirectory(String path) throws Exception
	{
		if (sftp != null)
		{
			sftp.removeDirectory(path);
			lastReply = sftp.getStatus();
			return;
		}
		boolean ok = ftp.removeDirectory(path);
		lastReply = ftp.getReplyString();
		if (!ok)
			throw new FTPException(lastReply);
	}

	public void deleteFile(String path) throws Exception
	{
		if (sftp != null)
		{
			sftp.deleteFile(path);
			lastReply = sftp.getStatus();
			return;
		}
		boolean ok = ftp.deleteFile(path);
		lastReply = ftp.getReplyString();
		if (!ok)
			throw new FTPException(lastReply);
	}

	/** The entries (RemoteEntry) of the remote folder, of the current one for null. */
	public ArrayList listFiles(String path) throws Exception
	{
		if (sftp != null)
		{
			ArrayList entries = sftp.listFiles(path);
			return entries != null ? entries : new ArrayList();
		}
		// A null path lists the current folder; null entries and "." and ".." are left out, so
		// callers see only real children.
		FTPFile[] files = path == null ? ftp.listFiles() : ftp.listFiles(path);
		lastReply = ftp.getReplyString();
		ArrayList entries = new ArrayList();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i] != null && !".".equals(files[i].getName()) && !"..".equals(files[i].getName()))
				entries.add(new RemoteEntry(files[i].getName(), files[i].isDirectory(), files[i].getSize()));
		return entries;
	}

	// ---- uploads ----------------------------------------------------------------------------

	/** The local file or folder upload() sends. */
	public void setSourceFile(String path)
	{
		localPath = path;
	}

	public void setUploadPath(String path)
	{
		localPath = path;
	}

	public void selectLocalDirectory(String path)
	{
		localPath = path;
	}

	/** The local file or folder send() uploads. */
	public void setExistsCommand(String path)
	{
		// Despite its name, this only stores the local path that send() uploads.
		existsCommand = path;
	}

	/** Sends the local file, or the files of the local folder, into the current remote folder. */
	public void upload() throws Exception
	{
		uploadPath(new File(localPath));
	}

	public void uploadCurrentDirectory() throws Exception
	{
		uploadPath(new File(localPath));
	}

	public void send() throws Exception
	{
		uploadPath(new File(existsCommand));
	}

	private void uploadPath(File source) throws Exception
	{
		if (isCanceled())
			return;
		// Anything that is not a directory, a missing path included, goes to uploadFile, which
		// throws for a missing file.
		if (!source.isDirectory())
		{
			uploadFile(source);
			return;
		}
		// Only the folder's contents are sent, into the current remote folder; no remote folder is
		// made for the top folder itself.
		uploadFolderContents(source);
	}

	private void uploadFolderContents(File folder) throws Exception
	{
		// An unreadable folder gives null, and then nothing is sent.
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length && !isCanceled(); i++)
		{
			if (files[i].isDirectory())
			{
				// Remembers the remote folder so it can be restored after the subfolder's
				// recursion; otherwise later siblings would land inside the subfolder.
				String here = getCurrentDirectory();
				if (!changeDirectory(files[i].getName()))
				{
					// Enters the remote folder if it exists, otherwise makes it in the current
					// folder; a second failure to enter it ends the upload.
					makeDirectory(null, files[i].getName());
					if (!changeDirectory(files[i].getName()))
						throw new FTPException(lastReply);
				}
				uploadFolderContents(files[i]);
				changeDirectory(here);
			}
			else
				uploadFile(files[i]);
		}
	}

	private void uploadFile(File file) throws Exception
	{
		// A vanished file fails with its local path as the message.
		if (!file.exists())
			throw new FTPException(file.getPath());
		if (sftp != null)
		{
			sftp.upload(file, transferOptions, "/" + file.getName());
			lastReply = sftp.getStatus();
			return;
		}
		// The try-with-resources block closes the stream even when storeFile fails or throws; the
		// file is stored under its plain name in the current remote folder.
		try (InputStream in = new FileInputStream(file))
		{
			boolean ok = ftp.storeFile(file.getName(), in);
			lastReply = ftp.getReplyString();
			if (!ok)
				throw new FTPException(lastReply);
		}
	}
}
