package com.evdevel.project;

public abstract class ProjectPreferences extends ProjectDataStore
{
}
