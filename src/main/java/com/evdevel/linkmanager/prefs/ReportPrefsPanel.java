/*
 * Preferences page for CSV report output: the field separator, the file extension, quote insertion
 * and file-path replacement. The constructor only sets the page icons. The first LoadSets call
 * builds the widgets and sets the inherited initialized flag, then fills the widgets from
 * application storage, CsvFormat and ReportOptions. Before that flag is set, Validate accepts and
 * SaveSets writes nothing. Once it is set, Validate checks the custom separator and the extension,
 * and SaveSets writes every value back through savePrefs.
 */
package com.evdevel.linkmanager.prefs;

import com.evdevel.Storage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LinkManagerStorage;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.CsvFormat;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.Message;
import com.evdevel.util.FileNameUtil;
import com.evdevel.util.ReportOptions;
import com.evdevel.util.prefs.AbstractPrefsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReportPrefsPanel extends AbstractPrefsPanel {

	/**
	 * Fixed order: tab, comma, semicolon, other. LoadSets, Validate, savePrefs and the listeners
	 * all rely on indexes 0 to 3.
	 */
	private JRadioButton[] separatorButtons;
	private JTextField separatorField;
	private JTextField extensionField;
	private JCheckBox  replaceFilePathCheckBox;
	private JCheckBox  insertQuotesCheckBox;
	
	public static final String extensionName = "ReportPrefsExtension";
	
	/**
	 * Shared by all instances and fetched once when the class loads. The separator is read from
	 * it, and both separator and extension are written to it.
	 */
	private static LinkManagerStorage storage = Application.GetStorage();
	
	private ContextHelpSet contextHelp;

	public ReportPrefsPanel(Project Object) {
		super(Object);
	
		initialized = false;
		
		// set the icons;
		ImageIcon [] icons = new ImageIcon[4];
		// Slots 0 and 1 both get the plain image, slot 2 the mouse-over image and slot 3 the
		// selected one.
		URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs.png");
		icons[0] = new ImageIcon(iconURL);
		icons[1] = new ImageIcon(iconURL);
		
		iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs-mouse-over.png");
		icons[2] = new ImageIcon(iconURL);	// mouse-over icon
		
		iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs-selected.png");
		icons[3] = new ImageIcon(iconURL);	// selected icon
		
		setIcons(icons);
	}
	
	/**
	 * Load the preferences settings.
	 */
	public void LoadSets() {
		if (initialized == false) {
			createPanel();
			initialized = true;
		}
		
		// Tab is used when the key is absent, so the first button is selected.
		String	separator = storage.get("ApplicationCSVSeparator", "\t");
		
		// Any value other than the three presets selects "other" and shows the raw text. For
		// example, a stored "|" selects button 3 and puts | in the field.
		if (separator.equals("\t")) {
			// itab button
			separatorButtons[0].setSelected(true);
		} else if (separator.equals(",")) {
			// coma button
			separatorButtons[1].setSelected(true);
		} else if (separator.equals(";")) {
			// semicolon button
			separatorButtons[2].setSelected(true);
		} else {
			// other button and put text in the separator text field
			separatorButtons[3].setSelected(true);
			separatorField.setText(separator);
		}

		// Set directly because the change listeners fire only when a button's state actually
		// changes, and on a repeated load the same button may already be selected.
		separatorField.setEditable(separatorButtons[3].isSelected());
		
		extensionField.setText(CsvFormat.getCsvExtension());
		replaceFilePathCheckBox.setSelected(ReportOptions.isReplaceFilePath());
		insertQuotesCheckBox.setSelected(ReportOptions.isInsertQuotes());
	}

	/**
	 * Validate the Report preferences.
	 * @return true if settings are valid, false otherwise.
	 */
	public boolean Validate() {
		if (initialized == false) {
			return true;
		}
		
		// Only a custom separator is checked, since the three presets need no check.
		if (separatorButtons[3].isSelected()) {
			if (CsvFormat.isValidCsvSeparator(separatorField.getText()) == false) {
				String mess = Message.Arg(this.messages, "pref.report.csv.otherwarning.sep");
				String title = Message.Arg(this.messages, "warning");
				JOptionPane.showMessageDialog(getPanel(), mess, title, JOptionPane.PLAIN_MESSAGE);
				return false;
			}
		}

		// The extension is trimmed first, so one made only of spaces counts as empty. An empty
		// extension gets the "otherwarning.ext" message, and a non-empty one rejected by
		// FileNameUtil gets "illegal.ext".
		String ext = extensionField.getText().trim();
		
		if (ext.length() != 0 && FileNameUtil.isValidFileName(ext)) {
			return true;
		}
		
		String mess;
		if (ext.length() == 0) {
			mess = Message.Arg(this.messages, "pref.report.csv.otherwarning.ext");
		} else {
			mess = Message.Arg(this.messages, "pref.report.csv.illegal.ext");
		}
		String title = Message.Arg(this.messages, "warning");
		JOptionPane.showMessageDialog(getPanel(), mess, title, JOptionPane.PLAIN_MESSAGE);
		return false;
	}

	/**
	 * Save the preferences settings
	 */
	public void SaveSets() {
		// If LoadSets never built the widgets, nothing is written and the stored values stay as
		// they were.
		if (initialized == false) {
			return;
		}
		savePrefs();
	} 
	
    /**
     * Constructs the preferences panel, containing the options of the Report
     * item from the preferences.
     */
	@Override
	protected void createPanel() { // create Panel
		if (initialized) {
			return;
		}
		
        // The CSV group goes on top with the replace-file-path box below it. Placing overallPanel
        // in mainPanel's NORTH keeps both at their preferred height.
        JPanel overallPanel = new JPanel(new BorderLayout(3, 3));

        replaceFilePathCheckBox = new JCheckBox(Message.Arg(this.messages, "repl.file.path"));
        
        overallPanel.add(createCsvPanel(), BorderLayout.NORTH);
        overallPanel.add(replaceFilePathCheckBox, BorderLayout.SOUTH);

        JPanel  mainPanel = new JPanel (new BorderLayout(3, 3));
		mainPanel.add (overallPanel, BorderLayout.NORTH);	
		setContent(mainPanel);
	} // create Panel
	
// save preferences
	private boolean savePrefs() {
		Storage	storage = ReportPrefsPanel.storage;
		String	separator, extension;
		
		// When none of the first three buttons is selected, including when no button is, the field
		// text is stored untrimmed.
		if (separatorButtons[0].isSelected()) {
			separator = "\t";
		} else if (separatorButtons[1].isSelected()) {
			separator = ",";
		} else if (separatorButtons[2].isSelected()) {
			separator = ";";
		} else {
			separator = separatorField.getText();
		}
		
		storage.put("ApplicationCSVSeparator", separator);

		extension = extensionField.getText().trim();
		
		// Only one leading dot is removed, so ".csv" is stored as "csv" and "..csv" as ".csv".
		if (extension.startsWith(".")) {
			extension = extension.substring(1);
		}
		
		storage.put("ApplicationCSVExtension", extension);
		
		ReportOptions.setReplaceFilePath(replaceFilePathCheckBox.isSelected());
		
		ReportOptions.setInsertQuotes(insertQuotesCheckBox.isSelected());
		
		// Always true, and SaveSets ignores the result.
		return true;
	} // savePrefs
	
	 /**
     * @return the panel with the ItemS for CSV format
     */
    private JPanel createCsvPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        
        panel.setBorder(new javax.swing.border.TitledBorder("CSV"));
        
        GridBagConstraints gbConstraints = new GridBagConstraints();
        int row = 0;
        
//      separator ComponentS section
        JLabel label = new JLabel(Message.Arg(this.messages, "pref.report.csv.separator"));

        // The label takes row 0, the four buttons take rows 1 to 4, and the separator field sits
        // in column 1 of row 4.
        gbConstraints.gridx = 0;
		gbConstraints.gridy = row++;
		gbConstraints.insets = new Insets(4, 4, 4, 4);
        gbConstraints.anchor = GridBagConstraints.WEST;
        panel.add(label, gbConstraints);
        
        separatorButtons = new JRadioButton[4];
        separatorButtons[0] = new JRadioButton(Message.Arg(this.messages, "pref.report.csv.tabulator"));
        gbConstraints.gridy = row++;
        gbConstraints.insets = new Insets(4, 4, 4, 4);
        panel.add(separatorButtons[0], gbConstraints);
        
        separatorButtons[1] = new JRadioButton(Message.Arg(this.messages, "pref.report.csv.comma"));
        gbConstraints.gridy = row++;
        gbConstraints.insets = new Insets(4, 4, 4, 4);
        panel.add(separatorButtons[1], gbConstraints);
        
        separatorButtons[2] = new JRadioButton(Message.Arg(this.messages, "pref.report.csv.semicolon"));
        gbConstraints.gridy = row++;
        gbConstraints.insets = new Insets(4, 4, 4, 4);
        panel.add(separatorButtons[2], gbConstraints);
        
        separatorButtons[3] = new JRadioButton(Message.Arg(this.messages, "pref.report.csv.other"));
        // row is not advanced here, so separatorField, added next, shares this row beside "other".
        gbConstraints.gridy = row;
        gbConstraints.insets = new Insets(4, 4, 4, 4);
        panel.add(separatorButtons[3], gbConstraints);
        
        ButtonGroup group = new ButtonGroup();
        
        for (int i = 0; i < separatorButtons.length; i++) {
            group.add(separatorButtons[i]);
        }
        
        separatorField = new JTextField(20);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = row++;
        // HORIZONTAL fill stays on the shared constraints, so the later label, field and checkbox
        // also stretch across their cells.
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(separatorField, gbConstraints);
        
        // The first three buttons lock the field when one of them becomes selected, and the last
        // button unlocks it. Deselections are ignored, because in the group they come paired with
        // another button's selection.
        for (int i = 0; i < separatorButtons.length - 1; i++) {
            separatorButtons[i].addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    JRadioButton button = (JRadioButton) e.getSource();
                    
                    if (button.isSelected()) {
                        separatorField.setEditable(false);
                    }
                }
            });
        }
        
        separatorButtons[separatorButtons.length - 1].addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JRadioButton button = (JRadioButton) e.getSource();
                
                if (button.isSelected()) {
                    separatorField.setEditable(true);
                }
            }
        });

// file extension ComponentS section
        gbConstraints.insets = new Insets(4, 4, 4, 4);
        gbConstraints.anchor = GridBagConstraints.WEST;
        
        gbConstraints.gridx = 0;
        gbConstraints.gridwidth = 1;
        label = new JLabel(Message.Arg(this.messages, "pref.report.csv.ext"));
        // gridy is still 4 from the separator field, so the extension label and field go to row 5.
        gbConstraints.gridy++;
        
        gbConstraints.insets = new Insets(4, 4, 4, 4);
        panel.add(label, gbConstraints);
        
        extensionField = new JTextField();
        gbConstraints.gridx++;
        
        gbConstraints.insets = new Insets(4, 4, 4, 4);
        panel.add(extensionField, gbConstraints);
        
// quotes section
        gbConstraints.gridy++;
        // Row 6, spanning both columns.
        gbConstraints.gridx = 0;
        gbConstraints.gridwidth = 2;
        insertQuotesCheckBox = new JCheckBox(AbstractUserInterface.getMessage("csv.insert.quotes"));
        panel.add(insertQuotesCheckBox, gbConstraints);
        
// adjustS
      	gbConstraints.gridy++;
      	
      	// Row 7 holds horizontal glue with weightx 1, which takes the extra width so the controls
      	// stay at the left.
      	gbConstraints.gridwidth = 6;
      	gbConstraints.weightx = 1;
      	gbConstraints.fill = GridBagConstraints.HORIZONTAL;
      	panel.add(Box.createGlue(), gbConstraints);
      	
      	gbConstraints.weightx = 0;
      	gbConstraints.weighty = 1;
      	// Vertical glue in column 6 spans rows 0 to 7 (gridy 7 + 1 = 8 rows). With weighty 1 it
      	// takes the extra height, so the controls stay at the top.
      	gbConstraints.gridheight = gbConstraints.gridy + 1;
        gbConstraints.gridx = 6;
        gbConstraints.gridy = 0;
      	gbConstraints.fill = GridBagConstraints.VERTICAL;
        panel.add(Box.createGlue(), gbConstraints);
        
        return panel;
    } // createCSVPanel

	public String GetOptionName() {
		return Message.Arg(Application.getMessages(), "pref.report.title");
	}

	public ContextHelpSet GetContextHelp() {
		// Built on first request and reused, with one entry for the separator and one for the
		// extension.
		if (this.contextHelp != null) {
			return this.contextHelp;
		}

		this.contextHelp = new ContextHelpSet();
		
		contextHelp.add(ContextHelpFactory.create("report-prefs-sep", null));
		contextHelp.add(ContextHelpFactory.create("report-prefs-ext", null));
		
		return this.contextHelp;
	}
	
	public String GetHelpID() {
		return "prefreport";
	}

} // ReportPrefsPanel
