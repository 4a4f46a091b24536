/*
 * Reports progress to a ProgressDialog that appears only if the work looks long. The dialog is
 * created on the first setProgress call after delayMillis has passed, and only when the estimate
 * reaches minShowPercent. After that, later values reach it through SwingUtilities.invokeLater,
 * and close hides and drops it once progress reaches maxValue. A child made by the private
 * constructor shares the top-level parent's start time and dialog.
 */
package com.evdevel.util;

import java.awt.Component;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DelayedProgress {

    /**
     * Always the topmost DelayedProgress of a chain, because the constructor resolves
     * parent.parent.
     */
    private DelayedProgress parent;
    private ProgressDialog dialog;
    private String title;
    private String message;
    private Component component;
    private long startTime;
    private int delayMillis = 1000;
    private int minShowPercent = 50;
    private int minValue = 0;
    private int maxValue = 100;
    private int lastProgress;
    private int stepSize;
    private ResourceBundle bundle;

    public DelayedProgress(Component comp, String title, String message, ResourceBundle bundle) {
        this(comp, title, message, null, bundle);
    }

    private DelayedProgress(Component component, String title, String message, DelayedProgress parent, ResourceBundle bundle) {
        this.component = component;
        this.bundle = bundle;
        // Computed from the default 0..100 range, so it is 1; later setMinValue or setMaxValue
        // calls do not change it.
        this.stepSize = (this.maxValue - this.minValue) / 100;
        if (stepSize < 1) {
            stepSize = 1;
        }
        this.title = title;
        this.message = message;
        if (parent != null) {
            this.parent = parent.parent != null ? parent.parent : parent;
            this.startTime = this.parent.startTime;
            this.dialog = this.parent.dialog;
        } else {
            this.startTime = System.currentTimeMillis();
        }

    }

    /**
     * Values below lastProgress + stepSize are ignored, so with stepSize 1 only increases reach
     * the dialog; any value at or above maxValue closes it instead.
     */
    public void setProgress(int progress) {
        if (progress >= maxValue) {
            close();
        } else if (progress >= (lastProgress + stepSize)) {
            lastProgress = progress;
            if (dialog != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ProgressDialog current = dialog;
                        if (current == null) {
                            return;
                        }
                        current.setProgress(progress);
                    }
                });
            } else {
                // Before the dialog exists, delta is the time since start. estTotalTime scales it
                // to the full range: 2000 ms at 20 of 0..100 gives 2000*100/20 = 10000, which is
                // then compared with minShowPercent.
                long delta = (int) (System.currentTimeMillis() - startTime);
                if (delta >= delayMillis) {
                    int estTotalTime;
                    if (progress > minValue) {
                        estTotalTime = (int) (delta * (maxValue - minValue) / (progress - minValue));
                    } else {
                        // At or below minValue no rate can be derived, so the estimate is set to
                        // minShowPercent, which passes the check below.
                        estTotalTime = minShowPercent;
                    }
                    if (estTotalTime >= minShowPercent) {
                        Frame frame = JOptionPane.getFrameForComponent(component);
                        // The dialog is built non-modal and made modal only inside the later
                        // event-thread task, just before it is shown.
                        dialog = new ProgressDialog(frame, title, false, bundle);
                        if (message != null) {
                            dialog.setMessage(message);
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // Reads the field rather than a captured copy, so a close that ran
                                // before this task makes it do nothing.
                                ProgressDialog current = dialog;
                                if (current == null) {
                                    return;
                                }
                                current.setProgress(progress);
                                current.setModal(true);
                                current.setVisible(true);
                            }
                        });
                    }
                }
            }
        }
    }

    public void close() {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public int getDelayMillis() {
        return delayMillis;
    }

    public void setMinShowPercent(int minShowPercent) {
        this.minShowPercent = minShowPercent;
    }

    public int getMinShowPercent() {
        return minShowPercent;
    }

    public void setNote(String note) {
        if (dialog != null) {
            dialog.setNote(note);
        }
    }

    public void setMessage(String message) {
        if (dialog != null) {
            dialog.setMessage(message);
        }

    }

    public boolean isCancelled() {
        return dialog != null && dialog.isCanceled();
    }

    public ProgressDialog getDialog() {
        return dialog;
    }
}
