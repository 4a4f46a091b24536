package com.evdevel.project;

public abstract class ExternalStorage
{
}
