package com.evdevel.linkmanager.ui;

import javax.swing.ImageIcon;

import com.evdevel.ui.util.IconSet;

/**
 * Loads the domain report icons
 */
public class DomainIcons extends IconSet {
	/** Icons for the data result tables */
	public static final ImageIcon unverifiedIcon = UserInterface.loadIcon("com/evdevel/ui/images/unverified.png");
	/**
	 * Loaded once at class initialization and shared by every user of these fields.
	 */
	public static final ImageIcon projectIcon = UserInterface.loadIcon("com/evdevel/ui/images/prjset16.png");
	public static final ImageIcon emailIcon = UserInterface.loadIcon("com/evdevel/ui/images/emailenv.png");	
	/** Tab icons of the project settings pages; proxy.png is not shipped, so IconSet gives a blank one. */
	public static final ImageIcon DOMAINS_ICON = load("domain.png");
	public static final ImageIcon PROXY_ICON = load("proxy.png");
}
