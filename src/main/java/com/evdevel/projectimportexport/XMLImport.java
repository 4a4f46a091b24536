/*
 * Imports projects from XML files the user picks, one project per file, and skips any file whose
 * project name is already stored. chooseAndImportFiles builds the set of known names, then a
 * background task walks the chosen files in order and calls importProjectFile for each while a
 * progress dialog shows which file is being read. importProjectFile parses one document into text
 * inputs, domain inputs with their pages and aliases, preferences and client contacts, and passes
 * them to the project's save method. Skipped names pile up in a shared list that is shown in one
 * dialog once the batch ends.
 */
package com.evdevel.projectimportexport;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.EmailContact;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.XmlUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLImport{
    private AbstractProject project;
    /**
     * Holds the names read from files that were skipped because a stored project already had that
     * name. It is filled by importProjectFile and shown in the closing dialog. It is created once
     * per instance in the constructor.
     */
    private ArrayList existingProjectNames;
    /**
     * Holds the lowercased names of stored projects and is rebuilt at the start of each
     * chooseAndImportFiles run. importProjectFile reads it, so it must be set before that method
     * is called.
     */
    private HashSet knownProjectNames;
    private java.awt.Window ownerWindow;

    public XMLImport(AbstractProject project, java.awt.Window ownerWindow)
    {
        super();
        this.project = project;
        this.ownerWindow = ownerWindow;
        this.existingProjectNames = new ArrayList();
    }
    
    public void chooseAndImportFiles(){
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        int result = chooser.showOpenDialog(ownerWindow);
        if(result != JFileChooser.APPROVE_OPTION) return;
        final File[] files = chooser.getSelectedFiles();
        if(files == null) return;
        // Names are lowercased here and at the lookup, so the check ignores case: a stored "Acme"
        // blocks an imported "ACME".
        knownProjectNames = new HashSet();
        ArrayList existingProjects = AbstractApplication.GetApplicationStorage().getProjectNames(true);
        if(existingProjects != null)
        {
            for(int i = 0; i < existingProjects.size(); i++) knownProjectNames.add(((String)existingProjects.get(i)).toLowerCase());
        }
        final ProgressDialog progressDialog = new ProgressDialog(AbstractUserInterface.GetFrame(), AbstractUserInterface.getMessage("import.xml.title"), true, AbstractApplication.getResourceBundle());
        // Each file counts as one progress step.
        progressDialog.SetMaxProgress(files.length);
        (new BackgroundTask(){
            @Override
            public void run(){
                try{
                    for(int i = 0; i < files.length; i++){
                        final int index = i;
                        // Cancel is read before the current file is handled, so that file is still
                        // imported, with the save flag set, and only then does the loop stop. With
                        // three files and cancel seen at index 1, files 0 and 1 are imported and
                        // file 2 is never read.
                        boolean canceled = progressDialog.isCanceled();
                        // The loop index is copied into a final local so the event-thread runnable
                        // shows this pass's file. The number passed to the message is zero-based.
                        javax.swing.SwingUtilities.invokeLater(new Runnable(){
                            public void run(){
                                progressDialog.setMessage(Message.Arg(AbstractApplication.getResourceBundle(),"import.xml.progress",files[index].getName(),Integer.valueOf(index),Integer.valueOf(files.length)));
                            }
                        });
                        // The second argument is true only for the last file or for the file where
                        // cancel was seen. For three files without a cancel it is false, false,
                        // true, and it is passed on unchanged to saveProjectData.
                        importProjectFile(files[i], i == files.length - 1 || canceled);
                        if(canceled) break;
                    }
                } finally{
                    // Hiding the dialog and listing skipped names happen on the event thread, after
                    // every file has been handled, also when an import ended in an error.
                    javax.swing.SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            progressDialog.setVisible(false);
                            if(existingProjectNames.size() > 0)
                            {
                                StringBuffer existingNames = new StringBuffer();
                                for (int i = 0; i < existingProjectNames.size(); i++) {
                                    existingNames.append((String)existingProjectNames.get(i)).append("\n");
                                }
                                final String message = Message.Arg(AbstractApplication.getResourceBundle(),"import.xml.existing.projects");
                                JLabel label = new JLabel(message);
                                JTextArea textArea = new JTextArea(existingNames.toString());
                                textArea.setEditable(false);
                                // The maximum size of 400x400 and the preferred size of 300x150
                                // bound the list area, so a long list of skipped names scrolls
                                // inside it.
                                JScrollPane scrollPane = new JScrollPane(textArea)
                                {
                                    @Override
                                    public Dimension getMaximumSize() {
                                        return new Dimension(400, 400);
                                    }
                                };
                                scrollPane.setPreferredSize(new Dimension(300, 150));
                                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),new Object[]{label, scrollPane});
                            }
                        }
                    });
                }
            }
        }).start();
        
        // The dialog is made visible after the task has started, and the task's finally block
        // hides it again.
        progressDialog.setVisible(true);
    }
    
    /**
     * Reads one file and saves its project through project.saveProjectData. It returns without
     * saving when the file cannot be parsed, when it has no root element, or when its name is
     * already known; in that last case the name goes to existingProjectNames instead of an error
     * dialog.
     */
    private void importProjectFile(File file, boolean saveAfter)
    {
    	Document doc = null;
    	
    	try {
            // Any exception while loading is logged, reported as an invalid file, and the file is
            // skipped. The loop in chooseAndImportFiles then goes on with the next file.
            doc = XmlUtils.loadDocumentFromFile(file);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not create XML document for xml export file", e);
            JOptionPane.showMessageDialog(ownerWindow, AbstractUserInterface.getMessage("project.xml.export.invalid.file"), AbstractUserInterface.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;
		}

    	if (doc == null) {
            JOptionPane.showMessageDialog(ownerWindow, AbstractUserInterface.getMessage("project.xml.export.invalid.file"), AbstractUserInterface.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;            
        }
    	
    	Element projectEl = doc.getDocumentElement(); 
    	if(projectEl == null){
            JOptionPane.showMessageDialog(ownerWindow, AbstractUserInterface.getMessage("project.xml.export.invalid.file"), AbstractUserInterface.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;            
    	}
    	
        // The project name is the text of the root's "name" child, and it is matched in lowercase
        // against knownProjectNames.
        String name = XmlUtils.getElementText(projectEl, "name");
        if(knownProjectNames.contains(name.toLowerCase())){
        	existingProjectNames.add(name);
        	return;
        }
        
        ArrayList textInputs = new ArrayList();
        ArrayList textInputsHtml = new ArrayList();
        ArrayList domainInputs = new ArrayList();
        Hashtable preferences = new Hashtable();
        ArrayList clientEmails = new ArrayList();
        
        try{
        	Element inputsContainer = XmlUtils.findFirstElement(projectEl, "inputs");
        	if(inputsContainer != null){
        		NodeList inputs = XmlUtils.findElements(inputsContainer, "input");
        		for(int i = 0; i < inputs.getLength(); i++){
        			Node inputNode = inputs.item(i);
        			if(inputNode instanceof Element){
        				Element inputElement = (Element)inputNode;
                        // The type and colour attributes are parsed as ints. A missing or
                        // non-numeric attribute throws NumberFormatException, which the catch
                        // below handles, and the remaining inputs, preferences and contacts of
                        // this file are then not read.
                        int type = Integer.parseInt(inputElement.getAttribute("type"));
                        int red = Integer.parseInt(inputElement.getAttribute("color_red"));
                        int green = Integer.parseInt(inputElement.getAttribute("color_green"));
                        // Color accepts each component only in 0..255. A value such as 300 throws,
                        // and the catch below handles it the same way.
                        int blue = Integer.parseInt(inputElement.getAttribute("color_blue"));
                        
                        TextInput input = null;
                        // Types 0 and 2 carry their text as the element's first child and go to
                        // separate lists. Type 1 holds a domain child plus page and alias
                        // children. Any other type is ignored.
                        switch(type){
                            case 0:
                        		String text = inputElement.getFirstChild().getNodeValue();
                        		// This continue applies to the enclosing for loop, so an input
                        		// with blank text is dropped and the next input element is read.
                        		if(text.trim().length() == 0) continue;
                        		input = new TextInput(type, text, new Color(red, green, blue));
                        		textInputs.add(input);
                        		break;
                        	case 1:
                        		Element domainEl = XmlUtils.findFirstElement(inputElement, "domain");
                        		String domain = domainEl.getFirstChild().getNodeValue();
                        		if(domain.trim().length() == 0) continue;
                                DomainInput domainInput = new DomainInput(domain, new Color(red, green, blue));
                                
                                NodeList pages = XmlUtils.findElements(inputElement, "page");
                                for (int j = 0; j < pages.getLength(); j++) {
                                    Node pageNode = pages.item(j);
                                    // Page elements with no child node or with only whitespace
                                    // text are skipped. Alias elements below follow the same rule.
                                    if(pageNode instanceof Element && pageNode.getFirstChild() != null){
                                        String page = pageNode.getFirstChild().getNodeValue();
                                        if(page.trim().length() == 0) continue;
                                        domainInput.addPage(page);
                                    }
                                }
                                NodeList aliases = XmlUtils.findElements(inputElement, "alias");
                                for (int j = 0; j < aliases.getLength(); j++) {
                                    Node aliasNode = aliases.item(j);
                                    if(aliasNode instanceof Element && aliasNode.getFirstChild() != null){
                                        String alias = aliasNode.getFirstChild().getNodeValue();
                                        if(alias.trim().length() == 0) continue;
                                        domainInput.addAlias(alias);
                                    }
                                }
                                domainInputs.add(domainInput);
                				break;
                        	case 2:
                        		text = inputElement.getFirstChild().getNodeValue();
                        		if(text.trim().length() == 0) continue;
                        		input = new TextInput(type, text, new Color(red, green, blue));
                        		textInputsHtml.add(input);
                        		break;
                        	default:
                        		break;
                        }
        			}
        		}
        	}
        	// The tag and attribute names come from XmlProjectExporter's constants, so reading
        	// matches what the exporter writes.
        	Element preferencesContainer = XmlUtils.findFirstElement(projectEl, XmlProjectExporter.PREFERENCES_TAG);
        	if(preferencesContainer != null){
        		NodeList prefs = XmlUtils.findElements(preferencesContainer, XmlProjectExporter.PREFERENCE_TAG);
        		for(int i = 0; i < prefs.getLength(); i++){
        			Node prefNode = prefs.item(i);
        			if(prefNode instanceof Element){
        				Element prefEl = (Element)prefNode;
        				String key = prefEl.getAttribute(XmlProjectExporter.KEY_ATTR);
        				// getTextContent joins all text beneath the element, so the value is kept
        				// even when it is split over several text nodes.
        				String value = prefEl.getTextContent();
        				if(key != null && value != null) preferences.put(key, value);
        			}
        		}
        	}
        	Element clientEmailsContainer = XmlUtils.findFirstElement(projectEl, XmlProjectExporter.CLIENT_EMAILS_TAG);
        	if(clientEmailsContainer != null){
        		NodeList emails = XmlUtils.findElements(clientEmailsContainer, XmlProjectExporter.CLIENT_EMAIL_TAG);
        		for(int i = 0; i < emails.getLength(); i++){
        			Node emailNode = emails.item(i);
        			if(emailNode instanceof Element){
        				Element emailEl = (Element)emailNode;
        				// Each contact is built from the name and email attributes; DOM returns an
        				// empty string for an attribute that is absent.
        				clientEmails.add(new EmailContact(emailEl.getAttribute(XmlProjectExporter.NAME_ATTR), emailEl.getAttribute(XmlProjectExporter.EMAIL_ATTR)));
        			}
        		}
        	}
        
        } catch (Throwable e) {
            AbstractApplication.log(Level.INFO, "Could not create XML document for xml export file", e);
            JOptionPane.showMessageDialog(ownerWindow, AbstractUserInterface.getMessage("project.xml.export.invalid.file"), AbstractUserInterface.getMessage("error"), JOptionPane.ERROR_MESSAGE);
        }
        
        // The save flag received from chooseAndImportFiles is passed through here together with
        // the collected lists, table and contacts.
        project.saveProjectData(name, textInputs, domainInputs, textInputsHtml, preferences, clientEmails, saveAfter);
    }
}
