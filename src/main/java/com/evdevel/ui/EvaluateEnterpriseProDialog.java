/*
 * Shows a modal two-step dialog for choosing a trial edition. Step 0 shows three explanatory
 * texts; the continue button then swaps in step 1, a radio group of editions plus a progress bar
 * when an evaluation is already running. Pressing continue at step 1 closes the dialog and passes
 * the chosen edition constant to UpgradeLicense, unless it matches the running evaluation. While
 * an evaluation runs the dialog opens directly at step 1 and offers a reset button that passes
 * kReset instead. The order button opens the purchase page via the callbacks.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BrowserHelper;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

public class EvaluateEnterpriseProDialog extends EscapeDialog {
	/**
	 * Resource keys for the radio labels; position 0, 1 and 2 map to kEnterprise, kPro and
	 * kStandard in both the continue handler and the preselection switch.
	 */
	public static final String[] kTrialOptions = { "enterprise", "professional", "pref.pagesetup.standard" }; // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private JPanel mContent;

	private String mTopImage;

	/**
	 * Created only in AddContentStep1; the continue handler reads it only once mStep is past 0.
	 */
	private JRadioButton[] mButton;

	private JButton mContinue;

	private JButton mOrder;

	private JLabel mTopLabel;

	private AbstractUserInterface mUI;

	private ApplicationCallbacks mEvaluate;

	/**
	 * 0 shows the introduction and 1 the edition choice; it only ever moves from 0 to 1.
	 */
	private int mStep;

	/**
	 * Edition codes passed to UpgradeLicense and compared with GetEvaluationLicenseType; kReset
	 * asks for the evaluation to be reset.
	 */
	public static final int kEnterprise = 1;

	public static final int kPro = 2;

	public static final int kStandard = 3;

	public static final int kServer = 4;

	public static final int kReset = 0;

	/**
	 * Evaluation dialog
	 * 
	 * @param aTopImage
	 *            product image
	 * @param aEvaluate
	 *            evaluation callbacks
	 * @param aUI
	 *            the user interface
	 */

	public EvaluateEnterpriseProDialog(String aTopImage, ApplicationCallbacks aEvaluate, AbstractUserInterface aUI) {
		super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication
				.GetResourceBundle(),
				"upgrade.license.standard.trial"), //$NON-NLS-1$
				true);

		mTopImage = aTopImage;
		mUI = aUI;
		mEvaluate = aEvaluate;

		// A running evaluation skips the introduction; this must precede BuildDialog, which reads
		// mStep.
		if (BrowserHelper.isEvaluationRunning())
			mStep = 1;

		BuildDialog();
		setSize(450, 330);
		setLocationRelativeTo(AbstractUserInterface.GetFrame());
	}

	/**
	 * Build the dialog's user interface
	 * 
	 */

	private void BuildDialog() {
		// top img

		mTopLabel = new JLabel();
		mTopLabel.setIconTextGap(0);
		mTopLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The image path is resolved through the system class loader as a resource name.
		mTopLabel.setIcon(new ImageIcon(ClassLoader.getSystemResource(mTopImage)));
		mTopLabel.setBackground(Color.WHITE);
		mTopLabel.setOpaque(true);

		JButton mReset = null;
		// The reset button exists, and is added to the button row, only while an evaluation is
		// running.
		if (BrowserHelper.isEvaluationRunning()) {
			mReset = new JButton(Message.Arg(AbstractApplication.GetResourceBundle(),
					"reset.evaluation")); //$NON-NLS-1$
			mReset.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
					// The dialog is disposed before the callback so it is gone whatever
					// UpgradeLicense opens next.
					mEvaluate.UpgradeLicense(kReset, mUI);
				}
			});
		}

		mContinue = new JButton(Message.Arg(AbstractApplication.GetResourceBundle(),
				"skip.tutorial")); //$NON-NLS-1$
		mContinue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (mStep == 0) {
					++mStep;
					// Swapping content in a visible dialog needs revalidate and repaint;
					// AddContentStep1 also swaps the grid bag layout for a BorderLayout.
					mContent.removeAll();
					AddContentStep1();
					mContent.revalidate();
					mContent.repaint();
				} else {
					dispose();
					// When neither of the first two radios is selected the choice falls to
					// kStandard; this includes a running evaluation of a type the preselection
					// switch does not cover, which leaves all three unselected.
					int Type = kPro;
					if (mButton[0].isSelected())
						Type = kEnterprise;
					else if (mButton[1].isSelected())
						Type = kPro;
					else
						Type = kStandard;
					// Choosing the edition already being evaluated just closes the dialog without
					// calling UpgradeLicense.
					if (BrowserHelper.isEvaluationRunning()
							&& mEvaluate.GetEvaluationLicenseType() == Type)
						return;

					mEvaluate.UpgradeLicense(Type, mUI);
				}
			}
		});

		mOrder = new JButton(
				Message.Arg(AbstractApplication.GetResourceBundle(), "upgrade.license"), IconSet.ORDER_ICON); //$NON-NLS-1$
		mOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mEvaluate.OpenPurchaseUrl();
			}
		});

		JPanel mMain = (JPanel) getContentPane();
		mMain.setLayout(new BorderLayout());

		JPanel n = new JPanel(new BorderLayout());
		n.add(mTopLabel, BorderLayout.NORTH);
		n.add(new SunkenSeparator(), BorderLayout.SOUTH);
		mMain.add(n, BorderLayout.NORTH);

		JPanel c = new JPanel(new BorderLayout(3, 3));
		JPanel mButtons = new JPanel(new BorderLayout());

		mButtons.add(mOrder, BorderLayout.WEST);

		JPanel mButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

		if (mReset != null)
			mButtonsPanel.add(mReset);
		mButtonsPanel.add(Box.createHorizontalStrut(10));
		mButtonsPanel.add(mContinue);

		mButtons.add(mButtonsPanel, BorderLayout.EAST);

		mContent = new JPanel(new BorderLayout(3, 3));

		if (mStep == 0)
			AddContentStep0();
		else
			AddContentStep1();

		// Outer empty margin of 10 pixels around an inner titled border whose title is empty,
		// which draws a plain frame.
		Border e = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		mContent.setBorder(BorderFactory.createCompoundBorder(e,
				BorderFactory.createTitledBorder(""))); //$NON-NLS-1$

		c.add(mContent, BorderLayout.CENTER);
		c.add(mButtons, BorderLayout.SOUTH);

		mButtons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

		mMain.add(c, BorderLayout.CENTER);
		setResizable(false);
	}

	/**
	 * Build the first step content
	 */

	private void AddContentStep0() {
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		mContent.setLayout(gridbag);

		JLabel mText = new JLabel(AbstractDialogBase.SetHTMLTags((Message.Arg(
			AbstractApplication.GetResourceBundle(), "first.step.evaluation.message")), //$NON-NLS-1$
				true));
		mContent.add(mText);
		// One constraints object serves all three rows; only gridy changes, which works because
		// setConstraints stores a copy.
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(7, 5, 7, 0);
		c.anchor = GridBagConstraints.NORTHWEST;
		gridbag.setConstraints(mText, c);

		mText = new JLabel(AbstractDialogBase.SetHTMLTags((Message.Arg(
			AbstractApplication.GetResourceBundle(), "first.step.evaluation.message1")), //$NON-NLS-1$
				false));
		mContent.add(mText);
		c.gridy = 1;
		gridbag.setConstraints(mText, c);

		mText = new JLabel(AbstractDialogBase.SetHTMLTags((Message.Arg(
			AbstractApplication.GetResourceBundle(), "first.step.evaluation.message2")), //$NON-NLS-1$
				false));
		mContent.add(mText);
		c.gridy = 2;
		gridbag.setConstraints(mText, c);
	}

	/**
	 * Build the second step content
	 * 
	 */

	private void AddContentStep1() {
		mContent.setLayout(new BorderLayout());

		JLabel mText2 = new JLabel(AbstractDialogBase.SetHTMLTags((Message.Arg(
			AbstractApplication.GetResourceBundle(), "second.step.evaluation.message1")), //$NON-NLS-1$
				false));
		mText2.setBorder(BorderFactory.createEmptyBorder(20, 10, 0, 10));
		mContent.add(mText2, BorderLayout.NORTH);

		// One radio per entry in kTrialOptions; the ButtonGroup makes them mutually exclusive.
		mButton = new JRadioButton[kTrialOptions.length];
		ButtonGroup bg = new ButtonGroup();

		for (int i = 0; i < mButton.length; i++) {
			// Each label fills the "eval.ver" pattern with the edition's own localized name.
			mButton[i] = new JRadioButton(Message.Arg(AbstractApplication
					.GetResourceBundle(), "eval.ver", Message.Arg(AbstractApplication.GetResourceBundle(), kTrialOptions[i]))); //$NON-NLS-1$
			mButton[i].setBorder(BorderFactory.createEmptyBorder());
			bg.add(mButton[i]);
		}

		JPanel trialPanel = null;
		if (BrowserHelper.isEvaluationRunning()) {
			// The running edition is preselected; a type other than these three leaves no radio
			// selected.
			switch (mEvaluate.GetEvaluationLicenseType()) {
			case kEnterprise:
				mButton[0].setSelected(true);
				break;
			case kPro:
				mButton[1].setSelected(true);
				break;
			case kStandard:
				mButton[2].setSelected(true);
				break;
			}

			// With 30 evaluation days and 10 remaining the bar reads 21 of 30 and the label shows
			// day 21; with 0 remaining the bar is set full.
			int maxDays = BrowserHelper.getEvaluationDays();
			JProgressBar mProgress = new JProgressBar();
			mProgress.setMaximum(maxDays);
			int daysRemaining = BrowserHelper.getRemainingDays();
			if (daysRemaining == 0)
				mProgress.setValue(maxDays);
			else
				mProgress.setValue(maxDays - daysRemaining + 1);

			JLabel daysLeft = new JLabel(Message.Arg(AbstractApplication.GetResourceBundle(),
					"evaluation.day", //$NON-NLS-1$
					Integer.toString(maxDays - daysRemaining + 1), Integer
							.toString(maxDays)));

			trialPanel = new JPanel(new BorderLayout(10, 10));
			trialPanel.add(mProgress, BorderLayout.SOUTH);
			trialPanel.add(daysLeft, BorderLayout.NORTH);
		} else // default for enterprise
			mButton[0].setSelected(true);

		JPanel mRadioPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// add copies the constraints, so raising gridy after each add stacks the radios in column
		// 0, each with a left inset of 10 and a bottom inset of 10.
		gbc.insets = new Insets(0, 10, 10, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		for (int i = 0; i < mButton.length; i++) {
			mRadioPanel.add(mButton[i], gbc);
			gbc.gridy++;
		}

		mContent.add(mRadioPanel, BorderLayout.CENTER);

		if (trialPanel != null) {
			// BorderLayout keeps one component per region, so while an evaluation runs the trial
			// panel takes NORTH in place of mText2.
			mContent.add(trialPanel, BorderLayout.NORTH);
			trialPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		}
	}

}
