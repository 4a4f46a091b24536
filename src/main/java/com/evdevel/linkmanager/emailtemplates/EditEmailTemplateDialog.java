package com.evdevel.linkmanager.emailtemplates;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Dialog to create New and Edit Templates
 */
public class EditEmailTemplateDialog extends EscapeDialog
{
   /**
    * The subject is stored in the template's token and the body in its value; see OkAction.
    */
   private JTextField mSubject;
   private JTextArea mBody;
   private JTextField mName;
   private JButton mInsertVariableInSubject;
   private JButton mInsertVariableInText;
   /**
    * Reference to the current edited template (if this is Edit action)
    * or to the created one after Ok was pressed (if this is New action)
    */
   private ContactPlaceholders mTemplate;
   /**
    * The vector of templates already existing in the manager
    * this will be used to restrict duplicate names entry
    */
   private Vector mTemplates;

   /**
    * Pass null to create a new template, which is appended to templates on OK. Pass an existing
    * one to edit it in place; templates is then not kept.
    */
   public EditEmailTemplateDialog(ContactPlaceholders currentTemplate,
                                  Vector templates)
   {
      // construct the parent setting title and modal
      super(UserInterface.GetFrame(), "", true);

      mTemplate = currentTemplate;
      if (mTemplate == null)
      {
         // we are adding a new one
         mTemplates = templates;
      }

      // set Title and create components
      if (mTemplate == null)
         setTitle(Message.Arg(Application.ds(), "manager.new.title"));
      else
         setTitle(mTemplate.getDisplayName());

      // Components must exist before setSize so the content pane is in place when the dialog is
      // laid out.
      Initialize();

      setSize(600, 500);
      setLocationRelativeTo(UserInterface.GetFrame());
   }

   /**
    * Construct the components and fill them
    */
   private void Initialize()
   {
      mSubject = new JTextField();
      mBody = new JTextArea();
      mBody.setWrapStyleWord(true);
      mBody.setLineWrap(true);
      mName = new JTextField();

      if (mTemplate != null)
      {
         // we are editing so we show the template values
         mName.setEditable(false); // in edit mode we are not allowed to rename
         // get values from the template
         mName.setText(mTemplate.getDisplayName());
         mBody.setText(mTemplate.getValue());
         // Keeps the view at the start of the text after setText.
         mBody.setCaretPosition(0);
         mSubject.setText(mTemplate.getToken());
      }

      mInsertVariableInSubject = new JButton(Message.Arg(Application.ds(), "insert.variable"));
      // Each button inserts into its own field, so the popup needs to know its target component.
      mInsertVariableInSubject.addActionListener(new ChooseVar(mSubject));

      mInsertVariableInText = new JButton(Message.Arg(Application.ds(), "insert.variable"));
      mInsertVariableInText.addActionListener(new ChooseVar(mBody));

      setContentPane(GetPanel());
   }

   /**
    * Get the complete panel
    */
   private JPanel GetPanel()
   {
      JPanel panel = new JPanel(new BorderLayout());
      JPanel top = new JPanel(new BorderLayout(3, 0));
      top.add(new JLabel(Message.Arg(Application.ds(), "subject")), BorderLayout.WEST);
      top.add(mSubject, BorderLayout.CENTER);
      top.add(mInsertVariableInSubject, BorderLayout.EAST);

      top.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

      panel.add(top, BorderLayout.NORTH);

      JPanel body = new JPanel(new BorderLayout());
      body.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.ds(), "email.text")));
      body.add(new JScrollPane(mBody), BorderLayout.CENTER);

      panel.add(body, BorderLayout.CENTER);
      panel.add(GetLowerButtons(), BorderLayout.SOUTH);

      // have the panel on top and on the NORTH we have the template name
      // we need another panel for that because the name must span from one side to the
      // other
      JPanel temp = new JPanel(new BorderLayout(3, 3));
      temp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      temp.add(panel, BorderLayout.CENTER);

      // construct the label + field part and add it to the NORTH part of the temp panel
      JPanel nameAndLabel = new JPanel(new BorderLayout(5, 0));
      nameAndLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
      nameAndLabel.add(new JLabel(Message.Arg(Application.ds(), "name") + ":"), BorderLayout.WEST);
      nameAndLabel.add(mName, BorderLayout.CENTER);

      temp.add(nameAndLabel, BorderLayout.NORTH);

      return temp;
   }

   /**
    * Get the lower part with the OK - Cancel buttons and the place holders button
    */
   private JPanel GetLowerButtons()
   {
      JPanel lower = new JPanel(new BorderLayout());
      lower.add(mInsertVariableInText, BorderLayout.WEST);

      JPanel okCancel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
      JButton ok = new JButton(UserInterface.OK_TEXT);
      JButton cancel = new JButton(UserInterface.CANCEL_TEXT);

      ok.addActionListener(new OkAction());
      cancel.addActionListener(new CancelAction());
      okCancel.add(ok);
      okCancel.add(cancel);

      lower.add(okCancel, BorderLayout.EAST);

      return lower;
   }

   /**
    * Shows a popup of the default placeholders below the pressed button. Choosing one replaces the
    * selection, or inserts at the caret, with that placeholder's token.
    */
   class ChooseVar extends AbstractAction
   {

      private JTextComponent mTextComponent;

      public ChooseVar(JTextComponent tc)
      {
         mTextComponent = tc;
      }

      public void actionPerformed(ActionEvent e)
      {
         // The popup is rebuilt on each click, so it always lists the current defaults.
         Vector variables = ContactPlaceholders.getDefaultPlaceholders();
         JPopupMenu popup = new JPopupMenu();

         for (int i=0; i < variables.size(); i++)
         {
            final TemplateVariable variable = (TemplateVariable)variables.get(i);
            JMenuItem item = new JMenuItem(variable.getLabel());

            item.addActionListener(new ActionListener() 
            {
               public void actionPerformed(ActionEvent ev)
               {
                  // A trailing space keeps the next typed word from running into the token.
                  mTextComponent.replaceSelection(variable.getToken()+" "); 
               }
            });

            popup.add(item);
         }

         Component c = (Component)e.getSource();
         // Placed at the button's bottom edge so the menu opens just below it.
         popup.show(c, 0, c.getHeight());
            
      }
   }
   
   /**
    * The Cancel action
    */
   class CancelAction implements ActionListener
   {
      /**
       * Only hides the dialog. In new mode mTemplate stays null and nothing is added. In edit mode
       * the template is left untouched.
       */
      public void actionPerformed(ActionEvent ev)
      {
         setVisible(false);
      }
   }

   /**
    * The OK button action. Saves the changes in the template
    * and then closes the dialog
    */
   class OkAction extends AbstractAction
   {
      /**
       * The dialog is modal, so the caller resumes after setVisible(true) only once one of these
       * branches hides it.
       */
      public void actionPerformed(ActionEvent ev)
      {
         if (mTemplate == null)
         {
            // we are adding a new item

            if (mName.getText().trim().length() == 0)
            {
               JOptionPane.showMessageDialog(UserInterface.GetFrame(),
                     Message.Arg(Application.ds(), "manager.emptyname"), Message
                        .Arg(Application.ds(), "warning"),
                     JOptionPane.WARNING_MESSAGE);

               return;
            }
            // field name is not empty

            if (HasDuplicate())
            {
               JOptionPane.showMessageDialog(EditEmailTemplateDialog.this, Message.Arg(Application
                     .ds(), "duplicate.name"),
                     Message.Arg(Application.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
               return;
            }
            // we placed a new name in the field
            // we need to create the mTemplate in order to be able to give it to the parent
            mTemplate = new ContactPlaceholders(mName.getText().trim(), mSubject.getText(), mBody
                  .getText());

            // add the created template in the vector of templates
            mTemplates.add(mTemplate);
            setVisible(false);
         }
         else
         {
            // we are in edit mode
            // set back text areas values in the mTemplate the one we got from the parent
            mTemplate.setToken(mSubject.getText());
            mTemplate.setValue(mBody.getText());
            setVisible(false);
         }
      }

   }

   /**
    * Check if the new name typed in the dialog will result in a name
    * that is already in the vector of templates (this can happen only
    * in NEW template mode so we now if the new name went from the field
    * to the template we need to take it from the mName field
    */
   private boolean HasDuplicate()
   {
      // the new name is first entered in the mName field
      String newName = mName.getText().trim();
      // The comparison ignores case, so "Offer" and "offer" count as the same name.
      for (int i = 0; i < mTemplates.size(); i++)
      {
         // get the template at index i
         ContactPlaceholders template = (ContactPlaceholders) mTemplates.get(i);
         // compare only the display name
         if (template.getDisplayName().equalsIgnoreCase(newName))
            return true;
      }

      return false;
   }
}
