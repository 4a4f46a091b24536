/*
 * Delivers a finished printable report by uploading it over FTP and/or e-mailing it, as the report
 * template's flags require. When the UI is shown and the template asks for confirmation, a Swing
 * OK/Cancel dialog is displayed first. The two entry points differ in wording and order:
 * deliverReport uploads before deciding on e-mail, while sendReportEmail asks first and uploads
 * regardless of the answer.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.util.FtpUploader;
import com.evdevel.linkmanager.util.ReportEmailer;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.Message;

import javax.swing.JOptionPane;

public abstract class EmailNotifyingReport extends PrintableReport
{

    public EmailNotifyingReport(AbstractProject project, AbstractReportTemplate reportTemplate, boolean isPrintOnly)
    {
        super(project, reportTemplate, isPrintOnly);
    }


    public void sendReportEmail()
    {
        boolean sendReportAndEmail = false;
        // Without the e-mail flag sendReportAndEmail stays false. Without the UI or the
        // confirmation flag, no dialog is shown and sending is allowed.
        if (getReportTemplate().isEmail())
        {  

            if (Application.ShowUI() && getReportTemplate().isSendEmailConfirmation()){
                String msgText;    
                if(getReportTemplate().isNotifyEmail())
                    msgText = Message.Arg( Application.getMessages(), "send.email.notifcation.quest", getReportTemplate().getName());
                else
                    msgText = Message.Arg( Application.getMessages(), "send.email.conf", getReportTemplate().getName());

                int answer = JOptionPane.showConfirmDialog(UserInterface.GetFrame(), msgText,
                        Message.Arg(Application.getMessages(), "warning"), JOptionPane.OK_CANCEL_OPTION);

                // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so pressing OK counts as
                // confirmation.
                sendReportAndEmail = answer == JOptionPane.YES_OPTION;
            }
            else
                sendReportAndEmail = true;
        } 

        // The upload runs whatever was answered in the dialog.
        if(getReportTemplate().isUseFtp()) {
            new FtpUploader(getProject(), null).upload(getReportTemplate());
        }

        // With the notify-email flag set, this method never calls the emailer, even after
        // confirmation.
        if (!getReportTemplate().isNotifyEmail() && sendReportAndEmail)
        {
            new ReportEmailer((Project) getProject()).sendReport(getReportTemplate(), (Project) getProject());
        }    
    }

    @Override
    public void deliverReport() 
    {
        // The upload always happens before any e-mail step and before any dialog.
        if(getReportTemplate().isUseFtp()) {
            new FtpUploader(getProject(), null).upload(getReportTemplate());
        }

        if (getReportTemplate().isEmail())
        {  
            // with an FTP upload and a notification e-mail the report is not mailed here
            if(!getReportTemplate().isUseFtp() || !getReportTemplate().isNotifyEmail()) {

                boolean sendReportAndEmail = true;
                if (Application.ShowUI() && getReportTemplate().isSendEmailConfirmation()){
                    int answer = JOptionPane.showConfirmDialog(UserInterface.GetFrame(), Message.Arg( Application.getMessages(), "send.email.conf", getReportTemplate().getName()),
                            Message.Arg(Application.getMessages(), "warning"), JOptionPane.OK_CANCEL_OPTION);

                    sendReportAndEmail = (answer == JOptionPane.YES_OPTION);
                } 


                // Cancelling only skips the e-mail; an FTP upload that already ran is not
                // affected.
                if(!sendReportAndEmail) return;

                new ReportEmailer((Project)getProject()).sendReport(getReportTemplate(), (Project)getProject());
            }
        } 
    }
}
