package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BrowserHelper;
import com.evdevel.ui.util.VerticalScrollablePanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;
import com.evdevel.util.PatchInstaller;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Shared About dialog for the application. The constructor supplies the per-application values,
 * and subclasses supply onUpgrade().
 */
public abstract class AbstractAboutBox
{
	private final ResourceBundle resources = AbstractApplication.GetResources();
	private Action aboutAction;

	//variables changed per application
	private String website = null;
	private String productCode = null;
	private String updateUrl = null;
	private String version = null; 
	private String buyUrl = null; 
	private String licenseType = null;
	private boolean showUpgrade;
	private boolean evaluation;

	public AbstractAboutBox( String website, String productCode, String updateUrl, String version, String buyUrl, String licenseType, 
			boolean showUpgrade, boolean evaluation )
	{
		this.website = website;
		this.productCode = productCode;
		this.updateUrl = updateUrl;
		this.version = version;
		this.buyUrl = buyUrl;
		this.licenseType = licenseType;
		this.showUpgrade = showUpgrade;
		this.evaluation = evaluation;
	}

	/**
	 * @return the action assigned to the about...menu entry
	 *         the click handler will display the about dialog
	 */
	public Action getAboutAction()
	{
		// Created on first use, so every menu entry asking for it shares one Action instance.
		if ( aboutAction == null )
		{
			aboutAction = new AboutAction();
		}
		return aboutAction;
	}

	/**
	 * Shows an about box containing application's logo and information plus a description string.
	 * An update message will be illustrated if an updated version of the application
	 * has been downloaded and installed.
	 * @param description The dialog title
	 * @param plus An optional message shown in bold, or null
	 */
	public void showAbout( String description, String plus )
	{
		// Same as showDialog with isAboutServerInfo false, so the update check and license details
		// are included.
		showDialog( description, plus, false );
	}

	/**
	 * Shows an about box containing application's logo and information plus a description string.
	 * An update message will be illustrated if an updated version of the application
	 * has been downloaded and installed.
	 * @param description The dialog title
	 * @param plus An optional message shown in bold, or null
	 * @param isAboutServerInfo whether the box describes the server
	 */
	public void showDialog( String description, String plus, boolean isAboutServerInfo )
	{
		JDialog dialog = createBoxDialog( AbstractUserInterface.GetFrame(), description, plus, isAboutServerInfo );
		dialog.setLocationRelativeTo( AbstractUserInterface.GetFrame() );
		dialog.setVisible( true );
	}

	/**
	 * @return dialog containing application's logo and information plus a description string.
	 * An update message will be illustrated if an updated version of the application
	 * has been downloaded and installed.
	 */
	private JDialog createAboutDialog( JFrame frame )
	{
		// Uses the about.title text as the header and passes no custom message.
		return createBoxDialog( frame, Message.Arg( resources, "about.title" ), null, false );
	}

	/**
	 * @return dialog containing application's logo and information plus a description string.
	 * An update message will be illustrated if an updated version of the application
	 * has been downloaded and installed.
	 */
	private JDialog createBoxDialog( JFrame frame, String description, String plus, boolean isAboutServerInfo )
	{
		return new BoxDialog( frame, description, plus, isAboutServerInfo );
	}

	class BoxDialog extends AbstractBoxDialog
	{
		private boolean mServer;
		private String mCustomMessage;

		public BoxDialog( JFrame parent, String header, String customMsg, boolean isAboutServerInfo )
		{
			// BuildDialog must run only after mServer and mCustomMessage are set, because
			// BuildContentPanel reads them. The super constructor therefore cannot build the
			// content itself.
			super( parent, header );
			mServer = isAboutServerInfo;
			mCustomMessage = customMsg;
			BuildDialog();
		}

		@Override
		protected JPanel BuildContentPanel()
		{
			JPanel content = new VerticalScrollablePanel( new GridBagLayout() );
			content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
			content.setBackground( Color.WHITE );

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			// Starts at -1 because every row does gridy++ before add, which puts the logo at row
			// 0.
			gbc.gridy = -1;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.insets = new Insets( 5, 0, 5, 0 );

			JLabel logoLabel = new JLabel( new ImageIcon( kApplicationLogo ) );
			logoLabel.setHorizontalAlignment( SwingConstants.LEFT );
			gbc.gridy++;
			content.add( logoLabel, gbc );
			// Separators get 20 pixels above and below. Insets go back to 5 straight after, so
			// following rows keep the normal spacing.
			gbc.insets = new Insets( 20, 0, 20, 0 );
			gbc.gridy++;
			content.add( new JSeparator( SwingConstants.HORIZONTAL ), gbc );
			gbc.insets = new Insets( 5, 0, 5, 0 );

			// The bold custom line appears only when a non-null message was passed.
			if ( mCustomMessage != null )
			{	
				JLabel description = new JLabel( "<html><font size=\"3\"><b>" + mCustomMessage + "</b></font></html>" );
				gbc.gridy++;
				content.add( description, gbc );
			}

			StringBuffer buf = new StringBuffer();
			buf.append( resources.getString( "mf.title" ) );
			// Uses the version field. The JLabel named version below shadows it only from its own
			// declaration on.
			buf.append( " " + version );

			// The update check runs only for the client box. Its text is appended only when
			// PatchInstaller returns a non-null message.
			if ( !mServer )
			{
				String updateMessage = PatchInstaller.getUpdateMessage( getClass().getClassLoader(), productCode, updateUrl );
				if ( updateMessage != null )
					buf.append( " " + Message.Arg( resources, "search.engines.update", updateMessage ) );
			}

			JLabel version = new JLabel( "<html><font size=\"3\">" +
				buf.toString() + "</font></html>" );
			gbc.gridy++;
			content.add( version, gbc );

			//create the linked label for homepage address
			JLabel lnkLabel = new JLabel( website );
			lnkLabel.setFont( new Font( lnkLabel.getFont().getName(), lnkLabel.getFont().getStyle(), 12 ) );
			lnkLabel.setForeground( Color.blue.darker() );
			lnkLabel.addMouseListener(  new LinkLabelListener( lnkLabel, AbstractApplication.GetBrowserOpener() ) );
			gbc.gridy++;
			// With no weight and no fill the link keeps its preferred size, so the mouse listener
			// reacts only over the text. Weight and fill are restored for the next row.
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			content.add( lnkLabel, gbc );
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy++;
			content.add( new JLabel( "<html><font size=\"3\">" + resources.getString( "about.copyright" ) + "</font></html>" ), gbc );
			gbc.insets = new Insets( 20, 0, 20, 0 );
			gbc.gridy++;
			content.add( new JSeparator( SwingConstants.HORIZONTAL ), gbc );
			gbc.insets = new Insets( 5, 0, 5, 0 );

			String purchasedHtml = "<html><font size=\"3\">" + resources.getString( "lic.to" ) + " <b>" +
				BrowserHelper.getLicensedTo() + "</b></font></html>";
			JLabel nameLabel = new JLabel( purchasedHtml );
			gbc.gridy++;
			content.add( nameLabel, gbc );

			// License type, trial days and expiry are shown only for the client box. The
			// licensed-to line above is shown in both cases.
			if ( !mServer )
			{
				String typeHtml = "<html><font size=\"3\">" + resources.getString( "lic.type" ) + " <b>" +
					licenseType + "</b></font></html>";
				gbc.gridy++;
				content.add( new JLabel( typeHtml ), gbc );

				// A trial shows days left. Otherwise the license number and expiry appear only
				// when the evaluation flag was set.
				if ( BrowserHelper.isTrial() )
				{
					String daysLeftHtml = "<html><font size=\"3\">" + resources.getString( "lic.daysleft" ) + " <b>" +
						BrowserHelper.getDaysLeft() +
						"</b></font></html>";
					JLabel daysLeftLabel = new JLabel( daysLeftHtml );
					gbc.gridy++;
					content.add( daysLeftLabel, gbc );
				}
				else
				{
					if ( evaluation )
					{
						String licenseHTML = "<html><font size=\"3\">" + resources.getString( "lic.nr" ) + " <b>" +
							BrowserHelper.getLicenseNumber() + "</b></font></html>";
						gbc.gridy++;
						content.add( new JLabel( licenseHTML ), gbc );

						// The expiration is held as a Julian day number and converted to a
						// Gregorian Date before formatting.
						JulianDay expireDate = new JulianDay( BrowserHelper.getExpirationDay() );
						Date d = expireDate.GetGregorianDate();
						String dateString = AbstractApplication.GetDateFormatter().formatDate( d );

						//based on the expiration state, create the message
						JLabel expiresLabel = new JLabel();
						expiresLabel.setOpaque( false );
						// Clicking the expiration text opens buyUrl.
						LinkLabelListener linkListener = new LinkLabelListener( expiresLabel, AbstractApplication.GetBrowserOpener(), buyUrl );
						expiresLabel.addMouseListener( linkListener );
						String txt = null;
						if ( !BrowserHelper.isExpired() )
						{
							txt = resources.getString( BrowserHelper.isEvaluation() ? "evaluation.expirationdate" : "lic.expirationdate" ) + " " + dateString;
							// default color
							expiresLabel.setForeground( Color.blue.darker() );
						}
						else
						{
							// An evaluation uses the same key whether or not it has expired. A
							// full license switches to lic.expirationdate1 once expired.
							txt = resources.getString( BrowserHelper.isEvaluation() ? "evaluation.expirationdate" : "lic.expirationdate1" ) + " " + dateString;
							expiresLabel.setForeground( Color.RED );
							//change size and link color for the expired state
							expiresLabel.setSize( 40, 10 );
							linkListener.setNormalColor( Color.RED );
						}
						expiresLabel.setFont( new Font( expiresLabel.getFont().getName(), expiresLabel.getFont().getStyle(), 12 ) );
						expiresLabel.setText( txt );
						gbc.weightx = 0.0;
						gbc.fill = GridBagConstraints.NONE;
						gbc.gridy++;
						content.add( expiresLabel, gbc );
					}
				}
			}

			// The button goes into mCustomButtons, which BuildDialog creates before calling
			// BuildContentPanel, so it is non-null here.
			if ( showUpgrade )
			{
				JButton show = new JButton( Message.Arg( resources, "upgrade.license.standard.trial" ) + "..." );
				mCustomButtons.add( show );
				show.addActionListener( new ActionListener()
				{
					public void actionPerformed( ActionEvent evt )
					{
						// The About box is hidden first, so the upgrade flow does not open
						// underneath a dialog that is still showing.
						setVisible( false );
						onUpgrade();
					}
				} );
			}
			return( content );
		}
	}

	/**
	 * Called from the upgrade button after the About box has been hidden.
	 */
	protected abstract void onUpgrade();

	/**
	 * Displays the about dialog.
	 */
	private class AboutAction
		extends AbstractAction
	{
		/**
		 * Constructs an About Action.
		 */
		public AboutAction()
		{
			putValue( AbstractAction.NAME, Message.Arg( resources, "about.menu" ) );
		}

		/**
		 * Performs the show about dialog action.
		 * @param e the action event
		 */
		public void actionPerformed( ActionEvent e )
		{
			// The menu path always builds a client box: about.title header, no custom message, no
			// server info.
			JDialog dialog = createAboutDialog( AbstractUserInterface.GetFrame() );
			dialog.setLocationRelativeTo( AbstractUserInterface.GetFrame() );
			dialog.setVisible( true );
		}
	}
}
