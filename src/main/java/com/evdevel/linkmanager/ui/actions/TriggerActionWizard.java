/*
 * Edits one ActionTemplate through a two-page Swing wizard: a FilterPanel page and an ActionPanel
 * page. The constructor copies the template into both panels. onFinish copies the panels back into
 * the template and stores it through the project's storage. Before finishing, a template whose id
 * is still NO_ID must be given a name that is non-empty and not already used in the project.
 * isFinished reports whether the wizard was finished or closed.
 */
package com.evdevel.linkmanager.ui.actions;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TriggerActionWizard
      extends WizardPage
{
   private Project         project;
   private ActionTemplate  template;
   /**
    * Set by both onFinish and onClose, so isFinished alone does not show whether the template was
    * saved.
    */
   private boolean         finished     = false;
   private FilterPanel     filterPanel;
   private ActionPanel     actionPanel;

   public static final String SHOW_CONTEXT_HELP = "TriggerActionWizard.ShowContextHelp";

   public TriggerActionWizard(Project project, ActionTemplate actionTemplate)
   {
      super(null);

      this.project = project;
      // A null template is replaced by a default one whose id is NO_ID, so isReadyToFinish will
      // ask for a name.
      if (actionTemplate != null) {
         this.template = actionTemplate;
      } else {
         this.template = new ActionTemplate();
      }

      // The panels get false as their second argument and are filled from the template, not from
      // project preferences. loadFromTemplate needs both panels to exist, so it must run after
      // they are built.
      filterPanel = new FilterPanel(this.project, false);
      actionPanel = new ActionPanel(this.project, false);
      loadFromTemplate();

      WizardPage2 [] tabPages = new WizardPage2[2];
      tabPages[0] = new TriggerFilterPage();
      tabPages[1] = new TriggerActionPage();
      setPages(tabPages);

   }

   public boolean isFinished() {
      return finished;
   }

   public void loadFromTemplate() {
      filterPanel.LoadFromTemplate(template);
      actionPanel.LoadFromTemplate(template);
   }

   @Override
   public boolean onFinish()
   {
      // Both panels write into the template before saveToTemplate stores it. Storing first would
      // save the values the template held before editing.
      filterPanel.SaveToTemplate(template);
      actionPanel.SaveToTemplate(template);
      saveToTemplate();
      finished = true;
      return true;
   }

   @Override
   public void onClose() {
      // Closing marks the wizard finished without saving the template.
      finished = true;
   }

   public void saveToTemplate() {
      // Stores the template in its current state.
      project.getStorage().saveActionTemplate(template);
   }

   @Override
   public String getWizardTitle()
   {
      return null;
   }

   @Override
   public String getWizardDescription()
   {
      return null;
   }

   @Override
   public String getImagePath()
   {
      return "com/evdevel/ui/images/update.png";
   }

   @Override
   public String getWizardHelpID()
   {
      return null;
   }

   @Override
   public String getNotReadyMessage()
   {
      return UserInterface.getMessage("trigger.template.name.req");
   }

   @Override
   public String getNotReadyMessageTitle()
   {
      return UserInterface.getMessage("warning");
   }

   @Override
   public int getNotReadyDialogType()
   {
      return JOptionPane.WARNING_MESSAGE;
   }

   /**
    * A template that is not stored yet needs a name before the wizard
    * can finish.
    */
   @Override
   public boolean isReadyToFinish() {
      // While the template id stays NO_ID, each call opens the name prompt again.
      if (template.getTemplateId() == ActionTemplate.NO_ID) {
         return promptForName();
      }
      return true;
   }

   /**
    * Asks for a template name until a non-empty one that the project does
    * not use yet is given. Returns false if the user cancels the dialog.
    */
   public boolean promptForName() {
      String inputName = JOptionPane.showInputDialog(UserInterface.GetFrame(),
              UserInterface.getMessage("new.linkpage"));
      // showInputDialog returns null when the user cancels.
      if (inputName == null) {
         return false;
      }
      inputName = inputName.trim();

      if (inputName.length() == 0) {
         // An empty-after-trim name shows a warning and asks again.
         String title = Message.Arg(Application.getResources(), "name.not.empty");
         JOptionPane.showMessageDialog(UserInterface.GetFrame(), title,
                 Message.Arg(Application.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
         // Each retry recurses, so every rejected name adds a stack frame. The result of the last
         // prompt is returned.
         return promptForName();
      }

      // The trimmed name is checked, so "  a " and "a" count as the same name.
      if (project.nameExists(inputName)) {
         JOptionPane.showMessageDialog(UserInterface.GetFrame(),
                 UserInterface.getMessage("template.already.exists"),
                 UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
         return promptForName();
      }

      // The template is renamed only when a name is accepted; cancelling leaves the old name in
      // place.
      template.setName(inputName);
      return true;
   }

   @Override
   public boolean isCancelEnabled() {
      return true;
   }

   class TriggerFilterPage
         implements WizardPage2
   {
      private ContextHelpSet contextHelp;

      public boolean Finish()
      {
         return true;
      }

      public ContextHelpSet GetContextHelp()
      {
         if (contextHelp != null)
            return contextHelp;

         contextHelp = new ContextHelpSet();
         contextHelp.add(ContextHelpFactory.create("trigger-action-desc", null));
         contextHelp.add(ContextHelpFactory.create("select-filter", null));
         contextHelp.add(ContextHelpFactory.create("select-filter-rank", null));
         contextHelp.add(ContextHelpFactory.create("select-filter-text", null));
         contextHelp.add(ContextHelpFactory.create("select-filter-category", null));
         contextHelp.add(ContextHelpFactory.create("select-filter-tag", null));
         return contextHelp;
      }

      public String GetDescription()
      {
         return UserInterface.getMessage("sel.filter.desc");
      }

      public String GetHelpID()
      {
         return null;
      }

      public Icon GetIcon()
      {
         return null;
      }

      public int GetNotReadyDialogType()
      {
         return JOptionPane.WARNING_MESSAGE;
      }

      public String GetNotReadyMessageTitle()
      {
         return UserInterface.getMessage("warning");
      }

      public Object GetNotReadyMssage()
      {
         return UserInterface.getMessage("filter.warning");
      }

      public JPanel GetPanel()
      {
         return TriggerActionWizard.this.filterPanel;
      }

      public String GetTabTitle()
      {
         return null;
      }

      public void Initiate()
      {}

      public boolean IsActive()
      {
         return true;
      }

      public boolean IsReadyToFinish()
      {
         // Ready only when the filter panel has at least one filter selected.
         return TriggerActionWizard.this.filterPanel.IsAnyFilterSelected();
      }

      public void SetActive(boolean active)
      {}

   }

   class TriggerActionPage
         implements WizardPage2
   {
      private ContextHelpSet contextHelp;

      public boolean Finish()
      {
         return false;
      }

      public ContextHelpSet GetContextHelp()
      {
         if (contextHelp != null)
            return contextHelp;

         contextHelp = new ContextHelpSet();
         contextHelp.add(ContextHelpFactory.create("select-action", null));
         contextHelp.add(ContextHelpFactory.create("select-action-1", null));
         contextHelp.add(ContextHelpFactory.create("select-action-2", null));

         return contextHelp;
      }

      public String GetDescription()
      {
         return UserInterface.getMessage("sel.action.desc");
      }

      public String GetHelpID()
      {
         return null;
      }

      public Icon GetIcon()
      {
         return null;
      }

      public int GetNotReadyDialogType()
      {
         return 0;
      }

      public String GetNotReadyMessageTitle()
      {
         return null;
      }

      public Object GetNotReadyMssage()
      {
         return null;
      }

      public JPanel GetPanel()
      {
         // Returns the shared actionPanel that onFinish saves into the template.
         return TriggerActionWizard.this.actionPanel;
      }

      public String GetTabTitle()
      {
         return null;
      }

      public void Initiate()
      {}

      public boolean IsActive()
      {
         return true;
      }

      public boolean IsReadyToFinish()
      {
         return true;
      }

      public void SetActive(boolean active)
      {}

   }

}
