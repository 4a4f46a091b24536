/*
 * Base for scheduler wizard pages, giving each the shared wizard object they read and update.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.ui.wizard.WizardPage2;

public abstract class SchedulerStep implements WizardPage2
{
    protected SchedulerWizard settings;
    
    public SchedulerStep(SchedulerWizard settings)
    {
        this.settings = settings;
    }
}
