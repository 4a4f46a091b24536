/*
 * Swing action that opens the find-link-partners selection dialog for one project. Its name and
 * both descriptions come from the same resource key with "..." appended. Its small and 16x16 icons
 * load from the classpath.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.util.Message;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class FindLinkPartnersSelectionAction extends AbstractAction
{
	private Project mProject;
		
	public FindLinkPartnersSelectionAction(Project project)
	{
		mProject = project;

		putValue(SHORT_DESCRIPTION, Message.Arg(Application.getDataSource(), "update.key.se.title") + "...");
		putValue(LONG_DESCRIPTION, Message.Arg(Application.getDataSource(), "update.key.se.title") + "...");
		putValue(NAME, Message.Arg(Application.getDataSource(), "update.key.se.title") + "...");
		// The icon resources are resolved through the system class loader.
		putValue(AbstractAction.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/gather-prospect-rferrers.png")));            
		putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/gather-prospect-rferrers16x16.png")));
	}

	public void actionPerformed(ActionEvent e)
	{
		// Does nothing while a project update is running; otherwise it constructs the dialog, and
		// construction alone shows it.
		if(Project.isUpdateRunning())
			return;
        
        new FindLinkPartnersSelection(mProject);
	}
}
