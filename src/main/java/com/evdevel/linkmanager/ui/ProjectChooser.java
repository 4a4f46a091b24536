/*
 * Project chooser whose ShowDialog returns false without showing anything in three cases: the
 * preference turns it off, no projects are listed, or only one project exists and autoOpenOnSingle
 * is false. Otherwise it preselects a lone project, adds the main panel, hides the splash and
 * opens as a modal 270 by 300 dialog.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Splash;
import com.evdevel.ui.AbstractProjectChooserDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.SystemInfo;

import java.awt.Image;

public class ProjectChooser extends AbstractProjectChooserDialog {

	public ProjectChooser(Image image) {
		super(image);
	}

	// call Splash.HideSplash()
	@Override
	public boolean ShowDialog(boolean showAlways, boolean autoOpenOnSingle) {

		// on Linux the splash is hidden before the dialog is shown
		if (SystemInfo.isLinux()) {
			Splash.HideSplash();
		}		
		
		// showAlways overrides the "ShowProjectChooser" preference, which counts as true when it
		// is unset.
		boolean lshown = showAlways ? true : mPrefs
				.GetBoolean("ShowProjectChooser", true);

		if (!lshown)
			return false;

		if (mFileModel.getSize() == 0)
			return false;

		if (mFileModel.getSize() == 1) {
			if (!autoOpenOnSingle)
				return false;
			mProjectsList.setSelectedIndex(0);
		}
		getContentPane().add(GetMainPanel());

		setModal(true);
		setSize(270, 300);
		setLocationRelativeTo(AbstractUserInterface.GetFrame());
		mProjectsList.ensureIndexIsVisible(mProjectsList.getSelectedIndex());
		// Hidden here on every platform. Outside Linux, an early return above leaves the splash
		// untouched.
		Splash.HideSplash(); 
		setVisible(true);


		return true;

	}

	public void Show() {
		ShowDialog(false, false);
	}

	public boolean WasClosed() {
		return false;
	}

}
