/*
 * Reads the global report style from application storage into the chooser's controls and writes
 * the controls back, under four fixed keys. showDialog wraps the chooser's component in a modal
 * dialog, fills the controls through applyLocalCss first, and returns once OK or Cancel disposes
 * it. The confirmed flag then tells which way it closed. showDialog itself never saves;
 * applyWebCss stores all four values and then saves the global preferences.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The global report style, kept in the program's settings: a local style (embedded or linked)
 * or the address of a web style sheet. The report templates that use the global style take it.
 */
public class CssStyleSettingsPanel extends CssSourceChooser
{
    public static final String IS_LOCAL_KEY = "GlobalStyle.kIsLocalCSSStyle";
    public static final String LOCAL_STYLE_KEY = "GlobalStyle.kLocalCSSStyle";
    public static final String WEB_STYLE_KEY = "GlobalStyle.kWEBCSSStyle";
    public static final String EMBEDDED_KEY = "GlobalStyle.kIsCSSStyleEmbedded";

    /**
     * Set only by the OK button; showDialog clears it before opening, so a dialog closed by its
     * frame counts as cancelled.
     */
    private boolean confirmed;

    public CssStyleSettingsPanel(JDialog parent)
    {
        super(parent);
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

    /** Puts the global style into the controls. */
    public void applyLocalCss()
    {
        ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        // Absent keys fall back to a local style that is embedded, with an empty web address.
        boolean local = storage.getBoolean(IS_LOCAL_KEY, true);
        if (local)
            localRadio.setSelected(true);
        else
            webRadio.setSelected(true);
        // CssStyleItem equality is by path, so this fresh item selects the listed item with the
        // stored path.
        styleCombo.setSelectedItem(new CssStyleItem(storage.getString(LOCAL_STYLE_KEY,
            com.evdevel.reporttemplate.AbstractReportTemplate.DEFAULT_CSS_STYLE)));
        urlField.setText(storage.getString(WEB_STYLE_KEY, ""));
        embeddedCheck.setSelected(storage.getBoolean(EMBEDDED_KEY, true));
        // Only the group matching the stored choice is editable.
        setLocalFieldsEnabled(local);
        setUrlFieldsEnabled(!local);
    }

    /** Writes the controls to the global style. */
    public void applyWebCss()
    {
        ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        storage.putBoolean(IS_LOCAL_KEY, localRadio.isSelected());
        CssStyleItem item = (CssStyleItem) styleCombo.getSelectedItem();
        // A null item or path keeps the stored local style, while the other three keys are still
        // overwritten.
        if (item != null && item.getPath() != null)
            storage.putString(LOCAL_STYLE_KEY, item.getPath());
        storage.putString(WEB_STYLE_KEY, urlField.getText());
        storage.putBoolean(EMBEDDED_KEY, embeddedCheck.isSelected());
        // Runs after all four puts, so they are saved together.
        storage.saveGlobalPrefs();
    }

    /** Opens the settings over the parent dialog; returns when they are closed. */
    public void showDialog()
    {
        final JDialog settings = new JDialog(dialog, Message.Arg(messages, "global.settings"), true);
        settings.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Reset on each call because the same panel can be shown again.
        confirmed = false;
        applyLocalCss();
        JButton ok = new JButton(Message.Arg(messages, "button.ok"));
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                confirmed = true;
                settings.dispose();
            }
        });
        JButton cancel = new JButton(Message.Arg(messages, "button.cancel"));
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                confirmed = false;
                settings.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // The chooser's own component, just filled by applyLocalCss, is the dialog body.
        content.add(getComponent(), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        settings.setContentPane(content);
        settings.pack();
        settings.setLocationRelativeTo(dialog);
        // The dialog is modal, so this call blocks until OK, Cancel or the close box disposes it.
        settings.setVisible(true);
    }
}
