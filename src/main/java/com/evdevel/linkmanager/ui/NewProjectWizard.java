/*
 * Runs the new-project wizard from its constructor. It builds three pages (website, search
 * engines, finish) and wraps them in one NewProjectPage adapter, which is the single start page
 * given to StepByStepWizard. The adapter reads the inner pages through the outer fields:
 * validateName asks for a project name that defaults to the website's domain, and finishWizard
 * creates the project from the website, the selected engine ids and the stored name. Pages must be
 * initiated before the wizard exists, and the wizard must exist before pages are bound to it.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ui.wizard.project.SearchEnginesWizard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class NewProjectWizard {

	/**
	 *
	 * Creates the wizard pages and sets the size of the wizard
	 *
	 * @param firstProject
	 *            passed on when the new project is set
	 */
	public NewProjectWizard(boolean firstProject) {
		this.firstProject = firstProject;
		this.websitePage = new WebsiteStep();
		this.searchEnginesPage = new  SearchEnginesWizard(null, true);
		this.fPage = new FinishPage();

		this.pages = new WizardPage2[3];
		this.pages[0] = this.websitePage;
		this.pages[1] = this.searchEnginesPage;
		this.pages[2] = this.fPage;

		this.pageAdapter = new NewProjectPage(this.pages);

		// Each page is initiated before the wizard is built, because WebsiteStep creates its URL
		// field here and later calls use that field.
		for (int i = 0; i < this.pages.length; i++) {
			this.pages[i].Initiate();
		}

		WizardPage[] startPage = new WizardPage[1];
		startPage[0] = this.pageAdapter;

		// Later checks override earlier ones, so Linux wins over Mac, and Mac wins over Java 1.5.
		// For example, Linux with Java 1.5 gets height 495 and width 320, and any other system not
		// on Java 1.5 gets 430 by 313.
		int height = NewProjectWizard.tallHeight;
		if (SystemInfo.isJava15())
			height = NewProjectWizard.tallHeightAlt;
		if (SystemInfo.isMac())
			height = NewProjectWizard.wideWidth;
		if (SystemInfo.isLinux())
			height = NewProjectWizard.wideHeight;

		int width = NewProjectWizard.narrowWidth;
		if (SystemInfo.isJava15())
			width = NewProjectWizard.mediumWidth;

		this.wizard = new StepByStepWizard(startPage, "", height, width, UserInterface.GetFrame(), Message.Arg(Application.ds(), "new.project"), 
				UserInterface.getHelpDialog(), false, true, "ShowNewProjectContextHelp");
		// This has to follow wizard construction, because setWizard reads the wizard's next
		// action.
		this.websitePage.setWizard(this.wizard);
		this.searchEnginesPage.setStepWizard(this.wizard);

		// A failure while showing is logged at INFO level and not rethrown, so the constructor
		// still returns normally.
		try {
			this.wizard.showWizard();
		} catch (Exception e) {
		    Application.a(Level.INFO, "Exception occured while opening new project wizard", e );
		}
	}

	/** -------- INNER CLASSES -------- */
	
	/**
	 *
		 * Page adapter: extends WizardPage to gather information from wizard
	 *
	 */
	class NewProjectPage extends WizardPage {

		@Override
		public String getHelpId() {
			return "gettingstarted";
		}

		private String projectName = null;

		public NewProjectPage(WizardPage2[] name) {
			super(name);
		}

		@Override
	    public boolean validateName() {

			String newName;
			String domainName;

			// Finish derives the domain from the typed URL, and that domain becomes the default
			// text of the name prompt.
			NewProjectWizard.this.websitePage.Finish();
			domainName = NewProjectWizard.this.websitePage.getDomain();
			newName = JOptionPane.showInputDialog(NewProjectWizard.this.wizard.getWindow(), Message.Arg(AbstractApplication.ds(), "project.newname"), domainName);

			newName = UserInterface.ValidateProjectName(newName);
			// A cancelled prompt or a name rejected by ValidateProjectName yields null, and
			// returning false reports that validation failed.
			if (newName == null)
				return false;

			this.projectName = newName;
			return true;
		}

		@Override
		public String getImagePath() {
			return "com/evdevel/ui/images/dialogimg.png";
		}

		@Override
		public boolean finishWizard() {
			
			// The website and engine ids are read before searchEnginesPage.Finish runs, and the
			// final locals let the task use them.
			final String website = NewProjectWizard.this.websitePage.getWebsite();
			final Vector selectedEngineIds = NewProjectWizard.this.searchEnginesPage.getSelectedEngineIds();

			NewProjectWizard.this.searchEnginesPage.Finish();

			BackgroundTask t = new BackgroundTask() {
				@Override
				public void run() {
					Application.SetNewProject(NewProjectPage.this.projectName, website,
							selectedEngineIds, 0, NewProjectWizard.this.firstProject, NewProjectWizard.this.fPage.isCancellable());
				}
			};

			// When the main frame is shown, the project is created on a new thread. Otherwise, for
			// example before the frame appears, it runs on the calling thread and finishes before
			// this returns.
			if (AbstractUserInterface.GetFrame()!=null && AbstractUserInterface.GetFrame().isVisible())
				t.start();
			else t.run();

			return true;
		}

		@Override
		public String getPageKey() {
			return "NewPrj";
		}

		@Override
		public String getDescriptionKey() {
			return "Desc";
		}

		@Override
		public boolean canFinish() {
			return true;
		}

		@Override
		public String getInvalidMessage() {
			return Message.Arg(Application.ds(), "prj.name.invalid");
		}

		@Override
		public String getErrorTitle() {
			return Message.Arg(Application.ds(), "error");
		}

		@Override
		public int getNotReadyType() {
			return 0;
		}

	}


	/** -------- PRIVATE MEMBERS -------- */
	private StepByStepWizard wizard;
	private WebsiteStep websitePage;
	private SearchEnginesWizard searchEnginesPage;
	private FinishPage fPage;
	private WizardPage2[] pages;
	private NewProjectPage pageAdapter;
	private boolean firstProject;

	/** -------- CONSTANT -------- */
	private static int narrowWidth = 313;
	private static int tallHeight = 430;

	private static int mediumWidth = 320;
	private static int tallHeightAlt = 430;

	private static int wideWidth = 480;
	private static int wideHeight = 495;

} // end NewProjectWizard class.
