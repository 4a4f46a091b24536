package com.evdevel.resultset;

public class ReportTemplatesResultSet extends AbstractResultSet
{
}
