/*
 * Stand-in for com.yahoo.rest.RestException of the Yahoo Search web services SDK, which no
 * registry serves: the failure of a web service call (the HTTP answer was not a result set).
 */
package com.yahoo.rest;

public class RestException extends Exception
{
    public RestException(String message)
    {
        super(message);
    }
}
