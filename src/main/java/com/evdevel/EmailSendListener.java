package com.evdevel;

/** Told when the application has sent an e-mail. */
public interface EmailSendListener {
	void emailSent();
}
