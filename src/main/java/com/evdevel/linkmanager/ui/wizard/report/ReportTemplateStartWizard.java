/*
 * Guides the user through creating or editing a report template and writes the chosen options into
 * the template object the wizard base holds (settings, also read through getSettings()). The
 * constructor builds the page sequence and adds a report-type page first only when no template is
 * passed in; onPageAction then creates a new template or changes the type of the existing one.
 * Many controls on the output-options page and in the chart dialog write straight into the
 * template as the user changes them, while save() and buildSummaryPanel copy the remaining page
 * and destination values across. Those copies depend on order: output options are read only after
 * the output page has built its controls, and destination values only once saveToCheckBox exists.
 * Saving stores the template in the project and can run it right away.
 */
package com.evdevel.linkmanager.ui.wizard.report;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HeaderFooterManager;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.RangeDialog;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.SimpleTimeRangeDialog;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.ColumnItem;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

/**
 * Fields such as settings, project, destinationPanel, templatePathPanel, emailPage, ftpPage,
 * saveToCheckBox, emailCheckBox and ftpCheckBox are not declared here and are inherited from
 * ReportWizardBase.
 */
public class ReportTemplateStartWizard extends ReportWizardBase
{
	/**
	 * Inputs page. Its active flag follows the template's hasFixedInputs and decides whether
	 * applyOptionSettings copies the order type and comparison values.
	 */
	private SelectReportInputs reportInputs; 
    /**
     * Finish page. The constructor subclasses it so its check-box panel also carries
     * openReportBox, and save() asks it whether to generate the report.
     */
    private FinishPage finishPage;

	/**
	 * Controls from here on are created by OutputOptionsPage.GetPanel or by ChartSetupDialog, so
	 * each one stays null until that page or dialog is first built.
	 */
	private JCheckBox insertChartBox;
	private JCheckBox useHeaderFooterBox;
	
	private JComboBox headerFooterCombo;
	private JComboBox orderByCombo;
	private JComboBox groupByCombo;
	private JComboBox sortOrderCombo;
	private JComboBox formatCombo;
	private JComboBox valueRangeCombo;
	private JComboBox timeRangeCombo;

	/**
	 * showLegendBox, valueRangeCombo and timeRangeCombo are reassigned each time a
	 * ChartSetupDialog is built, so they refer to the latest dialog's controls. The legend box
	 * stays null until the dialog has been opened once.
	 */
	private JCheckBox showLegendBox;
	private JCheckBox colorUrlsBox;
	private JCheckBox excludeEmptyBox;
	
	/**
	 * Package-private and created only when the finish page builds its check-box panel.
	 * applyToTemplate skips the open flag while this is still null.
	 */
	JCheckBox openReportBox;
	private JCheckBox showSummaryOnlyBox;
	private JCheckBox excludeSummaryBox;
    private JButton setupColumnsButton;
    private JLabel setupColumnsLabel; 
	/**
	 * Assigned only when the filter panel finds that the template has a referrer filter.
	 */
	private ReferrerRankFilter referrerFilter ;

	/**
	 * Set to true when the output-options page builds its panel. applyOptionSettings reads that
	 * page's controls only after this, because they are null before.
	 */
	private boolean panelBuilt = false;

	/** The template this wizard edits, as the link manager's report template. */
	public ReportTemplate getTemplate()
	{
		return (ReportTemplate) getSettings();
	}

	/**
	 * Builds the destination panel, the email and FTP pages and the ordered page list. With a null
	 * template the report-type page comes first. With an existing template the inputs page starts
	 * active only when the template's inputs are not fixed.
	 */
	public ReportTemplateStartWizard(AbstractProject project, AbstractUserInterface ui, ReportTemplate template, ProjectResultSet rset)
	{
		super(project,ui,template);

		setResultSet(rset);

		// These base fields must be set before the page list below is built, because emailPage and
		// ftpPage are placed into it directly.
		destinationPanel = new ALMDestinationPanel(project,ui,this);
		emailPage = new EmailPage();
		ftpPage = new FtpPage();

        reportInputs = new SelectReportInputs(this);
        finishPage = new FinishPage()
        {        	
    		@Override
    		protected JPanel createCheckBoxPanel()
    		{
    			JPanel panel = super.createCheckBoxPanel();
    			
    			GridBagConstraints constraints = new GridBagConstraints();
    			// Places the open-report box in column 0, row 2 of the grid-bag panel the base
    			// class returns, anchored left.
    			constraints.gridx = 0; constraints.gridy = 2; 
    			constraints.anchor =  GridBagConstraints.WEST;
    			constraints.weightx = 2;
    			openReportBox = new JCheckBox(UserInterface.getString("open.report"));
    			// With no template yet the box starts checked, which matches onPageAction marking
    			// new templates as open.
    			if (getSettings()==null)
    			{
    				openReportBox.setSelected(true);
    			}
    			else
    			{
    				openReportBox.setSelected(getSettings().isOpen());
    			}
    			panel.add(openReportBox,constraints);
    			return panel;
    		}
        	
        	
        };
		
		// without a template the first page lets the user choose the report type
		WizardPage2[] pages = new WizardPage2[settings == null ? 7 : 6];

		// With no template the slots are: report type 0, inputs 1, output options 2, email
		// settings 3, email 4, FTP 5, finish 6. With a template every page moves down one, so
		// finish lands at index 5, the last of six slots.
		int page = 0;
		
		if(settings == null)
		{
			pages[page] = new ReportTypePanel(this);
			page++;
		}
		pages[page] = reportInputs;

		if(settings != null)
		{
			// For an existing template the inputs page is active only when the inputs are not
			// fixed. For a new template, onPageAction sets this once a type is passed to it.
			reportInputs.SetActive(!settings.hasFixedInputs());
		}
		page++;
		
		pages[page] = new OutputOptionsPage();
		page++;
		pages[page++] = new EmailSettingsPage("Email.SMTPServer","Email.SMTPSender");
		pages[page++] = emailPage;
		pages[page++] = ftpPage;
		// Finish is stored without incrementing page, because it fills the last index of the
		// array.
		pages[page] = finishPage;
		setPages(pages);

	}
	/**
	 * Narrows the base destinationPanel to ALMDestinationPanel, the type the constructor assigned
	 * to it.
	 */
	public ALMDestinationPanel getDestinationPanel()
	{
		return (ALMDestinationPanel)destinationPanel;
	}
	
	public void onPageEnter()
	{
		
	}
	public JPanel createEmptyPanel()
	{
		return new JPanel();
	}
	/**
	 * Only a template whose id is -1, the id onPageAction gives new templates, needs a name.
	 * Cancelling the prompt or entering only whitespace returns false. A name the project already
	 * holds shows a warning and prompts again through recursion, so the method returns only on a
	 * unique name or a cancel. The name is stored as typed; trimming is used only for the blank
	 * check. Existing templates return true at once.
	 */
	@Override
	public boolean checkReportName()
	{		
		if (getSettings().getId() == -1)
		{		
			String reportName = JOptionPane.showInputDialog(AbstractUserInterface.GetFrame(), 
					Message.Arg(Application.getMessages(),"new.report.name"));
			if ((reportName != null) && (reportName.trim().length()!=0)) 
			{
                if(((Project)project).hasReportTemplate(reportName))
				{

					JOptionPane.showMessageDialog(UserInterface.GetFrame(),
											Message.Arg(Application.getMessages(),"duplicate.name"),
											Message.Arg(Application.getMessages(),"warning"),
				                             JOptionPane.WARNING_MESSAGE);
					return checkReportName();
					
				}

				getSettings().setTemplateName(reportName);
				return true;
			}
			else 
				return false;
	
		}
		else
		{
			return true;
		}		
	}

	/**
	 * Receives the chosen report type. An existing template only changes its type. Otherwise a new
	 * template with id -1 is created, opened by default, and given the default path order and
	 * selection for both the save path and the FTP path. It is also handed to any path panels that
	 * already exist, so they edit the same object.
	 */
	@Override
	public void onPageAction(int sel_rep)
	{
		if (settings != null)
		{
			settings.setType(sel_rep);
		}
		else
		{
			settings = new ReportTemplate(-1, sel_rep);
			settings.setOpen(true);
			settings.setPathComponentsOrder(AbstractReportTemplate.DEFAULT_PATH_ORDER);
			settings.setPathSelection(AbstractReportTemplate.DEFAULT_PATH_SELECTION);
			settings.setFtpPathOrder(AbstractReportTemplate.DEFAULT_PATH_ORDER);
			settings.setFtpPathSelection(AbstractReportTemplate.DEFAULT_PATH_SELECTION);
			if (templatePathPanel != null)
			{
				templatePathPanel.SetTemplate(settings);
			}
			if (destinationPanel != null)
			{
				destinationPanel.getTemplatePathPanel().SetTemplate(settings);
			}
		}
        // Every call refreshes the project info: database file, reports folder, project name and
        // id. It then turns the inputs page on unless the template has fixed inputs.
        settings.setProjectInfo(
            project.getDatabase().getDatabaseFile(), AbstractApplication.GetApplicationStorage().getReportsFolder(), 
            project.getProjectName(), project.getProjectId());
		if (settings.hasFixedInputs())
		{
			reportInputs.SetActive(false);
		}
		else
		{
			reportInputs.SetActive(true);
		}
	}

	/**
	 * Copies all page values into the template and registers it with the project. It then runs the
	 * report when the finish page asks to generate it. Returns true in every case.
	 */
	@Override
	public boolean save()
	{
		applyToTemplate();
        if (finishPage.isGenerateSelected())
        {
            ((Project)project).runReport(settings,false);
        }
		return true;
	}

	/**
	 * Copies the output options, then runs the report on the object ReportRenderer.previewCopy
	 * returns for the template, not on the template itself.
	 */
	@Override
	public void initialize()
	{
		applyOptionSettings();
		((Project)project).runReport(ReportRenderer.previewCopy((ReportTemplate)getSettings()),false);
	}
	
	/**
	 * Returns the header/footer id for the combo's current item: the UITemplate's id, or -1 when
	 * the item is the "none" placeholder string or nothing is selected. The combo must already
	 * exist; applyOptionSettings calls this only after panelBuilt is set.
	 */
	public int getSelectedTemplateId()
	{
		Object selected = headerFooterCombo.getSelectedItem();
		if (!(selected instanceof UITemplate))
           return -1;
		else
		  return ((UITemplate)selected).GetId();
	}

	@Override
	public String getSubtitle()
	{
		return "";
	}

	@Override
	public String getTip()
	{
		return "";
	}

	@Override
	public boolean isSkippable()
	{
		return false;
	}

	@Override
	public String getWizardType()
	{
		return "printreports";
	}

	/**
	 * The order of steps matters. buildSummaryPanel copies the option and destination controls
	 * first. The finish page's open flag follows, if that box exists. updateFromProject then runs
	 * before the template is added to the project.
	 */
	private void applyToTemplate()
	{
		buildSummaryPanel();
		if (openReportBox != null) settings.setOpen(openReportBox.isSelected());
		settings.updateFromProject(project, AbstractApplication.GetApplicationStorage().getReportsFolder());
		((Project) project).addReportTemplate(settings);
	}
	
	/**
	 * Copies options before destinations. Neither step touches the template where its controls do
	 * not exist yet.
	 */
	@Override
	public void buildSummaryPanel()
	{
		applyOptionSettings();
		applyDestinationSettings();
	}

	/**
	 * Copies the save, email and FTP choices from the destination pages. Each group's details are
	 * read only while its check box is on, so turning a destination off keeps the template's
	 * earlier details for it.
	 */
	private void applyDestinationSettings()
	{
		// saveToCheckBox is null until the destination controls exist. Nothing is copied before
		// that, not even the archive settings below.
		if(saveToCheckBox == null)
		{
			return;
		}
		settings.setSave(saveToCheckBox.isSelected());
		if(settings.isSave())
		{
			settings.setFileName(destinationPanel.getFileName());
			// When the template disables suffixes, an empty suffix is stored whatever the panel
			// holds.
			settings.setFileSuffix(settings.isSuffixDisabled()?"":destinationPanel.getFileSuffix());
			// A custom folder replaces the path only when the panel returns one; a null folder
			// keeps the previous path. Choosing the project folder stores the project's own path.
			if(!destinationPanel.isProjectFolder() )
			{
				String wasPath = destinationPanel.getFolder();
				if(wasPath != null)
				{
					settings.setPath(wasPath);
				}
			}
			else
			{
				settings.setPath(((Project) project).getProjectPath());
			}
		}
		settings.setEmail(emailCheckBox.isSelected());
		if(settings.isEmail())
		{
			settings.setEmailTo(destinationPanel.getEmailTo());
			settings.setEmailCc(destinationPanel.getEmailCc());
			settings.setEmailBcc(destinationPanel.getEmailBcc());
			settings.setEmailSubjectText(destinationPanel.getEmailSubject());
			settings.setEmailText(destinationPanel.getEmailBody());
			settings.setUseInsertEmailFileText(destinationPanel.getEmailFormat());
			settings.setZip(destinationPanel.getEmailAttachment());
			settings.setEmailOptions(destinationPanel.getEmailOptions());
		}
		settings.setUseFtp(ftpCheckBox.isSelected());
		if(settings.isUseFtp())
		{
			settings.setFtpIds(destinationPanel.getFtpServer());
			settings.setCreateFtpTempletizedPath(destinationPanel.getFtpFolder());
			// The templatized flag comes from templatePathPanel, not from the destination panel.
			settings.setSaveTempletized(templatePathPanel.GetUseTemplatized());
		}

		// Archive and overwrite options are copied whichever destinations are enabled.
		settings.setUploadAsZip(destinationPanel.getArchiveReports());
		settings.setArchiveCount(destinationPanel.getArchiveCount());
		settings.setArchiveFolder(destinationPanel.getArchiveFolder());
		settings.setOverwriteExisting(destinationPanel.getOverwriteExisting());
    }

	/**
	 * Copies the output-options and inputs page values into the template. Title, description,
	 * legend, charts and header/footer are read only after the output page exists. Order type and
	 * comparison values are read only while the inputs page is active.
	 */
	private void applyOptionSettings()
	{
		// the output options controls exist only after their page was built
		if(panelBuilt)
		{
			settings.setTitle(destinationPanel.getReportTitle());
		    settings.setReportDescription(destinationPanel.getReportDescription());
		
			// The legend box exists only after the chart dialog has been opened; until then the
			// template keeps its own legend setting.
			if (showLegendBox!=null) settings.setShowLegend(showLegendBox.isSelected());
			settings.setCharts(insertChartBox.isSelected());
			settings.setUseHeaderFooter(useHeaderFooterBox.isSelected());

			// Stores -1 when header/footer is off. Otherwise it stores the combo's selection,
			// which can itself be -1 for the placeholder.
			if (settings.isUseHeaderFooter())
			{
				settings.setHeaderFooterIdNoDb(getSelectedTemplateId());
			}
			else
			{
				settings.setHeaderFooterIdNoDb(-1);
			}
		}

        if(reportInputs.IsActive())
        {
            ((ReportTemplate) settings).setOrderType(reportInputs.getSelectedDateType());

        	settings.setShowComparison(reportInputs.isShowChangesSelected());
            // The previous-day value matters only for comparisons, so it is stored only while
            // "show changes" is selected.
            if (reportInputs.isShowChangesSelected() )
            {
	    	    settings.setPrevDay(reportInputs.getSelectedDateValue());
            }
        }
	}

	@Override
	protected String getSummaryText()
	{
		return ReportRenderer.getSummaryText((ReportTemplate)getSettings());
	}

	/**
	 * Email server page that can check the project's own email account instead of the global email
	 * setup.
	 */
	public class EmailSettingsPage extends DestinationPage
	{
		public EmailSettingsPage(String emailPath, String globalEmailPath)
		{
			super(emailPath,globalEmailPath);
		}
		/**
		 * Reads the project setting ProjectEmail.UseGlobalEmailForReports, which defaults to true;
		 * when it is true, the base class check decides. Otherwise the project's email account
		 * needs a non-empty address and account name. If either is null or empty, the user is
		 * warned, the project settings are opened, the email box is cleared and false is returned.
		 */
		@Override
		protected boolean checkEmailSettings()
		{
			ProjectSettings2 db = AbstractUserInterface.getInstance2().getCurrentProject().getDatabase();
			boolean useProjectSetup = db.getBooleanSetting("ProjectEmail.UseGlobalEmailForReports",
                    true);

			if(useProjectSetup)
			{
				return super.checkEmailSettings();
			}
			else
			{
				EmailAccount acc = db.getEmailAccount();
				if(			acc.getAddress() == null
						||	acc.getAddress().length() == 0
						||  acc.getAccountName() == null
						||  acc.getAccountName().length() == 0
				)
				{
					String msg = Message.Arg(bundle,"proj.emails.warning.text");

					JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), msg
			                                ,  Message.Arg(bundle,"warning"),
									JOptionPane.WARNING_MESSAGE);

					userInterface.ShowProjectSettings(5);
					emailCheckBox.setSelected(false);
					return false;
				}
				else return true;
			}
		}
	}
	/**
	 * Renders header/footer choices with this one text field, placed at the west of a new panel on
	 * every call. Text longer than 20 characters is cut to its first 17 plus "...", so a
	 * 25-character name shows as 20 characters. The combo's tooltip is set to the full text of the
	 * value rendered last.
	 */
	class HeaderFooterComboRenderer extends JTextField implements ListCellRenderer
	{
		private JComboBox mCombo;

		public HeaderFooterComboRenderer(JComboBox combo)
		{
			 setOpaque(false);
			 mCombo = combo;
		 }

		public Component getListCellRendererComponent(
			JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		{

			JPanel panel = new JPanel(new BorderLayout());

			// Border insets differ by platform: one pixel on every side elsewhere, two pixels on
			// the right only on macOS.
			if (!SystemInfo.isMac())
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			else
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));

			String txt = value.toString();

			mCombo.setToolTipText(txt);
			if (txt.length() > 20)
			{
				txt = txt.substring(0, 17);
				setText(txt +"...");
			}
			else
				setText(txt );

			// Selected or focused cells take the list's selection colors and other cells take its
			// normal colors. This applies to the field and its panel alike.
			if (isSelected || cellHasFocus) {
				this.setForeground(list.getSelectionForeground());
				this.setBackground(list.getSelectionBackground());
				panel.setForeground(list.getSelectionForeground());
				panel.setBackground(list.getSelectionBackground());
			}
			else
			{
				this.setForeground(list.getForeground());
				this.setBackground(list.getBackground());
				panel.setForeground(list.getForeground());
				panel.setBackground(list.getBackground());
			 }

			panel.add(this, BorderLayout.WEST);
			return panel;
		}
	}

    /**
     * Referrer rank filter that writes the chosen index into the wizard's template as soon as the
     * selection changes.
     */
    class ReferrerFilter extends ReferrerRankFilter
	{
    	public ReferrerFilter()
    	{
    		super(false,false);
    	}
    	@Override
    	public void RefreshAfterFilterSelection()
    	{
            ((ReportTemplate)ReportTemplateStartWizard.this.getSettings()).setRankFilterIndex(GetSelectedIndex());
    	}
	}

    /**
     * Modal chart options dialog. The time and value range combos write into the wizard's template
     * as soon as they change. OK writes the range index and legend flag into the template passed
     * in, and Cancel only hides the dialog.
     */
    class ChartSetupDialog extends EscapeDialog
    {
        private ReportTemplate template;
        ChartSetupDialog(ReportTemplate template)
        {
            super(UserInterface.GetFrame(),true);
            setTitle(Message.Arg(Application.getMessages(), "pref.tab.chart"));
            this.template = template;
            setSize(250,250);
            setLocationRelativeTo(UserInterface.GetFrame());
            BuildChartDialog();
        }
        /**
         * Builds the time range row, an optional value range row, the legend box and the OK/Cancel
         * buttons. It assigns the wizard's shared combo and legend fields as it goes.
         */
        private void BuildChartDialog()
        {
            JPanel panel = (JPanel)getContentPane();
            panel.setLayout(new BorderLayout());
            valueRangeCombo = new JCombo();

			timeRangeCombo = new JCombo();
            
		    showLegendBox  = new JCheckBox(Message.Arg(Application.getMessages(),"show.legend"));
			showLegendBox.setSelected(getSettings().isShowLegend());
			
			JLabel timeRangeLabel = new JLabel(Message.Arg(Application.getMessages(), "pref.tab.timerange"));
			JLabel valueRangeLabel = new JLabel(Message.Arg(Application.getMessages(), "maximum.value"));

			// The seven entries take indices 0 to 6, and the template's chart time range index
			// selects among them. Index 6, the last, is the custom range.
			timeRangeCombo.addItem(Message.Arg(Application.getMessages(), "timerange.all"));
			timeRangeCombo.addItem(Message.Arg(Application.getMessages(), "timerange.week"));
			timeRangeCombo.addItem(Message.Arg(Application.getMessages(), "timerange.month"));
			timeRangeCombo.addItem(Message.Arg(Application.getMessages(), "timerange.3month"));
			timeRangeCombo.addItem(Message.Arg(Application.getMessages(), "timerange.6month"));
			timeRangeCombo.addItem(Message.Arg(Application.getMessages(), "timerange.year"));			
			timeRangeCombo.addItem(Message.Arg(Application.getMessages(), "timerange.custom"));
			timeRangeCombo.setSelectedIndex(getSettings().getChartTimeRangeIndex());
			
			// The date tooltip is shown only while the custom range is selected.
			SetRangeTooltip(timeRangeCombo.getSelectedIndex() == 6, getSettings().getChartStartDate(), getSettings().getChartStopDate());

			timeRangeCombo.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// The index is stored at once, before OK is pressed. For the custom
							// range, the range dialog opens on the stored start and stop days and
							// its results replace them. Any other choice stores -1 for both days,
							// clearing a custom range.
							getSettings().setChartTimeRangeIndex(timeRangeCombo.getSelectedIndex());

							if(timeRangeCombo.getSelectedIndex() == 6)
							{
								int ds = getSettings().getChartStartDate();
								int df = getSettings().getChartStopDate();
								SimpleTimeRangeDialog dlg = new SimpleTimeRangeDialog(project,UserInterface.GetFrame(), AbstractApplication.getMessages(),UserInterface.getHelpDialog(),ds,df);
								dlg.ShowDialog(UserInterface.GetFrame());
								int start = dlg.GetStart();
								int stop = dlg.GetStop();

								getSettings().setChartStartDate(start);
								getSettings().setChartStopDate(stop);
							}
							else
							{
								getSettings().setChartStartDate(-1);
								getSettings().setChartStopDate(-1);
							}

							// refresh the start date-end date tooltip on the combobox
							int ds = getSettings().getChartStartDate();
							int df = getSettings().getChartStopDate();
							// -1 is passed as 0 because SetRangeTooltip shows the "beginning" and
							// "today" labels for values of 0 or less.
							SetRangeTooltip(timeRangeCombo.getSelectedIndex() == 6, ds==-1?0:ds, df==-1?0:df);

						}
					}
			);


            JPanel chartOptionsPanel = new JPanel(new BorderLayout());
            chartOptionsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getMessages(), "chart.options")));
            panel.add(chartOptionsPanel,BorderLayout.CENTER);

            JPanel lpanel = new JPanel(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets=new Insets(4,4,4,4);
            constraints.gridx = 0; constraints.gridy = 0; constraints.anchor =  GridBagConstraints.WEST;

            lpanel.add(timeRangeLabel,constraints);
            constraints.gridx = 1; 
            lpanel.add(timeRangeCombo, constraints);
            
            // The value range row appears only when the template offers value ranges. Otherwise
            // the legend takes the row directly below the time range.
            if(BuildValueRangeCombo())
            {
            	constraints.gridy ++;
                constraints.gridx = 0;
                lpanel.add(valueRangeLabel,constraints); 
                constraints.gridx = 1;
                lpanel.add(valueRangeCombo, constraints);
            }
            constraints.gridx = 0; constraints.gridy ++;
            
            // A gridwidth of 2 lets the legend box span both columns.
            constraints.gridwidth = 2; lpanel.add(showLegendBox,constraints);

            constraints.insets = new Insets(5,1,5,5);
            chartOptionsPanel.add(lpanel,BorderLayout.CENTER);

            panel.add(GetButtonsPanel(), BorderLayout.SOUTH);

        }
        /**
         * Shows "min - max" only for the custom item, whose id is -1; for example, 10 and 500 give
         * "10 - 500". Any predefined range clears the tooltip.
         */
        public void SetValueRangeTooltip(int minY, int maxY)
        {
        	 if (((ComboItem)valueRangeCombo.getSelectedItem()).getItemId() != -1)
        		 valueRangeCombo.setToolTipText(null);
        	 else
        	 {
        		 valueRangeCombo.setToolTipText(((Integer)minY).toString() + " - " + ((Integer)maxY).toString());
        	 }
        		
        }
        /**
         * f and t are Julian day numbers, formatted as Gregorian dates with the application's date
         * formatter. A value of 0 or below shows the "beginning" or "today" label instead. When
         * sel is false the tooltip is cleared.
         */
        public void SetRangeTooltip(boolean sel, int f, int t)
        {
        	if (sel)
        	{
        		String firstDate = f <= 0 ?
                  	 	 		Message.Arg(Application.getMessages(), "backup.beginning"):
                  	 	 		Application.GetDateFormatter().formatDate(new JulianDay(f).GetGregorianDate());
		    
		    
	    	    String secondDate = t <= 0 ? 
	    	      			Message.Arg(Application.getMessages(), "backup.today"):
	    	      			Application.GetDateFormatter().formatDate(new JulianDay(t).GetGregorianDate());
	    	    
	    	    timeRangeCombo.setToolTipText(firstDate + " - " + secondDate);
        	}
        	else
        		timeRangeCombo.setToolTipText(null);
        }
        /**
         * OK and Cancel buttons in a flow layout, wired to the two actions below.
         */
        private JPanel GetButtonsPanel()
        {
            JButton okButton=new JButton(Message.Arg(Application.getMessages(), "button.ok"));
            JButton cancelButton=new JButton(Message.Arg(Application.getMessages(), "button.cancel"));

    		JPanel bottomPanel=new JPanel(new FlowLayout());
    		bottomPanel.add(okButton);
    		bottomPanel.add(cancelButton);

    		okButton.addActionListener(new ChartSetupOKAction());
    		cancelButton.addActionListener(new ChartSetupCancelAction());

            return bottomPanel;

        }
        /**
         * Returns false when the template has no value ranges, which leaves the combo empty; OK
         * checks for this. Otherwise one item is added per range id, then a custom item with id -1
         * at index ids.length. The selection comes from the template's chart range index. The
         * listener stores the index at once and asks for custom limits when the custom item is
         * picked.
         */
        private boolean BuildValueRangeCombo()
        {
           int[] ids  = getSettings().getValueRanges();
            if (ids == null) return false;
            for (int i=0;i<ids.length;i++)
            {
                ComboItem item = new ComboItem(ids[i],getSettings().getValueRangeLabel(ids[i]),null,Color.BLACK);
                valueRangeCombo.addItem(item );
            }
            ComboItem customItem = new ComboItem(-1,Message.Arg(Application.getMessages(),"timerange.custom"),null,Color.BLACK);
            valueRangeCombo.addItem(customItem);

            int lsel = settings.getChartPosRangeIndex();
            valueRangeCombo.setSelectedIndex(lsel);
            
           SetValueRangeTooltip(getSettings().getChartMinValue(), getSettings().getChartMaxValue());
            valueRangeCombo.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        getSettings().setChartPosRangeIndex(valueRangeCombo.getSelectedIndex());
                        ComboItem item = (ComboItem)valueRangeCombo.getSelectedItem();

                        if (item.getItemId() == -1)
                        {
                        	InputCustomValues(getSettings().getChartMinValue(),getSettings().getChartMaxValue());
                        	
                        }
                    	
                    }
                }
            );
            valueRangeCombo.setRenderer(new FilterComboRenderer());
            return true;
        }
        /**
         * Asks for custom chart limits, starting from minY and maxY. If the minimum text fails to
         * parse, both limits keep their starting values; if only the maximum fails, the new
         * minimum is paired with the old maximum. A minimum not below the maximum, or a negative
         * limit, shows a warning and asks again with the entered values. For example, 50 and 20
         * are refused, while 0 and 100 are stored and shown in the tooltip.
         */
        protected void InputCustomValues(int minY, int maxY)
        {
        	int min, max;
            RangeDialog dlg = new RangeDialog(minY, maxY, AbstractUserInterface.GetFrame());
            // result 2 means the dialog was cancelled
            if (dlg.getResult() == 2) return;
            String sMin = dlg.getMinValue(), sMax = dlg.getMaxValue();
            min = minY; max = maxY;
            try {min = Integer.parseInt(sMin);max = Integer.parseInt(sMax); }catch (Exception ex){}
            if (min >= max)
            {
            	JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),Message.Arg(Application.getMessages(),"min.max.constraint"));
            	InputCustomValues(min, max);
            }
          else if(min < 0 || max < 0)
            {
            	JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(Application.getMessages(), "min.max.constraint1"));
            	InputCustomValues(min, max);
            }
            else
            {
            	getSettings().setChartMinValue(min);
                // The maximum is passed to the template as a long.
                getSettings().setChartMaxValue((long) max); 
                SetValueRangeTooltip(min, max);
            }
 
        }
		/**
		 * Only hides the dialog. Values the combo listeners already wrote into the template stay
		 * there.
		 */
		class ChartSetupCancelAction extends AbstractAction
		{
			public ChartSetupCancelAction()
			{
			}

			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}

		}
		/**
		 * Writes the value range index only when the value combo has items, which happens only
		 * when the template offers value ranges. It then writes the legend flag and hides the
		 * dialog.
		 */
		class ChartSetupOKAction extends AbstractAction
		{
			public ChartSetupOKAction()
			{

			}

			public void actionPerformed(ActionEvent e) {
			    if (valueRangeCombo.getItemCount()>0)
			    {
                	template.setChartPosRangeIndex(valueRangeCombo.getSelectedIndex());
			    }
                template.setShowLegend(showLegendBox.isSelected());
				setVisible(false);
		    }
		}
    }

	/**
	 * Combo entry pairing a numeric id with a label, an optional icon and a text color. toString
	 * returns the label, so plain renderers display it.
	 */
	class ComboItem
    {
    	ComboItem(int i, String l,Icon ic, Color col)
    	{
    		itemId = i;
    		label = l;
    		icon = ic;
    		color = col;
    	}

    	private int itemId;
    	private String label;
    	private Icon icon;
    	private Color color;

    	public int getItemId()
    	{
    		return itemId;
    	}
    	public String getLabel()
    	{
            return label;
    	}
    	public Icon getIcon()
    	{
    		return icon;
    	}
    	public Color getColor()
    	{
    		return color;
    	}
    	@Override
    	public String toString()
    	{
    		return getLabel();
    	}
    }

    /**
     * Renders ComboItem entries by letting the default renderer set the selection colors, then
     * applying the item's label and icon. The item's color is applied only to unselected rows, so
     * selected rows keep the list's selection foreground. A null value, as when nothing is
     * selected, yields an empty label.
     */
    class FilterComboRenderer extends DefaultListCellRenderer
    {

        public FilterComboRenderer()
        {

        }
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            Component comp =  super.getListCellRendererComponent(list,value, index,  isSelected,  cellHasFocus);

            ComboItem item = (ComboItem)value;
            if (item ==  null)
            {
            	return new JLabel();
            }
            setText(item.getLabel());
            setIcon(item.getIcon());
            if(!isSelected)
            {
            	setForeground(item.getColor());
            }

            return comp;

        }

    }
    /**
     * Output options page covering file format, filters and sorting, and layout. GetPanel builds
     * its panel and also creates the wizard's shared combos and check boxes.
     */
    class OutputOptionsPage implements WizardPage2
	{
		private JButton chartSetupButton, headerFooterSetupButton;


		private ContextHelpSet contextHelp;

		public OutputOptionsPage()
		{

		}
	    public Icon GetIcon(){return null;}
        /**
         * These page callbacks return fixed values: the page always reports ready and never
         * finishes the wizard itself.
         */
        public boolean IsReadyToFinish(){return true;}
    	public Object GetNotReadyMssage(){return "";}
    	public int GetNotReadyDialogType(){return JOptionPane.ERROR_MESSAGE;}
    	public String GetNotReadyMessageTitle(){return "";}
    	public boolean Finish(){return false;}
    	public void Initiate(){}


    	/**
    	 * Builds the filters-and-sorting box, or returns null when the template has no filter ids.
    	 * In that case GetPanel leaves the box out, together with its group-by and order controls.
    	 * Rows are added top-down: group by, order by and sort order, one row per filter with more
    	 * than one value, the referrer filter, then glue.
    	 */
    	private JPanel buildFilterPanel()
    	{
            int [] filterIDs = ReportTemplateStartWizard.this.getSettings().getFilterIds();
            if(filterIDs == null)
            {
                 return null;
            }
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getMessages(),"fiters.and.sorting")));
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets=new Insets(3,5,3,5);
            constraints.anchor =  GridBagConstraints.WEST;
            constraints.fill=GridBagConstraints.NONE;
            constraints.gridx = 0; constraints.gridy = 0;

            if (ReportTemplateStartWizard.this.getSettings().getReportDefinition().hasGroupBy())
            {
            		JLabel grlab = new JLabel(Message.Arg(Application.getMessages(),"group.by"));
            		// sel stays -1 when no group-by value matches the template, which leaves the
            		// combo's default selection in place.
            		int sel = -1; 
            		int [] ids = ReportTemplateStartWizard.this.getSettings().getReportDefinition().getGroupByValues();
            		for (int i=0;i<ids.length;i++)
            		{
            			int id = ids[i];
            			ComboItem item = new ComboItem(id, ReportTemplateStartWizard.this.getSettings().getReportDefinition().getGroupByLabel(id),null,Color.BLACK);
            			if (id == ReportTemplateStartWizard.this.getSettings().getGroupByValue() ) sel = i;
            			ReportTemplateStartWizard.this.groupByCombo.addItem(item);
            		}
            		if ( sel != -1   ) ReportTemplateStartWizard.this.groupByCombo.setSelectedIndex(sel);
            		
            		 constraints.gridx = 0;                 
                     panel.add(grlab,constraints);
                     constraints.gridx = 1;
                     panel.add( ReportTemplateStartWizard.this.groupByCombo,constraints);
                     ReportTemplateStartWizard.this.groupByCombo.addItemListener(
    		new ItemListener()
    		{
    			public void itemStateChanged(ItemEvent e)
    			{
        			 ComboItem item = (ComboItem)ReportTemplateStartWizard.this.groupByCombo.getSelectedItem();
        			 // A selection change fires a deselect event and then a select event.
        			 // Comparing ids first means the template is updated and refreshed against the
        			 // project only once per change.
        			 if (ReportTemplateStartWizard.this.getSettings().getGroupByValue() != item.getItemId() )
        			 {
        			    ReportTemplateStartWizard.this.getSettings().setGroupByValue(item.getItemId());
        			    ReportTemplateStartWizard.this.getSettings().refresh(ReportTemplateStartWizard.this.project);
        			 }
    			}
    		}
    	); 
                     constraints.gridy ++;
            }
            if ( ReportTemplateStartWizard.this.getSettings().getReportDefinition().hasOrderFields())
            {
            
                     int [] ids = ReportTemplateStartWizard.this.getSettings().getReportDefinition().getOrderFields();
                     

                     int sel = -1; 
                     for (int i=0;i<ids.length;i++)
                     {
                         int id = ids[i];
                         ComboItem item = new ComboItem(id, ReportTemplateStartWizard.this.getSettings().getReportDefinition().getOrderLabel(id),null,Color.BLACK);
                         if (id ==  ((ReportTemplate)ReportTemplateStartWizard.this.getSettings()).getOrderBy() ) sel = i;
                         ReportTemplateStartWizard.this.orderByCombo.addItem(item);
                     }
                     if ( sel != -1   ) ReportTemplateStartWizard.this.orderByCombo.setSelectedIndex(sel);
                     ReportTemplateStartWizard.this.orderByCombo.addItemListener(
        new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
            	// Deselect events are ignored, so only the newly selected order field is stored.
            	if (e.getStateChange() == ItemEvent.DESELECTED) return;
                 ComboItem item = (ComboItem)ReportTemplateStartWizard.this.orderByCombo.getSelectedItem();
                 ((ReportTemplate)ReportTemplateStartWizard.this.getSettings()).setOrderBy(item.getItemId());
            }
        }
            ); 
                     // The combo is cleared before the entries are re-added because GetPanel
                     // already filled it with the same two entries. Index 0 is ascending and index
                     // 1 is descending.
                     ReportTemplateStartWizard.this.sortOrderCombo.removeAllItems();
                     ReportTemplateStartWizard.this.sortOrderCombo.addItem(Message.Arg(Application.getMessages(),"asc"));
                     ReportTemplateStartWizard.this.sortOrderCombo.addItem(Message.Arg(Application.getMessages(),"des"));
                     if (((ReportTemplate)ReportTemplateStartWizard.this.getSettings()).isSortAscending())
                     {
                         ReportTemplateStartWizard.this.sortOrderCombo.setSelectedIndex(0);
                     }
                     else
                     {
                         ReportTemplateStartWizard.this.sortOrderCombo.setSelectedIndex(1);
                     }
                     // Any index other than 0 marks the sort as descending.
                     ReportTemplateStartWizard.this.sortOrderCombo.addItemListener(
        new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                ((ReportTemplate)ReportTemplateStartWizard.this.getSettings()).setSortDescending(ReportTemplateStartWizard.this.sortOrderCombo.getSelectedIndex()!=0);
            }
        }
            ); 
                    JLabel orderLabel = new JLabel(Message.Arg(Application.getMessages(),"order"));
                    JLabel orderByLabel = new JLabel(Message.Arg(Application.getMessages(),"order.by"));
                    constraints.gridx = 0; 
                    panel.add(orderByLabel,constraints);
                    constraints.gridx = 1;
                    panel.add(ReportTemplateStartWizard.this.orderByCombo,constraints);
                    constraints.gridy++;
                    constraints.gridx = 0;
                    panel.add(orderLabel,constraints);
                    constraints.gridx = 1;
                    panel.add(ReportTemplateStartWizard.this.sortOrderCombo,constraints);
                    constraints.gridy++;
            
            }
           
            // Builds one combo per filter id from the template's values for that filter. The value
            // equal to the filter's current setting is preselected.
            for(int i = 0; i < filterIDs.length; ++i)
            {
                 constraints.gridx = 0;  
                 JComboBox combo = new JCombo();
                
                 int[] values = ReportTemplateStartWizard.this.getSettings().getFilterValues(filterIDs[i]);
                 int sel = -1;
                 for(int j = 0; j < values.length; ++j)
                 {
                     combo.addItem(new ComboItem(values[j],ReportTemplateStartWizard.this.getSettings().getFilterValueLabel(filterIDs[i],values[j]),ReportTemplateStartWizard.this.getSettings().getFilterValueIcon(filterIDs[i],values[j]),((ReportTemplate)ReportTemplateStartWizard.this.getSettings()).getFilterValueColor(filterIDs[i], values[j])));
                     if(ReportTemplateStartWizard.this.getSettings().getFilter(filterIDs[i]) == values[j])
                     {
                         sel = j;
                     }
                 }
               
                 if(sel != -1)
                 {
                     combo.setSelectedIndex(sel);
                 }
                 // fid is copied into a final local so each listener keeps the id of its own
                 // filter.
                 final int fid = filterIDs[i];
    			combo.addItemListener(
    			   new ItemListener()
    			   {
    				 public void itemStateChanged(ItemEvent e)
    				 {
    				    if (e.getStateChange() == ItemEvent.DESELECTED) return;
    				     ComboItem item=	(ComboItem)((JComboBox)e.getSource()).getSelectedItem();
    					ReportTemplateStartWizard.this.getSettings().setFilter(fid, item.getItemId());
    				}
                   }
    			);

            // Filters with only one value get no row; their combo is built and wired but never
            // added to the panel.
            if (combo.getItemCount() > 1)
            {
                    JLabel filterLabel = new JLabel();
                    filterLabel.setText(ReportTemplateStartWizard.this.getSettings().getFilterLabel(filterIDs[i]));
                    panel.add(filterLabel,constraints);


    			    combo.setRenderer(new FilterComboRenderer());
                     constraints.gridx = 1;
                     panel.add(combo,constraints);
          
                  constraints.gridy++;
           
            }
        }
           
        
         // The referrer filter's component spans both columns and is preselected from the
         // template's rank filter index.
         if(((ReportTemplate)ReportTemplateStartWizard.this.getSettings()).hasReferrerFilter())
         {
            ReportTemplateStartWizard.this.referrerFilter = new ReferrerFilter();
            ReportTemplateStartWizard.this.referrerFilter.SetSelectedIndex(((ReportTemplate)ReportTemplateStartWizard.this.getSettings()).getRankFilterIndex());
            constraints.gridx =0; constraints.gridwidth = 2;
            panel.add(ReportTemplateStartWizard.this.referrerFilter.GetNonButtonComponent() ,constraints);
            constraints.gridwidth = 1;
            constraints.gridy++;
         }
         // Glue in the last row, with weightx 1, takes up the spare width.
         constraints.gridx = 0; constraints.gridwidth = 2; constraints.weightx =1;
         constraints.gridy++;
         panel.add(Box.createGlue(), constraints);
        
         return    panel;

        }
    	    
    	/**
    	 * Builds the layout box: chart toggle and setup, column setup, and header/footer. It then
    	 * adds color URLs, exclude empty sections and the two summary boxes where the template
    	 * supports them. The chart and header/footer controls it places must already exist, so
    	 * GetPanel creates them before calling this.
    	 */
    	private JPanel buildLayoutPanel()
    	{

    		JPanel   layoutPanel = new JPanel(new BorderLayout());
    		JPanel   lpanel = new JPanel(new GridBagLayout());
    		 layoutPanel.add(lpanel, BorderLayout.NORTH);
    		 GridBagConstraints constraints = new GridBagConstraints();
    		 constraints.insets=new Insets(3,5,3,5);
    		 
    		 setupColumnsLabel = new JLabel(Message.Arg(Application.getMessages(),"setup.cols")); 
    		 setupColumnsButton =new JButton(Message.Arg(Application.getMessages(),"setup"));
    		 colorUrlsBox  = new JCheckBox(Message.Arg(Application.getMessages(),"color.urls"));
    		 colorUrlsBox.setSelected(getSettings().isColor());
    		 // The color setting is written to the template at once, although the box is shown
    		 // only when the template supports colored URLs.
    		 colorUrlsBox.addActionListener(
   			   new ActionListener()
   			   {
   				 public void actionPerformed(ActionEvent e)
   				 {
    					ReportTemplateStartWizard.this.getSettings().setColor(colorUrlsBox.isSelected());
   				}
                  }
   			);
    		 // The column setup label and button are shown only for report definitions that have
    		 // columns.
    		 if(ReportTemplateStartWizard.this.getSettings().getReportDefinition().hasColumns()) 
    		 {
    			 setupColumnsButton.setVisible(true);
    			 setupColumnsLabel.setVisible(true);
    		 setupColumnsButton.addActionListener(new ActionListener()
    		 {
				public void actionPerformed(ActionEvent e) 
				{
					// The column order holds positions in the definition's column array, not
					// column ids. A column starts visible when its position appears in that order,
					// at the index where it is found. Every column except the first gets a true
					// spacer flag. For example, with four columns and order {2,0}: column 0 gets
					// pos 1, column 2 gets pos 0, and columns 1 and 3 get pos -1 and start hidden.
					int[] rdc = getSettings().getReportDefinition().getColumns();
					int[]orderIds = ((ReportTemplate)getSettings()).getColumnOrder();
					int len = rdc.length;
					
					TableColumnInfo[] cs = new TableColumnInfo[len];
					
					getSettings().getEnabledColumnFlags();
					
					for(int i = 0; i < len; i++)
					{
						boolean spacer =  i != 0;
						int pos = indexOf(i, orderIds);
						cs[i] = new TableColumnInfo(getSettings().getReportDefinition().getOrderLabel(rdc[i]), Object.class,
						        i, pos, pos != -1,spacer);
					}
					SelectColumns dlg = new SelectColumns(AbstractUserInterface.GetFrame(),
							(Message.Arg(AbstractApplication.getMessages(),"selectcolumns.title")),cs);
					ColumnItem[] sel = dlg.Show();

					// A null result means the dialog was cancelled, and the template is left
					// unchanged.
					if(sel == null)
					{
						return;
					}
					// The flags are indexed by column position; columns missing from the result
					// stay false.
					boolean[] msk = new boolean[len];
					// count selected columns
					int nsel  = 0;
					for(int i = 0; i < sel.length ; i++)
					{
						TableColumnInfo col   = (TableColumnInfo)sel[i];
						msk[col.getIndex()] = col.isVisible();
						if(col.isVisible())
						{
							nsel++;
						}
					}
					
					// The new order lists the visible positions in the sequence the dialog
					// returned. If it returns 2, 0 and 3, all visible, the order becomes {2,0,3}
					// and flags 0, 2 and 3 are set.
					int[] order = new int[nsel];
					int c  = 0;
					// collect the selected columns in their new order
					for(int i = 0; i < sel.length; i++)
					{
						TableColumnInfo col = (TableColumnInfo)sel[i];
						if(col.isVisible())
						{
							order[c++] = col.getIndex();
						}
					}
					getSettings().setEnabledColumnFlags(msk);
					((ReportTemplate)getSettings()).setColumnOrder(order);
				}
    		 });
    		 
    		 }
    		 else 
    		 {
    			 setupColumnsButton.setVisible(false);
    			 setupColumnsLabel.setVisible(false);
    		 }
    		 
    		 
    		 
    		 // Grid rows are: chart box and setup button, column label and button, the
    		 // header/footer box, then the header/footer combo and its setup button indented by 15
    		 // pixels.
    		 constraints.gridx = 0; constraints.gridy = 0; constraints.anchor =  GridBagConstraints.WEST;
    		 lpanel.add(insertChartBox, constraints);
    		 constraints.gridx = 1; 
    		 lpanel.add(chartSetupButton, constraints);
    		 constraints.gridy ++;
    		 constraints.gridx = 0;
    		 lpanel.add(setupColumnsLabel,constraints);
    		 constraints.gridx = 1;
    		 lpanel.add(setupColumnsButton,constraints);
    		 constraints.gridy++;
    		 constraints.gridx = 0; constraints.gridwidth = 2;
    		 lpanel.add(useHeaderFooterBox, constraints);
    		 constraints.gridwidth = 2;
    		constraints.gridy++;
    		 constraints.gridx = 0;
    		 JPanel headerPanel = new JPanel(new GridBagLayout());
    		 GridBagConstraints cns = new GridBagConstraints();
    		 cns.insets=new Insets(0,5,0,3);
    		 cns.anchor =  GridBagConstraints.WEST;
    		 cns.gridx = 0; cns.gridy = 1; 
    		 headerPanel.add(headerFooterCombo, cns);
    		headerFooterCombo.setRenderer(new HeaderFooterComboRenderer(headerFooterCombo));
    		 cns.gridx = 1; 
    		 headerPanel.add(headerFooterSetupButton,cns);
    		 headerPanel.setBorder(BorderFactory.createEmptyBorder(0,15,0,0));
    		 lpanel.add(headerPanel,constraints);
    		 

    		 
    		 constraints.gridwidth = 2;
    		if(((ReportTemplate)getSettings()).supportsColorUrls())
    		{
    			constraints.gridy ++;
    			constraints.gridx = 0;
    			lpanel.add( colorUrlsBox, constraints);
    		}
    		 
		    // Created and wired even when unsupported, but added to the panel only when the
		    // template supports excluding empty sections.
		    excludeEmptyBox = new JCheckBox(Message.Arg(Application.getMessages(),"exclude.empty.sect"));
		    excludeEmptyBox.setSelected( ((ReportTemplate)getSettings()).isExcludeEmptySections());
    		excludeEmptyBox.addActionListener(new ActionListener()
    		{
	    		public void actionPerformed(ActionEvent e)
	    		{
	    			((ReportTemplate)getSettings()).setExcludeEmptySections(excludeEmptyBox.isSelected());
	    		}
    		});
    		if(((ReportTemplate)getSettings()).supportsExcludeEmpty()) 
    		{
    			constraints.gridx = 0;
        		constraints.gridy ++;
        		lpanel.add( excludeEmptyBox,constraints);
    		}
    		
    		
    		
    		showSummaryOnlyBox = new JCheckBox(UserInterface.getString("show.only.summary")); 

    		excludeSummaryBox = new JCheckBox(UserInterface.getString("exclude.summary")); 
	    		
	    		// Summary options appear only for templates with a summary. The two boxes exclude
	    		// each other. Checking "show only summary" while "exclude summary" is on clears
	    		// "exclude summary" in both the box and the template, and the reverse also holds.
	    		if (((ReportTemplate)getSettings()).hasSummary()) 
	    		{
	    			constraints.gridy ++;
		    		constraints.gridx = 0;
	    			lpanel.add(showSummaryOnlyBox, constraints);
	    			constraints.gridy ++;
		    		constraints.gridx = 0;
	    			lpanel.add(excludeSummaryBox, constraints);
	    	
		    		showSummaryOnlyBox.setSelected(((ReportTemplate)getSettings()).isShowOnlySummary());
		    		excludeSummaryBox.setSelected(((ReportTemplate)getSettings()).isExcludeSummary());
		    		
    	    		showSummaryOnlyBox.addActionListener(new ActionListener()
    	    		{
    		    		public void actionPerformed(ActionEvent e)
    		    		{
    		    			((ReportTemplate)getSettings()).setShowOnlySummary(showSummaryOnlyBox.isSelected());
    		    			if ((excludeSummaryBox.isSelected() && showSummaryOnlyBox.isSelected()))
    		    			{
    		    				((ReportTemplate)getSettings()).setExcludeSummary(false);
        		    			excludeSummaryBox.setSelected(false);
    		    			}
    		    		}
    	    		});
    	    		
    	    		excludeSummaryBox.addActionListener(new ActionListener()
    	    		{
    		    		public void actionPerformed(ActionEvent e)
    		    		{
    		    			((ReportTemplate)getSettings()).setExcludeSummary(excludeSummaryBox.isSelected());
    		    			if (excludeSummaryBox.isSelected() && showSummaryOnlyBox.isSelected())
    		    			{
    		    				((ReportTemplate)getSettings()).setShowOnlySummary(false);
        		    			showSummaryOnlyBox.setSelected(false);
    		    			}
    		    		}
    	    		});
	    		}

		
    		// A glue row keeps the controls packed toward the top left.
    		constraints.gridy++;
    
    		constraints.gridwidth = 2; constraints.gridx = 0; constraints.weightx=1;
    		lpanel.add(Box.createGlue(), constraints);
    		
    		layoutPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getMessages(), "layout")));
    		return layoutPanel;
  
            
    	}
    	/**
    	 * Linear search that returns the first index holding val, or -1 when val is absent or src
    	 * is empty.
    	 */
    	private int indexOf(int val, int[] src)
    	{
    		for (int i = 0; i < src.length; ++i) {
				if (src[i] == val) return i;
			}
    		return -1;
    	}
        /**
         * Refills the header/footer combo from the application's stored report templates and
         * preselects the template's current header/footer id. With no stored templates a plain
         * "none" string is added, which getSelectedTemplateId and the combo listener both map to
         * -1.
         */
        private void loadTemplates(boolean force)
        {

            ArrayList templates = AbstractApplication.GetApplicationStorage().getReportTemplates();
    		// The id is read before the combo is cleared and refilled. The item listener attached
    		// in GetPanel rewrites the template's header/footer id whenever the combo reports a
    		// selection change.
    		int selid =   ReportTemplateStartWizard.this.getSettings().getHeaderFooterId();

    		ReportTemplateStartWizard.this.headerFooterCombo.removeAllItems();
            int sel = -1;

    		for (int i=0;i<templates.size();i++)
    		{
    			UITemplate t = ((UITemplate)templates.get(i));
    			if (t.GetId()==selid)
    			{
    				sel=i;
    			}
    			ReportTemplateStartWizard.this.headerFooterCombo.addItem(t);
    		}
    		if (sel!=-1)
    		{
    			ReportTemplateStartWizard.this.headerFooterCombo.setSelectedIndex(sel);
    		}
   
          
            if (ReportTemplateStartWizard.this.headerFooterCombo.getItemCount()==0)
            {
                    ReportTemplateStartWizard.this.headerFooterCombo.addItem(Message.Arg(AbstractApplication.getMessages(),"none"));
                      			
            }
   
        }	
    	/**
    	 * Marks the page as built, then creates its controls in the order the helpers rely on.
    	 * Chart controls, the format combo, the header/footer controls and the group-by, order and
    	 * sort combos all come before buildFilterPanel, buildLayoutPanel and buildFormatPanel
    	 * place them. Most listeners write into the template immediately.
    	 */
    	public JPanel GetPanel()
    	{

    		ReportTemplateStartWizard.this.panelBuilt = true;
    		chartSetupButton =new JButton(Message.Arg(Application.getMessages(),"setup"));
    		insertChartBox  = new JCheckBox(Message.Arg(Application.getMessages(),"insert.chart"));
    		insertChartBox.setSelected(getSettings().isCharts());
    		// The chart setup button is enabled only when charts are inserted and chart setup is
    		// available for the template.
    		chartSetupButton.setEnabled(insertChartBox.isSelected() && ((ReportTemplate)getSettings()).isChartSetupAvailable());
    		insertChartBox.addActionListener(
    			new ActionListener()
    			{
    				public void actionPerformed(ActionEvent e)
    				{
    					chartSetupButton.setEnabled(insertChartBox.isSelected() && ((ReportTemplate)getSettings()).isChartSetupAvailable());
    				}
    			}
    		);

    		chartSetupButton.addActionListener(
    			new ActionListener()
    			{
    				public void actionPerformed(ActionEvent e)
    				{
    					ChartSetupDialog dlg = new ChartSetupDialog((ReportTemplate)getSettings());
    					dlg.setVisible(true);
    				}
    			}
    		);

    		formatCombo = new JCombo();
            int[] set = getSettings().getFormatIds();
            int ssel = -1;
            for (int i=0;i<set.length;i++)
            {
                formatCombo.addItem(new ComboItem(set[i],getSettings().getFormatName(set[i]), null, Color.BLACK));
                // The format whose id equals the template's extension is preselected; with no
                // match the combo keeps its default selection.
                if (getSettings().getExtension() == set[i]) ssel = i;
            }
            if (ssel!=-1)
            {
                formatCombo.setSelectedIndex(ssel);
            }
    		formatCombo.addItemListener(
    			new ItemListener()
    			{
    				// Stores the new format. For chart-capable templates, the chart box and setup
    				// button are enabled only when ReportTemplate.isPdfOrHtml accepts the new
    				// format id.
    				public void itemStateChanged(ItemEvent e)
    				{
    					ComboItem citem = (ComboItem)formatCombo.getSelectedItem();
    					getSettings().setExtension(citem.getItemId());
            			if (getSettings().supportsCharts()) 
            			{
        					insertChartBox.setEnabled(ReportTemplate.isPdfOrHtml(citem.getItemId()));
        					chartSetupButton.setEnabled(ReportTemplate.isPdfOrHtml(citem.getItemId()));
            			}
    				}
    			}
    		);

            
            // Templates without chart support hide and disable both chart controls. Other
            // templates enable them according to the current format.
            if (getSettings().supportsCharts() == false)
            {
                insertChartBox.setEnabled(false);
                chartSetupButton.setEnabled(false);
                insertChartBox.setVisible(false);
                chartSetupButton.setVisible(false);
            }
            else
            {
    			insertChartBox.setEnabled(ReportTemplate.isPdfOrHtml(getSettings().getExtension()));
    			chartSetupButton.setEnabled(ReportTemplate.isPdfOrHtml(getSettings().getExtension())); 

            }
            headerFooterCombo = new JCombo();
    		 headerFooterSetupButton =new JButton(Message.Arg(Application.getMessages(),"setup"));
    		 useHeaderFooterBox = new JCheckBox(Message.Arg(Application.getMessages(),"use.hf"));
    		 useHeaderFooterBox.addActionListener(
    				 new ActionListener()
    				 {
    					 public void actionPerformed(ActionEvent e)
    					 {
    						  headerFooterSetupButton.setEnabled(useHeaderFooterBox.isSelected());
    						  headerFooterCombo.setEnabled(useHeaderFooterBox.isSelected());
    						  getSettings().setUseHeaderFooter(useHeaderFooterBox.isSelected());
    						  
    					 }
    				 });
    		 // The box is selected after its listener is added. setSelected fires no action event,
    		 // so the enabled states are set by hand just below.
    		 useHeaderFooterBox.setSelected(getSettings().isUseHeaderFooter());
      		  headerFooterSetupButton.setEnabled(useHeaderFooterBox.isSelected());
      		  headerFooterCombo.setEnabled(useHeaderFooterBox.isSelected());
              // Maps the combo selection to the template's header/footer id: a UITemplate's id, or
              // -1 for the placeholder or for no selection.
              headerFooterCombo.addItemListener(
                      	new ItemListener(){
                      		public void itemStateChanged(ItemEvent event){
                      			Object item = ((JComboBox)event.getSource()).getSelectedItem();
                      			if (item instanceof UITemplate)
                      			{
                      				UITemplate template = (UITemplate)item;
                  					getSettings().setHeaderFooterIdNoDb(template.GetId());
                      			}
                      			else
                      			{
                 					getSettings().setHeaderFooterIdNoDb(-1);

                      			}
                      		}
                      	}
                      );
              // Filled after the listener is attached, so the listener can rewrite the id during
              // the fill. loadTemplates then reselects the id it read beforehand.
              loadTemplates(true);

    		 // Opens the header/footer manager on the selected template, or with -1 and null for
    		 // the placeholder. The combo is reloaded after showDialog returns, so changes made in
    		 // the manager appear. With no selection the handler returns without showing the
    		 // dialog.
    		 headerFooterSetupButton.addActionListener(new ActionListener()
    		 {
    			public void actionPerformed(ActionEvent e)
    			{
    				 HeaderFooterManager dlg = new HeaderFooterManager(false, project);


    				 Object obj = headerFooterCombo.getSelectedItem();
            		if (obj == null)
            		{
            			return;
            		}
    				 if (obj instanceof UITemplate)
    				 {
    					 UITemplate template = 	(UITemplate)obj;
    				     dlg.selectTemplate(template.GetId(), template.GetName());
    				 }
    				 else
    				 {
    				     dlg.selectTemplate(-1, null);    					 
    				 }
    				 dlg.showDialog();
                     loadTemplates(true);
    			}
    		 });
    		 // These combos must exist before buildFilterPanel fills them. The sort order combo
    		 // gets its entries here, and buildFilterPanel clears and re-adds them.
    		 orderByCombo = new JCombo();
    		 groupByCombo = new JCombo();
    		 sortOrderCombo = new JCombo();
    		 orderByCombo.setRenderer(new FilterComboRenderer());
    		 groupByCombo.setRenderer(new FilterComboRenderer());
    		 
    		 sortOrderCombo.addItem(Message.Arg(Application.getMessages(),"asc"));
    		 sortOrderCombo.addItem(Message.Arg(Application.getMessages(),"des"));

    		// The filter and layout boxes sit side by side in a one-row grid. With no filter box,
    		// the layout box fills the row alone.
    		JPanel secondPanel = new JPanel(new GridLayout(1,2,5,5));
    		JPanel filterPanel = buildFilterPanel();
    		if(filterPanel != null)
    		{
    			secondPanel.add(filterPanel);
    		}
    		secondPanel.add(buildLayoutPanel());

    		JPanel formatPanel = new JPanel(new BorderLayout());
    		formatPanel.add(buildFormatPanel(), BorderLayout.WEST);
    		formatPanel.setBorder(BorderFactory.createCompoundBorder(
    									   BorderFactory.createTitledBorder(Message.Arg(Application.getMessages(),"file.format")),
                                           BorderFactory.createEmptyBorder(0,5,3,0)));
    		
    		// The format box goes on top and the two option boxes below it, stretched horizontally
    		// and anchored to the top left.
    		JPanel mainPanel = new JPanel(new GridBagLayout());
    		
    		GridBagConstraints constraints = new GridBagConstraints();
    		constraints.weightx = 1;
    		constraints.fill = GridBagConstraints.HORIZONTAL;
    		constraints.anchor = GridBagConstraints.NORTHWEST;
    		constraints.gridx = 0;
    		constraints.gridy = 0;
    		
    		mainPanel.add(formatPanel, constraints);
    		constraints.gridy++;
    		mainPanel.add(secondPanel, constraints);
    		

            JPanel panel = new JPanel(new BorderLayout());
            panel.add(mainPanel, BorderLayout.NORTH);
            
    		return panel;
    	}
    	/**
    	 * Places the report format label and the format combo built in GetPanel side by side.
    	 */
    	private JPanel buildFormatPanel()
    	{
    		
           JPanel  fileFormatPanel = new JPanel(new GridBagLayout());
           GridBagConstraints cst = new GridBagConstraints();
           cst.anchor = GridBagConstraints.WEST;
           cst.insets = new Insets(1, 0, 0, 5);
           
           JLabel formatLabel = new JLabel(Message.Arg(Application.getMessages(),"report.format"));
           cst.gridx = 0; cst.gridy = 0;
           fileFormatPanel.add(formatLabel, cst);
           cst.insets = new Insets(1, 0, 0, 5);
           cst.gridx = 1;
           fileFormatPanel.add(formatCombo, cst);
           return fileFormatPanel;
    	}
    	public String GetTabTitle()
    	{
    		return "";
    	}
    	public String GetDescription()
    	{
    		return Message.Arg(Application.getMessages(),"output.options");

    	}
    	public String GetHelpID()
    	{
            return "output";
    	}
    	public boolean IsActive()
    	{
    		return true;
    	}
    	public void SetActive(boolean active)
    	{
    		   
    	}
    	/**
    	 * Built on the first request and cached afterwards. It holds six help topics covering the
    	 * page and its format, filters, layout, columns and header/footer sections.
    	 */
    	public ContextHelpSet GetContextHelp()
    	{
               if( contextHelp != null )
               {
      	            return contextHelp;
               }
               contextHelp = new ContextHelpSet();
               contextHelp.add(ContextHelpFactory.create("repwiz-output",null));
               contextHelp.add(ContextHelpFactory.create("repwiz-output-format",null));
               contextHelp.add(ContextHelpFactory.create("repwiz-output-filters",null));
               contextHelp.add(ContextHelpFactory.create("repwiz-output-layout",null));
               contextHelp.add(ContextHelpFactory.create("repwiz-output-layout-columns",null));
               contextHelp.add(ContextHelpFactory.create("repwiz-output-layout-hf",null));
       
               return contextHelp;
    	}
    	
    	
    }
}
