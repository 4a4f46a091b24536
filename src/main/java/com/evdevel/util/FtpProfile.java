package com.evdevel.util;

import java.util.ResourceBundle;

import com.evdevel.ui.FtpSettingsPanel;

/**
 * One FTP destination of the address book: server, port, folder and login, the transfer mode,
 * the kind of server (0 FTP, 1 SFTP, 2 FTPES, 3 FTPS), an optional proxy (method -10 user@host,
 * -11 SOCKS4, -12 SOCKS5) and the timeouts, which follow the global FTP settings unless the
 * profile has its own.
 */
public class FtpProfile
{
	public static final int kActiveMode = 0;
	public static final int kPassiveMode = 1;
	public static final int kFtp = 0;
	public static final int kSftp = 1;
	public static final int kFtpes = 2;
	public static final int kFtps = 3;
	public static final int kProxyUserAtHost = -10;
	public static final int kProxySocks4 = -11;
	public static final int kProxySocks5 = -12;

	private final ResourceBundle bundle;
	private int id = -1;
	private String name = "";
	private String server = "";
	private int port = 21;
	private String folder = "";
	private String userName = "";
	private String password = "";
	private int mode = -1;
	private int serverType = kFtp;
	private boolean useProxy;
	private String proxyHost = "";
	private int proxyPort = 21;
	private String proxyUserName = "";
	private String proxyPassword = "";
	private int proxyMethod = kProxyUserAtHost;
	private boolean useGlobalTimeout = true;
	private int connectionTimeout;
	private int readTimeout;

	public FtpProfile(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}

	public int getId()
	{
		return id;
	}

	public int getProfileId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public String getProfileName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name == null ? "" : name;
	}

	/** The name, or the server when the profile has none. */
	public String getDisplayName()
	{
		if (name.length() > 0)
			return name;
		return server.length() > 0 ? server : Message.Arg(bundle, "ftp.profile");
	}

	/** The name, as the profile dialog edits it. */
	public String getDescription()
	{
		return name;
	}

	public void setDescription(String description)
	{
		setName(description);
	}

	public String getServer()
	{
		return server;
	}

	public String getHost()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server == null ? "" : server.trim();
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/** The remote folder the files go to. */
	public String getFolder()
	{
		return folder;
	}

	public String getRemoteDirectory()
	{
		return folder;
	}

	public String getDestinationPath()
	{
		return folder;
	}

	/** The folder below the remote folder; profiles keep none of their own. */
	public String getRemoteSubfolder()
	{
		return "";
	}

	public void setFolder(String folder)
	{
		this.folder = folder == null ? "" : folder;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getUser()
	{
		return userName;
	}

	public String getUsername()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName == null ? "" : userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password == null ? "" : password;
	}

	/** The mode the profile was saved with, -1 when it follows the global setting. */
	public int getSavedMode()
	{
		return mode;
	}

	/** The transfer mode in use: 0 active, 1 passive. */
	public int getMode()
	{
		if (mode == -1)
			return FtpSettingsPanel.isPassiveMode() ? kPassiveMode : kActiveMode;
		return mode;
	}

	public int getConnectionMode()
	{
		return getMode();
	}

	public boolean isPassiveMode()
	{
		return getMode() == kPassiveMode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getServerType()
	{
		return serverType;
	}

	public int getProtocolType()
	{
		return serverType;
	}

	/** The order the kinds of server sort in: FTP, SFTP, FTPES, FTPS. */
	public int getProtocolRank()
	{
		return serverType;
	}

	public void setServerType(int serverType)
	{
		this.serverType = serverType;
	}

	/** True for an SFTP (SSH) server, the secure upload the link page generator asks for. */
	public boolean isSecure()
	{
		return serverType == kSftp;
	}

	/** True for FTP over TLS, explicit (FTPES) or implicit (FTPS). */
	public boolean isUseSsl()
	{
		return serverType == kFtpes || serverType == kFtps;
	}

	/** Missing remote folders are made on upload. */
	public boolean isCreateDirectories()
	{
		return true;
	}

	public boolean isUseProxy()
	{
		return useProxy;
	}

	public void setUseProxy(boolean useProxy)
	{
		this.useProxy = useProxy;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost == null ? "" : proxyHost.trim();
	}

	public int getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public String getProxyUserName()
	{
		return proxyUserName;
	}

	public String getProxyUsername()
	{
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName)
	{
		this.proxyUserName = proxyUserName == null ? "" : proxyUserName;
	}

	public String getProxyPassword()
	{
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword)
	{
		this.proxyPassword = proxyPassword == null ? "" : proxyPassword;
	}

	public int getProxyMethod()
	{
		return proxyMethod;
	}

	public int getProxyType()
	{
		return proxyMethod;
	}

	public void setProxyMethod(int proxyMethod)
	{
		this.proxyMethod = proxyMethod;
	}

	public boolean isUseGlobalTimeout()
	{
		return useGlobalTimeout;
	}

	public void setUseGlobalTimeout(boolean useGlobalTimeout)
	{
		this.useGlobalTimeout = useGlobalTimeout;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	/** The read timeout in use: the profile's own, or the global one. */
	public int getTimeout()
	{
		return useGlobalTimeout ? FtpSettingsPanel.getReadTimeout() : readTimeout;
	}

	public int getServerTimeout()
	{
		return getTimeout();
	}

	/**
	 * The connection settings in use: connect timeout, read timeout, retry count and delay
	 * between retries, the timeouts being the profile's own or the global ones.
	 */
	public int[] getConnectionSettings()
	{
		return new int[] { useGlobalTimeout ? FtpSettingsPanel.getConnectionTimeout() : connectionTimeout, getTimeout(),
			FtpSettingsPanel.getRetryCount(), FtpSettingsPanel.getRetryDelay() };
	}

	public String toString()
	{
		return getDisplayName();
	}
}
