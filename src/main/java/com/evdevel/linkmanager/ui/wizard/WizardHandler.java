package com.evdevel.linkmanager.ui.wizard;

import java.util.Vector;

import javax.swing.JPanel;

/**
 * WizardHandler controls the behavior of the wizard dialog.
 */
public interface WizardHandler {
	void onOpen();

	Vector getPages();

	/**
	 * A non-null panel makes WizardDialog show it instead of the pages.
	 */
	JPanel getHeaderPanel();

	boolean isValid();

	String getValidationMessage();

	void onFinish();

	/**
	 * When true, WizardDialog skips the page readiness checks and page Finish calls.
	 */
	boolean handlesFinish();

	String getHelpId();
}
