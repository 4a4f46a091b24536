/*
 * Shows a modal dialog built from the too.many.users messages, with the reported user count, a
 * link to the licensing policy, a link to an online store and one button that either exits the
 * application or only closes the dialog. The constructor stores its arguments, fills the content
 * pane with a picture, a text column and a button row, then sizes and centres the window. A single
 * owner frame, created once when the class loads, is shown and hidden together with the dialog, so
 * a window with the title and the application icon exists while the message is up.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TooManyAppsRunningDialog extends JDialog
{
	private int mCount;
	private JPanel mPanel;
	private String mPurchaseURL;
	private String mLicensingPolicyURL;
	private boolean mExitOnClose;
	/**
	 * Owner frame shared by every dialog of this class; the static block creates it before any
	 * constructor can pass it to super.
	 */
	private static FalseFrame mFalseFrame = null;

	
	static
	{
		if (mFalseFrame == null)
		{
			mFalseFrame = new FalseFrame();
		}
	}
	
	
	//===========================================================================================
	public TooManyAppsRunningDialog(String licPolicyURL, String purchaseURL, int users, boolean exitOnClose)	
	//===========================================================================================
	{
		// The final true makes the dialog modal, so setVisible(true) does not return to the caller
		// until the dialog is hidden.
		super(mFalseFrame, Message.Arg(AbstractApplication.ds(), "error"), true);
		
		mPurchaseURL = purchaseURL;
		mLicensingPolicyURL = licPolicyURL;
		// These fields are set before the panels are built because SetMessageAndLinks reads the
		// count and both URLs.
		mCount = users;
		mExitOnClose = exitOnClose;
		
		// SetImage and SetMessageAndLinks both add to mPanel, so it must be assigned before they
		// run.
		mPanel = (JPanel)getContentPane();
		mPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		mPanel.setLayout(new BorderLayout(5, 5));
		
		SetImage();
		
		JButton yesBtn = new JButton();
		// With exitOnClose the button shows the exit menu text and ends the application with code
		// -7; otherwise it shows the skip.tutorial text and only hides the dialog.
		yesBtn.setText(mExitOnClose ? Message.Arg(AbstractApplication.ds(), "menu.exit") : Message.Arg(AbstractApplication.ds(), "skip.tutorial"));
		yesBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
				if (mExitOnClose)
				{
					AbstractApplication.Exit(-7);
				}
			}
		});

		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		pnlButtons.add(yesBtn);

		JPanel bottomPanel = new JPanel(new BorderLayout(3, 3));
		bottomPanel.add(pnlButtons, BorderLayout.CENTER);
		bottomPanel.add(new SunkenSeparator(), BorderLayout.NORTH);
		
		// The picture sits in WEST, the text column in CENTER, and this button row, with a
		// separator above it, in SOUTH.
		mPanel.add(bottomPanel, BorderLayout.SOUTH);
		
		SetMessageAndLinks();
		
		// pack gives the natural height for the content; the width is then fixed at 470 while that
		// height is kept.
		pack();
		setSize(470, getHeight());
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres on the screen: on a 1920 by 1080 screen a dialog 300 pixels tall gets its corner
		// at (725, 390).
		setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
		
	}
	
	//===========================================================================================
	private void SetImage()	
	//===========================================================================================
	{
		String path = "com/evdevel/ui/images/";
		String fileName = "";
		// Application type 0 gets one picture and any other type the alternative one; either file
		// is looked up through the system class loader.
		if (AbstractApplication.GetApplicationType() == 0)
		{
			fileName = path + "step4.png"; 
		}
		else
		{
			fileName = path + "step4alm.png"; 
		}	
		
		URL location = ClassLoader.getSystemResource(fileName);
		ImageIcon image = new ImageIcon(location);
		JLabel imageLabel = new JLabel();

		imageLabel.setIcon(image);
		imageLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		imageLabel.setHorizontalAlignment(SwingConstants.LEFT);
		imageLabel.setAlignmentX(0.0f);
		imageLabel.setVerticalAlignment(SwingConstants.TOP);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(imageLabel, BorderLayout.NORTH);
		
		
		mPanel.add(panel, BorderLayout.WEST);
		
	}
		
	//===========================================================================================
	private void SetMessageAndLinks()	
	//===========================================================================================
	{
		JPanel infoPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		infoPanel.setLayout(gbl);
		// One constraints object serves every row: gridx stays 0 and gridy grows before each add,
		// so the rows stack in a single column that stretches horizontally.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Text rows use a left inset of 15; the two link rows switch to 30 so they sit indented
		// under the text before them, and the inset goes back to 15 after each.
		gbc.insets = new Insets(0, 15, 3, 3);
		
		infoPanel.add(Box.createVerticalStrut(10), gbc);
		
		JLabel lblTop1 = new JLabel("<html><b><font color=red>" + Message.Arg(AbstractApplication.ds(), "too.many.users.title") + "</font></b></html>");
		gbc.gridy++;
		infoPanel.add(lblTop1, gbc);
		
		gbc.gridy++;
		infoPanel.add(Box.createVerticalStrut(5), gbc);
		
		String tooMany = "";
		// A count of exactly 1 fills the too.many.users text with the singular phrase; any other
		// count, 0 included, uses the plural phrase formatted with the number, so 3 gives the
		// too.many.users.more text with 3.
		if (mCount == 1)
		{
			tooMany = Message.Arg(AbstractApplication.ds(), "too.many.users", Message.Arg(AbstractApplication.ds(), "too.many.users.one"));
		}
		else
		{
			tooMany = Message.Arg(AbstractApplication.ds(), "too.many.users", Message.Arg(AbstractApplication.ds(), "too.many.users.more", mCount));
		}	
					

		JLabel lblTop2 = new JLabel(AbstractUserInterface.wrapHtml(tooMany));
		gbc.gridy++;
		infoPanel.add(lblTop2, gbc);

		gbc.gridy++;
		infoPanel.add(Box.createVerticalStrut(5), gbc);
		
		String part11 = Message.Arg(AbstractApplication.ds(), "too.many.users1");
		JLabel lblMiddle1 = new JLabel(AbstractUserInterface.wrapHtml(part11));
		gbc.gridy++;
		
		infoPanel.add(lblMiddle1, gbc);
		
		JLabel lblLP = new JLabel(Message.Arg(AbstractApplication.ds(), "lic.policy"));
		lblLP.addMouseListener(new LinkLabelListener(lblLP, AbstractApplication.GetBrowserOpener(), mLicensingPolicyURL));
		gbc.gridy++;
		gbc.insets = new Insets(0, 30, 3, 3);
		infoPanel.add(lblLP, gbc);
		
		gbc.gridy++;
		infoPanel.add(Box.createVerticalStrut(10), gbc);
		
		gbc.insets = new Insets(0, 15, 3, 3);
		String part2 = Message.Arg(AbstractApplication.ds(), "too.many.users2");
		JLabel lblMiddle2 = new JLabel(AbstractUserInterface.wrapHtml(part2));
		gbc.gridy++;
		infoPanel.add(lblMiddle2, gbc);
		
		gbc.gridy++;
		gbc.insets = new Insets(0, 30, 3, 3);
		JLabel lblLink = new JLabel(Message.Arg(AbstractApplication.ds(), "online.store"));
		lblLink.addMouseListener(new LinkLabelListener(lblLink, AbstractApplication.GetBrowserOpener(), mPurchaseURL));
		gbc.gridy++;
		infoPanel.add(lblLink, gbc);
		
		gbc.insets = new Insets(0, 15, 3, 3);
		gbc.gridy++;
		infoPanel.add(Box.createVerticalStrut(5), gbc);
		
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		// The glue is the only row given weighty, so it takes all spare height and keeps the rows
		// above it at the top.
		infoPanel.add(Box.createGlue(), gbc);
		
		
		mPanel.add(infoPanel, BorderLayout.CENTER);
		
		
			
	}
	
	//===========================================================================================
	public void setVisible(boolean show)	
	//===========================================================================================
	{
		// The frame is switched first because the dialog is modal: super.setVisible(true) blocks
		// until the dialog closes, so showing the frame after it would come too late.
		mFalseFrame.setVisible(show);
		super.setVisible(show);
	}
	
	//===========================================================================================
	public static class FalseFrame extends JFrame	
	//===========================================================================================
	{
		//===========================================================================================
		public FalseFrame()	
		//===========================================================================================
		{
			super(Message.Arg(AbstractApplication.ds(), "too.many.users.title"));
			
			Image mainIcon = null;
			if (AbstractApplication.GetApplicationType() == 0)
			{
				mainIcon = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png"));
			}
			else
			{
				mainIcon = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-alm.png"));
			}
			setIconImage(mainIcon);
			// setUndecorated is only allowed while the frame is not yet displayable, which holds
			// here in the constructor.
			setUndecorated(true);
			setSize(0, 0);
		}
		
	}

}
