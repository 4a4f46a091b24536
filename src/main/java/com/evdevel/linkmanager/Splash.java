/*
 * Launches the desktop program. When there are no arguments, it first shows the bundled splash
 * image if that image is found. It then calls LinkManager.main through reflection, so any
 * Throwable from startup is logged, printed, and ends the process with exit code 0. HideSplash
 * hides the window later if one was shown.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;

import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.logging.Level;

public class Splash
{
    /**
     * Stays null when arguments were given or the image resource was not found, so HideSplash does
     * nothing in those cases.
     */
    private static Window splashWindow;
    public static void main(final String args[])
    {
        if ((args == null || args.length == 0))
        {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/splash-alm.png");
            if (url != null)
                splashWindow = SplashWindow.splash(Toolkit.getDefaultToolkit().createImage(url));
        }        
        try
        {
            Class linkManagerClass=Class.forName("com.evdevel.linkmanager.LinkManager");
            Method linkManagerMainMethod = linkManagerClass.getMethod("main",new Class[]{String[].class});
            // Exceptions thrown inside main arrive wrapped by Method.invoke. The Throwable catch
            // handles them together with any lookup failure.
            linkManagerMainMethod.invoke(null,new Object[]{args});
        }
        catch (Throwable ex)
        {
            AbstractApplication.log(Level.INFO, "Fatal exception occured.", ex);
            ex.printStackTrace();
            System.err.flush();
            AbstractApplication.Exit(0);
        }
    }
    public static void HideSplash(){
        if (splashWindow!=null){
            splashWindow.setVisible(false);
        }
    }
}
