/*
 * Shows a modal dialog that compares the installed jar version with the version a server reports,
 * with release text fetched from a second URL. The constructor builds the layout through SetPanel,
 * which reads the local jar version. ReadServerData starts a ServerInfoFetcher background task and
 * polls the application's connection-done flag until the task sets it. It shows the dialog only
 * when both fetched results are non-null. The fetcher writes into the static fields
 * mVersionDateLicense and mText, which SetValues then reads, so every instance shares those
 * results.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;
import com.evdevel.util.PatchInstaller;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AbstractSearchEngineUpdates extends EscapeDialog {
    private JLabel mServerVersion;
    private String mApplicationVersionNumber;
    private AbstractApplication mApplicationInstance;
    private String mScriptURL;
    private String mTextURL;
    private int mHTTPReadTimeout;
    private int mHTTPConnectTimeout;
    private String mID;
    private String mNewJarName;
    private String mJarName;
    private String mJarVersion;
    private boolean mIsMaintenanceExpired;
    private String mMaintenanceURL;
    /**
     * A Julian day number; SetPanel turns it into a Gregorian date for display when maintenance
     * has expired.
     */
    private int mMaintenanceExpirateionDate;

    private JTextArea mTextArea;
    /**
     * Static, and written by the ServerInfoFetcher thread. It is read only after the
     * connection-done flag turns true.
     */
    private static String mText;
    /**
     * Element 0 is compared with the local jar version and element 1 is shown first in the server
     * label; SetValues reads no other element.
     */
    static private String[] mVersionDateLicense = null;

    private ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();

    /**
     * jarName goes to mNewJarName and jarVersion to mJarName, and SetPanel passes them to
     * PatchInstaller.getJarVersion in that order. All fields must be assigned before SetPanel
     * runs, because it reads the maintenance fields and the jar names.
     */
    protected AbstractSearchEngineUpdates(String jarName, String jarVersion, boolean isMaintenanceExpired, int maintenanceExpirateionDate, String maintenanceURL, String appVersion, AbstractApplication appInstance, String scriptURL, String textURL, int readTimeout, int connectTimeout, String productID)
    {
        super(AbstractUserInterface.GetFrame(), true);
        mID = productID;
        mNewJarName = jarName;
        mJarName = jarVersion;
        mIsMaintenanceExpired = isMaintenanceExpired;
        mMaintenanceExpirateionDate = maintenanceExpirateionDate;
        mMaintenanceURL = maintenanceURL;
        mApplicationVersionNumber = appVersion;
        mApplicationInstance = appInstance;
        mScriptURL = scriptURL;
        mTextURL = textURL;
        mHTTPReadTimeout = readTimeout;
        mHTTPConnectTimeout = connectTimeout;

        SetPanel();
        setTitle(Message.Arg(mStrBundle, "se.update.title"));
        setSize(400,300);
        setLocationRelativeTo(AbstractUserInterface.GetFrame());
    }

    /**
     * Blocks the calling thread, sleeping 100 ms between checks, until the fetcher sets the
     * connection-done flag. An interrupt is swallowed and the loop keeps waiting. The flag is its
     * only way out.
     */
    public void ReadServerData()
    {
        AbstractUserInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The flag is cleared before the task starts, so a true value left by an earlier call
        // cannot end the wait at once.
        mApplicationInstance.SetServerConnectionDone(false);
        mApplicationInstance.DisplayConnectionDialog(AbstractUserInterface.GetFrame());

        BackgroundTask task = new ServerInfoFetcher(mScriptURL, mTextURL, mApplicationVersionNumber,
                                                    mHTTPReadTimeout, mHTTPConnectTimeout, mApplicationInstance, mID, true);
        task.start();

        while (true) {
            if (mApplicationInstance.GetServerConnectionDone()) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie) {
                }
            }
        }
        mApplicationInstance.HideConnectionDialog();
        AbstractUserInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        // If either fetch returned null, the dialog stays hidden. The cursor and the connection
        // dialog have already been restored by this point.
        if (mVersionDateLicense != null && mText != null) {
            SetValues();
            setVisible(true);
        }
    }

    /**
     * Nested static class, so it has no outer instance. It reaches the dialog only through the
     * shared static result fields.
     */
    static class ServerInfoFetcher extends BackgroundTask {
        private String scriptURL, textURL, appVersion;
        private int readTimeout, connectTimeout;
        private AbstractApplication appInstance;
        private String productID;
        private boolean scriptFlag;

        ServerInfoFetcher(String scriptURL, String textURL, String appVersion, int readTimeout, int connectTimeout, AbstractApplication appInstance, String productID, boolean scriptFlag)
        {
            this.productID = productID;
            this.scriptFlag = scriptFlag;
            this.scriptURL = scriptURL;
            this.textURL = textURL;
            this.appVersion = appVersion;
            this.readTimeout = readTimeout;
            this.connectTimeout = connectTimeout;
            this.appInstance = appInstance;
        }

        public void run() {
            mVersionDateLicense = PatchInstaller.fetchVersionData(productID, appVersion, AbstractApplication.GetDefaultProxySettings(), readTimeout, connectTimeout, scriptURL, scriptFlag);
            mText = PatchInstaller.fetchTextData(AbstractApplication.GetDefaultProxySettings(), readTimeout, connectTimeout, textURL);
            // Set last, after both fetches have returned, so that the waiting loop in
            // ReadServerData sees both results already stored.
            appInstance.SetServerConnectionDone(true);
        }
    }

    /**
     * Fills the server label and the text area from the static results. For example, local "1.2"
     * against server element 0 "1.3" gives a red label, while equal strings give black.
     */
    private void SetValues()
    {
        String s;

        if (mVersionDateLicense != null) {
            s = Message.Arg(mStrBundle, "server.se.updates", mVersionDateLicense[1]);
            s += ". " + Message.Arg(mStrBundle, "server.se.updates1", mVersionDateLicense[0]);
        }
        else {
            s = Message.Arg(mStrBundle, "server.se.updates", Message.Arg(mStrBundle, "unknown"));
        }
        mServerVersion.setText(s);

        if (mVersionDateLicense != null && !mVersionDateLicense[0].equals(mJarVersion))
            mServerVersion.setForeground(Color.RED);
        else
            mServerVersion.setForeground(Color.BLACK);
        mTextArea.setText(mText);
    }


   /**
    * Stacks rows in a GridBagLayout: 0 is the local version, 1 the server label, 2 a maintenance
    * link shown only when maintenance has expired, 3 the scrolling text area, and 4 the close
    * button.
    */
   private void SetPanel() {
       Container cp = getContentPane();
       cp.setLayout(new GridBagLayout());
       GridBagConstraints gbc = new GridBagConstraints();

       // Stored so that SetValues can later compare it with the server's version string.
       mJarVersion = PatchInstaller.getJarVersion(this.getClass().getClassLoader(), mNewJarName, mJarName);
       JLabel appVersion = new JLabel(Message.Arg(mStrBundle, "app.se.updates", mJarVersion));
       gbc.gridy = 0;
       gbc.insets = new Insets(5,10,5,10);
       gbc.anchor = gbc.WEST;
       cp.add(appVersion, gbc);

       mServerVersion = new JLabel();
       gbc.gridy = 1;
       gbc.anchor = gbc.WEST;
       cp.add(mServerVersion, gbc);

       // When maintenance has expired, the server version label is hidden. Instead, a red label
       // shows the expiration date, and its LinkLabelListener carries mMaintenanceURL and the
       // application's browser opener.
       if (mIsMaintenanceExpired) {
           mServerVersion.setVisible(false);
           JLabel maintenance;
           String maintenanceTxt = null;
           JulianDay julianDay = new JulianDay(mMaintenanceExpirateionDate);
           Date gregorianDate = julianDay.GetGregorianDate();
           String formattedDate = AbstractApplication.GetDateFormatter().format(gregorianDate);


           maintenance = new JLabel();
           LinkLabelListener maintenanceListener = new LinkLabelListener(maintenance, AbstractApplication.GetBrowserOpener(), mMaintenanceURL);
           maintenance.addMouseListener(maintenanceListener);
           maintenanceTxt = mStrBundle.getString("lic.expirationdate1") + " ";
           maintenanceTxt += formattedDate;

           maintenance.setForeground(Color.RED);
           // Keeps the listener's normal colour matched to the red foreground that was set just
           // above.
           maintenanceListener.setNormalColor(Color.RED);
           maintenance.setText(maintenanceTxt);

           gbc.gridy = 2;
           gbc.anchor = gbc.WEST;
           cp.add(maintenance, gbc);
       }

       mTextArea = new JTextArea();
       mTextArea.setEditable(false);

       JScrollPane tp = new JScrollPane(mTextArea);
       gbc.gridy = 3;
       // Weights of 1 let the text area absorb all extra space when the dialog is resized. Row 4
       // resets them because the same gbc object is reused.
       gbc.weighty = 1;
       gbc.weightx = 1;
       gbc.fill = gbc.BOTH;
       gbc.anchor = gbc.CENTER;
       cp.add(tp, gbc);

       JButton okb = new JButton(Message.Arg(mStrBundle, "button.close"));
       okb.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   // Hides the dialog rather than disposing it, so the same instance can be shown
                   // again.
                   setVisible(false);
               }
       });
       gbc.gridy = 4;
       gbc.weighty = 0;
       gbc.weightx = 1;
       gbc.fill = gbc.NONE;
       gbc.anchor = gbc.CENTER;
       cp.add(okb, gbc);
   }
}
