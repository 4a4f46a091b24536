/*
 * Edits one FTP connection profile in a form window. ShowDialog(JDialog, String) builds the window
 * and its controls, then SetFields copies the profile given to the constructor into them. While
 * the window is open, listeners keep the form consistent: the server-type combo rewrites the port
 * and hides the mode and proxy rows for non-plain types, and two checkboxes enable the proxy and
 * timeout controls. OK validates the input and writes every value back into that same profile
 * before disposing the window. Cancel only hides it, and Browse builds a separate profile from the
 * unsaved fields for a folder browser.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ftpbrowser.ui.FtpBrowserDialog;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class FtpProfileDialog extends EscapeDialog
{

    /**
     * Shared by all instances, and every constructor call overwrites them from the string bundle.
     * ShowDialog adds them as the mode combo items and SetFields selects by these exact strings,
     * so a constructor must have run before either.
     */
    private static	String kActiveStr;
    private static	String kPassiveStr;

    /**
     * Per-profile timeouts, filled by SetFields and read on OK through getValue(). They are
     * disabled while mUseGlobalTimeOutCheck is ticked.
     */
    private NumberTextField mFTPConnectionTimeOutText;
    private NumberTextField mFTPReadTimeOutText;

    /**
     * Ticking this only disables the timeout fields and sets the profile flag; the numbers typed
     * in them are still saved on OK.
     */
    private JCheckBox mUseGlobalTimeOutCheck;
    private JLabel mFtpConnectionTimeOutLabel;
    private JLabel mFtpReadTimeoutLabel;

    /**
     * The window actually shown. Every ShowDialog(JDialog, String) call replaces it with a new
     * one, and the no-argument ShowDialog shows it again.
     */
    private EscapeDialog mDialog;
    /**
     * Used to position the window and as the parent of the warning messages shown by OK.
     */
    private JDialog mParentDialog;
    private JTextField mDescriptionText;
    private JTextField mFtpServerText;
    private JTextField mFtpPortText;
    private JTextField mUserNameText;

    private JPasswordField mUserPasswordText;

    private JTextField mFtpFolderText;
    private JButton mBrowseButton;
    private JLabel mModeChooseLbl;
    private JComboBox mModeChoose;
    private final ResourceBundle mStrBundle;
    /**
     * The profile edited in place. SetFields reads it, and OK writes into this same object, so the
     * caller sees the changes without receiving a new profile.
     */
    private FtpProfile mFtp;
    private HelpDialog mHelpBroker;
    /**
     * The item index equals the profile's server-type code: 0 plain FTP, 1 SFTP, 2 FTPES, 3 FTPS.
     * The OK handler, ShowBrowseDialog and SetFields all map through that index.
     */
    private JCombo mServerType;
    /**
     * Holds the browser built by the most recent Browse click; each click replaces it.
     */
    private FtpBrowserDialog mBrowserDialog = null;

    /**
     * The proxy rows stay disabled until this is ticked, but the OK handler saves the proxy values
     * whether or not it is ticked.
     */
    private JCheckBox mUseProxyCheck;
    private JTextField mProxyHostText;
    private JTextField mProxyHostPortText;
    private JTextField mProxyUserNameText;
    private JPasswordField mProxyPasswordText;
    private JLabel mHostNameProxyLabel;
    private JLabel mPorProxytLabel;

    private JLabel mUserProxyLabel;

    private JLabel mPassProxyLabel;
    /**
     * On OK, index 0, 1 and 2 become the profile codes -10, -11 and -12, and SetFields maps them
     * back.
     */
    private JComboBox mProxyMethodCombo;
    JLabel mProxyMethodLabel;


    /**
     * Only stores the help broker and profile and loads the strings; no control exists yet.
     * SetFtpFolderText and the no-argument ShowDialog need ShowDialog(JDialog, String) first,
     * since the fields are null until then.
     */
    public FtpProfileDialog(HelpDialog helpBroker, FtpProfile f, JDialog owner)
    {
        super(owner);
        this.mHelpBroker = helpBroker;

        this.mFtp = f;
        mStrBundle = AbstractApplication.getStringBundle();
        kActiveStr = Message.Arg(mStrBundle, "option.active");
        kPassiveStr = Message.Arg(mStrBundle, "ftp.passive");

    }

    /**
     * Builds a fresh FtpProfile from what is typed now, not from mFtp, so the browser uses unsaved
     * edits and mFtp is left untouched. The port text must parse as an int, otherwise
     * Integer.valueOf throws NumberFormatException before any browser is made.
     */
    private void ShowBrowseDialog()
    {
        String server = mFtpServerText.getText();
        int port = Integer.valueOf(mFtpPortText.getText());
        // An empty folder field is browsed from the root "/", the same default OK saves.
        String remoteFolder = "".equals(mFtpFolderText.getText()) ? "/" : mFtpFolderText.getText();
        String user = mUserNameText.getText();
        String pass = String.valueOf(mUserPasswordText.getPassword());
        // Index 0 is the active-mode item, so it gives mode 0, and the passive item gives 1.
        int mode = mModeChoose.getSelectedIndex() == 0 ? 0 : 1;
        int serverType;
        // Each index maps to the same server-type code. Any other index, such as -1 with nothing
        // selected, falls back to 0.
        switch (mServerType.getSelectedIndex())
        {
        case 1:
            // sftp
            serverType = 1;
            break;
        case 2:
            // ftpes
            serverType = 2;
            break;
        case 3:
            // ftps
            serverType = 3;
            break;
        default:
            serverType = 0;
        }
        FtpProfile f = new FtpProfile(mStrBundle);
        f.setServer(server);
        f.setPort(port);
        f.setFolder(remoteFolder);
        f.setUserName(user);
        f.setPassword(pass);
        // FTPS and FTPES always use passive mode
        if (serverType == 3 || serverType == 2)
        {
            // The same mode rule as the OK handler, so the browser connects the way the saved
            // profile would.
            f.setMode(1);
        }
        else
        {
            f.setMode(mode);
        }

        f.setServerType(serverType);

        // A new browser is constructed on every click; the dialog object itself, not mDialog, is
        // given as its owner.
        mBrowserDialog = new FtpBrowserDialog(f);
        mBrowserDialog.setOwnerDialog(this);
    }

    /**
     * Builds the whole form from scratch on every call, loads the profile into it, then shows the
     * window. Every control must exist before SetFields runs, because selecting the server type
     * there fires its listener, which writes mFtpPortText and toggles the proxy rows.
     */
    public void ShowDialog(JDialog parent, String title)
    {
        mParentDialog = parent;

        mDialog = new EscapeDialog(mParentDialog, title, true, true);

        GridBagConstraints constr;

        // create the content pane
        // add panel to the content pane
        JPanel contentPane = new JPanel(new GridBagLayout());

        // Outer padding comes from the shared interface settings and is applied as an empty
        // border.
        Insets insets = AbstractUserInterface.GetDialogPadding();
        contentPane.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        mDialog.setContentPane(contentPane);
        // constr lays out the content pane: row 0 holds the form and timeout box, row 1 the help
        // and OK/Cancel buttons.
        constr = new GridBagConstraints();

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridBagLayout());
        fieldsPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        // One constraints object serves every row. GridBagLayout copies it on each add, but values
        // left from the previous add carry over, so each add resets what differs. Column 0 holds
        // right-anchored labels that never grow; column 1 holds fields that fill and take all the
        // extra width.
        GridBagConstraints fieldsConstraints = new GridBagConstraints();

        JLabel lbl = new JLabel(Message.Arg(mStrBundle, "reg.custinfo.name"));
        fieldsConstraints.gridx = 0;
        fieldsConstraints.gridy = 0;
        fieldsConstraints.weightx = 0.0;
        fieldsConstraints.anchor = GridBagConstraints.EAST;
        constr.fill = GridBagConstraints.NONE;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsPanel.add(lbl, fieldsConstraints);

        // 30 is only the preferred column count; HORIZONTAL fill still stretches the field with
        // the window.
        mDescriptionText = new JTextField(30);
        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.gridx = 1;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.gridy = 0;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsPanel.add(mDescriptionText, fieldsConstraints);

        JLabel lblServerType = new JLabel(Message.Arg(mStrBundle, "ftp.server.type") + ":");

        fieldsConstraints.anchor = GridBagConstraints.EAST;
        fieldsConstraints.gridx = 0;
        fieldsConstraints.weightx = 0.0;
        // gridy++ starts a new row. Each label/field pair below does this once, on its label, so
        // the rows appear in code order.
        fieldsConstraints.gridy++;
        fieldsConstraints.insets = new Insets(2, 2, 2, 2);
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsPanel.add(lblServerType, fieldsConstraints);

        mServerType = new JCombo();
        mServerType.addItem(Message.Arg(mStrBundle, "ftp.default"));
        mServerType.addItem(Message.Arg(mStrBundle, "ftp.sftp"));
        mServerType.addItem(Message.Arg(mStrBundle, "ftp.ftpes"));
        mServerType.addItem(Message.Arg(mStrBundle, "ftp.ftps"));

        // Runs on every selection change, including the one SetFields makes, which is why
        // SetFields writes the saved port afterwards. Index 0 shows the mode and proxy rows and
        // sets port 21. Index 1 sets 22, 3 sets 990 and 2 sets 21, and all three hide those rows.
        // Example: choosing index 3 puts 990 in the port field and hides the proxy rows.
        mServerType.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                final int selectedIndex = ((JCombo)e.getSource()).getSelectedIndex();
                if (selectedIndex == 0)
                {
                    // normal ftp is the only type that uses proxy
                    mFtpPortText.setText(String.valueOf(21));
                    SetFTPConnetionSettingsVisible(true);
                }
                else
                {
                    SetFTPConnetionSettingsVisible(false);
                    if (selectedIndex == 1)
                    {
                        mFtpPortText.setText(String.valueOf(22));
                    }
                    else if (selectedIndex == 3)
                    {
                        mFtpPortText.setText(String.valueOf(990));
                    }
                    else if (selectedIndex == 2)
                    {
                        mFtpPortText.setText(String.valueOf(21));
                    }
                }
            }
        });

        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.gridx = 1;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.insets = new Insets(2, 2, 2, 2);
        fieldsPanel.add(mServerType, fieldsConstraints);

        lbl = new JLabel(Message.Arg(mStrBundle, "ftp.server"));
        fieldsConstraints.anchor = GridBagConstraints.EAST;
        fieldsConstraints.gridx = 0;
        fieldsConstraints.weightx = 0.0;
        fieldsConstraints.gridy++;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsPanel.add(lbl, fieldsConstraints);

        // Host and port share one form cell through a nested grid. The weights 2, 1 and 2 split
        // extra width between the host field, the port label's cell and the port field.
        JPanel serverPortPanel = new JPanel(new GridBagLayout());
        GridBagConstraints spConstr = new GridBagConstraints();
        spConstr.gridy = 0; spConstr.gridx = 0;
        spConstr.fill = GridBagConstraints.HORIZONTAL;
        spConstr.insets = new Insets(0,0,0,0);
        spConstr.weightx = 2.0;
        mFtpServerText = new JTextField(30);
        serverPortPanel.add(mFtpServerText, spConstr);
        spConstr.weightx = 1.0;
        spConstr.fill = GridBagConstraints.NONE;
        lbl = new JLabel(Message.Arg(mStrBundle, "pref.tab.proxy.port"));
        spConstr.insets = new Insets(0,4,0,0);
        spConstr.gridx = 1;
        serverPortPanel.add(lbl, spConstr);
        mFtpPortText = new NumberTextField(5, 65535);
        spConstr.fill = GridBagConstraints.HORIZONTAL;
        spConstr.weightx = 2.0;
        spConstr.gridx = 2;
        spConstr.insets = new Insets(0,2,0,0);
        serverPortPanel.add(mFtpPortText, spConstr);

        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.gridx = 1;
        fieldsConstraints.insets = new Insets(2, 2, 2, 2);
        fieldsPanel.add(serverPortPanel, fieldsConstraints);

        // Username
        lbl = new JLabel(Message.Arg(mStrBundle, "reg.proxy.user"));
        fieldsConstraints.gridx = 0;
        fieldsConstraints.gridy++;
        fieldsConstraints.weightx = 0.0;
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsPanel.add(lbl, fieldsConstraints);

        mUserNameText = new JTextField(30);
        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.gridx = 1;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsPanel.add(mUserNameText, fieldsConstraints);

        //Password
        lbl = new JLabel(Message.Arg(mStrBundle, "pref.tab.proxy.pass"));
        fieldsConstraints.gridx = 0;
        fieldsConstraints.gridy++;
        fieldsConstraints.weightx = 0.0;
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsPanel.add(lbl, fieldsConstraints);

        // A narrow preferred width, but the HORIZONTAL fill below stretches it to the column like
        // the other fields.
        mUserPasswordText = new JPasswordField(10);

        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.gridx = 1;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsPanel.add(mUserPasswordText, fieldsConstraints);

        // Folder
        lbl = new JLabel(Message.Arg(mStrBundle, "ftp.folder"));
        fieldsConstraints.gridx = 0;
        fieldsConstraints.gridy++;
        fieldsConstraints.weightx = 0.0;
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsPanel.add(lbl, fieldsConstraints);

        // Only the text field has weight, so the Browse button keeps its preferred size at the
        // right. spConstr is reused from the host/port panel, so grid position, weight, fill,
        // anchor and insets are all reset here.
        JPanel folderPanel = new JPanel(new GridBagLayout());
        mFtpFolderText = new JTextField(30);
        spConstr.gridy = 0; spConstr.gridx = 0;
        spConstr.gridwidth = 1;
        spConstr.weightx = 1.0;
        spConstr.fill = GridBagConstraints.HORIZONTAL;
        spConstr.anchor = GridBagConstraints.EAST;
        spConstr.insets = new Insets(0,0,0,0);
        folderPanel.add(mFtpFolderText, spConstr);
        // Browse works from the values currently typed; see ShowBrowseDialog.
        mBrowseButton = new JButton(Message.Arg(mStrBundle, "pref.tab.reportdirbrowse"));
        mBrowseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ShowBrowseDialog();
            }
        });

        spConstr.gridx = 1; spConstr.weightx = 0.0; spConstr.fill = GridBagConstraints.NONE;
        spConstr.insets = new Insets(0,10,0,0);
        folderPanel.add(mBrowseButton, spConstr);
        // gridy is not incremented here, so the folder panel lands on the same row as the folder
        // label.
        fieldsConstraints.gridx = 1;
        fieldsConstraints.gridwidth = 1;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsPanel.add(folderPanel, fieldsConstraints);

        // Ftp Active / Passive Mode
        mModeChooseLbl = new JLabel(Message.Arg(mStrBundle, "ftp.mode"));
        fieldsConstraints.gridx = 0;
        fieldsConstraints.gridy++;
        fieldsConstraints.weightx = 0.0;
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsPanel.add(mModeChooseLbl, fieldsConstraints);

        // Items are added active first, then passive. The OK handler, ShowBrowseDialog and
        // SetFields all rely on index 0 meaning active.
        mModeChoose = new JCombo();
        mModeChoose.addItem(kActiveStr);
        mModeChoose.addItem(kPassiveStr);

        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.gridx = 1;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.insets = new Insets(2, 2, 2, 2);
        fieldsPanel.add(mModeChoose, fieldsConstraints);

        // Proxy settings group
        mUseProxyCheck = new JCheckBox(Message.Arg(mStrBundle, "pref.tab.proxy.use"));
        // Ticking enables every proxy row; unticking disables them but keeps their text.
        mUseProxyCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                EnableProxyControls(mUseProxyCheck.isSelected());
            }
        });

        fieldsConstraints.gridx = 0;
        fieldsConstraints.gridy++;
        fieldsConstraints.weightx = 0.0;
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsConstraints.anchor = GridBagConstraints.EAST;
        // A top inset of 10 sets the proxy group apart; the next row resets insets to 2.
        fieldsConstraints.insets = new Insets(10,2,2,2);
        fieldsPanel.add(mUseProxyCheck, fieldsConstraints);

        mHostNameProxyLabel = new JLabel(Message.Arg(mStrBundle, "reg.proxy.server"));
        fieldsConstraints.gridx = 0;
        fieldsConstraints.gridy++;
        fieldsConstraints.insets = new Insets(2,2,2,2);
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsConstraints.anchor = GridBagConstraints.EAST;
        fieldsPanel.add(mHostNameProxyLabel, fieldsConstraints);

        // Proxy host at gridx 0, port label at 2 and port field at 3, with column 1 left empty.
        // The host and port fields share the extra width through their weight of 2.
        JPanel portHostJPanel = new JPanel(new GridBagLayout());
        GridBagConstraints portHostConstr = new GridBagConstraints();

        mProxyHostText = new JTextField(30);
        portHostConstr.insets = new Insets(2,0,2,2);
        portHostConstr.gridx = 0; portHostConstr.gridy = 0;
        portHostConstr.weightx = 2.0;
        portHostConstr.fill = portHostConstr.HORIZONTAL;

        // Every proxy control starts disabled. SetFields ends with EnableProxyControls so they
        // match the loaded checkbox.
        mProxyHostText.setEnabled(false);
        portHostJPanel.add(mProxyHostText, portHostConstr);

        mPorProxytLabel = new JLabel(Message.Arg(mStrBundle, "pref.tab.proxy.port"));
        mPorProxytLabel.setEnabled(false);
        portHostConstr.insets = new Insets(2,4,2,2);
        portHostConstr.weightx = 4.0;

        portHostConstr.gridx = 2;

        portHostConstr.weightx = 1.0;
        portHostConstr.fill = GridBagConstraints.NONE;
        portHostConstr.anchor = GridBagConstraints.CENTER;
        portHostJPanel.add(mPorProxytLabel, portHostConstr);

        mProxyHostPortText = new NumberTextField(5, 65535);
        mProxyHostPortText.setEnabled(false);
        portHostConstr.gridx = 3; portHostConstr.weightx = 2.0;
        portHostConstr.anchor = GridBagConstraints.EAST;
        portHostConstr.fill = portHostConstr.HORIZONTAL;
        portHostConstr.insets = new Insets(2,2,2,0);
        portHostJPanel.add(mProxyHostPortText, portHostConstr);

        fieldsConstraints.gridx = 1;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.anchor = GridBagConstraints.WEST;
        fieldsPanel.add(portHostJPanel, fieldsConstraints);

        mProxyMethodLabel = new JLabel(Message.Arg(mStrBundle, "ftp.proxy.method"));
        mProxyMethodLabel.setEnabled(false);
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsConstraints.gridx = 0;
        fieldsConstraints.gridy++;
        fieldsConstraints.weightx = 0.0;
        fieldsConstraints.anchor = GridBagConstraints.EAST;

        fieldsPanel.add(mProxyMethodLabel, fieldsConstraints);

        // The order of these items fixes the proxy method codes used by OK and SetFields.
        mProxyMethodCombo = new JCombo();
        mProxyMethodCombo.addItem(" user@host ");
        mProxyMethodCombo.addItem(" SOCKS4 ");
        mProxyMethodCombo.addItem(" SOCKS5 ");
        mProxyMethodCombo.setEnabled(false);
        fieldsConstraints.gridx = 1;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.anchor = GridBagConstraints.WEST;

        fieldsPanel.add(mProxyMethodCombo, fieldsConstraints);

        mUserProxyLabel = new JLabel(Message.Arg(mStrBundle, "pref.tab.proxy.user"));
        mUserProxyLabel.setEnabled(false);
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsConstraints.gridx = 0;
        fieldsConstraints.gridy++;
        fieldsConstraints.weightx = 0.0;
        fieldsConstraints.anchor = GridBagConstraints.EAST;

        fieldsPanel.add(mUserProxyLabel, fieldsConstraints);

        mProxyUserNameText = new JTextField(30);
        mProxyUserNameText.setEnabled(false);
        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.gridx = 1;
        fieldsConstraints.weightx = 1.0;
        fieldsConstraints.anchor = GridBagConstraints.WEST;
        fieldsPanel.add(mProxyUserNameText, fieldsConstraints);

        mPassProxyLabel = new JLabel(Message.Arg(mStrBundle, "pref.tab.proxy.pass"));
        mPassProxyLabel.setEnabled(false);
        fieldsConstraints.fill = GridBagConstraints.NONE;
        fieldsConstraints.gridx = 0;fieldsConstraints.weightx = 0.0;
        fieldsConstraints.gridy++;
        fieldsConstraints.anchor = GridBagConstraints.EAST;
        fieldsPanel.add(mPassProxyLabel, fieldsConstraints);

        mProxyPasswordText = new JPasswordField(30);
        fieldsConstraints.gridx = 1;fieldsConstraints.weightx = 1.0;
        mProxyPasswordText.setEnabled(false);
        fieldsConstraints.anchor = GridBagConstraints.WEST;
        fieldsConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldsConstraints.anchor = GridBagConstraints.WEST;

        fieldsPanel.add(mProxyPasswordText, fieldsConstraints);

        // Add the main panel in the content pane of the dialog
        constr.gridx = 0; constr.gridy = 0;
        constr.gridwidth = 2;
        constr.weightx = 1;
        constr.weighty = 1;
        constr.insets = new Insets(4,4,4,4);
        constr.fill = GridBagConstraints.BOTH;
        // The fields go to NORTH and the timeout box to SOUTH, so the box sits directly below the
        // form at its own height.
        JPanel firstUpperJPanel = new JPanel(new BorderLayout());
        firstUpperJPanel.add(fieldsPanel, BorderLayout.NORTH);
        Component tPanel = GetFTPConnectionComponent();
        firstUpperJPanel.add(tPanel, BorderLayout.SOUTH);
        contentPane.add(firstUpperJPanel, constr);

        JButton bHelp = new JButton(AbstractUserInterface.kHelpStr);
        // Any failure to wire help is only logged at INFO; the button is still added and the
        // dialog is still built.
        try
        {
            mHelpBroker.enableHelpOnButton("ftpprofiles", bHelp);
        }
        catch (Exception excp) {AbstractApplication.log(Level.INFO, "Help problem " + excp.getMessage());}

        // Help goes in column 0, which takes all extra width with a WEST anchor, so the OK/Cancel
        // panel in column 1 keeps its preferred size at the right.
        constr.gridx = 0; constr.gridy = 1;
        constr.gridwidth = 1;
        constr.weightx = 1.0; constr.weighty = 0;
        constr.fill = GridBagConstraints.NONE;
        constr.anchor = GridBagConstraints.WEST;
        contentPane.add(bHelp, constr);
        // GridLayout gives OK and Cancel equal widths with an 8-pixel gap.
        JPanel bnPanel = new JPanel(new GridLayout(1, 2, 8, 8));
        CreateNavigationButtons(mDialog, bnPanel);
        constr.gridx = 1; constr.gridy = 1;
        constr.weightx = 0;
        contentPane.add(bnPanel, constr);

        mDialog.setContentPane(contentPane);
        // Runs after every control exists and before pack, so pack sizes the window for the loaded
        // values and for the rows hidden when the server type is not plain FTP.
        SetFields();
        mDialog.pack();
        mDialog.setLocationRelativeTo(mParentDialog);
        mDialog.setVisible(true);
    }

    /**
     * Hides or shows the transfer-mode row and all proxy rows together. GridBagLayout gives hidden
     * components no space, so the form shrinks for the other server types. The timeout box is not
     * touched, and enabled states are kept as they were.
     */
    private void SetFTPConnetionSettingsVisible(boolean visible)
    {
        // mode
        mModeChooseLbl.setVisible(visible);
        mModeChoose.setVisible(visible);
        // proxy
        mUseProxyCheck.setVisible(visible);
        mProxyHostText.setVisible(visible);
        mProxyHostPortText.setVisible(visible);
        mProxyUserNameText.setVisible(visible);
        mProxyPasswordText.setVisible(visible);
        mHostNameProxyLabel.setVisible(visible);
        mPorProxytLabel.setVisible(visible);
        mUserProxyLabel.setVisible(visible);
        mPassProxyLabel.setVisible(visible);
        mProxyMethodCombo.setVisible(visible);
        mProxyMethodLabel.setVisible(visible);
    }

    /**
     * Toggles only the two timeout labels and fields. The global checkbox stays enabled so it can
     * be unticked again.
     */
    private void SetFTPConnectionSettingsEnabled(boolean enabled)
    {
        mFtpConnectionTimeOutLabel.setEnabled(enabled);
        mFTPConnectionTimeOutText.setEnabled(enabled);
        mFtpReadTimeoutLabel.setEnabled(enabled);
        mFTPReadTimeOutText.setEnabled(enabled);
    }

    /**
     * Builds the titled timeout box: the global checkbox on row 0, then the connection label and
     * field and the read label and field on row 1. A left-aligned FlowLayout wraps the inner grid
     * so it keeps its preferred width instead of stretching. The four timeout controls and the
     * checkbox it creates are read later by SetFields and the OK handler.
     */
    private Component GetFTPConnectionComponent()
    {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill=c.HORIZONTAL;
        c.anchor=c.WEST;
        mUseGlobalTimeOutCheck = new JCheckBox(Message.Arg(mStrBundle, "use.global"));
        mUseGlobalTimeOutCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean useGlobal = mUseGlobalTimeOutCheck.isSelected();
                SetFTPConnectionSettingsEnabled(!useGlobal);
            }
        });

        c.gridx=0;c.gridy=0;
        c.insets = new Insets(0,0,4,0);
        p.add(mUseGlobalTimeOutCheck, c);

        mFtpConnectionTimeOutLabel = new JLabel(Message.Arg(mStrBundle, "ftp.connection.timeout") + ":");
        c.gridx = 0;c.gridy=1;
        p.add(mFtpConnectionTimeOutLabel, c);

        mFTPConnectionTimeOutText = new NumberTextField(4);
        c.gridx++;
        c.insets = new Insets(0,0,0,0);
        p.add(mFTPConnectionTimeOutText, c);

        c.gridx++;
        mFtpReadTimeoutLabel = new JLabel(Message.Arg(mStrBundle, "ftp.read.timeout") + ":");
        // An 8-pixel left inset separates the read-timeout pair from the connection pair.
        c.insets = new Insets(0,8,0,0);
        p.add(mFtpReadTimeoutLabel, c);

        c.gridx++;
        mFTPReadTimeOutText = new NumberTextField(4);
        c.insets = new Insets(0,0,0,0);
        p.add(mFTPReadTimeOutText, c);

        JPanel pw = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pw.setBorder(BorderFactory.createTitledBorder(Message.Arg(mStrBundle, "connection.timeout")));
        pw.add(p);

        return pw;
    }

    /**
     * This will display the dialog after it has been created via the
     * ShowDialog(JDialog,String) method
     */
    public void ShowDialog()
    {
        if (mDialog != null)
        {
            mDialog.setVisible(true);
        }
    }

    /**
     * Toggles every proxy label and field and the method combo. Their text is kept, and the
     * use-proxy checkbox itself stays enabled.
     */
    private void EnableProxyControls(boolean enable)
    {
        mProxyHostPortText.setEnabled(enable);
        mProxyHostText.setEnabled(enable);
        mProxyPasswordText.setEnabled(enable);
        mProxyUserNameText.setEnabled(enable);

        mHostNameProxyLabel.setEnabled(enable);
        mPorProxytLabel.setEnabled(enable);
        mUserProxyLabel.setEnabled(enable);
        mPassProxyLabel.setEnabled(enable);
        mProxyMethodLabel.setEnabled(enable);
        mProxyMethodCombo.setEnabled(enable);
    }

    /**
     * Adds OK and Cancel to bnPanel. Cancel hides the dialog passed in, while OK disposes mDialog;
     * ShowDialog passes mDialog, so both act on the same window.
     */
    private void CreateNavigationButtons(final JDialog dialog, JPanel bnPanel)
    {
        JButton bnOk = null;
        bnOk = new JButton(AbstractUserInterface.kOkStr);
        // Reads every control first, then validates, and writes into mFtp only after both checks
        // pass. A failed check therefore leaves the profile unchanged and the window open.
        bnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                String desc, server, portStr, userName, passStr;
                String folder;
                int port;

                desc = mDescriptionText.getText();
                server = mFtpServerText.getText();
                portStr = mFtpPortText.getText();
                userName = mUserNameText.getText();
                passStr = new String(mUserPasswordText.getPassword());
                folder = mFtpFolderText.getText();
                int serverType;

                // The same index-to-code mapping as ShowBrowseDialog: other indexes become 0.
                switch (mServerType.getSelectedIndex())
                {
                case 1:
                    // sftp
                    serverType = 1;
                    break;
                case 2:
                    // ftpes
                    serverType = 2;
                    break;
                case 3:
                    // ftps
                    serverType = 3;
                    break;
                default:
                    serverType = 0;
                }

                String proxyHost = mProxyHostText.getText();
                String proxyPortStr = mProxyHostPortText.getText();
                String proxyUser = mProxyUserNameText.getText();
                String proxyPass = new String(mProxyPasswordText.getPassword());
                // The timeout fields hold only digits. An empty field is read as 0.
                int connTimeout = mFTPConnectionTimeOutText.getValue();
                int readTimeout = mFTPReadTimeOutText.getValue();
                boolean globalFlg = mUseGlobalTimeOutCheck.isSelected();
                // Description and server are required. The warning is shown over the parent, and
                // the return keeps the window open for correction.
                if (desc.length() == 0 || server.length() == 0)
                {
                    JOptionPane.showMessageDialog(mParentDialog,
                        Message.Arg(mStrBundle, "ftp.warning.text"),
                        Message.Arg(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // The proxy host is required only while the proxy box is ticked; the other proxy
                // fields may stay empty.
                if (mUseProxyCheck.isSelected()) {
                    if (proxyHost.length() == 0) {
                        JOptionPane.showMessageDialog(mParentDialog,
                            Message.Arg(mStrBundle, "ftp.proxy.warning.text"),
                            Message.Arg(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }

                mFtp.setDescription(desc);
                if (server.startsWith("ftp://"))
                    mFtp.setServer(server.substring(server.indexOf("ftp://") + "ftp://".length()));
                else
                    mFtp.setServer(server);

                // An empty or non-numeric port saves 21; otherwise the parsed number is saved as
                // is. Example: "2121" saves 2121 and "abc" saves 21.
                if (portStr.length() != 0)
                {
                    port  = 21;
                    try
                    {
                        port = Integer.parseInt(portStr);
                    }
                    catch (NumberFormatException err)
                    {
                        port = 21;
                    }
                    mFtp.setPort(port);
                }
                else // set 21 as default
                    mFtp.setPort(21);

                // The substituted name is what gets saved, so reopening the profile shows it in
                // the field.
                if (userName.length() == 0) // set anonymous user if not specified
                    userName = "anonymous";

                mFtp.setUserName(userName);
                mFtp.setPassword(passStr);

                // An empty folder is saved as the root "/".
                if (folder.length() == 0)
                {
                    folder = "/";
                }

                mFtp.setFolder(folder);

                // FTP mode
                // FTPS and FTPES always use passive mode
                if (serverType == 3 || serverType == 2)
                {
                    mFtp.setMode(1);
                }
                else
                {
                    mFtp.setMode(mModeChoose.getSelectedIndex()== 0 ? 0 : 1);
                }

                // The proxy values are saved even with the box unticked, so they come back if the
                // proxy is ticked later.
                mFtp.setUseProxy(mUseProxyCheck.isSelected());
                mFtp.setProxyHost(proxyHost);

                // An empty proxy port saves 21. A parse failure also saves 21, because the empty
                // catch leaves this initial value in place.
                int iProxyPort = 21;

                if (proxyPortStr.length() == 0)
                {
                    iProxyPort = 21;
                }
                else
                {
                    try
                    {
                        iProxyPort = Integer.parseInt(proxyPortStr);
                    }
                    catch (NumberFormatException err)
                    {
                    }
                }

                mFtp.setProxyPort(iProxyPort);
                mFtp.setProxyUserName(proxyUser);
                mFtp.setProxyPassword(proxyPass);

                // Both timeouts are saved even when the global flag is on, so they return if it is
                // unticked.
                mFtp.setUseGlobalTimeout(globalFlg);
                mFtp.setConnectionTimeout(connTimeout);
                mFtp.setReadTimeout(readTimeout);

                mFtp.setServerType(serverType);

                // There is no default branch, so an index outside 0–2, such as -1, leaves the
                // profile's earlier proxy method in place.
                switch (mProxyMethodCombo.getSelectedIndex()){

                    case 0:
                        mFtp.setProxyMethod(-10);
                        break;
                    case 1:
                        mFtp.setProxyMethod(-11);
                        break;
                    case 2:
                        mFtp.setProxyMethod(-12);
                        break;
                }

                mDialog.dispose();

            }
        });
        bnPanel.add(bnOk);
        JButton bnCancel = null;
        bnCancel = new JButton(AbstractUserInterface.kCancelStr);
        bnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Cancel only hides the window and keeps the profile, so ShowDialog() can show it
                // again. Nothing typed is saved.
                dialog.setVisible(false);
            }
        });
        bnPanel.add(bnCancel);
    }

    /**
     * Copies mFtp into the controls. A null string is skipped, so that field keeps its current
     * text, which is empty right after ShowDialog builds it. The last steps depend on order: the
     * server type is selected before the port is written, and the enabled states are set only
     * after the checkboxes hold their loaded values.
     */
    private void SetFields()
    {
        String desc, server, userName, passStr, folder;
        int port;
        int iProxyMethod;
        desc = mFtp.getDescription();
        server = mFtp.getServer();
        port = mFtp.getPort();
        userName = mFtp.getUserName();
        // If the password getter throws, the error is logged as a warning and the password field
        // is left as it is instead of stopping the dialog.
        try
        {
            passStr = mFtp.getPassword();
        }
        catch (Exception err)
        {
            passStr = null;
            // decryption error
            AbstractApplication.log(Level.WARNING, Message.Arg(mStrBundle, "decryption.error"), err);
        }
        folder = mFtp.getFolder();

        String proxyHost = mFtp.getProxyHost();
        int proxyPort = mFtp.getProxyPort();
        String proxyUserName = mFtp.getProxyUserName();
        String proxyStr;
        try {
            proxyStr = mFtp.getProxyPassword();
        }
        catch (Exception err)
        {
            proxyStr = null;
            // decryption error
            AbstractApplication.log(Level.WARNING, Message.Arg(mStrBundle, "decryption.error"), err);
        }
        iProxyMethod = mFtp.getProxyMethod();

        int iconn = mFtp.getConnectionTimeout();
        int itt = mFtp.getReadTimeout();
        boolean globalFlg = mFtp.isUseGlobalTimeout();

        // When getSavedMode() is -1, the combo follows FtpSettingsPanel.isPassiveMode() instead of
        // the profile's mode. Otherwise mode 0 selects active and any other value passive.
        // setSelectedItem matches kActiveStr or kPassiveStr against the combo items.
        if (mFtp.getSavedMode() == -1)
        {
            if (FtpSettingsPanel.isPassiveMode())
            {
                mModeChoose.setSelectedItem(kPassiveStr);
            }
            else
            {
                mModeChoose.setSelectedItem(kActiveStr);
            }
        }
        else
        {
            if (mFtp.getMode() == 0)
                mModeChoose.setSelectedIndex(0);
            else
                mModeChoose.setSelectedIndex(1);
        }
        if (desc != null)
            mDescriptionText.setText(desc);

        if (server != null)
            mFtpServerText.setText(server);

        if (userName != null)
            mUserNameText.setText(userName);

        if (passStr != null)
            mUserPasswordText.setText(passStr);

        if (folder != null)
            mFtpFolderText.setText(folder);

        if (proxyHost != null)
            mProxyHostText.setText(proxyHost);

        // The proxy port is an int, so it is always written, 0 included.
        mProxyHostPortText.setText(Integer.toString(proxyPort));

        if (proxyUserName != null)
            mProxyUserNameText.setText(proxyUserName);

        if (proxyStr != null)
            mProxyPasswordText.setText(proxyStr);

        mUseProxyCheck.setSelected(mFtp.isUseProxy());

        // The reverse of the OK mapping; an unknown code leaves the combo on its current
        // selection.
        switch (iProxyMethod) {
                case -12:
                    mProxyMethodCombo.setSelectedIndex(2);
                    break;
                case -11:
                    mProxyMethodCombo.setSelectedIndex(1);
                    break;
                case -10:
                    mProxyMethodCombo.setSelectedIndex(0);
                    break;
        }

        // An unknown type code shows as plain FTP, index 0; for example, a stored 7 is shown as
        // type 0.
        int serverType;
        switch (mFtp.getServerType())
        {
        case 1:
            // sftp
            serverType = 1;
            break;
        case 2:
            // ftpes
            serverType = 2;
            break;
        case 3:
            // ftps
            serverType = 3;
            break;
        default:
            serverType = 0;
        }
        // Selecting the type runs the server-type listener, which shows or hides the mode and
        // proxy rows for the loaded type before the window is packed.
        mServerType.setSelectedIndex(serverType);
        // The port is always written, even 0, unlike the text fields, which are skipped when null.
        // It follows the server type, whose listener sets that type's default port.
        mFtpPortText.setText(Integer.toString(port));
        mFTPConnectionTimeOutText.setText(String.valueOf(iconn));
        mFTPReadTimeOutText.setText(String.valueOf(itt));

        // JCheckBox.setSelected does not fire action listeners, so the matching enabled states
        // must be applied here by hand.
        mUseGlobalTimeOutCheck.setSelected(globalFlg);
        SetFTPConnectionSettingsEnabled(!mUseGlobalTimeOutCheck.isSelected());

        EnableProxyControls(mUseProxyCheck.isSelected());
    }

    /**
     * Replaces the folder text; invalidate marks the field for relayout. The field exists only
     * after ShowDialog(JDialog, String) has run.
     */
    public void SetFtpFolderText(String s)
    {
        mFtpFolderText.setText(s);
        mFtpFolderText.invalidate();
    }

    /**
     * Restrains keyboard input to valid and not too long params
     */
    static class TextInputFilter implements KeyListener
    {
        /**
         * The field this listener filters, and its text as of the last key press or release, which
         * a rejected key restores.
         */
        private JTextField textField;
        private String lastText;

        TextInputFilter(JTextField _textField)
        {
            super();
            this.textField = _textField;
        }

        /**
         * Snapshots the text before the key takes effect, so keyTyped can put it back.
         */
        public void keyPressed(KeyEvent e)
        {
            lastText = textField.getText();
        }

        public void keyReleased(KeyEvent e)
        {
            // Refreshes the snapshot and turns editing back on after keyTyped turned it off for a
            // rejected key.
            lastText = textField.getText();
            textField.setEditable(true);
        }

        /**
         * Accepts letters, digits and other Java identifier characters except '$', plus '@', '.'
         * and '-'. Backspace and Delete pass the first test because Character counts them as
         * identifier-ignorable. A rejected key restores the saved text and makes the field
         * read-only until key release, so the character is not inserted. Example: a space is
         * refused, while '@' is accepted.
         */
        public void keyTyped(KeyEvent e)
        {
            char simb = e.getKeyChar();

            if ((Character.isJavaIdentifierPart(simb) == false || simb == '$')
                && simb != '@' && simb != '.' && simb != '-')
            {
                textField.setText(lastText);
                textField.setEditable(false);
                return;
            }

            // The cap applies once the text is longer than 128 characters, and Backspace and
            // Delete are still allowed. With 128 characters one more can be typed, reaching 129;
            // after that, further typing is refused the same way.
            if (textField.getText().length() > 128 &&
                simb != '\b' && simb != '\u007f')
            {
                textField.setText(lastText);
                textField.setEditable(false);
            }
            return;
        }
    }
}
