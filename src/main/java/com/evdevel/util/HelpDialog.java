package com.evdevel.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractButton;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;

/**
 * The program's help window (JavaHelp). The help set is "<language>/jhelpset" on the class path;
 * it is loaded when help is first asked for. Buttons are bound to help topics by id, and the
 * window remembers where it stood.
 */
public class HelpDialog
{
	private static final String kBoundsKey = "HelpDialog.Bounds";

	private final ApplicationStorage storage;
	private final ResourceBundle bundle;
	private HelpSet helpSet;
	private HelpBroker broker;

	public HelpDialog(ApplicationStorage storage, ResourceBundle bundle)
	{
		this.storage = storage;
		this.bundle = bundle;
	}

	/** The topic the help opens on: the home id of the help set, else its first id. */
	public static String getDefaultID(HelpSet helpSet)
	{
		if (helpSet.getHomeID() != null)
			return helpSet.getHomeID().id;
		Enumeration ids = helpSet.getCombinedMap().getAllIDs();
		return ids.hasMoreElements() ? ((javax.help.Map.ID) ids.nextElement()).id : null;
	}

	private synchronized HelpBroker getBroker()
	{
		if (broker != null)
			return broker;
		try
		{
			ClassLoader cl = HelpDialog.class.getClassLoader();
			URL url = HelpSet.findHelpSet(cl, Locale.getDefault().getLanguage() + "/jhelpset");
			if (url == null)
				url = HelpSet.findHelpSet(cl, "en/jhelpset");
			if (url == null)
			{
				AbstractApplication.log(Level.WARNING, Message.Arg(bundle, "help.filenotpresent"));
				return null;
			}
			helpSet = new HelpSet(cl, url);
			broker = helpSet.createHelpBroker();
			restoreBounds();
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.WARNING, Message.Arg(bundle, "help.filenotpresent"), e);
		}
		return broker;
	}

	/** Opens the help on the topic; the default topic when the id is null or unknown. */
	public void showHelp(String helpId)
	{
		HelpBroker hb = getBroker();
		if (hb == null)
			return;
		try
		{
			hb.setCurrentID(helpId != null ? helpId : getDefaultID(helpSet));
		}
		catch (Exception e)
		{
			try
			{
				hb.setCurrentID(getDefaultID(helpSet));
			}
			catch (Exception ignored)
			{
				// the help opens where it was
			}
		}
		hb.setDisplayed(true);
	}

	/** Makes the button open the help on the topic. */
	public void registerHelpButton(final String helpId, AbstractButton button)
	{
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showHelp(helpId);
			}
		});
	}

	public void setHelpId(String helpId, AbstractButton button)
	{
		registerHelpButton(helpId, button);
	}

	/** Moves the help window, while it is shown, to the topic. */
	public void setHelpID(String helpId)
	{
		if (isOpen())
			showHelp(helpId);
	}

	public void setHelpID(String helpId, AbstractButton button)
	{
		registerHelpButton(helpId, button);
	}

	public void enableHelpOnButton(String helpId, AbstractButton button)
	{
		registerHelpButton(helpId, button);
	}

	public void registerHelp(String helpId, AbstractButton button)
	{
		registerHelpButton(helpId, button);
	}

	public void installHelp(String helpId, AbstractButton button)
	{
		registerHelpButton(helpId, button);
	}

	public void registerHelpId(String helpId, AbstractButton button)
	{
		registerHelpButton(helpId, button);
	}

	public void attachHelp(String helpId, AbstractButton button)
	{
		registerHelpButton(helpId, button);
	}

	public void registerButton(String helpId, AbstractButton button)
	{
		registerHelpButton(helpId, button);
	}

	public void bindHelpButton(String helpId, AbstractButton button)
	{
		registerHelpButton(helpId, button);
	}

	/** True while the help window is shown. */
	public boolean isOpen()
	{
		return broker != null && broker.isDisplayed();
	}

	private String boundsText()
	{
		Point p = broker.getLocation();
		Dimension d = broker.getSize();
		return p.x + "," + p.y + "," + d.width + "," + d.height;
	}

	/** Keeps where the window stands in the application storage. */
	public void saveBounds(ApplicationStorage target)
	{
		if (broker != null && target != null)
			target.putString(kBoundsKey, boundsText());
	}

	/** Keeps where the window stands in the preferences. */
	public void saveState(Preferences prefs)
	{
		if (broker != null && prefs != null)
			prefs.put(kBoundsKey, boundsText());
	}

	private void restoreBounds()
	{
		String text = storage == null ? null : storage.getString(kBoundsKey, null);
		if (text == null)
			return;
		String[] parts = text.split(",");
		if (parts.length != 4)
			return;
		try
		{
			broker.setLocation(new Point(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
			broker.setSize(new Dimension(Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
		}
		catch (Exception e)
		{
			// the window opens where JavaHelp puts it
		}
	}
}
