/*
 * Swing manager for a project's list of report templates. LoadList copies the project's sorted
 * templates into mTemplates and sorts them again, FillList mirrors that vector into the mList
 * combo, and SelectInList or ListSelection loads the chosen template's data and shows its HTML
 * summary in mSummary. Delete and rename both finish by calling LoadList, FillList and
 * SelectInList in that order, because the combo is built from mTemplates and the summary from the
 * combo's entries. New, edit, generate and preview hand the selected template to the Project, and
 * new and edit hide this window first.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.AbstractReportTemplateUIManager;
import com.evdevel.ui.JCombo;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * The casts of mProject to Project throughout rely on the constructor having been given a Project.
 */
public class ReportTemplateUIManager extends AbstractReportTemplateUIManager {

    /**
     * Constructor of the object.
     */
    public ReportTemplateUIManager( Project project ) {
        super( project );
    }

    @Override
    protected void SelectInList() {
        // With no templates nothing is selected and the summary keeps whatever text it had;
        // otherwise the first entry is selected and summarised.
        if ( mTemplates.size() > 0 ) {
            mList.setSelectedIndex( 0 );

            ReportTemplate report = (ReportTemplate) mTemplates.elementAt( 0 );
            // Loads the template's data from the project database and application settings before
            // the summary HTML is rendered from the template.
            report.loadData(
                mProject.getDatabase().getDatabaseOperation(),
                AbstractApplication.GetApplicationStorage().getSettings(),
                mProject.getProjectName(),
                mProject.getProjectId() );

            mSummary.setText( ReportRenderer.reportSummaryHtml( report ) );

            // Scrolls the summary back to its top after its text is replaced.
            mSummary.setCaretPosition( 0 );
        }
    }


    /**
     * Creates the combo with its template renderer on first use and otherwise empties it, so
     * repeated calls never duplicate entries; the entries then follow the order of mTemplates.
     */
    private void FillList() {
        if ( mList == null ) {
            mList = new JCombo();
            mList.setRenderer( new ReportTemplateListRenderer() );
        } else {
            mList.removeAllItems();
        }

        //! Add to combo box.
        for ( int i = 0; i < mTemplates.size(); i++ ) {
            Object rt = mTemplates.get( i );
            mList.addItem( rt );
        }

        mList.repaint();
    }


    @Override
    protected void LoadList() {
        ArrayList list = ( (Project) mProject ).getSortedTemplates();

        // A null result from the project becomes an empty vector, so later size checks see zero
        // templates rather than null.
        if ( list == null ) {
            mTemplates = new Vector();
        } else {
            mTemplates = new Vector( list );
        }

        // The comparator's order is applied on top of the project's own ordering, so mTemplates
        // ends up in comparator order.
        Collections.sort( mTemplates, new ReportTemplateComparator() );
    }


    @Override
    protected void NewAction() {
        // Hides this window before the project starts creating a new template.
        setVisible( false );

        ( (Project) mProject ).createReportTemplate();
    }


    @Override
    protected void EditAction() {
        setVisible( false );

        // Hides the window and asks the project to show the template currently chosen in the
        // combo.
        ReportTemplate report = (ReportTemplate) mList.getSelectedItem();
        ( (Project) mProject ).showReportTemplate( report );
    }


    @Override
    protected void DeleteAction() {
        // Asks for confirmation with a localized message naming the template, and only a Yes
        // answer deletes it.
        ReportTemplate report = (ReportTemplate) mList.getSelectedItem();
        String msg = Message.Arg(
            Application.GetResourceBundle(),
            "delete.rep.confirm",
            report.getName() );

        String warning = Message.Arg(
            Application.GetResourceBundle(),
            "warning" );

        int choice = JOptionPane.showConfirmDialog( this,
                msg,
                warning,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE );
        boolean toDelete = ( choice == JOptionPane.YES_OPTION );

        if ( toDelete == true ) {
            // Removes the template from application storage and then from the project's list, so
            // the following LoadList no longer sees it.
            Application.GetApplicationStorage().deleteReportTemplate( report );

            ( (Project) mProject ).removeReportTemplate(
                (AbstractReportTemplate) report );

            // Rebuilds mTemplates, then the combo from it, then the summary from the combo's first
            // entry.
            LoadList();
            FillList();
            SelectInList();

            // Once the last template is deleted there is nothing left to manage, so the window is
            // hidden.
            if ( mTemplates.size() == 0 ) {
                //! list is empty
                setVisible( false );
            }
        }
    }


    /**
     * Renames an existing report template.
     *
     * @param bCopy whether the renamed template is saved as a new copy
     */
    @Override
    protected void RenameAction( boolean bCopy ) {
        ReportTemplate report = (ReportTemplate) mList.getSelectedItem();
        String msg = Message.Arg(
            Application.GetResourceBundle(),
            "new.report.name" );
        String newName = JOptionPane.showInputDialog(
            UserInterface.GetFrame(),
            msg );

        // A cancelled input dialog returns null and a blank entry is ignored; either way the
        // template is left unchanged.
        if ( newName == null || newName.trim().length() == 0 ) {
            return;
        }

        // A name the project already has shows a warning and then prompts again through a
        // recursive call, and this call returns once that inner call finishes.
        if ( ( (Project) mProject ).hasReportTemplate( newName ) == true ) {
            String message = Message.Arg(
                Application.GetResourceBundle(),
                "duplicate.name" );
            String title = Message.Arg(
                Application.GetResourceBundle(),
                "warning" );
            JOptionPane.showMessageDialog(
                UserInterface.GetFrame(),
                message,
                title,
                JOptionPane.WARNING_MESSAGE );

            //! Try for another name.
            RenameAction( bCopy );

            return;
        }

        // For a copy the id is reset to -1 before the save below.
        if ( bCopy == true ) {
            report.setId( -1 );
        }

        // Records whether this template's id, as a string, is among the project's selected report
        // ids.
        boolean selected = false;
        Collection templateIds =
            AbstractApplication.GetApplicationStorage().getSelectedReportIds(
                mProject.getProjectId() );

        if ( templateIds != null ) {
            selected =
                templateIds.contains(
                    String.valueOf( report.getId() ) );
        }

        // For a rename, a selected template is removed from the selected set before saving and
        // added back afterwards with the id it has after the save, so the selection follows the
        // renamed template.
        if ( bCopy == false ) {
            if ( selected == true ) {
                AbstractApplication.GetApplicationStorage().setSelectedReportId(
                    mProject.getProjectId(),
                    report.getId(),
                    false
                );
            }
        }

        report.setTemplateName( newName );
        report.save(
            mProject,
            AbstractApplication.GetApplicationStorage().getSettings() );

        if ( bCopy == false ) {
            if ( selected == true ) {
                AbstractApplication.GetApplicationStorage().setSelectedReportId(
                    mProject.getProjectId(),
                    report.getId(),
                    true
                );
            }
        }

        // A copy also saves its data to the project database and makes the project reload its
        // templates, so the new copy can appear in the list.
        if ( bCopy == true ) {
            report.saveData(
                mProject.getDatabase().getDatabaseOperation(),
                AbstractApplication.GetApplicationStorage().getSettings() );

            ( (Project) mProject ).initReportTemplates();
        }

        // Refreshes list and summary; afterwards the first template is selected, not necessarily
        // the renamed one.
        LoadList();
        FillList();
        SelectInList();
    }


    /***************************************************************************
     * Generate the report.
     **************************************************************************
     */
    @Override
    protected void GenerateAction() {
        ReportTemplate report = (ReportTemplate) mList.getSelectedItem();

        // Without a selected template there is nothing to generate.
        if ( report == null ) {
            return;
        }

        ( (Project) mProject ).createReport(
            report.getId(),
            false );
    }


    /***************************************************************************
     * Reacts to the selection of another item in the report template list.
     * Enables and disables the buttons according to the specific action
     * that may be applied over the selected report, and refreshes
     * the report template summary.
     **************************************************************************
     */
    @Override
    public void ListSelection() {
        // Buttons are updated before the null check, so they also reflect an empty selection.
        EnableButtons();

        ReportTemplate report = (ReportTemplate) mList.getSelectedItem();

        // An empty selection clears the summary instead of loading data.
        if ( report == null ) {
            mSummary.setText( "" );
            return;
        }

        // Same load-then-render steps as SelectInList, applied to whichever template is now
        // selected.
        report.loadData(
            mProject.getDatabase().getDatabaseOperation(),
            AbstractApplication.GetApplicationStorage().getSettings(),
            mProject.getProjectName(),
            mProject.getProjectId() );

        mSummary.setText( ReportRenderer.reportSummaryHtml( report ) );

        mSummary.setCaretPosition( 0 );
    }


    /***************************************************************************
     * Opens a preview of the selected report template.
     **************************************************************************
     */
    @Override
    protected void PreviewAction() {
        ReportTemplate report = (ReportTemplate) mList.getSelectedItem();

        // Without a selection no preview is opened.
        if ( report == null ) {
            return;
        }

        ( (Project) mProject ).openReport( report );
    }
}
