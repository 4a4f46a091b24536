/*
 * Shows a dialog that offers four ways to gather link partners for a project, one radio button per
 * way, each with a clickable description underneath. The arrays mActions, mResStrings, mOptions
 * and mLabels run in parallel by index. BuildPanel creates one button and label per action from
 * the matching resource key. When OK is pressed, DoOk hides the dialog and runs the action whose
 * button is selected. Creating the object builds the dialog and shows it at once. The manual-add
 * path first runs a database reader for link categories and then opens its own dialog with the
 * result.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.ConfigurationException;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class FindLinkPartnersSelection extends EscapeDialog
{
	/**
	 * Callback that DoOk runs for the chosen option; mActions holds one per option.
	 */
	public interface SelectionAction 
	{
		void run();
	}

	/**
	 * Reader task that loads the project's link categories; ManuallyAdd executes it through the
	 * project and then takes the result from getCategories.
	 */
	class LinkCategoryReader extends ProjectDbReaderTask
	{
		/**
		 * Stays null until runQuery has run.
		 */
		private LinkCategoryResultSet categories;

		@Override
		public String getReaderName() 
		{
			return "ReadLinkCategories";
		}

		@Override
		public void runQuery() throws SQLite.Exception, ConfigurationException 
		{
			categories = mProject.getDatabase().refreshLinkCategories(true, this);
		}
		
		public LinkCategoryResultSet getCategories()
		{
			return categories;
		}
	}

	private JRadioButton[] mOptions;
	private JLabel[] mLabels;	
	
	/**
	 * Order matters: entry i is paired with mResStrings[i] for its texts and with mOptions[i] for
	 * selection. An added action needs a matching resource key, or BuildPanel indexes past the end
	 * of mResStrings.
	 */
	private SelectionAction[] mActions = new SelectionAction[]
		{
            new SelectionAction() 
			{
            	public void run()
            	{
                    FindLinkPartners();
            	};
            },  
			new SelectionAction()
			{
				public void run()
				{
					FindLinkPartnersByBacklinks();
				};
			},
            new SelectionAction() 
			{
				public void run()
				{
					ImportFromSEs();
				};
			},
            new SelectionAction() 
			{
				public void run()
				{
					ManuallyAdd();
				};
			}
        };
	
	/**
	 * Each key gives the description label; the key plus ".t" gives the radio button text, e.g.
	 * "find.link.part1.t".
	 */
	private String[] mResStrings = new String[]
	    {
	        "find.link.part1",
	        "find.link.part2",
	        "find.link.part3",
	        "find.link.part4"
	    };
	
	private Project mProject;	
		
	private JButton mOk;
	private JButton mCancel;

	public FindLinkPartnersSelection(Project project)
	{
		super(UserInterface.GetFrame(), Message.Arg(Application.getDataSource(), "update.key.se.title") );
					
		mProject = project;

		BuildPanel();

		// setSize replaces the packed size with a fixed 800x500. The dialog is shown from the
		// constructor, so callers only need to construct it.
		pack();
		setSize(800, 500);
		setLocationRelativeTo(UserInterface.GetFrame());
		setVisible(true);
	}

	private void BuildPanel()
	{
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;

		ButtonGroup group = new ButtonGroup();
		// Both component arrays take their size from mActions, not from mResStrings.
		mOptions = new JRadioButton[mActions.length];
		mLabels = new JLabel[mActions.length];
		for(int i=0;i<mOptions.length;i++)
		{
			final int optionIndex=i;
			mOptions[i] = new JRadioButton(Message.Arg(Application.getDataSource(), mResStrings[i] +".t"));
			mLabels[i] = new JLabel(Message.Arg(Application.getDataSource(), mResStrings[i]));
            
			group.add(mOptions[i]);
			// Each option fills two grid rows: its radio button at row 2i and its label at row
			// 2i+1. For example, option 2 uses rows 4 and 5.
			gc.insets = new Insets(5, 5, 3, 5);
			mainPanel.add(mOptions[i], gc);
			
			gc.gridy++;
			// The label's left inset indents it under the button text, and the indent is wider on
			// Mac.
			if(!SystemInfo.isMac())
				gc.insets = new Insets(0, 26, 10, 5);
			else
				gc.insets = new Insets(0, 34, 10, 5);
			mainPanel.add(mLabels[i], gc);
			// Clicking a description selects its radio button. optionIndex is a final copy of i
			// because the listener cannot capture the changing loop variable.
			mLabels[i].addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent e)
					{
						mOptions[optionIndex].setSelected(true);
						mOptions[optionIndex].requestFocus();
					}
				});
			gc.gridy++;
		}
		// With the first option preselected and all buttons in one ButtonGroup, exactly one option
		// is selected when OK is pressed.
		mOptions[0].setSelected(true);
        
		JPanel pane = (JPanel)getContentPane();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		pane.setLayout(new BorderLayout());
		pane.add(mainPanel, BorderLayout.CENTER);
		pane.add(GetButtons(), BorderLayout.SOUTH);
		pane.add(GetNorth(), BorderLayout.NORTH);
	}

	private JPanel GetButtons()
	{
		mOk = new JButton(UserInterface.OK_TEXT);
		mCancel = new JButton(UserInterface.CANCEL_TEXT);
	
		mOk.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					DoOk();
				}
			});
    
		mCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					DoCancel();
				}
			});

		JPanel buttonPane = new JPanel(new FlowLayout());
		buttonPane.add(mOk);
		buttonPane.add(mCancel);
    
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(buttonPane, BorderLayout.CENTER);
		southPanel.add(new SunkenSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
		return southPanel;
	}
	
	/**
	 * Build the north portion of the dialog. 
	 *
	 * @return  The panel which forms the north portion of the dialog.
	 */
	private JPanel GetNorth() 
	{		
		JPanel northPanel = new JPanel(new BorderLayout());
				
		JPanel upperPanel = new JPanel(new BorderLayout());
		upperPanel.setBackground(Color.white);
		upperPanel.setOpaque(true);
		JLabel icon = new JLabel(UserInterface.loadIcon("com/evdevel/ui/images/update.png"));
		JLabel title = new JLabel(Message.Arg(Application.getDataSource(), "find.link.title"));
		upperPanel.add(icon, BorderLayout.EAST);
		upperPanel.add(title, BorderLayout.CENTER);
		upperPanel.add(Box.createHorizontalStrut(20), BorderLayout.WEST);		
	
		northPanel.add(upperPanel, BorderLayout.CENTER);
		northPanel.add(new SunkenSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
		
		return northPanel;
	}

	private void DoOk()
	{
		// The dialog is hidden before the action runs, and the action may open a window of its
		// own.
		setVisible(false);
		for(int i=0;i<mOptions.length;i++)
        {
            if(mOptions[i].isSelected())
            {
                mActions[i].run();
            }
        }
	}

	private void DoCancel()
	{
		setVisible(false);
	}
	
	private void FindLinkPartners()
	{
        // The action is invoked directly with a null event rather than through a button.
        new ShowFindLinkPartners(mProject).actionPerformed(null);
	}
	
	private void FindLinkPartnersByBacklinks()
    {
        new ShowFindLinkPartnersExtended(mProject).actionPerformed(null);
    }
	
	private void ImportFromSEs()
	{
		ImportTargetsFromSearchEngines.ShowImportFromSearchEngines(mProject, UserInterface.GetFrame(), false);
	}
	
	private void ManuallyAdd()
	{
		// Returns without showing anything while the project has unsaved changes or is still
		// opening.
		if(mProject.hasUnsavedChanges() || mProject.isOpening())
			return;

		LinkCategoryReader reader = new LinkCategoryReader();
		mProject.executeReader(reader);

		// The categories are read right after executeReader returns; if the query has not run,
		// getCategories yields null.
		ManuallyAddReferrers add = new ManuallyAddReferrers(mProject,
				mProject.getDatabase().getReferrerCategories(),
				reader.getCategories());
		
		add.ShowDialog();
	}
}
