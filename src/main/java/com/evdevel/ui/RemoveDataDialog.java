/*
 * Asks which date range of a project's stored data to remove and whether to back the project up
 * first, then removes that data on a background task while a progress dialog shows. OK leads
 * through confirmRemoval to startRemoval, which reads the range from the date panel and either
 * runs the removal directly or starts a backup. The backup holds the project lock and passes this
 * object to backupProject as its callback; the progress methods at the end drive the backup
 * dialog. A successful backup reaches runRemoval through onBackupComplete. runRemoval opens a
 * modal progress dialog and starts RemoveDataTask only once that dialog has opened; the task
 * disposes the dialog when it finishes.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.db.DatabaseConnection;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ProgressEventListener;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.ProjectLock;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class RemoveDataDialog implements BackupCallback, ProgressEventListener
{

    /**
     * Application-storage key holding the "back up before removing" choice, so it carries over to
     * the next time the dialog opens.
     */
    private static final String BACKUP_FIRST_KEY = "RemoveDataDialog.kBackupFirst";

    private static final boolean BACKUP_DEFAULT = true;

    private AbstractProject project;

    private EscapeDialog dialog;

    private final static ResourceBundle messages = AbstractApplication.getResourceBundle();

    private DatePanel datePanel;

    private DateFormatter dateFormatter = AbstractApplication.GetDateFormatter();

    /** The start of the interval to remove. Julian format */
    private int startDay;

    /** The end of the interval to remove. Julian format */
    private int endDay;

    /** The dialog used to monitor progress */
    private ProgressDialog progressDialog;

    /**
     * Created by runBackup; the backup progress methods below use it, so they depend on runBackup
     * having run first.
     */
    private ProgressDialog backupProgressDialog;

    /**
     * True only while RemoveDataTask.run is between its first line and finish().
     */
    private boolean running = false;

    /**
     * Created in createBackupCheckBox during showDialog, so confirmRemoval and startRemoval
     * require showDialog to have run.
     */
    private JCheckBox backupCheckBox;

    public RemoveDataDialog(AbstractProject project)
    {
        this.project = project;
    }

    public static void setBackupFirst(boolean value)
    {
        AbstractApplication.GetApplicationStorage().setBoolean(BACKUP_FIRST_KEY, value);
    }

    public static boolean isBackupFirst()
    {
        return AbstractApplication.GetApplicationStorage().getBoolean(BACKUP_FIRST_KEY, BACKUP_DEFAULT);
    }

    /**
     * The content grid takes four rows on gridy 0 to 3: project label, backup check box, date
     * panel, button bar.
     */
    public void showDialog()
    {
        dialog = new EscapeDialog(AbstractUserInterface.GetFrame());
        datePanel = new DatePanel(project, dialog);
        dialog.setTitle(Message.Arg(messages, "removedata.title"));

        JButton OKButton = new JButton(AbstractUserInterface.kOk);
        JButton CancelButton = new JButton(AbstractUserInterface.kCancel);
        OKButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
                confirmRemoval();
            }
        });
        CancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });

        // build the dialog
        JLabel infoLabel = new JLabel(Message.Arg(messages, "removedata.prjname", project.getProjectName()));
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel contentPanel = (JPanel) dialog.getContentPane();
        Insets insets = AbstractUserInterface.GetDialogPadding();
        contentPanel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));

        contentPanel.setLayout(new GridBagLayout());
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.BOTH;

        contentPanel.add(infoLabel, gbc);

        gbc.insets = new Insets(5, 4, 2, 4);
        gbc.gridy++;
        contentPanel.add(createBackupCheckBox(), gbc);

        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.gridy++;
        JPanel datePanelComponent = datePanel.buildPanel();
        datePanelComponent.setBorder(BorderFactory.createTitledBorder(Message.Arg(messages, "pref.tab.timerange")));
        contentPanel.add(datePanelComponent, gbc);

        startDay = 0;
        // A negative endDay marks an open end, which runRemoval replaces with today's Julian day.
        endDay = -1;
        datePanel.reset();

        JButton help = new JButton(AbstractUserInterface.kHelp);
        // A failure to register help is only logged, so the dialog still opens without working
        // help.
        try
        {
            AbstractUserInterface.getHelpDialog().registerHelpButton("removedata", help);
        } catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
        }

        JPanel bottomLeftPanel = new JPanel(new BorderLayout());
        JPanel bottomRightPanel = new JPanel(new GridLayout(1, 2, 8, 8));
        bottomRightPanel.add(OKButton);
        bottomRightPanel.add(CancelButton);

        bottomLeftPanel.add(bottomRightPanel, BorderLayout.EAST);
        bottomLeftPanel.add(help, BorderLayout.WEST);
        JPanel bottomBayPanel = new JPanel(new BorderLayout());
        bottomBayPanel.add(bottomLeftPanel, BorderLayout.NORTH);
        gbc.gridy++;
        contentPanel.add(bottomBayPanel, gbc);

        dialog.pack();
        dialog.setModal(true);
        dialog.setLocationRelativeTo(AbstractUserInterface.GetFrame());

        // widen the packed dialog a little
        Dimension size = dialog.getSize();
        size.width += 50;
        dialog.setSize(size);

        // The dialog is modal, so this call blocks until cancel, dismiss or a removal or backup
        // path disposes it.
        dialog.setVisible(true);
    }

    public void setStartDay(int startDay)
    {
        this.startDay = startDay;
    }

    public void setEndDay(int endDay)
    {
        this.endDay = endDay;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void startRemoval()
    {
        // These overwrite any values given to setStartDay and setEndDay.
        startDay = datePanel.startJulian();
        endDay = datePanel.stopJulian();

        // with a backup first, the removal runs once the backup is complete (onBackupComplete)
        if (backupCheckBox.isSelected())
        {
            runBackup();
        }
        else
        {
            runRemoval();
        }
    }

    private void runRemoval()
    {
        // The modal progress dialog's setVisible blocks until finish() disposes it, so the task
        // is started once the dialog has opened.
        dialog.dispose();
        // Example: with endDay -1, the removal runs up to today's Julian day.
        if (endDay < 0)
        {
            endDay = new JulianDay().GetJulianDay();
        }

        progressDialog = new ProgressDialog(AbstractUserInterface.GetFrame(), Message.Arg(messages, "removedata.title"), false, messages);
        progressDialog.setLocationRelativeTo(AbstractUserInterface.GetFrame());
        progressDialog.setModal(true);
        progressDialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                new RemoveDataTask().start();
            }
        });
        progressDialog.setVisible(true);
        // the task disposes the progress dialog when it is done
    }

    private void runBackup()
    {
        dialog.dispose();
        final String progressMsg = Message.Arg(messages, "backup.zip");
        // UIManager settings are global, so this progress text applies to any ProgressMonitor
        // opened afterwards.
        UIManager.put("ProgressMonitor.progressText", progressMsg);
        backupProgressDialog = new ProgressDialog(AbstractUserInterface.GetFrame(), progressMsg, false, AbstractApplication.getResourceBundle());
        // Stays indeterminate until startBackupProgress supplies the file count.
        backupProgressDialog.setIndeterminate(true);

        BackgroundTask backupTask = new BackgroundTask()
        {
            @Override
            public void run()
            {
                // The lock is per project name and is released in finally, whether the backup
                // succeeds, fails or throws.
                ProjectLock projectLock = new ProjectLock(project.getProjectName());
                boolean done = false;
                try
                {
                    projectLock.acquire();
                    done = AbstractApplication.GetApplicationStorage().backupProject(project.getProjectName(), AbstractApplication.GetApplicationStorage().getBackupDirectory(), RemoveDataDialog.this, null);
                    AbstractProject.updateProjectInfo(0, project.getProjectId(), AbstractApplication.GetApplicationStorage());
                } catch (ProjectBackupRestoreLockException e)
                {
                    AbstractApplication.log(Level.INFO, "Cannot backup: ", e);
                    AbstractApplication.log(Level.SEVERE, Message.Arg(messages, "backup.restore.is.running", e));
                    return;
                } finally
                {
                    projectLock.release();
                }
                // Called only after the lock is released, so the removal never runs while holding
                // the project lock.
                onBackupComplete(done);
            }
        };

        backupTask.start();
    }

    private JComponent createBackupCheckBox()
    {
        backupCheckBox = new JCheckBox(Message.Arg(messages, "backup.before.remove"));
        backupCheckBox.setSelected(isBackupFirst());
        return backupCheckBox;
    }

    private void cancel()
    {
        dialog.dispose();
    }

    private void confirmRemoval()
    {
        // The choice is saved before the confirmation, so it persists even if the user then
        // answers Cancel.
        setBackupFirst(backupCheckBox.isSelected());

        // These locals only feed the question text; the fields are set later by startRemoval.
        int startDay = datePanel.startJulian();
        String start = dateFormatter.format(new JulianDay(startDay).GetGregorianDate());
        int endDay = datePanel.stopJulian();
        String end = dateFormatter.format(new JulianDay(endDay).GetGregorianDate());
        if (JOptionPane.showConfirmDialog(dialog, Message.Arg(messages, "removedata.question", start, end), Message.Arg(messages, "removedata.title"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
        {
            startRemoval();
        }
    }

    public void dismiss()
    {
        dialog.dispose();
    }

    /**
     * This task removes data in background process and sets the state of the project's nodes
     */
    private class RemoveDataTask extends BackgroundTask
    {
        /**
         * Set only when there is at least one entry, so reportProgress never divides by zero.
         */
        private int entryCount;

        public RemoveDataTask()
        {
            super();
        }

        @Override
        public void run()
        {
            running = true;

            // Each list element is an entry name, which is cast to String below.
            ArrayList entries = project.getDatabaseConnection().getEntries(new JulianDay(startDay), new JulianDay(endDay));
            if (entries != null && entries.size() > 0)
            {
                // remove data for each entry

                entryCount = entries.size();

                // Truncate-or-delete decisions in removeEntry compare entries against the first
                // days of the start and end months.
                JulianDay startMonth = monthStart(startDay);
                JulianDay endMonth = monthStart(endDay);

                for (int i = 0; i < entries.size(); i++)
                {
                    // Reported before the entry is processed, so the first step reads 1 of N.
                    reportProgress(i);

                    String entryName = (String) entries.get(i);
                    if (!project.getDatabaseConnection().isVirtualEntry(entryName))
                    {
                        removeEntry(entryName, startMonth, endMonth);
                    }
                    else
                    {
                        // A virtual entry is never removed; the project's schedule status for the
                        // range is updated instead, once for each virtual entry.
                        project.updateScheduleStatus(startDay, endDay);
                    }

                }
            }

            // Set correct States:
            project.setReportState(startDay, endDay);
            // Disposing the progress dialog here ends the blocking setVisible in runRemoval;
            // setStatus then runs after the dialog has closed.
            finish();
            project.setStatus(startDay, endDay);

        }

        /**
         * removes or truncates an entry
         */
        private void removeEntry(String entryName, JulianDay startMonth, JulianDay endMonth)
        {
            int entryJulian = DatabaseConnection.getEntryJulianDay(entryName);

            // && binds tighter than ||. Truncate when the start is not the panel's default and the
            // entry falls on or before the start month's first day, or when the entry falls on or
            // after the end month's first day; otherwise delete the entry whole. Example: range 15
            // Mar to 10 Jun with a chosen start gives month starts 1 Mar and 1 Jun; entries dated
            // March or June are truncated, those in April or May deleted.
            if (!datePanel.isStartDefault() && entryJulian <= startMonth.GetJulianDay() || entryJulian >= endMonth.GetJulianDay())
            {
                // truncate entry
                project.removeData(entryName, startDay, endDay);
            }
            else
            {
                // remove entry
                project.getDatabaseConnection().deleteEntry(entryName);
            }
        }

        private JulianDay monthStart(int day)
        {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new JulianDay(day).GetGregorianDate());
            // Calendar.MONTH counts from 0, so adding 1 gives the month number 1 to 12 for day 1
            // of that month.
            return new JulianDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 1);
        }

        private void reportProgress(int cycle)
        {
            final int iterationNr = cycle + 1;
            // Integer division: with 3 entries the steps show 33, 66 and 100.
            final int progress = iterationNr * 100 / entryCount;
            final String message = Message.Arg(messages, "removedata.message", iterationNr, entryCount);
            // Swing components are updated on the event thread; the update is skipped if the frame
            // or progress dialog is gone.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (AbstractUserInterface.GetFrame() != null && progressDialog != null)
                    {
                        progressDialog.setMessage(message);
                        progressDialog.setProgress(progress);
                    }
                }
            });
        }

        private void finish()
        {
            // Without a frame the progress dialog is left undisposed, but running is still
            // cleared.
            if (AbstractUserInterface.GetFrame() != null)
            {
                progressDialog.dispose();
            }
            running = false;
        }
    }

    /**
     * On success the removal continues with the range startRemoval stored; on failure only the
     * input dialog is disposed.
     */
    public void onBackupComplete(boolean success)
    {
        if (success)
        {
            runRemoval();
        }
        else
        {
            dialog.dispose();
        }
    }

    public void closeBackupProgress()
    {
        backupProgressDialog.dispose();
    }

    public void advanceBackupProgress()
    {
        backupProgressDialog.IncrementProgress();
    }

    public void startBackupProgress(int nfiles)
    {
        // Shows the backup dialog and switches it from indeterminate to a bar counting nfiles
        // steps, which advanceBackupProgress increments one at a time.
        backupProgressDialog.setVisible(true);
        backupProgressDialog.setIndeterminate(false);
        backupProgressDialog.SetMaxProgress(nfiles);
    }

}
