/*
 * Provides the wizard page that asks for the website. Initiate creates the URL field and labels,
 * GetPanel lays them out once, and setWizard makes Enter in the field trigger the wizard's next
 * step. Finish derives the lowercased website and the formatted domain that the project wizard
 * reads afterwards. Initiate must run before setWizard, GetPanel and IsReadyToFinish, and Finish
 * before getDomain and getWebsite, which return null until then.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.ui.PageRankDownload;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WebsiteStep implements WizardPage2 {
	private StepByStepWizard wizard;

	private JTextField urlField;
	private JLabel iconLabel, descLabel, promptLabel;
	private JPanel panel;

	private String domain, websiteLower;

	private ImageIcon icon = PageRankDownload.kInformationImage;

	public WebsiteStep() {
	}

	public Icon GetIcon() {
		return null;
	}

	public String GetDescription() {
		return Message.Arg(Application.ds(), "newprj.website");
	}

	public void setWizard(StepByStepWizard wizard) {
		this.wizard = wizard;
		// Pressing Enter in the URL field fires the wizard's next action, the same as the next
		// button.
		this.urlField.addActionListener(this.wizard.getNextAction());
	}

	public boolean IsReadyToFinish() {
		// Text that is only whitespace counts as empty, so the page is not ready.
		return this.urlField.getText().trim().length() > 0;
	}

	public Object GetNotReadyMssage() {
		return Message.Arg(Application.ds(), "nowebsite");
	}

	public int GetNotReadyDialogType() {
		return 0;
	}

	public String GetNotReadyMessageTitle() {
		return Message.Arg(Application.ds(), "nowebsite1");
	}

	private ContextHelpSet contextHelp;

	public boolean Finish() {
		this.websiteLower = this.urlField.getText().trim().toLowerCase();
		this.domain = com.evdevel.ui.util.DomainFormatter.format(WebUtils.GetDomain(this.urlField.getText().trim()));
		return true;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getWebsite() {
		return this.websiteLower;
	}

	public void Initiate() {
		// The field is 40 columns wide, or 30 on Mac.
		int n = 40;
		if (SystemInfo.isMac())
			n = 30;
		this.urlField = new JTextField(n);
		this.iconLabel = new JLabel();
		this.descLabel = new JLabel(UserInterface.wrapHtmlParagraph(Message.Arg(Application.ds(), "newprj.desc"), false));
		this.promptLabel = new JLabel(UserInterface.wrapHtmlParagraph(Message.Arg(Application.ds(), "enter.website"), false));
	}

	public JPanel GetPanel() {
		// The panel is built once, and later calls return the same instance.
		if (this.panel != null) {
			return this.panel;
		}

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints constr = new GridBagConstraints();
		constr.gridx = 0;
		constr.gridy = 0;
		constr.gridwidth = 2;
		constr.gridheight = 2;
		constr.anchor = GridBagConstraints.WEST;
		constr.fill = GridBagConstraints.NONE;
		constr.insets = new Insets(5, 5, 5, 5);
		// The prompt spans two columns and two rows at the top, so the URL field goes in row 2.
		p.add(this.promptLabel, constr);

		constr.gridy += 2;
		constr.gridx = 0;
		constr.gridheight = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;

		p.add(this.urlField, constr);

		this.iconLabel.setIcon(this.icon);

		constr.fill = GridBagConstraints.NONE;
		constr.gridwidth = 1;
		constr.gridx = 0;
		// The icon goes in row 3, column 0, and the description beside it in column 1, spanning
		// three columns.
		constr.gridy = 3;
		constr.insets = new Insets(10, 5, 5, 5);

		this.iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 10));
		p.add(this.iconLabel, constr);
		constr.gridx += 1;
		constr.gridwidth = 3;
		p.add(this.descLabel, constr);

		this.panel = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createEmptyBorder(0, 18, 0, 0));
		// The inner grid sits in the WEST of a BorderLayout, so it keeps its preferred width
		// instead of stretching.
		this.panel.add(p, BorderLayout.WEST);
		return this.panel;
	}

	public String GetTabTitle() {
		return null;
	}

	public String GetHelpID() {
		return "gettingstarted";
	}

	public boolean IsActive() {
		return true;
	}

	public void SetActive(boolean v) {

	}

	public ContextHelpSet GetContextHelp() {
		// The help set is created on first request and reused after that.
		if (this.contextHelp == null) {
			this.contextHelp = new ContextHelpSet();
			this.contextHelp.add(ContextHelpFactory.create("newprj-website", null));
		}

		return this.contextHelp;
	}

}
