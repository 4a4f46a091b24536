/*
 * Builds a wizard page where the user picks a search engine that supports keyword search, enters
 * query text, sets a depth limit or "get all", and fills engine-specific advanced parameters plus
 * an optional language or country restriction. GetPanel builds the UI once through buildMainPanel,
 * which calls Initiate to create components and restore stored settings, then rebuildParameters to
 * lay out controls for the selected engine. Each later engine change reruns rebuildParameters.
 * Parameter controls write into the model's settings map, keyed by parameter index, with key -1
 * reserved for the language/country choice. IsReadyToFinish validates the input, stores it, and
 * hands the limit, engine and query text to the model.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchInLangCountry;
import com.evdevel.linkmanager.searchengine.ISearchKeyword;
import com.evdevel.linkmanager.searchengine.SELangCountryParam;
import com.evdevel.linkmanager.searchengine.SEParameter;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.imagine.component.calendar.CalendarComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

/**
 * Two independent sets of stored settings exist, and isExtended picks which set is read and
 * written, so a normal page and an extended page remember their values separately.
 */
public class ProspectsGatherWizard implements WizardPage2 {

	/**
	 * Supplied through setTable and may stay null; it is only touched in IsReadyToFinish, and only
	 * when the page is extended.
	 */
	private ProspectsWizardTable table;

	// components
	private JComboBox engineCombo;
	/**
	 * Attached to engineCombo in buildMainPanel, so every engine selection change rebuilds the
	 * parameter panels.
	 */
	private AbstractAction generateAction;
	/**
	 * Trimmed before use; empty text blocks both finishing and previewing, and preview sends only
	 * the first line.
	 */
	private JTextArea queryArea;
	/**
	 * When checked, the depth limit becomes -1 and depthField is disabled and ignored by
	 * validation.
	 */
	private JCheckBox getAllCheckBox;
	/**
	 * Must parse to an integer of at least 1 unless getAllCheckBox is checked.
	 */
	private JTextField depthField;

	/**
	 * Container that rebuildParameters empties and refills with the language/country section of
	 * the current engine.
	 */
	private JPanel langCountryPanel;
	/**
	 * One-row, two-column grid, so when parameters are split across two panels they sit side by
	 * side.
	 */
	private JPanel advancedPanel;
	/**
	 * Holds the even-indexed parameter rows when split, or every row when the engine has three or
	 * fewer parameters.
	 */
	private JPanel parametersPanel;
	/**
	 * Only created when the engine has more than three parameters; otherwise null, and every row
	 * goes to parametersPanel.
	 */
	private JPanel parametersPanel2;
	private JPanel mainPanel;
	/**
	 * Receives the finished choices and owns the settings map shared by the parameter listeners
	 * and the preview action.
	 */
	private ProspectsWizard model;
	// extended
	private boolean isExtended;

	// store keys
	private static final String QUERY_KEY = "ProspectsGatherWizardQuery";
	/**
	 * The same key holds a numeric depth, and loadSettings reads it with a default of -2 for
	 * normal pages, which means "use the global performance preference".
	 */
	private static final String SEARCH_DEPTH_KEY = "ProspectsGatherWizardSearchDepth";
	private static final String SE_INDEX_KEY = "ProspectsGatherWizardSEIndex";
	private static final String GO_ALL_KEY = "ProspectsGatherWizardGoAllTheWay";
	/**
	 * The Ext keys replace the plain ones whenever isExtended is true.
	 */
	private static final String QUERY_EXT_KEY = "ProspectsGatherWizardQueryExt";
	private static final String SEARCH_DEPTH_EXT_KEY = "ProspectsGatherWizardSearchDepthExt";
	private static final String SE_INDEX_EXT_KEY = "ProspectsGatherWizardSEIndexExt";
	private static final String GO_ALL_EXT_KEY = "ProspectsGatherWizardGoAllTheWayExt";

	/**
	 * Builds no components; GetPanel (or Initiate) must run before IsReadyToFinish or any method
	 * that touches the fields, which are null until then.
	 */
	public ProspectsGatherWizard(ProspectsWizard model, boolean isExtended) {

		this.model = model;
		this.isExtended = isExtended;
	}

	public Icon GetIcon() {
		return null;
	}

	public void setTable(ProspectsWizardTable table) {
		this.table = table;
	}

	/**
	 * Runs validation and, on success, commits everything. Example: depth text "abc" fails to
	 * parse, and "0" parses but is below 1; both return false. With get-all checked, -1 is passed
	 * as the prospect limit.
	 */
	public boolean IsReadyToFinish() {

		// Activates the table on every call on an extended page, whether or not validation later
		// succeeds.
		if (isExtended && table != null) {
			table.SetActive(true);
		}

		boolean readyToFinish = true;

		int searchDepth = -1;
		if (getAllCheckBox.isSelected()) {
			searchDepth = -1;
		} else {
			try {
				searchDepth = Integer.parseInt(depthField.getText());
			}
			catch (Exception e) {
				readyToFinish = false;
			}
		}
		// Also covers a failed parse: searchDepth then keeps its initial -1, which this check
		// rejects as well.
		if ((searchDepth < 1) &&
				!getAllCheckBox.isSelected()) {
			readyToFinish = false;
		}

		if (queryArea.getText().trim().length() == 0) {
			readyToFinish = false;
		}

		// Settings are stored and the model is updated only after every check has passed, so a
		// rejected page changes nothing.
		if (readyToFinish) {
			saveSettings();
			model.setProspectLimit(searchDepth);
			model.setSearchKeyword((ISearchKeyword) engineCombo.getSelectedItem());
			model.setExclusions(queryArea.getText().trim());
		}

		return readyToFinish;
	}

	/**
	 * Returns the same message whichever check failed, whether the depth or the empty query.
	 */
	public Object GetNotReadyMssage() {
		return Message.Arg(Application.GetResources(), "no.query.given");
	}

	public int GetNotReadyDialogType() {
		return JOptionPane.ERROR_MESSAGE;
	}

	public String GetNotReadyMessageTitle() {
		return Message.Arg(Application.GetResources(), "warning");
	}

	/**
	 * All work is done in IsReadyToFinish; finishing always succeeds.
	 */
	public boolean Finish() {
		return true;
	}

	/**
	 * Creates the controls and fills the engine combo. It ends with loadSettings, which selects an
	 * engine before the combo's action listener is attached.
	 */
	public void Initiate() {
		langCountryPanel = new JPanel(new GridBagLayout());
		generateAction = new GenerateNewSEPanelAction();

		engineCombo = new JCombo();
		engineCombo.setFocusable(false);
		engineCombo.setRenderer(new ComboRenderer());

		// generate the list of search engines
		Collection col = Application.GetSearchEngineManager().GetEngineNames();
		ArrayList keys = new ArrayList(col);

		ArrayList filtered = new ArrayList();		// filter the unsupported ones

		// Sorting by engine name keeps the combo order stable between runs, which the stored
		// engine index depends on as long as the set of engines does not change.
		Collections.sort(keys);

		for (Iterator i = keys.iterator(); i.hasNext();) {
			String key = (String) i.next();

			ISearchEngine se = Application.GetSearchEngineManager().GetEngine(key);

			// Only engines implementing ISearchKeyword are offered; the others are dropped.
			if (se instanceof ISearchKeyword) {
				filtered.add(se);
			}
		}

		for (Iterator i = filtered.iterator(); i.hasNext();) {
			ISearchEngine se = (ISearchEngine) i.next();
			engineCombo.addItem(se);
		}

		queryArea = new JTextArea(3, 10);
		getAllCheckBox = new JCheckBox(Message.Arg(Application.GetResources(), "pref.tab.performance.getall"));

		// Keeps the depth field's enabled state opposite to the checkbox whenever the user toggles
		// it.
		getAllCheckBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				depthField.setEnabled(!getAllCheckBox.isSelected());
			}
		});

		depthField = new JTextField(5);

		// This second assignment replaces the panel created at the start of the method; the later
		// one is the panel used for the layout.
		langCountryPanel = new JPanel(new GridBagLayout());
		advancedPanel = new JPanel(new GridLayout(1, 2));
		advancedPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.GetResources(),
		"adv.search")));

		// Must run after depthField, getAllCheckBox and engineCombo exist, because it writes into
		// all three.
		loadSettings();
	}

	/**
	 * Builds the page on the first call only; later calls return the same panel, so Initiate runs
	 * once through this path.
	 */
	public JPanel GetPanel() {

		if (mainPanel == null) {
			buildMainPanel();
		}
		return mainPanel;
	}

	public String GetTabTitle() {
		return Message.Arg(Application.GetResources(), "gather.query.se.title");
	}

	public String GetDescription() {

		return Message.Arg(Application.GetResources(), "gather.query.se.title");
	}

	public String GetHelpID() {

		// The help topic depends on whether the model is in competition mode.
		return model.isCompetitionMode() ? "lp-options" : "potential-options";
	}

	private ISearchKeyword getSelectedKeyword() {

		return (ISearchKeyword) engineCombo.getSelectedItem();
	}

	/**
	 * Lays out components in a single column (vertical) or a single row using GridBagLayout.
	 * Vertical gaps are 3px above and below, horizontal gaps 3px left and right. growLast gives
	 * the last cell all spare width. For example, two components laid out horizontally land at
	 * gridx 0 and 1 on row 0.
	 */
	private JPanel buildPanel(JComponent[] linie, boolean vertical,
			boolean growLast, boolean adaugaGlue) {

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		int val = (vertical) ? 3 : 0;
		int val2 = (vertical) ? 0 : 3;
		Insets insete = new Insets(val, val2, val, val2);
		gbc.insets = insete;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;

		for (int i = 0; i < linie.length; i++) {

			if (i == linie.length - 1 && growLast) {
				gbc.weightx = 1.0;
			}

			p.add(linie[i], gbc);

			if (vertical) {
				gbc.gridy++;
			} else {

				gbc.gridx++;
			}
		}

		// Glue is added only for vertical layouts; gridy already points past the last component,
		// so it goes below them and absorbs extra width.
		if (adaugaGlue && vertical) {
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			p.add(Box.createGlue(), gbc);
		}
		return p;
	}

	/**
	 * Registers a fresh SELangCountryParam under key -1 in the settings map; rebuildParameters
	 * clears the map beforehand. It then builds radio rows for web, country and language search.
	 * Because all the radios share one ButtonGroup, only one mode is active at a time.
	 */
	private JPanel buildLangCountryPanel(ISearchInLangCountry selc) {

		SELangCountryParam galc = new SELangCountryParam();
		model.getSettingsMap().put(-1, galc);

		ArrayList languages = selc.GetLanguages();
		ArrayList countries = selc.GetCountries();

		ButtonGroup bgrup = new ButtonGroup();

		JComponent[] line1m = null, line2m = null, line3m = null;
		// Starts at 1 for the web-search row; for example, an engine with both country and
		// language lists gives 3 rows, and one with only countries gives 2.
		int lineCount = 1;
		JComponent[] line = null;

		if (countries != null) {
			lineCount++;
		}
		if (languages != null) {
			lineCount++;
		}

		line = new JComponent[lineCount];

		int lindex = 0;

		JRadioButton webSE = new JRadioButton(Message.Arg(Application.GetResources(),
		"web.search"));

		// An ActionListener fires only on user clicks, not on setSelected, so SetWebSearch is
		// called only when the user picks this radio.
		webSE.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				galc.SetWebSearch();
			}
		});

		line1m = new JComponent[1];
		line1m[0] = webSE;
		line[lindex++] = buildPanel(line1m, false, false, false);

		bgrup.add(webSE);

		if (countries != null) {

			// Orders country codes by their display string, not by the code itself, so the combo
			// reads alphabetically to the user.
			Collections.sort(countries, new CountryComparator(selc));

			JRadioButton countryRadio = new JRadioButton(Message.Arg(
					Application.GetResources(), "cntr.search"));

			JComboBox countryBox = new JCombo();
			countryBox.setRenderer(new CntrRenderer(selc));

			for (int i = 0; i < countries.size(); i++) {
				countryBox.addItem((String) countries.get(i));
			}

			// Stays disabled until the country radio is selected.
			countryBox.setEnabled(false);

			countryBox.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {

					String selectedC = (String) countryBox.getSelectedItem();
					galc.SetSearchCountry(selectedC);
				}
			});

			// Fires on both selection and deselection. When the ButtonGroup moves the choice to
			// another radio, this branch clears the country flag and value in galc.
			countryRadio.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent arg0) {

					JRadioButton selectedRadio = (JRadioButton) arg0.getSource();

					if (selectedRadio.isSelected()) {
						countryBox.setEnabled(true);
						galc.SetSearchInCoutry(true);

						// Copies the current combo selection right away, because the combo's own
						// listener fires only when the selection changes.
						String selectedC = (String) countryBox
						.getSelectedItem();
						galc.SetSearchCountry(selectedC);
					} else {

						countryBox.setEnabled(false);
						galc.SetSearchInCoutry(false);
						galc.SetSearchCountry(null);
					}
				}
			});

			bgrup.add(countryRadio);

			line2m = new JComponent[2];
			line2m[0] = countryRadio;
			line2m[1] = countryBox;
			line[lindex++] = buildPanel(line2m, false, false, false);
		}

		if (languages != null) {

			// Sorted by display string for the same reason as the country list.
			Collections.sort(languages, new LanguageComparator(selc));

			JRadioButton languageRadio = new JRadioButton(Message.Arg(
					Application.GetResources(), "lang.search"));

			JComboBox languageBox = new JCombo();
			languageBox.setRenderer(new LangRenderer(selc));
			for (int i = 0; i < languages.size(); i++) {
				languageBox.addItem((String) languages.get(i));
			}

			languageBox.setEnabled(false);

			languageBox.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {

					String selectedItem = (String) languageBox
					.getSelectedItem();

					galc.SetSearchLang(selectedItem);
				}
			});

			// Mirrors the country radio: selecting it enables the combo and records the language,
			// and deselecting it clears both.
			languageRadio.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent arg0) {

					JRadioButton selectedRadio = (JRadioButton) arg0.getSource();

					if (selectedRadio.isSelected()) {
						languageBox.setEnabled(true);
						galc.SetSearchInLanguage(true);

						String selectedItem = (String) languageBox
						.getSelectedItem();
						galc.SetSearchLang(selectedItem);

					} else {
						languageBox.setEnabled(false);
						galc.SetSearchInLanguage(false);
						galc.SetSearchLang(null);
					}
				}
			});

			bgrup.add(languageRadio);

			line3m = new JComponent[2];

			line3m[0] = languageRadio;
			line3m[1] = languageBox;
			line[lindex++] = buildPanel(line3m, false, false, false);
		}

		// setSelected fires item events, not action events, so the web radio's SetWebSearch is not
		// called here; galc keeps the state its constructor gave it.
		webSE.setSelected(true);

		// Stacks the rows vertically and adds trailing glue so the rows keep their left alignment.
		JPanel ppanel = buildPanel(line, true, false, true);
		ppanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.GetResources(), "lang")));

		return ppanel;
	}

	/**
	 * Needs Initiate to have run and mainPanel to exist, because it revalidates mainPanel at the
	 * end. It clears the settings map so values from the previous engine cannot leak into the next
	 * query. It then builds one row per parameter index from 0 to GetMaxParameterIndex()-1, whose
	 * columns follow the type codes from GetParameterType.
	 */
	private void rebuildParameters() {

		//clear everything
		if (langCountryPanel == null) {
			throw new RuntimeException("Cannot rebuild a null panel");
		}

		model.getSettingsMap().clear();

		langCountryPanel.removeAll();
		advancedPanel.removeAll();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;

		gbc.gridx = 0;
		gbc.gridy = 0;

		ISearchKeyword selc = getSelectedKeyword();

		if (selc instanceof ISearchInLangCountry) {

			ISearchInLangCountry interfata = (ISearchInLangCountry) selc;

			JPanel cpanel = buildLangCountryPanel(interfata);
			langCountryPanel.add(cpanel, gbc);
			gbc.gridy++;
		}

		boolean noField = true;

		// Every item in the combo came from the engine manager as an ISearchEngine, so this cast
		// holds for any selection.
		ISearchEngine se = (ISearchEngine) selc;

		HashMap map = selc.GetQueryParameters(se.GetName());
		boolean splitLines = false;

		// Example: a maximum index of 5 splits the rows; indices 0, 2 and 4 go to parametersPanel,
		// and 1 and 3 go to parametersPanel2.
		if (selc.GetMaxParameterIndex() > 3) {
			splitLines = true;
		}

		parametersPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc1 = new GridBagConstraints();

		GridBagConstraints gbc2 = null;
		parametersPanel2 = null;
		if (splitLines) {
			parametersPanel2 = new JPanel(new GridBagLayout());

			gbc2 = new GridBagConstraints();
		}

		gbc1.gridx = 0;
		gbc1.gridy = 0;
		gbc1.weightx = 0;
		gbc1.anchor = GridBagConstraints.EAST;
		gbc1.insets = new Insets(0, 3, 3, 0);

		if (gbc2 != null) {

			gbc2.gridx = 0;
			gbc2.gridy = 0;
			gbc2.weightx = 0;
			gbc2.anchor = GridBagConstraints.EAST;
			gbc2.insets = new Insets(0, 3, 3, 0);

		}

		for (int i = 0; i < selc.GetMaxParameterIndex(); i++) {

			// Final copy so the listeners below can store values under this row's index.
			final int index = i;

			JLabel label = null;
			JComboBox comboBox = null;
			JTextField textField = null;
			// Map from parameter index to a list of Integer value ids; it may have no entry,
			// leaving indexValues null.
			ArrayList indexValues = (ArrayList) map.get(i);

			int[] parameterType = selc.GetParameterType(i);

			boolean line1 = true;

			// When split, odd indices go to the second panel.
			if (i % 2 != 0 && gbc2 != null) {

				line1 = false;

			}

			// Each type code becomes one column, with the column number equal to its position j in
			// the array.
			for (int j = 0; j < parameterType.length; j++) {

				switch (parameterType[j]) {
				case 0: // label

					label = new JLabel(selc.GetParameterDescription(se
							.GetName(), i));

					if (line1) {

						gbc1.gridx = j;
						setFieldFill(gbc1, false);

						parametersPanel.add(label, gbc1);

					} else {

						gbc2.gridx = j;
						setFieldFill(gbc2, false);
						parametersPanel2.add(label, gbc2);
					}
					break;
				case 1: // combo box

					comboBox = new JCombo();

					// With no value list, the combo is neither wired nor added, so that column
					// stays empty.
					if (indexValues == null) {
						break;
					}

					// On the first change, creates this index's SEParameter, then records the
					// selected position in the combo rather than the value id.
					comboBox.addActionListener(new ActionListener() {

						public void actionPerformed(ActionEvent e) {

							JComboBox cb = (JComboBox) e.getSource();

							SEParameter sep = (SEParameter) model.getSettingsMap().get(index);

							if (sep == null) {

								sep = new SEParameter(0,
								"");
								model.getSettingsMap().put(index, sep);
							}

							sep.SetSelectedIndex(cb.getSelectedIndex());
						}
					});

					for (int k = 0; k < indexValues.size(); k++) {

						// Items are display strings looked up from the value ids, so the combo
						// position is the only link back to a value.
						Integer vid = (Integer) indexValues.get(k);

						comboBox.addItem(selc.GetValueDescription(se.GetName(),
								i, vid));
					}

					if (line1) {

						gbc1.gridx = j;
						setFieldFill(gbc1, false);
						parametersPanel.add(comboBox, gbc1);

					} else {

						gbc2.gridx = j;
						setFieldFill(gbc2, false);
						parametersPanel2.add(comboBox, gbc2);
					}

					break;
				case 2: // text field

					textField = new JTextField(10);

					// Stores the trimmed text on every key release, creating this index's
					// SEParameter on first use.
					textField.addKeyListener(new KeyAdapter() {

						@Override
						public void keyReleased(KeyEvent arg0) {

							JTextField currentT = (JTextField) (arg0
									.getSource());

							SEParameter sep = (SEParameter) model.getSettingsMap().get(index);

							if (sep == null) {
								sep = new SEParameter(0,
								"");
								model.getSettingsMap().put(index, sep);
							}

							sep.SetParamText(currentT.getText().trim());
						}
					});

					if (line1) {
						gbc1.gridx = j;
						setFieldFill(gbc1, true);
						parametersPanel.add(textField, gbc1);
					} else {
						gbc2.gridx = j;
						setFieldFill(gbc2, true);
						parametersPanel2.add(textField, gbc2);
					}

					break;
				// Relies on a type-2 column earlier in the same row having set textField; if there
				// is none, textField is null and SelectDateAction does nothing.
				case 3: // date selector for the preceding text field

					JButton dateLabel = new JButton(Message.Arg(
							AbstractApplication.GetResources(), "button.select"));
					dateLabel
					.addActionListener(new SelectDateAction(textField));

					if (line1) {
						gbc1.gridx = j;
						setFieldFill(gbc1, false);
						parametersPanel.add(dateLabel, gbc1);
					} else {
						gbc2.gridx = j;
						setFieldFill(gbc2, false);
						parametersPanel2.add(dateLabel, gbc2);
					}

					break;

				}
			}

			advancedPanel.add(parametersPanel);

			if (parametersPanel2 != null) {
				advancedPanel.add(parametersPanel2);
			}

			// Stays true only when the engine has no parameters, which hides the advanced section.
			noField = false;

			// Moves down a row only in the panel that received this parameter, so both panels fill
			// from the top.
			if (line1) {
				gbc1.gridy++;
			} else {
				gbc2.gridy++;
			}

		}

		advancedPanel.setVisible(!noField);

		langCountryPanel.revalidate();
		advancedPanel.revalidate();
		// The panels change contents after they were laid out, so they are revalidated for Swing
		// to redo the layout.
		mainPanel.revalidate();
	}

	/**
	 * In both branches, a true flag makes the component fill horizontally (the text-field case)
	 * and false leaves it at its preferred size. Column 0 anchors east and later columns anchor
	 * west, so a label in column 0 sits right-aligned against the control beside it.
	 */
	private void setFieldFill(GridBagConstraints gbc, boolean vertical) {

		if (gbc.gridx > 0) {

			if (vertical)
			gbc.fill = GridBagConstraints.HORIZONTAL;
			else
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
		} else {
			if (vertical)
			gbc.fill = GridBagConstraints.HORIZONTAL;
			else
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.EAST;
		}

	}

	/**
	 * The order matters here: Initiate creates the components, and only then are the listener and
	 * layout added, followed by the first rebuild.
	 */
	private void buildMainPanel() {

		Initiate();

		// Attached after Initiate, so loadSettings' setSelectedIndex does not trigger
		// rebuildParameters while mainPanel is still null.
		engineCombo.addActionListener(generateAction);

		mainPanel = new JPanel(new BorderLayout());
		JPanel searchTypePanel = new JPanel(new FlowLayout());

		searchTypePanel.add(new JLabel(Message.Arg(Application.GetResources(), "cr.se") + ":"));
		searchTypePanel.add(engineCombo);

		JButton previewButton = new JButton(new PreviewAction());
		searchTypePanel.add(previewButton);

		JPanel selc = new JPanel(new BorderLayout());
		selc.add(searchTypePanel, BorderLayout.WEST);

		mainPanel.add(selc, BorderLayout.NORTH);

		JPanel parameterPanels = new JPanel(new BorderLayout());

		// Pins the parameter area to the top of the center region so extra height is not spread
		// into it.
		JPanel parameterPanelsS = new JPanel(new BorderLayout());
		parameterPanelsS.add(parameterPanels, BorderLayout.NORTH);

		mainPanel.add(parameterPanelsS, BorderLayout.CENTER);

		JPanel ncpanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;

		gbc.weighty = 1.0;
		gbc.weightx = 1.0;

		gbc.gridx = 0;
		gbc.gridy = 0;

		JPanel searchPanel = buildSearchPanel();
		ncpanel.add(searchPanel, gbc);

		gbc.gridy++;
		ncpanel.add(advancedPanel, gbc);

		parameterPanels.add(ncpanel, BorderLayout.NORTH);

		parameterPanels.add(langCountryPanel, BorderLayout.CENTER);

		// Needed because no selection event has reached the listener yet, so the engine chosen by
		// loadSettings has not been laid out.
		rebuildParameters();

		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
	}

	/**
	 * The query area takes the extra space in both directions; the depth row below grows only
	 * horizontally.
	 */
	private JPanel buildSearchPanel() {

		JPanel searchPanel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(3, 0, 3, 0);
		searchPanel.add(buildQueryInputPanel(), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy++;
		gbc.weighty = 0;
		searchPanel.add(buildDepthRow(), gbc);

		searchPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
				Application.GetResources(), "search")));

		return searchPanel;
	}

	private JPanel buildQueryInputPanel() {

		JPanel queryPanel = new JPanel(new BorderLayout(3, 3));
		JLabel textLabel = new JLabel(Message.Arg(Application.GetResources(), "search.for") + ":");
		queryPanel.add(textLabel, BorderLayout.NORTH);

		JScrollPane scroll = new JScrollPane(queryArea);

		queryPanel.add(scroll, BorderLayout.CENTER);

		return queryPanel;
	}

	/**
	 * A label, then the depth field, then the checkbox, which takes the remaining width.
	 */
	private JPanel buildDepthRow() {

		JPanel depthRow = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 3, 0, 3);
		gbc.gridx = 0;
		gbc.gridy = 0;

		depthRow.add(new JLabel(Message.Arg(Application.GetResources(), "search.depth") + ":"), gbc);
		gbc.gridx++;
		depthRow.add(depthField, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		depthRow.add(getAllCheckBox, gbc);

		return depthRow;
	}

	/**
	 * Called only from IsReadyToFinish after validation. When get-all is checked, the depth text
	 * is stored without having been checked.
	 */
	private void saveSettings() {

		Application.GetApplicationStorage().SetString(isExtended ? QUERY_EXT_KEY : QUERY_KEY,
				queryArea.getText().trim());
		Application.GetApplicationStorage().SetString(isExtended ? SEARCH_DEPTH_EXT_KEY : SEARCH_DEPTH_KEY,
				depthField.getText().trim());
		Application.GetApplicationStorage().SetInt(isExtended ? SE_INDEX_EXT_KEY : SE_INDEX_KEY,
				engineCombo.getSelectedIndex());
		Application.GetApplicationStorage().SetBoolean(isExtended ? GO_ALL_EXT_KEY : GO_ALL_KEY,
				getAllCheckBox.isSelected());
	}

	/**
	 * Restores the query, depth, get-all state and engine from storage. Example: on a first run of
	 * a normal page the depth read is -2, so the global preference applies, and a negative
	 * preference checks get-all and disables the field. On a first extended page the depth
	 * defaults to 10 and get-all to false, so the field shows "10".
	 */
	private void loadSettings() {

		queryArea.setText(Application.GetApplicationStorage().GetString(isExtended ? QUERY_EXT_KEY : QUERY_KEY, ""));

		int searchDepth = Application.GetApplicationStorage().GetInt(isExtended ? SEARCH_DEPTH_EXT_KEY : SEARCH_DEPTH_KEY, isExtended ? 10 : -2);

		if (searchDepth == -2) { // take global config

			int value = PerformancePrefs.getSearchDepth();

			if (value < 0) {
				getAllCheckBox.setSelected(true);
				depthField.setEnabled(false);
			} else {
				getAllCheckBox.setSelected(false);
				depthField.setText(Integer.toString(value));
			}
		} else { // take local config
			getAllCheckBox.setSelected(Application.GetApplicationStorage().GetBoolean(isExtended ? GO_ALL_EXT_KEY : GO_ALL_KEY, false));

			// While get-all is checked, the field keeps its current text, which validation
			// ignores.
			if (!getAllCheckBox.isSelected())
				depthField.setText(Integer.toString(searchDepth));

			depthField.setEnabled(!getAllCheckBox.isSelected());
		}

		// Example: a missing entry (-1), or an index past the end after engines were removed,
		// falls back to the first engine named Yahoo in any letter case, or else to index 0.
		int seIndex = Application.GetApplicationStorage().GetInt(isExtended ? SE_INDEX_EXT_KEY : SE_INDEX_KEY, -1);

		if (seIndex == -1 || seIndex >= engineCombo.getItemCount()) {
			seIndex = 0;

			for (int i = 0; i < engineCombo.getItemCount(); i++) {
				if (((ISearchEngine)engineCombo.getItemAt(i)).GetName().equalsIgnoreCase("Yahoo")) {
					seIndex = i;
					break;
				}
			}
		}

		engineCombo.setSelectedIndex(seIndex);

	}

	public boolean IsActive() {

		return true;
	}

	/**
	 * Ignores the flag; the page always reports itself active.
	 */
	public void SetActive(boolean active) {
	}

	private ContextHelpSet contextHelp;

	/**
	 * Created on the first call and cached, so every call returns the same set.
	 */
	public ContextHelpSet GetContextHelp() {

		if (contextHelp != null) {
			return contextHelp;
		}
		contextHelp = new ContextHelpSet();

		contextHelp.Add(ContextHelpFactory.Create("gather-potential-se-bl", null));

		return contextHelp;

	}

	/**
	 * Modal date picker that reads and returns dates as Julian day numbers. mDate is -1 until OK
	 * is pressed.
	 */
	private class CalendarDialog extends EscapeDialog {

		private boolean mOkPressed = false;
		private CalendarComponent mCalendarPanel;
		private int mDate = -1;

		public CalendarDialog(String dateStr) {

			super((JFrame)null, Message.Arg(AbstractApplication.GetResources(), "backup.select"), true);

			int julianDay = -1;

			// Empty or non-numeric text falls back to today's date; otherwise the text is read as
			// a Julian day number.
			if (dateStr.trim().length() > 0) {
				try {
					julianDay = Integer.parseInt(dateStr.trim());
				} catch (NumberFormatException e) {
					julianDay = -1;
				}
			}

			Date date = null;
			if (julianDay != -1) {
				date = new JulianDay(julianDay).GetGregorianDate();
			} else {
				JulianDay day = new JulianDay(new java.util.Date());
				date = day.GetGregorianDate();
			}

			mCalendarPanel = new CalendarComponent();
			mCalendarPanel.setLocale(AbstractApplication.GetLocale());
			mCalendarPanel.setDate(date);
			mCalendarPanel
			.setBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createEmptyBorder(5, 5, 5, 5), BorderFactory
					.createLineBorder(new JSeparator().getForeground())));

			JPanel mainPanel = (JPanel) this.getContentPane();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(mCalendarPanel, BorderLayout.CENTER);
			JPanel buttonPanel = new JPanel(new FlowLayout());
			JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
			JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);

			buttonPanel.add(ok);
			buttonPanel.add(cancel);

			ok.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent evt) {

					mOkPressed = true;
					setVisible(false);
				}
			});

			cancel.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent evt) {

					mOkPressed = false;
					setVisible(false);
				}
			});

			mainPanel.add(buttonPanel, BorderLayout.SOUTH);
			pack();
			this.setLocationRelativeTo(AbstractUserInterface.GetFrame());
		}

		/**
		 * Because the dialog is modal, setVisible returns only after OK or Cancel hides it, so the
		 * result is read afterwards.
		 */
		public void Show() {

			setVisible(true);

			Date serverSelected = mCalendarPanel.getDate();

			if (mOkPressed) {

				JulianDay jDay = new JulianDay(serverSelected);

				int _juDate = jDay.GetJulianDay();

				mDate = _juDate;
			} else {
				mDate = -1;
			}
		}

		public int GetSelectedDate() {

			return mDate;
		}
	}

	/**
	 * Opens the calendar with the field's current text and writes the chosen Julian day number
	 * back. On cancel (-1), the field is left unchanged.
	 */
	class SelectDateAction extends AbstractAction {

		JComponent mComponent;

		public SelectDateAction(JComponent field) {

			mComponent = field;
		}

		public void actionPerformed(ActionEvent e) {

			if (mComponent == null) {
				return;
			}

			String javaDateStr = null;

			if (mComponent instanceof JLabel) {
				JLabel label = (JLabel) mComponent;
				javaDateStr = label.getText();
			} else if (mComponent instanceof JTextField) {
				JTextField field = (JTextField) mComponent;
				javaDateStr = field.getText();
			}

			CalendarDialog mCalendarDialog = new CalendarDialog(javaDateStr);
			mCalendarDialog.Show();

			int max = mCalendarDialog.GetSelectedDate();
			if (max == -1) {
				return;
			}

			if (mComponent instanceof JLabel) {
				JLabel label = (JLabel) mComponent;
				label.setText(Integer.toString(max));
			} else if (mComponent instanceof JTextField) {
				JTextField field = (JTextField) mComponent;
				// Setting text in code fires no key events, so the field's first key listener is
				// called with a synthetic release; for fields built in rebuildParameters, this
				// stores the new value in the settings map.
				field.setText(Integer.toString(max));
				(field.getKeyListeners())[0]
						.keyReleased(new KeyEvent(mComponent, 0, System
								.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE,
								'\u001b'));
			}
		}
	}

	class PreviewAction extends AbstractAction {

		public PreviewAction() {

			putValue(AbstractAction.NAME, Message.Arg(Application.GetResources(), "button.preview") + "...");
		}

		/**
		 * Opens the selected engine's query URL in the browser, using the current settings map so
		 * the advanced parameters apply. If a MalformedURLException occurs, nothing is opened and
		 * no message is shown.
		 */
		public void actionPerformed(ActionEvent arg0) {

			if (queryArea.getText().trim().length() == 0) {
				// no query
				JOptionPane.showMessageDialog(null, GetNotReadyMssage(), GetNotReadyMessageTitle(),
						GetNotReadyDialogType());
				return;
			}

			ISearchKeyword selc = (ISearchKeyword) engineCombo.getSelectedItem();
			ISearchEngine se = (ISearchEngine) selc;

			try {
				URL url = null;
				String query = queryArea.getText().trim();
				// Only the first line is previewed; for example, "shoes\nboots" becomes "shoes".
				if (queryArea.getText().trim().indexOf('\n') != -1) {
					String[] queries = query.split("\n");
					if (queries != null && queries.length > 0)
						query = queries[0];
					else
						query = "";
				}
				url = selc.GetQuery(query, se.GetName(),
						model.getSettingsMap(), 0);
				Application.GetBrowserOpener().openUrlMaybeShortcut(url.toString(), true);
			} catch (MalformedURLException e) {
			}
		}
	}

	class LanguageComparator implements Comparator {

		private ISearchInLangCountry selc;

		public LanguageComparator(ISearchInLangCountry selc) {

			this.selc = selc;
		}

		/**
		 * Compares the languages' display strings, which puts the combo in the order the user
		 * sees.
		 */
		public int compare(Object o1, Object o2) {

			String lang1 = (String) o1;
			String lang2 = (String) o2;

			return (selc.GetDisplayLanguageString(lang1)).compareTo(selc
					.GetDisplayLanguageString(lang2));
		}
	}

	class CountryComparator implements Comparator {

		private ISearchInLangCountry selc;

		public CountryComparator(ISearchInLangCountry selc) {

			this.selc = selc;
		}

		/**
		 * Orders countries by display string; the null check returns -1 when either code has no
		 * display string.
		 */
		public int compare(Object o1, Object o2) {

			String cntr1 = (String) o1;
			String cntr2 = (String) o2;

			String countryString1 = selc.GetDisplayCountryString(cntr1);
			String countryString2 = selc.GetDisplayCountryString(cntr2);

			if (countryString1 == null || countryString2 == null) {
				return -1;
			}

			return countryString1.compareTo(countryString2);
		}
	}

	/**
	 * The combo holds country codes, and this renderer replaces each code's text with its display
	 * string.
	 */
	class CntrRenderer extends DefaultListCellRenderer {

		ISearchInLangCountry mSE;

		public CntrRenderer(ISearchInLangCountry selc) {

			mSE = selc;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			Component c = super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

			setText(mSE.GetDisplayCountryString((String) value));

			return c;
		}
	}

	/**
	 * Same approach as CntrRenderer, but for language codes.
	 */
	class LangRenderer extends DefaultListCellRenderer {

		ISearchInLangCountry mSE;

		public LangRenderer(ISearchInLangCountry selc) {

			mSE = selc;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			Component c = super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

			setText(mSE.GetDisplayLanguageString((String) value));

			return c;
		}
	}

	/**
	 * One instance is reused for every cell, so colors are reset on every call: selection colors
	 * if the cell is selected, list colors otherwise. Each engine shows its icon on the left and
	 * its display name in a read-only, borderless text field.
	 */
	class ComboRenderer extends JPanel implements ListCellRenderer {

		private JLabel icon;
		private JTextField text;

		public ComboRenderer() {

			super(new BorderLayout());
			setOpaque(true);
			text = new JTextField();
			icon = new JLabel();
			text.setEditable(false);
			text.setOpaque(false);
			text.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
			add(text, BorderLayout.CENTER);

			add(icon, BorderLayout.WEST);

			// The empty border is 1px unless SystemInfo reports Java 1.5, where it is 0px.
			if (!SystemInfo.isJava15()) {
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			} else {
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			}
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				text.setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
				text.setForeground(list.getForeground());
			}

			ISearchEngine se = (ISearchEngine) value;

			// set the text & icon
			text.setText(se.GetDisplayName(se.GetName()));
			icon.setIcon(se.GetImage(se.GetName()));

			return this;
		}

	}

	/**
	 * Registered on the engine combo, so every engine change rebuilds the parameter and
	 * language/country panels.
	 */
	private class GenerateNewSEPanelAction extends AbstractAction {

		GenerateNewSEPanelAction() {

			super();
		}

		public void actionPerformed(ActionEvent ae) {

			rebuildParameters();
		}
	}
}
