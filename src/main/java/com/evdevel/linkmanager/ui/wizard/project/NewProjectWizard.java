/*
 * Supplies a three-page new-project wizard with targets, search engines and preferences pages, in
 * that order, all built without a project. Only on finish does it ask for a project name. It then
 * resets the project's database, reloads the project under that name and hands the project to each
 * page so each can save its input.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.wizard.WizardHandler;
import com.evdevel.util.Message;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NewProjectWizard implements WizardHandler {

	private Project project;
	private TargetsWizard targetsPage;
	private SearchEnginesWizard searchEnginesPage;
	private ProjectPreferencesPage optionsPage;
	

	public NewProjectWizard(Project projectObj) {
	  // Pages start with null arguments and receive the real project only in onFinish, just before
	  // their Finish calls.
	  targetsPage = new TargetsWizard(null,null,null);
	  searchEnginesPage = new SearchEnginesWizard(null,false);
	  optionsPage = new ProjectPreferencesPage(null);
	  project = projectObj;
	}
	
	public void onOpen() {
	}

	public java.util.Vector getPages() {
		java.util.Vector pages = new java.util.Vector();
		pages.addElement(targetsPage);
		pages.addElement(searchEnginesPage);
		pages.addElement(optionsPage);
		return pages;
	}

	public JPanel getHeaderPanel() {
		return null;
	}

	public boolean isValid() {
		return true;
	}

	public String getValidationMessage() {
		return "";
	}

	public void onFinish() {
		String projectName = JOptionPane.showInputDialog(project.getFrame(), Message.Arg(Application.ds(),"new.project.name"),
                Message.Arg(Application.ds(),"new.project"), JOptionPane.INFORMATION_MESSAGE);

    // Cancelling the name dialog returns null and leaves the database untouched; an empty name is
    // not null and goes ahead.
    if (projectName==null)
    	return;
    
    project.getDatabase().reset();
    project.reloadProject(projectName);
    
    targetsPage.setProject(project);
    searchEnginesPage.setProject(project);
    optionsPage.setProject(project);
    
    targetsPage.Finish();
    searchEnginesPage.Finish();
    optionsPage.Finish();
	}

	public boolean handlesFinish() {
		return true;
	}

	public String getHelpId() {
		return "gettingstarted";
	}

}
