/*
 * Copies a data directory tree into a target directory while a ProgressDialog is shown, then lets
 * a subclass react through afterCopy and finally clears the source. run drives the sequence: it
 * counts the source files, copies them with copyTree, which advances copiedCount through
 * updateProgress, and stops on a failed copy or a cancel. Otherwise it calls afterCopy before
 * deleting the source entries. Any file whose name starts with global.log is skipped by both the
 * copy and the removal.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public abstract class DataMoveTask implements Runnable {

    private ProgressDialog progress;
    // the global log file is neither copied nor removed from the previous data directory
    private static final String GLOBAL_LOG_FILE = "global.log";
    private int copiedCount;
    private int totalCount = 0;
    private ResourceBundle bundle;
    private JFrame parent;
    private File source;
    protected File target;

    public DataMoveTask(File source, File target, JFrame parent, ResourceBundle stringsBundle) {

        this.bundle = stringsBundle;
        this.parent = parent;

        this.target = target;
        this.source = source;


        this.progress =
                new ProgressDialog(parent, Message.Arg(bundle, "pref.move.data.progress.title"), this.bundle);
    }

    public File getTarget() {
        return target;
    }

    public File getSource() {
        return source;
    }

    /**
     * Runs on the same thread as run, only after a complete, uncancelled copy and before anything
     * is removed from the source, so a subclass can still read the old directory here.
     */
    public abstract void afterCopy();

    public void run() {
        String message = Message.Arg(bundle, "pref.move.data.progress.message", source.getName(), target.getName());
        progress.setMessage(message);

        String note = Message.Arg(bundle, "pref.move.data.filenumber") + " " + source.getName();
        progress.setNote(note);

        progress.pack();
        progress.setLocationRelativeTo(parent);
        progress.setVisible(true);

        // totalCount must be set before copyTree, because updateProgress divides by it to get the
        // percentage.
        totalCount = FileUtils.countFiles(source, 0);
        try {
            // The top-level copyTree returns false when source or target is not an existing
            // directory; nothing has been copied then, so only an error is shown and the source is
            // kept.
            if (!copyTree(source, target)) {
                progress.setVisible(false);
                JOptionPane.showMessageDialog(parent, Message.Arg(bundle, "files.copy.error",
                        source.getPath(), target.getPath()), Message.Arg(bundle, "error"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (IOException e) {
            AbstractApplication.log(Level.SEVERE, Message.Arg(bundle, "files.copy.error",
                    source.getPath(), target.getPath()), e);
            progress.setVisible(false);
            JOptionPane.showMessageDialog(parent, Message.Arg(bundle, "files.copy.error",
                    source.getPath(), target.getPath()), Message.Arg(bundle, "error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A cancel during copying leaves the partial copy in target and the source untouched, and
        // afterCopy is not called.
        if (progress.isCanceled()) {
            return;
        }
        afterCopy();
        message = Message.Arg(bundle, "pref.move.data.remove");
        progress.setMessage(message);
        progress.setNote("");
        progress.pack();
        File[] rmdirs = source.listFiles((FileFilter) null);
        for (int i = 0; i < rmdirs.length; i++) {
            // indexOf(...) == 0 means the name starts with global.log, so global.log.1 is kept in
            // the source as well.
            if (rmdirs[i].getName().indexOf(GLOBAL_LOG_FILE) == 0) {
                continue;
            }
            if (rmdirs[i].isDirectory()) {
                FileUtils.deleteDirectory(rmdirs[i]);
            } else {
                rmdirs[i].delete();
            }
        }

        progress.setVisible(false);
    }

    /**
     * Walks fileFrom depth first, creating each subdirectory under fileTo before recursing into
     * it, and copies files one by one with a cancel check before each. Returns true once a
     * directory level is done, even after a cancel.
     */
    private boolean copyTree(File fileFrom, File fileTo) throws IOException {

        // if both are dirs
        if (fileFrom.isDirectory() && fileTo.isDirectory()) {
            // keep files in internal buffer
            File buff[] = fileFrom.listFiles();

            // copy buffer one by one
            for (int i = 0; i < buff.length; i++) {
                // if dir
                if (buff[i].isDirectory()) {
                    // make target dir
                    File toDir = new File(fileTo, buff[i].getName());
                    toDir.mkdir();

                    // copy recursive
                    copyTree(buff[i], toDir);
                } // files
                else {
                    if (progress.isCanceled()) {
                        return true;
                    }
                    if (buff[i].getName().indexOf(GLOBAL_LOG_FILE) == 0) { // global.log is counted but not copied
                        copiedCount++;
                        continue;
                    }
                    // create target file
                    File toFile = new File(fileTo, buff[i].getName());

                    // do copy
                    FileUtils.copyFile(buff[i], toFile);
                    updateProgress();
                }
            }

            // no problems
            return true;
        } // files
        else {
            return false;
        }
    }

    private void updateProgress() {
        copiedCount++;
        // Integer percentage of files done; for example 3 of 12 files gives 3*100/12 = 25.
        int iProgress = copiedCount * 100 / totalCount;
        progress.setProgress(iProgress);
        // The note shows 0 percent when no files were counted.
        String sProgress = "0";
        if (totalCount != 0) {
            sProgress = Integer.toString(iProgress);
        }
        String note =
                Message.Arg(bundle, "backup.progress", sProgress, Integer.toString(totalCount - copiedCount),
                Integer.toString(totalCount));
        progress.setNote(note);
        progress.pack();
    }
}
