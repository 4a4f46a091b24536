/*
 * Wizard page where the user picks which update stages the schedule runs: gathering from search
 * engines with two sub-options, link checking with an extra step, and reciprocal and broken-link
 * checks. The first GetPanel call runs initComponents, which creates the checkboxes, loads their
 * state from the wizard's schedule and wires the enable rules, and then lays them out. Later calls
 * return the cached panel. IsReadyToFinish copies the boxes back into the same schedule. The
 * wizard switches this page on and off through SetActive.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SchedulerUpdatePage implements WizardPage2 
{

	/**
	 * Set by initComponents; it guards GetPanel against a rebuild and stops IsReadyToFinish from
	 * reading checkboxes that do not exist yet.
	 */
	private boolean panelBuilt = false;
	/**
	 * Starts false and changes only through SetActive, which SchedulerWizard.setMode calls.
	 */
	private boolean active = false;
	private JPanel panel;

	private JCheckBox checkLinksBox;
	private JCheckBox updateFromSesBox;
	private JCheckBox indexedPagesBox;
	private ResourceBundle bundle = AbstractApplication.getResourceBundle();
	private JLabel step1Label;
	private JLabel step2Label;
	private JCheckBox reciprocalBox;
	private JLabel step3Label;
	private JCheckBox brokenBox;
	private JCheckBox firstUpdateBox;
	private JCheckBox secondUpdateBox;
	private SchedulerWizard wizard;
	private ContextHelpSet contextHelp;

	public String GetHelpID() {
		return "prjupdate";
	}

	public SchedulerUpdatePage(SchedulerWizard wizard)
	{
		this.wizard = wizard;
	}
	
	public Icon GetIcon() {
		return null;
	}

	/**
	 * Writes every checkbox into the wizard's schedule and always reports ready. Each value is
	 * stored whether or not its box is enabled, so a disabled box still passes on its last
	 * selected state.
	 */
	public boolean IsReadyToFinish()
	{
		// nothing to store while the page was never shown
		if (!panelBuilt)
			return true;
		SchedulerTemplate f = wizard.getSchedule();
		f.setUpdateStep1(updateFromSesBox.isSelected());
		f.setIndexedPages(indexedPagesBox.isSelected());
		f.setUpdateStep1OnlyLinksCount(firstUpdateBox.isSelected());
		f.setUpdateStep2(checkLinksBox.isSelected());
		f.setUpdateStep2GetPR(secondUpdateBox.isSelected());
		f.setUpdateStep3(reciprocalBox.isSelected());
		// Both step-3 flags take the reciprocal box's value, so they are always stored equal.
		f.setUpdateStep3ParseLinks(reciprocalBox.isSelected());
		f.setUpdateBrokenLinks(brokenBox.isSelected());
		return true;
	}

	

	public boolean Finish() {
		return true;
	}

	/**
	 * Builds on the first call only; later calls return the same panel, so checkbox states are not
	 * reloaded from the schedule afterwards.
	 */
	public JPanel GetPanel() {
		if (panelBuilt) return panel;
		initComponents();
		
		JLabel imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(JLabel.LEFT);
		imageLabel.setVerticalAlignment(JLabel.CENTER);
		imageLabel.setBackground(Color.WHITE);
		imageLabel.setOpaque(true);
		imageLabel.setBorder(BorderFactory.createEmptyBorder(5,20,5,0));

		JLabel bg = new JLabel(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/update.png")));		
		bg.setBackground(Color.WHITE);
		bg.setOpaque(true);
		
		JPanel optionsPanel = createOptionsPanel();
		panel = new JPanel(new BorderLayout());
		panel.add(optionsPanel, BorderLayout.NORTH);
		return panel;
	}

	/**
	 * Lays out three numbered sections in a GridBagLayout. In each, the step icon spans two rows
	 * in column 0 and the main checkbox sits in column 1. A description label below is indented
	 * 21px, followed by the sub-options. Five-pixel struts separate the sections.
	 */
	private JPanel createOptionsPanel()
	{
		JPanel options = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// These hold the default weightx (0) and insets (all zero) of a fresh GridBagConstraints,
		// so each row can change them and then restore the defaults.
		double tmpWeight = c.weightx;
		Insets tmpInsets = c.insets;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 2;
		options.add(step1Label, c);
		step1Label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		c.gridheight = 1;
		
		c.gridx++;
		options.add(updateFromSesBox, c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1;
		c.gridy++;
		JLabel desc1 = new JLabel (AbstractUserInterface.wrapHtmlParagraph(Message.Arg(AbstractApplication.getResourceBundle(), "gather.from.ses"), false));
		c.insets = new Insets(tmpInsets.top, 21, tmpInsets.bottom, tmpInsets.right);
		c.weightx = 1;
		c.gridheight = 2;
		options.add(desc1, c);
		c.weightx = tmpWeight;
		c.gridheight = 1;

		c.gridy++;
		c.gridy++;
		c.insets = new Insets(tmpInsets.top, 16, tmpInsets.bottom, tmpInsets.right);
		options.add(firstUpdateBox, c);
		c.gridy++;
		c.insets = new Insets(tmpInsets.top, 16, tmpInsets.bottom, tmpInsets.right);
		options.add(indexedPagesBox, c);
		c.insets = tmpInsets;
		c.anchor = GridBagConstraints.WEST;

		c.weightx = tmpWeight;
		c.gridheight = 1;
		c.gridy++;
		c.insets = tmpInsets;
		
		// The separator strut spans three columns and has weight 1, so it stretches the full width
		// of the grid.
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,0,6,0);
		c.weightx = 1;

		options.add(Box.createVerticalStrut(5), c);
		
		c.insets = tmpInsets;
		c.weightx = tmpWeight;
		c.gridwidth = 1;
		c.gridheight = 2;
		c.gridy++;
		c.gridx = 0;
		step2Label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		options.add(step2Label, c);
		c.gridheight = 1;
		c.gridx++;
		options.add(checkLinksBox, c);
		
		c.gridy++;
		c.insets = new Insets(tmpInsets.top, 21, tmpInsets.bottom, tmpInsets.right);
		JLabel desc2 = new JLabel (AbstractUserInterface.wrapHtmlParagraph(Message.Arg(AbstractApplication.getResourceBundle(), "start.step2"), false));
		c.weightx = 1;
		c.gridheight = 2;
		options.add(desc2, c);
		c.weightx = tmpWeight;
		c.gridheight = 1;
		c.gridy++;
		c.gridy++;
		c.insets = new Insets(tmpInsets.top, tmpInsets.left, tmpInsets.bottom, tmpInsets.right);
		options.add(secondUpdateBox, c);
		c.gridheight = 1;
		
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,0,6,0);
		c.weightx = 1;
		options.add(Box.createVerticalStrut(5), c);

		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = tmpInsets;
		c.weightx = tmpWeight;
		c.gridwidth = 1;
		c.gridheight = 2;
		c.gridy++;
		c.gridx = 0;
		step3Label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		options.add(step3Label, c);
		c.gridheight = 1;
		c.gridx++;
		options.add(reciprocalBox, c);
		
		c.insets = new Insets(tmpInsets.top, 21, tmpInsets.bottom, tmpInsets.right);
		c.gridy++;
		JLabel desc3 = new JLabel (AbstractUserInterface.wrapHtmlParagraph(Message.Arg(bundle, "start.step3"), false));
		c.weightx = 1;
		options.add(desc3, c);
		c.gridy++;
		c.insets = new Insets(10,0,6,0);
		options.add(brokenBox, c);
		
		options.setBorder(BorderFactory.createEmptyBorder(20,50,5,50));
		return options;
	}
	
	/**
	 * Requires wizard.getSchedule() to be non-null, since every box's initial state is read from
	 * it. Listener registration and the setSelected calls are ordered so the initial enabled
	 * states come out right.
	 */
	private void initComponents()
	{
		step1Label = new JLabel(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/no1.png")));
		step2Label = new JLabel(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/no2.png")));
		step3Label = new JLabel(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/no3.png")));
		updateFromSesBox = new JCheckBox(Message.Arg(bundle, "update.from.ses"));
		updateFromSesBox.setFocusable(false);
		firstUpdateBox = new JCheckBox(Message.Arg(bundle, "first.update.secount"));		
		firstUpdateBox.setFocusable(false);
		indexedPagesBox = new JCheckBox(Message.Arg(bundle, "gather.indexed.pages"));		
		indexedPagesBox.setFocusable(false);
		indexedPagesBox.setSelected(wizard.getSchedule().isIndexedPages());
		secondUpdateBox = new JCheckBox(Message.Arg(bundle, "second.update.pr"));
		secondUpdateBox.setFocusable(false);
		// With a null button, CheckBoxEnabler only enables firstUpdateBox when updateFromSesBox
		// becomes selected and disables it when it is cleared.
		updateFromSesBox.addItemListener(new CheckBoxEnabler(null, firstUpdateBox));
		
		updateFromSesBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				indexedPagesBox.setEnabled(updateFromSesBox.isSelected() && !firstUpdateBox.isSelected());				
			}			
		});
		
		checkLinksBox = new JCheckBox(Message.Arg(bundle, "update.check.links"));
		checkLinksBox.setFocusable(false);
		// Listeners on updateFromSesBox fire only if this call changes its state. When the
		// schedule value is false, no event fires, so the next line sets firstUpdateBox's enabled
		// state explicitly.
		updateFromSesBox.setSelected(wizard.getSchedule().isUpdateStep1());
		firstUpdateBox.setEnabled(updateFromSesBox.isSelected());
		firstUpdateBox.setSelected(wizard.getSchedule().isUpdateStep1OnlyLinksCount());
		// Indexed pages are enabled only when gathering is on and the links-count-only option is
		// off. For example, gathering on with that option off gives enabled, and gathering on with
		// it on gives disabled. This is computed here because firstUpdateBox's listener is added
		// only after its value was loaded.
		indexedPagesBox.setEnabled(updateFromSesBox.isSelected() && !firstUpdateBox.isSelected());
		firstUpdateBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				indexedPagesBox.setEnabled(updateFromSesBox.isSelected() && !firstUpdateBox.isSelected());				
			}			
		});
		checkLinksBox.setSelected(wizard.getSchedule().isUpdateStep2());
		secondUpdateBox.setSelected(wizard.getSchedule().isUpdateStep2GetPR());
		reciprocalBox = new JCheckBox(Message.Arg(bundle, "update.reciprocal"));
		reciprocalBox.setFocusable(false);
		reciprocalBox.setSelected(wizard.getSchedule().isUpdateStep3());
		brokenBox = new JCheckBox(Message.Arg(bundle, "check.broken"));
		brokenBox.setFocusable(false);
		brokenBox.setSelected(wizard.getSchedule().isUpdateBrokenLinks());
		
		panel = new JPanel(new BorderLayout());
		panelBuilt = true;
	}

	public Object GetNotReadyMssage() {
		return null;
	}

	public int GetNotReadyDialogType() {
		return 0;
	}

	public String GetNotReadyMessageTitle() {
		return "";
	}

	public void Initiate() 
	{
	}

	public String GetTabTitle() {
		return "";
	}
	
	public String GetDescription() {
		return Message.Arg(AbstractApplication.getResourceBundle(), "update.desc");
	}
	
	public boolean IsActive() {
		return active;
	}
	
	public void SetActive(boolean active)
	{
		this.active = active;		
	}
	
	public ContextHelpSet GetContextHelp(){
		if (contextHelp != null)
			return contextHelp;
		contextHelp = new ContextHelpSet();
		contextHelp.add(ContextHelpFactory.create("scheduler-update-type", null));
		return contextHelp; 
	}
	
	/**
	 * Item listener that enables an optional button and checkbox while the watched item is
	 * selected and disables them when it is deselected; null targets are skipped.
	 */
	private static class CheckBoxEnabler implements ItemListener {
		private JButton button;
		private JCheckBox checkBox;
		
		CheckBoxEnabler(JButton button, JCheckBox checkBox) {
			this.button = button;
			this.checkBox = checkBox;
		}
		
		public void itemStateChanged(ItemEvent e) {
			if (button != null)
				button.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
			if (checkBox != null)
				checkBox.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
		}
	}

}
