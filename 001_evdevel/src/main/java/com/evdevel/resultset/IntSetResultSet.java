package com.evdevel.resultset;

public class IntSetResultSet extends AbstractResultSet
{
}
