package com.evdevel.scheduler;

public class ReportSchedulerV1
{
}
