package com.evdevel.linkmanager.emailtemplates;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LinkManagerApplication;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The Email Templates Manager dialog
 */
public class EmailTemplatesManager extends EscapeDialog
{
   // the reference to the open project
   // needed for saving the template list after creating/editing/deleting/copying/renaming
   // templates
   private Project mProject;
   private JTextField mSubject;
   private JTextArea mBody;
   private JComboBox mTemplateList;
   /**
    * Holds copies of the stored templates, so edits made here are discarded unless OK calls
    * SaveList.
    */
   private Vector mTemplates;
   private JButton mNew;
   private JButton mDelete;
   private JButton mEdit;
   private JButton mOk;
   private JButton mRename;
   private JButton mDuplicate;
   private JButton mCancel;

   public EmailTemplatesManager(Project project)
   {
      // construct the super object as a modal dialog
      super(UserInterface.GetFrame(), Message.Arg(Application.ds(), "manage.email.templates"),
            true);

      mProject = project;
      // get a clone of the existing templates array
      mTemplates = CloneVector(((LinkManagerApplication) Application.GetApplicationStorage())
            .getEmailTemplates());
      Initialize();
   }

   public void ShowDialog()
   {
      // The list must be filled before ShowTemplate, which reads the selected item.
      FillTemplatesList();
      ShowTemplate();

      setSize(600, 500);
      setLocationRelativeTo(UserInterface.GetFrame());
      setVisible(true);
   }

   /**
    * Construct the components, add listeners and construct the panel
    */
   private void Initialize()
   {
      mTemplateList = new JCombo();
      mSubject = new JTextField();
      mBody = new JTextArea();
      mBody.setWrapStyleWord(true);
      mBody.setLineWrap(true);
      mSubject.setEditable(false);
      mBody.setEditable(false);

      mNew = new JButton(Message.Arg(Application.ds(), "manager.button.new"));
      mEdit = new JButton(Message.Arg(Application.ds(), "button.edit"));
      mDelete = new JButton(Message.Arg(Application.ds(), "manager.button.delete"));
      mRename = new JButton(Message.Arg(Application.ds(), "button.rename"));
      mDuplicate = new JButton(Message.Arg(Application.ds(), "button.copy"));
      mOk = new JButton(UserInterface.OK_TEXT);
      mCancel = new JButton(UserInterface.CANCEL_TEXT);

      mNew.addActionListener(new NewAction());
      mEdit.addActionListener(new EditAction());
      mRename.addActionListener(new RenameAction());
      mDelete.addActionListener(new DeleteAction());
      mDuplicate.addActionListener(new DuplicateAction());

      JPanel content = (JPanel) getContentPane();
      JPanel middle = new JPanel(new BorderLayout(5, 3));
      content.setLayout(new BorderLayout(3, 5));

      middle.add(GetButtonsPanel(), BorderLayout.EAST);
      middle.add(GetDisplayPanel(), BorderLayout.CENTER);
      content.add(GetComboPanel(), BorderLayout.NORTH);
      content.add(middle, BorderLayout.CENTER);
      content.add(GetOkCancel(), BorderLayout.SOUTH);

      content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
   }

   /**
    * Returns the panel with Ok and Cancel buttons
    */
   private JPanel GetOkCancel()
   {
      JPanel panel = new JPanel(new FlowLayout());
      // Saving happens only here. Cancel and Escape close the dialog and drop every change made
      // since it opened.
      mOk.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(java.awt.event.ActionEvent e)
         {
            SaveList();
            setVisible(false);

         }
      });
      mCancel.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(java.awt.event.ActionEvent e)
         {
            setVisible(false);
         }
      });

      panel.add(mOk);
      panel.add(mCancel);

      return panel;
   }

   /**
    * Saves the active templates list in project
    */
   private void SaveList()
   {
      ((LinkManagerApplication) Application.GetApplicationStorage()).setEmailTemplates(
            mTemplates, mProject);
   }

   /**
    * Returns the upper panel with the combo box
    */
   private JPanel GetComboPanel()
   {
      JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      p.add(new JLabel(Message.Arg(Application.ds(), "rep.name.desc")));
      p.add(Box.createHorizontalStrut(5));
      p.add(mTemplateList);
      // add listener for template change
      mTemplateList.addItemListener(new ItemListener()
      {
         public void itemStateChanged(java.awt.event.ItemEvent e)
         {
            // this is executed when mTemplateList is repopulated with items
            // (data is changed). But we need this to run only when the selection is
            // changed
            if (e.getStateChange() == ItemEvent.DESELECTED)
               return;

            ShowTemplate();
         }
      });
      return p;
   }

   /**
    * Returns the panel with the buttons
    */
   private JPanel GetButtonsPanel()
   {
      // Six rows for five buttons. The empty label fills one row to set Delete apart from the
      // others.
      JPanel p = new JPanel(new GridLayout(6, 1, 0, 3));
      JPanel ret = new JPanel(new BorderLayout());
      p.add(mNew);
      p.add(mEdit);
      p.add(mRename);
      p.add(mDuplicate);
      p.add(new JLabel());
      p.add(mDelete);

      // Placed in NORTH so the grid keeps its preferred height instead of stretching the buttons
      // down the panel.
      ret.add(p, BorderLayout.NORTH);

      return ret;
   }

   /**
    * Returns the display panel for subject and body
    */
   private JPanel GetDisplayPanel()
   {
      JPanel p = new JPanel(new BorderLayout());
      JPanel top = new JPanel(new BorderLayout());
      top.add(new JLabel(Message.Arg(Application.ds(), "subject")), BorderLayout.WEST);
      top.add(mSubject, BorderLayout.CENTER);
      top.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
      p.add(top, BorderLayout.NORTH);

      JPanel body = new JPanel(new BorderLayout());
      body.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.ds(), "email.text")));
      body.add(new JScrollPane(mBody), BorderLayout.CENTER);
      p.add(body, BorderLayout.CENTER);

      return p;
   }

   /**
    * Fills the template list with items
    */
   private void FillTemplatesList()
   {
      // Clearing and refilling changes the selection, which fires the item listener.
      mTemplateList.removeAllItems();
      // Sorts mTemplates itself, not a copy, so vector indexes change after every refill.
      Collections.sort(mTemplates, new StringComparator());
      for (int i = 0; i < mTemplates.size(); i++)
         mTemplateList.addItem(mTemplates.elementAt(i));
   }

   /**
    * Shows the selected template in the text components
    */
   private void ShowTemplate()
   {
      ContactPlaceholders tp = (ContactPlaceholders) mTemplateList.getSelectedItem();
      ShowTemplate(tp);
   }

   /**
    * Display the given template
    */
   private void ShowTemplate(ContactPlaceholders tp)
   {
      // The manager shows the token as the subject and the value as the body, matching
      // EditEmailTemplateDialog.
      mSubject.setText(tp.getToken());
      mBody.setText(tp.getValue());
      mBody.setCaretPosition(0);
   }

   /**
    * Creates a new vector of templates and clones each member of current vector into the
    * new vector
    */
   private Vector CloneVector(Vector current)
   {
      Vector copy = new Vector();
      for (int i = 0; i < current.size(); i++)
      {
         ContactPlaceholders tp = (ContactPlaceholders) current.get(i);
         copy.add(new ContactPlaceholders(tp.getDisplayName(), tp.getToken(), tp.getValue()));
      }

      return copy;
   }

   /**
    * Check if the given name already exists in the template list
    */
   private boolean HasDuplicate(String name)
   {
      // Matching ignores case, the same rule used by EditEmailTemplateDialog.
      for (int i = 0; i < mTemplates.size(); i++)
      {
         // get the template at index i
         ContactPlaceholders template = (ContactPlaceholders) mTemplates.get(i);
         // compare only the display name
         if (template.getDisplayName().equalsIgnoreCase(name))
            return true;
      }
      return false;
   }

   /**
    * The New action listener
    */
   class NewAction implements ActionListener
   {
      public void actionPerformed(ActionEvent ev)
      {
         // we are creating a new item
         EditEmailTemplateDialog et = new EditEmailTemplateDialog(null, mTemplates);
         // Blocks until the modal editor closes. By then a confirmed template has been appended to
         // mTemplates.
         et.setVisible(true);
         // refresh the list to show the new one
         Object selected = mTemplateList.getSelectedItem();
         FillTemplatesList();
         // The refill moves the selection, so the item that was shown before is selected again.
         mTemplateList.setSelectedItem(selected);
      }
   }

   /**
    * The Edit button click listener
    */
   class EditAction implements ActionListener
   {
      public void actionPerformed(ActionEvent ev)
      {
         ContactPlaceholders tp = (ContactPlaceholders) mTemplateList.getSelectedItem();
         EditEmailTemplateDialog et = new EditEmailTemplateDialog(tp, mTemplates);
         et.setVisible(true);
         // show the template from the list
         ShowTemplate();
      }
   }

   /**
    * The Rename button click listener
    */
   class RenameAction implements ActionListener
   {
      public void actionPerformed(ActionEvent ev)
      {
         ContactPlaceholders tp = (ContactPlaceholders) mTemplateList.getSelectedItem();
         if (tp == null)
            return;

         // Returns null on cancel. The current name is offered as the starting text.
         String name = JOptionPane.showInputDialog(UserInterface.GetFrame(), Message.Arg(Application
               .ds(), "enter.new.name"), tp.getDisplayName());
         if (name == null)
            // operation canceled
            return;
         // we received a name
         if (!name.equalsIgnoreCase(tp.getDisplayName())
               && EmailTemplatesManager.this.HasDuplicate(name) == true)
         {
            JOptionPane.showMessageDialog(EmailTemplatesManager.this, Message.Arg(Application
                  .ds(), "duplicate.name"), Message.Arg(Application.ds(), "warning"),
                  JOptionPane.WARNING_MESSAGE);
            // one more try
            actionPerformed(null);
         }
         else
         {
            // got a valid name -> replace this in template
            tp.setDisplayName(name);
            // refresh list to show the new name
            mTemplateList.repaint();
         }
      }
   }

   /**
    * The Duplicate click listener
    */
   class DuplicateAction implements ActionListener
   {
      public void actionPerformed(ActionEvent ev)
      {
         ContactPlaceholders tp = (ContactPlaceholders) mTemplateList.getSelectedItem();
         if (tp == null)
         {
            return;
         }

         String name = JOptionPane
               .showInputDialog(UserInterface.GetFrame(), Message.Arg(Application.ds(),
                     "enter.new.name"), tp.getDisplayName() + " - Copy");
         if (name == null)
            // operation canceled
            return;
         // we received a name
         if (HasDuplicate(name) == true)
         {

            JOptionPane.showMessageDialog(EmailTemplatesManager.this, Message.Arg(Application
                  .ds(), "duplicate.name"), Message.Arg(Application.ds(), "warning"),
                  JOptionPane.WARNING_MESSAGE);
            // one more try
            actionPerformed(null);
         }
         else
         {

            ContactPlaceholders current = new ContactPlaceholders(name, tp.getToken(), tp
                  .getValue());
            // add the new one to the vector
            mTemplates.add(current);
            // The refill re-sorts the list, so the copy is selected by reference afterwards.
            FillTemplatesList();
            // select the new template
            mTemplateList.setSelectedItem(current);
            // refresh the template from the list
            mTemplateList.repaint();
         }
      }
   }

   /**
    * The Delete button click listener
    */
   class DeleteAction implements ActionListener
   {
      public void actionPerformed(ActionEvent ev)
      {
         // first check if we have the last template
         if (mTemplates.size() == 1)
         {
            JOptionPane.showMessageDialog(EmailTemplatesManager.this, Message.Arg(Application
                  .ds(), "email.template.last"), Message.Arg(Application.ds(), "warning"),
                  JOptionPane.WARNING_MESSAGE);
            return;
         }

         ContactPlaceholders tp = (ContactPlaceholders) mTemplateList.getSelectedItem();
         if (tp == null)
         {
            return;
         }

         // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so pressing OK passes this check.
         if (JOptionPane
               .showConfirmDialog(UserInterface.GetFrame(), Message.Arg(Application.ds(),
                     "manager.delete", tp.getDisplayName()), Message.Arg(Application.ds(),
                     "warning"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION)
            return;
         // remove the template from the vector and refresh the list
         mTemplates.remove(tp);
         FillTemplatesList();
         // The refill selects another item, which is shown here.
         ShowTemplate();
      }

   }

   /**
    * This method will return the Manage email templates menu item
    */
   public static JMenuItem GetManageMenuItem(final Project project)
   {
      JMenuItem m = new JMenuItem(Message.Arg(Application.ds(), "manage.email.templates"));
      m.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // A new manager is built on each click, so it copies the templates stored at that
            // moment.
            EmailTemplatesManager manager = new EmailTemplatesManager(project);
            manager.ShowDialog();
            manager.dispose();
         }
      });
      return m;
   }
}
