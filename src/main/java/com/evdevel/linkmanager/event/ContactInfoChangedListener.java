package com.evdevel.linkmanager.event;

import java.util.EventListener;

/**
 * The contact info changed listener
 */
public interface ContactInfoChangedListener extends EventListener {

	/**
	 * Called once for each fired event, on the firing thread, in registration order.
	 */
	public void NotifyContactInfoChanged (ContactInfoChangedEvent event);

}
