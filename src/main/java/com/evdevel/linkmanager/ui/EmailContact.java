package com.evdevel.linkmanager.ui;

import javax.swing.ImageIcon;

/**
 * The icons of a link partner's contact: the e-mail icon of DomainIcons and the contact details
 * icon.
 */
public class EmailContact extends DomainIcons {
	public static final ImageIcon detailsIcon = UserInterface.loadIcon("com/evdevel/ui/images/show-contact16.png");
}
