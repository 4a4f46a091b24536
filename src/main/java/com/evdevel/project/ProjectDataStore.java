/*
 * Adds no members to ProjectSettings2; ProjectPreferences builds on this type.
 */
package com.evdevel.project;

public abstract class ProjectDataStore extends ProjectSettings2
{
}
