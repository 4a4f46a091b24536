/*
 * Wizard page that edits a project's alias list. The constructor loads the aliases into a sorted
 * Vector, and the panel's text field, list and add/remove buttons change that Vector in place.
 * Finish writes it back to the project's alias manager. Each panel build creates fresh list and
 * input components over the same Vector, and the listeners read the fields, so they act on the
 * most recent components. Readiness is always true, so this page never blocks finishing.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AliasesPage implements WizardPage2 {
    /**
     * Working copy of the aliases and the only state kept across panel rebuilds; it is sorted at
     * load, and later additions are appended unsorted.
     */
    private java.util.Vector aliases;
    private JList aliasList;
    private JTextField aliasInput;
    private Project project;


    public AliasesPage(Project project) {
        this.project = project;
        // Copying the loaded aliases keeps edits local until Finish.
        aliases = new java.util.Vector(this.project.getAliasManager().loadAliases());
        if (aliases == null)
            aliases = new java.util.Vector();
        Collections.sort(aliases);

        aliasList = new JList(aliases);
        aliasInput = new JTextField();
    }

    public javax.swing.Icon GetIcon() {
        return null;
    }

    public boolean IsReadyToFinish() {
        return true;
    }

    public String GetDescription() {
        return null;
    }

    public Object GetNotReadyMssage() {
        return "";
    }

    public int GetNotReadyDialogType() {
        return 0;
    }

    public String GetNotReadyMessageTitle() {
        return "";
    }

    public boolean Finish() {
        // Commits every add and remove made since construction; nothing reaches the alias manager
        // before this call.
        project.getAliasManager().setAliases(aliases);
        return true;
    }

    public void Initiate() {
    }

    public JPanel GetPanel() {
        // Builds a new panel on every call, replacing aliasList and aliasInput, so edits survive a
        // rebuild only through the aliases Vector.
        return buildPanel();
    }

    public String GetTabTitle() {
        return Message.Arg(Application.getResources(), "index.aliases");
    }

    private JPanel buildPanel(){
        JPanel panel = new JPanel(new BorderLayout(5, 0));

        if (aliases == null)
            aliases = new java.util.Vector();
        aliasList = new JList(aliases);
        aliasInput = new JTextField();

        panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getResources(), "index.aliases")));

        JButton addBtn = new JButton(Message.Arg(Application.getResources(), "button.add"));
        JButton removeBtn = new JButton(Message.Arg(Application.getResources(), "button.remove"));

        // Runs for the button and for Enter in the text field. Input is trimmed and blank input is
        // ignored. The field is cleared even for a duplicate: typing '  web ' when 'web' exists
        // clears the field and adds nothing.
        ActionListener addActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String input = aliasInput.getText().trim();
                if (input.length() == 0)
                    return;
                aliasInput.setText("");
                if (aliases.contains(input))
                    return;
                aliases.add(input);
                aliasList.setListData(aliases);
            }
        };
        addBtn.addActionListener(addActionListener);
        aliasInput.addActionListener(addActionListener);

        removeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Removes only the single selected value; with no selection nothing changes.
                String value = (String) aliasList.getSelectedValue();
                if (value == null)
                    return;
                aliases.remove(value);
                aliasList.setListData(aliases);
            }
        });

         // The buttons sit in the NORTH of the east panel, so they keep their preferred height
         // instead of stretching along the list.
         JPanel buttonsPanel = new JPanel(new GridLayout(2, 1, 3, 3));
        buttonsPanel.add(addBtn);
        buttonsPanel.add(removeBtn);

        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(buttonsPanel, BorderLayout.NORTH);



        JPanel centralPanel = new JPanel(new BorderLayout(0, 3));
        centralPanel.add(aliasInput, BorderLayout.NORTH);
        centralPanel.add(new CustomScrollPane(aliasList), BorderLayout.CENTER);
        panel.add(eastPanel, BorderLayout.EAST);
        panel.add(centralPanel, BorderLayout.CENTER);
        return panel;
    }

    public String GetHelpID() {
        return "projectprefs";
    }


    public boolean IsActive() {
        return true;
    }

    public void SetActive(boolean active) {
    }

    public ContextHelpSet GetContextHelp() {
        return null;
    }
}
