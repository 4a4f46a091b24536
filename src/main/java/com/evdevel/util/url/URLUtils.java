package com.evdevel.util.url;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import com.evdevel.util.ClipboardUtil;
import com.evdevel.util.Message;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.WebUtils;

/**
 * Domain lookups and the menu items that open or copy the address a view has selected.
 */
public class URLUtils
{
	/** Gives the address the menu items act on, when they are chosen. */
	public interface UrlProvider
	{
		String getUrl();
	}

	/** The IP address of a domain, null when it cannot be resolved. */
	public static String resolveAddress(String domain)
	{
		if (domain == null)
			return null;
		try
		{
			return InetAddress.getByName(WebUtils.GetDomain(domain)).getHostAddress();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}

	/** The tag the gathering keeps for a referrer domain: its IP address, null when unknown. */
	public static String getTagForDomain(String domain)
	{
		return resolveAddress(domain);
	}

	/** Adds "open in browser" and "copy address" for the provided address to a menu. */
	public static void addUrlMenu(JComponent menu, final UrlOpener opener, ResourceBundle bundle, final UrlProvider provider)
	{
		JMenuItem open = new JMenuItem(Message.Arg(bundle, "open.in.browser"));
		open.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String url = provider.getUrl();
				if (url != null && url.length() > 0)
					opener.openUrl(WebUtils.GetURLWithProtocol(url));
			}
		});
		JMenuItem copy = new JMenuItem(Message.Arg(bundle, "copy.link.address"));
		copy.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String url = provider.getUrl();
				if (url != null)
					ClipboardUtil.copy(url);
			}
		});
		menu.add(open);
		menu.add(copy);
	}

	public static void addLinkMenuItems(JComponent menu, UrlOpener opener, ResourceBundle bundle, UrlProvider provider)
	{
		addUrlMenu(menu, opener, bundle, provider);
	}
}
