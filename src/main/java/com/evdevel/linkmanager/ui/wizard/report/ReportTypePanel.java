/*
 * Wizard page that lets the user pick a report type from a list. When asked whether it is ready to
 * finish, it tells the owning ReportTemplateStartWizard which template type was chosen. The list
 * and panel are built on the first GetPanel call and reused afterwards.
 */
package com.evdevel.linkmanager.ui.wizard.report;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.simplereportwizard.ReportChoice;
import com.evdevel.ui.simplereportwizard.SimpleReportList;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;

public class ReportTypePanel implements WizardPage2
{
	private SimpleReportList reportList;
	private JPanel panel;
	private ReportTemplateStartWizard wizard;
	private ContextHelpSet contextHelp;
	
  public ReportTypePanel(ReportTemplateStartWizard wizard)
  {
  	this.wizard = wizard;
  }
  
  public Icon GetIcon()
  {
    return null;
  }
  
  public boolean IsReadyToFinish()
  {
  	// Needs GetPanel to have run, since reportList is created there, and needs a selected item;
  	// once the wizard is notified, the check always passes.
  	wizard.onPageAction(reportList.getSelectedItem().getType().getTemplateType());
    return true;
  }
  
  public Object GetNotReadyMssage()
  {
    return "";
  }
  
  public int GetNotReadyDialogType()
  {
    return 0;
  }
  
  public String GetNotReadyMessageTitle()
  {
    return "";
  }
  
  public boolean Finish()
  {
    return true;
  }

  public void Initiate() 
  {
  	int[] options = ReportTemplate.typeOrder;
  	final String[] reportNames = ReportTemplate.reportNames;
  	final String[] reportDescriptions = ReportTemplate.reportDescriptions;
  	  
  	Vector reportChoices = new Vector();
  	// typeOrder sets the display order, and each entry is a type value that indexes the name,
  	// description, thumbnail and icon arrays, so an entry of 3 uses reportNames[3].
  	for (int i = 0; i < options.length; i++) {
			int type = options[i];
			ReportChoice rc = new ReportChoice(reportNames[type],reportDescriptions[type],
					ReportTemplate.reportThumbnails[type],ReportTemplate.reportLargeIcons[type]) {
				@Override
				public AbstractReportTemplate getType() {
					// A fresh ReportTemplate is built on every call, so callers never share one
					// instance.
					return new ReportTemplate(-1,type);
				}
			};
			reportChoices.add(rc);
		}
  	
  	reportList = new SimpleReportList(reportChoices,true,100);
  }

  public JPanel GetPanel()
  {
  	if ( panel != null) return panel;
  	
  	Initiate();

  	panel = new JPanel(new BorderLayout());
  	
  	panel.add(createListPanel(),BorderLayout.CENTER);
  	  
  	panel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

    return panel;
  }

	private JPanel createListPanel()
  {
		JPanel pnlList = new JPanel(new BorderLayout());
		pnlList.add(reportList.createScrollPane(),BorderLayout.CENTER);
	  return pnlList;
  }

	public String GetTabTitle()
  {
    return "";
  }
  
  public String GetDescription()
  {
    return Message.Arg(Application.ds(),"select.rep.type.desc");
  }

  public String GetHelpID()
  {
    return "printreports";
  }

  public boolean IsActive()
  {
    return true;
  }
  
  public void SetActive(boolean active)
  {
  }
  
  public ContextHelpSet GetContextHelp()
  {        
	  // Built once and cached: the base "repwiz-type" topic plus repwiz-type1 through
	  // repwiz-type9, ten entries in all.
	  if(contextHelp != null)
		  return contextHelp;
		  
	  contextHelp = new ContextHelpSet();
	  contextHelp.add(ContextHelpFactory.create("repwiz-type",null));
		  
	  for(int i = 1; i < 10; i++ )
	  {
		contextHelp.add(ContextHelpFactory.create("repwiz-type"+i,null));
	  }     
	  return contextHelp;
  }

}
