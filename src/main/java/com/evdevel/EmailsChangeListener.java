package com.evdevel;

/** Told when the stored e-mails have changed. */
public interface EmailsChangeListener {
	void EmailsChanged();
}
