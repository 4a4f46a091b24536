package com.evdevel.linkmanager.ui.actions;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TriggerTemplateResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lets you manage the trigger action templates 
 *
 */
public class TriggerActionManager extends EscapeDialog
{
	/** list of actions */
	private JList mList;
	
	/** button to create a new action */
	private JButton mNew;
	
	/** button to edit a specific action */
	private JButton mEdit;
	
	/** button to delete an action */
	private JButton mDelete;
	
	/** button to rename an action */
	private JButton mRename;
	
	/** button to close the dialog */
	private JButton mClose;
	
	/** project object */
	private Project mProject;
	
	/** resultSet that contains all the actions  */
	private TriggerTemplateResultSet mResultSet;
	
	/**
	 * Creates a new instance of this dialog
	 * @param project the project object
	 * @param resultSet the actions to show
	 */
	public TriggerActionManager(Project project, TriggerTemplateResultSet resultSet)
	{
		// The dialog is modal, and its owner is the main frame.
		super(UserInterface.GetFrame(), UserInterface.getMessage("trigger.template.title"), true);
		mProject = project;
		mResultSet = resultSet;
		BuildPanel();
	}
		
	/**
	 * Called when an action is selected, to enable buttons accordingly
	 */
	private void EnableButtons()
	{
		// Edit and rename act on a single template, so they need exactly one selected item. Delete
		// accepts one or more. DoEdit and DoRename rely on this rule when they call
		// getSelectedValue.
		int[] indices = mList.getSelectedIndices();
		mEdit.setEnabled(indices.length == 1);
		mDelete.setEnabled(indices.length > 0);
		mRename.setEnabled(indices.length == 1);
	}
	
	
	/**
	 * Constructs the panel
	 */
	private void BuildPanel()
	{
		mList = new JList();
		mList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				EnableButtons(); 				
			}
		});
	
		mClose = new JButton(UserInterface.getMessage("button.close"));
		mClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false); 
			}
		});
		
		mDelete = new JButton(UserInterface.getMessage("manager.button.delete")); 
		mRename = new JButton(UserInterface.getMessage("button.rename"));
		mNew = new JButton(UserInterface.getMessage("manager.button.new"));
		mEdit = new JButton(UserInterface.getMessage("button.edit"));
		
		mNew.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DoNew();
			}
		});
		mEdit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DoEdit();				
			}
		});
		
		mDelete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DoDelete();
			}
		});
		
		mRename.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DoRename();
			}
		});
		
		JPanel panel = (JPanel)getContentPane();
		panel.setLayout(new BorderLayout(5,5));
		panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		panel.add(new JScrollPane(mList));
		
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER, 0,0));
		bottom.add(mClose);
		
		panel.add(bottom, BorderLayout.SOUTH);
		// The empty label fills the third grid cell as a spacer between Edit and Rename.
		JPanel right = new JPanel(new GridLayout(5,1,0,3));
		
		right.add(mNew);
		right.add(mEdit);
		right.add(new JLabel());
		right.add(mRename);
		right.add(mDelete);

		// Placing the grid at NORTH keeps the buttons at their natural height instead of
		// stretching them down the whole dialog.
		JPanel desperate = new JPanel(new BorderLayout());
		desperate.add(right,BorderLayout.NORTH);
		panel.add(desperate, BorderLayout.EAST);
		ReloadList();
		// This runs after ReloadList, so the buttons start with no selection, where only New is
		// enabled.
		EnableButtons();
		setSize(450, 350);
		setLocationRelativeTo(UserInterface.GetFrame());
	}
	
	/**
	 * Shows the TriggerActionWizard when you want to create a new template
	 */
	private void DoNew()
	{
		// A null template makes the wizard create a new one.
		final TriggerActionWizard wizard = new TriggerActionWizard(mProject, null);
		final StepByStepWizard myWizard = new StepByStepWizard(
			new WizardPage[] { wizard }, "", 500, 450, UserInterface.GetFrame(), 
			UserInterface.getMessage("trigger.template") +  " - " + UserInterface.getMessage("manager.new.title"),
			UserInterface.getHelpDialog(), false, true, false, "TriggerActionWizard.ShowContextHelp");
		try
		{
			myWizard.showWizard();
			
			// Finish saves the template on a background task while its wait dialog, owned by the
			// wizard window, shows. The list is reloaded once finished; a close that never finishes
			// (Escape) leaves no wait dialog, so the wait ends without a reload.
			new BackgroundTask()
			{
				public void run()
				{
					while (!wizard.isFinished() && IsAnyShowing(myWizard.getWindow().getOwnedWindows()))
					{
						try { Thread.sleep(200); } catch (InterruptedException e) {}
					}
					if (wizard.isFinished())
					{
						SwingUtilities.invokeLater(new Runnable() { public void run() { ReloadList(); } });
					}
				}
			}.start();
		
		}
		catch (Exception e)
		{
			Application.log(Level.INFO,
					"Error while displaying the TriggerActionWizard",
					e);

		}
				
	}
	
	private static boolean IsAnyShowing(Window[] windows)
	{
		for (int i = 0; i < windows.length; i++)
		{
			if (windows[i].isVisible())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 *  Reloads the list from the result set, sorted by name 
	 */
	private void ReloadList()
	{
		// The list is rebuilt from every value in the result set on each call. Replacing the list
		// data clears the selection.
		Vector data = new Vector();
		Iterator iter = mResultSet.GetKeys().iterator();
		while (iter.hasNext())
		{
			data.add(mResultSet.GetValue(iter.next()));
		}
		Collections.sort(data, new TemplateNameComparator());
		mList.setListData(data);
		mList.revalidate();
	}
	
	private void DoEdit()
	{
		ActionTemplate template = (ActionTemplate)mList.getSelectedValue();
		TriggerActionWizard wizard = new TriggerActionWizard(mProject, template);
		StepByStepWizard myWizard = new StepByStepWizard(
			new WizardPage[] { wizard }, "", 500, 450, UserInterface.GetFrame(), 
			UserInterface.getMessage("trigger.template") +  " - " + template.getName(),
			UserInterface.getHelpDialog(), false, true, false, "TriggerActionWizard.ShowContextHelp");
		try
		{
			myWizard.showWizard();
		}
		catch (Exception e)
		{
			Application.log(Level.INFO,
					"Error while displaying the TriggerActionWizard edit",
					e);

		}
	}
	
	/**
	 * Confirms & delete each selected actions 
	 */
	private void DoDelete()
	{
		Object values[] = mList.getSelectedValues();
		// A single confirmation covers every selected template, and null entries are skipped.
		if (values == null || values.length == 0)
		{
			return;
		}
		int res = JOptionPane.showConfirmDialog(UserInterface.GetFrame(), 
			Message.Arg(Application.getResourceBundle(), "manager.delete.confirm"), 
			Message.Arg(AbstractApplication.getResourceBundle(), "warning"), 
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (res != JOptionPane.YES_OPTION)
		{
			return;
		}
		
		for (Object value : values)
		{
			if (value == null)
			{
				continue;
			}
			mProject.getStorage().removeActionTemplate((ActionTemplate)value);
		}
		ReloadList();
	}
	
	/**
	 * Renames the selected action
	 */
	private void DoRename()
	{
		ActionTemplate template = (ActionTemplate)mList.getSelectedValue();
		// The template is renamed in place. It is saved only when a valid name was entered.
		if (GetValidName(template))
		{
			mProject.getStorage().saveActionTemplate(template);
			ReloadList();
		}
	}
	
	
	/**
	 * Queries the user for a valid name for this template
	 * @param template the template whose name is queried for
	 */
	public boolean GetValidName(ActionTemplate template)
	{
		// Cancelling returns false and leaves the name unchanged. The input is trimmed, and an
		// empty or already existing name shows a warning and asks again. This repeats until the
		// user cancels or gives a usable name.
		String input = JOptionPane.showInputDialog(UserInterface.GetFrame(), UserInterface.getMessage("new.linkpage"));
		if (input == null)
		{
			return false;
		}
		else
		{
			input = input.trim();
			if (input.length() == 0)
			{
				JOptionPane.showMessageDialog(UserInterface.GetFrame(), 
					Message.Arg(Application.getResourceBundle(), "name.not.empty"), Message.Arg(Application.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
				return GetValidName(template);
			}
			else
			{
				if (mProject.nameExists(input))
				{
					JOptionPane.showMessageDialog(UserInterface.GetFrame(), UserInterface.getMessage("template.already.exists"), 
					UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
					return GetValidName(template);
				}
				else
				{
					template.setName(input);
					return true;
				}
			}
		}
	}
	
	/**
	 * Compares the action names based on string comparison
	 *
	 */
	class TemplateNameComparator implements Comparator
	{

		/**
		 * Compares the name of the a1 to that of a2, ignoring case
		 */
		public int compare(Object o1, Object o2)
		{
			ActionTemplate a1 = (ActionTemplate)o1;
			ActionTemplate a2 = (ActionTemplate)o2;
			// Names that differ only in case compare equal, so Collections.sort keeps their
			// original key order.
			return a1.getName().compareToIgnoreCase(a2.getName());
		}
		
	}
}
