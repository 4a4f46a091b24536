package com.evdevel.resultset;

public class ReportFTPResultSet extends AbstractResultSet
{
}
