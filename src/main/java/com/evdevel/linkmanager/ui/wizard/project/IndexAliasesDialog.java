/*
 * Dialog for editing a project's list of index aliases. The constructor loads the aliases from the
 * project's URLAliasManager into two vectors: a snapshot, and a sorted working copy that the JList
 * displays. The Add and Remove buttons change only the working copy; OK copies it into the
 * snapshot and hides the dialog, while Cancel restores it from the snapshot and hides the dialog.
 * The alias manager is updated only when Finish passes the working vector to setAliases;
 * ShowDialog builds the panel lazily through GetPanel.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class IndexAliasesDialog extends EscapeDialog
{
	private Vector mIndexAliases;
	private Vector mInitialIndexAliases;
	private JPanel mPanel;
	private JList mIndexUIList;
	private JTextField mIndexAliasesText;

	private Project mProject;
	private URLAliasManager mURLAliasManager;


	/***************************************************************************
	 * Constructor
	 **************************************************************************/
	public IndexAliasesDialog( Project inProject )
	{
		// The title uses the "index.aliases" key, the same key used for the tab title and the list
		// border.
		super( inProject.getFrame(), Message.Arg( Application.getMessages(), "index.aliases" ), true ); //$NON-NLS-1$

		this.mProject = inProject;

		// get the current index aliases
		mURLAliasManager = mProject.getAliasManager();
		// The loaded aliases are wrapped in a new Vector; this snapshot is what Cancel restores
		// the working list from.
		mInitialIndexAliases = new Vector( mURLAliasManager.loadAliases() );

		if( mInitialIndexAliases == null )
		{
			mIndexAliases = new Vector();
		}
		else
		{
			// The working list is a separate Vector, so edits leave the snapshot unchanged until
			// OK copies them over.
			mIndexAliases = new Vector( mInitialIndexAliases );
		}

		// sort the list
		Collections.sort( mIndexAliases );

		// The JList reads the working vector; after each edit, setListData is called again to
		// refresh what it shows.
		mIndexUIList = new JList( mIndexAliases );
		mIndexAliasesText = new JTextField();

		return;
	}


	public void ShowDialog()
	{
		// The cast relies on the dialog's default content pane being a JPanel.
		JPanel panel = ( JPanel ) getContentPane();
		panel.setLayout( new BorderLayout() );
		panel.add( GetPanel(), BorderLayout.CENTER );
		// The dialog opens at a fixed 400 by 300 size, centred on the project frame.
		setSize( 400, 300 );
		setLocationRelativeTo( mProject.getFrame() );
		setVisible( true );
	}


	/***************************************************************************
	 * Finish, pass the aliases to the alias manager
	 **************************************************************************/
	public boolean Finish()
	{
		// The working vector itself goes to the manager, so it carries whatever OK or Cancel left
		// it holding.
		mURLAliasManager.setAliases( mIndexAliases );
		return true;
	}


	public JPanel GetPanel()
	{
		// The panel is built once and reused; later calls return the same instance.
		if( mPanel == null )
		{
			mPanel = GetIndexAliasesPanel();
		}
		return mPanel;
	}


	public String GetTabTitle()
	{
		return Message.Arg( Application.getMessages(), "index.aliases" ); //$NON-NLS-1$
	}


	@SuppressWarnings("unchecked")
	private JPanel GetIndexAliasesPanel()
	{
		JPanel aliasesPanel = new JPanel( new BorderLayout( 5, 0 ) );

		if( mIndexAliases == null )
		{
			mIndexAliases = new Vector();
		}
		// A new list and text field are created here, replacing those made in the constructor, and
		// the listeners below are bound to these new instances.
		mIndexUIList = new JList( mIndexAliases );
		mIndexAliasesText = new JTextField();

		aliasesPanel.setBorder( BorderFactory.createTitledBorder( Message.Arg( Application.getMessages(), "index.aliases" ) ) );

		JButton addButton = new JButton( Message.Arg( Application.getMessages(), "button.add" ) );
		JButton removeButton = new JButton( Message.Arg( Application.getMessages(), "button.remove" ) );

		ActionListener addListener = new ActionListener()
		{
			public void actionPerformed( ActionEvent event )
			{
				// Input is trimmed first; blank or whitespace-only text is ignored, and the field
				// is left as it is.
				String alias = mIndexAliasesText.getText().trim();
				if( alias.length() == 0 )
				{
					return;
				}

				// The field is cleared before the duplicate check, so typing an alias that already
				// exists empties the field and leaves the list unchanged.
				mIndexAliasesText.setText( "" ); //$NON-NLS-1$

				if( mIndexAliases.contains( alias ) )
				{
					return;
				}

				// New aliases are appended at the end without re-sorting, so they appear after the
				// sorted entries loaded at start.
				mIndexAliases.add( alias );
				mIndexUIList.setListData( mIndexAliases );
			}
		};

		addButton.addActionListener( addListener );
		// The same listener is also registered on the text field, so pressing Enter there adds the
		// alias just as the button does.
		mIndexAliasesText.addActionListener( addListener );

		removeButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent event )
			{
				// The cast to String holds because every alias added here is a trimmed String.
				String selected = ( String ) mIndexUIList.getSelectedValue();
				if( selected == null )
				{
					return;
				}

				// Only the first element equal to the selection is removed; duplicates cannot
				// arise, because additions skip existing aliases.
				mIndexAliases.remove( selected );
				mIndexUIList.setListData( mIndexAliases );
			}
		} );

		// build the Add/remove button panel
		JPanel buttonPanel = new JPanel( new GridLayout( 2, 1, 3, 3 ) );
		buttonPanel.add( addButton );
		buttonPanel.add( removeButton );

		JPanel property = new JPanel( new BorderLayout() );
		property.add( buttonPanel, BorderLayout.NORTH );

		JPanel values = new JPanel( new BorderLayout( 0, 3 ) );
		values.add( mIndexAliasesText, BorderLayout.NORTH );
		// The list sits in a scroll pane in the centre of the panel, so long alias lists can be
		// scrolled.
		JScrollPane _pane = new CustomScrollPane( mIndexUIList );
		values.add( _pane, BorderLayout.CENTER );

		// add the buttons and the alias list
		aliasesPanel.add( property, BorderLayout.EAST );
		aliasesPanel.add( values, BorderLayout.CENTER );

		JButton ok = new JButton( new OkAction() );
		JButton cancel = new JButton( new CancelAction() );

		JPanel commandButtonsPanel = new JPanel( new FlowLayout() );

		// add the buttns to the command panel
		commandButtonsPanel.add( ok );
		commandButtonsPanel.add( cancel );

		JPanel fullPanel = new JPanel( new BorderLayout() );
		fullPanel.add( aliasesPanel, BorderLayout.CENTER );
		fullPanel.add( commandButtonsPanel, BorderLayout.SOUTH );

		return fullPanel;
	}


	public Vector GetIndexAliases()
	{
		return mIndexAliases;
	}

	class OkAction extends AbstractAction
	{
		public OkAction()
		{
			putValue( AbstractAction.NAME, Message.Arg( Application.getMessages(), "button.ok" ) ); //$NON-NLS-1$
		}


		public void actionPerformed( ActionEvent event )
		{
			// The snapshot is updated in place, so a later Cancel rolls back only to the last
			// accepted state.
			mInitialIndexAliases.removeAllElements();
			mInitialIndexAliases.addAll( mIndexAliases );

			setVisible( false );
		}
	}

	class CancelAction extends AbstractAction
	{
		public CancelAction()
		{
			putValue( AbstractAction.NAME, Message.Arg( Application.getMessages(), "button.cancel" ) ); //$NON-NLS-1$
		}


		public void actionPerformed( ActionEvent event )
		{
			// Discards every edit made since the dialog opened or since the last OK, restoring the
			// working list and refreshing the display before hiding.
			mIndexAliases.removeAllElements();
			mIndexAliases.addAll( mInitialIndexAliases );
			mIndexUIList.setListData( mIndexAliases );

			setVisible( false );
		}


	}

}
