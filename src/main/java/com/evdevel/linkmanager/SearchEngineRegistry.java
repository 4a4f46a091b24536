/*
 * Builds the lookup tables of whois engines, link-from-directory engines and the single domain
 * information gatherer. In IDE mode, fixed class names are loaded from the classpath. Otherwise
 * every top-level class in an engine jar under the application root is offered to three loaders;
 * each keeps only concrete classes that implement its interface and creates them with their
 * no-argument constructor. Whois engines are indexed by domain extension and directory engines by
 * name. Class-lookup and instantiation failures are logged and skipped, so a missing engine shows
 * up as a null lookup result.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.searchengine.IDomainInfoGatherer;
import com.evdevel.linkmanager.searchengine.ILinkFromDirectory;
import com.evdevel.linkmanager.searchengine.IWhois;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.jar.JarFile;
import java.util.logging.Level;

public class SearchEngineRegistry
{
    /**
     * Maps a domain extension to an IWhois. One engine can appear under several extensions, and a
     * later engine replaces an earlier one for the same extension.
     */
    private Hashtable whoisByExtension;
    private ResourceBundle resources;
    /**
     * Stays null in IDE mode; only the jar loaders use it.
     */
    private URLClassLoader jarClassLoader = null;
    /**
     * Only one gatherer is kept, so the last matching class that is created wins.
     */
    private IDomainInfoGatherer domainInfoGatherer;
    /**
     * Maps the name reported by GetName to its directory engine.
     */
    private Hashtable linkFromDirectories;

    public SearchEngineRegistry()
    {
        whoisByExtension = new Hashtable();
        linkFromDirectories = new Hashtable();

        resources=Application.getResourceBundle();

        // In IDE mode only the built-in list is registered and no jar is read.
        if (AbstractApplication.IsInIDEMode())
        {
            registerBuiltinEngines();
            return;
        }

        String engineLib = AbstractApplication.getRootPath();
        File jarFile = new File(engineLib, "linkmanagerse_new.jar");
        // The new jar is chosen only if it exists and opens as a jar file; otherwise
        // linkmanagerse.jar is used, whether or not that file exists.
        if (!jarFile.exists()) {
            jarFile = new File(engineLib, "linkmanagerse.jar");
        } else {
            try {
                // Opened only to check that it reads as a jar, then closed at once.
                JarFile jFile = new JarFile(jarFile);
                jFile.close();
            } catch (Exception ex1) {
                AbstractApplication.log(Level.SEVERE, Message.Arg(resources, "jar.open.error") + " " + jarFile, ex1);
                jarFile = new File(engineLib, "linkmanagerse.jar");
            }
        }
        AbstractApplication.log(Level.FINE, "Loading classes from: " + jarFile);
        try
        {
            URL[] urls = {FileUtils.toURL(jarFile)};
            // The loader has the default parent class loader, so a class also present on the
            // application classpath is loaded from there first.
            jarClassLoader = new URLClassLoader(urls);
        }
        catch (MalformedURLException e)
        {
            AbstractApplication.log(Level.SEVERE, Message.Arg(resources,
                    "loader.create.error") + " " + jarFile.toString(), e);
            // Without a loader no engine is registered, and every lookup returns null.
            return;
        }

        // iterate all entries in jar file
        try
        {
            // If the chosen jar is missing or unreadable, the IOException is logged and the
            // registry stays empty.
            JarFile jFile = new JarFile(jarFile);
            try {
            Enumeration files = jFile.entries();

            while (files.hasMoreElements())
            {
                String name = files.nextElement().toString();
                int index = name.indexOf(".class");
                int index2 = name.indexOf("$");
                // Only entries containing .class and no $ are used, which skips nested and
                // anonymous classes. For example, com/evdevel/x/WhoisUK.class becomes
                // com.evdevel.x.WhoisUK, while com/evdevel/x/WhoisUK$1.class is ignored.
                if (index != -1 && index2 == -1)
                {
                    String className = name.substring(0, index).
                            replaceAll("/", ".");
                    // Each class is offered to all three loaders, and each loader ignores classes
                    // outside its interface, so one class that implements several interfaces
                    // registers as several engine kinds.
                    loadWhois(className);
                    loadLinkFromDirectory(className);
                    loadDomainInfoGatherer(className);
                }
            }
            } finally {
                jFile.close();
            }
        }
        catch (IOException e)
        {
            AbstractApplication.log(Level.SEVERE, Message.Arg(resources,
                    "jar.open.error") + " " + jarFile);
            return;
        }

    }

    /**
     * Registers a fixed list by name through the classpath; calling it again creates new instances
     * that replace earlier ones under the same keys.
     */
    public void registerBuiltinEngines()
    {
        // register searchengines

        // whois
        registerWhois("com.evdevel.linkmanager.searchengine.WhoisCOM_NET_EDU");
        registerWhois("com.evdevel.linkmanager.searchengine.WhoisFrance");
        registerWhois("com.evdevel.linkmanager.searchengine.WhoisGermany");
        registerWhois("com.evdevel.linkmanager.searchengine.WhoisItaly");
        registerWhois("com.evdevel.linkmanager.searchengine.WhoisORG");
        registerWhois("com.evdevel.linkmanager.searchengine.WhoisUK");

        // link on directory
        registerLinkFromDirectory("com.evdevel.linkmanager.searchengine.DmozLinkFrom");
        registerLinkFromDirectory("com.evdevel.linkmanager.searchengine.YahooLinkFrom");

        // domain information gatherer
        registerDomainInfoGatherer("com.evdevel.linkmanager.searchengine.AlexaInfoGatherer");

    }

    public IDomainInfoGatherer getDomainInfoGatherer()
    {
        return this.domainInfoGatherer;
    }

    private void registerWhois(String className)
    {
        try
        {
            Class cls = Class.forName(className);

            // Interfaces, abstract classes and classes not implementing IWhois are skipped without
            // logging.
            if (!IWhois.class.isAssignableFrom(cls)
                    || cls.isInterface() || isAbstractClass(cls))
            {
                // It does not implement IWhois or is an abstract class.
                return;
            }

            // Needs an accessible no-argument constructor; otherwise IllegalAccessException or
            // InstantiationException is logged and nothing is registered.
            IWhois whoisEngine = (IWhois) cls.newInstance();
            // Each engine is passed to Application.SetWhoisLogger before its extensions are
            // registered.
            Application.SetWhoisLogger(whoisEngine);

            String[] extensions = whoisEngine.GetDomainExtensions();
            // An engine that returns null extensions is still created but is never put into the
            // table.
            if (extensions != null)
            {
                for (int i = 0; i < extensions.length; i++)
                {
                    whoisByExtension.put(extensions[i], whoisEngine);
                }
            }
        }
        catch (ClassNotFoundException ex2)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "class.not.found") + " " +
                    className, ex2);
        }
        catch (IllegalAccessException ex2)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "illegal.access") + " " +
                    className, ex2);
        }
        catch (InstantiationException ex2)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "instantiation.error") + " " +
                    className, ex2);
            ex2.printStackTrace();
        }

    }

    private void registerLinkFromDirectory(String className)
    {
        ILinkFromDirectory linkFromDir;

        try
        {
            Class cls = Class.forName(className);

            if (!ILinkFromDirectory.class.isAssignableFrom(cls)
                    || cls.isInterface() || isAbstractClass(cls))
            {
                // It does not implement ILinkFromDirectory or is an abstract class.
                return;
            }

            linkFromDir = (ILinkFromDirectory) cls.newInstance();
            // A later engine reporting the same name replaces the earlier one.
            linkFromDirectories.put(linkFromDir.GetName(), linkFromDir);

        }
        catch (ClassNotFoundException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "class.not.found") + " " + className, ex1);
        }
        catch (IllegalAccessException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "illegal.access") + " " +
                    className, ex1);
        }
        catch (InstantiationException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "instantiation.error") + " " +
                    className, ex1);
        }
    }

    private void registerDomainInfoGatherer(String className)
    {
        try
        {
            Class cls = Class.forName(className);

            if (!IDomainInfoGatherer.class.isAssignableFrom(cls)
                    || cls.isInterface() || isAbstractClass(cls))
            {
                // It does not implement IDomainInfoGatherer or is an abstract class.
                return;
            }

            // Replaces any gatherer set before.
            domainInfoGatherer = (IDomainInfoGatherer) cls.newInstance();
        }
        catch (ClassNotFoundException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "class.not.found") + " " + className,
                    ex1);
        }
        catch (IllegalAccessException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "illegal.access") + " " + className,
                    ex1);
        }
        catch (InstantiationException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "instantiation.error") + " " +
                    className, ex1);
        }

    }

    private void loadLinkFromDirectory(String className)
    {
        ILinkFromDirectory linkFromDir;

        try
        {
            // Same checks as registerLinkFromDirectory, but the class comes from the jar loader
            // instead of Class.forName.
            Class cls = jarClassLoader.loadClass(className);

            if (!ILinkFromDirectory.class.isAssignableFrom(cls)
                    || cls.isInterface() || isAbstractClass(cls))
            {
                // It does not implement ILinkFromDirectory or is an abstract class.
                return;
            }

            linkFromDir = (ILinkFromDirectory) cls.newInstance();
            linkFromDirectories.put(linkFromDir.GetName(), linkFromDir);

        }
        catch (ClassNotFoundException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "class.not.found") + " " + className, ex1);
        }
        catch (IllegalAccessException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "illegal.access") + " " +
                    className, ex1);
        }
        catch (InstantiationException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "instantiation.error") + " " +
                    className, ex1);
        }
    }

    private void loadDomainInfoGatherer(String className)
    {
        try
        {
            // Same checks as registerDomainInfoGatherer, loading through the jar loader; a
            // gatherer found here replaces any found earlier in the jar.
            Class cls = jarClassLoader.loadClass(className);

            if (!IDomainInfoGatherer.class.isAssignableFrom(cls)
                    || cls.isInterface() || isAbstractClass(cls))
            {
                // It does not implement IDomainInfoGatherer or is an abstract class.
                return;
            }

            domainInfoGatherer = (IDomainInfoGatherer) cls.newInstance();
        }
        catch (ClassNotFoundException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "class.not.found") + " " +
                    className, ex1);
        }
        catch (IllegalAccessException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "illegal.access") + " " +
                    className, ex1);
        }
        catch (InstantiationException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "instantiation.error") + " " +
                    className, ex1);
        }
    }

    private void loadWhois(String className)
    {
        // Only ClassNotFoundException, IllegalAccessException and InstantiationException are
        // caught, so errors such as a LinkageError while loading a jar class propagate out of the
        // constructor.
        try
        {
            Class cls = jarClassLoader.loadClass(className);

            if (!IWhois.class.isAssignableFrom(cls)
                    || cls.isInterface() || isAbstractClass(cls))
            {
                // It does not implement IWhois or is an abstract class.
                return;
            }

            IWhois whoisEngine = (IWhois) cls.newInstance();
            // As with the built-in engines, each jar engine is passed to
            // Application.SetWhoisLogger before its extensions are recorded.
            Application.SetWhoisLogger(whoisEngine);

            String[] extensions = whoisEngine.GetDomainExtensions();
            if (extensions != null)
            {
                for (int i = 0; i < extensions.length; i++)
                {
                    whoisByExtension.put(extensions[i], whoisEngine);
                }
            }
        }
        catch (ClassNotFoundException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "class.not.found") + " " +
                    className, ex1);
        }
        catch (IllegalAccessException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "illegal.access") + " " +
                    className, ex1);
        }
        catch (InstantiationException ex1)
        {
            AbstractApplication.log(Level.SEVERE,
                    Message.Arg(resources, "instantiation.error") + " " +
                    className, ex1);
        }
    }

    public IWhois getWhois(String extension)
    {
        // Returns null for an unregistered extension; a null extension throws NullPointerException
        // because the table is a Hashtable.
        return (IWhois) whoisByExtension.get(extension);
    }

    public ILinkFromDirectory getLinkFromDirectory(String directoryName)
    {
        // Returns null for an unknown name; a null name throws NullPointerException, as Hashtable
        // does not accept null keys.
        return (ILinkFromDirectory) linkFromDirectories.get(directoryName);
    }

    public static boolean isAbstractClass(Class cls)
    {
        // Interfaces also carry the abstract modifier, so this returns true for them as well.
        return Modifier.isAbstract(cls.getModifiers());
    }

}
