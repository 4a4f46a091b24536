package com.evdevel.linkmanager.ui.wizard.update;

import com.evdevel.linkmanager.project.Project;

/**
 * The project update wizard that the main window opens in a WizardDialog: the update options
 * built by UpdateStepPanel, whose finish saves the update template and starts the update.
 */
public class UpdateWizard extends UpdateStepPanel {

 public UpdateWizard(Project project) {
  super(project);
 }
}
