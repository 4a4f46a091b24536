/*
 * A project-manager report page that lists the active project's stored logger events, reusing the
 * table panel of a modal logger dialog. createContent builds the dialog under the owner window and
 * embeds its panel in this page. inputChanged keeps the latest input event and reloads only while
 * the page is active. loadData reads the events from the project and restores the previously
 * selected row.
 */
package com.evdevel.userlogger;

import com.evdevel.ConfigurationException;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.projectmanager.ProjectManagerController;
import com.evdevel.ui.projectmanager.ReportsComponentBase;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LoggerPage extends ReportsComponentBase {

	/**
	 * Owner of the embedded dialog; createContent treats it as a Frame and otherwise casts it to
	 * Dialog, so it must be one of the two.
	 */
	private Window ownerWindow;

	private JPanel panel;

	private LoggerDialog loggerDialog;

	public LoggerPage(ProjectManagerController pmController, Window ownerWindow) {
		super(pmController);

		this.ownerWindow = ownerWindow;
	}

	@Override
	protected Component createContent() {

		panel = new JPanel(new BorderLayout());

		// use the parent frame or dialog as owner of the logger dialog
		if (ownerWindow instanceof Frame) {
			loggerDialog = new LoggerDialog((Frame) ownerWindow, AbstractUserInterface.getAppTitle(), true);
		} else {
			loggerDialog = new LoggerDialog((Dialog) ownerWindow, AbstractUserInterface.getAppTitle(), true);
		}

		// Only the dialog's panel is shown here; loggerDialog is created in this method, so
		// loadData depends on createContent having run first.
		panel.add(loggerDialog.GetPanel(), BorderLayout.CENTER);

		return panel;
	}

	@Override
	public void inputChanged(InputChangedEvent changedEvent) {
		// Stored even while inactive, so the next loadData still reads the hint of the latest
		// change.
		lastInputEvent = changedEvent;

		if (isActive()) {
			refresh();
		}
	}

	@Override
	public String getPageTitle() {
		return Message.Arg(resources, "events.information"); //$NON-NLS-1$
	}

	@Override
	public void loadData() throws ConfigurationException {
		// update from storage
		ProjectInformation activeProject = getProjectInformation(7);

		if (activeProject != null && !activeProject.IsReset()
				&& !activeProject.HasDBVersionChanged()) {
			// Captured before FillModel replaces the table rows, which would lose the selection.
			int selectedRow = loggerDialog.GetSelectedRow();

			int inputHint = getInputHint(lastInputEvent);

			// A hint of -2 refreshes the project family before the events are read from the
			// project.
			if (inputHint == -2) {
				// refresh active project family
				controller.getProjectFamily().refresh(activeProject);
			}

			// get logger events for page
			ArrayList logger_entries = activeProject.GetLoggerEvents();

			// refresh
			loggerDialog.FillModel(logger_entries);

			// restore the last row selected
			restoreRowSelection(selectedRow);
		} else {
			// project has been reset
			// or db version has changed -> no data for this project
			loggerDialog.FillModel(null);
		}
	}

	/**
	 * Swing components must be touched on the event dispatch thread, so the selection is restored
	 * at once there and queued with invokeLater from any other thread.
	 */
	private void restoreRowSelection(final int row) {
		if (EventQueue.isDispatchThread()) {
			loggerDialog.RestoreRowSelection(row);
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					loggerDialog.RestoreRowSelection(row);
				}
			});
		}
	}
}
