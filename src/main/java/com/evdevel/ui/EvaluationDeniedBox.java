/*
 * Builds the content of a dialog telling the user that an evaluation was refused. A white outer
 * panel holds one grid bag column: the inherited kApplicationLogo image, a separator, a bold
 * failure message naming the product, a detail message wrapped at 300 pixels, and the support URL
 * as a blue label with a LinkLabelListener. A vertical glue row with all the extra height follows.
 * The constructor stores the URL before calling BuildDialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BrowserHelper;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class EvaluationDeniedBox extends AbstractBoxDialog {

	private String mSupportURL;

	public EvaluationDeniedBox(JFrame aFrame, String aSupportURL) {
		super(aFrame, Message.Arg(AbstractApplication.GetResourceBundle(),
				"upgrade.license.standard.trial")); //$NON-NLS-1$
		mSupportURL = aSupportURL;
		BuildDialog();
	}

	protected JPanel BuildContentPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setBackground(Color.WHITE);

		GridBagConstraints panelGridBagConstraints = new GridBagConstraints();

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.setBackground(Color.WHITE);
		GridBagConstraints mainPanelGridBagConstraints = new GridBagConstraints();
		mainPanelGridBagConstraints.gridx = 0;
		// Starting at -1 and incrementing before each add puts the logo in row 0, the separator in
		// row 1 and each following line one row lower.
		mainPanelGridBagConstraints.gridy = -1;
		mainPanelGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		mainPanelGridBagConstraints.insets = new Insets(5, 0, 5, 0);

		// logo
		JLabel mLogo = new JLabel(new ImageIcon(kApplicationLogo));
		mainPanelGridBagConstraints.gridy++;
		mainPanel.add(mLogo, mainPanelGridBagConstraints);

		// Only the separator stretches across the column, with 20 pixels above and below; fill and
		// insets are reset for the text rows after it.
		mainPanelGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		mainPanelGridBagConstraints.insets = new Insets(20, 0, 20, 0);
		mainPanelGridBagConstraints.gridy++;
		mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL),
				mainPanelGridBagConstraints);

		// Line 1 - evaluation denied
		mainPanelGridBagConstraints.fill = GridBagConstraints.NONE;
		mainPanelGridBagConstraints.insets = new Insets(5, 0, 5, 0);
		// The resource text is filled with the product name and wrapped in HTML so the label
		// renders it in bold.
		String denied = "<html><font size=\"3\"><b>"
				+ Message.Arg(AbstractApplication.GetResourceBundle(),
						"license.evaluation.failed", BrowserHelper.getProductName())
				+ "</b></font></html>"; //$NON-NLS-1$
		JLabel mDenied = new JLabel(denied);
		mDenied.setSize(100, 10);
		mainPanelGridBagConstraints.gridy++;
		mainPanel.add(mDenied, mainPanelGridBagConstraints);
		
		// Line 2 - details
		String expired1 = "<html><div width = \"300px\"><font size=\"3\">"
				+ Message.Arg(AbstractApplication.GetResourceBundle(),
						"license.evaluation.failed1", BrowserHelper.getProductName())
				+ "</font></div></html>"; //$NON-NLS-1$
		JLabel mExpiredLabel1 = new JLabel(expired1);
		mainPanelGridBagConstraints.gridy++;
		mainPanel.add(mExpiredLabel1, mainPanelGridBagConstraints);

		// Line 3 - support link
		String expired3 = "<html><font size=\"3\">"+mSupportURL+"</font></html>";
		JLabel mExpiredLabel3 = new JLabel(expired3);
		mExpiredLabel3.setForeground(Color.blue.darker());
		mExpiredLabel3.addMouseListener(new LinkLabelListener(mExpiredLabel3,
				AbstractApplication.GetBrowserOpener(), expired3));
		mainPanelGridBagConstraints.gridy++;
		mainPanel.add(mExpiredLabel3, mainPanelGridBagConstraints);

		mainPanelGridBagConstraints.gridy++;
		mainPanelGridBagConstraints.fill = GridBagConstraints.VERTICAL;
		// weighty 1.0 gives the glue row all spare height, keeping the text rows at the top.
		mainPanelGridBagConstraints.weighty = 1.0;
		mainPanelGridBagConstraints.gridy++;
		mainPanel.add(Box.createVerticalGlue(), mainPanelGridBagConstraints);

		panelGridBagConstraints.gridx = 0;
		panelGridBagConstraints.gridy = 0;
		// The inner panel fills the whole outer panel in both directions.
		panelGridBagConstraints.fill = GridBagConstraints.BOTH;
		panelGridBagConstraints.weightx = 1.0;
		panelGridBagConstraints.weighty = 1.0;
		panel.add(mainPanel, panelGridBagConstraints);

		return panel;
	}
}
