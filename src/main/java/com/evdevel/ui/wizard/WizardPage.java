package com.evdevel.ui.wizard;

/**
 * One flow of a StepByStepWizard: the steps it shows in order and what happens when it finishes.
 * The wizards name their hooks in several ways (onFinish, finishWizard, save, generateLinkPages;
 * getImagePath for getIconPath; getHelpId for getHelpID ...). Each hook answers "nothing to add"
 * by default, and the members that StepByStepWizard calls take every name of the same hook into
 * account, so a wizard works whichever name it overrides.
 */
public abstract class WizardPage
{
    private WizardStep[] steps;
    private StepByStepWizard wizard;

    public WizardPage(WizardStep[] steps)
    {
        this.steps = steps;
    }

    public void setWizard(StepByStepWizard wizard)
    {
        this.wizard = wizard;
    }

    public StepByStepWizard getWizard()
    {
        return wizard;
    }

    public WizardStep[] getSteps()
    {
        return steps;
    }

    public void setSteps(WizardStep[] steps)
    {
        this.steps = steps;
    }

    public void setPages(WizardStep[] pages)
    {
        setSteps(pages);
    }

    /**
     * The steps as pages. Every step given by the wizards is a WizardPage2.
     */
    public WizardPage2[] getPages()
    {
        if (steps == null)
            return null;
        WizardPage2[] pages = new WizardPage2[steps.length];
        System.arraycopy(steps, 0, pages, 0, steps.length);
        return pages;
    }

    /**
     * Checked when the last step finishes: every readiness hook must agree. The name prompts
     * (validateName, checkReportName, isReadyToFinish of the trigger wizard) come last, so they
     * are shown only when nothing else stops the finish.
     */
    public boolean readyToFinish()
    {
        return canFinish() && isReadyToFinish() && validateName() && checkReportName();
    }

    /**
     * Runs the finish hooks in turn and stops at the first that fails.
     */
    public boolean performFinish()
    {
        return onFinish() && finishWizard() && save() && generateLinkPages();
    }

    /**
     * Called when the wizard window closes or is cancelled.
     */
    public void close()
    {
        onClose();
    }

    public String getName()
    {
        return firstOf(new String[] { getTitle(), getWizardTitle(), getCaption(), getPageKey() });
    }

    public String getSummary()
    {
        return firstOf(new String[] { getDescription(), getWizardDescription(), getHeader() });
    }

    public String getHelpID()
    {
        return firstOf(new String[] { getHelpId(), getWizardHelpID() });
    }

    public String getIconPath()
    {
        return getImagePath();
    }

    /**
     * The label of the Next button on the last step; null keeps the standard Finish.
     */
    public String getFinishText()
    {
        return getActionLabel();
    }

    public String getNotReadyMessage()
    {
        return getInvalidMessage();
    }

    public String getNotReadyTitle()
    {
        return firstOf(new String[] { getNotReadyMessageTitle(), getErrorTitle() });
    }

    public int getNotReadyDialogType()
    {
        return getNotReadyType();
    }

    private static String firstOf(String[] values)
    {
        for (int i = 0; i < values.length; i++)
            if (values[i] != null)
                return values[i];
        return null;
    }

    // readiness hooks
    public boolean canFinish() { return true; }
    public boolean isReadyToFinish() { return true; }
    public boolean validateName() { return true; }
    public boolean checkReportName() { return true; }

    // finish and close hooks
    public boolean onFinish() { return true; }
    public boolean finishWizard() { return true; }
    public boolean save() { return true; }
    public boolean generateLinkPages() { return true; }
    public void onClose() {}
    public String getFinishMessage() { return null; }
    public String getActionLabel() { return null; }

    // texts
    public String getTitle() { return null; }
    public String getWizardTitle() { return null; }
    public String getCaption() { return null; }
    public String getPageKey() { return null; }
    public String getDescription() { return null; }
    public String getWizardDescription() { return null; }
    public String getDescriptionKey() { return null; }
    public String getHeader() { return null; }
    public String getSubtitle() { return null; }
    public String getFooter() { return null; }
    public String getNotes() { return null; }
    public String getTip() { return null; }
    public String getWizardType() { return null; }
    public String getHelpId() { return null; }
    public String getWizardHelpID() { return null; }
    public String getImagePath() { return null; }

    // not-ready message
    public String getInvalidMessage() { return null; }
    public String getNotReadyMessageTitle() { return null; }
    public String getErrorTitle() { return null; }
    public int getNotReadyType() { return WizardPage2.WARNING_TYPE; }

    // cancelling and step order
    public boolean isCancellable() { return true; }
    public boolean isCancelEnabled() { return true; }
    public boolean confirmOnCancel() { return false; }
    public String getCancelMessage() { return null; }
    public boolean isSkippable() { return false; }
    public int getPageType() { return 0; }
    public int getInitialStep() { return 0; }
    public int getFirstPageIndex() { return 0; }
}
