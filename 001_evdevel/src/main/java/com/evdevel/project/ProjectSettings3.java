package com.evdevel.project;

public class ProjectSettings3
{
}
