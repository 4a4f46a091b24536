package com.evdevel;

/**
 * Marks the objects allowed to own database connections: only their holders may set or reset
 * the connections kept for them (DatabaseConnectionSet checks the key's type).
 */
public interface AccessKey {
}
