/*
 * Collects incoming mail server settings: protocol (index 0 for POP3, 1 for IMAP), host, port,
 * user, a password typed twice and a secure-connection flag. Callers fill the form through the Set
 * methods and read it back through the Get methods; server and user come back trimmed, the
 * password as typed. Whenever the selected protocol or the secure flag changes, SetAutoPort
 * overwrites the port with the matching default. Because SetProtocol and SetSecureConnection also
 * fire those listeners, a caller loading saved settings must call SetPort after them, or the saved
 * port is replaced.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class GetMailServerPanel extends JPanel {

    private JTextField mServer = new JTextField();
    private JTextField mUser = new JTextField();
    private JPasswordField mPassword = new JPasswordField();
    private JPasswordField mConfPassword = new JPasswordField();
    /**
     * Six columns wide; it is placed with fill NONE, so it keeps that width.
     */
    private JTextField mPort = new JTextField(6);
    /**
     * Index 0 is POP3 and index 1 is IMAP; GetProtocol, SetProtocol and SetAutoPort rely on that
     * order. Until one is chosen, neither button is selected.
     */
    private JRadioButton[] mProtocol;
    private JCheckBox mUseSecureConnection =
            new JCheckBox(Message.Arg(AbstractApplication.ds(), "email.getmail.secure"));

    /**
     * Well-known defaults: plain POP3 110, plain IMAP 143, POP3 over SSL 995, IMAP over SSL 993.
     */
    public static final int kPOP3DefaultPort = 110;
    public static final int kIMAPDefaultPort = 143;
    public static final int kPOP3DefaultSecurePort = 995;
    public static final int kIMAPDefaultSecurePort = 993;

    public GetMailServerPanel() {
        mProtocol = new JRadioButton[2];
        mProtocol[0] = new JRadioButton(Message.Arg(AbstractApplication.ds(), "email.pop"));
        mProtocol[1] = new JRadioButton(Message.Arg(AbstractApplication.ds(), "email.protocol.imap"));
        // The group keeps at most one protocol selected.
        ButtonGroup lButtonGroup = new ButtonGroup();
        lButtonGroup.add(mProtocol[0]);
        lButtonGroup.add(mProtocol[1]);
        // An ItemListener fires only when the selection changes, not for rollover or press, so
        // the port is rewritten only when the box is ticked or cleared. A port typed by hand is
        // replaced at that point.
        mUseSecureConnection.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                SetAutoPort();
            }
        });
        // A switch fires a deselect event on the old button and a select event on the new one; the
        // isSelected check lets only the new button's event rewrite the port.
        ItemListener lProtocolListener = new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (((JRadioButton) e.getSource()).isSelected()) {
                    SetAutoPort();
                }
            }
        };
        mProtocol[0].addItemListener(lProtocolListener);
        mProtocol[1].addItemListener(lProtocolListener);
        BuildPanel();
    }

    /**
     * Four-column grid: row 0 holds the protocol buttons; row 1 holds the server label, server
     * field, port label and port field; one row each follows for user, password and confirmation,
     * with the field spanning columns 1 to 3; the last row holds the secure checkbox.
     */
    private void BuildPanel() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.ds(),
                "email.incoming"))); // NOI18N
        GridBagConstraints lGridBagConstraints = new GridBagConstraints();
        lGridBagConstraints.insets = new Insets(0, 0, 3, 3);
        lGridBagConstraints.gridx = 0;
        lGridBagConstraints.gridy = 0;
        lGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        lGridBagConstraints.weightx = 1;
        lGridBagConstraints.anchor = GridBagConstraints.WEST;
        JPanel lProtocolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        lProtocolPanel.add(mProtocol[0]);
        lProtocolPanel.add(mProtocol[1]);
        lGridBagConstraints.gridwidth = 3;
        add(lProtocolPanel, lGridBagConstraints);
        lGridBagConstraints.gridy++;
        lGridBagConstraints.gridx = 0;
        lGridBagConstraints.gridwidth = 1;
        JLabel lServerLabel = new JLabel(Message.Arg(AbstractApplication.ds(),
                "email.pop.server")); // NOI18N
        lGridBagConstraints.fill = GridBagConstraints.NONE;
        lGridBagConstraints.weightx = 0;
        lGridBagConstraints.anchor = GridBagConstraints.EAST;
        add(lServerLabel, lGridBagConstraints);
        lGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        lGridBagConstraints.weightx = 1;
        lGridBagConstraints.anchor = GridBagConstraints.WEST;
        lGridBagConstraints.gridx++;
        lGridBagConstraints.gridwidth = 1;
        // Only the server field takes extra width in this row; the port label and field stay at
        // their preferred size.
        add(mServer, lGridBagConstraints);
        lGridBagConstraints.fill = GridBagConstraints.NONE;
        lGridBagConstraints.weightx = 0;
        lGridBagConstraints.gridwidth = 1;
        lGridBagConstraints.gridx++;
        lGridBagConstraints.anchor = GridBagConstraints.EAST;
        add(new JLabel(Message.Arg(AbstractApplication.ds(), "email.pop.port")), lGridBagConstraints);
        lGridBagConstraints.gridx++;
        add(mPort, lGridBagConstraints);
        JLabel lLoginLabel = new JLabel(Message.Arg(AbstractApplication.ds(),
                "email.pop.user")); // NOI18N
        lGridBagConstraints.gridwidth = 1;
        lGridBagConstraints.gridy++;
        lGridBagConstraints.gridx = 0;
        lGridBagConstraints.fill = GridBagConstraints.NONE;
        lGridBagConstraints.weightx = 0;
        lGridBagConstraints.anchor = GridBagConstraints.EAST;
        add(lLoginLabel, lGridBagConstraints);
        lGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        lGridBagConstraints.weightx = 1;
        lGridBagConstraints.anchor = GridBagConstraints.WEST;
        lGridBagConstraints.gridx++;
        lGridBagConstraints.gridwidth = 3;
        add(mUser, lGridBagConstraints);
        JLabel lPasswordLabel = new JLabel(Message.Arg(AbstractApplication.ds(),
                "pref.tab.proxy.pass")); // NOI18N
        lGridBagConstraints.gridwidth = 1;
        lGridBagConstraints.gridy++;
        lGridBagConstraints.gridx = 0;
        lGridBagConstraints.fill = GridBagConstraints.NONE;
        lGridBagConstraints.weightx = 0;
        lGridBagConstraints.anchor = GridBagConstraints.EAST;
        add(lPasswordLabel, lGridBagConstraints);
        lGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        lGridBagConstraints.weightx = 1;
        lGridBagConstraints.anchor = GridBagConstraints.WEST;
        lGridBagConstraints.gridx++;
        lGridBagConstraints.gridwidth = 3;
        add(mPassword, lGridBagConstraints);
        JLabel lConfPasswordLabel = new JLabel(Message.Arg(AbstractApplication.ds(),
                "conf.pass")); // NOI18N
        lGridBagConstraints.gridwidth = 1;
        lGridBagConstraints.gridy++;
        lGridBagConstraints.gridx = 0;
        lGridBagConstraints.fill = GridBagConstraints.NONE;
        lGridBagConstraints.weightx = 0;
        lGridBagConstraints.anchor = GridBagConstraints.EAST;
        add(lConfPasswordLabel, lGridBagConstraints);
        lGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        lGridBagConstraints.weightx = 1;
        lGridBagConstraints.anchor = GridBagConstraints.WEST;
        lGridBagConstraints.gridx++;
        lGridBagConstraints.gridwidth = 3;
        add(mConfPassword, lGridBagConstraints);
        lGridBagConstraints.gridy++;
        lGridBagConstraints.gridx = 0;
        lGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        lGridBagConstraints.weightx = 1;
        lGridBagConstraints.anchor = GridBagConstraints.WEST;
        lGridBagConstraints.gridwidth = 3;
        add(mUseSecureConnection, lGridBagConstraints);
    }

    /**
     * @param aServer the mServer to set
     */
    public void SetServer(String aServer) {
        mServer.setText(aServer);
    }

    /**
     * @return the mServer
     */
    public String GetServer() {
        // Whitespace around the typed host is dropped.
        return mServer.getText().trim();
    }

    /**
     * @param aUser the mUser to set
     */
    public void SetUser(String aUser) {
        mUser.setText(aUser);
    }

    /**
     * @return the mUser
     */
    public String GetUser() {
        return mUser.getText().trim();
    }

    /**
     * @param aPassword the mPassword to set
     */
    public void SetPassword(String aPassword) {
        // Fills both fields, so IsPasswordValid holds right after saved settings are loaded.
        mPassword.setText(aPassword);
        mConfPassword.setText(aPassword);
    }

    /**
     * @return the mPassword
     */
    public String GetPassword() {
        // getPassword returns a new char array, and the password is returned as a String built
        // from it.
        char[] lPasswordChars = mPassword.getPassword();
        String lPassword = new String(lPasswordChars);
        return lPassword;
    }

    /**
     * Passes when both fields hold the same text, including when both are empty.
     */
    public boolean IsPasswordValid() {
        return GetPassword().equals(new String(mConfPassword.getPassword()));
    }

    public void SetPort(int aPort) {
        mPort.setText("" + aPort);
    }

    public void SetSecureConnection(boolean aIsSelected) {
        // Changing the tick fires the listener set in the constructor, which resets the port;
        // setting the value the box already has fires nothing.
        mUseSecureConnection.setSelected(aIsSelected);
    }

    public boolean GetSecureConnection() {
        return mUseSecureConnection.isSelected();
    }

    /**
     * Any value other than 0 selects IMAP. Selecting a button that was not selected fires the
     * protocol listener, so the port is reset to that protocol's default.
     */
    public void SetProtocol(int aProtocolIndex) {
        if (aProtocolIndex == 0) {
            mProtocol[0].setSelected(true);
        } else {
            mProtocol[1].setSelected(true);
        }
    }

    /**
     * Also returns 0 when no button is selected yet.
     */
    public int GetProtocol() {
        int protocolIndex = 0;
        if (mProtocol[1].isSelected()) {
            protocolIndex = 1;
        }
        return protocolIndex;
    }

    /**
     * Text that parseInt rejects, such as an empty field, "abc" or " 143" with a leading space,
     * makes the field show 110 and returns 110, whichever protocol is selected.
     */
    public int GetPort() {
        try {
            return Integer.parseInt(mPort.getText());
        } catch (Exception ex) {
            mPort.setText("" + kPOP3DefaultPort);
            return kPOP3DefaultPort;
        }
    }

    /**
     * With the secure box ticked, POP3 gives 995 and IMAP gives 993; unticked, they give 110 and
     * 143. When neither protocol button is selected, the else branch runs, so the IMAP ports are
     * used.
     */
    private void SetAutoPort() {
        if (mProtocol[0].isSelected()) {
            if (mUseSecureConnection.isSelected()) {
                mPort.setText("" + kPOP3DefaultSecurePort);
            } else {
                mPort.setText("" + kPOP3DefaultPort);
            }
        } else {
            if (mUseSecureConnection.isSelected()) {
                mPort.setText("" + kIMAPDefaultSecurePort);
            } else {
                mPort.setText("" + kIMAPDefaultPort);
            }
        }
    }
}
