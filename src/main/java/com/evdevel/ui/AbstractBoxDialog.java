/*
 * Lays out a modal dialog with a subclass-supplied content panel, scrolled over a background
 * image, above a right-aligned row of custom buttons and an OK button that hides the dialog. The
 * constructor only stores the parent. Subclasses call BuildDialog once their own fields are set,
 * because BuildDialog calls the abstract BuildContentPanel. ShowDialog then centres the dialog on
 * the parent and shows it.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Base dialog with a logo background, a content panel and an OK button.
 */
public abstract class AbstractBoxDialog extends EscapeDialog
{
	private JFrame mParent;
	protected JPanel mContent;
	protected JPanel mCustomButtons;
	protected JButton mOk;
	private JPanel mButtons;
	private static final String kEvdevelRes = "com/evdevel/ui/images/evdevel-logo-transparent.png";
	public static final Image kBackground = java.awt.Toolkit.getDefaultToolkit().createImage( ClassLoader.getSystemResource( kEvdevelRes ) );
	private static final String kAwrRes = "com/evdevel/ui/images/awr-logo.png";
	private static final String kAlmRes = "com/evdevel/ui/images/alm-logo.png";

	/**
	 * Loaded once when the class initialises: application type 1 selects the alm logo, and any
	 * other type selects the awr logo.
	 */
	public static final Image kApplicationLogo = java.awt.Toolkit.getDefaultToolkit().createImage( ClassLoader.getSystemResource( AbstractApplication.GetApplicationType() == 1 ? kAlmRes : kAwrRes ) );

	/**
	 * Constructor
	 * @param parent
	 * @param title
	 */
	public AbstractBoxDialog( JFrame parent, String title )
	{
		// The true flag makes the dialog modal, so setVisible(true) in ShowDialog blocks until the
		// dialog is hidden, for example by OK.
		super( parent, title, true );
		mParent = parent;

	}
  public void ShowDialog()
  {
    setLocationRelativeTo( mParent );
    setVisible( true );
  }
	/**
	 * Build the UI
	 */
	protected void BuildDialog()
	{
		// Created before BuildContentPanel runs, so an implementation can add its own buttons
		// here; they appear to the left of OK.
		mCustomButtons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
		
		JPanel pane = (JPanel)getContentPane();
		pane.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		pane.setLayout( new GridBagLayout() );

		mContent = BuildContentPanel();

		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets( 5, 5, 5, 5 );
		gbc.fill = GridBagConstraints.BOTH;

		CustomScrollPane scroller = new CustomScrollPane( mContent );
		scroller.SetBackgroundImage( kBackground );
		scroller.SetBackgroundImageBorder( 0 );
		pane.add( scroller, gbc );

		//Buttons
		mButtons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
		mButtons.add( mCustomButtons );
		mOk = new JButton( AbstractUserInterface.OK_TEXT );
		mOk.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				AbstractBoxDialog.this.setVisible( false );
			}
		} );
		mButtons.add( mOk );
		
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.PAGE_END;
		pane.add( mButtons, gbc );
		// pack computes the natural height first; setSize then fixes the width at 500 and adds 100
		// pixels, so a packed height of 380 becomes 480.
		pack();
		mOk.requestFocusInWindow();
		setResizable( false );
		int BOX_WIDTH = 500;
		setSize( BOX_WIDTH, getHeight() + 100 );
	}

	/**
	 * Build and return the main UI panel
	 * @return
	 */
	protected abstract JPanel BuildContentPanel();
}
