/*
 * Lets the user pick a remote folder for an FTP profile by browsing its server. The constructor
 * only builds a ProfileFileSystem for the profile. setOwnerDialog then connects it and, on
 * success, builds and shows the dialog with a FilesTreePanel opened at the profile's folder, so
 * nothing appears until that call. OK passes the panel's current path, as a slash string, to the
 * owner's folder field. OK, Cancel and closing the window each end the connection through
 * disconnectIfConnected.
 */
package com.evdevel.ftpbrowser.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ftpbrowser.ProfileFileSystem;
import com.evdevel.ftpbrowser.ui.tree.FilesTreePanel;
import com.evdevel.ui.FtpProfileDialog;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.Message;
import com.evdevel.util.RemoteFileSystem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Browses the folders of an FTP profile's server to choose the profile's remote folder. It opens
 * on the profile's folder; OK writes the folder shown into the owner's folder field.
 */
public class FtpBrowserDialog
{
    private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();

    private FtpProfile profile;
    private RemoteFileSystem fileSystem;
    private FtpProfileDialog owner;
    private EscapeDialog dialog;
    private FilesPanelBase filesPanel;

    public FtpBrowserDialog(FtpProfile profile)
    {
        this.profile = profile;
        // Only built here; no connection is made until setOwnerDialog.
        this.fileSystem = new ProfileFileSystem(profile, bundle);
    }

    /**
     * Connects to the server and shows the browser over the owner, which receives the chosen
     * folder. Nothing is shown when the connection fails; the failure is told instead.
     */
    public void setOwnerDialog(FtpProfileDialog owner)
    {
        this.owner = owner;
        try
        {
            fileSystem.connect();
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Could not connect to browse " + profile.getServer(), e);
            // The server's last reply is shown when it is not empty, else the exception's message;
            // String.valueOf turns a missing message into the text "null".
            JOptionPane.showMessageDialog(owner, fileSystem.getStatus().length() > 0 ? fileSystem.getStatus()
                    : String.valueOf(e.getMessage()), Message.Arg(bundle, "error"), JOptionPane.ERROR_MESSAGE);
            fileSystem.disconnectIfConnected();
            return;
        }
        show();
    }

    private void show()
    {
        dialog = new EscapeDialog(owner, Message.Arg(bundle, "ftp.folder"), true);
        filesPanel = new FilesTreePanel(dialog, fileSystem);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(Message.Arg(bundle, "button.ok"));
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The current path becomes a slash string with the root's own name left out: root,
                // pub, docs gives "/pub/docs", and the root alone gives "/".
                owner.SetFtpFolderText(FilesPanelBase.getPathString(filesPanel.getCurrentPath()));
                close();
            }
        });
        JButton cancel = new JButton(Message.Arg(bundle, "button.cancel"));
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = (JPanel) dialog.getContentPane();
        content.setLayout(new BorderLayout());
        content.add(filesPanel.getComponent(), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        // Closing by the window frame does not go through close(), so the connection is dropped
        // here too.
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                fileSystem.disconnectIfConnected();
            }
        });

        // toPath splits the saved folder into entries below the root, so the view opens there and
        // reads that folder's entries; a null folder opens the root.
        filesPanel.setPath(FilesPanelBase.toPath(profile.getFolder()));

        dialog.setSize(360, 420);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    private void close()
    {
        dialog.setVisible(false);
        dialog.dispose();
        // A failing disconnect does not reach the buttons: disconnectIfConnected catches it and
        // closes the connection instead.
        fileSystem.disconnectIfConnected();
    }
}
