package com.evdevel.data;

public class DateCondition
{
}
