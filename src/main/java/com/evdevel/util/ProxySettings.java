package com.evdevel.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

import com.evdevel.project.ProjectSettings2;

/**
 * One HTTP proxy: server, port, optional credentials (with an NTLM domain), whether it is used,
 * and the state its last check left. authenticate routes a request through it.
 */
public class ProxySettings implements HttpAuthenticator
{
	/** The result of checking whether a proxy works. */
	public enum ProxyState
	{
		UNSET, CHECKING, VALID, INVALID
	}

	private static Vector proxyList = new Vector();
	private static final Map locks = Collections.synchronizedMap(new IdentityHashMap());

	private int id = -1;
	private String host = "";
	private int port = 80;
	private boolean enabled;
	private boolean useAuth;
	private String user = "";
	private String password = "";
	private String domain = "";
	private boolean ntlm;
	private boolean isDefault;
	private ProxyState state = ProxyState.UNSET;

	public ProxySettings()
	{
	}

	/** The proxies the workers use, as the last check left them. */
	public static synchronized void setProxyList(Vector list)
	{
		proxyList = list == null ? new Vector() : list;
	}

	public static synchronized Vector getProxyList()
	{
		return proxyList;
	}

	public static void setSettings(Vector list)
	{
		setProxyList(list);
	}

	/** One lock object per proxy, for work that must not run twice at once through it. */
	public static Object getLock(ProxySettings settings)
	{
		synchronized (locks)
		{
			Object lock = locks.get(settings);
			if (lock == null)
			{
				lock = new Object();
				locks.put(settings, lock);
			}
			return lock;
		}
	}

	/** Reads the proxy of an older project from its settings keys. */
	public void loadFrom(ProjectSettings2 settings)
	{
		host = settings.getString("ProxyServer", "");
		try
		{
			port = Integer.parseInt(settings.getString("ProxyPort", "80").trim());
		}
		catch (NumberFormatException e)
		{
			port = 80;
		}
		user = settings.getString("ProxyUser", "");
		password = settings.getString("ProxyPass", "");
		ntlm = settings.getBoolean("ProxyNtlm", false);
		useAuth = user.length() > 0;
		enabled = host.trim().length() > 0;
	}

	/** Sends the request through this proxy when it is used, with its credentials when set. */
	public void authenticate(HttpClient client, HttpMethod method)
	{
		if (!enabled || host == null || host.trim().length() == 0)
			return;
		client.getHostConfiguration().setProxy(host.trim(), port);
		if (useAuth)
		{
			AuthScope scope = new AuthScope(host.trim(), port, AuthScope.ANY_REALM);
			if (ntlm || (domain != null && domain.length() > 0))
				client.getState().setProxyCredentials(scope, new NTCredentials(user, password, "", domain == null ? "" : domain));
			else
				client.getState().setProxyCredentials(scope, new UsernamePasswordCredentials(user, password));
			if (method != null)
				method.setDoAuthentication(true);
		}
	}

	public void apply(HttpClient client, HttpMethod method)
	{
		authenticate(client, method);
	}

	public void applyTo(HttpClient client, HttpMethod method)
	{
		authenticate(client, method);
	}

	public void configure(HttpClient client, HttpMethod method)
	{
		authenticate(client, method);
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getHost()
	{
		return host;
	}

	public String getServer()
	{
		return host;
	}

	public String getProxyHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host == null ? "" : host;
	}

	public int getPort()
	{
		return port;
	}

	public int getProxyPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/** True when requests go through this proxy. */
	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isProxyEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/** True for a proxy that is used as it is, without the direct mode. */
	public boolean isNormal()
	{
		return enabled;
	}

	public boolean isUseAuth()
	{
		return useAuth;
	}

	public boolean isUseAuthentication()
	{
		return useAuth;
	}

	public boolean usesAuthentication()
	{
		return useAuth;
	}

	public boolean needsAuth()
	{
		return useAuth;
	}

	public boolean isAuthenticated()
	{
		return useAuth;
	}

	public boolean isAuthenticationEnabled()
	{
		return useAuth;
	}

	public void setUseAuth(boolean useAuth)
	{
		this.useAuth = useAuth;
	}

	public String getUser()
	{
		return user;
	}

	public String getUserName()
	{
		return user;
	}

	public String getProxyUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user == null ? "" : user;
	}

	public String getPassword()
	{
		return password;
	}

	public String getProxyPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password == null ? "" : password;
	}

	/** The NTLM domain of the credentials, "" when none. */
	public String getProxyDomain()
	{
		return domain;
	}

	public String getAuthDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain == null ? "" : domain;
	}

	public boolean usesNtlm()
	{
		return ntlm;
	}

	public void setNtlm(boolean ntlm)
	{
		this.ntlm = ntlm;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public ProxyState getState()
	{
		return state;
	}

	public void setState(ProxyState state)
	{
		this.state = state;
	}

	/** "host:port", and the user when credentials are used. */
	public String getDetails()
	{
		return host + ":" + port + (useAuth ? " (" + user + ")" : "");
	}

	/** Same server, port and credentials. */
	public boolean equals(Object o)
	{
		if (!(o instanceof ProxySettings))
			return false;
		ProxySettings p = (ProxySettings) o;
		return host.equalsIgnoreCase(p.host) && port == p.port && useAuth == p.useAuth && user.equals(p.user) && password.equals(p.password);
	}

	public int hashCode()
	{
		return host.toLowerCase().hashCode() * 31 + port;
	}

	public String toString()
	{
		return getDetails();
	}
}
