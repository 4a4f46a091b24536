package com.evdevel.resultset;

public class ProjectCategoriesResultSet extends AbstractResultSet
{
}
