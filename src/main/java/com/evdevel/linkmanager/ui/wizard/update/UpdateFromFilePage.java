/*
 * Keeps a list of file paths for importing links, shown in a single-selection list with Add and
 * Remove buttons. Two Vectors hold the state: files is the working list that the buttons edit, and
 * savedFiles is the committed list. commitFiles copies the working list into the committed one,
 * and revertFiles copies it back; each builds a new Vector. The constructor seeds both lists from
 * the template settings' entries, and Finish writes savedFiles back into those settings. GetPanel
 * builds the Swing panel once, and on later calls it rebinds the list to whatever Vector files
 * currently is.
 */
package com.evdevel.linkmanager.ui.wizard.update;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.attributes.TemplateSettings;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Constructs the page that gathers links from file.
 */
public class UpdateFromFilePage implements WizardPage2 {

 private JPanel panel;

 private JList fileList;

 private JButton addButton;

 private JButton removeButton;

 /**
  * Working list of path strings edited by Add and Remove. revertFiles replaces this Vector
  * wholesale, which is why GetPanel rebinds the list on later calls.
  */
 private Vector files;

 private Project project;

 private TemplateSettings settings;

 /**
  * Last committed list. It starts as whatever getEntries returned and becomes a fresh Vector on
  * each commitFiles call.
  */
 private Vector savedFiles;

 public UpdateFromFilePage(TemplateSettings settings, Project project) {
  this.project = project;
  this.settings = settings;
  savedFiles = this.settings.getEntries();
  // With no stored entries, both lists start empty, so later size() and add calls never meet null.
  if (savedFiles == null) {
   savedFiles = new Vector();
   files = new Vector();
  } else {
   files = new Vector();
   for (int i = 0; i < savedFiles.size(); i++) {
    files.add(savedFiles.get(i));
   }

  }

 }

 public Icon GetIcon() {
  return null;
 }

 public String GetDescription() {
  return null;
 }

 public boolean IsReadyToFinish() {
  return true;
 }

 public Object GetNotReadyMssage() {
  return "The file list is empty !";
 }

 public int GetNotReadyDialogType() {
  return JOptionPane.WARNING_MESSAGE;
 }

 public String GetNotReadyMessageTitle() {
  return "Warning"; //$NON-NLS-1$
 }

 public boolean Finish() {

  // Entries are written only when the project has no unsaved changes and no update is running.
  // Otherwise the method returns false and the settings keep their previous entries.
  if (!project.hasUnsavedChanges() && !project.checkUpdateRunning()) {

   settings.setEntries(savedFiles);

  } else {

   return false;

  }

  return true;

 }

 public void Initiate() {

 }

 public JPanel GetPanel() {

  if (panel == null) {

   fileList = new JList(files);
   fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

   addButton = new JButton(Message.Arg(
     Application.getResourceBundle(), "button.add") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
   addButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
     addFile();
    }
   });

   removeButton = new JButton(Message.Arg(Application
     .getResourceBundle(), "button.remove")); //$NON-NLS-1$
   removeButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {

     // Single selection means at most one path is removed per click. With nothing selected, the
     // click does nothing.
     Object path = fileList.getSelectedValue();

     if (path == null) {

      return;

     } else {

      files.removeElement(path);

     }

     fileList.setListData(files);
     fileList.repaint();

    }
   });

   panel = new JPanel(new BorderLayout(5, 0));

   JPanel buttonPanel = new JPanel(new GridLayout(2, 1));
   buttonPanel.add(addButton);
   buttonPanel.add(removeButton);

   JPanel right = new JPanel(new BorderLayout());
   right.add(buttonPanel, BorderLayout.NORTH);

   panel.add(right, BorderLayout.EAST);
   panel.add(new CustomScrollPane(fileList));
   panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
     Application.getResourceBundle(), "select.files"))); //$NON-NLS-1$

  } else {

   // Later calls reuse the built panel but rebind the list to the current files. A list replaced
   // by revertFiles after a Cancel is therefore what shows next time.
   fileList.clearSelection();
   fileList.removeAll();
   fileList.setListData(files);
   fileList.repaint();

  }

  return panel;
 }

 public String GetTabTitle() {

  return Message.Arg(Application.getResourceBundle(), "update.from.file"); //$NON-NLS-1$
 }

 private void addFile() {
  JFileChooser dialog = new JFileChooser();
  Component component = null;
  // On macOS, the ancestor four levels above the panel is hidden while the chooser is open and
  // made visible again on every exit path below. Elsewhere component stays null and the chooser
  // opens with no parent.
  if (SystemInfo.isMac()) {
   component = panel.getParent().getParent().getParent().getParent();
  }
  if (component != null) {
   component.setVisible(false);
  }
  int result = dialog.showOpenDialog(component);

  File file = result == JFileChooser.APPROVE_OPTION ? dialog.getSelectedFile() : null;

  if (file != null) {

   // directories and files already in the list are not added
   if (file.isDirectory() || files.contains(file.getPath())) {
    if (component != null) {
     component.setVisible(true);
    }
    return;
   }

   // Duplicates are caught by exact path string. For example, a file already listed as the same
   // getPath() text returns early without being added.
   String path = file.getPath();
   files.add(path);
   fileList.setListData(files);
   fileList.revalidate();
   if (SystemInfo.isMac())
    fileList.updateUI();
   if (component != null) {
    component.setVisible(true);
   }
  } else {
   if (component != null) {
    component.setVisible(true);
   }
  }
 }

 public void commitFiles() {

  // A new Vector each time, so later Add or Remove edits to files cannot change the committed
  // list.
  savedFiles = new Vector();

  for (int i = 0; i < files.size(); i++) {
   savedFiles.addElement(files.elementAt(i));
  }

 }

 public void revertFiles() {

  // A fresh Vector copied from savedFiles. The list on screen still shows the old Vector until
  // GetPanel runs again.
  files = new Vector();

  for (int i = 0; i < savedFiles.size(); i++) {

   files.addElement(savedFiles.elementAt(i));

  }

 }

 public String GetHelpID() {

  return "import-link-from-file"; //$NON-NLS-1$
 }

 public boolean IsActive() {

  return true;
 }

 public void SetActive(boolean b) {

 }

 public ContextHelpSet GetContextHelp() {
  return null;
 }

}
