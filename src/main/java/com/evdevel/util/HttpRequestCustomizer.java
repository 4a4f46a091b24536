/*
 * Contract for supplying HTTP authentication settings and applying them to a commons-httpclient
 * client and method through authenticate.
 */
package com.evdevel.util;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

public interface HttpRequestCustomizer {

    public void authenticate(HttpClient httpClient, HttpMethod method);

    public String getUserName();

    public int getPort();

    public boolean isPreemptive();

    public String getRealm();

    public String getPassword();

    public boolean isEnabled();
}
