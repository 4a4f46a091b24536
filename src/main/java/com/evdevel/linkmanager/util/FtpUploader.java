/*
 * Uploads a project's reports over FTP and builds on the shared uploader base class. For each
 * file, uploadFile may first push the template's internal and external page folders, then sends
 * the file. getLocalDirectory chooses between an output folder and an archive file. When the
 * upload finishes, finishUpload can email a notification that lists the failed uploads.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.AbstractFtpUploader;
import com.evdevel.util.ProgressDialog;

import java.io.File;

public class FtpUploader extends AbstractFtpUploader
{
   public FtpUploader(
      AbstractProject aProject,
      ProgressDialog pDialog)
   {
      super(aProject, pDialog);
   }

   /**
    * Runs after the uploads. The project must be a link-manager Project, or the casts fail.
    */
   @Override
   protected void finishUpload()
   {
      if (destination.isNotifyByEmail())
      {
         new ReportEmailer((Project) project).sendNotification(destination, failedUploads, (Project) project);
      }
   }

   /**
    * The page folders are uploaded only when the destination's publish mode equals 2 and it is not
    * an archive. Each call repeats the folder upload before sending its own file.
    */
   @Override
   protected void uploadFile(
      com.evdevel.util.FtpUploader uploader,
      String sourceFileName)
      throws Exception
   {
      if (destination.getPublishMode() == 2
         && !destination.isArchive())
      {
         uploadPaths(uploader);
      }
      sendFile(uploader, sourceFileName);
   }

   /**
    * Uploads the internal and external pages folders, when they exist.
    * @param uploader com.evdevel.util.FtpUploader the uploader
    */
   private void uploadPaths(com.evdevel.util.FtpUploader uploader) throws Exception
   {
      if (isCanceled())
      {
         uploader.abort();
         return;
      }

      if (uploader == null)
      {
         return;
      }
      String destPath = null;

      String templateInternalPath = destination.getInternalPagesPath();
      if (fileExists(templateInternalPath))
      {
         uploader.selectLocalDirectory(templateInternalPath);
         uploader.uploadCurrentDirectory();
      }

      String templateExternalPath = destination.getExternalPagesPath();
      if (fileExists(templateExternalPath))
      {
         uploader.selectLocalDirectory(templateExternalPath);
         uploader.uploadCurrentDirectory();
      }
   }

   /**
    * Non-archive templates give their output folder, and archive templates give the archive file
    * itself.
    */
   @Override
   protected File getLocalDirectory(AbstractReportTemplate template)
      throws Exception
   {
       if (!template.isArchive())
       {
          String path = template.getOutputPath();
          return new File(path);
       }
       else
       {
          return template.getArchiveFile();
       }
   }
}
