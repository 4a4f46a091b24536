package com.evdevel.linkmanager.ui;

import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.UpdateRunningDialog;
import com.evdevel.util.Message;

import java.awt.event.ItemEvent;

import javax.swing.JOptionPane;

/**
 * Handles a new selection in the project combo.
 */
class UserInterface$39 extends UserInterface.ItemChangeGuard
{
	final UserInterface userInterface;
	
	UserInterface$39( UserInterface userinterface)
	{
		userinterface.super();
		userInterface = userinterface;
	}

	@Override
	public void onItemChanged(ItemEvent e) {
		// Only selection events act; deselection is ignored.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			int currentStatus = userInterface.getProject().getUnusedCount();
			// A positive unused count blocks the switch, and the combo is reset to the current
			// project.
			if (currentStatus > 0) {
				JOptionPane.showMessageDialog( UserInterface.GetFrame(),
							Message.Arg(Application.ds(), "cannot.change.project",
								userInterface.getProject().getProjectName(), String.valueOf(currentStatus)),
							Message.Arg(Application.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
				userInterface.ChangeProjectSelection( userInterface.getProject().getProjectName());
				return;
			}
			// A running contact update is stopped only if the user answers yes; any other answer
			// abandons the switch.
			if (userInterface.IsContactInfoUpdateRunning()) {
				if (JOptionPane.showConfirmDialog(UserInterface.GetFrame(), 
					Message.Arg(Application.ds(), "contact.update.switch.warning"), 
					Message.Arg(Application.ds(), "warning"), JOptionPane.YES_NO_OPTION,	JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}
				userInterface.contactUpdater.setRunning( false);
				userInterface.SetContactInfoUpdateRunning(false);
			}
			// When the project is loaded, an update is running or updates are suspended, the user
			// decides through UpdateRunningDialog. Cancel restores the old selection.
			if (userInterface.getProject().isLoaded() || Project.isUpdateRunning() || userInterface.getProject().isUpdatesSuspended()) {
				int updateStatus = UpdateRunningDialog.Show( UserInterface.GetFrame(), 
					UserInterface.resourceBundle.getString( "warning"), 1, true);
				if (updateStatus == JOptionPane.CANCEL_OPTION) {
					userInterface.ChangeProjectSelection( userInterface.getProject().getProjectName());
					return;
				} else if (updateStatus == 1) {
					// On this path the new name is stored as the pending selection and resources
					// are released; reloadProject is not called here.
					if (userInterface.getProject().isLoaded() || Project.isUpdateRunning()) {
						userInterface.getProject().setPendingSelection(((String) userInterface.projectCombo.getSelectedItem()));
						if(userInterface.getProject().isUpdatesSuspended()) {
							KeywordAnalyzerReport.cancelAnalysis();
						}						
						userInterface.getProject().releaseResources();
						return;
					} else {
						// Otherwise only the analysis is cancelled, and the reload below still
						// runs.
						KeywordAnalyzerReport.cancelAnalysis();
					} 
				}
			}
			
			String newProject = (String) userInterface.projectCombo.getSelectedItem();
			userInterface.getProject().reloadProject( newProject);
		}
	}
}
