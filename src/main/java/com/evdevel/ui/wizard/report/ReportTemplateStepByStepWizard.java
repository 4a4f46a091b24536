/*
 * Extends the step-by-step wizard for report templates with Preview and Finish buttons and with
 * button states that depend on the current step. The constructor records whether the first flow,
 * read as a ReportWizardBase, supplies a report template. That flag decides whether a separate
 * Finish button is offered, whether Next is disabled or relabelled on the last page, and from
 * which page Preview becomes available. Preview checks the current page before re-initialising the
 * first flow, and Finish jumps to the end of the wizard.
 */
package com.evdevel.ui.wizard.report;

import com.evdevel.AbstractApplication;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ReportTemplateStepByStepWizard extends StepByStepWizard
{
   protected JButton finishButton;
   protected JButton previewButton;
   
   
   /**
    * True when getReportTemplate returned null in the constructor; it is assigned only after the
    * superclass constructor has finished.
    */
   protected boolean templateMissing;


   public ReportTemplateStepByStepWizard(WizardPage pages[], String title, 
           int cWidth, int cHeight, JFrame parent, String helpKey, 
           HelpDialog howDialog, boolean reallySave, boolean saveAll)
   {
      super(pages, title, cWidth, cHeight, parent, helpKey, howDialog, 
          reallySave, saveAll, false, "ShowReportWizardContextHelp");
      templateMissing = getReportTemplate() == null;
   }

   @Override
   protected JPanel addNextButton(JPanel buttonPanel) 
   {
       JPanel panel = super.addNextButton(buttonPanel);
       
       // Add a finish button
       if ( ! templateMissing) 
       {
           finishButton = new JButton(Message.Arg(AbstractApplication.ds(), "finish")); 
           finishButton.addActionListener(new FinishAction());
           panel.add(finishButton);
       }
       
       return panel;
   }

   @Override
   protected void addBackButton(JPanel buttonPanel)
   {
      // Preview goes before the back button, separated from it by an 8-pixel strut.
      previewButton = new JButton(Message.Arg(AbstractApplication.ds(), "button.preview")); 
      previewButton.addActionListener(new PreviewAction());
      buttonPanel.add(previewButton);
      buttonPanel.add(Box.createHorizontalStrut(8));
      
      super.addBackButton(buttonPanel);
   }

   @Override
   protected void updateNextButtonText()
   {
        if ( ! templateMissing) 
        {
            // disable the Next button on the last step
            if (currentIndex == currentFlow.getPages().length - 1)
            {
                nextButton.setEnabled(false);
            }
            else
            {
                nextButton.setEnabled(true);
            }
            
        }
        else 
        {
            if (currentIndex == currentFlow.getPages().length - 1) 
            {
               nextButton.setText(Message.Arg(AbstractApplication.ds(), "finish"));
            } 
            else
            {
               nextButton.setText(Message.Arg(AbstractApplication.ds(), "button.next"));
            }
        }
        
        if (previewButton != null)
        {
           // Application type 1 enables Preview from index 1 when a template exists and from index
           // 2 when it is missing, and other types need index 2 or more. For example, type 1 with
           // a template at index 1 gives 1 > 0, so Preview is enabled.
           if(AbstractApplication.GetApplicationType() == 1) 
           {
              int  previousStepForFreeVersion =  templateMissing ? 1 : 0;
              if (currentIndex > previousStepForFreeVersion)
              {
                  previewButton.setEnabled(true);
              }
              else
              {
                  previewButton.setEnabled(false);    
              }
           }
           else
           {
              if (currentIndex > 1)
              {
                  previewButton.setEnabled(true);
              }
              else
              {
                  previewButton.setEnabled(false);    
              }
           }
        }
    }

    protected void preview()
    {
        // A page that is not ready blocks the preview and shows its own message, title and dialog
        // type; the first flow is initialised only when it supplies settings.
        if (! currentFlow.getPages()[currentIndex].IsReadyToFinish())
        {
            JOptionPane.showMessageDialog(null, 
                    currentFlow.getPages()[currentIndex].GetNotReadyMssage(), 
                    currentFlow.getPages()[currentIndex].GetNotReadyMessageTitle(), 
                    currentFlow.getPages()[currentIndex].GetNotReadyDialogType());
            return;
        }
        
        if (getReportTemplate() != null)
        {
            ((ReportWizardBase) flows[0]).initialize();
        }
    }
    
    /**
     * Override this if necessary.
     */
    protected AbstractReportTemplate getReportTemplate()
    {
        // Casts flows[0] to ReportWizardBase and uses its settings as the template; a null result
        // marks the template as missing.
        return ((ReportWizardBase) flows[0]).getSettings();
    }
    
    protected AbstractAction createFinishAction()
    {
        return new FinishAction();
    }
    
    class PreviewAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent ev)
        {
            preview();
        }
	}

	class FinishAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent ev)
		{
			// Finish skips all remaining pages through the inherited advanceToEnd.
			advanceToEnd();
		}
	}
}
