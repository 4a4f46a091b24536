/*
 * Provides a Swing dialog for editing report header and footer templates: company and client
 * names, web addresses and logos, footer text, an optional custom HTML header and, when
 * customizing is enabled, header and footer XSL files. The constructor builds the tabs and
 * buttons. Loading a template fills the shared settings object, loadSettingsIntoFields copies it
 * into the fields, and applyChanges copies the fields back and saves them. Choosing another
 * template in the combo first applies the current edits, then loads and shows the new template.
 * Templates can also be created, duplicated, renamed and deleted, previewed as an HTML file in the
 * browser, or handed to an assign dialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.ReportSettings;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.jfree.ui.ExtensionFileFilter;

/**
 * Implements a dialog where the user can manage all existing header and footer
 * definitions. From this dialog the user can create, delete, edit header and
 * footer definitions.
 */
public class HeaderFooterManager extends AbstractUITemplateManager
{
    /**
     * Free footer text, stored as the footer text of the settings; the default-footer button
     * replaces its whole content.
     */
    private JTextArea footerTextArea;

    /**
     * Check box for specifying a web address.
     */
    private JCheckBox addCompanyWebCheckBox;

    /**
     * Name of the current selected template.
     */
    private String templateName;

    /**
     * Button responsible for showing the user a header and footer preview.
     */
    private JButton previewButton;
    /**
     * Opens the assign dialog for the current settings object; createNewTemplate disables it for a
     * template that has no name yet.
     */
    private JButton assignButton;
    
    /**
     * Settings of the template being edited; a new object replaces it whenever a template is
     * loaded or a new one is started. The fields, the HTML-header fill button, duplication and the
     * assign dialog all read this object. It keeps the id of -1 until the first load.
     */
    private ReportSettings settings = new ReportSettings(-1);
    
    /**
     * Not editable by typing; browseFile and loadSettingsIntoFields fill it through validateLogo,
     * so it only shows paths or URLs that passed that check.
     */
    private JTextField logoPathField;         // Company Logo path

    /**
     * Read-only like the company path field; it is filled only through the client browse button
     * and loadSettingsIntoFields.
     */
    private JTextField clientLogoPathField;   // Client Logo path

    private JCheckBox useLogoWebCheckBox;     // Use Logo from web checkbox

    private JTextField logoUrlField;          // Logo URL

    private JLabel logoUrlLabel;              // Label for Logo URL
    
    /**
     * Whether a company logo is used; its state enables the path field, browse button and web-logo
     * check box.
     */
    private JCheckBox logoCheckBox;
    private JTextField companyNameField;
    private JTextField clientNameField;
    private JTextField companyWebField;
    private JTextField clientWebField;
    private JTextField companyAddressField;
    private JButton logoBrowseButton;
    /**
     * When selected, the HTML header area becomes editable and the normal header fields are
     * disabled, see setNonHtmlFieldsEnabled.
     */
    private JCheckBox useHtmlHeaderCheckBox;
    private JTextArea htmlHeaderArea;
    /**
     * Replaces the HTML header area with HTML built from the current settings object.
     */
    private JButton getNormalHeaderButton;
    /**
     * Preferred column count for the single-line text fields of the header panels.
     */
    private static final int TEXT_FIELD_COLUMNS=25;
    /**
     * Read-only XSL paths, set only through the browse buttons of the customize panel. They are
     * built even when that tab is hidden, so loading and saving can always use them.
     */
    private JTextField headerXslField;
    private JTextField footerXslField;
    /**
     * Decides whether the customize tab is shown; buildTabbedPane reads it, so the constructor
     * sets it before buildDialog runs.
     */
    private boolean customizeEnabled;
    /**
     * Built once and cached. It is disabled while the combo is filled or selected from code, so
     * those changes do not save the old template or load a new one.
     */
    private ConditionalAction templateSelectionAction;
    
    private AbstractButton clientLogoCheckBox;    // Use client logo checkbox

    private JButton clientLogoBrowseButton;  // Button for browsing client logo file, from disk

    private JCheckBox clientLogoWebCheckBox;  // Use client logo from web checkbox

    private JTextField clientLogoUrlField;    // Client logo URL

    private JLabel clientUrlLabel;            // Label for client URL
    
    /**
     * Dialog for assigning the template; showAssignDialog creates it on first use if none was
     * supplied.
     */
    private AssignHeaderFooterTemplateDialog assignDialog;
    /**
     * Project handed to an assign dialog that showAssignDialog creates.
     */
    private AbstractProject project;

    /**
     * Creates a manager without an assign dialog.
     */
    public HeaderFooterManager(boolean customizeEnabled, AbstractProject inProject)
    {
    	// Delegates with no assign dialog; showAssignDialog creates one the first time the assign
    	// button is pressed.
    	this(customizeEnabled, inProject,null);
    }
    
    /**
     * Creates a manager that uses the given assign dialog, if any.
     */
    public HeaderFooterManager(boolean customizeEnabled, AbstractProject inProject, AssignHeaderFooterTemplateDialog assignDialog)
    {
        // The parent frame, the padding and the help dialog all come from AbstractUserInterface.
        super(AbstractUserInterface.GetFrame(), AbstractUserInterface.GetDialogPadding(),
                AbstractUserInterface.getHelpDialog());
        
        // These fields are assigned before buildDialog, because building the tabs reads
        // customizeEnabled.
        this.assignDialog = assignDialog;
        this.customizeEnabled = customizeEnabled;
        this.project = inProject;
        setTemplateKey("headerfooter");
        buildDialog();
        // initDialog packs the built dialog, so it must run after buildDialog.
        initDialog();        
    }
    
	/**
	 * Replaces the dialog used by the assign button; with null, showAssignDialog creates a new one
	 * on the next press.
	 */
	public void setAssignDialog(AssignHeaderFooterTemplateDialog assignDialog)
	{
		this.assignDialog = assignDialog;
	}
	
    /**
     * Lets a containing component control the assign button; createNewTemplate also turns it off.
     */
    public void setAssignButtonEnabled(boolean assign){
    	assignButton.setEnabled(assign);
    }
    
    public boolean isAssignButtonEnabled(){
    	return assignButton.isEnabled();
    }

    /**
     * Builds the preview and assign buttons.
     */
    @Override
    protected JPanel buildButtonPanel()
    {
    	// Two rows, one per button, with 4-pixel horizontal and vertical gaps.
    	JPanel panel = new JPanel(new GridLayout(2,1,4,4));
    	
        previewButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(),
                "button.preview"));
        panel.add(previewButton);
        
        previewButton.setToolTipText(Message.Arg(AbstractApplication.getResourceBundle(),
                "pref.custom.report.preview"));

        // The preview is built from the current field values, so unsaved edits show up.
        previewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                showPreview();
            }
        });
        
        assignButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(),
                "assign.headerfooter.template"));
        assignButton.setToolTipText(Message.Arg(AbstractApplication.getResourceBundle(),
                "assign.headerfooter.template.tooltip"));
        // The assign dialog receives the settings object as last loaded or saved, not unsaved
        // field edits.
        assignButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                showAssignDialog();
            }
        });
        panel.add(assignButton);
        
        return panel;
    }

    /**
     * Fills the fields with the data of the current settings.
     */
    @Override
    protected void loadSettingsIntoFields()
    {
        // Reused for the three web addresses, each normalized before it is shown.
        String address;
        // A null name means a new template is being started. The fields are then filled from an
        // all-empty settings object, and the template buttons are disabled.
        if (templateName == null)
        {
            // Empty strings and false flags for all fourteen constructor values, in the same order
            // that showPreview fills them.
            settings = new ReportSettings("", "", "", "", "", "", "", "", false, false,
                    "", "", false, "");
            setTemplateButtonsEnabled(false);
        }

        setTextOrEmpty(settings.getCompanyName(), companyNameField);
        setTextOrEmpty(settings.getCompanyAddress(), companyAddressField);
        setTextOrEmpty(settings.getClientName(), clientNameField);
        setTextOrEmpty(settings.getFooterText(), footerTextArea);
        setTextOrEmpty(settings.getHtmlHeader(), htmlHeaderArea);
        headerXslField.setText(settings.getHtmlHeaderFile());
        footerXslField.setText(settings.getHtmlFooterFile());
        address = settings.getCompanyWebAddress();
        if (address != null && !address.toLowerCase().matches("\\w+://.*")
                && address.length() != 0)
            address = "http://" + address;
        setTextOrEmpty(address, companyWebField);

        address = settings.getClientWebAddress();
        if (address != null && !address.toLowerCase().matches("\\w+://.*")
                && address.length() != 0)
            address = "http://" + address;
        setTextOrEmpty(address, clientWebField);

        // validateLogo rewrites each path field: it shows a loadable image path or a valid URL,
        // and empties the field otherwise.
        validateLogo(settings.getCompanyLogo(), logoPathField);
        validateLogo(settings.getClientLogo(), clientLogoPathField);

        addCompanyWebCheckBox.setSelected(settings.getAddCompanyWebAddress());

        address = settings.getCompanyWebLogo();
        if (address != null && !address.toLowerCase().matches("\\w+://.*")
                && address.length() != 0)
            address = "http://" + address;
        setTextOrEmpty(address, logoUrlField);
        
        
        // The logo check box sets the path field and browse button directly. setLogoEnabled then
        // enables the web-logo box and makes the URL field editable only if that box is selected
        // too.
        boolean enableLogo = settings.getSelectCompanyLogo();
        logoCheckBox.setSelected(enableLogo);
        logoBrowseButton.setEnabled(enableLogo);
        logoPathField.setEnabled(enableLogo);

        // The web-logo box is set before setLogoEnabled runs, because that method reads the box to
        // decide whether the URL field is editable.
        boolean enableLogoFromWeb = settings.getSelectCompanyWebLogo();
        useLogoWebCheckBox.setSelected(enableLogoFromWeb);
        
        setLogoEnabled(enableLogo);
        
        logoUrlField.setText(settings.getCompanyWebLogo());

        // The client logo follows the same order: logo flag, then web-logo box, then
        // setClientLogoEnabled, which reads that box.
        enableLogo = settings.getSelectClientLogo();
        clientLogoCheckBox.setSelected(enableLogo);
        clientLogoBrowseButton.setEnabled(enableLogo);
        clientLogoPathField.setEnabled(enableLogo);

        enableLogoFromWeb = settings.getSelectClientWebLogo();
        clientLogoWebCheckBox.setSelected(enableLogoFromWeb);
        
        setClientLogoEnabled(enableLogo);
        
        clientLogoUrlField.setText(settings.getClientWebLogo());
        
        // The HTML-header flag comes last because setNonHtmlFieldsEnabled overrides enabled states
        // set above, such as the company browse button and logo check box.
        useHtmlHeaderCheckBox.setSelected(settings.getUseHtmlHeader());
		htmlHeaderArea.setEditable(settings.getUseHtmlHeader());
		setNonHtmlFieldsEnabled(!settings.getUseHtmlHeader());
    }

    /**
     * Packs the dialog and sets its height.
     */
    private void initDialog()
    {
        // pack sets the preferred width; only the height is then forced to 550 pixels.
        JDialog dialog = getDialog();
        dialog.pack();
        Dimension size = dialog.getSize();
        size.height = 550;
        dialog.setSize(size);
    }

    /**
     * Copies every field into settings and saves them, returning true. It returns false without
     * saving, after telling the user why, in two cases: a new template has an empty or already
     * used name, or a selected logo path fails validateLogo. The OK action and the combo selection
     * action both call it, and the combo action ignores the result.
     */
    private boolean applyChanges(){

    	// if template name is not already set (at create new),
    	// take it from the name field and assure that it's not yet taken
    	if (templateName == null || templateName.length() == 0){
    		String name = nameField.getText().trim();
    		if (name == null || (name = name.trim()).length() == 0 ){
    			JOptionPane.showMessageDialog(getDialog(), 
    					Message.Arg(AbstractApplication.getResourceBundle(), "manager.emptyname"));
    			return false;		
    		}
    		else if (templateExists(name)){
    			JOptionPane.showMessageDialog(getDialog(), 
    					Message.Arg(AbstractApplication.getResourceBundle(), "template.already.exists"));
    			return false;		
    		}
    		// From here on the template counts as named, so later saves skip the name checks.
    		templateName = name;
    	}  
    	settings.setStorageName(templateName);
    	settings.setCompanyName(companyNameField.getText());
        settings.setCompanyAddress(companyAddressField.getText());
        
        settings.setFooterText(footerTextArea.getText());
        settings.setHtmlHeader(htmlHeaderArea.getText());
        settings.setHtmlHeaderFile(headerXslField.getText());
        settings.setHtmlFooterFile(footerXslField.getText());

        String address = companyWebField.getText();
        if (address != null && !address.toLowerCase().matches("\\w+://.*")
                && address.length() != 0)
            address = "http://" + address;
        settings.setCompanyWebAddress(address);

        address = clientWebField.getText();
        if (address != null && !address.toLowerCase().matches("\\w+://.*")
                && address.length() != 0)
            address = "http://" + address;
        settings.setClientWebAddress(address);

        // With the logo box selected, a non-empty path must pass validateLogo or the save stops
        // here. An empty path leaves the stored logo unchanged. With the box cleared, the path is
        // stored as it is, so it is kept for when the logo is turned back on.
        if (logoCheckBox.isSelected())
        {
            if (logoPathField.getText().length() != 0)
            {
                if (!validateLogo(logoPathField.getText(), logoPathField))
                {
                    showLogoError(logoPathField.getText());
                    return false;
                }
                settings.setCompanyLogo(logoPathField.getText());
            }
        }
        else
        {
            settings.setCompanyLogo(logoPathField.getText());
        }

        settings.setAddCompanyWebAddress(addCompanyWebCheckBox.isSelected());

        address = logoUrlField.getText();
        if (address != null && !address.toLowerCase().matches("\\w+://.*")
                && address.length() != 0)
            address = "http://" + address;
        settings.setCompanyWebLogo(address);

        // Selection flags are stored apart from paths and URLs, so a logo that is switched off
        // keeps its path and URL.
        settings.setSelectCompanyLogo(logoCheckBox.isSelected());
        settings.setSelectCompanyWebLogo(useLogoWebCheckBox.isSelected());
        settings.setCompanyWebLogo(logoUrlField.getText());

        settings.setUseHtmlHeader(useHtmlHeaderCheckBox.isSelected());
        
        settings.setClientName(clientNameField.getText());
        
        settings.setClientWebLogo(clientLogoUrlField.getText());

        // Same rules as for the company logo, applied to the client logo path.
        if (clientLogoCheckBox.isSelected())
        {
            if (clientLogoPathField.getText().length() != 0)
            {
                if (!validateLogo(clientLogoPathField.getText(), clientLogoPathField))
                {
                    showLogoError(clientLogoPathField.getText());
                    return false;
                }
                settings.setClientLogo(clientLogoPathField.getText());
            }
        }
        else
        {
            settings.setClientLogo(clientLogoPathField.getText());
        }
        
        settings.setSelectClientLogo(clientLogoCheckBox.isSelected());
        settings.setSelectClientWebLogo(clientLogoWebCheckBox.isSelected());

        // Reached only when every check passed. A logo failure returns after the earlier setters
        // have already changed settings in memory, but nothing has been saved.
        settings.save();

        return true;
    }

    /**
     * Shows a modal error dialog naming the rejected logo file.
     */
    private void showLogoError(String file)
    {
        ResourceBundle bundle = AbstractApplication.getResourceBundle();
        String message = Message.Arg(bundle, "err.logo.notimg", file);
        String title = Message.Arg(bundle, "error");
        JOptionPane.showMessageDialog(getDialog(), message, title,
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * When you click the OK button, it saves the fields data and closes the
     * dialog.
     */
    @Override
    protected Action createOkAction()
    {
        // The dialog closes only if applyChanges succeeds, so a rejected name or logo leaves it
        // open for correction.
        return new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (applyChanges())
                {
                    closeDialog();
                }
            }
        };
    }

    /**
     * If you click the Cancel button, this closes the Header and Footer
     * Manager dialog.
     */
    @Override
    protected Action createCancelAction()
    {
        // Closes without applying the fields; edits already saved when switching templates in the
        // combo stay saved.
        return new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog();
            }
        };
    }

    /**
     * This method is called when the user selects a different template. It
     * saves the current one, loads the new template in the manager and
     * refreshes the displayed settings.
     */
    @Override
    protected ConditionalAction createTemplateSelectionAction(
            final JComboBox combo)
    {
        // Created only once, so refreshTemplates and loadTemplate disable and re-enable the same
        // instance the combo uses.
        if (templateSelectionAction == null)
        {
            templateSelectionAction = new ConditionalAction(true)
            {
                @Override
                public void ActionPerformed(ActionEvent ev)
                {
                    // Saves the template being left before switching. If that save is rejected,
                    // the user sees the message but the switch still goes ahead.
                    if (settings != null)
                    {
                        applyChanges();
                    }
                    UITemplate curent = (UITemplate) combo.getSelectedItem();
                    // With no selected item there is nothing to load, so the dialog is hidden
                    // instead.
                    if (curent == null)
                    {
                        if (HeaderFooterManager.this.getDialog() != null)
                        {
                            HeaderFooterManager.this.getDialog().setVisible(false);
                        }
                        return;
                    }

                    // Passing fromCombo true makes loadTemplate skip reselecting the combo and
                    // refreshing the fields, so the fields are refreshed here.
                    loadTemplate(curent.GetId(), curent.GetName(), true);
                    loadSettingsIntoFields();
                }
            };
        }
        return templateSelectionAction;
    }

    @Override
    protected void refreshTemplates()
    {
        // The list is read again from application storage. The selection action is off while items
        // are removed and added, so these changes do not apply or load templates.
        templates = AbstractApplication.GetApplicationStorage().getHeaderFooterTemplates();
        if (templateSelectionAction != null)
            templateSelectionAction.SetEnabled(false);
        templateCombo.removeAllItems();
        for (int i = 0; i < templates.size(); i++)
        {
            templateCombo.addItem(templates.get(i));
        }

        if (templateSelectionAction != null)
            templateSelectionAction.SetEnabled(true);
    }

	/**
	 * Returns the object currently in use, which a new one replaces on every load or new template.
	 */
	public ReportSettings getSettings() {
		return settings;
	}


    /**
     * This method is used when this component must load a specific template
     * when the user is not selecting its name in the combo. This should happen
     * when using a component which contains this manager and this tries to
     * select a specific template.
     * 
     * @param id
     * @param name
     */
    @Override
    public void selectTemplate(int id, String name)
    {
        // An external selection passes fromCombo false, so the combo is moved to the template and
        // the fields are refreshed.
        loadTemplate(id, name, false);
    }

    /**
     * This method will load the settings of the template whose id and name are
     * given. If the template was selected by the combo box and not by some
     * external call then the fromCombo parameter should be true.
     */
    private void loadTemplate(int id, String name, boolean fromCombo)
    {
        // An id of -1 disables the template buttons and marks no template as loaded.
        setTemplateButtonsEnabled(id != -1);
        setTemplateLoaded(id != -1);
        
        // A new settings object is filled from storage by id. templateName is read back after
        // reload, so it holds whatever name reload leaves in settings.
        settings = new ReportSettings(id);
        settings.setStorageName(name);
		settings.reload();
        templateName=settings.getStorageName();
        // For loads not started by the combo, the selection action is disabled while the index is
        // set. Otherwise the selection would run applyChanges, writing the old fields into the new
        // settings. If no item has the id, the combo keeps its current selection.
        if (!fromCombo)
        {
            templateSelectionAction.SetEnabled(false);
            for (int i = 0; i < templateCombo.getItemCount(); i++)
            {
                UITemplate temp = (UITemplate) templateCombo.getItemAt(i);
                if (temp.GetId() == id)
                {
                    templateCombo.setSelectedIndex(i);
                    break;
                }
            }

            loadSettingsIntoFields();
            templateSelectionAction.SetEnabled(true);
        }
    }
    
    @Override
    public boolean createNewTemplate(){
    	// Clearing the name makes loadSettingsIntoFields show blank settings and makes
    	// applyChanges ask for a new, unique name when saving.
    	templateName = null;    	
    	
		setTemplateLoaded(false);
		this.loadSettingsIntoFields();
		this.setAssignButtonEnabled(false);
		
    	return true;
    }

    /*
     * Asks for confirmation and deletes the selected template.
     */
    @Override
    public boolean deleteTemplate(){
		// Deletes by the id of the selected combo item after an OK/Cancel prompt; closing the
		// prompt counts as cancel and returns false.
		UITemplate selectedTemplate = ((UITemplate) this.templateCombo
				.getSelectedItem());

		String message = Message.Arg(AbstractApplication.getResourceBundle(),
				"template.hf.delete");
		int resp = JOptionPane.showConfirmDialog(getDialog(), message, Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

		if (resp != JOptionPane.OK_OPTION){
			return false;
		}
		
		int deletedTemplateId = selectedTemplate.GetId();
		
		AbstractApplication.GetApplicationStorage().deleteHeaderFooterTemplate(deletedTemplateId);

		// Reloads the list and shows the first remaining template, or closes the dialog if none is
		// left.
		this.selectFirstTemplate();
        return true;
    }
    
    private void selectFirstTemplate()
    {
        refreshTemplates();
        // templates belongs to the base class and was just re-read by refreshTemplates.
        if (templates.size() <= 0)
        {
            closeDialog();
        }
        else
        {
            UITemplate temp = (UITemplate) templates.get(0);
            loadTemplate(temp.GetId(), temp.GetName(), false);
        }

    }
    
    @Override
    public boolean duplicateTemplate(){			
		// Suggests the current name with " - Copy" added, so "Standard" gives "Standard - Copy".
		// Cancelling or entering an empty name returns false.
		String message = Message.Arg(AbstractApplication.getResourceBundle(), "manager.duplicate");
		String name = JOptionPane.showInputDialog(getDialog(), message, templateName + " - Copy");

		if (name == null || name.length() == 0){
			return false;
		}
		else if (templateExists(name)){
			JOptionPane.showMessageDialog(getDialog(), 
    					Message.Arg(AbstractApplication.getResourceBundle(), "template.already.exists"));
    			
    		this.duplicateTemplate();
			return true;		
		}
		
		// The copy is built from the settings object as last loaded or saved, not from unsaved
		// field edits, and stored under the new name.
		ReportSettings copy=new ReportSettings(settings);
		copy.setStorageName(name);
		copy.save();
		
		// The combo is refreshed to list the copy, then the original template is loaded again, so
		// it stays selected.
		this.refreshTemplates();
		this.loadTemplate(settings.getId(), settings.getStorageName(), false);
		
		return true;
    }


    @Override
    public boolean renameTemplate(){
		// The new name is kept only in memory and in the combo item; it is stored the next time
		// applyChanges saves, for example on OK or when switching templates.
		String message = Message.Arg(AbstractApplication.getResourceBundle(), "enter.new.name");
		String name = JOptionPane.showInputDialog(getDialog(), message);

		if (name == null || name.length() == 0){
			return false;
		}
		else if (templateExists(name)){
			JOptionPane.showMessageDialog(getDialog(), 
    					Message.Arg(AbstractApplication.getResourceBundle(), "template.already.exists"));
 			
            renameTemplate();
			return true;		
		}
		templateName=name;
		settings.setStorageName(name);
		((UITemplate)templateCombo.getSelectedItem()).SetName(name);
		// Redraws the combo so the renamed item shows its new text.
		templateCombo.repaint();
        return true;
    }
    
    /**
     * A null text is shown as an empty field.
     */
    public static void setTextOrEmpty(String text, JTextComponent component)
    {
        if (text != null)
        {
            component.setText(text);
        }
        else
        {
            component.setText("");
        }
    }
    
	/**
	 * True means normal header mode: the company and client fields and the logo check box are
	 * usable, while the HTML area and its fill button are disabled; false reverses this. The
	 * company browse button also needs the logo box selected. Client logo and URL controls are
	 * left as they are.
	 */
	private void setNonHtmlFieldsEnabled(boolean enabled) {
		companyAddressField.setEnabled(enabled);
		companyNameField.setEnabled(enabled);
		companyWebField.setEnabled(enabled);
		clientNameField.setEnabled(enabled);
		clientWebField.setEnabled(enabled);
		logoBrowseButton.setEnabled(enabled && logoCheckBox.isSelected());
		logoCheckBox.setEnabled(enabled);
		htmlHeaderArea.setEnabled(!enabled);
		getNormalHeaderButton.setEnabled(!enabled);
	}
    
    /**
     * Browse action for the company logo path.
     */
    class BrowseLogoAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            browseFile(logoPathField);
        }

    }

    /**
     * Sets the file selected in the specified field, if the selected file is
     * an image.
     */
    private boolean validateLogo(String logo, JTextField logoField)
    {
        // Null or empty logos clear the field and count as invalid.
        if (logo == null)
        {
            logoField.setText("");
            return false;
        }

        if (logo.length() == 0)
        {
            logoField.setText("");
            return false;
        }

        // The string is first tried as a local image; an icon with positive width and height means
        // it loaded, and the field shows the file path. Otherwise a valid URL is kept as typed, or
        // else a warning is logged and the field is cleared. All three paths return true; only an
        // exception while loading returns false.
        File logoFile = new File(logo);
        try
        {
            URL url = FileUtils.toUrl(logoFile);
            ImageIcon icon = new ImageIcon(url);
            if (icon.getIconHeight() > 0 && icon.getIconWidth() > 0)
            {
                logoField.setText(logoFile.getPath());
            }
            else
            {
                if (ReportHtmlBuilder.isValidUrl(logo))
                {
                    logoField.setText(logo);
                }
                else
                {
                    AbstractApplication.log(Level.WARNING, Message
                            .Arg(AbstractApplication.getResourceBundle(), "logo.notimg"));
                    logoField.setText("");
                }
            }
            return true;
        }
        catch (Exception e)
        {
            // do not display the logo
            String message = Message.Arg(AbstractApplication.getResourceBundle(),
                    "header.footer.logo", logo);
            // The failure is only logged at INFO level, and the field keeps its previous text.
            AbstractApplication.log(Level.INFO, message, e);
        }
        return false;
    }

    /**
     * Will enable or disable the text field in which you can edit the URL of
     * the client logo as specified by
     * <code> logoEnabled </code> and the state of
     * <code> clientLogoWebCheckBox </code> checkbox.
     */
    private void setClientLogoEnabled(boolean logoEnabled)
    {
        // The URL field is editable only when both the logo and its web box are on; a logo that is
        // on with the box cleared leaves the URL read-only.
        clientLogoWebCheckBox.setEnabled(logoEnabled);
        clientLogoUrlField.setEditable(logoEnabled
                && clientLogoWebCheckBox.isSelected());

    }

    /**
     * Will enable or disable the text field in which you can edit the URL of
     * the company logo as specified by
     * <code> logoEnabled </code> and the state of
     * <code> useLogoWebCheckBox </code> checkbox.
     */
    private void setLogoEnabled(boolean logoEnabled)
    {
        // Same rule for the company logo: the URL is editable only when the logo is on and
        // useLogoWebCheckBox is selected.
        useLogoWebCheckBox.setEnabled(logoEnabled);
        logoUrlField.setEditable(logoEnabled && useLogoWebCheckBox.isSelected());
    }
    
    private void showAssignDialog(){
    	
  		// The first press creates the dialog with the current settings and project. Later presses
  		// reuse it and pass in the settings again, because loading a template replaces that
  		// object.
  		if (assignDialog == null){
    		assignDialog = new AssignHeaderFooterTemplateDialog(getDialog(),this.settings,this.project);
    		assignDialog.setTemplate(this.settings);
    	}
    	else {
    		assignDialog.setTemplate(this.settings);
    	}
    	assignDialog.show();
    }
    
    class BrowseClientLogoAction extends AbstractAction
    {

        // Prompt the user to choose and then set the file containg the client logo
        public void actionPerformed(ActionEvent e)
        {
            browseFile(clientLogoPathField);
        }

    }
    
    /**
     * Shows a preview in HTML format for the current settings.
     */
    private void showPreview()
    {
        // The preview is written as UTF-8 to temp/preview.html in the application folder,
        // replacing any earlier preview.
        String appPath = AbstractApplication.GetApplicationFolder();
        File tempDir = new File(appPath + File.separator + "temp");
        // If the folder cannot be created, opening the file below throws and the error is logged.
        if (!tempDir.exists() || !tempDir.isDirectory())
            tempDir.mkdirs();
        String tempFilePath = tempDir.getPath() + File.separator + "preview.html";

        PrintWriter writer = null;

        try
        {
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(tempFilePath), "utf-8")));

            // Page head with inline styles for the header, footer and header/footer link classes
            // used by the generated markup.
            writer
                    .println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><title>"
                            + ReportHtmlBuilder.REPORT_TITLE + "</title>");
            writer.println("<STYLE TYPE=\"text/css\">"
                    + ReportHtmlBuilder.LINE_SEPARATOR + "<!--");

            writer
                    .println(".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ");
            writer
                    .println(".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ");
            writer.println(".style-headerfooterlink {text-decoration:none;}");

            writer.println("-->" + ReportHtmlBuilder.LINE_SEPARATOR
                    + "</STYLE>" + ReportHtmlBuilder.LINE_SEPARATOR + "</head><body>");

            // An unchecked company logo is passed as an empty path so the preview leaves it out.
            String caclientLogoPathField = logoPathField.getText();
            if (!logoCheckBox.isSelected())
                caclientLogoPathField = "";

            // A separate settings object, hiding the field of the same name, is built from the
            // current fields. This lets unsaved edits be previewed without changing the stored
            // template.
            ReportSettings settings = new ReportSettings(templateName, 
                    companyNameField.getText(),
                    companyAddressField.getText(),
                    companyWebField.getText(),
                    caclientLogoPathField,
                    clientNameField.getText(),
                    clientWebField.getText(),
                    footerTextArea.getText(),
                    addCompanyWebCheckBox.isSelected(),
                    logoCheckBox.isSelected(),
                    logoUrlField.getText(),
                    clientLogoPathField.getText(),
                    clientLogoCheckBox.isSelected(),
                    clientLogoUrlField.getText());

            settings.setUseHtmlHeader(useHtmlHeaderCheckBox.isSelected());
            settings.setHtmlHeader(htmlHeaderArea.getText());

            // The company web-logo flag also requires the box to be enabled, so a web-logo
            // selection is ignored while the logo is switched off.
            settings.setSelectCompanyWebLogo(useLogoWebCheckBox.isSelected()
                    && useLogoWebCheckBox.isEnabled());
            settings.setCompanyWebLogo(logoUrlField.getText());

            settings.setSelectClientWebLogo(clientLogoWebCheckBox.isSelected());

            // The header and footer HTML come from ReportHtmlBuilder and are separated by ten line
            // breaks as filler body.
            writer.print(ReportHtmlBuilder.buildHeaderHtml(settings,
                    appPath
                            + File.separator + "temp" + File.separator + "temp", false));
            for (int n = 0; n < 10; n++)
            {
                writer.println("<br>");
            }

            writer.print(ReportHtmlBuilder.buildFooterHtml(settings));
            writer.print("</body></html>");
        }
        catch (Exception ex)
        {
            String mess = Message.Arg(AbstractApplication.getResourceBundle(),
                    "header.footer.preview", tempFilePath);
            AbstractApplication.log(Level.SEVERE, mess, ex);
        }
        finally
        {
            // Closing in finally flushes buffered output and releases the file even when building
            // fails.
            if (writer != null)
                writer.close();
        }

        try
        {
            // On Windows and Linux the file is opened through a file URL; on other systems the
            // plain path goes to openUrlMaybeShortcut.
            if (SystemInfo.isWindows() || SystemInfo.isLinux())
            {
                File f = new File(tempFilePath);
                String url = FileUtils.toUrl(f).toString();

                AbstractApplication.GetBrowserOpener().openUrl(url);
            }
            else
            {
                AbstractApplication.GetBrowserOpener().openUrlMaybeShortcut(tempFilePath,
                        false);
            }
        }
        catch (Exception ex)
        {
            String mess = Message.Arg(AbstractApplication.getResourceBundle(),
                    "header.footer.preview.open", tempFilePath);
            AbstractApplication.log(Level.SEVERE, mess, ex);
        }
    }

    /**
     * Build header and footer panel that contains header definition, footer
     * definition and Customize panel if property is set.
     */
    @Override
    protected JTabbedPane buildTabbedPane()
    {
        // The header and footer tabs are always added. The XSL panel is always built, because
        // loading and saving use its fields, but it is shown only when customizing is enabled.
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(Message.Arg(AbstractApplication.getResourceBundle(), "header"),
                buildHeaderPanel());
        tabbedPane.addTab(Message.Arg(AbstractApplication.getResourceBundle(), "footer"),
            buildFooterPanel());
        JPanel xslPanel = buildXslPanel();
        if (customizeEnabled)
        {
            tabbedPane.addTab(Message.Arg(AbstractApplication.getResourceBundle(), "customize"),
                xslPanel);
        }
        
        return tabbedPane;
    }
    
    public JPanel buildXslPanel(){
    	// Components are added first and their constraints registered afterwards, directly on the
    	// layout. gbc is reused, so weightx and fill for the text fields are set last to keep the
    	// labels and buttons from stretching.
    	GridBagLayout gbl = new GridBagLayout();
		JPanel panel = new JPanel(gbl);
		panel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		
		JLabel headerLabel = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(),"header"));	    		    		
		JLabel footerLabel = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(),"footer"));
	    		
		headerXslField = new JTextField(30);
		headerXslField.setEditable(false);
		footerXslField = new JTextField(30);
		footerXslField.setEditable(false);
		
		String msg = Message.Arg(AbstractApplication.getResourceBundle(), "pref.tab.reportdirbrowse");
		JButton headerBrowseButton = new JButton(msg);
		JButton footerBrowseButton = new JButton(msg);
		
		panel.add(headerLabel);
		panel.add(footerLabel);
		panel.add(headerXslField);
		panel.add(footerXslField);
		panel.add(headerBrowseButton);
		panel.add(footerBrowseButton);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.insets = new Insets(4,4,4,4);		
		gbl.addLayoutComponent(headerLabel,gbc);
		gbc.gridx = 0; gbc.gridy = 1;
		gbl.addLayoutComponent(footerLabel,gbc);
		gbc.gridx = 2; gbc.gridy = 0;
		gbl.addLayoutComponent(headerBrowseButton,gbc);
		gbc.gridx = 2; gbc.gridy = 1;
		gbl.addLayoutComponent(footerBrowseButton,gbc);
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;	
		gbl.addLayoutComponent(headerXslField,gbc);
		gbc.gridx = 1; gbc.gridy = 1;
		gbl.addLayoutComponent(footerXslField,gbc);
		
		headerBrowseButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent evt){
                // creates a new instance of file chooser dialog
                JFileChooser fileChooser = new JFileChooser(headerXslField.getText());

                fileChooser.addChoosableFileFilter(new ExtensionFileFilter(
                        "XSL "+Message.Arg(AbstractApplication.getResourceBundle(),"files"),
                        ".xsl"));

                fileChooser.addChoosableFileFilter(new ExtensionFileFilter(
                        "XSLT "+Message.Arg(AbstractApplication.getResourceBundle(),"files"),
                        ".xslt"));

                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

                int result = fileChooser.showOpenDialog(getDialog());

                fileChooser.setFileHidingEnabled(true);

				// Cancel or a null selection leaves the field unchanged.
				File file = result == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
				if (file != null){
					headerXslField.setText(file.getPath());
				}
			}
		});
		
		footerBrowseButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent evt){
                // creates a new instance of file chooser dialog
                JFileChooser fileChooser = new JFileChooser(footerXslField.getText());

                fileChooser.addChoosableFileFilter(new ExtensionFileFilter(
                        "XSL "+Message.Arg(AbstractApplication.getResourceBundle(),"files"),
                        ".xsl"));

                fileChooser.addChoosableFileFilter(new ExtensionFileFilter(
                        "XSLT "+Message.Arg(AbstractApplication.getResourceBundle(),"files"),
                        ".xslt"));

                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

                int result = fileChooser.showOpenDialog(AbstractUserInterface.GetFrame());

                fileChooser.setFileHidingEnabled(true);

				File file = result == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
				if (file != null){
					footerXslField.setText(file.getPath());
				}
			}
		});
		
		return panel;
    }

    /**
     * Build footer panel.
     */
    public JPanel buildFooterPanel()
    {
        // The text area spans both columns and takes all extra space. The check box and the
        // default-text button share the row below, aligned left and right.
        JPanel footerPanel = new JPanel(new GridBagLayout());
        footerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        GridBagConstraints c = new GridBagConstraints();
        footerTextArea = new JTextArea();
        JScrollPane scroll = new JScrollPane(footerTextArea);
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = 2;
        c.gridheight = 1;

        c.fill = GridBagConstraints.BOTH;
        footerPanel.add(scroll, c);
        addCompanyWebCheckBox = new JCheckBox(Message.Arg(AbstractApplication
                .getResourceBundle(), "add.company.web.address"));

        // RELATIVE with gridx 0 places the check box on the row after the scroll pane.
        c.gridy = GridBagConstraints.RELATIVE;
        c.gridheight = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        footerPanel.add(addCompanyWebCheckBox, c);

        JButton button = new JButton(Message.Arg(AbstractApplication.getResourceBundle(),
                "default.footer.text"));
        c.gridx = 1;
        c.gridy = 1;
        c.gridheight = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        footerPanel.add(button, c);
        button.addActionListener(new ActionListener()
        {
            
            public void actionPerformed(ActionEvent e)
            {
                StringBuffer buff = new StringBuffer();
                buff.append(Message.Arg(AbstractApplication.getResourceBundle(), "copyright")
                        + " " + ReportHtmlBuilder.getCopyrightSymbol());
                Calendar calend = new GregorianCalendar();
                int year = calend.get(Calendar.YEAR);
                buff.append(" " + year);
                buff.append(" " + companyNameField.getText());
                footerTextArea.setText(buff.toString());

            }
        });

        return footerPanel;
    }
    
    @Override
    protected String getTitle()
    {
    	return Message.Arg(AbstractApplication.getResourceBundle(), "manage.header.footer");
    }
    
    @Override
    public JPanel getOptionsPanel()
    {
    	return null;
    }

    /**
     * Two inner tabs: the normal header, with the company panel above the client panel sharing
     * extra space equally, and the HTML header panel.
     */
    private JPanel buildHeaderPanel()
    {
        //there are two types of header: 
        //a normal header built from the company and client info
        //and a custom HTML header
        
        JTabbedPane tabPane = new JTabbedPane();

        //normal header panel
        //*******************************************************************
        JPanel headerPanel = new JPanel(new GridBagLayout());
        headerPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        headerPanel.add(buildCompanyInfoPanel(),gbc);
        gbc.gridy = GridBagConstraints.RELATIVE;
        headerPanel.add(buildClientInfoPanel(),gbc);

        tabPane.addTab(Message.Arg(AbstractApplication.getResourceBundle(),"header.normal"),headerPanel);
        
        //html header panel
        //*******************************************************************
        tabPane.addTab(Message.Arg(AbstractApplication.getResourceBundle(),"header.html"),buildHtmlHeaderPanel());

        JPanel few = new JPanel(new BorderLayout());
        few.add(tabPane, BorderLayout.CENTER);
        return few;
    }

    private JPanel buildCompanyInfoPanel()
    {

        // Labels sit in column 0 and fields in columns 1 and 2. The name, address and web fields
        // span both columns on rows 0 to 2. The path field and browse button share row 3, the
        // web-logo box is on row 4 and the URL panel on row 5.
        JPanel companyInfoPanel = new JPanel(new GridBagLayout());
        companyInfoPanel.setBorder(new TitledBorder(AbstractApplication.getResourceBundle()
                .getString("company.info")));

        
        GridBagConstraints c = new GridBagConstraints();
       
        JLabel nameLabel = new JLabel(AbstractApplication.getResourceBundle().getString("name"));

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 0, 4, 4);
        companyInfoPanel.add(nameLabel, c);

        JLabel addressLabel = new JLabel(AbstractApplication.getResourceBundle().getString(
                "address"));

        c.gridy = GridBagConstraints.RELATIVE;
        companyInfoPanel.add(addressLabel, c);

        JLabel webLabel = new JLabel(AbstractApplication.getResourceBundle().getString(
                "web.address"));
        companyInfoPanel.add(webLabel, c);

        logoCheckBox = new JCheckBox(AbstractApplication.getResourceBundle()
                .getString("logo"));
        companyInfoPanel.add(logoCheckBox, c);

        GridBagConstraints d = new GridBagConstraints();

        companyNameField = new JTextField(TEXT_FIELD_COLUMNS);

        d.gridx = 1;
        d.gridy = 0;
        d.gridwidth = 1;
        d.weightx = 1;
        d.weighty = 0;
        d.fill = GridBagConstraints.HORIZONTAL;
        d.gridwidth = 2;
        companyInfoPanel.add(companyNameField, d);

        companyAddressField = new JTextField(TEXT_FIELD_COLUMNS);

        d.gridy = GridBagConstraints.RELATIVE;
        companyInfoPanel.add(companyAddressField, d);

        companyWebField = new JTextField(TEXT_FIELD_COLUMNS);
        companyInfoPanel.add(companyWebField, d);

        logoPathField = new JTextField(TEXT_FIELD_COLUMNS);
        logoPathField.setEditable(false);
        d.gridwidth = 1;
        companyInfoPanel.add(logoPathField, d);

        logoBrowseButton = new JButton(AbstractApplication.getResourceBundle().getString(
                "pref.tab.reportdirbrowse"));
        d.gridx = 2;
        d.gridy = 3;
        d.weightx = 0;
        d.fill = GridBagConstraints.NONE;
        d.anchor = GridBagConstraints.EAST;
        companyInfoPanel.add(logoBrowseButton, d);

        logoBrowseButton.addActionListener(new BrowseLogoAction());

        // Turning the logo on or off sets the path field and browse button, then updates the
        // web-logo box and URL field through setLogoEnabled.
        logoCheckBox.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                boolean enabled = logoCheckBox.isSelected();

                logoPathField.setEnabled(enabled);
                logoBrowseButton.setEnabled(enabled);
                setLogoEnabled(enabled);
            }

        });

        d.gridx = 1;
        d.gridy = 4;
        d.weightx = 1;
        d.weighty = 0;
        d.gridwidth = 1;
        d.anchor = GridBagConstraints.WEST;
        d.fill = GridBagConstraints.HORIZONTAL;
        
        useLogoWebCheckBox = new JCheckBox(Message.Arg(AbstractApplication
                .getResourceBundle(), "use.logo.web"));

        // Sets editability only from its own state; the logo check box disables this box while the
        // logo is off.
        useLogoWebCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean enabled = useLogoWebCheckBox.isSelected();
               
                logoUrlField.setEditable(enabled);
            }
        });
        companyInfoPanel.add(useLogoWebCheckBox, d);

        JPanel logoUrlPanel = new JPanel(new GridBagLayout());

        d.gridx = 1;
        d.gridy = 5;
        d.gridwidth = GridBagConstraints.REMAINDER;
        d.weightx = 1;
        
        d.fill = GridBagConstraints.HORIZONTAL;
        companyInfoPanel.add(logoUrlPanel, d);

        logoUrlLabel = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(),
                "cr.url"));

        GridBagConstraints p = new GridBagConstraints();

        p.gridx = 0;
        p.gridy = 0;
        p.insets = new Insets(4, 4, 4, 4);
        logoUrlPanel.add(logoUrlLabel, p);

        logoUrlField = new JTextField(TEXT_FIELD_COLUMNS);

        p.gridx = 1;
        p.weightx = 1;
        p.fill = GridBagConstraints.HORIZONTAL;
        logoUrlPanel.add(logoUrlField, p);

        return companyInfoPanel;

    }

    private JPanel buildHtmlHeaderPanel()
    {
    	// Fills the area from the settings object as last loaded or saved, not from unsaved field
    	// edits, replacing any existing HTML.
    	getNormalHeaderButton = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "header.getnormal"));
    	getNormalHeaderButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ev) {
				htmlHeaderArea.setText(ReportHtmlBuilder.buildKeywordAnalysisHtml(settings));
			}
    	});
    	
        htmlHeaderArea = new JTextArea();
        
        useHtmlHeaderCheckBox = new JCheckBox(Message.Arg(AbstractApplication
                .getResourceBundle(), "use.html.header"));

        // Switching mode makes the HTML area editable and disables the normal header fields, or
        // the reverse.
        useHtmlHeaderCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                htmlHeaderArea.setEditable(useHtmlHeaderCheckBox.isSelected());
               
                setNonHtmlFieldsEnabled(!useHtmlHeaderCheckBox.isSelected());
            }

        });
        JPanel innerPanel = new JPanel(new BorderLayout());
        JPanel northP = new JPanel(new BorderLayout());
        northP.add(useHtmlHeaderCheckBox,BorderLayout.WEST);
        northP.add(getNormalHeaderButton,BorderLayout.EAST);
        innerPanel.add(northP,BorderLayout.NORTH);
        innerPanel.add(new JScrollPane(htmlHeaderArea),BorderLayout.CENTER);
        
        return innerPanel;

    }
    
    /**
     * Opens a chooser at the field's current path. Only an approved file that is not a directory
     * goes to validateLogo, which fills the field or clears it; cancelling leaves the field
     * unchanged.
     */
    private void browseFile(JTextField field){
        // creates a new instance of file chooser dialog
        JFileChooser fileChooser = new JFileChooser(field.getText());

        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int result = fileChooser.showOpenDialog(getDialog());
        
        fileChooser.setFileHidingEnabled(true);

        File file = result == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
        if (file != null && !file.isDirectory()){
            validateLogo(file.getPath(), field);
        }
    }
    
    private JPanel buildClientInfoPanel()
    {

        // One constraints object is reused, and its gridy is incremented row by row: name on row
        // 0, web address on row 1, then the logo check box, path and browse button on row 2, the
        // web-logo box on row 3 and the URL panel on row 4.
        JPanel clientInfoPanel = new JPanel(new GridBagLayout());

        clientInfoPanel.setBorder(new TitledBorder(AbstractApplication.getResourceBundle()
                .getString("client.info")));

        GridBagConstraints c = new GridBagConstraints();

        JLabel nameLabel = new JLabel(AbstractApplication.getResourceBundle().getString("name"));

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4,0,4,4);
        clientInfoPanel.add(nameLabel, c);

        JLabel webLabel = new JLabel(AbstractApplication.getResourceBundle().getString(
                "web.address"));

        c.gridy = GridBagConstraints.RELATIVE;
        clientInfoPanel.add(webLabel, c);

        // add text fields

        clientNameField = new JTextField(TEXT_FIELD_COLUMNS);

        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        clientInfoPanel.add(clientNameField, c);

        clientWebField = new JTextField(TEXT_FIELD_COLUMNS);
        c.gridy++;
        clientInfoPanel.add(clientWebField, c);

        c.gridx = 0;
        c.gridy++;
        clientLogoCheckBox = new JCheckBox(AbstractApplication.getResourceBundle().getString("logo"));
        clientInfoPanel.add(clientLogoCheckBox, c);

        clientLogoPathField = new JTextField(TEXT_FIELD_COLUMNS);
        clientLogoPathField.setEditable(false);
        c.gridwidth = 1;
        c.gridx++;
        clientInfoPanel.add(clientLogoPathField, c);

        clientLogoBrowseButton = new JButton(
                AbstractApplication.getResourceBundle().getString("pref.tab.reportdirbrowse"));
        c.gridx++;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        clientInfoPanel.add(clientLogoBrowseButton, c);

        clientLogoBrowseButton.addActionListener(new BrowseClientLogoAction());

        // Same switching as for the company logo: the path field and browse button follow the box,
        // then setClientLogoEnabled updates the web-logo box and URL field.
        clientLogoCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean enabled = clientLogoCheckBox.isSelected();
                
                clientLogoPathField.setEnabled(enabled);
                clientLogoBrowseButton.setEnabled(enabled);
                
                setClientLogoEnabled(enabled);                
            }
        });

        c.gridx = 1;
        c.gridy++;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        
        clientLogoWebCheckBox = new JCheckBox(Message.Arg(AbstractApplication.getResourceBundle(), "use.client.logo.web"));
        clientLogoWebCheckBox.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                // Only sets URL editability; the client logo check box disables this box while the
                // client logo is off.
                boolean enabled = clientLogoWebCheckBox.isSelected();
                clientLogoUrlField.setEditable(enabled);
            }
            
        });
        clientInfoPanel.add(clientLogoWebCheckBox,c);

        JPanel logoUrlPanel = new JPanel(new GridBagLayout());

        c.gridx = 1;
        c.gridy++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        clientInfoPanel.add(logoUrlPanel, c);

        clientUrlLabel = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(),
                "cr.url"));

        GridBagConstraints p = new GridBagConstraints();

        p.gridx = 0;
        p.gridy = 0;
        p.insets = new Insets(0,4,0,4);
        logoUrlPanel.add(clientUrlLabel, p);

        clientLogoUrlField = new JTextField(TEXT_FIELD_COLUMNS);

        p.gridx = 1;
        p.weightx = 1;
        p.fill = GridBagConstraints.HORIZONTAL;
        logoUrlPanel.add(clientLogoUrlField, p);

        return clientInfoPanel;

    }
    
}
