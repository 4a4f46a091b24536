package com.evdevel.emailclient;

/**
 * A sending account that starts from the defaults of EmailAccount (port 25, no SSL, no
 * timeout); the contact settings fill it from storage.
 */
public class DefaultEmailAccount extends EmailAccount {
}
