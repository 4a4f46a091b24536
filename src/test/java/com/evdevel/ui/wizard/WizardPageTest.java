package com.evdevel.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The wizards name their finish and readiness hooks in several ways (NewProjectWizard:
 * validateName, finishWizard, getInvalidMessage; the report wizard: checkReportName, save;
 * the link page wizard: generateLinkPages). StepByStepWizard asks readyToFinish and then
 * performFinish; each hook must be reached whatever its name.
 */
public class WizardPageTest
{
    @Test
    public void hooksAreReachedUnderEveryName()
    {
        final ArrayList calls = new ArrayList();
        final boolean[] nameValid = { false };
        WizardPage newProject = new WizardPage(null)
        {
            public boolean canFinish() { return true; }
            public boolean validateName() { calls.add("validateName"); return nameValid[0]; }
            public boolean finishWizard() { calls.add("finishWizard"); return true; }
            public String getInvalidMessage() { return "invalid name"; }
            public String getErrorTitle() { return "error"; }
            public int getNotReadyType() { return WizardPage2.ERROR_TYPE; }
            public String getImagePath() { return "dialogimg.png"; }
            public String getHelpId() { return "gettingstarted"; }
        };

        // a refused name stops the finish, with the wizard's own message
        assertFalse(newProject.readyToFinish());
        assertEquals("invalid name", newProject.getNotReadyMessage());
        assertEquals("error", newProject.getNotReadyTitle());
        assertEquals(WizardPage2.ERROR_TYPE, newProject.getNotReadyDialogType());

        nameValid[0] = true;
        assertTrue(newProject.readyToFinish());
        assertTrue(newProject.performFinish());
        assertEquals("[validateName, validateName, finishWizard]", calls.toString());
        assertEquals("dialogimg.png", newProject.getIconPath());
        assertEquals("gettingstarted", newProject.getHelpID());

        WizardPage report = new WizardPage(null)
        {
            public boolean checkReportName() { calls.add("checkReportName"); return true; }
            public boolean save() { calls.add("save"); return false; }
            public boolean generateLinkPages() { calls.add("generateLinkPages"); return true; }
        };
        calls.clear();
        assertTrue(report.readyToFinish());
        // a failed save ends the finish there
        assertFalse(report.performFinish());
        assertEquals("[checkReportName, save]", calls.toString());
    }
}
