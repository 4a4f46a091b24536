/*
 * Final wizard page: it always reports ready, finishes without doing any work, and shows a check
 * icon beside a wrapped setup message. GetPanel builds its panel once and returns the cached one
 * afterwards, and GetContextHelp likewise builds its help set once. Most other WizardPage2 methods
 * return fixed values: null, 0 or true.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FinishPage implements WizardPage2 {
	private JPanel panel;
	private JLabel textLabel;
	private JLabel subLabel;
	private JLabel iconLabel;
        private ContextHelpSet contextHelp;

	/**
	 * No page icon.
	 */
	public Icon GetIcon() {
		return null;
	}

	public boolean IsReadyToFinish() {
		return true;
	}

	/**
	 * Never needed, because IsReadyToFinish always returns true; the not-ready type, title and tab
	 * title are null or 0 for the same reason.
	 */
	public Object GetNotReadyMssage() {
		return null;
	}

	public int GetNotReadyDialogType() {
		return 0;
	}

	public String GetNotReadyMessageTitle() {
		return null;
	}

	/**
	 * Nothing to do on finish; returning true lets the wizard finish.
	 */
	public boolean Finish() {
		return true;
	}

	public void Initiate() {
	}

	public String GetDescription() {
		return Message.Arg(Application.getResourceBundle(), "newprj.finishdesc");
	}

	/**
	 * Always reports page index 0.
	 */
	public int getPageIndex() {
		return 0;
	}

	public boolean isCancellable() {
		return true;
	}

	public JPanel GetPanel() {
		// Built only once; later calls return the same panel and labels.
		if ( panel != null ) {
			return panel;
		}
		panel = new JPanel(new GridBagLayout());
		 GridBagConstraints gbcon = new GridBagConstraints();
		// The icon is loaded through the system class loader from a resource path on the
		// classpath.
		iconLabel = new JLabel(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/check.png")));
		// The icon sits in column 0 of row 1 and spans one cell.
		gbcon.gridx = 0;
		gbcon.gridy = 1;
		gbcon.gridwidth = 1;
		gbcon.anchor = GridBagConstraints.WEST;
		gbcon.insets = new Insets(4, 0, 10, 5);
		gbcon.fill = GridBagConstraints.HORIZONTAL;
		panel.add(iconLabel, gbcon);
		iconLabel.setBorder( BorderFactory.createEmptyBorder( 4, 20, 0, 10 ));
		// The same constraints object is reused, so the text label keeps row 1, the WEST anchor
		// and the horizontal fill, and weightx 1.0 gives it all extra width.
		gbcon.weightx = 1.0;
		gbcon.gridx = 1;
		textLabel = new JLabel(UserInterface.wrapHtml( Message.Arg(Application.getResourceBundle(), "new.prj.setup" )));
		textLabel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 20 ));
		gbcon.insets = new Insets(4, 0, 10, 4);
		// The text spans two columns, starting at column 1.
		gbcon.gridwidth = 2;
		panel.add(textLabel, gbcon);
		return panel;
	}

	public String GetTabTitle() {
		return null;
	}

	public String GetHelpID() {
            return "gettingstarted";
	}

	public boolean IsActive() {
            return true;
	}

	/**
	 * Active state is ignored; IsActive always returns true.
	 */
	public void SetActive(boolean active) {
	}

    public ContextHelpSet GetContextHelp() {
        // Created once with a single entry and cached.
        if ( contextHelp == null ) {
            contextHelp = new ContextHelpSet();
            contextHelp.add(ContextHelpFactory.create("newprj-finish", null));
        }
        return contextHelp;
    }
}
