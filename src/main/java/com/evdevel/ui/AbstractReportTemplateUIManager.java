/*
 * Shows a modal dialog listing the project's report templates in a combo above an HTML summary
 * pane, with a column of buttons, each of which calls one abstract hook for the subclass to do its
 * work. ShowDialog runs its steps in a fixed order: LoadList fills mTemplates, the combo is
 * refilled from it, the panes and buttons are built, SelectInList and EnableButtons set the
 * starting state, and then the modal setVisible blocks until Close hides the dialog and dispose
 * releases it. Choices in the combo reach the subclass through ListSelection.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The manager of a project's report templates: the templates in a combo with the summary of the
 * one chosen, and buttons to make a new one, edit, delete, rename, copy, generate and preview it.
 * The subclass reads the templates and does the work of each button.
 */
public abstract class AbstractReportTemplateUIManager extends JDialog
{
    /**
     * Static, so the bundle is read once when the class loads and is shared by every manager.
     */
    protected static final ResourceBundle resources = AbstractApplication.getBundle();

    protected AbstractProject mProject;
    /** The templates shown, in the combo's order. */
    protected Vector mTemplates = new Vector();
    protected JCombo mList;
    /**
     * A new HTML pane is made on each ShowDialog, so the subclass should write the summary through
     * this field, not through a reference kept from an earlier show.
     */
    protected JEditorPane mSummary;

    /**
     * Six buttons created in ShowDialog and kept for EnableButtons, which therefore works only
     * after ShowDialog has built them.
     */
    private JButton editButton;
    private JButton deleteButton;
    private JButton renameButton;
    private JButton copyButton;
    private JButton generateButton;
    private JButton previewButton;

    public AbstractReportTemplateUIManager(AbstractProject project)
    {
        // The true makes the dialog modal, so setVisible in ShowDialog waits until the dialog is
        // hidden.
        super(AbstractUserInterface.GetFrame(), Message.Arg(resources, "manager.reports"), true);
        mProject = project;
    }

    /** Selects the first template and shows its summary. */
    protected abstract void SelectInList();

    /** Reads the templates into mTemplates. */
    protected abstract void LoadList();

    protected abstract void NewAction();

    protected abstract void EditAction();

    protected abstract void DeleteAction();

    /** Renames the template chosen, or saves it under a new name when bCopy. */
    protected abstract void RenameAction(boolean bCopy);

    protected abstract void GenerateAction();

    protected abstract void PreviewAction();

    /** Another template was chosen. */
    public abstract void ListSelection();

    /** The buttons that act on a template are enabled while one is chosen. */
    protected void EnableButtons()
    {
        // With no combo or nothing selected, all six buttons are disabled; New and Close are never
        // touched here.
        boolean selected = mList != null && mList.getSelectedItem() != null;
        editButton.setEnabled(selected);
        deleteButton.setEnabled(selected);
        renameButton.setEnabled(selected);
        copyButton.setEnabled(selected);
        generateButton.setEnabled(selected);
        previewButton.setEnabled(selected);
    }

    private JButton button(String key, ActionListener action)
    {
        JButton button = new JButton(Message.Arg(resources, key));
        button.addActionListener(action);
        return button;
    }

    /** Reads the templates and shows the manager; returns when it is closed. */
    public void ShowDialog()
    {
        // Runs first, so the combo is filled from the freshly read list.
        LoadList();
        // A combo the subclass has already made is kept; otherwise a JCombo is made here.
        if (mList == null)
            mList = new JCombo();
        // Clears items left from an earlier show before the templates are added again.
        mList.removeAllItems();
        for (int i = 0; i < mTemplates.size(); i++)
            mList.addItem(mTemplates.get(i));
        mList.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ListSelection();
            }
        });
        mSummary = new JEditorPane("text/html", "");
        mSummary.setEditable(false);

        // One column with any number of rows and 4 pixels between them, so the buttons share a
        // width.
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(button("button.new", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                NewAction();
            }
        }));
        // Assigned inside add so the reference is kept for EnableButtons.
        buttons.add(editButton = button("button.edit", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                EditAction();
            }
        }));
        buttons.add(deleteButton = button("button.delete", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DeleteAction();
            }
        }));
        buttons.add(renameButton = button("button.rename", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                RenameAction(false);
            }
        }));
        buttons.add(copyButton = button("button.copy", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Copy goes through the same hook as Rename, with the flag set.
                RenameAction(true);
            }
        }));
        buttons.add(generateButton = button("button.generate", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                GenerateAction();
            }
        }));
        buttons.add(previewButton = button("button.preview", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                PreviewAction();
            }
        }));
        JPanel east = new JPanel(new BorderLayout());
        // At the top of the east side the buttons keep their natural height and are not stretched
        // to the dialog's height.
        east.add(buttons, BorderLayout.NORTH);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(button("button.close", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        }));

        JScrollPane summary = new JScrollPane(mSummary);
        // This 420 by 300 preferred size is what pack mostly sizes the dialog around.
        summary.setPreferredSize(new Dimension(420, 300));
        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(mList, BorderLayout.NORTH);
        content.add(summary, BorderLayout.CENTER);
        content.add(east, BorderLayout.EAST);
        content.add(bottom, BorderLayout.SOUTH);
        setContentPane(content);
        // Before EnableButtons, so the buttons match the first template's selection.
        SelectInList();
        EnableButtons();
        pack();
        setLocationRelativeTo(getOwner());
        // Blocks here until Close or the window's close hides the dialog.
        setVisible(true);
        // Frees the window after it closes; a later ShowDialog builds new content and shows the
        // dialog again.
        dispose();
    }
}
