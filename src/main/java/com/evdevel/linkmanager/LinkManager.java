/*
 * Starts the desktop program. It sets English as the default locale, loads the language, takes the
 * Application singleton and exits if the Java runtime is too old. When Init(args) succeeds,
 * StartApplication uses the LicenseManager state to choose what opens: the main application, a
 * registration dialog, the registration wizard or the welcome dialog. StartApplication may call
 * itself again after it reloads the license from a trial data folder, or after the trial startup
 * check; restartPending allows the second case only once. main sets the static application field,
 * and StartApplication and shutdownStorage both rely on it.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.registration.RegistrationOptions;
import com.evdevel.linkmanager.registration.RegistrationWizard;
import com.evdevel.linkmanager.registration.WelcomeDialog;
import com.evdevel.util.Message;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class LinkManager
{
    public static void main(String args[]) 
    {
        Application.setDefaultLocale(Locale.ENGLISH);
        Application.InitLanguage();

        // StartApplication and shutdownStorage call methods on this field, so they work only after
        // main has set it.
        application = Application.GetInstance();

        // Runs before Init, so a runtime that is too old ends with exit code -1 before the
        // application is initialized.
        checkJavaVersion();

        if (application.Init(args)) StartApplication();
    }
    
    private static final void checkJavaVersion() 
    {
        final String requiredVersion="1.4"; //bad string comparison also yields good results        

        String javaVersion=System.getProperty("java.version");
        // The check compares the strings character by character: "1.3.1" sorts before "1.4" and
        // shows the error, while "1.6.0" passes.
        if (javaVersion.compareTo(requiredVersion)<0) 
        {
            ResourceBundle bundle=Application.getResourceBundle();
            String message=Message.Arg(bundle,"error.java.version",javaVersion);
            System.err.println(message);
            JOptionPane.showMessageDialog(null,message, Message.Arg(bundle,"error") , JOptionPane.ERROR_MESSAGE);
            AbstractApplication.Exit(-1);
        }                
    }

    public static void StartApplication()
    {
        // A license counts as present when the stored key is exactly 32 characters long, or when
        // LicenseManager reports the copy as licensed or free.
        boolean hasLicense = (LicenseManager.getLicenseKey().length() == 32) || LicenseManager.isLicensed() || LicenseManager.isFree();
        boolean isValid = LicenseManager.isLicenseValid();
        // There are four outcomes: present and valid goes on to the expiry check; present and
        // invalid opens the wizard; absent and valid also opens the wizard; absent and invalid
        // closes storage and shows the welcome dialog.
        if (hasLicense)
        {
            if (isValid)
            {
                if (LicenseManager.isExpired())
                {
                    // Expired and not licensed: the program looks for a trial data folder saved in
                    // the user preferences.
                    if (!LicenseManager.isLicensed())
                    {
                        Preferences preferences = null;
                        preferences = Preferences.userNodeForPackage(Application.getPreferencesClass());
                        String defaultUserDirectory = preferences.get("TrialDataDir7.5", "");
                        File userDirectory = new File(defaultUserDirectory);
                        boolean isTempFile = LicenseManager.hasTrialFile();
                        // When both the trial file and the saved folder exist, the program
                        // switches to that folder, reloads settings and the license, and runs the
                        // whole decision again on the new state.
                        if( isTempFile && userDirectory.exists()) 
                        {
                            LicenseManager.setAltLicensePath(true);
                            Application.SetApplicationFolder(defaultUserDirectory, false);
                            Application.SetNewProjectLocation();
                            Application.loadSettings(false, false);
                            LicenseManager.reloadLicense();
                            StartApplication();
                        } 
                        else if( Application.ShowUI()) 
                        {
                            initStorage();
                            // show registration dialog
                            RegistrationDialog dialog = new RegistrationDialog(null, LicenseManager.isLicensed(), false, true);
                            dialog.ShowDialog();
                        }
                        // Both trial branches return here without calling application.start().
                        return;
                    }
                    if( Application.ShowUI()) 
                    {
                        boolean trialStart=LicenseManager.isLicenseBeforeRelease();
                        // restartPending makes sure the trial startup check and the rerun happen
                        // at most once. On the second pass the program falls through to the
                        // registration dialog.
                        if( trialStart && !restartPending ) 
                        {
                            restartPending = true;
                            Application.GetApplicationStorage(true);
                            LicenseManager.checkTrialOnStartup();
                            StartApplication();
                            return;
                        }
                        Application.GetApplicationStorage(true);
                        // show registration dialog
                        RegistrationDialog dialog = new RegistrationDialog(null, LicenseManager.isLicensed(), false, true);
                        dialog.ShowDialog();
                        return;
                    }
                    // An expired license with no UI shown exits with code -14.
                    Application.Exit(-14);
                }
                // Reached only when the license is not expired. Storage is closed and set up again
                // before the main application starts.
                shutdownStorage();  // make sure application data storage is closed
                if (Application.ShowUI())
                    Application.ShowMaintanaceExpired(application);
                application.start();
            }
            else
            {
                // A license is present but not valid: storage is opened if needed, both upgrade
                // flags are cleared, and the wizard runs as a new registration, not an upgrade.
                initStorage();
                RegistrationWizard.setUpgrade(false);
                RegistrationOptions.setUpgrade(false);
                new RegistrationWizard();
            }
        } 
        else if (isValid)
        {
            initStorage();
            RegistrationWizard.setUpgrade(false);
            RegistrationOptions.setUpgrade(false);
            new RegistrationWizard();
        }
        else 
        {
            shutdownStorage();
            new WelcomeDialog();
        }
    }
    
    /**
     * Closes the current storage if there is one and ignores any exception from close. It always
     * calls InitApplicationStorage on the application set in main.
     */
    private static void shutdownStorage() 
    {
        try 
        {
            ApplicationStorage ps = Application.GetApplicationStorage();
            if (ps != null)
                ps.close();
        } catch (Exception ex) 
        {
            
        }
        application.InitApplicationStorage();
    }
    
    /**
     * Opens storage through GetApplicationStorage(true) only when none is open yet, so an open
     * storage is never replaced.
     */
    private static void initStorage() 
    {
        if (Application.GetApplicationStorage()==null)
        {
            Application.GetApplicationStorage(true);
        }
    }

    private static Application application=null;
    /**
     * Set before the first rerun after the trial startup check, so a later pass does not repeat
     * that check.
     */
    private static boolean restartPending=false;
}
