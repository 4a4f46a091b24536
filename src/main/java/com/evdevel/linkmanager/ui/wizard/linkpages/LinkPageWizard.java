/*
 * Builds a four-step Swing wizard that collects link page settings and then generates the pages
 * through LinkPageGenerator. In order, the steps pick a saved settings template or the trailing
 * new entry, edit layout options and the HTML template, choose category and link sorting, and set
 * the main page name, destination folder and FTP profiles. The four steps are inner classes that
 * lay out, read and write the outer class's shared controls and its selectedTemplate field. The
 * template step must set that field before the options step or generateLinkPages use it. Choices
 * are kept as preferences in the project database: generateLinkPages writes the sort, folder, page
 * name and selected index, and the last step writes the upload flag and FTP ids when it validates.
 */
package com.evdevel.linkmanager.ui.wizard.linkpages;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkPageTemplate;
import com.evdevel.linkmanager.db.LinkPageTemplateSettings;
import com.evdevel.linkmanager.db.LinkPageTemplatesResultset;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.CustomSpinner;
import com.evdevel.linkmanager.ui.LinkPageHTMLTemplateManager;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.util.LinkPageGenerator;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Every control is a field so that the step classes, which lay the controls out and validate them,
 * and the final generation all share one set of values.
 */
public class LinkPageWizard extends WizardPage {

	/**
	 * Entries for every stored FTP profile, sorted by name. The same Vector backs ftpList and is
	 * toggled in place by FtpProfileClickListener, so getSelectedFtpProfiles reads the user's
	 * clicks directly.
	 */
	private Vector ftpEntries;
	/**
	 * Settings template in use. TemplateSelectStep sets it, LinkOptionsStep replaces it with a new
	 * object when the new entry was chosen, and generateLinkPages reads it. Null means the new
	 * entry is selected and no settings exist yet.
	 */
	private LinkPageTemplateSettings selectedTemplate;

	private JComboBox templateCombo;
	private JLabel templateLabel;
	private JCheckBox editTemplateCheck;
	private JEditorPane descriptionPane;
	private JLabel deleteLabel;

	private JRadioButton allInOneRadio;
	private JLabel allInOneDesc;

	private JRadioButton differentPagesRadio;
	private JLabel differentPagesDesc;
	private JCheckBox includeIndexCheck;

	private JCheckBox createSectionsCheck;
	private JLabel createSectionsDesc;

	private JCheckBox limitLinksCheck;
	private JSpinner limitSpinner;

	private JComboBox htmlTemplateCombo;
	private JLabel selectTemplateLabel;
	private JButton editButton;

	private JComboBox categorySortCombo;
	private JComboBox linkSortCombo;
	private JComboBox categorySortOrderCombo;
	private JComboBox linkSortOrderCombo;
	private JLabel categorySortLabel;
	private JLabel linkSortLabel;
	private JLabel sortingDesc;

	private JLabel mainPageLabel;
	private JTextField mainPageField;
	private JLabel destFolderLabel;
	private JTextField destFolderField;
	private JButton browseButton;

	private JCheckBox ftpUploadCheck;
	private JList ftpList;

	/**
	 * The step objects are kept in fields so that steps can reach each other; for example,
	 * TemplateSelectStep switches optionsStep on or off.
	 */
	private TemplateSelectStep templateStep;
	private LinkOptionsStep optionsStep;
	private SortingStep sortingStep;
	private FtpUploadStep ftpStep;
	private Project project;

	/**
	 * Keys under which the wizard's choices are stored in the project database and read back as
	 * defaults the next time.
	 */
	private final static String PREF_DESTINATION_FOLDER = "LinkPage.DestinationFolder";
	private final static String PREF_MAIN_PAGE_NAME = "LinkPage.MainPageName";
	private final static String PREF_LAST_SEL_IDX = "LinkPage.LastSelIdx";
	private final static String PREF_FTP = "LinkPage.FTP";
	private final static String PREF_UPLOAD = "LinkPage.Upload";
	private final static String PREF_CATEG_SORT = "LinkPage.Categ.Sort";
	private final static String PREF_CATEG_SORT_ORDER = "LinkPage.Categ.Sort.Order";
	private final static String PREF_LINK_SORT = "LinkPage.Link.Sort";
	private final static String PREF_LINK_SORT_ORDER = "LinkPage.Link.Sort.Order";

	/**
	 * Computed once when the class loads and used only when the project has no saved destination
	 * folder.
	 */
	private static final String DEFAULT_DEST_FOLDER = AbstractApplication.getDataPath("Link pages");

	public LinkPageWizard(Project project) {
		super(null);
		
		this.project = project;

		// The controls must exist before the steps are created, since the step classes only lay
		// out and read these fields.
		initComponents();

		templateStep = new TemplateSelectStep();
		optionsStep = new LinkOptionsStep();
		sortingStep = new SortingStep();
		ftpStep = new FtpUploadStep();

		// The array order is the order in which the wizard shows the steps.
		setSteps(new WizardPage2[]{
					templateStep,
					optionsStep,
					sortingStep,
					ftpStep});
	}

	@Override
    public boolean isCancellable() {
		return true;
	}

	/**
	 * Saves the current choices as project preferences, then builds a LinkPageGenerator from them
	 * and runs it; returns true once generate returns.
	 */
	@Override
    public boolean generateLinkPages() {
        // Preferences are written before generation starts, so they are kept whatever the
        // generator does. The saved template index is restored, clamped, in
        // TemplateSelectStep.GetPanel.
        project.getDatabase().setString(PREF_DESTINATION_FOLDER, destFolderField.getText());
        project.getDatabase().setString(PREF_MAIN_PAGE_NAME, mainPageField.getText());
        project.getDatabase().putInt(PREF_LAST_SEL_IDX, templateCombo.getSelectedIndex());
        // These indices only mean something once SortingStep.GetPanel has filled the combos. Order
        // index 0 is the first order entry and is stored as true; any other index is stored as
        // false.
        int sort = categorySortCombo.getSelectedIndex();
        project.getDatabase().putInt(PREF_CATEG_SORT, sort);
        boolean sortOrder = categorySortOrderCombo.getSelectedIndex() == 0;
        project.getDatabase().putBoolean(PREF_CATEG_SORT_ORDER, sortOrder);

        int sort2 = linkSortCombo.getSelectedIndex();
        project.getDatabase().putInt(PREF_LINK_SORT, sort2);
        boolean sortOrder2 = linkSortOrderCombo.getSelectedIndex() == 0;
        project.getDatabase().putBoolean(PREF_LINK_SORT_ORDER, sortOrder2);

        // The flag after the sort settings is true for a single page or when index pages were
        // requested. For example, all-in-one off with index on gives true, and both off gives
        // false. The FTP set is passed only when upload is checked, otherwise null. This call
        // relies on selectedTemplate having been set by the template or options step.
        LinkPageGenerator linkPageGen = new LinkPageGenerator(this.project, 
                                                              selectedTemplate,
                                                              mainPageField.getText(),
                                                              destFolderField.getText(),
                                                              sort, 
                                                              sortOrder,
                                                              sort2, 
                                                              sortOrder2,
                                                              selectedTemplate.isAllInOne() ||
                                                                selectedTemplate.isCreateIndex(),
                                                              ftpUploadCheck.isSelected() ? 
                                                                      getSelectedFtpProfiles() : null);
        linkPageGen.generate();
		return true;
	}

	@Override
    public String getSubtitle() {
		return "";
	}

	@Override
    public String getFooter() {
		return "";
	}

	@Override
    public boolean isSkippable() {
		return false;
	}

	@Override
    public String getCaption() {
		return "";
	}

	@Override
    public String getSummary() {
		return "";
	}

	@Override
    public int getInitialStep() {
		return 0;
	}

	@Override
    public String getIconPath() {
		return "com/evdevel/ui/images/update.png";
	}

	@Override
    public String getHelpId() {
		// Same help id that every step's GetHelpID returns.
		return "generatelinks";
	}

	private void initComponents() {
		templateCombo = new JCombo();
		// Runs on every selection change, including those caused while loadTemplates clears and
		// refills the combo, which is why a null selection is ignored.
		templateCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (templateCombo.getSelectedItem() == null) {
						return;
					}
					// A String item is the new-template entry that loadTemplates appends last.
					// There is nothing to edit or delete yet, so both controls are off and a fixed
					// description is shown.
					if (templateCombo.getSelectedItem() instanceof String) {
						editTemplateCheck.setEnabled(false);
						deleteLabel.setEnabled(false);
						descriptionPane.setText(UserInterface.wrapHtml(
						                            "<font face=\"Arial\">" 
						                            + Message.Arg(Application.getBundle(), "linkpage.newtemplate.desc") 
						                            + "</font>"));
					} else {
						LinkPageTemplateSettings template = (LinkPageTemplateSettings) templateCombo.getSelectedItem();
						// When the template's HTML template is still in htmlTemplateCombo, editing
						// is optional and starts unchecked. When it is gone, editing is forced on
						// and locked, so TemplateSelectStep activates the options step, where an
						// HTML template is picked from the combo. Delete is disabled in that case.
						if (hasHtmlTemplate(template.getTemplateId())) {
							editTemplateCheck.setEnabled(true);
							editTemplateCheck.setSelected(false);
							deleteLabel.setEnabled(true);
						} else {
							editTemplateCheck.setEnabled(false);
							editTemplateCheck.setSelected(true);
							deleteLabel.setEnabled(false);
						}
						// The summary looks up HTML template names, which relies on
						// loadHtmlTemplates having run earlier in initComponents.
						String desc = buildTemplateSummary(template);
						descriptionPane.setText(desc);
					}
				}
			});

		// Both icons are looked up through the system class loader. The hover icon replaces the
		// normal one while the pointer is over the label.
		String imgName = "com/evdevel/ui/images/cancel.png";
		URL imgURL = ClassLoader.getSystemResource(imgName);
		ImageIcon deleteImg = new ImageIcon(imgURL);
		imgName = "com/evdevel/ui/images/cancel-2.png";
		imgURL = ClassLoader.getSystemResource(imgName);
		ImageIcon deleteHoverImg = new ImageIcon(imgURL);
		deleteLabel = new JLabel(deleteImg);
		deleteLabel.addMouseListener(new MouseAdapter() {

				@Override
                public void mouseClicked(MouseEvent event) {
					// Clicks are ignored while the label is disabled, which the combo listener
					// arranges for the new entry and for templates whose HTML template is missing.
					if (!deleteLabel.isEnabled()) {
						return;
					}
					final LinkPageTemplateSettings template = (LinkPageTemplateSettings) templateCombo.getSelectedItem();
					if (template == null) {
						return;
					}
					// Nothing is deleted unless the user answers Yes; closing the dialog returns a
					// value other than YES and also cancels.
					if (JOptionPane.showConfirmDialog(UserInterface.GetFrame(), Message.Arg(
					                                      Application.getBundle(), "delete.rep.confirm", template.getName()),
					                                  Message.Arg(Application.getBundle(), "warning"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						return;
					}

					// Deletion runs off the UI thread, the reload back on it. Passing null to
					// loadTemplates selects the first entry afterwards.
					new BackgroundTask() {
							public void run() {
								Application.GetStorage().deleteLinkPageSettings(
								    template, project);

								SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											loadTemplates(null);
										}
									});
							}
						}.start();

				}

				@Override
                public void mouseEntered(MouseEvent event) {
					deleteLabel.setIcon(deleteHoverImg);
				}

				@Override
                public void mouseExited(MouseEvent event) {
					deleteLabel.setIcon(deleteImg);
				}
			});

		templateLabel = new JLabel(Message.Arg(Application.getBundle(), "sel.single.template"));
		editTemplateCheck = new JCheckBox(Message.Arg(Application.getBundle(), "edit.template"));
		// Read-only HTML pane that the combo listener fills with either the new-entry text or the
		// output of buildTemplateSummary.
		descriptionPane = new AntialiasEditorPane("text/html", "");
		descriptionPane.setEditable(false);

		allInOneRadio = new JRadioButton(UserInterface.wrapHtml(
		                                     "<b>" 
		                                     + Message.Arg(Application.getBundle(), "all.links.in.one.page") + "</b>"));
		allInOneDesc = new JLabel(UserInterface.wrapHtml(Message.Arg(Application.getBundle(),
		                                                         "all.links.in.one.page.desc")));
		// The 20-pixel left border indents descriptions and sub-options under their radio button;
		// the same indent is used for the other dependent controls.
		allInOneDesc.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

		differentPagesRadio = new JRadioButton(UserInterface.wrapHtml(
		                                           "<b>" + Message.Arg(Application.getBundle(), "different.pages") + "</b>"));
		differentPagesDesc = new JLabel(UserInterface.wrapHtml(Message.Arg(Application.getBundle(),
		                                                               "different.pages.desc")));
		differentPagesDesc.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

		includeIndexCheck = new JCheckBox(Message.Arg(Application.getBundle(), "include.index.pages"));
		includeIndexCheck.setSelected(true);
		includeIndexCheck.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

		// The group makes the two layout radios exclusive. differentPagesRadio is selected before
		// its listener is added, so that selection fires nothing.
		ButtonGroup group = new ButtonGroup();
		differentPagesRadio.setSelected(true);
		group.add(allInOneRadio);
		group.add(differentPagesRadio);

		createSectionsCheck = new JCheckBox(Message.Arg(Application.getBundle(), "create.sections"));
		createSectionsCheck.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

		// Enables index pages only for separate pages and sections only for a single page, and
		// clears sections whenever they are disabled.
		differentPagesRadio.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					includeIndexCheck.setEnabled(differentPagesRadio.isSelected());
					createSectionsCheck.setEnabled(!differentPagesRadio.isSelected());
					if (!createSectionsCheck.isEnabled()) {
						createSectionsCheck.setSelected(false);
					}
				}
			});
		// Selecting all-in-one deselects differentPagesRadio and fires the listener just added, so
		// includeIndexCheck starts disabled and createSectionsCheck enabled. Without this step
		// those initial states would never be applied.
		allInOneRadio.setSelected(true);

		createSectionsDesc = new JLabel(UserInterface.wrapHtml(Message.Arg(Application.getBundle(),
		                                                               "create.sections.desc")));
		createSectionsDesc.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

		limitLinksCheck = new JCheckBox(UserInterface.wrapHtml(
		                                    "<b>"+ Message.Arg(Application.getBundle(), "limit.links") + "</b>"));
		limitSpinner = new CustomSpinner();
		// Default limit of 30 links. LinkOptionsStep rejects values of 0 or less when the limit is
		// checked.
		limitSpinner.setValue(new Integer(30));

		htmlTemplateCombo = new JCombo();

		// HTML templates are loaded here, before templateCombo is ever filled, because the combo
		// listener looks them up by id.
		loadHtmlTemplates();

		selectTemplateLabel = new JLabel(Message.Arg(Application.getBundle(),
		                                             "select.linkpage.template"));
		editButton = new JButton(Message.Arg(Application.getBundle(), "button.edit"));
		editButton.addActionListener(new EditTemplateListener());

		categorySortCombo = new JCombo();
		linkSortCombo = new JCombo();
		categorySortOrderCombo = new JCombo();
		linkSortOrderCombo = new JCombo();

		categorySortLabel = new JLabel(UserInterface.wrapHtml(
		                                   "<b>" + Message.Arg(Application.getBundle(), "sort.categ.by") + "</b>"));
		linkSortLabel = new JLabel(UserInterface.wrapHtml(
		                               "<b>" + Message.Arg(Application.getBundle(), "sort.links.by") + "</b>"));
		sortingDesc = new JLabel(UserInterface.wrapHtml(Message.Arg(Application.getBundle(),
		                                                        "sorting.desc")));

		mainPageLabel = new JLabel(UserInterface.wrapHtml(
		                               "<b>" + Message.Arg(Application.getBundle(), "links.mainpage") + "</b>"));
		mainPageField = new JTextField();
		// Falls back to links.html when the project has no saved name.
		mainPageField.setText(project.getDatabase().getString(PREF_MAIN_PAGE_NAME, "links.html"));

		destFolderLabel = new JLabel(UserInterface.wrapHtml(
		                                 "<b>" + Message.Arg(Application.getBundle(), "dest.folder") + "</b>"));
		destFolderField = new JTextField();
		destFolderField.setText(project.getDatabase().getString(
		                            PREF_DESTINATION_FOLDER, DEFAULT_DEST_FOLDER));
		destFolderField.setToolTipText(destFolderField.getText());
		// The folder can only be changed through the browse button; the tooltip repeats the full
		// path.
		destFolderField.setEditable(false);

		browseButton = new JButton(Message.Arg(Application.getBundle(),
		                                       "pref.tab.reportdirbrowse"));
		browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The chooser opens at the current folder and allows only directories.
					JFileChooser dialog = new JFileChooser(
					    destFolderField.getText());
					dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					if (dialog.showOpenDialog(UserInterface.GetFrame()) !=
					        JFileChooser.APPROVE_OPTION) {
						return;
					}
					File dir = dialog.getSelectedFile();
					// A null selection or a plain file leaves the field unchanged.
					if (dir == null || dir.isFile()) {
						return;
					}
					destFolderField.setText(dir.getAbsolutePath());
					destFolderField.setToolTipText(destFolderField.getText());
					// Placing the caret at 0 keeps the start of a long path visible.
					destFolderField.setCaretPosition(0);
				}
			});

		ftpUploadCheck = new JCheckBox(UserInterface.wrapHtml(
		                                   "<b>" + Message.Arg(Application.getBundle(), "upload.to.ftp")
		                                   + "</b>"));
		ftpList = new JList();
		// Each row is drawn as a check box that shows the entry's own selected flag, not the JList
		// selection.
		ftpList.setCellRenderer(new ListDataRenderer());
		loadFtpProfiles();

		ftpUploadCheck.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					ftpList.setEnabled(ftpUploadCheck.isSelected());
				}
			});
		// The listener is added first, so a restored true value goes through it. The next line
		// covers the default false, where setSelected changes nothing and so fires no event.
		ftpUploadCheck.setSelected(project.getDatabase().getBoolean(
		                               PREF_UPLOAD, false));
		ftpList.setEnabled(ftpUploadCheck.isSelected());

		createSectionsCheck.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					limitLinksCheck.setEnabled(!createSectionsCheck.isSelected());
					limitSpinner.setEnabled(!createSectionsCheck.isSelected());
				}
			});

		// Adding a listener fires nothing, so the same rule is applied here once for the initial
		// state.
		limitLinksCheck.setEnabled(!createSectionsCheck.isSelected());
		limitSpinner.setEnabled(!createSectionsCheck.isSelected());
	}

	private void loadFtpProfiles() {
		// Rebuilds the entry list from the application-wide FTP store. A profile starts checked
		// when its id, as a decimal string, is among the ids saved for this project; for example,
		// saved "3,7" checks profiles 3 and 7.
		ftpEntries = new Vector();
		HashSet profiles = AbstractApplication.GetApplicationStorage().getFtpProfileStore().getProfiles();
		HashSet linkIds = parseFtpProfileIds();

		for (Iterator iterator = profiles.iterator(); iterator.hasNext();) {
			FtpProfile profile = (FtpProfile) iterator.next();
			FtpProfileEntry entry = new FtpProfileEntry(profile,
			                                            linkIds.contains(Integer.toString(profile.getId())));
			ftpEntries.add(entry);
		}
		// Sorting by name fixes the row order, so a row index from the list maps straight to this
		// Vector.
		Collections.sort(ftpEntries, new FtpProfileComparator());
		ftpList.setListData(ftpEntries);
		// The listener holds the same Vector, so its toggles change ftpEntries itself.
		ftpList.addMouseListener(new FtpProfileClickListener(ftpEntries));
	}

	/**
	 * Collects the profiles whose entries are checked, or an empty set when none are.
	 */
	public HashSet getSelectedFtpProfiles() {
		HashSet profiles = new HashSet();
		for (int i = 0; i < ftpEntries.size(); i++) {
			FtpProfileEntry element = (FtpProfileEntry) ftpEntries.get(i);
			if (element.selected) {
				profiles.add(element.profile);
			}
		}
		return profiles;
	}

	/**
	 * Joins the checked profile ids with commas. For example, ids 3 and 7 give "3,7" or "7,3",
	 * since HashSet order is unspecified, and no checked profile gives an empty string.
	 * parseFtpProfileIds reads this format back.
	 */
	public String getSelectedFtpProfileIds() {
		HashSet profiles = getSelectedFtpProfiles();
		boolean first = true;
		StringBuffer selected = new StringBuffer();
		for (Iterator iterator = profiles.iterator(); iterator.hasNext();) {
			FtpProfile profile = (FtpProfile) iterator.next();
			if (first) {
				selected.append(profile.getId());
				first = false;
			} else {
				selected.append("," + profile.getId());
			}
		}
		return selected.toString();
	}

	/**
	 * Same scan as getSelectedFtpProfiles, but it stops at the first checked entry; the FTP step
	 * uses it for validation.
	 */
	private boolean hasSelectedFtpProfile() {
		for (int i = 0; i < ftpEntries.size(); i++) {
			FtpProfileEntry element = (FtpProfileEntry) ftpEntries.get(i);
			if (element.selected) {
				return true;
			}
		}
		return false;
	}

	private HashSet parseFtpProfileIds() {
		HashSet ids = new HashSet();
		// An empty preference yields an empty set, so no profile starts checked.
		String linkIds = project.getDatabase().getString(PREF_FTP, "");
		// ids are stored comma separated; semicolons are accepted as well
		StringTokenizer st = new StringTokenizer(linkIds, ";,");
		while (st.hasMoreTokens()) {
			String element = st.nextToken();
			// Tokens are trimmed, so "3, 7;9" gives 3, 7 and 9. StringTokenizer skips consecutive
			// delimiters, so no empty token is added.
			element = element.trim();
			ids.add(element);
		}
		return ids;
	}

	/**
	 * Reloads all saved settings templates in sorted order, followed by the new-template String
	 * entry. It selects the entry whose toString equals defaultSelected's; with null or no match
	 * it selects index 0, which is the new entry when no templates are saved.
	 */
	private void loadTemplates(Object defaultSelected) {
		templateCombo.removeAllItems();
		LinkPageTemplatesResultset set = Application.GetStorage().getLinkPageSettings(true);
		Set keys = set.GetKeys();

		Vector objs = new Vector();
		int idx = 0;

		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			Integer id = (Integer) iterator.next();
			LinkPageTemplateSettings template = (LinkPageTemplateSettings) set.GetValue(
			                                        id);
			// Keys without a value are skipped.
			if (template != null) {
				objs.add(template);
			}
		}
		Collections.sort(objs, new StringComparator());

		for (int i = 0; i < objs.size(); i++) {
			LinkPageTemplateSettings template = (LinkPageTemplateSettings) objs.get(i);
			templateCombo.addItem(template);
			if (defaultSelected != null) {
				// Matching is by display string rather than id, so the object built in
				// LinkOptionsStep, which still has id -1, is still found. With duplicate names the
				// last match wins; for example, templates A and B with defaultSelected B gives idx
				// 1.
				if (template.toString().equals(defaultSelected.toString())) {
					idx = i;
				}
			}
		}
		String newString = Message.Arg(Application.getBundle(), "manager.new.title");
		// The new entry is always last, and the combo listener and TemplateSelectStep recognise it
		// by its being a String.
		templateCombo.addItem(newString);
		templateCombo.setSelectedIndex(idx);
	}

	/**
	 * Fills htmlTemplateCombo in key-set order without sorting. hasHtmlTemplate,
	 * getHtmlTemplateName and selectHtmlTemplate all search this combo linearly by id.
	 */
	private void loadHtmlTemplates() {
		htmlTemplateCombo.removeAllItems();
		LinkPageTemplatesResultset set = Application.GetStorage().getHtmlPageTemplates(true);
		Set keys = set.GetKeys();
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			Integer id = (Integer) iterator.next();
			LinkPageTemplate template = (LinkPageTemplate) set.GetValue(id);
			if (template != null) {
				htmlTemplateCombo.addItem(template);
			}
		}
	}

	private boolean hasHtmlTemplate(int id) {
		int idx = -1;
        for (int i = 0, count = htmlTemplateCombo.getItemCount(); i < count; ++i) {
            LinkPageTemplate template = (LinkPageTemplate)htmlTemplateCombo.getItemAt(i);
            if (template.getId() == id) {
                idx = i;
                break;
            }
        }
		return idx != -1;
	}

    /**
     * Builds the HTML shown in descriptionPane: the layout line, then index pages for separate
     * pages or sections for a single page, then the link limit or the none text, then the HTML
     * template name. For example, a single-page template with sections off and limit 30 gives four
     * lines: the single-page text, sections no, limit 30, and the template name.
     */
    private String buildTemplateSummary(LinkPageTemplateSettings p) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><body><font face=\"Arial\">");
        if (p.isAllInOne()) {
            sb.append(Message.Arg(Application.getBundle(), "all.links.in.one.page"));
            sb.append("<br>");
        } else {
            sb.append(Message.Arg(Application.getBundle(), "different.pages"));
            sb.append("<br>");
        }
        if (!p.isAllInOne()) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
            sb.append(Message.Arg(Application.getBundle(), "include.index.pages") + ":&nbsp;");
            sb.append("<b>");
            sb.append(Message.Arg(Application.getBundle(),
                                  p.isCreateIndex() ? "yes" : "no"));
            sb.append("</b>");
            sb.append("<br>");
        }
        if (p.isAllInOne()) {
            sb.append(Message.Arg(Application.getBundle(), "create.sections") + ":&nbsp;");
            sb.append("<b>");
            sb.append(Message.Arg(Application.getBundle(),
                                  p.isCreateSection() ? "yes" : "no"));
            sb.append("</b>");
            sb.append("<br>");
        }
        sb.append(Message.Arg(Application.getBundle(), "limit.links"));
        sb.append("&nbsp;<b>");
        if (p.isLimitLinksPerPage()) {
            sb.append(p.getLinksPerPageLimit());
        } else {
            sb.append(Message.Arg(Application.getBundle(), "reciprocal.none.links"));
        }
        sb.append("</b>");
        sb.append("<br>");
        // A template id no longer present in htmlTemplateCombo shows the none text from
        // getHtmlTemplateName.
        String templateName = getHtmlTemplateName(p.getTemplateId());
        sb.append(Message.Arg(Application.getBundle(), "link.page.template.name"));
        sb.append("&nbsp;<b>");
        sb.append(templateName);
        sb.append("</b>");
        sb.append("<br>");

        sb.append("</font></body></html>");

        return sb.toString();
    }

	private String getHtmlTemplateName(int templateId) {
		for (int i = 0; i < htmlTemplateCombo.getItemCount(); i++) {
			LinkPageTemplate atItem = (LinkPageTemplate) htmlTemplateCombo.getItemAt(
			                              i);
			if (atItem.getId() == templateId) {
				return atItem.getTemplateName();
			}
		}
		return Message.Arg(Application.getBundle(), "none");
	}

	/**
	 * Selects the HTML template with this id, or the first entry when no id matches.
	 */
	public void selectHtmlTemplate(int id) {
		int idx = 0;
		for (int i = 0; i < htmlTemplateCombo.getItemCount(); i++) {
			LinkPageTemplate atItem = (LinkPageTemplate) htmlTemplateCombo.getItemAt(
			                              i);
			if (atItem.getId() == id) {
				idx = i;
				break;
			}
		}
		htmlTemplateCombo.setSelectedIndex(idx);
	}

	/**
	 * Opens the HTML template manager and, when it reports OK, reloads htmlTemplateCombo and
	 * reselects the template that was selected before. The id is read first because reloading
	 * replaces the combo items; if that template is gone, the first entry is selected.
	 */
	class EditTemplateListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
            int id = ((LinkPageTemplate)htmlTemplateCombo.getSelectedItem()).getId();
            LinkPageHTMLTemplateManager templateManager = new LinkPageHTMLTemplateManager(false);
            if (templateManager.WasOkPressed()) {
                loadHtmlTemplates();
                selectHtmlTemplate(id);
            }
        }

	}

	/**
	 * Toggles the checked flag of the clicked FTP entry in place. The renderer reads that flag, so
	 * a repaint is enough to show the change.
	 */
	class FtpProfileClickListener extends MouseAdapter {

		private Vector entries;

		public FtpProfileClickListener(Vector entries) {
			this.entries = entries;
		}

		@Override
        public void mouseClicked(MouseEvent event) {
			JList list = (JList) event.getSource();
			if (!list.isEnabled()) {
				return;
			}
			int index = list.locationToIndex(event.getPoint());
			// locationToIndex returns -1 when the list is empty, else the nearest row, so a click
			// below the last row is ignored by the bounds check.
			if (index < 0 || !list.getCellBounds(index, index).contains(event.getPoint())) {
				return;
			}
			// The index is valid for entries because the list was given this same Vector, in
			// sorted order.
			FtpProfileEntry entry = (FtpProfileEntry) entries.elementAt(index);
			entry.selected = !entry.selected;
			list.repaint();
		}
	}

	/**
	 * One check box instance is reused for every row, so each call resets the text, checked and
	 * enabled state from the entry and the list.
	 */
	class ListDataRenderer extends JCheckBox
	        implements ListCellRenderer {

		public Component getListCellRendererComponent(
		    JList list,
		    Object obj,
		    int row,
		    boolean sel,
		    boolean hasFocus) {
			if (obj == null) {
				// A null value is drawn as a plain label instead of a check box.
				return new JLabel("Bad object");
			}

			// Being non-opaque, the check box paints no background, so rows show no selection
			// highlight.
			setOpaque(false);
			setBackground(list.getBackground());

			FtpProfileEntry entry = (FtpProfileEntry) obj;

			setText(entry.toString());
			setSelected(entry.selected);
			setEnabled(list.isEnabled());
			return this;
		}
	}

	/**
	 * Orders entries by profile name ignoring case, so "alpha" sorts before "Beta".
	 */
	class FtpProfileComparator implements Comparator {

		public int compare(Object obj1, Object obj2) {
			FtpProfileEntry e1 = (FtpProfileEntry) obj1;
			FtpProfileEntry e2 = (FtpProfileEntry) obj2;
			return e1.profile.getName().compareToIgnoreCase(e2.profile.getName());
		}
	}

	/**
	 * Pairs a profile with its checked state in the list; toString gives the row text.
	 */
	class FtpProfileEntry {

		boolean selected;
		FtpProfile profile;

		public FtpProfileEntry(FtpProfile profile, boolean selected) {
			this.selected = selected;
			this.profile = profile;
		}

		@Override
        public String toString() {
			return profile.getName();
		}
	}

	/**
	 * Last step, covering the main page name, the destination folder and the FTP upload choice.
	 * Its panel is built once and reused.
	 */
	class FtpUploadStep implements WizardPage2 {

		private JPanel panel;

		public Icon GetIcon() {
			return null;
		}

		/**
		 * Not ready when the main page name is blank after trimming, for example "  ", or when
		 * upload is checked but no profile is. Only on success are the upload flag and the checked
		 * profile ids saved to the project database.
		 */
		public boolean IsReadyToFinish() {
			if (mainPageField.getText().trim().length() == 0) {
				return false;
			}
			if (ftpUploadCheck.isSelected() && !hasSelectedFtpProfile()) {
				return false;
			}
			project.getDatabase().putBoolean(PREF_UPLOAD, ftpUploadCheck.
			                                isSelected());
			project.getDatabase().setString(PREF_FTP,
			                                 getSelectedFtpProfileIds());
			return true;
		}

		/**
		 * Checks in the same order as IsReadyToFinish, so a blank name is reported before a
		 * missing FTP profile.
		 */
		public Object GetNotReadyMssage() {
			if (mainPageField.getText().trim().length() == 0) {
				return Message.Arg(Application.getBundle(), "links.mainpage.empty");
			} else {
				return Message.Arg(Application.getBundle(), "ftp.profile.empty");
			}
		}

		public int GetNotReadyDialogType() {
			return JOptionPane.WARNING_MESSAGE;
		}

		public String GetNotReadyMessageTitle() {
			return Message.Arg(Application.getBundle(), "warning");
		}

		public boolean Finish() {
			return false;
		}

		public void Initiate() {
		}

		public JPanel GetPanel() {
			if (panel == null) {
				panel = new JPanel(new GridBagLayout());
				panel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));

				GridBagConstraints gbc = new GridBagConstraints();

				JPanel mainPagePanel = new JPanel(new BorderLayout(3, 0));
				mainPagePanel.add(mainPageLabel, BorderLayout.WEST);
				mainPagePanel.add(mainPageField, BorderLayout.CENTER);

				JPanel destFolderPanel = new JPanel(new BorderLayout(3, 0));
				destFolderPanel.add(destFolderLabel, BorderLayout.WEST);
				destFolderPanel.add(destFolderField, BorderLayout.CENTER);
				destFolderPanel.add(browseButton, BorderLayout.EAST);

				JPanel ftpPanel = new JPanel(new BorderLayout());
				ftpPanel.setBorder(BorderFactory.createTitledBorder(
				                       Message.Arg(Application.getBundle(), "select.ftp.pr")));
				ftpPanel.add(new JScrollPane(ftpList), BorderLayout.CENTER);

				// Rows stack at gridy 0 to 3 and stretch horizontally. Only the FTP list row also
				// gets vertical weight, so it takes any extra height.
				gbc.insets = new Insets(1, 3, 3, 3);
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.weightx = 1.0;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.anchor = GridBagConstraints.WEST;
				panel.add(mainPagePanel, gbc);
				gbc.gridy++;
				panel.add(destFolderPanel, gbc);
				gbc.gridy++;
				panel.add(ftpUploadCheck, gbc);
				gbc.gridy++;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.weighty = 1.0;
				panel.add(ftpPanel, gbc);
			}
			return panel;
		}

		public String GetTabTitle() {
			return "";
		}

		public String GetDescription() {
			return Message.Arg(Application.getBundle(), "linkpage.step5.desc");
		}

		public String GetHelpID() {
			return "generatelinks";
		}

		public boolean IsActive() {
			return true;
		}

		public void SetActive(boolean active) {
		}

		public ContextHelpSet GetContextHelp() {
			return null;
		}
	}

	/**
	 * Third step, choosing the category and link sort field and order. It never blocks finishing.
	 */
	class SortingStep implements WizardPage2 {

		private JPanel panel;

		public Icon GetIcon() {
			return null;
		}

		public boolean IsReadyToFinish() {
			return true;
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

		public boolean Finish() {
			return false;
		}

		public void Initiate() {
		}

		public JPanel GetPanel() {
			// The combos are filled only on the first build, inside this null check, so revisiting
			// the step does not add items twice.
			if (panel == null) {
				JPanel sortPanel = new JPanel(new GridBagLayout());
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.NONE;
				gbc.insets = new Insets(1, 3, 3, 3);

				gbc.anchor = GridBagConstraints.EAST;
				gbc.gridx = 0;
				gbc.gridy = 0;
				sortPanel.add(categorySortLabel, gbc);
				gbc.gridx++;
				gbc.anchor = GridBagConstraints.WEST;
				sortPanel.add(categorySortCombo, gbc);
				gbc.gridx++;
				sortPanel.add(categorySortOrderCombo, gbc);

				gbc.gridy++;
				gbc.gridx = 0;

				gbc.anchor = GridBagConstraints.EAST;
				sortPanel.add(linkSortLabel, gbc);
				gbc.gridx++;
				gbc.anchor = GridBagConstraints.WEST;
				sortPanel.add(linkSortCombo, gbc);
				gbc.gridx++;
				sortPanel.add(linkSortOrderCombo, gbc);

				JPanel p = new JPanel(new BorderLayout(3, 5));
				p.add(sortPanel, BorderLayout.SOUTH);
				p.add(sortingDesc, BorderLayout.NORTH);

				panel = new JPanel(new GridBagLayout());
				gbc = new GridBagConstraints();
				gbc.weightx = 1.0;
				gbc.fill = GridBagConstraints.HORIZONTAL;

				panel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
				panel.add(p, gbc);

				// fill the sort by combos
				linkSortCombo.addItem(Message.Arg(Application.getBundle(), "filter.rank"));
				// Each item's position is the value saved under PREF_LINK_SORT and passed to
				// LinkPageGenerator, so inserting or reordering items changes what saved values
				// mean. The same holds for categorySortCombo.
				linkSortCombo.addItem(Message.Arg(Application.getBundle(), "link.text"));
				linkSortCombo.addItem(Message.Arg(Application.getBundle(), "kw.analysis.url"));

				linkSortCombo.addItem(Message.Arg(Application.getBundle(), "alexarank"));
				linkSortCombo.addItem(Message.Arg(Application.getBundle(), "priority"));

				// Each order combo holds two entries; generateLinkPages maps index 0 to true and
				// index 1 to false.
				linkSortOrderCombo.addItem(Message.Arg(Application.getBundle(), "asc"));
				linkSortOrderCombo.addItem(Message.Arg(Application.getBundle(), "des"));

				categorySortCombo.addItem(Message.Arg(Application.getBundle(), "linkcat.name"));
				categorySortCombo.addItem(Message.Arg(Application.getBundle(),
				                                      "linkcat.priority"));

				categorySortOrderCombo.addItem(Message.Arg(Application.getBundle(),
				                                           "asc"));
				categorySortOrderCombo.addItem(Message.Arg(Application.getBundle(),
				                                           "des"));

				// Saved choices are restored only after the items exist, since setSelectedIndex
				// needs them. Missing preferences give sort index 0 and order true, that is index
				// 0; a stored false selects index 1.
				categorySortCombo.setSelectedIndex(
				    project.getDatabase().getInt(PREF_CATEG_SORT, 0));
				categorySortOrderCombo.setSelectedIndex(
				    project.getDatabase().getBoolean(
				        PREF_CATEG_SORT_ORDER, true) == true ? 0 : 1);

				linkSortCombo.setSelectedIndex(
				    project.getDatabase().getInt(PREF_LINK_SORT, 0));
				linkSortOrderCombo.setSelectedIndex(
				    project.getDatabase().getBoolean(
				        PREF_LINK_SORT_ORDER, true) == true ? 0 : 1);
			}
			return panel;
		}

		public String GetTabTitle() {
			return "";
		}

		public String GetDescription() {
			return Message.Arg(Application.getBundle(), "linkpage.step4.desc");
		}

		public String GetHelpID() {
			return "generatelinks";
		}

		public boolean IsActive() {
			return true;
		}

		public void SetActive(boolean active) {
		}

		public ContextHelpSet GetContextHelp() {
			return null;
		}
	}

	/**
	 * Second step, setting the layout options and HTML template for the chosen or new settings
	 * template. TemplateSelectStep decides whether it is active, and its IsReadyToFinish both
	 * validates the controls and saves the settings.
	 */
	class LinkOptionsStep implements WizardPage2 {

		/**
		 * Switched by TemplateSelectStep, and turned off here after a new template is created.
		 */
		private boolean active = true;
		/**
		 * Set by the last failed IsReadyToFinish and returned by GetNotReadyMssage and
		 * GetNotReadyMessageTitle.
		 */
		String notReadyMessage;
		String notReadyTitle;

		private JPanel panel;

		public Icon GetIcon() {
			return null;
		}

		public boolean IsReadyToFinish() {
			// The limit is checked only when it is used. For example, spinner 0 with the limit
			// checked is rejected, while 0 with it unchecked passes.
			if (limitLinksCheck.isSelected()) {
				if (((Integer)limitSpinner.getValue()).intValue() <= 0) {
					notReadyMessage = Message.Arg(Application.getBundle(),
					        "page.limit.negative");
					notReadyTitle = Message.Arg(Application.getBundle(), "warning");
					return false;
				}
			}

			// Null means the new entry was chosen, so a name is asked for and a new settings
			// object is built from the controls.
			if (selectedTemplate == null) {
				String name = askNewTemplateName(Application.GetStorage()
				                                 .getLinkPageSettings(true));
				// Cancel returns null and a blank entry returns an empty string after trimming;
				// both keep the step from finishing.
				if (name == null || name.length() == 0) {
					notReadyMessage = Message.Arg(Application.getBundle(),
					        "name.required");
					notReadyTitle = Message.Arg(Application.getBundle(), "warning");
					return false;
				}
				selectedTemplate = new LinkPageTemplateSettings();
				// The new object starts with id -1 and is handed to saveLinkPageSettings as it is.
				selectedTemplate.setId(-1);
				selectedTemplate.setName(name);

				selectedTemplate.setAllInOne(allInOneRadio.isSelected());

				selectedTemplate.setCreateSection(createSectionsCheck.isSelected());
				selectedTemplate.setCreateIndex(includeIndexCheck.isSelected());

				selectedTemplate.setLimitLinksPerPage(limitLinksCheck.isSelected());
                
                // The HTML template id comes from the current selection in htmlTemplateCombo.
                int templateId = ((LinkPageTemplate)htmlTemplateCombo.getSelectedItem()).getId();
				selectedTemplate.setTemplateId(
				    templateId);
				selectedTemplate.setLinksPerPageLimit(
				    ((Integer) limitSpinner.getValue()).intValue());

				// Once the new template is created, this step is marked inactive.
				optionsStep.SetActive(false);

				// Saving is started on a BackgroundTask, and this method does not wait for it
				// before returning true.
				new BackgroundTask() {
					public void run() {
						Application.GetStorage().
						    saveLinkPageSettings(selectedTemplate, project);
						// Reloading with the new settings selects the saved template by name in
						// the combo, on the UI thread.
						SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									loadTemplates(selectedTemplate);
								}
							});
					}
				}.start();

			} else {

				// An existing template is updated in place from the controls. The combo holds this
				// same object, so the next summary built for it shows the new values.
				selectedTemplate.setAllInOne(allInOneRadio.isSelected());

				selectedTemplate.setCreateSection(createSectionsCheck.isSelected());
				selectedTemplate.setCreateIndex(includeIndexCheck.isSelected());

				selectedTemplate.setLimitLinksPerPage(limitLinksCheck.isSelected());
				selectedTemplate.setTemplateId(
				    ((LinkPageTemplate) htmlTemplateCombo.getSelectedItem()).
				    getId());
				selectedTemplate.setLinksPerPageLimit(
				    ((Integer) limitSpinner.getValue()).intValue());

				// Only a save is started here. The combo is not reloaded because its item is the
				// very object just changed.
				new BackgroundTask() {
					public void run() {
						Application.GetStorage().
						    saveLinkPageSettings(selectedTemplate, project);
					}
				}.start();
			}
			return true;
		}

		/**
		 * Asks for a name until the user cancels or enters one not used by any template in rs,
		 * compared ignoring case after trimming. For example, with "Main" saved, " main " is
		 * refused and the dialog shows again; each refusal recurses one level deeper.
		 */
		private String askNewTemplateName(LinkPageTemplatesResultset rs) {
			String title = null;
			String message = Message.Arg(Application.getBundle(),
			                             "new.name.linkpage");
			String request = Message.Arg(Application.getBundle(), "enter.new.name");
			title = JOptionPane.showInputDialog(UserInterface.GetFrame(),
			                                    message, request, JOptionPane.INFORMATION_MESSAGE);
			if (title == null) {
				return title;
			}
			title = title.trim();
			//check if name exists in current list
			boolean nameTaken = false;
			Set keys = rs.GetKeys();
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				Integer id = (Integer) iterator.next();
				LinkPageTemplateSettings template = (LinkPageTemplateSettings) rs.GetValue(id);
				if (template.getName().equalsIgnoreCase(title)) {
					nameTaken = true;
					break;
				}
			}

			if (nameTaken) {
				JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(
				                                  Application.getBundle(), "template.already.exists"),
				                              Message.Arg(Application.getBundle(), "warning"), JOptionPane.INFORMATION_MESSAGE);
				return askNewTemplateName(rs);
			}
			return title;
		}

		public Object GetNotReadyMssage() {
			return notReadyMessage;
		}

		public int GetNotReadyDialogType() {
			return JOptionPane.WARNING_MESSAGE;
		}

		public String GetNotReadyMessageTitle() {
			return notReadyTitle;
		}

		public boolean Finish() {
			return false;
		}

		public void Initiate() {
		}

		/**
		 * The layout is built once, top to bottom: the HTML template row, the single-page radio
		 * with its description and sections option, the separate-pages radio with its description
		 * and index option, then the limit check and spinner.
		 */
		public JPanel GetPanel() {
			if (panel == null) {
				panel = new JPanel(new GridBagLayout());
				panel.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 1.0;
				gbc.insets = new Insets(1, 3, 3, 3);
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridx = 0;
				gbc.gridy = 0;

				JPanel htmlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,
				                                             3, 0));
				htmlPanel.add(selectTemplateLabel);
				htmlPanel.add(htmlTemplateCombo);
				htmlPanel.add(editButton);
				htmlPanel.add(Box.createVerticalStrut(25));

				panel.add(htmlPanel, gbc);
				gbc.gridy++;
				panel.add(allInOneRadio, gbc);
				gbc.gridy++;
				panel.add(allInOneDesc, gbc);
				gbc.gridy++;
				panel.add(createSectionsCheck, gbc);

				gbc.gridy++;

				panel.add(differentPagesRadio, gbc);
				gbc.gridy++;
				panel.add(differentPagesDesc, gbc);
				gbc.gridy++;
				panel.add(includeIndexCheck, gbc);

				gbc.gridy++;

				JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
				p.add(limitLinksCheck);
				p.add(Box.createHorizontalStrut(3));
				p.add(limitSpinner);

				panel.add(p, gbc);
			}

			// Controls are filled from the chosen template each time the panel is shown.
			if (selectedTemplate != null) {
				// The radio is set first because its listener clears and disables the sections
				// check; the saved check values are applied after it.
				if (selectedTemplate.isAllInOne()) {
					allInOneRadio.setSelected(true);
				} else {
					differentPagesRadio.setSelected(true);
				}
				includeIndexCheck.setSelected(selectedTemplate.isCreateIndex());
				createSectionsCheck.setSelected(selectedTemplate.
				                                isCreateSection());
				// Falls back to the first HTML template when the saved id is no longer present.
				selectHtmlTemplate(selectedTemplate.getTemplateId());
				limitLinksCheck.setSelected(selectedTemplate.
				                            isLimitLinksPerPage());
				limitSpinner.setValue(new Integer(selectedTemplate.
				                                  getLinksPerPageLimit()));
			}
			return panel;
		}

		public String GetTabTitle() {
			return "";
		}

		public String GetDescription() {
			return Message.Arg(Application.getBundle(), "linkpage.step2.desc");
		}

		public String GetHelpID() {
			return "generatelinks";
		}

		public boolean IsActive() {
			return active;
		}

		public void SetActive(boolean active) {
			this.active = active;
		}

		public ContextHelpSet GetContextHelp() {
			return null;
		}
	}

	/**
	 * First step, picking a saved settings template or the new entry and optionally choosing to
	 * edit it, with a summary of the selection shown below.
	 */
	class TemplateSelectStep implements WizardPage2 {

		private JPanel panel;

		/**
		 * Decides whether the options step is active: yes for the new entry or when editing is
		 * checked, no otherwise. For example, an existing template with edit unchecked marks the
		 * options step inactive and keeps its stored options. Always returns true.
		 */
		public boolean IsReadyToFinish() {
			Object obj = templateCombo.getSelectedItem();
			if (obj instanceof String || editTemplateCheck.isSelected()) {
				optionsStep.SetActive(true);
			} else {
				optionsStep.SetActive(false);
			}
			// selectedTemplate becomes the chosen object, or null for the new entry so that
			// LinkOptionsStep creates one.
			if (!(obj instanceof String)) {
				selectedTemplate = (LinkPageTemplateSettings) obj;
			} else {
				selectedTemplate = null;
			}
			return true;
		}

		public Icon GetIcon() {
			return null;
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

		public boolean Finish() {
			return true;
		}

		public void Initiate() {
		}

		public JPanel GetPanel() {
			if (panel == null) {
				panel = new JPanel(new BorderLayout(3, 3));
				JPanel p = new JPanel(new BorderLayout(3, 3));
				p.add(templateLabel, BorderLayout.WEST);

				JPanel p2 = new JPanel(new BorderLayout(3, 0));
				p2.add(templateCombo, BorderLayout.CENTER);
				p2.add(deleteLabel, BorderLayout.EAST);
				p.add(p2, BorderLayout.CENTER);
				p.add(editTemplateCheck, BorderLayout.EAST);
				panel.add(p, BorderLayout.NORTH);

				p = new JPanel(new BorderLayout());
				p.add(new JScrollPane(descriptionPane), BorderLayout.CENTER);
				p.setBorder(BorderFactory.createCompoundBorder(
				                BorderFactory.createEmptyBorder(5, 5, 5, 5),
				                BorderFactory.createTitledBorder(
				                    Message.Arg(Application.getBundle(), "event.description"))));
				panel.add(p, BorderLayout.CENTER);
				panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
				// The combo is empty until loaded, so loading must come before the saved index is
				// restored. Templates deleted since then can leave the index past the last entry.
				loadTemplates(null);

				// For example, a saved index 5 with three items (two templates plus the new entry)
				// selects index 2, the new entry.
				templateCombo.setSelectedIndex(Math.min(project.getDatabase().
				                                          getInt(PREF_LAST_SEL_IDX, 0), templateCombo.getItemCount() - 1));
			}
			return panel;
		}

		public String GetTabTitle() {
			return "";
		}

		public String GetDescription() {
			return Message.Arg(Application.getBundle(), "linkpage.step1.desc");
		}

		public String GetHelpID() {
			return "generatelinks";
		}

		public boolean IsActive() {
			return true;
		}

		public void SetActive(boolean active) {
		}

		public ContextHelpSet GetContextHelp() {
			return null;
		}
	}
}
