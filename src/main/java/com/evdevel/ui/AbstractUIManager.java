/*
 * Base for a manager dialog that lists named items in a combo box and shows an HTML summary. Its
 * New, Edit, Delete, Copy and Rename buttons forward clicks to abstract methods that subclasses
 * implement. The constructor builds the whole layout through CreateDialog, and ShowDialog sizes,
 * centres and shows it. Subclasses fill mList and mSummary and call EnableButtons to match the
 * item-specific buttons to the current selection. Copy and Rename share one handler class, told
 * apart by a boolean.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class AbstractUIManager extends EscapeDialog {
    protected JLabel mListStringLbl;
    protected  JComboBox  mList;
    protected JButton mNewButton;
    protected JButton mEditButton;
    protected JButton mDeleteButton;
    protected JButton mDuplicateButton;
    protected JButton mRenameButton;
    protected JButton mCloseButton;
    protected JButton mHelpButton;

    protected AntialiasEditorPane mSummary;

    protected JPanel mRigtPanel;

    protected JPanel mListPanel;
    protected JPanel mButtonsPanel;

    protected String mListString;

    /**
     * listString must be stored before CreateDialog runs, because GetListPanel uses it as the
     * combo box label.
     */
    public AbstractUIManager(Frame parent, String title, boolean modal, String listString)
    {
        super(parent, title, modal);

        mListString = listString;
        CreateDialog();
    }

    public void ShowDialog()
    {
      setSize(500,420);
      setLocationRelativeTo(AbstractUserInterface.GetFrame());
      setVisible(true);
    }



    /**
     * New is never changed here. Edit, Delete, Rename and Copy are enabled only while the combo
     * box has a selection, so an empty list disables them.
     */
    protected void EnableButtons()
    {
        boolean enabled = mList.getSelectedItem()!= null;
        mEditButton.setEnabled(enabled);
        mDeleteButton.setEnabled(enabled);
        mRenameButton.setEnabled(enabled);
        mDuplicateButton.setEnabled(enabled);
    }

    /**
     * The list row sits at the top, the summary in the centre and the button column on the east.
     * The Close row spans the bottom.
     */
    private void CreateDialog()
    {
      JPanel cp = (JPanel)getContentPane();
      cp.setLayout(new BorderLayout());

      mRigtPanel = new JPanel(new BorderLayout(0,3));

      mListPanel = GetListPanel();

      mRigtPanel.add(mListPanel, BorderLayout.NORTH);
      mRigtPanel.add(GetSummaryPanel(), BorderLayout.CENTER);
      mRigtPanel.add(GetButtonsPanel(), BorderLayout.EAST);

      cp.add(mRigtPanel, BorderLayout.CENTER);
      cp.add(GetSouthPanel(), BorderLayout.SOUTH);

      cp.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    }

    private JPanel GetListPanel()
    {
      JPanel result = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = gbc.NORTHWEST;
      gbc.insets = new Insets(7,3,0,3);
      gbc.gridx = 0;
      gbc.gridy = 0;
      mListStringLbl = new JLabel(mListString);
      result.add(mListStringLbl, gbc);


      mList =  new JCombo();
      gbc.gridx++;
      gbc.insets = new Insets(5,3,0,3);
      // Widens the combo box by 20 pixels beyond its preferred size.
      gbc.ipadx = 20;
      result.add(mList, gbc);

      gbc.gridy++;
      gbc.gridx = 0;
      gbc.weightx =1;
      gbc.gridwidth = 2;
      // The glue spans both columns in a second row with weightx 1. It absorbs spare width so the
      // label and combo box stay at the left.
      result.add(Box.createGlue(), gbc);
      gbc.fill = gbc.HORIZONTAL;

      return result;
    }

    /**
     * Keeps the inner grid in mButtonsPanel but returns a wrapper holding it at NORTH. This keeps
     * the buttons at their natural height at the top instead of stretching down the column. The
     * 10-pixel struts split the buttons into groups.
     */
    public JPanel GetButtonsPanel()
    {
      JPanel result = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.weightx = 1;
      gbc.anchor = gbc.NORTHWEST;
      gbc.fill = gbc.HORIZONTAL;
      mNewButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "manager.button.new"));
      mNewButton.addActionListener(new NewAction());
      mEditButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "button.edit"));
      mEditButton.addActionListener(new EditAction());
      mDeleteButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "manager.button.delete"));
      mDeleteButton.addActionListener(new DeleteAction());
      mDuplicateButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "button.copy"));
      // Copy and Rename use the same handler class; true selects duplicate behaviour and false
      // selects rename.
      mDuplicateButton.addActionListener(new RenameAction(true));
      mRenameButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "button.rename"));
      mRenameButton.addActionListener(new RenameAction(false));

      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0,5,3,5);
      result.add(mNewButton, gbc);
      gbc.gridy++;
      gbc.insets = new Insets(3,5,3,5);
      result.add(mEditButton, gbc);
      gbc.gridy++;
      result.add(Box.createVerticalStrut(10), gbc);
      gbc.gridy++;
      result.add(mDeleteButton, gbc);
      gbc.gridy++;
      result.add(mDuplicateButton, gbc);
      gbc.gridy++;
      result.add(mRenameButton, gbc);
      gbc.gridy++;
      result.add(Box.createVerticalStrut(10), gbc);
      gbc.gridy++;

      mButtonsPanel = result;

      JPanel tmp = new JPanel(new BorderLayout());
      tmp.add(result, BorderLayout.NORTH);
      return tmp;
    }

    /**
     * Only the Close button is placed in this panel. Close hides the dialog rather than disposing
     * it, so ShowDialog can reopen the same instance.
     */
    private JPanel GetSouthPanel()
    {
      JPanel result = new JPanel();
      mHelpButton = new JButton(AbstractUserInterface.HELP_TEXT);
      mCloseButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "button.close"));
      result.add(mCloseButton);
      mCloseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
        }
      });
      result.setBorder(BorderFactory.createEmptyBorder(3,0,0,0));
      return result;
    }

    private JScrollPane GetSummaryPanel()
    {
      // A read-only HTML pane that starts empty and is left for subclasses to fill.
      mSummary = new AntialiasEditorPane("text/html", "");
      mSummary.setEditable(false);
      return new CustomScrollPane(mSummary);
    }

    protected abstract void NewAction();

    protected abstract void EditAction();

    protected abstract void DeleteAction();

    /**
     * Duplicate is true when called from the Copy button and false when called from Rename.
     */
    protected abstract void RenameAction(boolean Duplicate);


    /**
     * The unqualified calls inside these inner classes reach the enclosing dialog's abstract
     * methods, because AbstractAction declares no methods with those names.
     */
    class NewAction extends AbstractAction {
        public void actionPerformed(ActionEvent event) {
            NewAction();
        }
      }
    
      class EditAction extends AbstractAction {
        public void actionPerformed(ActionEvent event) {
          EditAction();
        }
      }
    
      class DeleteAction extends AbstractAction {
        public void actionPerformed(ActionEvent event) {
          DeleteAction();
        }
      }
    
      class RenameAction extends AbstractAction {
        /**
         * Fixed when the handler is created and passed on every click.
         */
        private boolean mDuplicate;
    
        public RenameAction(boolean duplicate)
        {
          mDuplicate = duplicate;
        }
    
        public void actionPerformed(ActionEvent event) {
          RenameAction(mDuplicate);
        }
      }

}
