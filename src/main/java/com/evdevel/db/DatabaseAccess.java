package com.evdevel.db;

/**
 * A database the program reaches its projects' data through (locally or on the server).
 */
public interface DatabaseAccess extends Database2
{
}
