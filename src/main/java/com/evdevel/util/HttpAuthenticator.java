package com.evdevel.util;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Prepares an HTTP client and method before a request is sent, such as routing it through a
 * proxy with its credentials.
 */
public interface HttpAuthenticator
{
	void authenticate(HttpClient client, HttpMethod method);
}
