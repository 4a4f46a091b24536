package com.evdevel.db;

public class DatabaseQueries
{
}
