package com.evdevel.linkmanager.event;

import java.util.Vector;

/**
 * The contact info changed notifier.
 */
public class ContactInfoChangedNotifier {
	/**
	 * This class is used to register Contact Info Changed components.
	 */
	protected Vector listeners = new Vector();

	public synchronized void addContactInfoChangedListener
			(ContactInfoChangedListener caller) {
		listeners.add (caller);
	}

	public synchronized void removeContactInfoChangedListener
			(ContactInfoChangedListener caller) {
		listeners.remove (caller);
	}
	
	/**
	 * Notifies any component interested that the contact info has changed.
	 */
	public void fireContactInfoChanged (ContactInfoChangedEvent event) {
		Vector targets;
		// Dispatch uses a copy taken under the Vector's own lock. Listeners added or removed
		// during a fire do not affect the current dispatch.
		synchronized (listeners) {
		  targets = (Vector) listeners.clone();
		}

		ContactInfoChangedListener ref;
		ContactInfoChangedListener[] refs = {};
		refs = (ContactInfoChangedListener[]) targets.toArray(refs);

		int index = 0;
		while ((refs != null) && (index < refs.length)) {
			ref = refs [index];
			// Listeners run outside any lock. An exception thrown by one skips the listeners after
			// it.
			ref.NotifyContactInfoChanged(event);
			index ++;
		}
	}
	
}
