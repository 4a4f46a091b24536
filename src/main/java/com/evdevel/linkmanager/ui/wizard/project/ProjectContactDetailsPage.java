/*
 * Provides a wizard page where a project either uses global contact details or its own sender
 * details: name, job title, website and its description, link pages, address, phone and fax.
 * GetPanel builds a fresh contact form, fills it from the project's settings (falling back to the
 * form's defaults), and links a checkbox that disables the form while global details are chosen.
 * Finish copies the checkbox and every field back under the same setting keys, then refreshes the
 * project contact placeholders. GetPanel must run before Finish, because Finish reads the form and
 * checkbox that GetPanel creates.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.emailtemplates.BaseContactDetails;
import com.evdevel.linkmanager.emailtemplates.ContactPlaceholders;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.DomainIcons;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The remaining interface methods return fixed answers: the page is always active and always ready
 * to finish, and it has no description, context help or not-ready message.
 */
public class ProjectContactDetailsPage implements WizardPage2{
	
	private Project project;
	
	/**
	 * Created anew on every GetPanel call; Finish reads whichever instance the latest call made.
	 */
	private BaseContactDetails contactDetails;
	
	private JCheckBox useGlobalContactCheck;

	/**
	 * Public so other code can read the same flag; an absent flag is read as true, so a project
	 * uses the global details until this page stores false.
	 */
	public static final String KEY_USE_GLOBAL_CONTACT_DETAILS = "UseGlobal.ContactDetails";
	
	public ProjectContactDetailsPage(Project project){
		this.project = project;
	}
	
	@Override
	public boolean Finish() {
		
		project.getSettings().setBoolean(KEY_USE_GLOBAL_CONTACT_DETAILS, useGlobalContactCheck.isSelected());
		
		// These keys must match the ones GetPanel reads, or saved values will not load back into
		// the form.
		project.getSettings().setString("my.name", contactDetails.GetSenderName());
		project.getSettings().setString("my.job.title", contactDetails.GetSenderJobTitle());
		project.getSettings().setString("my.website", contactDetails.GetSenderWebsite());
		project.getSettings().setString("my.website.desc", contactDetails.GetSenderWebsiteDescription());
		project.getSettings().setString("my.link.page", contactDetails.GetSenderLinkPage());
		project.getSettings().setString("my.link.to.page", contactDetails.GetSenderLinkToPage());
		project.getSettings().setString("my.address", contactDetails.GetSenderAddress());
		project.getSettings().setString("my.phone", contactDetails.GetSenderPhone());
		project.getSettings().setString("my.fax", contactDetails.GetSenderFax());
		
		project.getSettings().setBoolean(KEY_USE_GLOBAL_CONTACT_DETAILS, useGlobalContactCheck.isSelected());
		
		// Runs only after every setting has been written, so the refreshed placeholders see the
		// new values.
		ContactPlaceholders.clearProjectPlaceholders();
		ContactPlaceholders.getProjectPlaceholders(project); //refresh project contact placeholders
		
		return true;
	}

	@Override
	public ContextHelpSet GetContextHelp() {
		return null;
	}

	@Override
	public String GetDescription() {
		return null;
	}

	@Override
	public String GetHelpID() {
		return "projectcontactdetails";
	}

	@Override
	public Icon GetIcon() {
		return DomainIcons.emailIcon;
	}

	@Override
	public int GetNotReadyDialogType() {
		return 0;
	}

	@Override
	public String GetNotReadyMessageTitle() {
		return null;
	}

	@Override
	public Object GetNotReadyMssage() {
		return null;
	}

	@Override
	public JPanel GetPanel() {
		
		// A new form on each call, so a second call discards edits made in the previous form.
		contactDetails = new BaseContactDetails(0, project);
		
		// Each field takes the project's value, or the form's default for the same key when the
		// project has none.
		contactDetails.SetSenderAddress(project.getSettings().getString("my.address", (String)BaseContactDetails.mDefaultValues.get("my.address")));
		contactDetails.SetSenderFax(project.getSettings().getString("my.fax", (String)BaseContactDetails.mDefaultValues.get("my.fax")));
		contactDetails.SetSenderJobTitle(project.getSettings().getString("my.job.title", (String)BaseContactDetails.mDefaultValues.get("my.job.title")));
		contactDetails.SetSenderLinkPage(project.getSettings().getString("my.link.page", (String)BaseContactDetails.mDefaultValues.get("my.link.page")));
		contactDetails.SetSenderLinkToPage(project.getSettings().getString("my.link.to.page", (String)BaseContactDetails.mDefaultValues.get("my.link.to.page")));
		contactDetails.SetSenderName(project.getSettings().getString("my.name", (String)BaseContactDetails.mDefaultValues.get("my.name")));
		contactDetails.SetSenderPhone(project.getSettings().getString("my.phone", (String)BaseContactDetails.mDefaultValues.get("my.phone")));
		contactDetails.SetSenderWebsite(project.getSettings().getString("my.website", (String)BaseContactDetails.mDefaultValues.get("my.website")));
		contactDetails.SetSenderWebsiteDescription(project.getSettings().getString("my.website.desc", (String)BaseContactDetails.mDefaultValues.get("my.website.desc")));
		
		boolean useGlobal = project.getSettings().getBoolean(KEY_USE_GLOBAL_CONTACT_DETAILS, true);
		
		useGlobalContactCheck = new JCheckBox(Message.Arg(Application.getResourceBundle(), "global.contact.details"));
		// The listener is attached before setSelected so the loaded state goes through it. Swing
		// fires an item event only when the state changes, so with useGlobal true the form is
		// disabled at once; with false no event fires and Enable is not called here.
		useGlobalContactCheck.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				contactDetails.Enable(!useGlobalContactCheck.isSelected());
			}
		});
		useGlobalContactCheck.setSelected(useGlobal);
		
		// The checkbox sits at the top and the form goes in the centre, wrapped at NORTH of its
		// own panel so it keeps its preferred height.
		JPanel panel = new JPanel(new BorderLayout(3, 3));
		
		JPanel borderpanel = new JPanel(new BorderLayout());
		contactDetails.setBorder(BorderFactory.createTitledBorder(Message
				.Arg(Application.getResourceBundle(), "contact.details.prj")));
		borderpanel.add(contactDetails, BorderLayout.NORTH);
		panel.add(borderpanel, BorderLayout.CENTER);
		
		
		panel.add(useGlobalContactCheck, BorderLayout.NORTH);
		
		return panel;
	}

	@Override
	public String GetTabTitle() {
		return Message.Arg(Application.getResourceBundle(), "contact.details.prj");
	}

	@Override
	public void Initiate() {
		
	}

	@Override
	public boolean IsActive() {
		return true;
	}

	@Override
	public boolean IsReadyToFinish() {
		// No validation: any field contents are accepted.
		return true;
	}

	@Override
	public void SetActive(boolean arg0) {
		
	}
	
	

}
