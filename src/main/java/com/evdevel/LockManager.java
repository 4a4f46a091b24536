package com.evdevel;

/**
 * Marks the object that hands out the project's database locks to its readers and writers.
 */
public interface LockManager {
}
