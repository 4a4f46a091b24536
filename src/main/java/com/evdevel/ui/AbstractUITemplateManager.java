package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;

/**
 * The frame of the template managers (header and footer templates ...): a modal dialog with the
 * templates in a combo, the name of a new template, New, Delete, Duplicate and Rename buttons,
 * the manager's tabs and side buttons, and OK, Cancel and Help. The subclass fills the parts and
 * does the template work.
 */
public abstract class AbstractUITemplateManager
{
    private final Frame owner;
    private final Insets padding;
    private final HelpDialog helpDialog;
    private String templateKey;
    private JDialog dialog;
    private final List<JButton> templateButtons = new ArrayList<JButton>();

    /** The templates in the combo, as refreshTemplates read them. */
    protected List templates = new ArrayList();
    protected JComboBox templateCombo;
    protected JTextField nameField;

    protected AbstractUITemplateManager(Frame owner, Insets padding, HelpDialog helpDialog)
    {
        this.owner = owner;
        this.padding = padding != null ? padding : new Insets(5, 5, 5, 5);
        this.helpDialog = helpDialog;
    }

    /** The help ID of the manager. */
    protected void setTemplateKey(String key)
    {
        templateKey = key;
    }

    protected String getTemplateKey()
    {
        return templateKey;
    }

    protected abstract String getTitle();

    protected abstract JTabbedPane buildTabbedPane();

    protected abstract JPanel buildButtonPanel();

    public abstract JPanel getOptionsPanel();

    protected abstract void loadSettingsIntoFields();

    protected abstract Action createOkAction();

    protected abstract Action createCancelAction();

    protected abstract ConditionalAction createTemplateSelectionAction(JComboBox combo);

    /** Reads the templates into the combo. */
    protected abstract void refreshTemplates();

    public abstract void selectTemplate(int id, String name);

    public abstract boolean createNewTemplate();

    public abstract boolean deleteTemplate();

    public abstract boolean duplicateTemplate();

    public abstract boolean renameTemplate();

    /** Builds the dialog and reads the templates. */
    protected void buildDialog()
    {
        dialog = new JDialog(owner, getTitle(), true);
        templateCombo = new JCombo();
        templateCombo.addActionListener(createTemplateSelectionAction(templateCombo));
        nameField = new JTextField(20);

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "template") + ":"));
        top.add(templateCombo);
        top.add(nameField);
        top.add(templateButton("button.new", new Runnable()
        {
            public void run()
            {
                createNewTemplate();
            }
        }, false));
        top.add(templateButton("button.delete", new Runnable()
        {
            public void run()
            {
                deleteTemplate();
            }
        }, true));
        top.add(templateButton("button.copy", new Runnable()
        {
            public void run()
            {
                duplicateTemplate();
            }
        }, true));
        top.add(templateButton("button.rename", new Runnable()
        {
            public void run()
            {
                renameTemplate();
            }
        }, true));

        JPanel center = new JPanel(new BorderLayout(5, 5));
        JTabbedPane tabs = buildTabbedPane();
        if (tabs != null)
            center.add(tabs, BorderLayout.CENTER);
        JPanel side = buildButtonPanel();
        if (side != null)
        {
            JPanel east = new JPanel(new BorderLayout());
            east.add(side, BorderLayout.NORTH);
            center.add(east, BorderLayout.EAST);
        }
        JPanel options = getOptionsPanel();
        if (options != null)
            center.add(options, BorderLayout.SOUTH);

        JButton ok = new JButton(createOkAction());
        ok.setText(AbstractUserInterface.OK_TEXT);
        JButton cancel = new JButton(createCancelAction());
        cancel.setText(AbstractUserInterface.CANCEL_TEXT);
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(ok);
        bottom.add(cancel);
        if (helpDialog != null && templateKey != null)
        {
            JButton help = new JButton(AbstractUserInterface.HELP_TEXT);
            helpDialog.enableHelpOnButton(templateKey, help);
            bottom.add(help);
        }

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
        content.add(top, BorderLayout.NORTH);
        content.add(center, BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        refreshTemplates();
        setTemplateLoaded(templateCombo.getItemCount() > 0);
    }

    private JButton templateButton(String key, final Runnable work, boolean needsTemplate)
    {
        JButton b = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), key));
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                work.run();
            }
        });
        if (needsTemplate)
            templateButtons.add(b);
        return b;
    }

    public JDialog getDialog()
    {
        return dialog;
    }

    /** Hides the dialog; it can be shown again. */
    protected void closeDialog()
    {
        if (dialog != null)
            dialog.setVisible(false);
    }

    /** Shows the dialog over its owner and waits for it to close. */
    public void display()
    {
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    public void showDialog()
    {
        display();
    }

    /** The Delete, Duplicate and Rename buttons work on a loaded template only. */
    protected void setTemplateButtonsEnabled(boolean enabled)
    {
        for (JButton b : templateButtons)
            b.setEnabled(enabled);
    }

    /** With a template loaded the combo names it; otherwise the name field takes a new name. */
    protected void setTemplateLoaded(boolean loaded)
    {
        nameField.setVisible(!loaded);
        if (!loaded)
            nameField.setText("");
        templateCombo.setVisible(loaded);
        if (dialog != null)
            dialog.getContentPane().validate();
    }

    /** Whether a template of that name (any case) is in the combo's list. */
    protected boolean templateExists(String name)
    {
        if (name == null || templates == null)
            return false;
        for (Object t : templates)
        {
            String n = t instanceof UITemplate ? ((UITemplate) t).GetName() : String.valueOf(t);
            if (name.trim().equalsIgnoreCase(n == null ? "" : n.trim()))
                return true;
        }
        return false;
    }
}
