/*
 * Swing action that opens the extended prospect wizard for one project, using a separate title and
 * icons. After the same license and project-state checks as the basic action, it builds
 * ProspectsWizard and ProspectsGatherWizard with their flag set to true. The gather step gets a
 * reference to the results table, and a links table is added as a fourth step. Both tables are
 * given the StepByStepWizard dialog, and both have their background work stopped when the window
 * closes.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.License;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.wizard.sekeyword.DefineResourcePages;
import com.evdevel.linkmanager.ui.wizard.sekeyword.ProspectsWizard;
import com.evdevel.linkmanager.ui.wizard.sekeyword.ProspectsWizardLinksTable;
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
public class ShowFindLinkPartnersExtended extends AbstractAction{

	/**
	 * Project all wizard steps are built for; it is set once and reused on every invocation.
	 */
	private Project mProject;
	
	public ShowFindLinkPartnersExtended(Project project) {
		mProject = project;
		
		// The localized title, followed by an ellipsis, serves as the name and both descriptions.
		putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.ds(), "update.bl.se.title") + "...");
		putValue(Action.LONG_DESCRIPTION, Message.Arg(Application.ds(), "update.bl.se.title") + "...");
		putValue(Action.NAME, Message.Arg(Application.ds(), "update.bl.se.title") + "...");
		Icon icon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/gather-prospect2-24x24.png"));
		putValue(Action.SMALL_ICON, icon);
		Icon smallIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/gather-prospect2-16x16.png"));
		// The 16x16 icon uses a custom key alongside the standard SMALL_ICON.
		putValue("TINY_ICON", smallIcon);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (!License.isEnterpriseOrHigher()) {
			UserInterface.DisplayFeatureNotAvailableMessage();
			return;
		}
		// Nothing happens unless the project reports no unsaved changes and checkUpdateRunning
		// returns false.
		if (!mProject.hasUnsavedChanges()&& !mProject.checkUpdateRunning()) {
			ProspectsWizard wizard = new ProspectsWizard(mProject, true);
			ProspectsGatherWizard gatherWizard = new ProspectsGatherWizard(wizard, true);
			final ProspectsWizardTable wizardTable = new ProspectsWizardTable(wizard, mProject);
			// The gather step is handed the results table directly, so it can reach that table as
			// well as the shared wizard.
			gatherWizard.setWizardTable(wizardTable);
			
			final ProspectsWizardLinksTable linksTable = new ProspectsWizardLinksTable(wizard, mProject);
			
			// Four steps in display order: gather, resource pages, results table, then links
			// table.
			wizard.setPages(new WizardStep[]{gatherWizard, 
										new DefineResourcePages(mProject, wizard),
											wizardTable,
											linksTable
											});
			
			// The dialog is 800 by 600, or 800 by 540 on Windows.
			int height = 600;
			if (SystemInfo.isWindows()) {
				height = 540;
			}
			
			StepByStepWizard stepByStepWizard = new StepByStepWizard(new WizardPage[]{wizard}, "", 800, height,
					UserInterface.GetFrame(), Message.Arg(Application.ds(), "update.bl.se.title"), UserInterface.getHelpDialog(), 
					true, true, false,"ShowGatherProspectsWizardContextHelp");
			
			// Both tables are wired to the dialog only after it exists, so the frame and wizard
			// they receive are non-null.
			wizardTable.setFrame( stepByStepWizard.getFrame());
			stepByStepWizard.applyFrameIcon();
			wizardTable.setWizard( stepByStepWizard);
			linksTable.setWizard( stepByStepWizard);
			stepByStepWizard.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent e) {
					// Both tables are stopped on close: the results table's worker and the links
					// table.
					wizardTable.stopWorker();
					linksTable.stop();
				}
				
			});
			try {
				stepByStepWizard.showWizard();
			} catch (Exception exception) {
				// Exceptions thrown while the wizard is shown are logged at INFO and not rethrown.
				AbstractApplication.log(Level.INFO, "Error occured while running gather prospects wizard", exception);
			}
		}
	}

}
