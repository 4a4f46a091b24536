package com.evdevel.util;

/**
 * The project database reader of com.evdevel.project under the name the link readers use.
 */
public abstract class DatabaseReader extends com.evdevel.project.DatabaseReader
{
}
