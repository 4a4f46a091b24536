package com.evdevel.project;

import java.security.Permission;

import org.junit.rules.ExternalResource;

/**
 * A test rule under which an exit of the application (AbstractApplication.Exit) fails the test
 * with a SecurityException instead of ending the test JVM.
 */
public class ExitGuard extends ExternalResource
{
    private SecurityManager saved;

    @Override
    protected void before()
    {
        saved = System.getSecurityManager();
        try
        {
            System.setSecurityManager(new SecurityManager()
            {
                @Override
                public void checkPermission(Permission perm)
                {
                }

                @Override
                public void checkPermission(Permission perm, Object context)
                {
                }

                @Override
                public void checkExit(int status)
                {
                    throw new SecurityException("the application exited with " + status);
                }
            });
        }
        catch (UnsupportedOperationException e)
        {
            // a JVM started without -Djava.security.manager=allow on Java 18 or later
        }
    }

    @Override
    protected void after()
    {
        try
        {
            System.setSecurityManager(saved);
        }
        catch (UnsupportedOperationException e)
        {
        }
    }
}
