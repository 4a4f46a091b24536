/*
 * Writes the current project to an XML file in a folder the user picks, in the layout that
 * XMLImport reads. exportProject asks for the folder, finds a file name that is not taken yet, and
 * hands it to writeProjectFile. That method builds the document by string concatenation in a fixed
 * order: the name, then the inputs of every template, then the preferences, then the client
 * contacts. Text is escaped with WebUtils before it is written, and any failure is logged and
 * reported in a dialog.
 */
package com.evdevel.projectimportexport;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.EmailContact;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class XmlProjectExporter {
	private AbstractProject project;
	private java.awt.Window owner;
	
	public XmlProjectExporter(AbstractProject project, Window owner)
	{
	    super();
	    this.project = project;
	    this.owner = owner;
	}
	
        /**
         * XMLImport uses these names when reading, so changing one changes the file format on both
         * sides.
         */
        public static final String PREFERENCES_TAG = "preferences";
        public static final String PREFERENCE_TAG = "preference";
        public static final String KEY_ATTR = "key";
        public static final String CLIENT_EMAILS_TAG = "clientemails";
        public static final String CLIENT_EMAIL_TAG = "clientemail";
        public static final String NAME_ATTR = "name";
        public static final String EMAIL_ATTR = "email";

	public void exportProject(){
	    JFileChooser fileChooser = new JFileChooser();
	    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    int result = fileChooser.showOpenDialog(owner);
	    if(result != JFileChooser.APPROVE_OPTION) return;
	    File dir = fileChooser.getSelectedFile();
	    String name = project.getProjectName();
	    // The counter -1 means the plain name is tried before any numbered one.
	    File file = findAvailableExportFile(dir, name, -1);
	    writeProjectFile(file);
	}
	
        /**
         * The file is written as UTF-8 to match the declaration on its first line. Tags are opened
         * and closed by hand, so each opening must have its matching close for the file to parse
         * on import.
         */
        private void writeProjectFile(File file)
        {
            PrintWriter os = null;
            // PrintWriter print methods do not throw IOException, so write errors are read with
            // checkError before the success message.
            try
            {
                os = new PrintWriter(file, "UTF-8");
                os.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                os.println(openTag("project", true));
                os.println(openTag("name", true) + WebUtils.XmlEncodeSpecialCharacters(project.getProjectName()) + closeTag("name"));
                os.println(openTag("inputs", true));

                // Inputs are gathered for each template id, and a template whose collection is
                // null is skipped.
                int[] templates = project.getTemplateIds();
                for(int i = 0; i < templates.length; i++)
                {
                    Collection inputs = project.getReportsByProject(templates[i]);
                    if(inputs == null) continue;
                    Iterator it = inputs.iterator();
                    while(it.hasNext()){
                        Object input = it.next();
                        // Any input that is not a TextInput is cast to DomainInput. Another
                        // element type would throw ClassCastException, which the catch below
                        // reports as a failed export.
                        if(input instanceof TextInput)
                        os.println(textInputElement((TextInput)input));
                        else{
                            DomainInput domainInput = (DomainInput)input;
                            os.println(domainInputElement(domainInput));

                            ArrayList pages = domainInput.getPages();                    
                            for (int j = 0; j < pages.size(); j++) {
                                String page = (String) pages.get(j);
                                os.println(pageElement(page));
                            }

                            ArrayList aliases = domainInput.getAliases();                    
                            for (int j = 0; j < aliases.size(); j++) {
                                String alias = (String) aliases.get(j);
                                os.println(aliasElement(alias));
                            }

                            // The input element opened by domainInputElement is closed only after
                            // its pages and aliases have been written.
                            os.println(closeTag("input"));
                        }
                    }
                }
                os.println(closeTag("inputs"));

                writePreferences(os);
                writeClientEmails(os);

                os.println(closeTag("project"));
                if(os.checkError())
                    throw new IOException("Could not write " + file.getPath());
                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(),"export.csv.successful", file.getPath()),Message.Arg(AbstractApplication.getResourceBundle(),"project.xml.export"),JOptionPane.INFORMATION_MESSAGE);
            }
            catch(Exception ex)
            {
                AbstractApplication.log(Level.INFO, "Could not export project to XML", ex);
                // The failure dialog shows the project name and the exception message.
                JOptionPane.showMessageDialog(owner, Message.Arg(AbstractApplication.getResourceBundle(),"project.xml.export.fail", project.getProjectName(), ex.getMessage()), AbstractUserInterface.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                if(os != null)
                try{ os.close();}catch(Exception e) {}
            }
        }
	
        private String pageElement(String page)                
        {
            return "<page>" + WebUtils.XmlEncodeSpecialCharacters(page) + "</page>";
        }
        
        private String aliasElement(String alias)                
        {
            return "<alias>" + WebUtils.XmlEncodeSpecialCharacters(alias) + "</alias>";
        }
        
	/**
	 * The input's own type is written, so the importer can sort type 0 and type 2 inputs back into
	 * their separate lists.
	 */
	private String textInputElement(TextInput input)
	{
		return "<input type=\"" + input.getType() + "\" " + 
				"color_red=\"" + input.getColor().getRed() + "\" " +
				"color_green=\"" + input.getColor().getGreen() + "\" " +
				"color_blue=\"" + input.getColor().getBlue() + "\">" +
				WebUtils.XmlEncodeSpecialCharacters(input.getText()) + "</input>";
	}

	// The closing input tag is written by the caller after the pages and aliases
	private String domainInputElement(DomainInput input)
	{
		return "<input type=\"1\" " + 
				"color_red=\"" + input.getColor().getRed() + "\" " +
				"color_green=\"" + input.getColor().getGreen() + "\" " +
				"color_blue=\"" + input.getColor().getBlue() + "\">" +
				"<domain>" + WebUtils.XmlEncodeSpecialCharacters(input.getDomain()) + "</domain>";
	}
	
	/**
	 * With endTag false the tag is left open so attributes can follow, as writeClientEmails does.
	 */
	private String openTag(String tag, boolean endTag)
	{
		if(endTag) return "<" + tag + ">";
		return "<" + tag;
	}

	private String closeTag(String tag)
	{
		return "</" + tag + ">";
	}
	
	// Appends -1, -2, ... to the base name until no such file exists
	private File findAvailableExportFile(File dir, String baseName, int counter)
	{
		if(counter == -1)
		{
			File file = new File(dir, baseName + ".xml");
			if(!file.exists()) return file;
			return findAvailableExportFile(dir, baseName, 1);
		}
		// With base name "Acme", where Acme.xml and Acme-1.xml already exist, the calls go -1, 1,
		// 2 and return Acme-2.xml. Each name that is already taken adds one level of recursion.
		File file = new File(dir, baseName + "-" + counter + ".xml");
		if(!file.exists()) return file;
		return findAvailableExportFile(dir, baseName, counter + 1);
	}

        /**
         * Writes the project's website map as preference elements, one per key, with the key as an
         * attribute and the value as the text. Both are cast to String.
         */
        private void writePreferences(PrintWriter os)
        {
            Hashtable websites = project.getWebsiteMap();
            // A null map writes no preferences element at all, and the importer handles a missing
            // container.
            if(websites == null) return;
            os.println(openTag(PREFERENCES_TAG, true));

            Iterator it = websites.keySet().iterator();
            while(it.hasNext()){
                String key = (String)it.next();
                String value = (String)websites.get(key);
                os.println("<" + PREFERENCE_TAG + " " + KEY_ATTR + "=\"" + WebUtils.XmlEncodeSpecialCharacters(key) + "\">" + WebUtils.XmlEncodeSpecialCharacters(value) + "</" + PREFERENCE_TAG + ">");
            }

            os.println(closeTag(PREFERENCES_TAG));
        }
        
        private void writeClientEmails(PrintWriter os)
        {
            // Each element of the collection is cast to EmailContact, and its name and email
            // become the attributes.
            Collection emails = project.getProjects();
            if(emails == null) return;
            os.println(openTag(CLIENT_EMAILS_TAG, true));

            Iterator it = emails.iterator();
            while(it.hasNext()){
                EmailContact contact = (EmailContact)it.next();
                // print is used instead of println, so all contact elements are written on one
                // line before the closing tag, and each one closes itself.
                os.print(openTag(CLIENT_EMAIL_TAG, false));
                os.print(" " + NAME_ATTR + "=\"" + WebUtils.XmlEncodeSpecialCharacters(contact.getName()) + "\" " + EMAIL_ATTR + "=\"" + WebUtils.XmlEncodeSpecialCharacters(contact.getEmail()) + "\"/>");
            }

            os.println(closeTag(CLIENT_EMAILS_TAG));
        }
}
