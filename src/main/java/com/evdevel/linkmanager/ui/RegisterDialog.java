/*
 * Asks the user for a license ID, validates it and checks it through LicenseManager. On success it
 * stores the ID as the local license or, in server mode, in the storage configuration. register
 * drives the flow: promptLicenseId shows a modal input dialog, and indexOfOption decodes which
 * button closed it. RegisterAction wraps register for menus and, after a success, refreshes the
 * parent frame's title and the help menu.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.util.Message;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class RegisterDialog
{
    private Action                  registerAction;
    private final ResourceBundle    bundle;
    private final JFrame     parent;
    /**
     * Chooses the menu label, whether the current ID is prefilled, which check call is used and
     * where the accepted ID is saved.
     */
    private boolean serverMode = false;

    public RegisterDialog(JFrame parent)
    {
        this(parent, false);
    }
    
    public RegisterDialog(JFrame parent, boolean serverMode)
    {
    	this.serverMode = serverMode;
    	this.parent = parent;
    	bundle = Application.getResourceBundle();
    }

    public Action getRegisterAction()
    {
        // The action is created lazily and reused, so every caller shares one instance.
        if( registerAction == null)
        {
            registerAction = new RegisterAction();
        }
        return registerAction;
    }

    /**
     * Returns true only when the ID passes the length test and the check returns none of -5, -4,
     * -3 or -2; each of those codes shows an error dialog and returns false. Cancelling the prompt
     * returns false without a message.
     */
    public boolean register()
    {
        String ID;

        Preferences prefs=Preferences.userNodeForPackage(Application.class);

        String msg = Message.Arg(bundle, "register.text");
        String title = Message.Arg(bundle, "register.title");
        
        JTextField tf = new JTextField();
        // In normal mode the current license ID is prefilled and also passed to checkLicense; in
        // server mode the field starts empty.
        String ok = "";
        if (!serverMode)
        {
        	ok = LicenseManager.getLicenseId();
        }
        
        ID = promptLicenseId(title, ok, msg, tf);
        if( ID == null)
        {
            return false;
        }
        
        ID = ID.trim();
        // The length is tested after trimming, so surrounding spaces are tolerated, but the ID
        // itself must be exactly 32 characters.
        if(ID.length() != 32 )
        {
            JOptionPane.showMessageDialog(parent,
                                                  bundle.getString("getlic.err.id"),
                                                  bundle.getString("error"),
                                                  JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The wait cursor covers only the blocking check call and is reset right after it.
        if(parent != null)
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
        int rv = 0;
        
        if (!serverMode)
        	rv = LicenseManager.checkLicense(ID, ok, AbstractApplication.GetDefaultProxySettings());
        else
        	rv = LicenseManager.checkLicenseSilently(ID, null, AbstractApplication.GetDefaultProxySettings());
        
       if(parent != null)
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        // Codes not listed here fall through to storing the ID.
        switch (rv)
        {
            case -5:
                JOptionPane.showMessageDialog(parent,
                                                      bundle.getString("proxyauth1"),
                                                      bundle.getString("error"),
                                                      JOptionPane.ERROR_MESSAGE);
                return false;
            case -4:
            {
                JOptionPane.showMessageDialog(parent,
                                                      bundle.getString("getlic.err.download"));
                return false;
            }
            case -3:
            {
                String errMsg;
                errMsg = bundle.getString("getlic.err.download");
                if(Application.GetDefaultProxySettings().isProxyEnabled())
                    errMsg = errMsg + "\n" + bundle.getString("reg.proxy.senderror.info");
                JOptionPane.showMessageDialog(parent,
                                                      errMsg,
                                                      bundle.getString("error"),
                                                      JOptionPane.ERROR_MESSAGE);
                return false;
            }
            case -2:
                JOptionPane.showMessageDialog(parent,
                                                      bundle.getString("getlic.err.id"),
                                                      bundle.getString("error"),
                                                      JOptionPane.ERROR_MESSAGE);
                return false;
        }
        
        if (!serverMode)
        {
	        // Both protection flags in the user preferences for this package are cleared before
	        // the ID is saved and the license reloaded.
	        prefs.putBoolean("OneDayProtection",false);
	        prefs.putBoolean("OneMonthProtection",false);
	        
	        LicenseManager.saveLicenseId(ID);
	        LicenseManager.reloadLicense();
	        
	        new AboutBox().showAbout(Message.Arg(bundle, "getlic.ok.title"), 
	            Message.Arg(bundle, "getlic.ok.msg"));
        }
        else
        {
        	Application.GetStorage().getConfiguration().setLicenseId(ID);
        	LicenseManager.updateLicense(true);
        }

        return true;
    }
    
    /* UI for the user to get the License ID*/
    private static String promptLicenseId(String title, String init, String msg, JTextField tf)
    {
        /**
         * Instantiate a JOptionPane and use its createDialog method so that
         * the text field can be filled with an initial, selected value
         * before the dialog is shown.
         */
        
        Object selectedValue = null;
        
        // The message array shows the text above the field. With null options the pane uses its
        // default OK and Cancel buttons, so getOptions below returns null.
        Object[] conf_message = {msg, tf};
        JOptionPane pane = new JOptionPane(conf_message,
                                           JOptionPane.INFORMATION_MESSAGE,
                                           JOptionPane.OK_CANCEL_OPTION,
                                           null,
                                           null,
                                           null);
        Object[] options = pane.getOptions();
        pane.setWantsInput(false);
        
        JDialog dialog = pane.createDialog(null, title);
        
         // Filling and selecting the text before showing the dialog lets typing replace the
         // prefilled ID.
         if (tf!= null && init != null)
        {
            tf.setText(init);
            tf.setSelectionStart(0);
            tf.setSelectionEnd(init.length());
        }
        
        // The option-pane dialog is modal, so this blocks until it closes, and getValue is read
        // afterwards.
        dialog.setVisible(true);
        dialog.dispose();
        
        Object obj = pane.getValue();
        int index = indexOfOption(obj, options);
        
        // With null options the value is an Integer, and OK_OPTION is 0. Cancelling or closing the
        // window gives any other result, and the method returns null.
        if (index == 0) // OK was chosen
        {
            if (tf != null)
            {
                selectedValue = tf.getText();
            }
        }
        
        return (String)selectedValue;
    }

    /* Return the index of the selected option if known */
    private static int indexOfOption(Object selectedValue, Object[] options)
    {
        // Null means the dialog closed without a choice. Without custom options the pane stores
        // the chosen button as an Integer, which is returned as is; with options, the index of the
        // first equal entry is returned, or -1.
        if(selectedValue == null)
            return -1;

        if(options == null)
        {
            if(selectedValue instanceof Integer)
            {
                return ((Integer) selectedValue).intValue();
            } 
            else
            {
                return -1;
            }
        }

        int len = options.length;
        for(int counter = 0; counter < len; counter++)
        {
            if(options[counter].equals(selectedValue))
                return counter;
        }

        return -1;
    }


    class RegisterAction extends AbstractAction
    {
        public RegisterAction()
        {
            // The label key depends on server mode.
            putValue("Name", Message.Arg(bundle, 
            		serverMode ? "register.menu.server" : "register.menu"));
        }

        public void actionPerformed(ActionEvent e)
        {
            if(register())
            {
                // After a successful registration the license is reloaded for both modes, and the
                // title is rebuilt from the title key, the license key and the licensed user name.
                LicenseManager.reloadLicense();
                // refresh the window title and the help menu
                String licString = Message.Arg(bundle, "mf.license");
                String title = Message.Arg(bundle, "mf.title") + " 7.5";

                if(parent != null)
                    parent.setTitle(title + " - " + licString + " " +
                                    LicenseManager.getUserName());
                UserInterface linkMngrUI = (UserInterface)UserInterface.getInstance();
                // The help menu is updated only when a UserInterface instance exists.
                if(linkMngrUI != null)
                {
                    linkMngrUI.UpdateHelpMenu();
                }
            }
        }
    }

}
