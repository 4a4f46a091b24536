/*
 * Builds a modal dialog of update-option checkboxes, seeded from a ViewFlags and returning the
 * chosen flags. showDialog calls getPanel, which calls initComponents to create the boxes and wire
 * their listeners, then buildForm to lay them out in three numbered groups with GridBagLayout.
 * Item listeners keep the dependent boxes enabled only while their controlling boxes allow it. OK
 * stores a new ViewFlags only when at least one of four main boxes is selected, and Cancel leaves
 * the original options in place.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SelectUpdateOptions
{
	/**
	 * Replaced in initComponents and again in getPanel; showDialog adds whichever panel getPanel
	 * assigned last.
	 */
	private JPanel mainPanel;
	private JCheckBox checkLinks;
	private JCheckBox updateFromSes;
	private JCheckBox updateReciprocal;
	private ResourceBundle bundle= AbstractApplication.ds();
	private JLabel iconLabel1;
	private JLabel iconLabel2;
	private JLabel iconLabel3;

	/**
	 * Holds the caller's flags, is replaced by a new ViewFlags on a valid OK, and is returned by
	 * showDialog.
	 */
	private ViewFlags options;
	private JFrame frame;
	private JCheckBox firstUpdateCheck;
	private JCheckBox indexedPages;
	private JCheckBox secondUpdateCheck;
	
	
	public SelectUpdateOptions(ViewFlags options, JFrame frame)
	{
		super();

		this.options= options;
		this.frame= frame;
	}


	/**
	 * Each call builds all the components anew, so the checkbox fields always refer to the boxes
	 * created by the most recent call.
	 */
	public JPanel getPanel()
	{
		initComponents();

		JLabel headerLabel= new JLabel();
		headerLabel.setHorizontalAlignment( SwingConstants.LEFT );

		headerLabel.setVerticalAlignment( SwingConstants.CENTER );

		headerLabel.setBackground( Color.WHITE );
		headerLabel.setOpaque( true );
		headerLabel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

		JLabel innerIcon= new JLabel( new ImageIcon(
				ClassLoader.getSystemResource( "com/evdevel/ui/images/update.png" ) ) );
		innerIcon.setBackground( Color.WHITE );
		innerIcon.setOpaque( true );

		// add the main panel with the actual settings
		JPanel innerPanel= buildForm();
		// The form sits at NORTH, so it keeps its preferred height at the top of the panel.
		mainPanel= new JPanel( new BorderLayout() );
		mainPanel.add( innerPanel, BorderLayout.NORTH );
		return mainPanel;
	}


	/**
	 * This relies on initComponents having run first, because every checkbox and icon label used
	 * here is created there.
	 */
	private JPanel buildForm()
	{
		JPanel mainPanel= new JPanel( new GridBagLayout() );
		GridBagConstraints bag= new GridBagConstraints();
		
		// The default weightx and insets are kept so they can be restored after the temporary
		// changes below.
		double weightX= bag.weightx;
		
		Insets normalInsets= bag.insets;
		bag.anchor= GridBagConstraints.WEST;
		bag.fill= GridBagConstraints.HORIZONTAL;
		bag.gridx= 0;
		bag.gridy= 0;
		// The icon spans two rows, the checkbox row and the first row of its description.
		bag.gridheight=2;
		
		mainPanel.add( iconLabel1, bag );
		iconLabel1.setBorder( BorderFactory.createEmptyBorder(0,6,0,6));
		
		bag.gridheight= 1;
		bag.gridx++;
		
		mainPanel.add( updateFromSes, bag );
		bag.anchor= GridBagConstraints.WEST;
		bag.gridx= 1;
		bag.gridy++;
		JLabel indientLabel= new JLabel(
				AbstractUserInterface
						.wrapHtmlParagraph( Message.Arg( AbstractApplication.ds(), "gather.from.ses" ), false ) );
		// New Insets objects are assigned instead of changing normalInsets, because normalInsets
		// is the constraint's own default object and must stay intact for later resets.
		bag.insets= new Insets( normalInsets.top, 21, normalInsets.bottom, normalInsets.right );
		bag.weightx=1.0d;
		bag.gridheight=2;
		mainPanel.add( indientLabel , bag );
		
		bag.weightx=weightX;
		bag.gridheight=1;
		
		// The description uses two rows, so the row index moves by two. Group one ends with the
		// icon at (0,0), updateFromSes at (1,0), the text at (1,1), firstUpdateCheck at (1,3) and
		// indexedPages at (1,4).
		bag.gridy++;
		bag.gridy++;
		bag.insets= new Insets( normalInsets.top, 16, normalInsets.bottom, normalInsets.right );
		mainPanel.add( firstUpdateCheck, bag );
		bag.gridy++;
		bag.insets= new Insets( normalInsets.top, 16, normalInsets.bottom, normalInsets.right );
		mainPanel.add( indexedPages, bag );
		bag.insets=normalInsets;
		
		// no empty line, just spacing
		bag.anchor= GridBagConstraints.WEST;
		bag.weightx= weightX;
		bag.gridheight= 1;
		bag.gridy++;
		bag.insets= normalInsets;
		// The spacer spans all three columns at row 6, after gridy has been raised twice from 4.
		bag.gridwidth= 3;
		bag.gridx=0;
		
		bag.gridy++;
		bag.fill= GridBagConstraints.HORIZONTAL;
		bag.insets= new Insets( 5, 0, 6, 0 );
		bag.weightx= 1.0;
				
		mainPanel.add( Box.createVerticalStrut( 5 ), bag );
		
		
		bag.insets= normalInsets;
		bag.weightx= weightX;
		bag.gridwidth= 1;
		bag.gridheight= 2;
		// Group two starts at row 7: the icon at (0,7), checkLinks at (1,7), its text at (1,8) and
		// secondUpdateCheck at (1,10).
		bag.gridy++;

		iconLabel2.setBorder( BorderFactory.createEmptyBorder(0,6,0,6) );
		mainPanel.add( iconLabel2, bag );
		
		bag.gridheight= 1;
		bag.gridx++;
		mainPanel.add( checkLinks, bag );
		bag.gridy++;
		bag.insets= new Insets( normalInsets.top, 21, normalInsets.bottom, normalInsets.right );
		JLabel checkLinksLabel= new JLabel( AbstractUserInterface.wrapHtmlParagraph( Message
				.Arg( AbstractApplication.ds(), "start.step2" ), false ) );
		
		bag.weightx=1.0d;
		bag.gridheight=2;
		mainPanel.add( checkLinksLabel , bag );
		
		
		bag.weightx=weightX;
		bag.gridheight=1;
		
		bag.gridy++;
		bag.gridy++;
		// This is a copy of the default insets, so secondUpdateCheck is not indented like the
		// sub-options of group one.
		bag.insets= new Insets( normalInsets.top, normalInsets.left, normalInsets.bottom, normalInsets.right );
		mainPanel.add( secondUpdateCheck, bag );
		
		// no empty line, just spacing
		bag.insets=normalInsets;
		bag.anchor= GridBagConstraints.WEST;
		bag.weightx= weightX;
		bag.gridheight= 1;
		bag.gridy++;
		bag.insets= normalInsets;
		bag.gridwidth= 3;
		bag.gridx= 0;
		bag.gridy++;
		bag.fill= GridBagConstraints.HORIZONTAL;
		bag.insets= new Insets( 5, 0, 6, 0 );
		bag.weightx= 1.0;
		mainPanel.add( Box.createVerticalStrut( 5 ), bag );
		bag.insets= normalInsets;
		bag.weightx= weightX;
		bag.gridwidth= 1;
		bag.gridheight= 2;
		// Group three starts at row 13, with its icon at (0,13), updateReciprocal at (1,13) and
		// its text at (1,14).
		bag.gridy++;
		bag.gridx= 0;
		iconLabel3.setBorder( BorderFactory.createEmptyBorder(0,6,0,6) );
		mainPanel.add( iconLabel3, bag );
		
		bag.gridheight= 1;
		bag.gridx++;
		mainPanel.add( updateReciprocal, bag );
		bag.insets= new Insets( normalInsets.top, 21, normalInsets.bottom, normalInsets.right );
		bag.gridy++;
		JLabel reciLabel= new JLabel( UserInterface.wrapHtmlParagraph( Message.Arg(
				Application.ds(), "start.step3" ), false ) );
		
		bag.weightx=1.0d;
		mainPanel.add( reciLabel , bag );
		

		mainPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

		return mainPanel;
	}


	/**
	 * Flag numbers map to boxes as follows: One to updateFromSes, Two to checkLinks, Three to
	 * firstUpdateCheck, Four to secondUpdateCheck, Five to updateReciprocal and Six to
	 * indexedPages.
	 */
	private void initComponents()
	{

		iconLabel1= new JLabel( new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/no1.png" ) ) );
		iconLabel2= new JLabel( new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/no2.png" ) ) );
		iconLabel3= new JLabel( new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/no3.png" ) ) );
		updateFromSes= new JCheckBox( Message.Arg( bundle, "update.from.ses" ) );
		updateFromSes.setFocusable( false );
		
		
		firstUpdateCheck= new JCheckBox( Message.Arg( bundle, "first.update.secount" ) );
		firstUpdateCheck.setFocusable( false );
		
		indexedPages= new JCheckBox( Message.Arg( bundle, "gather.indexed.pages" ) );
		indexedPages.setFocusable( false );

		secondUpdateCheck= new JCheckBox( Message.Arg( bundle, "second.update.pr" ) );
		secondUpdateCheck.setFocusable( false );
		
		// No button is passed, so this listener only enables or disables firstUpdateCheck.
		updateFromSes.addItemListener( new EnableListener( null, firstUpdateCheck ) );
		updateFromSes.addItemListener( new ItemListener()
		{

			public void itemStateChanged( ItemEvent event )
			{
				// For example, indexedPages is enabled when updateFromSes is on and
				// firstUpdateCheck is off, and disabled when both are on.
				indexedPages.setEnabled( updateFromSes.isSelected() && !firstUpdateCheck.isSelected() );
			}

		} );

		checkLinks= new JCheckBox( Message.Arg( bundle, "update.check.links" ) );
		checkLinks.setFocusable( false );

		updateFromSes.setSelected( options.getFlagOne() );
		// setSelected fires no ItemEvent when the state does not change, so the initial enabled
		// states are set here explicitly.
		firstUpdateCheck.setEnabled( updateFromSes.isSelected() );
		firstUpdateCheck.setSelected( options.getFlagThree() );
		// firstUpdateCheck's listener is added after its state is seeded, so this line sets
		// indexedPages' starting state.
		indexedPages.setEnabled( updateFromSes.isSelected() && !firstUpdateCheck.isSelected() );
		firstUpdateCheck.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent arg0 )
			{
				indexedPages.setEnabled( updateFromSes.isSelected() && !firstUpdateCheck.isSelected() );
			}
		} );
		secondUpdateCheck.setSelected( options.getFlagFour() );
		checkLinks.setSelected( options.getFlagTwo() );
		indexedPages.setSelected( options.getFlagSix() );

		updateReciprocal= new JCheckBox( Message.Arg( Application.ds(), "update.reciprocal" ) );
		updateReciprocal.setFocusable( false );
		updateReciprocal.setSelected( options.getFlagFive() );
		
		 mainPanel= new JPanel( new BorderLayout() );
	}


	/**
	 * This blocks on the modal setVisible until OK or Cancel hides the dialog, then disposes it
	 * and returns either the new flags or the original object.
	 */
	public ViewFlags showDialog()
	{
		JPanel panel= getPanel(); // get the panel
		JDialog dialog= new EscapeDialog( frame, Message.Arg( Application.ds(), "pref.tab.update" ), true );

		JPanel contentPane= ( JPanel ) dialog.getContentPane();

		contentPane.setLayout( new BorderLayout() );
		contentPane.add( mainPanel, BorderLayout.CENTER );

		JPanel buttonsPanel= new JPanel( new FlowLayout() );
		buttonsPanel.add( new JButton( new OkAction( dialog ) ) );
		buttonsPanel.add( new JButton( new CancelAction( dialog ) ) );
		contentPane.add( buttonsPanel, BorderLayout.SOUTH );
		dialog.pack();
		dialog.setLocationRelativeTo( frame );

		dialog.setVisible( true ); // wait
		dialog.dispose();

		return this.options;
	}

	class CancelAction extends AbstractAction
	{
		JDialog mDialog;


		public CancelAction( JDialog dialog )
		{
			mDialog= dialog;
			putValue( NAME, AbstractUserInterface.CANCEL_TEXT );
		}


		public void actionPerformed( ActionEvent event )
		{
			mDialog.setVisible( false );
		}
	}

	/**
	 * Its ViewFlags argument order matches the flag numbers read in initComponents, from One to
	 * Six.
	 */
	class OkAction extends AbstractAction
	{
		JDialog mDialog;


		public OkAction( JDialog dialog )
		{
			mDialog= dialog;
			putValue( NAME, AbstractUserInterface.OK_TEXT );
		}


		public void actionPerformed( ActionEvent event )
		{
			// set options
			if( updateFromSes.isSelected() || checkLinks.isSelected() || updateReciprocal.isSelected()||secondUpdateCheck.isSelected())
			{
				options= new ViewFlags( updateFromSes.isSelected(), checkLinks.isSelected(),
						firstUpdateCheck.isSelected(),secondUpdateCheck.isSelected(), updateReciprocal.isSelected(),indexedPages.isSelected());

				mDialog.setVisible( false );
			}
			else
			{
				JOptionPane.showMessageDialog( mDialog, Message.Arg( Application.ds(), "upd.warn" ), Message
						.Arg( Application.ds(), "warning" ), JOptionPane.WARNING_MESSAGE );
				return;
			}
		}
	}


	/**
	 * Enables the given button and check box while the source item is selected, disables them otherwise.
	 */
	private class EnableListener implements ItemListener
	{
		/**
		 * Either target may be null; each is checked before it is used.
		 */
		private JButton button;
		private JCheckBox checkBox;
		
		
		EnableListener(JButton button, JCheckBox checkBox)
		{
			this.button= button;
			this.checkBox= checkBox;
		}


		/**
		 * The new state is taken from the event itself, not by asking the source box.
		 */
		public void itemStateChanged( ItemEvent e )
		{
			if(button!=null)
			button.setEnabled( e.getStateChange() == ItemEvent.SELECTED );
			if(checkBox!=null)
			checkBox.setEnabled( e.getStateChange() == ItemEvent.SELECTED );
		}
	}

}
