package com.evdevel.resultset;

public class ProjectListResultSet extends AbstractResultSet
{
}
