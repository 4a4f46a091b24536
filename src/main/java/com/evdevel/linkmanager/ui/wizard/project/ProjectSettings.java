/*
 * Swing action that opens the project settings wizard. actionPerformed checks right 5, creates the
 * TargetReader once and then reuses it, and runs DisplayProjectSettings on a BackgroundTask. That
 * method reads the project databases through the reader and builds the nine pages. It then opens a
 * WizardDialog on the event thread at tab mSelectedTab.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.TargetReader;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.wizard.WizardDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.Message;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ProjectSettings extends AbstractAction
{
	/**
	 * These indexes match the order in which DisplayProjectSettings adds the pages; reordering
	 * either one requires reordering the other.
	 */
	public static final int kDomainsTabIdx = 0;
	public static final int kSearchEnginesTabIdx = 1;
	public static final int kKeywordsTabIdx = 2;
	public static final int kPreferencesTabIdx = 3;
	public static final int kProxySettingsTabIdx = 4;
	public static final int kProjectEmailsTabIdx = 5;
	public static final int kClientEmailsTabIdx = 6;
	public static final int kClientFTPsTabIdx = 7;
	public static final int kContactDetailsTabIdx = 8;

	protected Project mProject = null;
	/**
	 * Tab the wizard opens on. It defaults to the domains tab and can be changed with
	 * SetSelectedTab before the action runs.
	 */
	protected int mSelectedTab;
	protected TargetReader mTargetReader = null;

	public ProjectSettings(Project project)
	{
		mProject = project;

		putValue(Action.NAME, Message.Arg(Application.getResources(), "prj.settings") + "...");
		putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.getResources(), "prj.settings") + "...");
		// Icons are loaded from the classpath through the system class loader.
		putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/prjset.png")));
		putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png")));
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));

		mSelectedTab = kDomainsTabIdx;
	}

	public void SetSelectedTab(int tab)
	{
		mSelectedTab =  tab;
	}
	
	protected void DisplayProjectSettings()
	{
		// Runs before the targets page is built, so the reader's domains and paths are taken after
		// the databases have been read.
		mProject.readDatabasesRetry(mTargetReader);

		final Vector wizPages = new Vector();
		wizPages.add(new TargetsWizard(mProject, mTargetReader.getDomains(), mTargetReader.getPathsByDomain()));

		wizPages.add(new SearchEnginesTab(mProject));

		wizPages.add(new ProjectKeywords(mProject));
		wizPages.add(new ProjectPreferencesPage(mProject));
		wizPages.add(new ProxySettingsPage(mProject));
		wizPages.add(new ProjectEmails(mProject));
		wizPages.add(new ClientEmails(mProject, null));
		wizPages.add(new ClientFTPs(mProject, null));
		wizPages.add(new ProjectContactDetailsPage(mProject));

		// The dialog work moves to the Swing event thread because this method runs on a background
		// task.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// When the project cannot be edited, a warning comes first and the wizard still
				// opens; canEdit is also passed to the wizard.
				if (!mProject.canEdit())
				{
					JOptionPane.showMessageDialog(
						UserInterface.GetFrame(),
						Message.Arg(AbstractApplication.getResources(),"update.is.running.this.warning"),
						Message.Arg(AbstractApplication.getResources(),"warning"),
						JOptionPane.WARNING_MESSAGE);
				}

				new WizardDialog(
					null,
					true,
					wizPages,
					Message.Arg(Application.getResources(), "prj.settings"),
					false,
					800,
					650,
					mSelectedTab,
					mProject.getHelpDialog(),
					mProject.canEdit(),
					"ShowProjectSettingsContextHelp");
			}
		});
	}

	public void actionPerformed(ActionEvent e)
	{
		// Users without right 5 get a warning and nothing opens.
		if (!AbstractApplication.HasRight(5))
		{
			AbstractUserInterface.showNoRightsWarning();
			return;
		}
			
		// Created on first use and kept for later openings.
		if (mTargetReader == null)
			mTargetReader = new TargetReader(mProject, "TargetsWizard");

		new BackgroundTask()
		{
			public void run()
			{
				DisplayProjectSettings();
			}
		}.start();
	}

	/**
	 * Search engines page with its own context help topic.
	 */
	public class SearchEnginesTab extends SearchEnginesWizard
	{
		private ContextHelpSet contextHelp2 = null;


		public SearchEnginesTab(Project prj)
		{
			super(prj, false);
		}

		public ContextHelpSet GetContextHelp()
		{
			// The help set is built on the first request and cached.
			if (contextHelp2 == null)
			{
				contextHelp2 = new ContextHelpSet();
				contextHelp2.add(ContextHelpFactory.create("project-settings-search-engines", null));
			}


			return this.contextHelp2;
		}
	}

}
