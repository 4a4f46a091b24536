/*
 * Shows itself as soon as it is built: a dialog for the given project with four mutually exclusive
 * follow-up choices, a "do not show again" check box and an OK button. The constructor creates
 * every control and groups the radio buttons. It then builds the content pane through BuildPanel
 * and its three helpers, and finally sizes the dialog, places it relative to the main frame and
 * makes it visible. Pressing OK runs DoOk, which hides the dialog, saves the check box into the
 * project's settings and opens the UserInterface screen that matches the selected choice.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PostGenerateLinkPagesDialog extends EscapeDialog
{

    private Project mProject;
    private JRadioButton mCloseDialog;
    private JRadioButton mManageLayouts;
    private JRadioButton mGenerateLinkPages;
    private JRadioButton mGoToHelp;
    private JCheckBox mDontShowAgain;
    private JLabel mInfo;
    private JButton mOk;

    /**
     * Settings key written by DoOk. The stored value is the inverse of the check box, so ticking
     * "do not show again" stores false.
     */
    public static final String kShowPostGenerateDialog = "PostGenerateDialog.Show";
    
    public PostGenerateLinkPagesDialog(Project project) {
        super(UserInterface.GetFrame(), Message.Arg(Application.GetResources(), "finished"), true);

        mProject = project;

        mDontShowAgain = new JCheckBox(Message.Arg(Application.GetResources(), "button.donotshowagain"));
        mDontShowAgain.setFocusable(false);

        mCloseDialog = new JRadioButton(Message.Arg(Application.GetResources(), "after.linkpage.close"));
        mCloseDialog.setFocusable(false);
        
        mManageLayouts = new JRadioButton(Message.Arg(Application.GetResources(), "after.linkpage.manage"));
        mManageLayouts.setFocusable(false);
        
        mGenerateLinkPages = new JRadioButton(Message.Arg(Application.GetResources(), "after.linkpage.generate"));
        mGenerateLinkPages.setFocusable(false);
        
        mGoToHelp = new JRadioButton(Message.Arg(Application.GetResources(), "after.linkpage.help"));
        mGoToHelp.setFocusable(false);
        
        mInfo = new JLabel(UserInterface.wrapHtml("<b>" + Message.Arg(Application.GetResources(), "after.linkpage.info") + "</b>"));
        mInfo.setFocusable(false);
        
        mOk = new JButton(UserInterface.OK_TEXT);
        mOk.setFocusable(false);
        
        mOk.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                DoOk();
            }
        });
        
        // The group lets only one option be selected. Because mCloseDialog is preselected below,
        // exactly one option is selected whenever OK is pressed, so one branch of DoOk always
        // matches.
        ButtonGroup gr = new ButtonGroup();
        gr.add(mCloseDialog);
        gr.add(mManageLayouts);
        gr.add(mGenerateLinkPages);
        gr.add(mGoToHelp);
        
        mCloseDialog.setSelected(true);

        // Built only after every field exists, because the Build methods add these same field
        // objects to their panels.
        setContentPane( BuildPanel());

        setSize(330,270);
        setLocationRelativeTo(UserInterface.GetFrame());
        setVisible(true);
    }



    private void DoOk() {
        setVisible(false);
        
        // Written on every OK, including when the dialog is simply closed.
        mProject.getSettings().setBoolean(kShowPostGenerateDialog, !mDontShowAgain.isSelected());

        // Nothing more to do here, since the dialog was already hidden above.
        if (mCloseDialog.isSelected()) {

        } else if (mManageLayouts.isSelected()) {
            UserInterface.getInstance(mProject).ShowLinkPageHTMLManager();
        } else if (mGenerateLinkPages.isSelected()) {
            UserInterface.getInstance(mProject).ShowLinkPage();
        } else if (mGoToHelp.isSelected()) {
            // Any exception from opening the help tab is printed and dropped, so it does not
            // escape the button's action listener.
            try {
                UserInterface.getInstance(mProject).ShowHelpTab("generatelinks");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



    private JPanel BuildPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Heading at the top, options in the middle and the OK button at the bottom, inside a
        // 10-pixel empty border.
        panel.add(BuildLabelPanel(), BorderLayout.NORTH);
        panel.add(BuildButtons(), BorderLayout.CENTER);
        panel.add(BuildButton(), BorderLayout.SOUTH);

        return panel;
    }



    /**
     * A single column at gridx 0. Raising gridy after each add gives rows 0 to 3 for the radio
     * buttons, row 4 for the spacer and row 5 for the check box, all anchored to the left.
     */
    private JPanel BuildButtons() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;

        panel.add(mCloseDialog, gbc);
        gbc.gridy++;

        panel.add(mManageLayouts, gbc);
        gbc.gridy++;

        panel.add(mGenerateLinkPages, gbc);
        gbc.gridy++;

        panel.add(mGoToHelp, gbc);
        gbc.gridy++;
        
        panel.add(Box.createVerticalStrut(10), gbc);
        gbc.gridy++;
        
        panel.add(mDontShowAgain, gbc);

        return panel;
    }



    private JPanel BuildLabelPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 3));

        panel.add(mInfo, BorderLayout.CENTER);
        panel.add(new SunkenSeparator(), BorderLayout.SOUTH);
        
        return panel;
    }



    private JPanel BuildButton() {
        JPanel panel = new JPanel(new FlowLayout());

        panel.add(mOk);

        return panel;
    }

}
