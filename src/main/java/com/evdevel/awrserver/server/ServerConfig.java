/*
 * Keeps the server's XML settings file (a CONFIG root with HOST, PORT, LOG_FILE_LEVEL and a
 * PERMISSIONS list of RULE elements) and decides from its ALLOW/DISALLOW rules whether client
 * addresses may connect. getInstance shares one instance and replaces it when the base folder
 * changes. load validates the file into config, keeps a copy in savedConfig and compiles the rule
 * texts into IpRule objects; save writes config back and refreshes the copy, and isModified
 * compares the two. Outside Windows, save writes to a hidden file in /tmp, and load, when run as
 * root or daemon, copies that file over the real one first.
 */
package com.evdevel.awrserver.server;

import com.evdevel.AbstractApplication;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.XmlFileWriter;
import com.evdevel.util.XmlUtils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerConfig
{   
    private static final String HOST_TAG = "HOST";
    private static final String CONFIG_TAG = "CONFIG";
    private static final String PORT_TAG = "PORT";
    private static final String LOG_FILE_LEVEL_TAG = "LOG_FILE_LEVEL";
    private static final String PERMISSIONS_TAG = "PERMISSIONS";
    private static final String RULE_TAG = "RULE";
    private static final String INDEX_TAG = "INDEX";
    private static final String RULE_CONTENT_TAG = "RULECONTENT";

    /**
     * The shared instance that getInstance hands out and replaces.
     */
    private static ServerConfig instance;

    /**
     * Copies the references, so both instances then share the same settings objects and rules
     * list.
     */
    public void copyFrom(ServerConfig other) {
        file = other.file;
        loaded = other.loaded;
        baseDir = other.baseDir;
        config = other.config;
        rules = other.rules;
        savedConfig = other.savedConfig;
    }

    /**
     * The settings file: the base folder and the file name joined, with the current folder used
     * when the base is null.
     */
    private File file;

    /**
     * Once true, load returns without reading the file again; createDefault sets it too.
     */
    private boolean loaded = false;
    private String baseDir;
    private ServerSettings config;
    private ServerSettings savedConfig;
    /**
     * The compiled rules in rule order, null until loadRules first runs.
     */
    private Vector rules;
    private static final int MODE_RANGE = 0;
    private static final int MODE_MASK = 1;
    private static final int MODE_SINGLE = 2;
    private static final int MODE_ANY = 3;


    public static final String ALLOW_KEYWORD = "ALLOW";
    public static final String DISALLOW_KEYWORD = "DISALLOW";

    /**
     * baseDir keeps the given value even when it is null, because getInstance compares it, while
     * the file path falls back to the current folder.
     */
    private ServerConfig(String aBabseDir, String aFileName)
    {
        String internalBase = aBabseDir;

        if (internalBase == null)
            internalBase = new File(".").getAbsolutePath();

        String fileName = internalBase + File.separator + aFileName;

        file = new File(fileName);
        baseDir = aBabseDir;
    }


    /**
     * A new instance is made on the first call or when the base folder differs (two nulls count as
     * equal); a different file name alone does not replace the instance.
     */
    public static ServerConfig getInstance(String aBaseDir, String aFileName)
    {
       if (instance == null)
           instance = new ServerConfig(aBaseDir, aFileName);
       else if (instance.baseDir == null ? aBaseDir != null : !instance.baseDir.equals(aBaseDir))
           instance = new ServerConfig(aBaseDir, aFileName);
        
       return instance;
    }

    public boolean exists()
    {
        return file.exists();
    }

    /**
     * Pairs a rule's text with its INDEX attribute so the rules can be sorted; an index that is
     * not an integer throws with code 11.
     */
    static class PermissionRule
    {
        public String content;
        public int index = 0;
        
        public PermissionRule(String aContent, String aIndex) 
        throws ServerXmlConfigException
        {
            content = aContent;
            
            try 
            {
                index = Integer.parseInt(aIndex);
            }
            catch(NumberFormatException ex)
            {
                ResourceBundle messages = AbstractApplication.getResourceBundle();
    
                String msg = Message.Arg(messages, "server.config.xml.invalidipruleindex", aIndex);
                throw new ServerXmlConfigException(msg, 11);
            };
        }
    }
    
    /**
     * Orders rules by ascending index.
     */
    static class RuleIndexComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            PermissionRule c1 = (PermissionRule) o1;
            PermissionRule c2 = (PermissionRule) o2;

            return (c1.index - c2.index);
        }
    }


    public void load()
    throws ServerXmlConfigException
    {
        if (loaded)
            return;

        ResourceBundle messages = AbstractApplication.getResourceBundle();

        // When running as root or daemon outside Windows, a config file saved
        // to /tmp is moved over the real config file.
        if (!SystemInfo.isWindows() && (System.getProperty("user.name").equals("root")
            ||  System.getProperty("user.name").equals("daemon")))
        {
          // The temp file name depends on the application type: ".awr" when it is 0, ".alm"
          // otherwise, followed by "server.xml". It is copied over the settings file and then
          // deleted, and any failure there throws with code 12.
          boolean isAwrServer = AbstractApplication.GetApplicationType() == 0;
          File configFileTmp = new File("/tmp/"+((isAwrServer ? ".awr" : ".alm") + "server.xml") );
          
          if (configFileTmp.exists())
          {
             try
             {
                FileUtils.copyFile(configFileTmp, file, true);
                configFileTmp.delete();
             }
             catch(Exception e)
             {
                throw new ServerXmlConfigException(Message.Arg(messages, "msg.cannot.save.config", e.getMessage()), 
                    12);
             }
          }
        }

        // With no file, load returns without setting loaded, so config is left as it was and a
        // later load tries again.
        if (!file.exists())
            return;

        Document doc = null;

        try
        {
            doc = XmlUtils.loadDocumentFromFile(file);
        }
        catch(Exception ex)
        {
            String msg = Message.Arg(messages, "server.config.xml.cannotread", ex.getMessage());

            throw new ServerXmlConfigException(msg, 9);
        }

        // Get the root of the document.
        Element root = doc.getDocumentElement();

        // Ensure we have the right type of document.
        if (!root.getNodeName().equals(CONFIG_TAG))
        {
            String msg = Message.Arg(messages, "server.config.xml.noroot", CONFIG_TAG);

            throw new ServerXmlConfigException(msg, 0);
        }


        String host = XmlUtils.getElementText(root, HOST_TAG);

        if (host == null)
        {
            String msg = Message.Arg(messages, "server.config.xml.nohost");

            throw new ServerXmlConfigException(msg, 1);
        }

        String ip = null;

        try {
            // config keeps the resolved address text, not the host name as written; a name that
            // cannot be resolved throws with code 5.
            InetAddress inetAddr = InetAddress.getByName(host);
            ip = inetAddr.getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            String msg = Message.Arg(messages, "server.config.xml.invalidhost", ex.getMessage());
            throw new ServerXmlConfigException(msg, 5);
        }

        String port = XmlUtils.getElementText(root, PORT_TAG);

        if (port == null)
        {
            String msg = Message.Arg(messages, "server.config.xml.noport");

            throw new ServerXmlConfigException(msg, 2);
        }

        int portNumber = -1;

        try
        {
            portNumber = Integer.parseInt(port);
        }
        catch(NumberFormatException ex)
        {
            String msg = Message.Arg(messages, "server.config.xml.invalidport", port);
            throw new ServerXmlConfigException(msg, 6);
        };

        // Only ports 1 to 65535 are accepted, as in setPortText.
        if ((portNumber <= 0) || (portNumber > 65535))
        {
            String msg = Message.Arg(messages, "server.config.xml.portoutofrange", port);
            throw new ServerXmlConfigException(msg, 6);
        }

        String logFileLevel = XmlUtils.getElementText(root, LOG_FILE_LEVEL_TAG);

        if (logFileLevel == null)
        {
            String msg = Message.Arg(messages, "server.config.xml.nologfilelevel");

            throw new ServerXmlConfigException(msg, 3);
        }

        try
        {
            // Level.parse only validates the level; the text is stored as written.
            Level.parse(logFileLevel);
        }
        catch(Exception ex)
        {
            String msg = Message.Arg(messages, "server.config.xml.invalidlogfilelevel", ex.getMessage());
            throw new ServerXmlConfigException(msg, 7);
        }

        // PERMISSIONS is optional. The rules are sorted by INDEX and only their texts are kept, in
        // that order; Collections.sort is stable, so equal indexes keep their document order.
        Element dp = XmlUtils.findFirstElement(root, PERMISSIONS_TAG);

        Vector rulesStrings = new Vector();

        if (dp != null)
        {
            Vector rp = new Vector();

            NodeList t = XmlUtils.findElements(dp, RULE_TAG);

            if (t != null)
            {
                for(int i = 0; i < t.getLength(); i++)
                {
                    Element rull = (Element) t.item(i);

                    String cc = rull.getAttribute(RULE_CONTENT_TAG);
                    String ind = rull.getAttribute(INDEX_TAG);

                    rp.add(new PermissionRule(cc, ind));
                }
            }

            Collections.sort(rp, new RuleIndexComparator());

            for(int i = 0; i < rp.size(); i++)
            {
                rulesStrings.add(((PermissionRule) rp.get(i)).content);
            }

        }

        // loaded is set last, so an exception from loadRules leaves it false.
        this.config = new ServerSettings(ip, portNumber, logFileLevel, rulesStrings);

        this.savedConfig = new ServerSettings(this.config);
        loadRules();
        loaded = true;
    }

    /**
     * Does nothing at all when the file already exists, not even a load. Unlike load, it stores
     * the host as given, without resolving it.
     */
    public void createDefault(String host, int port, String logFileLevel)
    throws ServerXmlConfigException
    {
        if (file.exists())
            return;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);

        Document doc = null;
        DocumentBuilder builder = null;

        try {
            builder = factory.newDocumentBuilder();
        } catch(ParserConfigurationException pex)
        {
            String msg = "Failed creating the default xml configuration file: " + pex.getMessage();
            throw new ServerXmlConfigException(msg, 9);
        };

        doc = builder.newDocument();

        Element root = doc.createElement(CONFIG_TAG);
        doc.appendChild(root);

        XmlUtils.appendTextElement(doc, root, HOST_TAG, String.valueOf(host));
        XmlUtils.appendTextElement(doc, root, PORT_TAG, String.valueOf(port));
        XmlUtils.appendTextElement(doc, root, LOG_FILE_LEVEL_TAG, logFileLevel);

        XmlUtils.appendTextElement(doc, root, PERMISSIONS_TAG, "");

        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        try 
        {
            XmlFileWriter.save(doc, file.getAbsolutePath());
        } catch(Exception aEx)
        {
            String msg = "Failed saving the default xml configuration file:" + aEx.getMessage();
            throw new ServerXmlConfigException(msg, 9);
        }

        config = new ServerSettings(host, port, logFileLevel, new Vector());
        savedConfig = new ServerSettings(config);
        loaded = true;
    }

    /**
     * The document is rebuilt from config each time. On Windows it goes straight to the settings
     * file; elsewhere it goes to /tmp with mode 644, for load to move into place. savedConfig is
     * refreshed only after a successful write, so a failure keeps isModified true.
     */
    public void save() throws ServerXmlConfigException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);

        Document doc = null;
        DocumentBuilder builder = null;

        try
        {
            builder = factory.newDocumentBuilder();
        } catch(ParserConfigurationException pex)
        {
            String msg = "Failed saving the xml configuration file: " + pex.getMessage();
            throw new ServerXmlConfigException(msg, 9);
        };

        doc = builder.newDocument();

        Element root = doc.createElement(CONFIG_TAG);
        doc.appendChild(root);

        XmlUtils.appendTextElement(doc, root, HOST_TAG, this.config.getHost());
        XmlUtils.appendTextElement(doc, root, PORT_TAG, String.valueOf(config.getPort()));
        XmlUtils.appendTextElement(doc, root, LOG_FILE_LEVEL_TAG, config.getLogFileLevel());

        root.appendChild(buildPermissionsElement(doc));

        try 
        {
            String fileName=null;
            if (SystemInfo.isWindows())
            {
                 fileName = file.getAbsolutePath();
            }
            else
            {
                // other systems save to /tmp; the server moves the file into place on load
                boolean isAwrServer = AbstractApplication.GetApplicationType() == 0;
                
                fileName = new File("/tmp", (isAwrServer ? ".awr" : ".alm")
                + "server.xml").getAbsolutePath();
            }
            XmlFileWriter.save(doc, fileName);
            
            FileUtils.chmod(new File(fileName), "644");
        }

        catch(Exception aEx)
        {
            String msg = "Failed saving the xml configuration file: " + aEx.getMessage();
            throw new ServerXmlConfigException(msg, 9);
        }


        // for future comparisons
        savedConfig = new ServerSettings(config);
    }

    boolean isActive()
    {
        // False until load or createDefault has finished.
        return loaded && config.isActive();
    }

    public String getHost()
    {
        return config.getHost();
    }

    public void setHost(String aHost)
    {
        config.setHost(aHost);
    }

    public void setLogFileLevel(String aString)
    {
        config.setLogFileLevel(aString);
    }

    public int getPort()
    {
        return config.getPort();
    }
    
    public String getLogFileLevel()
    {
        return config.getLogFileLevel();
    }    

    public boolean isAllowed(InetAddress[] aAddresses)
    throws ServerXmlConfigException
    {
        if (rules == null)
            loadRules();

        if (rules.size() == 0)
        {
            return true;
        }

        boolean result = true;
        
        for(int i = 0; i < aAddresses.length && result; i++)
        {
            // the rules name IPv4 addresses; an IPv6 address is matched only by a rule for any address
            boolean ipv4 = aAddresses[i] instanceof Inet4Address;
            int ip = ipv4 ? parseIp(aAddresses[i].getHostAddress()) : 0;
            
            for(int r = 0; r < rules.size(); r++)
            {
                IpRule rule = (IpRule) rules.get(r);
                
                if (ipv4 ? rule.matches(ip) : rule.mode == MODE_ANY)
                {
                    result = rule.isAllow();
                    break;
                }
            }
            
        }

        return result;
    }

    /**
     * Rebuilt from config's rule texts; a text that starts with neither keyword gives null from
     * parseRule and is skipped. The compiled list changes only here, so rule edits made through
     * setRuleStrings or addRule take effect after the next loadRules.
     */
    private void loadRules()
    throws ServerXmlConfigException
    {
        rules = new Vector();

        Vector csrules = config.getRuleStrings();

        for(int i = 0; i < csrules.size(); i++)
        {
            String ruleText = (String) csrules.get(i);
            
            IpRule rule = parseRule(ruleText);

            if (rule != null)
                rules.add(rule);
        }

    }

    public IpRule parseRule(String rule)
    throws ServerXmlConfigException
    {
        boolean allow = true;
        String allowString = null;

        if (rule.startsWith(ALLOW_KEYWORD))
        {
            allow = true;
            allowString = ALLOW_KEYWORD;
        }
        else if (rule.startsWith(DISALLOW_KEYWORD))
        {
            allow = false;
            allowString = DISALLOW_KEYWORD;
        } else
          return null;

        String rest = rule.substring(allowString.length()).trim();

        if (rest.indexOf('-') != -1) // a range
        {
            int pos = rest.indexOf('-');

            String ip1 = rest.substring(0, pos).trim();
            String ip2 = rest.substring(pos + 1).trim();

            return new IpRule(allow,  parseIp(ip1), parseIp(ip2));
        } else
        if (rest.trim().equals("*"))
        {
            return new IpRule(allow);
        } else
        if (rest.indexOf('*') != -1)
        {
            return new IpRule(parseWildcard(rest), allow);
        } else
            return new IpRule(allow,  parseIp(rest));
    }

    /**
     * The text needs at least four dot-separated parts; the first three are packed and the last,
     * the "*", is ignored. Worked example: "10.1.2.*" gives (10<<24)|(1<<16)|(2<<8) = 167838208.
     */
    private int parseWildcard(String ip)
    throws ServerXmlConfigException
    {
        // packs the leading three octets of the class into the base value
        String[] parts = ip.split("[.]");

        int[] nm = new int[parts.length - 1];

        ResourceBundle messages = AbstractApplication.getResourceBundle();

        if (parts.length < 4)
        {
            String msg = Message.Arg(messages, "server.config.xml.invalidipclass", ip);
            throw new ServerXmlConfigException(msg, 10);
        }

        for(int i = 0; i < parts.length - 1; i++)
        {
            try 
            {     
                nm[i] = Integer.parseInt(parts[i]);
            }
            catch(NumberFormatException ex)
            {
                String msg = Message.Arg(messages, "server.config.xml.invalidipclass", ip);
                throw new ServerXmlConfigException(msg, 10);
            };
        }


        return (nm[0] << 24) | (nm[1] << 16) | (nm[2] << 8);
    }

    private int parseIp(String ip)
    throws ServerXmlConfigException
    {
        // packs the four octets of an address such as "127.0.0.1" into one int
        String[] parts = ip.split("[.]");

        int[] nm = new int[parts.length];

        ResourceBundle messages = AbstractApplication.getResourceBundle();

        if (parts.length < 4)
        {
            String msg = Message.Arg(messages, "server.config.xml.invalidip", ip);
            throw new ServerXmlConfigException(msg, 10);
        }

        for(int i = 0; i < parts.length; i++)
        {
            try 
            {
                nm[i] = Integer.parseInt(parts[i]);
            }
            catch(NumberFormatException ex)
            {
                String msg = Message.Arg(messages, "server.config.xml.invalidip", ip);
                throw new ServerXmlConfigException(msg, 10);
            };
        }

        return (nm[0] << 24) | (nm[1] << 16) | (nm[2] << 8) | nm[3];
    }

    /**
     * Returns config's own Vector of rule texts.
     */
    public Vector getRuleStrings()
    {
        return config.getRuleStrings();
    }

    public void setRuleStrings(Vector aStrings)
    {
        config.setRuleStrings(aStrings);
    }

    public void addRule(String aString)
    {
        config.addRule(aString);
    }

    public void setBaseDir(String baseDir)
    {
        this.baseDir = baseDir;
    }

    public String getBaseDir()
    {
        return baseDir;
    }

    public void setPort(int port)
    {
        config.setPort(port);
    }

    /**
     * Applies the same parse and range checks as load and sets the port only if both pass.
     */
    public void setPortText(String portString)
    throws ServerXmlConfigException
    {
        ResourceBundle messages = AbstractApplication.getResourceBundle();

        int portNumber = -1;

        try
        {
            portNumber = Integer.parseInt(portString);
        }
        catch(NumberFormatException ex)
        {
            String msg = Message.Arg(messages, "server.config.xml.invalidport", portString);
            throw new ServerXmlConfigException(msg, 6);
        }

        if ((portNumber <= 0) || (portNumber > 65535))
        {
            String msg = Message.Arg(messages, "server.config.xml.portoutofrange", portString);
            throw new ServerXmlConfigException(msg, 6);
        }

        config.setPort(portNumber);
    }
    
    /**
     * INDEX is rewritten from each rule's list position as 0, 1, 2 and so on, so a saved file
     * always has consecutive indexes.
     */
    private Element buildPermissionsElement(Document aDoc) {
        Element rules = aDoc.createElement(PERMISSIONS_TAG);
       
        Vector rulesStrings = config.getRuleStrings();
        
        for (int i = 0; i < rulesStrings.size(); i++)
        {
            String ruleString = (String) rulesStrings.get(i);
            
            Element anewRule = aDoc.createElement(RULE_TAG);
            anewRule.setAttribute(RULE_CONTENT_TAG, ruleString);
            anewRule.setAttribute(INDEX_TAG, i+"");
            rules.appendChild(anewRule);
        }
     
        return (rules);
    }

    /**
     * Compares against the copy taken at the last load, createDefault or save.
     */
    public boolean isModified() 
    {
        return !config.equals(savedConfig);
    }

    /**
     * One compiled rule; mode decides which of base, range or single matches reads.
     */
    public static class IpRule
    {
        private int base;
        private int[]  range;
        private int single;

        private int mode;

        private boolean allow;

        /**
         * The other constructors call this one and then replace MODE_ANY with their own mode.
         */
        IpRule(boolean aAllow)
        {
            this.allow = aAllow;
            mode = MODE_ANY;
        }

        public IpRule(boolean aAllow, int aSingle)
        {
            this(aAllow);

            this.mode = MODE_SINGLE;
            this.single = aSingle;
        }

        /**
         * The argument order (int, boolean) tells the wildcard constructor apart from the
         * single-address one (boolean, int).
         */
        public IpRule(int aBase, boolean aAllow)
        {
            this(aAllow);


            base = aBase;
            mode = MODE_MASK;
        }

        public IpRule(boolean aAllow, int aIp1, int aIp2)
        {
            this(aAllow);
          
            range = new int[2];
            range[0] = aIp1;
            range[1] = aIp2;

            mode = MODE_RANGE;
        }

        public boolean isAllow()
        {
            return allow;
        }

        /**
         * Ranges include both ends. A wildcard matches base through base+255, which is every last
         * octet; for "10.1.2.*", 167838208 to 167838463.
         */
        public boolean matches(int aIp)
        {
            switch (mode)
            {
                case MODE_RANGE:
                    // packed addresses are compared as unsigned values
                    return (Integer.compareUnsigned(aIp, range[0]) >= 0)
                        && (Integer.compareUnsigned(aIp, range[1]) <= 0);
                case MODE_MASK:
                    return aIp >= base && aIp <= base + 255;
                case MODE_SINGLE:
                    return aIp == single;
                case MODE_ANY:
                    return true;
            }

            // No constructor sets a mode other than the four handled above.
            return false;

        }
    }
}
