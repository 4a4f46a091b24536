/*
 * Builds a Swing panel of nine sender-contact text fields. Each field is labelled with the
 * localized text of its storage key and pre-filled from application storage, falling back to a
 * shared table of localized defaults. The constructor calls protected hooks in a fixed order:
 * InitAdditionalComponents first, then the three GetAdditional methods to supply extra tabs, then
 * LoadValues last. When extra tabs are supplied, the fields sit on the first tab of a JTabbedPane;
 * otherwise the field panel is shown directly. Callers read and write the fields through getter
 * and setter pairs and can toggle them all with Enable.
 */
package com.evdevel.linkmanager.emailtemplates;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.EmailContact;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class BaseContactDetails extends JPanel
{
    // init base fields
    protected JTextField mSenderName;
    protected JTextField mSenderJobTitle;
    protected JTextField mWebsite;
    protected JTextField mWebsiteDescription;
    protected JTextField mSenderLinkPage;
    protected JTextField mSenderLinkToPage;
    protected JTextField mSenderAddress;
    protected JTextField mSenderPhone;
    protected JTextField mSenderFax;

    // additional tabs
    protected JTabbedPane mPanels;

    public static final String kMoveToNextDomain = "ContactEmail.MoveNextDomain";
    public static final boolean kMoveToNextDomainDefault = false;


    /**
     * Storage keys for the sender fields; AddTextField also uses each key as the message key for
     * that field's label.
     */
    public static final String kSenderName = "my.name";
    public static final String kSenderJobTitle = "my.job.title";
    public static final String kSenderWebSite = "my.website";
    public static final String kSenderWebSiteDesc = "my.website.desc";
    public static final String kSenderLinkPage = "my.link.page";
    public static final String kSenderLinkToPage = "my.link.to.page";

    public static final String kSenderAddress = "my.address";
    public static final String kSenderPhone = "my.phone";
    public static final String kSenderFax = "my.fax";

    /**
     * Keyed by the storage keys above. The values are localized strings resolved once, when the
     * class is first initialized, and read back through GetDefault and AddTextField.
     */
    public static final Hashtable mDefaultValues = new Hashtable();
    static
    {
        mDefaultValues.put(kSenderName, Message.Arg(Application.ds(),"default.contact.name"));
        mDefaultValues.put(kSenderJobTitle, Message.Arg(Application.ds(), "default.contact.job"));
        mDefaultValues.put(kSenderWebSite, Message.Arg(Application.ds(), "default.contact.website"));
        mDefaultValues.put(kSenderWebSiteDesc, Message.Arg(Application.ds(), "default.contact.website.desc"));
        mDefaultValues.put(kSenderLinkPage, Message.Arg(Application.ds(), "default.contact.linkpage"));
        // The link-to-page default is built from the same message key as the website default, so
        // both start with the same text.
        mDefaultValues.put(kSenderLinkToPage, Message.Arg(Application.ds(), "default.contact.website"));

        mDefaultValues.put(kSenderAddress, Message.Arg(Application.ds(), "default.contact.address"));
        mDefaultValues.put(kSenderPhone, Message.Arg(Application.ds(), "default.contact.phone"));
        mDefaultValues.put(kSenderFax, Message.Arg(Application.ds(), "default.contact.fax"));
    }


    /**
     * pActiveTab indexes the tabbed view: 0 is the contact-details tab, and 1 onward are the extra
     * tabs in the order GetAdditionalTabs returns them. It is ignored when no extra tabs exist.
     * Overridden hooks run inside this constructor, before any subclass field initializer or
     * constructor body.
     */
    public BaseContactDetails(int pActiveTab, Project pProject)
    {
        super(new BorderLayout());
        // init content panel (fields are filled from application storage)
        JPanel panel = BuildPanel();

        // init components of the additional tabs
        InitAdditionalComponents();

        // optional buttons
        JPanel buttons = GetButtons();
        // GetButtons here returns null, so this class adds no button bar.
        if (buttons != null)
            add(buttons, BorderLayout.SOUTH);


        JComponent[] extraPnls = null;
        String[] extraPnlNames = null;
        ImageIcon[] extraPnlIcons = null;
        // The tabbed pane is always created, but it is added to this panel only when extra tabs
        // are supplied.
        mPanels = new JTabbedPane();
        mPanels.setFocusable(false);
        boolean showTabbedView = false;
        {
            extraPnls = GetAdditionalTabs();
            extraPnlNames = GetAdditionalTabTitles();
            extraPnlIcons = GetAdditionalTabIcons();
            if (extraPnls != null)
            {
                showTabbedView = true;
                // prepare extra panels
                mPanels.addTab(Message.Arg(Application.ds(), "contact.details"), EmailContact.detailsIcon,
                        panel);
                // Titles and icons are indexed in step with the tabs, so both arrays need at least
                // as many entries as the tab array or an ArrayIndexOutOfBoundsException is thrown.
                for (int i = 0; i < extraPnls.length; i++)
                    mPanels.addTab(extraPnlNames[i], extraPnlIcons[i], extraPnls[i]);



                // JTabbedPane throws IndexOutOfBoundsException for a value below -1 or not less
                // than the tab count; with two extra tabs there are three tabs, so valid values
                // run from -1 to 2.
                mPanels.setSelectedIndex(pActiveTab);
            }
        }




        if(showTabbedView){
            add(mPanels, BorderLayout.CENTER);
        } else {
            add(panel,BorderLayout.CENTER);
        }


        // Runs after every field and tab exists, so an override may touch any of them; the base
        // version does nothing.
        LoadValues();
    }

    protected void LoadValues() {

    }

    protected JComponent[] GetAdditionalTabs() {
        return null;
    }

    protected String[] GetAdditionalTabTitles() {
        return null;
    }

    protected ImageIcon[] GetAdditionalTabIcons() {
        return null;
    }

    protected void InitAdditionalComponents() {

    }

    private JPanel BuildPanel()
    {
        JPanel pnlReturn = new JPanel();
        pnlReturn.setLayout(new BorderLayout());
        JPanel baseProps = new JPanel(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        // AddTextField advances gridy after each row, so starting at 0 the nine fields land on
        // rows 0 to 8 in the order they are added here.
        cons.gridy = 0;
        cons.insets = new Insets(3,3,3,3);

        // build controls
        mSenderName = new JTextField();
        AddTextField(baseProps, cons, mSenderName, kSenderName);

        mSenderJobTitle = new JTextField();
        AddTextField(baseProps, cons, mSenderJobTitle, kSenderJobTitle);

        mWebsite = new JTextField();
        AddTextField(baseProps, cons, mWebsite, kSenderWebSite);

        mWebsiteDescription = new JTextField();
        AddTextField(baseProps, cons, mWebsiteDescription, kSenderWebSiteDesc);

        mSenderLinkPage = new JTextField();
        AddTextField(baseProps, cons, mSenderLinkPage, kSenderLinkPage);

        mSenderLinkToPage = new JTextField();
        AddTextField(baseProps, cons, mSenderLinkToPage, kSenderLinkToPage);

        mSenderAddress = new JTextField();
        AddTextField(baseProps, cons, mSenderAddress, kSenderAddress);

        mSenderPhone = new JTextField();
        AddTextField(baseProps, cons, mSenderPhone, kSenderPhone);

        mSenderFax = new JTextField();
        AddTextField(baseProps, cons, mSenderFax, kSenderFax);


        pnlReturn.add(baseProps, BorderLayout.CENTER);
        return pnlReturn;

    }

    private JPanel GetButtons() {
        return null;
    }

    protected void Save() {

    }

    /**
     * Adds one label-and-field row at cons.gridy and moves cons to the next row. Because the
     * constraints object is shared and mutated, the caller must set gridy before the first call.
     * The label column stays at its natural width, while weightx 1.0 gives all extra width to the
     * field column.
     */
    protected void AddTextField(JPanel panel, GridBagConstraints cons, JTextField textField, String key)
    {
        cons.gridx = 0;
        cons.anchor = GridBagConstraints.EAST;
        cons.fill = GridBagConstraints.NONE;
        cons.weightx = 0.0;
        // The label is the localized message for the storage key itself, followed by a colon.
        panel.add(new JLabel(Message.Arg(Application.ds(), key) + ":"), cons);
        cons.gridx = 1;
        cons.weightx = 1.0;
        cons.anchor = GridBagConstraints.WEST;
        cons.fill = GridBagConstraints.HORIZONTAL;
        panel.add(textField, cons);

        // The entry from mDefaultValues for the same key is passed as the fallback to getString,
        // so storage and defaults share one key space.
        textField.setText(Application.GetApplicationStorage().getString(key, (String) mDefaultValues.get(key)));

        cons.gridy++;
    }

    /**
     * Returns null for any key that is not one of the nine sender keys; Hashtable throws
     * NullPointerException for a null key.
     */
    public static String GetDefault(String propName)
    {
        return (String) mDefaultValues.get(propName);
    }

    /**
     * The getters return the live text of each field, including unsaved edits. They depend on
     * BuildPanel having created the fields during construction.
     */
    public String GetSenderName()
    {
        return mSenderName.getText();
    }

    public String GetSenderJobTitle()
    {
        return mSenderJobTitle.getText();
    }

    public String GetSenderWebsite()
    {
        return mWebsite.getText();
    }

    public String GetSenderWebsiteDescription()
    {
        return mWebsiteDescription.getText();
    }

    public String GetSenderLinkPage()
    {
        return mSenderLinkPage.getText();
    }

    public String GetSenderLinkToPage()
    {
        return mSenderLinkToPage.getText();
    }

    public String GetSenderAddress()
    {
        return mSenderAddress.getText();
    }

    public String GetSenderPhone()
    {
        return mSenderPhone.getText();
    }

    public String GetSenderFax()
    {
        return mSenderFax.getText();
    }

    /**
     * The setters only replace a field's text; storage changes only when a caller writes the
     * values, as EditContactDetails.Save does.
     */
    public void SetSenderName(String val)
    {
        mSenderName.setText(val);
    }

    public void SetSenderJobTitle(String val)
    {
        mSenderJobTitle.setText(val);
    }

    public void SetSenderWebsite(String val)
    {
        mWebsite.setText(val);
    }

    public void SetSenderWebsiteDescription(String val)
    {
        mWebsiteDescription.setText(val);
    }

    public void SetSenderLinkPage(String val)
    {
        mSenderLinkPage.setText(val);
    }

    public void SetSenderLinkToPage(String val)
    {
        mSenderLinkToPage.setText(val);
    }

    public void SetSenderAddress(String val)
    {
        mSenderAddress.setText(val);
    }

    public void SetSenderPhone(String val)
    {
        mSenderPhone.setText(val);
    }

    public void SetSenderFax(String val)
    {
        mSenderFax.setText(val);
    }

    /**
     * Enables or disables all nine text fields; extra tabs and their contents are left as they
     * are.
     */
    public void Enable(boolean enable)
    {
        mSenderName.setEnabled(enable);
        mSenderJobTitle.setEnabled(enable);
        mWebsite.setEnabled(enable);
        mWebsiteDescription.setEnabled(enable);
        mSenderLinkPage.setEnabled(enable);
        mSenderLinkToPage.setEnabled(enable);

        mSenderAddress.setEnabled(enable);
        mSenderPhone.setEnabled(enable);
        mSenderFax.setEnabled(enable);
    }

}
