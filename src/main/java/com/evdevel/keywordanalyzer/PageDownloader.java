package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.keywordanalyzer.wayback.DownloadCanceller;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.ConnectionState;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.WebUtils;
import com.evdevel.util.url.URLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/*
 * PageDownloader is the class which uses streams to download 
 * a web page from the supplied address.
 * The page is saved in the analysis folder, where the project reads
 * its analyses (<folder>/<URL hash>/<day>), and provided
 * as a file.
 */
public class PageDownloader
{
    private int mode;
    private String url;
    private String domain;
    private int urlRank;
    private int domainRank;
    private int julianDay;
    private boolean toggledSlash = false;
    private boolean fetchRanks;
    /**
     * Static, so credentials entered once are reused by every instance for that host until
     * clearCredentialCache. The map is created on the first entry.
     */
    private static HashMap proxyCredentialsCache; // host -> ProxyCredentials
    
    // file that holds downloaded page
    private File downloadFile = null;
    
    // connection timeout in milliseconds
    private int timeoutMillis = 60000;
    
    public PageDownloader(int mode, String url, boolean fetchRanks)
    {
        this.mode = mode;
        this.url = url;       
        // Taken once here and used as the saved file name, so every download by this instance
        // writes the same name, even past midnight.
        julianDay = new JulianDay(new Date()).GetJulianDay();
        this.fetchRanks = fetchRanks;
    }

    public int getJulianDay() { return julianDay; }
    public int getUrlRank() { return urlRank; }
    public int getDomainRank() { return domainRank; }
    public String getDomain() { return domain; }
    public int getMode() {return mode;}
       
    /** 
     * Downloads the web page determined by the current URL with the specified timeout.
     * @param timeoutSeconds the connection timeout in seconds
     */  
    public void downloadWithTimeoutSeconds (int timeoutSeconds)
    {
        setTimeoutSeconds(timeoutSeconds);
        // null canceler for default properties
        downloadWithCredentials(null, null, null);
    }
    
    /**
     * Downloads the web page determined by the current URL.
     * Cached credentials for the host are used if there are any. Otherwise,
     * if an error 401 is found a dialog is shown to the user to enter the credentials.
     * @param dc the download canceller 
     */
    public void download(DownloadCanceller dc)
    {
        downloadWithCredentials(dc, null, null);
    } 
    
    /**
     * Downloads the web page determined by the current URL
     * with the specified timeout.
     * @param dc the download canceller 
     * @param timeoutSeconds the connection timeout in seconds
     */
    public void downloadWithTimeout(DownloadCanceller dc, int timeoutSeconds)
    {
        setTimeoutSeconds(timeoutSeconds);
        // null credentials will pop up a dialog if error 401 occurs
        downloadWithCredentials(dc, null, null);
    }
    
    /**
     * Downloads the web page determined by the current URL.
     * If no credentials are given, cached credentials for the host are used.
     * If there are none and an error 401 is found
     * a dialog is shown to the user to enter the credentials.
     * @param dc the download canceller
     * @param username authorization username 
     * @param password authorization password  
     */
    public void downloadWithCredentials(DownloadCanceller dc, String username, String password)
    {            
        InputStream input = null;
        OutputStream fos = null;
        boolean canceled = false;
        String host = null;
        
        try
        {                   
            // Domain resolution and the rank fetch run before the page is opened, and again on
            // every retry.
            String pureDomain = WebUtils.GetDomain(url);
            resolveDomain(pureDomain);
            fetchPageRanks();
            
            URL connectUrl = null;  
            String u = url;
            
            // A URL without a scheme is fetched over http.
            if (url.indexOf("://") == -1) u = "http://" + u;
            
            // Set only after a 404. It flips the trailing slash: "a.com/x" becomes "a.com/x/" and
            // "a.com/x/" becomes "a.com/x". The flag stays set, so later calls on this instance
            // also use the flipped form.
            if (toggledSlash)
            {
            	if (url.endsWith("/")) 
            	{
                    u = u.substring(0, u.length()-1);
            	}
            	else 
            	{
                    u = u + "/";
            	}
            }
            
            connectUrl = new URL(WebUtils.EncodeURL(u));
            ProxyCredentials creds;
            
            // The cache is read only when no credentials were passed. host is set only here, so
            // the 401 prompt below never appears for explicit credentials.
            if (username == null)
            {
                host = connectUrl.getHost();
                creds = null;
                
                if (proxyCredentialsCache != null)
                {
                    creds = (ProxyCredentials) proxyCredentialsCache.get(host);
                }
                
                if (creds != null)
                {
                    username = creds.username;
                    password = creds.password;                               
                }
            }
          
            input = HttpUtils.openStreamWithCredentials(connectUrl, timeoutMillis,
                     AbstractApplication.GetDefaultProxySettings(), username, password);
            
            // write streams to local files
            File dir = new File(AbstractProject.getProjectsFolder(), WebUtils.GetTrimmedURLHash(url));
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            // Directory from the URL hash, file named by Julian day: repeated downloads of one URL
            // on one day overwrite the same file.
            String fileName = Integer.toString(getJulianDay());
            downloadFile = new File(dir, fileName);
            fos = new FileOutputStream( downloadFile );
            byte[] buffer = new byte[4028];
            int byteCount = -1;
            while ((byteCount = input.read(buffer, 0, buffer.length)) != -1) 
            {
                // Cancel is checked only after a chunk arrives; that chunk is not written.
                if (dc != null && dc.IsCanceled()) 
                {
                    canceled = true;
                    break;
                }
                fos.write( buffer, 0, byteCount );
            }
        }
        catch(Exception ex) 
        {  
            // a failure after the output file was opened leaves a partial page, which is deleted below
            if (fos != null)
            {
                canceled = true;
            }
            // if the page doesn't exist, we try again with a slash if there was none or w/o a slash if there was one
            if (ex.getMessage() != null && ex.getMessage().indexOf("404") != -1)
            {
                // the toggledSlash will determine if we toggle the slash or not
                if (!toggledSlash)
                {
                    // Only one retry: on a second 404 toggledSlash is already true, so it falls
                    // through to logging.
                    toggledSlash = true;
                    downloadWithCredentials(dc, username, password);
                    return;
                }
            }
            // Catch multiple exceptions and treat them the same. 
            AbstractApplication.log(Level.INFO, "could not connect to url:" + url, ex);
            
            // if username still null and error 401
            // the method was invoked with empty user/password and got an error
            if (username == null && ex.getMessage() != null && ex.getMessage().contains("401") && host != null)
            {
                // Prompts only when no credentials were given, the failure text contains 401 and
                // host is known, i.e. the URL was parsed.
                JLabel lbUrl = new JLabel(url);
                JLabel lbUser = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "reg.proxy.user") );
                JTextField tfUser = new JTextField();
                JLabel lbPass = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "pref.tab.proxy.pass"));
                JPasswordField tfPass = new JPasswordField();
                
                int suc = JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), 
                        new Object[] {lbUrl, lbUser, tfUser, lbPass, tfPass},
                        Message.Arg(AbstractApplication.getResourceBundle(), "use.pr.auth"),
                        JOptionPane.YES_NO_OPTION);
                
                // NO aborts. Closing the dialog goes on, but empty fields then do nothing.
                if (suc == JOptionPane.NO_OPTION)
                {
                    return;
                }

                String user = tfUser.getText();
                String pass = new String(tfPass.getPassword());
                
                // Only a full user/password pair is retried, and it is cached once the retry opens
                // the page. The retry passes them explicitly, so a second 401 does not prompt again.
                if (user.length() > 0 && pass.length() > 0)
                {
                    downloadFile = null;
                    downloadWithCredentials(dc, tfUser.getText(), pass);
                    if (downloadFile != null)
                    {
                        if (proxyCredentialsCache == null)
                        {
                            proxyCredentialsCache = new HashMap();
                        }
                        
                        proxyCredentialsCache.put(host, new ProxyCredentials(user, pass));
                    }
                } 
            }
        }
         finally
        {
            if (input != null) 
            {
                try {input.close();} 
                catch (Exception ex) {}
            }
            if (fos != null) 
            {
                try { fos.close();} 
                catch (Exception ex) { }
            } 
            // A canceled download deletes its partial file, though getDownloadFile still returns
            // that path.
            if (canceled)
            {
                if (downloadFile != null) downloadFile.delete();
            }
        }
    }   
 
    /*
     * Sets the timeout for connection and reading of data.
     * @param seconds timeout in seconds
     */
    public void setTimeoutSeconds(int seconds) 
    { 
        // Example: 30 gives 30000 ms. Int multiplication, so values above 2,147,483 seconds
        // overflow.
        setTimeoutMillis(seconds * 1000);
    }
    
    /*
     * @param millis connection timeout in milliseconds
     */
    public void setTimeoutMillis(int millis)
    {
        timeoutMillis = millis;
    }
    
    private void resolveDomain(String pureDomain)
    {
        if (pureDomain == null) return;
        try
        {
            // Preset so a failed or null resolve leaves "N/A". A null pureDomain returns before
            // this, leaving domain as it was (null at first).
            domain = "N/A";
            
            String address = URLUtils.resolveAddress(pureDomain);
            if (address != null) domain = address;            
        }
         catch (Exception ex) 
        {
            // Report (no need for error because is not important if request is not 
            // granted)
            AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
        }
    }
    
    /**
     * Returns 0 when ranks are off or the service is unavailable, and -1 on any error. If the
     * service is unavailable the rank fields are not touched.
     */
    private int fetchPageRanks()
    {
        if (!fetchRanks) return 0;
        
        int status = 0;
        
        if (ConnectionState.isRankServiceAvailable())
        {
            int urlRank = -1;
            int domainRank = -1;
            
            ProxySettings ps = AbstractApplication.GetDefaultProxySettings();
            try
            {
                if (ps != null && ps.isEnabled())
                {
                    urlRank = ConnectionState.getPageRankService().getSiteRank(
                            WebUtils.GetConnectURL(this.url), true, ps.getHost(), ps.getPort(), ps.usesAuthentication(), ps.getUserName(), ps.getPassword(), ps.isEnabled());
                    domainRank = ConnectionState.getDomainRankService().getSiteRank(
                            WebUtils.GetDomain(this.url), true, ps.getHost(), ps.getPort(), ps.usesAuthentication(), ps.getUserName(), ps.getPassword(), ps.isEnabled());
                }
                else
                {
                    urlRank = ConnectionState.getPageRankService().getSiteRank(
                            WebUtils.GetConnectURL(this.url));
                    domainRank = ConnectionState.getDomainRankService().getSiteRank(
                            WebUtils.GetDomain(this.url));
                }
            }
             catch (AbstractMethodError err)
            {
                AbstractApplication.log(Level.SEVERE, AbstractApplication.getResourceBundle().getString("pr.jar.error"), err);
                status = -1;
            }
             catch (Throwable ex) 
            {
                AbstractApplication.log(Level.INFO, "Could not get pageranks", ex);
                status = -1;
            }
            finally
            {
                // Runs on success and failure alike, so a rank that was not fetched is stored as
                // -1.
                this.urlRank = urlRank;
                this.domainRank = domainRank;
            }
        }
        
        return status;
    }
    
    public static void clearCredentialCache()
    {
        if (proxyCredentialsCache != null) proxyCredentialsCache.clear();
    }

    /**
     * null until a download has opened its output file.
     */
    public File getDownloadFile()
    {
        return downloadFile;
    }
    
    private class ProxyCredentials
    {
        private String username;
        private String password;
        
        public ProxyCredentials (String username, String password)
        {
            this.username = username;
            this.password = password;
        }
    }
}
