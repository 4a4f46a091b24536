/*
 * Builds and runs the keyword-analysis preferences tab, whose Swing controls edit phrase length,
 * density range, minimum letters, the look-back period, suggestions, the metrics to compare and
 * the data folder. The controls are built lazily by createControls, which LoadSets calls before
 * filling them from ApplicationStorage and the application's data folder. Validate then checks the
 * edits, and SaveSets writes them back to storage. SaveSets also keeps the boolean results of the
 * storage setters in fields that callers read through the getters. Validate and SaveSets do
 * nothing while the controls do not exist, so calling them before LoadSets is harmless.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.prefs.PreferencesTab;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class KeywordAnalysisOption extends PreferencesTab
{
	private javax.swing.JCheckBox showSuggestionsCheck; 
	/**
	 * Set only in SaveSets, each from the boolean returned by a storage setter, so the getters
	 * report values from the most recent save.
	 */
	private boolean showSuggestions;
	private boolean useAnyMetric;
	private boolean minimumLettersSet;
	private boolean defaultFolderChanged;
	/**
	 * Built once by GetContextHelp and reused on later calls.
	 */
	private ContextHelpSet contextHelp;

	private DoubleSpinner minDensitySpinner;
	private DoubleSpinner maxDensitySpinner;
	private CustomSpinner minLettersSpinner;
	/**
	 * Holds Integer items, where 0 means all time, negative values are months and positive values
	 * are years; SinceRenderer turns each item into display text.
	 */
	private JComboBox sinceCombo;
	private JSpinner maxWordsSpinner;

	/**
	 * Not editable by the user; only the change button's chooser writes a new path into it.
	 */
	private JTextField dataFolderField;
	private JCheckBox occurrencesCheck;
	private JCheckBox densityCheck;
	private JCheckBox prominenceCheck;

	/**
	 * Result of AbstractApplication.setDataFolder during the last SaveSets.
	 */
	private boolean dataFolderValid;

	public KeywordAnalysisOption(AbstractProject project)
	{
		super(project);

		// Slots 0 and 1 share the plain image, slot 2 holds the mouse-over image and slot 3 the
		// selected one.
		ImageIcon images[] = new ImageIcon[4];
		java.net.URL imgURL;
		imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/key-analysis.png");
		images[0] = new ImageIcon(imgURL);
		images[1] = new ImageIcon(imgURL);
		imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/key-a-mouse-over.png");
		images[2] = new ImageIcon(imgURL);
		imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/key-a-selected.png");
		images[3] = new ImageIcon(imgURL);

		setIcons(images);

		// Building the controls is left to LoadSets, and until then SaveSets and Validate return
		// early.
		controlsCreated = false;
	}

	public void LoadSets()
	{
		try
		{
			// createControls returns at once after its first run, so repeated LoadSets calls
			// refill the same components.
			createControls();	// should not throw any exception; can be ignored.
		} catch (Exception e)
		{
		}

		// load data

		minDensitySpinner.setValue(new Double(AbstractApplication.GetApplicationStorage().getDouble("MinimumDensity", 5.0)));
		// SpinnerNumberModel throws IllegalArgumentException for a value outside its range, so
		// stored values must lie within 1 to 100 for densities and letters and 1 to 10 for max
		// words; the defaults 5.0, 10.0, 3 and 1 all fit.
		maxDensitySpinner.setValue(new Double(AbstractApplication.GetApplicationStorage().getDouble("MaximumDensity", 10.0)));
		maxWordsSpinner.setValue(new Integer(AbstractApplication.GetApplicationStorage().getInt("KeywordAnalyzer.MaxWordsInPhrase", 3)));
		minLettersSpinner.setValue(new Integer(AbstractApplication.GetApplicationStorage().getInt("MinimumLetters", 1)));
		// The stored Integer is matched by equality against the six combo items added in
		// createControls.
		sinceCombo.setSelectedItem(new Integer(AbstractApplication.GetApplicationStorage().getInt("WayBackInTimeMachine.Since", 0)));
		showSuggestionsCheck.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("KeywordAnalyzer.ShowSuggestions", true));

		// The folder comes from the application rather than from storage, and Validate compares
		// the field against this same value.
		dataFolderField.setText(AbstractApplication.getDataFolder());
		densityCheck.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("Use.Density", true));
		occurrencesCheck.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("Use.Occurences", true));
		prominenceCheck.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("Use.Proeminence", true));
	}

	public boolean getShowSuggestions()
	{
		return showSuggestions;
	}

	public boolean getUseAnyMetric()
	{
		return useAnyMetric;
	}

	public boolean getMinimumLettersSet()
	{
		return minimumLettersSet;
	}

	public boolean getDefaultFolderChanged()
	{
		return defaultFolderChanged;
	}

	public boolean getDataFolderValid()
	{
		return dataFolderValid;
	}

	public void SaveSets()
	{
		// Without controls there is nothing to read, and the result fields keep their previous
		// values.
		if (!controlsCreated)
			return;// controls were never created, so nothing was changed
		// save data
		ApplicationStorage config = AbstractApplication.GetApplicationStorage();

		config.setDouble("MinimumDensity", ((Number)minDensitySpinner.getValue()).doubleValue());
		config.setDouble("MaximumDensity", ((Number)maxDensitySpinner.getValue()).doubleValue());

		// useAnyMetric starts from the max-words setter result and is then ORed with the three
		// metric setter results below.
		useAnyMetric = config.setInt("KeywordAnalyzer.MaxWordsInPhrase", ((Number)maxWordsSpinner.getValue()).intValue());
		minimumLettersSet = config.setInt("MinimumLetters", ((Number)minLettersSpinner.getValue()).intValue());

		// Each setter call is kept in its own statement so every key is written. With useAnyMetric
		// || config.setBoolean(...), short-circuiting would skip the later writes once
		// useAnyMetric was true.
		boolean changed = config.setBoolean("Use.Density", densityCheck.isSelected());
		useAnyMetric = useAnyMetric || changed;
		changed = config.setBoolean("Use.Occurences", occurrencesCheck.isSelected());
		useAnyMetric = useAnyMetric || changed;
		changed = config.setBoolean("Use.Proeminence", prominenceCheck.isSelected());
		useAnyMetric = useAnyMetric || changed;

		// The selected Integer is unboxed into an int for setInt.
		config.setInt("WayBackInTimeMachine.Since", ((Integer)sinceCombo.getSelectedItem()));

		showSuggestions = config.setBoolean("KeywordAnalyzer.ShowSuggestions", showSuggestionsCheck.isSelected());

		// The folder is applied last, after all storage keys are written.
		dataFolderValid = AbstractApplication.setDataFolder(dataFolderField.getText());
	}

	public boolean Validate()
	{
		if (!controlsCreated)
			return true;// controls were never created, so no need to validate them
		// At least one comparison metric must stay checked; with all three cleared, a warning is
		// shown and the save is refused.
		if (!densityCheck.isSelected() && !occurrencesCheck.isSelected() && !prominenceCheck.isSelected())
		{
			JOptionPane.showMessageDialog(
				AbstractUserInterface.GetFrame(),
				Message.Arg(AbstractApplication.getResourceBundle(), "kw.changes.invalid"),
				Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
				JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// While a project is open, the data folder may not differ from the one the application
		// currently uses.
		if (project.isOpen() &&
		    !AbstractApplication.getDataFolder().equals(
			    dataFolderField.getText()))
		{
			JOptionPane.showMessageDialog(
				AbstractUserInterface.GetFrame(),
				Message.Arg(AbstractApplication.getResourceBundle(), "cannot.change.kw.df"),
				Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
				JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	public String GetOptionName()
	{
		return Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis");
	}


	public ContextHelpSet GetContextHelp()
	{
		// Later calls return the cached set without rebuilding it.
		if (contextHelp != null)
			return contextHelp;

		contextHelp = new ContextHelpSet();

		contextHelp.add(ContextHelpFactory.create("kw-analysis-datafolder", null));
		contextHelp.add(ContextHelpFactory.create("kw-analysis-words", null));

		return contextHelp;
	}

	@Override
	protected void createControls() throws Exception
	{
		// The flag is set before any component is built, so a second call returns even if the
		// first one failed partway.
		if (controlsCreated)
			return;
		controlsCreated = true;// controls created

		dataFolderField = new javax.swing.JTextField();
		dataFolderField.setEditable(false);

		densityCheck = new javax.swing.JCheckBox(
			Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.density"));
		occurrencesCheck = new javax.swing.JCheckBox(
			Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.occ"));
		prominenceCheck = new javax.swing.JCheckBox(
			Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.proeminence"));

		JButton changeButton = new JButton(resources.getString("pref.tab.changedir"));
		changeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The folder cannot be changed while an analysis is running; the user only gets a
				// warning.
				if (KeywordAnalyzerReport.isAnalysisRunning())
				{
					JOptionPane.showMessageDialog(
						AbstractUserInterface.GetFrame(),
						Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.inprogress"),
						Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
						JOptionPane.WARNING_MESSAGE);

					return;
				}

				JFileChooser fileChooser = new JFileChooser(dataFolderField.getText());
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setFileHidingEnabled(true);

				int returnVal = fileChooser.showOpenDialog(getPanel());
				// Only CANCEL_OPTION returns early; any other result goes on to check the selected
				// file, which must be an existing directory.
				if (returnVal == JFileChooser.CANCEL_OPTION)
				{
					return;// nothing selected
				}

				File file = fileChooser.getSelectedFile();
				if (file != null && file.isDirectory())
				{
					boolean invalidPath = false;

					// A path that conflicts with the current folder is rejected with a warning.
					// Otherwise only the field changes, and the folder is applied in SaveSets.
					if (FileUtils.pathsConflict(file.getPath(), dataFolderField.getText()))
					{
						invalidPath = true;
					}

					if (invalidPath == true)
					{
						String errMessage = Message.Arg(resources, "pref.tab.dir.path.invalid.text");
						String messageTitle = Message.Arg(resources, "warning");
						JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), errMessage, messageTitle, JOptionPane.WARNING_MESSAGE);
					} else
						dataFolderField.setText(file.getPath());
				}
			}
		});

		showSuggestionsCheck = new javax.swing.JCheckBox(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.showsuggestions"));
		maxWordsSpinner = new CustomSpinner();
		// Density spinners run from 1.0 to 100 in steps of 1, and the minimum-letters spinner runs
		// from 1 to 100.
		minDensitySpinner = new DoubleSpinner(100);
		maxDensitySpinner = new DoubleSpinner(100);
		minLettersSpinner = new CustomSpinner(100);
		sinceCombo = new JCombo();
		// Item order sets the dropdown order: all, 3 months, 6 months, then 1, 2 and 3 years.
		sinceCombo.addItem(new Integer(0));
		sinceCombo.addItem(new Integer(-3));
		sinceCombo.addItem(new Integer(-6));
		sinceCombo.addItem(new Integer(1));
		sinceCombo.addItem(new Integer(2));
		sinceCombo.addItem(new Integer(3));
		sinceCombo.setRenderer(new SinceRenderer());

		//
		// panel
		//
		JPanel optionsPanel = new JPanel(new GridBagLayout());
		{
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.insets = new java.awt.Insets(0, 0, 3, 3);
			gridBagConstraints.anchor = GridBagConstraints.EAST;

			optionsPanel.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.maxwords")), gridBagConstraints);
			gridBagConstraints.gridx++;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			// Horizontal fill applies only to the max-words spinner and is reset to NONE for the
			// density rows.
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			optionsPanel.add(maxWordsSpinner, gridBagConstraints);

			gridBagConstraints.fill = GridBagConstraints.NONE;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy++;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			optionsPanel.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.minden") + ":"), gridBagConstraints);
			gridBagConstraints.gridx++;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			optionsPanel.add(minDensitySpinner, gridBagConstraints);

			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy++;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			optionsPanel.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.maxden") + ":"), gridBagConstraints);
			gridBagConstraints.gridx++;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			optionsPanel.add(maxDensitySpinner, gridBagConstraints);
		}
		final JPanel panel = new JPanel();
		{
			panel.setLayout(new BorderLayout());

			optionsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.phrase")));
			panel.add(optionsPanel, BorderLayout.CENTER);

			JPanel belowPanel = null;

			belowPanel = new JPanel(new BorderLayout());
			{
				JPanel showSuggestionsPanel = new JPanel(new GridBagLayout());
				{
					GridBagConstraints gridBagConstraints = new GridBagConstraints();
					gridBagConstraints.anchor = GridBagConstraints.WEST;
					gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints.insets = new java.awt.Insets(0, 0, 3, 3);
					gridBagConstraints.gridx = 0;
					gridBagConstraints.gridy = 0;
					gridBagConstraints.weightx = 1.0;
					// The checkbox spans the three columns of the row below and takes all extra
					// width.
					gridBagConstraints.gridwidth = 3;

					showSuggestionsPanel.add(showSuggestionsCheck, gridBagConstraints);
					showSuggestionsCheck.setBorder(BorderFactory.createEmptyBorder());

					gridBagConstraints.gridy++;
					gridBagConstraints.gridwidth = 1;
					gridBagConstraints.fill = GridBagConstraints.NONE;
					gridBagConstraints.weightx = 0.0;

					showSuggestionsPanel.add(
						new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "kw.hide.letters") + ":"),
						gridBagConstraints);
					gridBagConstraints.gridx++;
					showSuggestionsPanel.add(minLettersSpinner, gridBagConstraints);
					gridBagConstraints.gridx++;
					showSuggestionsPanel.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "kw.hide.letters1")), gridBagConstraints);

					// The look-back row spans all three columns, and its label and combo are
					// packed left in a FlowLayout with a 3-pixel strut between them.
					gridBagConstraints.gridy++;
					gridBagConstraints.gridx = 0;
					gridBagConstraints.gridwidth = 3;

					JPanel wayBackPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
					wayBackPanel.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "kw.wbtm.since")), gridBagConstraints);
					wayBackPanel.add(Box.createHorizontalStrut(3));
					wayBackPanel.add(sinceCombo);
					showSuggestionsPanel.add(wayBackPanel, gridBagConstraints);
				}
				showSuggestionsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.getResourceBundle(), "options.menu")));

				belowPanel.add(showSuggestionsPanel, BorderLayout.NORTH);

				//
				// keyword analyzer differences panel
				//
				JPanel keywordDiff = new JPanel(new GridBagLayout());
				{
					GridBagConstraints keywordDiffGridBagConstraints = new GridBagConstraints();
					keywordDiffGridBagConstraints.anchor = GridBagConstraints.WEST;
					keywordDiffGridBagConstraints.weightx = 1.0;
					keywordDiffGridBagConstraints.fill = GridBagConstraints.BOTH;
					keywordDiffGridBagConstraints.gridx = 0;
					keywordDiffGridBagConstraints.gridy = 0;

					// Wrapping the text in html lets the label break across lines inside the
					// bordered panel.
					keywordDiff.add(new JLabel("<html>" + Message.Arg(AbstractApplication.getResourceBundle(), "kw.diff.change") + "</html>"),
						keywordDiffGridBagConstraints);
					keywordDiffGridBagConstraints.gridy++;
					keywordDiff.add(occurrencesCheck, keywordDiffGridBagConstraints);
					keywordDiffGridBagConstraints.gridy++;
					keywordDiff.add(densityCheck, keywordDiffGridBagConstraints);
					keywordDiffGridBagConstraints.gridy++;
					keywordDiff.add(prominenceCheck, keywordDiffGridBagConstraints);
					keywordDiff.setBorder(BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.getResourceBundle(), "kw.changes")));
				}
				belowPanel.add(keywordDiff, BorderLayout.SOUTH);
			}
			panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			panel.add(belowPanel, BorderLayout.SOUTH);
		}

		JPanel dataFolderPanel = new JPanel(new BorderLayout(3, 3));
		{
			dataFolderPanel.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "pref.tab.datadir")), BorderLayout.WEST);
			dataFolderPanel.add(dataFolderField, BorderLayout.CENTER);
			dataFolderPanel.add(changeButton, BorderLayout.EAST);

			dataFolderPanel.setBorder(BorderFactory.createTitledBorder(
				Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.datafolder")));
			// Final layout puts the data folder at the top, the phrase options in the center and
			// the suggestion and metric panels at the bottom.
			panel.add(dataFolderPanel, BorderLayout.NORTH);
		}

		setContentPanel(panel);
	}

	public String GetHelpID()
	{
		return "prefkw";
	}

	static class DoubleSpinner extends JSpinner
	{
		public DoubleSpinner(double max)
		{
			// The model starts at 1.0 with a minimum of 1.0 and a step of 1, and the caller sets
			// only the maximum.
			super(new SpinnerNumberModel(1.0, 1.0, max, 1));

			if (SystemInfo.isWindows())
			{
				setPreferredSize(new Dimension(50, 20));
			} else
			{
				setPreferredSize(new Dimension(60, 25));
			}
		}
	}

	static class CustomSpinner extends JSpinner
	{
		public CustomSpinner()
		{
			// The no-argument form caps the value at 10 and is used for max words in a phrase.
			this(10);
		}

		public CustomSpinner(int max)
		{
			super(new SpinnerNumberModel(1, 1, max, 1));

			if (SystemInfo.isWindows())
			{
				setPreferredSize(new Dimension(40, 20));
			} else
			{
				setPreferredSize(new Dimension(50, 25));
			}
		}
	}

	static class SinceRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Items are always Integers, so the cast holds. 0 shows the all-time text, 1 the
			// single-year text, values above 1 the plural text with the count, and negatives a
			// month text.
			Integer val = (Integer)value;
			if (val.intValue() == 0)
			{
				setText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.wbtm.since.all"));
			} else
			if (val.intValue() > 0)
			{
				if (val.intValue() == 1)
				{
					setText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.wbtm.since.year"));
				} else
				{
					setText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.wbtm.since.years", val));
				}
			} else
			{
				// The month count is passed positive, so the item -3 becomes the string "3".
				setText(Message.Arg(AbstractApplication.getResourceBundle(), "kw.wbtm.since.month", "" + (-val.intValue())));
			}

			return comp;
		}
	}

};
