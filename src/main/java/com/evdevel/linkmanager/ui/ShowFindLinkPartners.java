/*
 * Swing action that opens the prospect-gathering wizard for one project. The constructor sets the
 * action's localized name, descriptions and two icons. actionPerformed checks the license and the
 * project's state, then builds three wizard steps around a shared ProspectsWizard and wraps them
 * in a StepByStepWizard dialog. It then gives the results table that dialog and stops the table's
 * worker when the window closes.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.License;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.wizard.sekeyword.DefineResourcePages;
import com.evdevel.linkmanager.ui.wizard.sekeyword.ProspectsWizard;
import com.evdevel.linkmanager.ui.wizard.sekeyword.ProspectsWizardTable;
import com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard.ProspectsGatherWizard;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Action Wrapper for GatherProspectsWizard dialog
 */
public class ShowFindLinkPartners extends AbstractAction{

	/**
	 * Project the wizard runs against, set once in the constructor and read each time the action
	 * fires.
	 */
	private Project mProject;
	
	public ShowFindLinkPartners(Project project) {
		mProject = project;
		
		// The same localized title with a trailing ellipsis is used for the name and both
		// descriptions, so menus and tooltips match.
		putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.ds(), "update.key.se.title") + "...");
		putValue(Action.LONG_DESCRIPTION, Message.Arg(Application.ds(), "update.key.se.title") + "...");
		putValue(Action.NAME, Message.Arg(Application.ds(), "update.key.se.title") + "...");
		Icon icon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/gather-prospect-rferrers.png"));
		putValue(Action.SMALL_ICON, icon);
		Icon smallIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/gather-prospect-rferrers16x16.png"));
		// The 16x16 variant is stored under a custom key rather than a standard Action key.
		putValue("TINY_ICON", smallIcon);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (!License.isEnterpriseOrHigher()) {
			UserInterface.DisplayFeatureNotAvailableMessage();
			return;
		}
		// The wizard opens only when hasUnsavedChanges and checkUpdateRunning both return false;
		// otherwise the action silently does nothing.
		if (!mProject.hasUnsavedChanges() && !mProject.checkUpdateRunning()) {
			ProspectsWizard wizard = new ProspectsWizard(mProject, false);
			ProspectsGatherWizard gatherWizard = new ProspectsGatherWizard(wizard, false);
			final ProspectsWizardTable wizardTable = new ProspectsWizardTable(wizard, mProject);
			// The array order is the step order the wizard shows: gather, resource pages, then the
			// results table.
			wizard.setPages(new WizardStep[]{gatherWizard, new DefineResourcePages(mProject, wizard),wizardTable});
			
			// The dialog is 800 wide; its height is 600, or 540 on Windows.
			int height = 600;
			if(SystemInfo.isWindows()) {
				height = 540;
			}
			StepByStepWizard stepByStepWizard = new StepByStepWizard(new WizardPage[]{wizard}, "", 800, height,
					UserInterface.GetFrame(), Message.Arg(Application.ds(), "update.key.se.title"), UserInterface.getHelpDialog(), 
					true, true, false,"ShowGatherProspectsWizardContextHelp");
			
			
			// The table needs the dialog's frame and the dialog itself, so these calls must come
			// after the StepByStepWizard is constructed.
			wizardTable.setFrame( stepByStepWizard.getFrame());
			stepByStepWizard.applyFrameIcon();
			wizardTable.setWizard( stepByStepWizard);
			stepByStepWizard.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent e) {
					// Stops the results table's worker when the user closes the window.
					wizardTable.stopWorker();
				}
				
			});
			try {
				stepByStepWizard.showWizard();
			} catch (Exception exception) {
				// Any exception from showing the wizard is logged at INFO and not passed on to the
				// caller.
				AbstractApplication.log(Level.INFO, "Error occured while running gather prospects wizard", exception);
			}
		}
	}

}
