/*
 * Shows a yes/no confirmation with a do-not-show-again check box, unless the prompt is disabled or
 * earlier suppressed; in those cases onSuppressed runs instead. The check box state is stored
 * under storageKey after every dialog, whatever the answer, and isSuppressed reads it back with
 * false as default.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public abstract class SuppressibleConfirmation {
    protected static final ResourceBundle bundle = AbstractApplication.getResourceBundle();
    private JCheckBox donotShowAgainBox;
    private boolean promptEnabled;
    private String storageKey;
    private String title;
    private Object[] messageParts;

    public SuppressibleConfirmation(boolean promptEnabled, String storageKey,
            String title, Object[] messageParts) {
        this.promptEnabled = promptEnabled;
        this.storageKey = storageKey;
        this.title = title;
        this.messageParts = messageParts;
    }

    protected boolean isSuppressed() {
        return AbstractApplication.GetApplicationStorage().getBoolean(storageKey, false);
    }

    public void show() {
        if (isSuppressed() || !promptEnabled) {
            onSuppressed();
        } else {
            confirm();
        }
    }

    public int showDialog() {
        donotShowAgainBox = new JCheckBox(Message.Arg(bundle,
                "button.donotshowagain"));
        donotShowAgainBox.setFocusable(true);

        // Message parts keep their order and the check box is appended as the last element, so
        // JOptionPane shows it below them.
        Object[] messages = new Object[messageParts.length + 1];
        for (int i = 0; i < messageParts.length; i++) {
            messages[i] = messageParts[i];
        }
        messages[messageParts.length] = donotShowAgainBox;

        int dialogResponse = JOptionPane.showConfirmDialog(
                AbstractUserInterface.GetFrame(), messages, title,
                JOptionPane.YES_NO_OPTION);
        // Saved even on No, so ticking the box and answering No still suppresses later prompts.
        saveSuppression();
        return dialogResponse;
    }

    protected void confirm() {
        // 0 is JOptionPane.YES_OPTION; No or closing the dialog skips onConfirmed.
        if (showDialog() != 0) {
            return;
        }
        onConfirmed();
    }

    protected abstract void onConfirmed();

    protected void onSuppressed() {
    }

    private void saveSuppression() {
        AbstractApplication.GetApplicationStorage().setBoolean(storageKey,
                donotShowAgainBox.isSelected());
    }
}
