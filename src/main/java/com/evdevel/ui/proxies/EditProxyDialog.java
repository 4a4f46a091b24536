/*
 * Builds a dialog for one proxy: server, port, an authentication box with user and password, and,
 * only when adding, a category chooser. Show packs it and places it over its owner. OK runs save,
 * which checks the input and warns while keeping the dialog open on bad input. Otherwise it writes
 * the fields into the proxy, creating the proxy and adding it to the chosen category first when it
 * is new, and refreshes the manager's tree table. Cancel only hides the dialog and changes
 * nothing.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.ProxiesCategory;
import com.evdevel.util.ProxySettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Edits a proxy of the proxy manager, or adds one (null proxy) to the chosen category: server,
 * port and the optional user and password.
 */
public class EditProxyDialog extends EscapeDialog
{
    private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();

    private ProxyManager manager;
    private ProxySettings proxy;
    private JTextField serverField;
    private JTextField portField;
    private JCheckBox authCheck;
    private JTextField userField;
    private JPasswordField passwordField;
    private JComboBox categoryCombo;

    public EditProxyDialog(ProxyManager manager, ProxySettings proxy)
    {
        // A null proxy picks the new-proxy title, and buildContent then leaves every field empty.
        super(manager, Message.Arg(bundle, proxy == null ? "new.proxy" : "edit.proxy"), true);
        this.manager = manager;
        this.proxy = proxy;
        buildContent();
    }

    private void buildContent()
    {
        // Zero rows and two columns means each label must be followed by its field; the blank
        // label after the check box fills its row's second cell so the later pairs stay aligned.
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        serverField = new JTextField(proxy == null ? "" : proxy.getHost());
        portField = new JTextField(proxy == null ? "" : Integer.toString(proxy.getPort()));
        // The box starts ticked only for an existing proxy that already uses authentication; the
        // user and password fields stay editable whatever its state.
        authCheck = new JCheckBox(Message.Arg(bundle, "use.pr.auth"), proxy != null && proxy.isUseAuthentication());
        userField = new JTextField(proxy == null || proxy.getUser() == null ? "" : proxy.getUser());
        passwordField = new JPasswordField(proxy == null || proxy.getPassword() == null ? "" : proxy.getPassword());
        fields.add(new JLabel(Message.Arg(bundle, "server.login")));
        fields.add(serverField);
        fields.add(new JLabel(Message.Arg(bundle, "ftpbook.port")));
        fields.add(portField);
        fields.add(authCheck);
        fields.add(new JLabel());
        fields.add(new JLabel(Message.Arg(bundle, "ftpbook.user")));
        fields.add(userField);
        fields.add(new JLabel(Message.Arg(bundle, "password")));
        fields.add(passwordField);
        // The combo exists only for a new proxy; save reads it only in that case, so an existing
        // proxy keeps its category.
        if (proxy == null)
        {
            categoryCombo = new JComboBox(manager.GetProxiesCategories());
            categoryCombo.setSelectedItem(manager.GetDefaultProxiesCategory());
            fields.add(new JLabel(Message.Arg(bundle, "proxy.categories.name")));
            fields.add(categoryCombo);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(Message.Arg(bundle, "button.ok"));
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A failed save leaves the dialog open so the input can be corrected.
                if (save())
                    setVisible(false);
            }
        });
        JButton cancel = new JButton(Message.Arg(bundle, "button.cancel"));
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout());
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
    }

    public void Show()
    {
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /**
     * The server may not be empty, the port must be a number from 1 to 65535, and a new proxy's
     * server may not be one the manager holds already.
     */
    private boolean save()
    {
        String server = serverField.getText().trim();
        int port;
        try
        {
            // A port that is not a number becomes -1 so the range check below rejects it: "abc"
            // gives -1, which fails port < 1 and shows the warning.
            port = Integer.parseInt(portField.getText().trim());
        }
        catch (NumberFormatException e)
        {
            port = -1;
        }
        if (server.length() == 0 || port < 1 || port > 65535)
        {
            warn("proxy.error");
            return false;
        }
        boolean isNew = proxy == null;
        // An existing proxy is checked for duplicates only when its server changed, so saving it
        // unchanged does not match its own entry.
        if ((isNew || !server.equals(proxy.getHost())) && manager.IsProxyServerDuplicated(server))
        {
            warn("proxy.categories.name.duplicate");
            return false;
        }
        if (isNew)
        {
            // The new proxy gets the manager's placeholder id and starts enabled; it is added to
            // the category before its fields are set, and the same object is filled in below.
            proxy = new ProxySettings();
            proxy.setId(ProxyManager.kNewProxyId);
            proxy.setEnabled(true);
            ProxiesCategory category = (ProxiesCategory) categoryCombo.getSelectedItem();
            (category != null ? category : manager.GetDefaultProxiesCategory()).addProxy(proxy);
        }
        proxy.setHost(server);
        proxy.setPort(port);
        proxy.setUseAuth(authCheck.isSelected());
        proxy.setUser(userField.getText().trim());
        // The password is kept exactly as typed, while the server and user are trimmed.
        proxy.setPassword(new String(passwordField.getPassword()));
        manager.RefreshTreeTable();
        return true;
    }

    private void warn(String key)
    {
        JOptionPane.showMessageDialog(this, Message.Arg(bundle, key), Message.Arg(bundle, "warning"),
                JOptionPane.WARNING_MESSAGE);
    }
}
