/*
 * Uploads a project's generated report to every FTP profile picked for a report template and
 * reports any uploads that fail. The upload method gathers the template's profile IDs and the
 * project's stored client IDs into one duplicate-free list, reloads the shared ID-to-profile map,
 * then walks the list one profile at a time. Each profile gets its own FtpUploader connection, an
 * optional templated remote directory, and a call to the subclass's uploadFile, which sends files
 * through sendFile. Failures gather in failedUploads and, once every profile has been tried,
 * appear in a table dialog when the UI is on; cancellation through the progress dialog stops each
 * step early.
 */
package com.evdevel.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FTPException;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.FtpUploader;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.TransferOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractFtpUploader implements TransferOptions {

    /**
     * Static, so every uploader instance shares one map; each loadProfiles call replaces it. Keys
     * are the Integer profile IDs, values the FtpProfile objects.
     */
    protected static HashMap profilesById;

    protected AbstractProject project;
    /**
     * Captured once at construction; isCanceled and showFailures consult this copy rather than
     * asking the application again.
     */
    protected boolean showUi;
    /**
     * Static and reassigned by every constructor, so all instances and both inner classes read the
     * bundle set by the most recently built uploader.
     */
    protected static ResourceBundle bundle;
    protected AbstractReportTemplate destination;
    protected ProgressDialog progressDialog;
    protected UserLogger userLogger;
    protected ArrayList failedUploads; /* contains the failed uploads as FtpEntry(address, status) */

    /**
     * Reused across upload calls: it is cleared and refilled each time, and uploadProfileAt
     * indexes into it by position.
     */
    protected ArrayList profileIds = new ArrayList();

    /**
     *  Constructor.
     *
     *@param  project             the project which is beeing updated
     *@param  progressDialog      the parent dialog, may be null for independent
     *      uploaders
     */
    public AbstractFtpUploader(AbstractProject project, ProgressDialog progressDialog) {
        showUi = AbstractApplication.ShowUI();
        bundle = AbstractApplication.getResourceBundle();

        this.project = project;
        // Events are logged under the project's name, so the project must be non-null here.
        this.userLogger = UserLogger.getNamedInstance(this.project.getProjectName());
        this.progressDialog = progressDialog;
    }

    /**
     *  Uploads the report
     *
     *@param  destination  the report template with the ftp destinations for
     *      the current upload
     */
    public void upload(AbstractReportTemplate destination) {
        // Reset at the start of every upload so failures from an earlier run never reach the
        // dialog or suppress the success message.
        failedUploads = null;

        this.destination = destination;
        // Entries equal to -1 in this array are skipped below and never become destinations.
        int[] fileDestinationIds = this.destination.getFtpIds();

        HashSet profiles = new HashSet();
        ArrayList archived_profiles = new ArrayList();

        //get the client profiles for the current report (Inherit client options)
        if (this.destination.isUseProjectClientFtps()) {
            // Only consulted when the template inherits the project's client FTPs; the stored list
            // holds Integer IDs.
            archived_profiles = this.destination.getStoredList(project.getProjectId());
        }

        //put them together without duplicated values
        if (fileDestinationIds != null && fileDestinationIds.length > 0) {
            for (int i = 0; i < fileDestinationIds.length; i++) {
                if (fileDestinationIds[i] != -1) {
                    // The int is autoboxed to Integer, matching the boxed IDs from the stored
                    // list, so an ID present in both sources is kept once. A HashSet does not keep
                    // insertion order, so profiles are not uploaded in the order they were
                    // configured.
                    profiles.add(fileDestinationIds[i]);
                }
            }
        }

        if (archived_profiles != null && archived_profiles.size() > 0) {
            for (int i = 0; i < archived_profiles.size(); i++) {
                profiles.add(((Integer) archived_profiles.get(i)).intValue());
            }
        }

        profileIds.clear();
        profileIds.addAll(profiles);

        // if there are no destinations return
        if (profileIds.size() == 0) {
            // Returns before uploading, so neither the success message nor finishUpload runs for
            // this call.
            userLogger.logEvent(1, 1, Message.Arg(bundle, "ftpupload.ftpdest.notfound", this.destination.getName()));
            return;
        }

        //load the FtpProfiles
        loadProfiles();

        // make destination names
        int num = profileIds.size();
        StringBuffer names = new StringBuffer();
        FtpProfile prof;
        for (int c = 0; c < num; c++) {
            prof = (FtpProfile) profilesById.get(profileIds.get(c));
            if (prof != null) {
                names.append(prof.getName());
                if (c < num - 1) {
                    names.append(", ");
                }
            }
        }

        // Runs every profile in turn; control comes back only after the last one is tried or a
        // cancellation is seen.
        uploadProfileAt(0);

        // show success message
        if ((failedUploads == null || failedUploads.size() == 0)
                && AbstractApplication.GetApplicationStorage().isShowFtpSuccessMessage()
                && !AbstractProject.isUpdateRunning() && AbstractApplication.ShowUI()) {
            // Reached only when no failure was recorded, the user setting asks for it, no project
            // update is running and the UI is shown.
            JOptionPane.showMessageDialog(
                AbstractUserInterface.GetFrame(),
                Message.Arg(AbstractApplication.getResourceBundle(), "ftp.success"),
                Message.Arg(AbstractApplication.getResourceBundle(), "message"),
                JOptionPane.INFORMATION_MESSAGE);
        }

        // release resources
        finishUpload();

    }

    /**
     *  Method called at the end of the upload process.
     */
    protected abstract void finishUpload();

    /**
     *  Determines if the upload has been canceled by a user.
     *
     *@return    true if and only if the upload was canceled
     */
    public boolean isCanceled() {
        // Without a UI or a progress dialog there is nothing to cancel from, so the upload always
        // runs to the end.
        if (showUi && progressDialog != null) {
            return progressDialog.isCanceled();
        } else {
            return false;
        }
    }

    /**
     *  Loads the FtpProfiles from the application storage and puts them
     *  into a HashMap.
     *
     *@return    the profiles indexed by ID
     */
    public static HashMap loadProfiles() {
        // Reassigning the static field also changes the map that every other instance uses from
        // now on.
        profilesById = null;
        profilesById = new HashMap();

        Iterator allProfiles = AbstractApplication.GetApplicationStorage().getFtpProfileManager().getProfiles().iterator();
        FtpProfile fp;
        Integer key;

        while (allProfiles.hasNext()) {
            fp = (FtpProfile) allProfiles.next();
            key = fp.getId();
            // Profiles sharing an ID overwrite each other; the last one returned by the manager
            // wins.
            profilesById.put(key, fp);
        }
        return profilesById;
    }

    /**
     *  profileCounter An offset into profileIds
     *
     */
    private void uploadProfileAt(int profileCounter) {
        // A cancellation ends the recursion without calling showFailures, so no failure dialog
        // appears.
        if (isCanceled()) {
            return;
        }

        // if no more profileIds to upload to, return
        if (profileCounter >= profileIds.size()) {
            // Only this end-of-list branch shows the collected failures.
            showFailures();
            return;
        }
        Integer id = (Integer) profileIds.get(profileCounter);
        FtpProfile profile = (FtpProfile) profilesById.get(id);
        String name;
        if (profile != null) {
            uploadProfile(profile);
        } else {
            name = "";
            // A stored ID with no matching profile is recorded with an empty address, and the loop
            // moves on to the next ID.
            addFailure(name, Message.Arg(bundle, "report.upload.profile.error"));
            AbstractApplication.log(Level.INFO, Message.Arg(bundle, "report.upload.profile.error"));
            userLogger.logEvent(2, 1, Message.Arg(bundle, "log.report.upload.profile.error", destination.getName(), name));
        }
        profileCounter++;
        // Recursion depth equals the number of profiles, one frame per destination.
        uploadProfileAt(profileCounter);
    }

    /**
     *  Uploads the report to the given FTP profile.
     *
     *@param  profile                            The FTP profile to upload to
     */
    private void uploadProfile(FtpProfile profile) {

        if (isCanceled()) {
            return;
        }
        FtpUploader uploader = null;

        String host = profile.getHost();
        int port = profile.getPort();
        String username = profile.getUsername();
        String destinationPath = profile.getDestinationPath();
        String password = null;
        try {
            // If decryption throws, the warning is logged and the connection is still tried with a
            // null password.
            password = profile.getPassword();
        } catch (Exception ex) {
            AbstractApplication.logWithCause(Level.WARNING, Message.Arg(bundle, "decryption.error"), ex);
        }
        int mode = profile.getMode();

        // Default properties for proxy
        String proxyUserName = null;
        int proxyPort = 21;
        String proxyHost = null;
        String proxyPass = null;
        // These defaults are passed on unchanged when the profile does not use a proxy.
        int proxyTypeMode = -10;

        int serverTimeout = profile.getServerTimeout();
        int connectionMode = profile.getConnectionMode();
        boolean useSSL = profile.isUseSsl();
        if (profile.isUseProxy()) {
            proxyUserName = profile.getProxyUserName();
            proxyPort = profile.getProxyPort();
            proxyHost = profile.getProxyHost();
            proxyPass = null;
            try {
                proxyPass = profile.getProxyPassword();
            } catch (Exception ex) {
                AbstractApplication.logWithCause(Level.WARNING, Message.Arg(bundle, "decryption.error"), ex);

            }
            proxyTypeMode = profile.getProxyType();
        }

        String dirname;
        try {
            dirname = getLocalDirectory(this.destination).getAbsolutePath();
            uploader = new FtpUploader(
                ".",
                host,
                port,
                username,
                destinationPath,
                password,
                mode,
                proxyUserName,
                proxyPort,
                proxyHost,
                proxyPass,
                proxyTypeMode,
                useSSL,
                serverTimeout,
                connectionMode,
                bundle,
                profile.isUseProxy(),
                profile.getConnectionSettings());

            if (progressDialog != null) {
                // The uploader only queries this object for transfer options when a progress
                // dialog exists.
                uploader.setTransferOptions(this);
            }
            uploader.connect();

            //	string that will be created on ftp (remote server)
            if (this.destination.isCreateFtpTempletizedPath()) {
                // remotePath always starts with a slash, for example "/a/b".
                String rpath = remotePath(destination);
                //create destinationPath with subDirectories
                uploader.createDirectories(uploader.getRemotePath(), rpath);

                //check to be appended
                if (uploader.getRemotePath().endsWith("/") && rpath.startsWith("/")) {
                    // With a remote path of "/reports/" and rpath "/a/b", the slash is stripped so
                    // the join below gives "/reports/a/b" instead of "/reports//a/b".
                    rpath = rpath.substring(1);
                }

                //update remote desitionationPath
                uploader.setRemotePath(uploader.getRemotePath() + rpath);
            }

            // Checked again after connecting and creating directories, because those steps may
            // take a while before any file is sent.
            if (isCanceled()) {
                uploader.abort();
                return;
            }
            uploadFile(uploader, dirname);
            // Logged only when uploadFile returns without throwing.
            userLogger.logEvent(0, 1, Message.Arg(bundle, "ftpupload.uploadsuccesfull", destination.getTemplateName(), profile.getName()));

        } catch (Throwable ex) {
            if (uploader != null) {
                uploader.closeConnection();
            }
            String name = "";
            // FTPException messages are localized through the bundle; other exceptions use their
            // plain message, with a placeholder text if it is null.
            String message = (ex instanceof FTPException) ? ((FTPException) ex).GetMessage(bundle) : ex.getMessage();
            if (message == null) {
                message = "NULL ERROR MESSAGE?";
            }
            addFailure(
                host + ":" + port,
                Message.Arg(bundle, "ftp.server.response", message));
            AbstractApplication.logWithCause(Level.INFO, message, ex);
            userLogger.logEvent(2, 1, Message.Arg(bundle, "ftpupload.error", destination.getTemplateName(), profile.getName(), Message.Arg(bundle, "ftp.server.response", message)));
        } finally {

            if (uploader != null) {
                try {
                    // Runs on success, error and the cancel return alike; if a clean disconnect
                    // fails, the connection is closed outright and any further error is ignored.
                    uploader.disconnect();
                } catch (Exception ex) {
                    try {
                        uploader.closeConnection();
                    } catch (Exception ex2) {
                    }
                }
            }
        }
    }

    /**
     * Subclasses send the report files from dirname, normally by calling sendFile for each file.
     */
    protected abstract void uploadFile(FtpUploader uploader, String dirname) throws Exception;

    /**
     *  Sends a single file on a <CODE>FtpUploader</CODE>
     */
    protected void sendFile(FtpUploader uploader, String existsCommand) throws Exception {
        if (isCanceled()) {
            // Aborting instead of returning quietly ends a transfer already in progress on this
            // connection.
            uploader.abort();
            return;
        }
        // The exists command has to be set before send so it applies to this file.
        uploader.setExistsCommand(existsCommand);
        uploader.send();
    }

    private String remotePath(AbstractReportTemplate temp) {
        String[] ids = null;
        // Builds the path from the template's chosen FTP path parts, in their configured order,
        // joined with "/".
        String rpath = AbstractReportTemplate.getPathString(temp,
                temp.getFtpPathOrder(),
                temp.getFtpPathSelection(), "/");
        rpath = "/" + rpath;

        return rpath;
    }

    /**
     *  Gets the local directory to upload from
     *
     *@param  temp               The report template
     *@return                    the local directory to upload from
     *@exception  Exception      On error
     */
    protected abstract File getLocalDirectory(AbstractReportTemplate temp)
            throws Exception;

    private void showFailures() {
        // Client e-mail templates, cancelled runs, headless runs and runs with no failures all
        // skip the dialog; a null list means addFailure was never called.
        if (destination.isClientEmail()) {
            return;
        }
        if (isCanceled()) {
            return;
        }
        if (!showUi) {
            return;
        }
        if (failedUploads == null) {
            return; // no failure
        }

        // The dialog displays itself from its constructor, so building it is all that is needed.
        FtpStatusDialog dlg = new FtpStatusDialog(AbstractUserInterface.GetFrame());
    }

    /**
     *  Simple check for existence
     *
     *@param  filename  The filename
     *@return           true if the file exists, false otherwise
     */
    protected boolean fileExists(String filename) {
        if (filename == null) {
            return false;
        }
        // A null name returns false before any File object is created.
        return fileExists(new File(filename));
    }

    /**
     *  Simple check for existence
     *
     *@param  file  A File object
     *@return       true if the file exists, false otherwise
     */
    protected boolean fileExists(File file) {
        if (file == null) {
            return false;
        }
        return file.exists();
    }

    /**
     *  Adds a single failed upload
     *
     *@param  file     the address of the failed upload
     *@param  message  the error message
     */
    protected void addFailure(String file, String message) {
        if (failedUploads == null) {
            // The list is created lazily; showFailures and the success check treat null as no
            // failures.
            failedUploads = new ArrayList();
        }

        FtpEntry fe = new FtpEntry(file, message);
        failedUploads.add(fe);
    }

    /**
     *  FTP Status Dialog.
     */
    class FtpStatusDialog extends EscapeDialog {

        public FtpStatusDialog(JFrame frame) {
            // Everything is built and shown in the constructor; the caller keeps no reference to
            // it.
            super(frame, false);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(GetUploadStatusPanel(), BorderLayout.NORTH);
            setTitle(bundle.getString("error"));
            pack();
            setLocationRelativeTo(AbstractUserInterface.GetFrame());
            setVisible(true);
        }

        /**
         *  Close the dialog
         */
        private void Close() {
            setVisible(false);
            dispose();
        }

        /**
         *  Builds the panel listing the failed uploads.
         *
         *@return    the upload status panel
         */
        private JPanel GetUploadStatusPanel() {
            // The table wraps the live failedUploads list.
            JTable list = new JTable(new FtpTableModel(failedUploads));
            JScrollPane listSP = new CustomScrollPane(list);
            listSP.setPreferredSize(new Dimension(300, 150));

            // panel with button and the list
            JPanel buttonPanel = null;
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            buttonPanel = new JPanel(gridbag);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            // the info: "upload error(s)..."
            String message = Message.Arg(bundle, "report.upload.failed");
            JTextPane messagePane = new JTextPane();
            messagePane.setText(message);
            messagePane.setBackground(new JLabel().getBackground());
            messagePane.setEditable(false);
            // Components are added without constraints first; the addLayoutComponent calls below
            // then register each component's grid cell with the layout.
            buttonPanel.add(messagePane);
            // the error message info in list
            buttonPanel.add(listSP);
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 0;
            // Row 0 stretches only horizontally, so the message keeps its natural height.
            c.fill = GridBagConstraints.HORIZONTAL;
            gridbag.addLayoutComponent(messagePane, c);
            c.gridx = 0;
            c.gridy = 1;
            c.weightx = 1;
            c.weighty = 1;
            // Row 1 takes all the spare vertical space (weighty 1), so the table grows with the
            // dialog.
            c.fill = GridBagConstraints.BOTH;
            gridbag.addLayoutComponent(listSP, c);
            // and the OK button
            c.gridx = 0;
            // The constraints object is reused, so the button row keeps weightx and weighty of 1
            // from the table row; fill NONE and the centre anchor keep the button at its natural
            // size.
            c.gridy = 2;
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(4, 4, 4, 4);
            JButton b = new JButton(Message.Arg(bundle, "button.ok"));
            b.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    Close();
                }
            });
            buttonPanel.add(b, c);

            return buttonPanel;
        }
    }

    /**
     *  For the table containing the failed uploads
     */
    private class FtpTableModel extends AbstractTableModel {

        /**
         * These entries are bundle keys, translated into the header text by getColumnName.
         */
        private String[] kColumnName = {"address", "status"};
        private ArrayList mFtpList = null;

        FtpTableModel(ArrayList ftpList) {
            this.mFtpList = ftpList;
        }

        public int getColumnCount() {
            return kColumnName.length;
        }

        public int getRowCount() {
            // The list must be non-null here; showFailures only builds the dialog once a failure
            // has been added.
            return this.mFtpList.size();
        }

        public String getColumnName(int col) {
            return Message.Arg(bundle, kColumnName[col]);
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int col) {
            FtpEntry ftp = (FtpEntry) this.mFtpList.get(row);
            if (ftp == null) {
                return null;
            }
            // Column 0 shows the address; any other column index falls through to the status.
            switch (col) {
                case 0:
                    // address
                    return ftp.address;
                default:
                    return ftp.status;
            }
        }
    }

    /**
     * One row of the failure table: the address is either "host:port" or empty for a missing
     * profile, and the status is the localized error text.
     */
    public class FtpEntry {

        public String address;
        public String status;

        FtpEntry(String address, String status) {
            this.address = address;
            this.status = status;
        }
    }
}
