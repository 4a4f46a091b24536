/*
 * Builds the first step of the project-update wizard: a grid of check boxes for the update steps,
 * seeded from the update template loaded from the project database. Select buttons open the
 * search-engine and file pages in a shared dialog. The constructor loads the template and creates
 * every control, and getHeaderPanel then lays them out. isValid decides whether the wizard may go
 * on, possibly asking the user about link pages. onFinish writes the box states back into the
 * TemplateSettings flags, saves the template and, when any step box is ticked, passes the choices
 * to Project.applyUpdateSettings. The two sub-pages are created lazily and share the same settings
 * object.
 */
package com.evdevel.linkmanager.ui.wizard.update;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.attributes.TemplateSettings;
import com.evdevel.linkmanager.ui.SelectLinkPagesDialog;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.wizard.WizardHandler;
import com.evdevel.linkmanager.util.UrlFileImporter;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.PageRankDownload;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.ConnectionState;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Constructs the panel with the project update options.
 */
public class UpdateStepPanel implements WizardHandler {

 public String getHelpId() {
  return "prjupdate"; //$NON-NLS-1$
 }

 /**
  * Set on every isValid call: the select-update text, or null when the reciprocal box is ticked.
  */
 private String notReadyMessage;

 public UpdateStepPanel(Project project) {
  this.project = project;
  // One TemplateSettings object is shared by both sub-pages and by onFinish, so edits made in
  // either dialog end up in the template that gets saved.
  settings = new TemplateSettings(project);
  initComponents();
 }

 public void onOpen() {
  // Flag 1 is stored as true only when search engines are ticked and at least one engine is
  // chosen. For example, ticked with an empty item list stores false.
  settings.setFlag1(searchEnginesBox.isSelected()
    && settings.getItems().size() > 0);
  settings.setFlag2(firstUpdateBox.isSelected());
  settings.setFlag4(updateFromFileBox.isSelected());
  settings.setFlag8(checkLinksBox.isSelected());
  settings.setFlag16(secondUpdateBox.isSelected());
 }

 public Vector getPages() {
  Vector pages = new Vector();
  // Search engines come first, then files. Both are the same lazily created instances that the
  // Select buttons open, so edits made in either place are shared.
  pages.add(getSearchEnginesPage());
  pages.add(getFilePage());
  return pages;
 }

 private UpdateFromSearchEngines getSearchEnginesPage() {

  if (searchEnginesPage == null) {

   searchEnginesPage = new UpdateFromSearchEngines(project, settings, this);

  }

  return searchEnginesPage;
 }

 private UpdateFromFilePage getFilePage() {

  if (filePage == null) {

   filePage = new UpdateFromFilePage(settings, project);

  }

  return filePage;
 }

 public boolean isValid() {

  boolean ready = false;

  // ready stays false unless the reciprocal box is ticked. It then becomes true when link groups
  // exist or any target is a link page, and otherwise depends on the user's answer to the
  // no-link-pages prompt.
  if (reciprocalBox.isSelected()) {

   if (project.getProjectStorage().loadLinkGroups(null).size() > 0) {

    ready = true;

   } else {
    if (!hasLinkPages()) {
     ready = confirmNoLinkPages();
    } else {
     ready = true;
    }
   }

  }

  notReadyMessage = Message.Arg(Application.getResourceBundle(),
    "select.update.needed"); //$NON-NLS-1$

  // With reciprocal ticked, the outcome is ready alone. For example, with no groups and no link
  // pages, answering Yes gives false and no message, because the link page dialog was opened
  // instead.
  if (reciprocalBox.isSelected()) {
   notReadyMessage = null;
   return ready;
  }

  // ready is always false here, so validity needs one of these four boxes; firstUpdateBox or
  // indexedPagesBox alone do not count. With nothing ticked the result is false and the
  // select-update message stays set.
  return searchEnginesBox.isSelected() || updateFromFileBox.isSelected()
    || checkLinksBox.isSelected() || secondUpdateBox.isSelected()
    || ready;
 }

 /**
  * returns true if the user decide anyway to update , false if he chooses
  * not to or to set link pages
  */
 private boolean confirmNoLinkPages() {
  int result = JOptionPane
    .showConfirmDialog(
      UserInterface.GetFrame(),
      Message.Arg(Application.getResourceBundle(),
        "update.nolinkpages"), Message //$NON-NLS-1$
        .Arg(Application.getResourceBundle(), "warning"), //$NON-NLS-1$
      JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
  // Yes opens the link page dialog and holds the wizard on this step. No goes on without link
  // pages. Cancel or closing the prompt also holds the step.
  if (result == JOptionPane.YES_OPTION) {
   new SelectLinkPagesDialog(project).ShowDialog(false);
   return false;
  } else
   return result == JOptionPane.NO_OPTION;
 }

 public String getValidationMessage() {

  return notReadyMessage;
 }

 private boolean hasLinkPages() {
  if (linkPageReader == null) {
   linkPageReader = new LinkPageChecker();
  }

  // The checker is created once and reused. runQuery resets its flag, so each call reports the
  // database's current targets.
  project.readDatabasesRetry(linkPageReader);
  return linkPageReader.hasLinkPage();
 }

 public void onFinish() {

  // If nothing was chosen on the search-engine page, the default is every engine id stored in the
  // project database, converted to names, skipping ids the manager cannot name.
  if (settings.getItems().size() == 0 && searchEnginesBox.isSelected()) {
   Vector ids = (project.getDatabase())
     .getSearchEngineIds();
   Vector engineNames = new Vector();
   for (int i = 0; i < ids.size(); ++i) {
    String id = (String) ids.elementAt(i);
    String name = Application.GetSearchEngineManager()
      .getSearchEngineName(id);
    if (name != null) {
     engineNames.add(name);
    }
   }
   settings.setItems(engineNames);
  }

  // Unlike onOpen, flag 1 here follows the box alone, since an empty item list was just filled
  // above.
  settings.setFlag1(searchEnginesBox.isSelected());
  settings.setFlag2(firstUpdateBox.isSelected());

  settings.setFlag4(updateFromFileBox.isSelected());
  settings.setFlag8(checkLinksBox.isSelected());
  settings.setFlag16(secondUpdateBox.isSelected());

  // Flags 64 and 128 both mirror the reciprocal box.
  settings.setFlag64(reciprocalBox.isSelected());
  settings.setFlag128(reciprocalBox.isSelected());

  project.getProjectStorage()
    .setGatherIndexedPages(indexedPagesBox.isSelected());

  // A failed save only shows a message; the update below still runs.
  if (!(project.getDatabase())
    .saveUpdateTemplate(settings)) {

   JOptionPane.showMessageDialog(UserInterface.GetFrame(),
     "Could not save template !"); //$NON-NLS-1$

  }

  boolean updateFromSearchEngines = searchEnginesBox.isSelected();
  boolean calculatePageRank = checkLinksBox.isSelected();
  boolean updateReciprocalRank = secondUpdateBox.isSelected();
  boolean checkLinkPages = reciprocalBox.isSelected();
  boolean recalculatePageRank = firstUpdateBox.isSelected();
  boolean gatherIndexedPages = indexedPagesBox.isSelected();

  // indexedPagesBox or firstUpdateBox alone start nothing; one of these five boxes must be ticked.
  if (searchEnginesBox.isSelected() || updateFromFileBox.isSelected()
    || checkLinksBox.isSelected() || secondUpdateBox.isSelected()
    || reciprocalBox.isSelected()) {

   // URLs are read from the files listed in the template entries and handed to collectLinks before
   // the update settings are applied.
   if (updateFromFileBox.isSelected()) {
    project.collectLinks(new Vector<String>(UrlFileImporter
      .loadUrlsFromFiles(settings.getEntries())), true);
   }

   Project.applyUpdateSettings(project, updateFromSearchEngines,
     calculatePageRank, updateReciprocalRank, checkLinkPages,
     recalculatePageRank, gatherIndexedPages, settings.getItems());

  }
 }

 public JPanel getHeaderPanel() {

  JLabel welcome = new JLabel();
  welcome.setHorizontalAlignment(SwingConstants.LEFT);
  welcome.setVerticalAlignment(SwingConstants.CENTER);
  welcome.setBackground(Color.WHITE);
  welcome.setOpaque(true);
  welcome.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));
  // icon
  JLabel labelDialogIcon = new JLabel(new ImageIcon(ClassLoader
    .getSystemResource("com/evdevel/ui/images/update.png"))); //$NON-NLS-1$
  labelDialogIcon.setBackground(Color.WHITE);
  labelDialogIcon.setOpaque(true);

  JPanel optionsPanel = buildOptionsPanel();

  // Replaces the empty panel created in initComponents.
  panel = new JPanel(new BorderLayout());

  JPanel panel2 = new JPanel(new BorderLayout());
  String description = StepByStepWizard.toHtml(Message.Arg(Application
    .getResourceBundle(), "update.desc"), false); //$NON-NLS-1$
  panel2.add(welcome, BorderLayout.CENTER);
  welcome.setText(description);
  panel2.add(labelDialogIcon, BorderLayout.EAST);
  panel2.add(new SunkenSeparator(), BorderLayout.SOUTH);

  panel.add(panel2, BorderLayout.NORTH);
  panel.add(optionsPanel, BorderLayout.CENTER);
  // separator is assigned inside buildOptionsPanel, so this line needs that call above it. By now
  // the field holds the second separator built there.
  separator.revalidate();

  return panel;
 }

 private JPanel buildOptionsPanel() {

  JPanel optionsPanel = new JPanel(new GridBagLayout());
  GridBagConstraints c = new GridBagConstraints();
  // Default weight and insets are kept here to restore them after each per-row override. Column 0
  // holds the numbered icons, each two rows tall, column 1 the boxes and descriptions, and column
  // 2 the Select buttons anchored east.
  double tmpWeight = c.weightx;
  Insets tmpInsets = c.insets;
  c.anchor = GridBagConstraints.WEST;
  c.fill = GridBagConstraints.HORIZONTAL;
  c.gridx = 0;
  c.gridy = 0;
  c.gridheight = 2;
  // add the first icon
  optionsPanel.add(noIcon1, c);
  noIcon1.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
  c.gridheight = 1;
  // show the first box
  c.gridx = c.gridx + 1;
  optionsPanel.add(searchEnginesBox, c);
  c.anchor = GridBagConstraints.EAST;

  c.gridx = c.gridx + 1;
  optionsPanel.add(selectSearchEnginesButton, c);
  c.anchor = GridBagConstraints.WEST;
  c.gridx = 1;

  // incrementing the line
  c.gridy = c.gridy + 1;

  JLabel info = new JLabel(UserInterface.wrapHtmlParagraph(Message.Arg(
    Application.getResourceBundle(), "gather.from.ses"), false)); //$NON-NLS-1$
  // A left inset of 21 indents each description under its box; sub-option boxes use 16.
  c.insets = new Insets(tmpInsets.top, 21, tmpInsets.bottom,
    tmpInsets.right);

  ColorScheme.styleLabel(info);
  c.weightx = 1;
  c.gridheight = 2;
  optionsPanel.add(info, c);
  c.weightx = tmpWeight;
  c.gridheight = 1;

  // incrementing next line
  c.gridy = c.gridy + 1;
  // incrementing again, the label above spans two lines
  c.gridy = c.gridy + 1;

  // add the firstUpdate box
  c.insets = new Insets(tmpInsets.top, 16, tmpInsets.bottom,
    tmpInsets.right);
  // The search box is on row 0 and its description fills rows 1 and 2, so first update lands on
  // row 3 and indexed pages on row 4.
  optionsPanel.add(firstUpdateBox, c);

  // add the indexed pages box
  c.gridy = c.gridy + 1;
  optionsPanel.add(indexedPagesBox, c);

  // incrementing the line
  c.insets = tmpInsets;
  c.gridy = c.gridy + 1;

  // Back to default insets: update-from-file sits on row 5, with its Select button in column 2 of
  // the same row.
  optionsPanel.add(updateFromFileBox, c);

  c.gridx = c.gridx + 1;
  c.anchor = GridBagConstraints.EAST;

  optionsPanel.add(selectFilesButton, c);
  c.anchor = GridBagConstraints.WEST;

  // incrementing the line

  c.gridx = 1;
  c.gridy = c.gridy + 1;

  c.gridheight = 2;
  info = new JLabel(UserInterface.wrapHtmlParagraph(Message.Arg(
    Application.getResourceBundle(), "import.from.files"), false)); //$NON-NLS-1$
  ColorScheme.styleLabel(info);
  c.insets = new Insets(tmpInsets.top, 21, tmpInsets.bottom,
    tmpInsets.right);
  c.weightx = 1;

  // This description fills rows 6 and 7, which is why two increments follow before the separator.
  optionsPanel.add(info, c);
  c.weightx = tmpWeight;
  c.gridheight = 1;

  // incrementing the line
  c.gridy = c.gridy + 1;

  c.insets = tmpInsets;
  // The first separator spans all three columns on row 8, with 10 pixels above and 6 below.
  c.gridwidth = 3;
  c.gridx = 0;
  c.gridy = c.gridy + 1;

  separator = new SunkenSeparator(5);
  c.fill = GridBagConstraints.HORIZONTAL;
  c.insets = new Insets(10, 0, 6, 0);
  c.weightx = 1;
  optionsPanel.add(separator, c);

  // add the second icon

  c.insets = tmpInsets;
  c.weightx = tmpWeight;
  c.gridwidth = 1;
  c.gridheight = 2;
  c.gridy = c.gridy + 1;
  noIcon2.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
  // Second group: icon on rows 9 and 10, check-links box on row 9, its description on rows 10 and
  // 11, and the second-update box on row 12.
  optionsPanel.add(noIcon2, c);
  c.gridheight = 1;
  // show the check links box
  c.gridx = c.gridx + 1;
  optionsPanel.add(checkLinksBox, c);

  // incrementing the line
  c.gridy = c.gridy + 1;
  c.insets = new Insets(tmpInsets.top, 21, tmpInsets.bottom,
    tmpInsets.right);

  info = new JLabel(UserInterface.wrapHtmlParagraph(Message.Arg(
    Application.getResourceBundle(), "start.step2"), false)); //$NON-NLS-1$

  ColorScheme.styleLabel(info);
  c.weightx = 1;
  c.gridheight = 2;
  optionsPanel.add(info, c);
  c.weightx = tmpWeight;
  c.gridheight = 1;

  // incrementing the line again
  c.gridy = c.gridy + 1;
  c.gridy = c.gridy + 1;

  // show the secondUpdateBox
  c.insets = new Insets(tmpInsets.top, tmpInsets.left, tmpInsets.bottom,
    tmpInsets.right);
  optionsPanel.add(secondUpdateBox, c);

  // add separator
  separator = new SunkenSeparator(5);
  // The second separator goes on row 13 and overwrites the separator field, so getHeaderPanel
  // revalidates this one.
  c.fill = GridBagConstraints.HORIZONTAL;
  c.insets = new Insets(10, 0, 6, 0);
  c.weightx = 1;
  c.gridx = 0;
  c.gridy = c.gridy + 1;
  c.gridwidth = 3;
  optionsPanel.add(separator, c);

  // add the third icon
  c.insets = tmpInsets;
  c.weightx = tmpWeight;
  c.gridwidth = 1;
  c.gridheight = 2;
  c.gridy = c.gridy + 1;
  c.gridx = 0;
  noIcon3.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
  // Third group: icon on rows 14 and 15, reciprocal box and Set link pages button on row 14, and
  // the description on row 15.
  optionsPanel.add(noIcon3, c);
  c.gridheight = 1;
  c.gridx = c.gridx + 1;
  optionsPanel.add(reciprocalBox, c);

  c.anchor = GridBagConstraints.EAST;

  c.gridx = c.gridx + 1;
  optionsPanel.add(setLinkPagesButton, c);
  c.anchor = GridBagConstraints.WEST;
  c.gridx = 1;

  c.insets = new Insets(tmpInsets.top, 21, tmpInsets.bottom,
    tmpInsets.right);

  c.gridy = c.gridy + 1;
  info = new JLabel(UserInterface.wrapHtmlParagraph(Message.Arg(
    Application.getResourceBundle(), "start.step3"), false)); //$NON-NLS-1$

  ColorScheme.styleLabel(info);
  c.weightx = 1;
  // weightx stays 1 here and also for the strut below, since it is not restored after this label.
  optionsPanel.add(info, c);

  // incrementing the line
  c.gridy = c.gridy + 1;
  c.gridx = 1;
  c.gridheight = 1;
  c.insets = new Insets(tmpInsets.top, 16, tmpInsets.bottom,
    tmpInsets.right);
  // A 16-pixel strut on row 16 pads the bottom of the grid.
  optionsPanel.add(Box.createVerticalStrut(16), c);

  // set the border
  optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

  return optionsPanel;

 }

 /**
  * loadUpdateTemplate runs before any settings flag is read into the boxes below.
  */
 private void initComponents() {

  (project.getDatabase()).loadUpdateTemplate(settings);

  // bundle and the icon labels are field initializers, which run before the constructor body, so
  // they are ready when this is called.
  searchEnginesBox = new JCheckBox(
    Message.Arg(bundle, "update.from.ses")); //$NON-NLS-1$

  ColorScheme.styleCheckBox(searchEnginesBox);
  searchEnginesBox.setFocusable(false);

  selectSearchEnginesButton = new JButton(Message.Arg(bundle, "button.select") //$NON-NLS-1$
    + "..."); //$NON-NLS-1$

  selectSearchEnginesButton.setFocusable(false);
  selectSearchEnginesButton.addActionListener(new ActionListener() {

   public void actionPerformed(ActionEvent e) {

    showPageDialog(getSearchEnginesPage());

   }

  });

  firstUpdateBox = new JCheckBox(Message.Arg(bundle,
    "first.update.secount")); //$NON-NLS-1$

  ColorScheme.styleCheckBox(firstUpdateBox);
  firstUpdateBox.setFocusable(false);

  secondUpdateBox = new JCheckBox(Message.Arg(bundle,
    "second.update.pr")); //$NON-NLS-1$

  ColorScheme.styleCheckBox(secondUpdateBox);
  secondUpdateBox.addItemListener(new PageRankItemListener());
  secondUpdateBox.setFocusable(false);

  // Ticking search engines enables its Select button and the first-update box; unticking disables
  // both.
  searchEnginesBox.addItemListener(new ToggleEnabledListener(
    selectSearchEnginesButton, firstUpdateBox));

  ItemListener indexedPagesBoxListener = new ItemListener() {

   public void itemStateChanged(ItemEvent e) {

    // Indexed pages can be changed only when search engines are ticked and first update is not.
    // When both are ticked it is also cleared; for example, engines on and first update on gives a
    // disabled, unchecked box.
    indexedPagesBox.setEnabled(!firstUpdateBox.isSelected()
      && searchEnginesBox.isSelected());

    if (searchEnginesBox.isSelected()) {

     if (firstUpdateBox.isSelected()) {

      indexedPagesBox.setSelected(false);

     }

    }

   }
  };

  // Created before the listener is attached to either box, so the listener never reads a null
  // field.
  indexedPagesBox = new JCheckBox(Message.Arg(bundle,
    "gather.indexed.pages")); //$NON-NLS-1$

  ColorScheme.styleCheckBox(indexedPagesBox);

  indexedPagesBox.setFocusable(false);

  firstUpdateBox.addItemListener(indexedPagesBoxListener);
  searchEnginesBox.addItemListener(indexedPagesBoxListener);

  updateFromFileBox = new JCheckBox(
    Message.Arg(bundle, "update.from.file")); //$NON-NLS-1$

  ColorScheme.styleCheckBox(updateFromFileBox);
  updateFromFileBox.setFocusable(false);

  selectFilesButton = new JButton(Message.Arg(bundle, "button.select") //$NON-NLS-1$
    + "..."); //$NON-NLS-1$
  selectFilesButton.setFocusable(false);
  selectFilesButton.addActionListener(new ActionListener() {
   public void actionPerformed(ActionEvent e) {

    showPageDialog(getFilePage());

   }
  });
  updateFromFileBox.addItemListener(new ToggleEnabledListener(
    selectFilesButton, null));

  checkLinksBox = new JCheckBox(
    Message.Arg(bundle, "update.check.links")); //$NON-NLS-1$

  ColorScheme.styleCheckBox(checkLinksBox);
  checkLinksBox.setFocusable(false);

  // Listeners are attached before these setSelected calls, so restoring a true flag fires them.
  // Restoring false on an unticked box fires nothing, hence the explicit setEnabled calls that
  // follow.
  searchEnginesBox.setSelected(settings.isFlag1());

  selectSearchEnginesButton.setEnabled(settings.isFlag1());

  indexedPagesBox.setSelected(project.getProjectStorage()
    .isGatherIndexedPages());

  firstUpdateBox.setEnabled(settings.isFlag1());

  firstUpdateBox.setSelected(settings.isFlag2());

  indexedPagesBox
    .setEnabled(!firstUpdateBox.isSelected() && searchEnginesBox.isSelected());

  // The same rule as the listener, applied once to the restored state, since no event may have
  // fired.
  if (searchEnginesBox.isSelected() && firstUpdateBox.isSelected()) {

   indexedPagesBox.setSelected(false);

  }

  updateFromFileBox.setSelected(settings.isFlag4());

  selectFilesButton.setEnabled(settings.isFlag4());

  checkLinksBox.setSelected(settings.isFlag8());

  // A stored true flag 16 fires PageRankItemListener. When there is no connection, the box is
  // cleared again and the PageRank download dialog appears during construction.
  secondUpdateBox.setSelected(settings.isFlag16());

  setLinkPagesButton = new JButton(Message.Arg(bundle, "set.link.pages") //$NON-NLS-1$
    + "..."); //$NON-NLS-1$
  setLinkPagesButton.addActionListener(new ShowLinkPagesListener());
  setLinkPagesButton.setFocusable(false);

  reciprocalBox = new JCheckBox(Message.Arg(Application
    .getResourceBundle(), "update.reciprocal")); //$NON-NLS-1$

  ColorScheme.styleCheckBox(reciprocalBox);
  reciprocalBox.setFocusable(false);

  reciprocalBox.addItemListener(new ToggleEnabledListener(
    setLinkPagesButton, null));

  // setEnabled after the restore covers the unticked case, which fires no event to the toggle
  // listener.
  reciprocalBox.setSelected(settings.isFlag64());

  setLinkPagesButton.setEnabled(settings.isFlag64());

  panel = new JPanel(new BorderLayout());

 }

 public boolean handlesFinish() {
  return false;
 }

 private void showPageDialog(WizardPage2 wizardPage) {

  // One dialog is created and then reused. Each call replaces its content with the given page and
  // a new OK and Cancel row.
  if (pageDialog == null) {

   pageDialog = new EscapeDialog(UserInterface.GetFrame(), true);

  }

  // the buttons are bound to the page currently shown
  dialogButtonPanel = new JPanel();

  JButton okButton = new JButton(Message.Arg(bundle, "button.ok")); //$NON-NLS-1$
  dialogButtonPanel.add(okButton);

  // Each listener holds the page it was built for, so OK and Cancel act on the page now shown.
  okButton.addActionListener(new DialogButtonListener(
    DialogButtonListener.OK, wizardPage));

  JButton cancelButton = new JButton(Message.Arg(bundle,
    "button.cancel")); //$NON-NLS-1$
  dialogButtonPanel.add(cancelButton);

  cancelButton.addActionListener(new DialogButtonListener(
    DialogButtonListener.CANCEL, wizardPage));

  JPanel panelLocal = new JPanel(new BorderLayout());

  // For the file page, this call rebinds its list to the current working Vector, so files reverted
  // by an earlier Cancel are what appear.
  panelLocal.add(wizardPage.GetPanel(), BorderLayout.CENTER);

  panelLocal.add(dialogButtonPanel, BorderLayout.SOUTH);

  pageDialog.setContentPane(panelLocal);

  pageDialog.setTitle(wizardPage.GetTabTitle());

  pageDialog.pack();

  pageDialog.setLocationRelativeTo(project.getFrame());

  pageDialog.setVisible(true);

 }

 /**
  * Opens the link page selection dialog with the no-argument ShowDialog, whereas
  * confirmNoLinkPages passes false.
  */
 class ShowLinkPagesListener implements ActionListener {

  public void actionPerformed(ActionEvent e) {
   new SelectLinkPagesDialog(project).ShowDialog();
  }

 }

 private TemplateSettings settings;

 private UpdateFromSearchEngines searchEnginesPage;

 private UpdateFromFilePage filePage;

 private Project project;

 private JDialog pageDialog;

 private JPanel dialogButtonPanel;

 private JPanel panel;

 private JCheckBox searchEnginesBox;

 private JCheckBox updateFromFileBox;

 private JCheckBox checkLinksBox;

 private JCheckBox firstUpdateBox;

 private JCheckBox indexedPagesBox;

 private JCheckBox secondUpdateBox;

 private JCheckBox reciprocalBox;

 private JButton selectSearchEnginesButton;

 private JButton selectFilesButton;

 private JButton setLinkPagesButton;

 private SunkenSeparator separator;

 LinkPageChecker linkPageReader;

 private ResourceBundle bundle = Application.getResourceBundle();

 private JLabel noIcon1 = new JLabel(new ImageIcon(ClassLoader
   .getSystemResource("com/evdevel/ui/images/no1.png"))); //$NON-NLS-1$

 private JLabel noIcon2 = new JLabel(new ImageIcon(ClassLoader
   .getSystemResource("com/evdevel/ui/images/no2.png"))); //$NON-NLS-1$

 private JLabel noIcon3 = new JLabel(new ImageIcon(ClassLoader
   .getSystemResource("com/evdevel/ui/images/no3.png"))); //$NON-NLS-1$

 class PageRankItemListener implements ItemListener {
  public void itemStateChanged(ItemEvent e) {
   // Ticking while not connected undoes the tick and offers the PageRank download. The undo fires
   // a DESELECTED event, which does nothing here.
   boolean b = e.getStateChange() == ItemEvent.SELECTED;
   if (b && !ConnectionState.isConnected()) {
    ((JCheckBox) e.getSource()).setSelected(false);
    PageRankDownload pageRankDownload = new PageRankDownload(
      project.getFrame());
    pageRankDownload.ShowDialog();
    return;
   }
  }
 }

 private class ToggleEnabledListener implements ItemListener {

  private JButton button;
  private JCheckBox checkBox;

  /**
   *
   * @param button
   *            Can be null
   * @param checkBox
   *            Can be null
   */
  ToggleEnabledListener(JButton button, JCheckBox checkBox) {
   this.button = button;
   this.checkBox = checkBox;
  }

  /**
   * Enabled state follows the box: SELECTED enables, DESELECTED disables. Null targets are
   * skipped.
   */
  public void itemStateChanged(ItemEvent e) {
   if (button != null) {
    button.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
   }
   if (checkBox != null) {
    checkBox.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
   }
  }
 }

 private class DialogButtonListener implements ActionListener {

  static final int OK = 1;
  static final int CANCEL = 0;

  private int action = -1;

  private WizardPage2 wizardPage;

  DialogButtonListener(int action, WizardPage2 wizardPage) {
   this.action = action;
   this.wizardPage = wizardPage;
  }

  public void actionPerformed(ActionEvent e) {

   // Pages are told apart by equals against the two cached pages; a page matching neither is
   // simply hidden.
   if (wizardPage.equals(searchEnginesPage)) {

    // On the search page, OK calls copyFromDisplay and Cancel calls copyToDisplay. On the file
    // page, OK commits the working list and Cancel reverts it to the committed one.
    if (action == DialogButtonListener.OK) {
     searchEnginesPage.copyFromDisplay();
    } else if (action == DialogButtonListener.CANCEL) {
     searchEnginesPage.copyToDisplay();
    }

   } else if (wizardPage.equals(filePage)) {

    if (action == DialogButtonListener.OK) {
     filePage.commitFiles();
    } else if (action == DialogButtonListener.CANCEL) {
     filePage.revertFiles();
    }

   }

   // Both buttons end by hiding the shared dialog.
   pageDialog.setVisible(false);

  }

 }

 /**
  * Reads the project's target URLs through the database reader task and records whether any of
  * them is marked as a link page.
  */
 private class LinkPageChecker extends ProjectDbReaderTask {

  private boolean linkPageFound = false;

  public boolean hasLinkPage() {
   return linkPageFound;
  }

  @Override
  public void runQuery() throws SQLite.Exception {
   // Reset first so a reused checker never reports an earlier run's result.
   linkPageFound = false;
   TargetURLResultSet localTargets = project.getProjectStorage()
     .refreshTargetUrls(this);
   // Stops at the first link page found. Targets whose path lookup returns null are skipped.
   for (Integer targetId : (Set<Integer>) localTargets.GetTargetIDs()) {
    TargetURLPath path = localTargets.GetURLByURLID(targetId);
    if (path != null) {
     if (path.IsLinkPage()) {
      linkPageFound = true;
      break;
     }
    }
   }
  }

  @Override
  public String getReaderName() {
   return "LinkPageReader"; //$NON-NLS-1$
  }

 }

}
