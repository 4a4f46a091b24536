package com.evdevel;

/**
 * Marks the objects that run the database requests of caching proxies (CachingDatabaseProxy
 * accepts only these as its handler).
 */
public interface RequestsHandler {
}
