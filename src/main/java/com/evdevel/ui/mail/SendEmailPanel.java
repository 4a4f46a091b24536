/*
 * Builds a grid of SMTP fields and tracks two flags beside them: modified, set by listeners on
 * every text field, the authentication box and the security box, and tested, which only callers
 * set. Values travel in and out through EmailAccount (loadAccount, hasChangedSettings) and
 * EmailSettings (setSettings, getSettings, isChanged); the loaders clear modified after filling
 * the fields, since each setter fires the listeners. invalidReason holds the rules that validate
 * and validateInput share. The user, password and confirmation fields are editable only while the
 * authentication box is both checked and enabled.
 */
package com.evdevel.ui.mail;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.evdevel.AbstractApplication;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.linkmanager.emailtemplates.EmailSettings;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.Message;

/**
 * The SMTP settings of an e-mail sender: server, port, sender address, security (none, SSL,
 * TLS), and user and password when the server asks for them. It tells whether they are complete
 * and valid, whether they changed, and whether they were tested.
 */
public class SendEmailPanel
{
    /**
     * These values match the positions of the items in the security combo box, so getSecurityType
     * returns the index itself.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_SSL = 1;
    public static final int SECURITY_TLS = 2;

    private final JPanel panel = new JPanel(new GridBagLayout());
    private final JTextField server = new JTextField(20);
    private final NumberTextField port = new NumberTextField(5, 65535);
    private final JTextField sender = new JTextField(20);
    private final JCheckBox auth = new JCheckBox();
    private final JTextField user = new JTextField(20);
    private final JPasswordField password = new JPasswordField(20);
    private final JPasswordField confirmation = new JPasswordField(20);
    private final JComboBox security = new JCombo(new Object[] {"None", "SSL", "TLS"});
    private boolean tested;
    private boolean modified;

    public SendEmailPanel()
    {
        this(null);
    }

    public SendEmailPanel(java.awt.Window parent)
    {
        // Set before any listener is attached, so it does not count as a change.
        port.setText("25");
        auth.setText(text("email.auth"));
        int row = 0;
        row = addRow(row, text("email.smtp.server"), server);
        row = addRow(row, text("email.smtp.port"), port);
        row = addRow(row, text("email.sender"), sender);
        row = addRow(row, text("email.security"), security);
        row = addRow(row, "", auth);
        row = addRow(row, text("email.user"), user);
        row = addRow(row, text("email.password"), password);
        addRow(row, text("email.password.confirm"), confirmation);
        // Toggling authentication enables or disables the user and password fields at once.
        auth.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                updateAuthFields();
                modified = true;
            }
        });
        DocumentListener changes = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                modified = true;
            }

            public void removeUpdate(DocumentEvent e)
            {
                modified = true;
            }

            public void changedUpdate(DocumentEvent e)
            {
                modified = true;
            }
        };
        // The port and password fields are text fields too, so typing in any of them marks the
        // panel modified.
        for (JTextField f : new JTextField[] {server, port, sender, user, password, confirmation})
            f.getDocument().addDocumentListener(changes);
        security.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                modified = true;
            }
        });
        updateAuthFields();
        // Construction ends unmodified whatever the setup above fired.
        modified = false;
    }

    private static String text(String key)
    {
        return Message.Arg(AbstractApplication.getResourceBundle(), key);
    }

    /**
     * Puts the label in column 0 and the field in column 1 of the given row; only the field
     * stretches with the width. Returns the next row, so the calls above chain down the grid.
     */
    private int addRow(int row, String label, JComponent field)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.gridy = row;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(field, c);
        return row + 1;
    }

    private void updateAuthFields()
    {
        // The box must be enabled as well, so setActive(false) locks the user fields even while
        // authentication stays checked.
        boolean on = auth.isSelected() && auth.isEnabled();
        user.setEnabled(on);
        password.setEnabled(on);
        confirmation.setEnabled(on);
    }

    public JPanel getPanel()
    {
        return panel;
    }

    public JComponent getComponent()
    {
        return panel;
    }

    // The fields.

    public String getServer()
    {
        return server.getText().trim();
    }

    public String getSmtpServer()
    {
        return getServer();
    }

    public void setServer(String s)
    {
        server.setText(s);
    }

    public String getPort()
    {
        return port.getText().trim();
    }

    /** The port, 25 when the field is empty. */
    public int getSmtpPort()
    {
        // An empty field gives 25 without asking the field for its value.
        return getPort().length() == 0 ? 25 : port.getValue();
    }

    public void setPort(String p)
    {
        port.setText(p);
    }

    public String getSender()
    {
        return sender.getText().trim();
    }

    public String getSenderAddress()
    {
        return getSender();
    }

    public void setSender(String s)
    {
        sender.setText(s);
    }

    public boolean isUseAuthentication()
    {
        return auth.isSelected();
    }

    public boolean isAuthEnabled()
    {
        return isUseAuthentication();
    }

    public void setUseAuthentication(boolean use)
    {
        auth.setSelected(use);
        updateAuthFields();
    }

    public String getUser()
    {
        return user.getText().trim();
    }

    public void setUser(String u)
    {
        user.setText(u);
    }

    public String getPassword()
    {
        return new String(password.getPassword());
    }

    public void setPassword(String p)
    {
        password.setText(p);
    }

    public void setPasswordConfirmation(String p)
    {
        confirmation.setText(p);
    }

    public int getSecurityType()
    {
        // No selection gives -1, which becomes SECURITY_NONE.
        return Math.max(0, security.getSelectedIndex());
    }

    public void setSecurityType(int type)
    {
        // An index outside the combo's items, such as 5 or -1, selects None.
        security.setSelectedIndex(type >= 0 && type < security.getItemCount() ? type : 0);
    }

    // Their state.

    /** Server and sender are given. */
    public boolean isComplete()
    {
        return getServer().length() > 0 && getSender().length() > 0;
    }

    /**
     * Empty (no server and no sender), or complete, a sender address with an @, and with
     * authentication a user and the same password twice.
     */
    public boolean validate()
    {
        return invalidReason() == null;
    }

    /** As validate, and where the settings are refused a warning says why. */
    public boolean validateInput()
    {
        String reason = invalidReason();
        if (reason != null)
            JOptionPane.showMessageDialog(panel, text(reason), text("warning"), JOptionPane.WARNING_MESSAGE);
        return reason == null;
    }

    /** The message key of what makes the settings invalid, null when they are valid. */
    private String invalidReason()
    {
        // The rules run in order and the first failure picks the message key. Server and sender
        // both empty counts as valid: no mail settings at all.
        if (getServer().length() == 0 && getSender().length() == 0)
            return null;
        if (getServer().length() == 0)
            return "email.settings.invalid";
        // The @ must be present and not first: "a@b" passes, "@b" and "ab" fail, and an empty
        // sender with a server set fails here.
        if (getSender().indexOf('@') <= 0)
            return "email.notvalid";
        if (isUseAuthentication() && getUser().length() == 0)
            return "email.settings.invalid";
        // The password and its confirmation are compared only while authentication is on.
        if (isUseAuthentication() && !getPassword().equals(new String(confirmation.getPassword())))
            return "pass.conf.nomatch2";
        return null;
    }

    public boolean isValidInput()
    {
        return validate();
    }

    public boolean isTested()
    {
        return tested;
    }

    public void setTested(boolean tested)
    {
        this.tested = tested;
    }

    public boolean isVerified()
    {
        return tested;
    }

    public void setVerified(boolean verified)
    {
        tested = verified;
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public void setEditable(boolean editable)
    {
        setActive(editable);
    }

    public void setActive(boolean active)
    {
        // The user fields are left out here; updateAuthFields sets them from the box's new enabled
        // state.
        for (JComponent c : new JComponent[] {server, port, sender, security, auth})
            c.setEnabled(active);
        updateAuthFields();
    }

    // The account and the project's settings.

    public void loadAccount(EmailAccount account)
    {
        if (account == null)
            return;
        // An account carries no user name or authentication flag, so those fields keep their
        // values; only SSL maps to a security type, so TLS is never selected from an account.
        setServer(account.getServer());
        setPort(Integer.toString(account.getPort()));
        setSender(account.getAddress());
        setPassword(account.getPassword());
        setPasswordConfirmation(account.getPassword());
        setSecurityType(account.isUseSsl() ? SECURITY_SSL : SECURITY_NONE);
        // Cleared after the setters, whose document and item listeners set it.
        modified = false;
    }

    /** Whether the fields differ from the account. */
    public boolean hasChangedSettings(EmailAccount account)
    {
        if (account == null)
            return true;
        // Account values are trimmed, and null read as empty, before the compare. A null account
        // counts as changed, and TLS selected always differs, since an account maps only to SSL or
        // none.
        return !getServer().equals(nonNull(account.getServer())) || getSmtpPort() != account.getPort()
                || !getSender().equals(nonNull(account.getAddress()))
                || !getPassword().equals(nonNull(account.getPassword()))
                || getSecurityType() != (account.isUseSsl() ? SECURITY_SSL : SECURITY_NONE);
    }

    public EmailSettings getSettings()
    {
        // EmailSettings holds no security type; its enabled flag carries the authentication box.
        EmailSettings s = new EmailSettings(getServer(), getUser(), getPassword(), getSender());
        s.setPort(Integer.valueOf(getSmtpPort()));
        s.setEnabled(isUseAuthentication());
        return s;
    }

    public void setSettings(EmailSettings s)
    {
        if (s == null)
            return;
        setServer(s.getHost());
        setUser(s.getUser());
        setPassword(s.getPassword());
        setPasswordConfirmation(s.getPassword());
        setSender(s.getFrom());
        // Settings without a port leave the port field as it is.
        if (s.getPort() != null)
            setPort(s.getPort().toString());
        setUseAuthentication(s.isEnabled());
        modified = false;
    }

    /** Whether the fields differ from the settings. */
    public boolean isChanged(EmailSettings s)
    {
        // No settings count as changed only when server and sender are filled, so an empty panel
        // against no settings is unchanged. The port is compared only when the settings hold one.
        if (s == null)
            return isComplete();
        return !getServer().equals(nonNull(s.getHost())) || !getUser().equals(nonNull(s.getUser()))
                || !getPassword().equals(nonNull(s.getPassword())) || !getSender().equals(nonNull(s.getFrom()))
                || (s.getPort() != null && s.getPort().intValue() != getSmtpPort())
                || s.isEnabled() != isUseAuthentication();
    }

    private static String nonNull(String s)
    {
        // Also trims, as the getters trim the fields, so surrounding spaces never count as a
        // difference.
        return s == null ? "" : s.trim();
    }
}
