package com.evdevel.linkmanager.event;

import com.evdevel.linkmanager.db.ReferrerRecord;

import java.util.EventObject;

/**
 * The contact info changed event class.
 */
public class ContactInfoChangedEvent extends EventObject {

	/**
	 * The referrer record whose contact details changed. The firing code is passed separately as
	 * the event source.
	 */
	private ReferrerRecord mObject;	//the ReferrerRecord that changed

	/**
	 * sets the object that changed
	 *
	 * @param source The source of the event.
	 * @param object The referrer record that changed.
	 */
	public ContactInfoChangedEvent (Object source, ReferrerRecord object) {
		super (source);
		mObject = object;
	}

	public ReferrerRecord GetObject  () {
		return mObject;
	}

	/**
	 * Returns the same object as getSource().
	 */
	public Object GetSource  () {
		return super.getSource  ();
	}

}
