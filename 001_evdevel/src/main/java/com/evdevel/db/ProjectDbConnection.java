package com.evdevel.db;

public class ProjectDbConnection
{
}
