/*
 * Collects search engine implementations into lookup tables, either from a fixed list of classes
 * on the classpath in IDE mode or by loading every class found in a plugin jar. Each ISearchEngine
 * is stored in engines twice, under its name and under that name's hash code as an Integer;
 * classes implementing IGoogleMapsWebImporter or ICompeteRank go into their own fields instead.
 * After registration buildSubEngineMap rebuilds subEngineNames, which maps each sub engine name to
 * its engine's name and backs the name lookups, the name listing and the display-name comparator.
 * Per-engine extra parameters come lazily from application storage and stay cached until reload.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.searchengine.ICompeteRank;
import com.evdevel.linkmanager.searchengine.IGoogleMapsWebImporter;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.Message;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.jar.JarFile;
import java.util.logging.Level;

public class SearchEngineRegistry2
{
	/** Application messages bundle */
	private ResourceBundle messages;

	/** Search engine resources */
	private ResourceBundle searchEngineBundle;

	/** Class loader for the plugin jar */
	private URLClassLoader pluginLoader = null;

	/** SearchEngine map: engine name and name hash code -> ISearchEngine obj */
	private HashMap engines;

	/** Name of the jar file the engine classes were loaded from */
	private static String jarName;

	/** maps importing search engine */
	private IGoogleMapsWebImporter mapsImporter;
	
	/** compete rank importing search engine */
	private ICompeteRank competeRank;
	
	/**
	 * Table containing the extra query parameters of the engines by engine id.
	 */
	private IntHashTable idTable;

	/** maps sub search engine names to the name of their engine */
	private HashMap subEngineNames;

	/**
	 * Class constructor
	 */
	public SearchEngineRegistry2()
	{
		// engines and messages are set before either branch, because both registration paths write
		// into the map and log through the bundle.
		super();

		this.engines = new HashMap(); 
        this.messages = Application.getMessages();

        // In IDE mode pluginLoader stays null and this constructor leaves jarName unchanged, so
        // getResourceBundle falls back to an engine class's own loader.
        boolean debugMode = AbstractApplication.IsInIDEMode();
		// In IDE mode the engine classes are taken from the current classpath;
		// otherwise they are loaded from the plugin jar file.
		if (debugMode == true) {
			registerBuiltinEngines();
			return;
		}
			
		String serverRootPath = AbstractApplication.getRootPath();
		File pluginFile = new File(serverRootPath, "linkmanagerse_new.jar");
		
		// Prefers linkmanagerse_new.jar when it exists and opens as a jar. An existing file that
		// fails to open is logged and replaced by linkmanagerse.jar. A missing file goes straight
		// to linkmanagerse.jar without checking that it exists.
		if (pluginFile.exists()) {
			try {
				// The JarFile is opened only to prove the file can be read and is closed at once;
				// the scan below opens it again.
				new JarFile(pluginFile).close();
			} catch (Exception used) {
				AbstractApplication.log(Level.SEVERE, Message.Arg(
						messages, "jar.open.error") + " " + pluginFile , used);
				// fallback
				pluginFile = new File(serverRootPath, "linkmanagerse.jar");
			}
		} else {
			pluginFile = new File(serverRootPath, "linkmanagerse.jar");
		}
		
		// jarName is static, so the most recently constructed registry decides what getJarName
		// reports for every instance.
		SearchEngineRegistry2.jarName = pluginFile.getName();
		AbstractApplication.log(Level.FINE, "Loading classes from: " + pluginFile);
		URL classUrls[] = null;
		try {
			classUrls = new URL[] { FileUtils.toURL(pluginFile) };
			// On a malformed URL the constructor returns with no engines registered and
			// subEngineNames never built.
			pluginLoader = new URLClassLoader(classUrls);
		} catch (MalformedURLException e) {
			AbstractApplication.log(Level.SEVERE, Message.Arg(
					messages, "loader.create.error") + " " + pluginFile.toString(), e);
			return;
		}

		try
		{
			JarFile jarFile = new JarFile(pluginFile);
			try {
			for (Enumeration jarEntries = jarFile.entries(); jarEntries.hasMoreElements();) {

				Object jarEntry = jarEntries.nextElement();
				// get string
				String entryName = jarEntry.toString();
				int classExtIndex = entryName.indexOf(".class");

				// process only class files
				if ((classExtIndex != -1) && entryName.indexOf("ContactRegEx") == -1) {
					String className = entryName.substring(0, classExtIndex);

					// translate path to package
					className = className.replaceAll("/", ".");
					// loadEngineClass skips interfaces and classes that are not engines, importers
					// or rank classes, so every class in the jar can be offered to it.
					loadEngineClass(className);
				}
			}
			} finally {
				// The jar is closed even when loading a class throws.
				jarFile.close();
			}
			// SEOMozSearchEngine is loaded through Class.forName from the application's own
			// classpath rather than the plugin loader. The sub engine map is built only after all
			// registrations so it sees every engine.
			registerEngineClass("com.evdevel.linkmanager.util.SEOMozSearchEngine");
			buildSubEngineMap();
		}
		catch (IOException e)
		{
			// An unreadable jar is logged and the constructor returns; engines keeps whatever was
			// already loaded, but subEngineNames stays null.
			AbstractApplication.log(
					Level.SEVERE, Message.Arg(
							messages, "jar.open.error") + " " + pluginFile);
			return;
		}
	}

	/**
	 * Each class goes through registerEngineClass, which logs and skips a class that cannot be
	 * found or instantiated, so one missing engine does not stop the rest. Calling this again
	 * replaces the instances stored under the same names and rebuilds the sub engine map from
	 * scratch.
	 */
	public void registerBuiltinEngines()
	{		
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Google");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.AOL");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.MSN");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Yahoo");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.YahooDomainSearch");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Altavista");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.A9");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Alexa");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Excite");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Hotbot");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Ixquick");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Kanoodle");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Mamma");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Metacrawler");

		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Alltheweb");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Goo");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Baidu");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Fireball");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Yandex");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Netscape");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Www");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Euroseek");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Search");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.GoogleBlog");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.MySpace");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.YahooJapan");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.YahooJapanDomainSearch");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.YahooExport");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.YahooDomainExport");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.GoogleLocalBusinessResults");
		
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Sensis");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Optuszoo");

		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Globo");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Parseek");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Youdao");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Atlas");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Seznam");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Centrum");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Delfi");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Alice");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Lo");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Arcor");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Azet");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Takitudo");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Ilse");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Guruji");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Tessame");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Eniro");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Stumbleupon");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Stopdog");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.SearchSwitzerland");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.VirginMedia");

        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Aport");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Rambler");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.UkDirectory");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Vihtori");

        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Najdi");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.In");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.TOnline");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Sapo");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Gazeta");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Neti");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Kvasir");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Onet");
        
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Clix");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Izito");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.IzitoGermany");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Gulesider");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Jekoo");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Netsprint");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Myway");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Nigma");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Gooru");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Vindex");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Freenet");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Info");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Zoznam");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Nzs");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Bluewin");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Interia");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.EniroFinland");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Vinden");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Nate");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Fresheye");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Sina");

        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Aeiou");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Sonet");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Voila");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Aardvark");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Web");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Bellnet");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Hispavista");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Jubii");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Kataweb");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Aonde");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Exalead");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.AvantFind");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Ya");
		this.registerEngineClass("com.evdevel.linkmanager.searchengine.Timway");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.GoogleMapsWebImporter");

        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Jyxo");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Wp");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.CompeteRank");
        
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Sogou");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.GoogleUK");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.YahooUK");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.BingUK");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Dogpile");
        this.registerEngineClass("com.evdevel.linkmanager.util.SEOMozSearchEngine");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.GoogleSpain");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.YahooSpain");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.BingSpain");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.AltavistaSpain");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.GoogleCatalunia");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.WebWombat");
        this.registerEngineClass("com.evdevel.linkmanager.searchengine.Websearch");
     
        buildSubEngineMap();
	}

    /**
     * @return the collection of sub engine names in this registry
     */
    public Collection getEngineNames()
    {
        // Returns a live key view of the current map. buildSubEngineMap assigns a new map, so a
        // view taken earlier keeps showing the old entries. The keys are sub engine names, not the
        // names under which engines are stored.
        return subEngineNames.keySet();
    }
    
	/**
	 * Returns the SearchEngine implementation that owns the specified sub engine name.
	 *
	 * @param inName the sub engine name, given as a String.
	 *
	 * @return the search engine instance, or null if the name could not map to any of the
	 * available engines
	 */
	public ISearchEngine getEngineByName(String inName)
	{
        // Two lookups: the sub engine name yields the owning engine's name, which is then a String
        // key of engines. An unknown sub name returns null without touching engines.
        String superName = (String)subEngineNames.get(inName);
        if (superName != null)
        {
            return (ISearchEngine)this.engines.get(superName);
        }
        else
        {
            return null;
        }
	}
	
    /**
     * returns a search engine implementation for its unique name
     */
    public ISearchEngine getEngine(String name)
    {
        // Looks up by the engine's own name, bypassing the sub engine map, so a sub engine name
        // that differs from every engine name finds nothing here.
        return (ISearchEngine)this.engines.get(name);
    }

	/**
	 * returns a search engine implementation for its id (the hash code of its name)
	 */
	public ISearchEngine getEngineById(Integer id)
	{
		// Matches the Integer keys put at registration, which are hash codes of engine names. A
		// String key never equals an Integer, so names and ids share the map without clashing.
		return (ISearchEngine)this.engines.get(id);
	}

	/**
	 * returns an engine name for its id
	 */
	public String getEngineNameFromString(String id)
	{
		String foundEngineName = null;
		Integer searchEngineId = null;
        try
		{
            // For example "123" becomes 123 and is looked up as an engine id. "abc" or null fails
            // to parse, is logged at INFO and yields null.
            searchEngineId = Integer.valueOf(id);
        }
        catch (Exception used)
        {
        	AbstractApplication.log(Level.INFO, "not a numeric value", used);
        	return null;
        }
		return getEngineNameById(searchEngineId);
	}
	
	public String getEngineNameById(Integer id) {
		// Returns null when no engine has that id, otherwise the engine's name, which is also its
		// String key in engines.
		ISearchEngine iSearchEngine = getEngineById(id);
		if (iSearchEngine == null)
			return null;
		else
			return iSearchEngine.GetName();
	}

	/**
	 * Returns true if the search engine with the specified name is present in this
	 * Registry and false otherwise.
	 */
	public boolean hasEngine(String name)
	{
	    // Tests the sub engine names, so this is true for any sub engine listed by a registered
	    // engine, and false for an engine name that no engine lists.
	    return subEngineNames.containsKey(name);
	}

	/**
	 * Returns a reference to the class loader.
	 */
	public URLClassLoader getPluginLoader()
	{
		return pluginLoader;
	}

	/**
	 * Provides access to the SearchEngine resources.
	 */
	public ResourceBundle getResourceBundle()
	{
		// The bundle is resolved once and cached, so the locale in effect at the first call is
		// kept. The plugin loader is used when the jar path created it; otherwise the loader of an
		// engine class is used.
		if (searchEngineBundle == null) {
			searchEngineBundle = ResourceBundle.getBundle(
					"com.evdevel.linkmanager.searchengine.SearchEngine", Application.GetLocale(),
					pluginLoader != null ? pluginLoader : getEngineClass().getClassLoader());
		}
		return searchEngineBundle;
	}

	/**
	 * Returns the Class of the first registered search engine.
	 * @return the Class instance
	 */
	public Class getEngineClass()
	{
		// Takes whichever value HashMap iteration yields first, which need not be the first
		// registered engine. With no engines registered, next throws NoSuchElementException.
		Iterator entries = engines.values().iterator();
		return entries.next().getClass();
	}
	
    private void buildSubEngineMap() {
    	// A new map replaces the old one on every call, so sub names of engines no longer
    	// registered disappear.
    	subEngineNames = new HashMap();
        // iterate through all engines
        ArrayList keys = new ArrayList(engines.values());
        for (Iterator it = keys.iterator(); it.hasNext(); )
        {
            ISearchEngine engine = (ISearchEngine)it.next();
            // map each sub engine name to the name of its engine
            ArrayList subEngines = engine.GetSubSearchEngineList();
            // The loop walks a copy of the engine's sub engine list rather than the list the
            // engine returned.
            ArrayList subEnginesCopy = new ArrayList(subEngines);
            for (Iterator jt = subEnginesCopy.iterator(); jt.hasNext(); )
            {
                String subEngine = (String)jt.next();
                // If two engines list the same sub name, the one visited later in HashMap order
                // owns it.
                subEngineNames.put(subEngine, engine.GetName());
            }
        }
    }

	private void registerEngineClass(String className) {
		try {
			Class c = Class.forName(className);
			// Importer and rank classes are instantiated into their single fields and never enter
			// engines, so a later class of the same kind replaces the earlier one.
			if (IGoogleMapsWebImporter.class.isAssignableFrom(c)) {
				mapsImporter = (IGoogleMapsWebImporter) c.newInstance();
				return;
			} else if (ICompeteRank.class.isAssignableFrom(c)) {
				competeRank = (ICompeteRank) c.newInstance();
				return;
			}
			ISearchEngine que = (ISearchEngine) c.newInstance();
			// The name key serves getEngine and the sub engine map, while the autoboxed hash code
			// key serves getEngineById. If two names share a hash code, the later registration
			// owns that id.
			engines.put(que.GetName(), que);
			engines.put(que.GetName().hashCode(), que);

		} catch (ClassNotFoundException e) {
			AbstractApplication.log(
					Level.SEVERE, Message.Arg(
							messages, "class.not.found") + " " + className, e);
		} catch (IllegalAccessException e) {
			AbstractApplication.log(
					Level.SEVERE, Message.Arg(
							messages, "illegal.access") + " " + className, e);
		} catch (InstantiationException e) {
			AbstractApplication.log(
					Level.SEVERE, Message.Arg(
							messages, "instantiation.error") + " " + className, e);
		}
	}
	
	/**
	 * Unlike registerEngineClass, this loads through pluginLoader and returns quietly for
	 * interfaces and for classes that implement none of the three interfaces.
	 */
	private void loadEngineClass(String className) {
		try {
			Class c = pluginLoader.loadClass(className);
			if (c.isInterface()) {
				return;
			}
			if (IGoogleMapsWebImporter.class.isAssignableFrom(c)) {
				mapsImporter = (IGoogleMapsWebImporter) c.newInstance();
				return;
			} else if (ICompeteRank.class.isAssignableFrom(c)) {
				competeRank = (ICompeteRank) c.newInstance();
				return;
			}
			if (!ISearchEngine.class.isAssignableFrom(c)) {
				return;
			}
			ISearchEngine que = (ISearchEngine) c.newInstance();
			if (que != null) {
				engines.put(que.GetName(), que);
				engines.put(que.GetName().hashCode(), que);
			}

		} catch (ClassNotFoundException e) {
			AbstractApplication.log(
					Level.SEVERE, Message.Arg(
							messages, "class.not.found") + " " + className, e);
		} catch (IllegalAccessException e) {
			AbstractApplication.log(
					Level.SEVERE, Message.Arg(
							messages, "illegal.access") + " " + className, e);
		} catch (InstantiationException e) {
			AbstractApplication.log(
					Level.SEVERE, Message.Arg(
							messages, "instantiation.error") + " " + className, e);
		}
	}

	/**
	 * @return the jarName
	 */
	public static String getJarName() {
		return jarName;
	}

	/**
	 * @return the mapsImporter
	 */
	public IGoogleMapsWebImporter getGoogleMapsWebImporter() {
		return mapsImporter;
	}

	/**
	 * Returns the extra query parameters of an engine, by engine id (the hash code of its name),
	 * from the table kept in storage, or null.
	 */
	public String getSearchParameters(int id) {
		// id is the hash code of an engine name, as in getEngineById; the table is loaded on first
		// use through getIdTable.
		return (String) getIdTable().get(id);
	}

	/**
	 * Returns a table containing the extra query parameters of the engines by engine id.
	 * @return The engine parameters table.
	 */
	public IntHashTable getIdTable() {
		// Fetched from storage once and cached. reload forces the next call to fetch it
		// again.
		if (this.idTable == null) {
			this.idTable = Application.GetStorage().getSearchEngineExtraParameters();
		}
		return this.idTable;
	}
	
	/**
	 * Reset the table of the extra query parameters, after they were saved.
	 */
	public void reload() {
		// Only drops the cache; the next getIdTable or getSearchParameters call fetches the table
		// from storage again.
		this.idTable = null;
	}

	/**
	 * @return the competeRank
	 */
	public ICompeteRank getCompeteRank() {
		return competeRank;
	}
	
	public void registerFallbackEngine() {
		// A new SEOMozSearchEngine instance replaces the one under the same name and hash code.
		// The sub engine map is then rebuilt so its sub names point to the new instance.
		registerEngineClass("com.evdevel.linkmanager.util.SEOMozSearchEngine");
		buildSubEngineMap();
	}
	
	/*
	 * The lookups above under the names their callers use.
	 */
	public String getSearchEngineName(String id) { return getEngineNameFromString(id); }
	/**
	 * Each alias forwards unchanged. getEngineId returns the engine name for an id, like
	 * getEngineNameById, and the int overload boxes its argument before the lookup.
	 */
	public String getSearchEngineName(int id) { return getEngineNameById(Integer.valueOf(id)); }
	public String getEngineName(String id) { return getEngineNameFromString(id); }
	public String getEngineName(Integer id) { return getEngineNameById(id); }
	public String getEngineId(Integer id) { return getEngineNameById(id); }
	public String getNameById(String id) { return getEngineNameFromString(id); }
	public ISearchEngine getSearchEngine(String name) { return getEngineByName(name); }
	public ISearchEngine getSearchEngine(Integer id) { return getEngineById(id); }
	public ISearchEngine findEngine(String name) { return getEngineByName(name); }
	public ISearchEngine findSearchEngine(String name) { return getEngineByName(name); }
	public ISearchEngine GetSearchEngine(String name) { return getEngineByName(name); }
	public ISearchEngine GetEngine(String name) { return getEngineByName(name); }
	public ISearchEngine getByName(String name) { return getEngineByName(name); }
	public Collection getSearchEngineNames() { return getEngineNames(); }
	public Collection GetSearchEngineNames() { return getEngineNames(); }
	public Collection GetEngineNames() { return getEngineNames(); }
	/**
	 * Returns the same cached extra parameter table as getIdTable.
	 */
	public IntHashTable getDefaultParameters() { return getIdTable(); }
	public ICompeteRank getCompeteRankProvider() { return getCompeteRank(); }

	/**
	 * Registers the SEOMoz engine anew, so that it reads the changed MozRank settings.
	 */
	public void reloadSettings() { registerFallbackEngine(); }

	/**
	 * Orders sub engine names by the display name their owning engine gives for each. Every key
	 * must be known to the registry, since an unknown name makes getEngineByName return null and
	 * the GetDisplayName call then throws NullPointerException.
	 */
	public static class DisplayNameComparator implements Comparator {

		private SearchEngineRegistry2 registry;
		private boolean ascending;

		public DisplayNameComparator(SearchEngineRegistry2 registry, boolean ascending) {
			this.registry = registry;
			this.ascending = ascending;
		}
	
		public int compare(Object o1, Object o2) {
			String k1 = (String) o1;
			String k2 = (String) o2;
			ISearchEngine e1 = registry.getEngineByName(k1);
			ISearchEngine e2 = registry.getEngineByName(k2);
			String n1 = e1.GetDisplayName(k1);
			String n2 = e2.GetDisplayName(k2);
			// return comp value based on ascending flag
			if (ascending) {
				// Descending order negates the comparison: with n1 Alpha and n2 Beta, compareTo is
				// negative, the negated result is positive, and Beta sorts first.
				return n1.compareTo(n2);
			} else {
				return -n1.compareTo(n2);
			}
		}
	}
}
