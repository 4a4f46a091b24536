/*
 * Fills contact-detail placeholders in an e-mail template body with the sender's details.
 * replacePlaceholders reads the project's "UseGlobal.ContactDetails" setting, which counts as true
 * when absent. If it is true, the values come from application storage; otherwise they come from
 * the project's settings. Each list is built on first request and cached in a static field until
 * its clear method drops it. applyPlaceholders then replaces each token in the body with its
 * value, and finally turns the recipient first- and last-name tokens into the webmaster label.
 */
package com.evdevel.linkmanager.emailtemplates;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.util.Message;

import java.util.Vector;
import java.util.regex.Matcher;

public class ContactPlaceholders {
	/**
	 * Plain holder for one display name, token and value. toString gives the display name, so any
	 * component that renders items through toString shows that text.
	 */
	private String displayName;
	private String token;
	private String value;
	
    /**
     * Resolved once, when the class loads. It becomes the text for both recipient-name tokens.
     */
    private static final String webmasterLabel = Message.Arg(Application.getMessages(), "str.webmaster");
	

	/**
	 * Lazy caches of TemplateVariable entries, not of instances of this class. Null means not
	 * built yet, or cleared.
	 */
	private static Vector defaultPlaceholders = null;
	private static Vector projectPlaceholders = null;
	
/**
 * Constructor of the ContactPlaceholders class.
 * 
 * @param displayName
 * @param token
 * @param value
 */	
	public ContactPlaceholders(String displayName, String token, String value) {
		this.displayName = displayName;
		this.token = token;
		this.value = value;
	}
	
/**
 * Returns the display name.
 * @return the display name.
 */	
	public String getDisplayName() {
		return displayName;
	}
	
/**
 * Returns the token.
 * @return the token.
 */	
	public String getToken() {
		return token;
	}
	
/**
 * Returns the value.
 * @return the value.
 */	
	public String getValue() {
		return value;
	}
	
/**
 * Sets the display name.
 * @param The desired display name.
 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
/**
 * Sets the token.
 * @param The desired token.
 */
	public void setToken(String token) {
		this.token = token;
	}
	
/**
 * Sets the value.
 * @param The desired value.
 */
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return displayName;
	}	
	
/**
 * Returns the default placeholders.
 * @return a vector with the default placeholders.
 */
	public static Vector getDefaultPlaceholders() {
		if (defaultPlaceholders == null) {
			initDefaultPlaceholders();		
		}
		return defaultPlaceholders;
	}

/**
 * Returns the project placeholders.
 * @param project.
 * @return a vector with the project placeholders.
 */
	public static Vector getProjectPlaceholders(Project project) {
		// The list is built from the first project passed. Later calls return that same list
		// whatever project is given, until clearProjectPlaceholders resets it.
		if (projectPlaceholders == null) {
			initProjectPlaceholders(project);
		}
		return projectPlaceholders;
	}
	
/**
 * Discards the cached default placeholders.
 */
	public static void clearDefaultPlaceholders() {
		defaultPlaceholders = null;
	}

/**
 * Discards the cached project placeholders.
 */
	public static void clearProjectPlaceholders() {
		projectPlaceholders = null;
	}
	
	public static String replacePlaceholders(String body, Project project) {
		if (project.getSettings().getBoolean("UseGlobal.ContactDetails",true)){
			return applyPlaceholders(body, getDefaultPlaceholders());
		} else {
			return applyPlaceholders(body, getProjectPlaceholders(project));
		}
	}
	
	private static String applyPlaceholders(String body, Vector placeholders) {
		// Every token is wrapped in apostrophes, so a body with none cannot hold a token and is
		// returned as it is.
		if (body.indexOf("'") == -1) {
			return body;
		}
		// makes sure the default placeholders are initialised
		getDefaultPlaceholders();
		String newBody = new String(body);
		
		
		for (int nIndex = 0; nIndex < placeholders.size(); ++nIndex) {
			TemplateVariable var = (TemplateVariable) placeholders.get(nIndex);
			String ident = var.getToken();
			String value = null;
			value = var.getValue();
			if (value == null) {
				value = "";
			}		
			
			// The token is used as a regular expression, while quoteReplacement keeps any $ or
			// backslash in the value literal. A null value becomes empty, so its token, e.g.
			// 'my_fax', is simply removed from the body.
			newBody = newBody.replaceAll(ident, Matcher.quoteReplacement(value));
		}
		
    	// Runs after the contact tokens, whichever list was used, so both recipient-name tokens
    	// always end up as the webmaster label.
    	newBody = newBody.replaceAll("'recipient_first_name'", webmasterLabel);
    	newBody = newBody.replaceAll("'recipient_last_name'", webmasterLabel);

    	return newBody;
	}
	

	/**
	 * The order of these ten keys is the order in which applyPlaceholders substitutes them.
	 */
	private static void initDefaultPlaceholders() {
	    // Initialise 'my' placeholders.
		defaultPlaceholders = new Vector();
	    defaultPlaceholders.add(createDefaultPlaceholder("my.name"));
	    defaultPlaceholders.add(createDefaultPlaceholder("my.job.title"));
	    defaultPlaceholders.add(createDefaultPlaceholder("my.email.address"));
	    defaultPlaceholders.add(createDefaultPlaceholder("my.website"));
	    defaultPlaceholders.add(createDefaultPlaceholder("my.website.desc"));
	    defaultPlaceholders.add(createDefaultPlaceholder("my.link.page"));
	    defaultPlaceholders.add(createDefaultPlaceholder("my.link.to.page"));
	    defaultPlaceholders.add(createDefaultPlaceholder("my.address"));
	    defaultPlaceholders.add(createDefaultPlaceholder("my.phone"));
	    defaultPlaceholders.add(createDefaultPlaceholder("my.fax"));
	}
	
	private static void initProjectPlaceholders(Project project) {
	    // Initialise 'my' placeholders.
		projectPlaceholders = new Vector();
	    projectPlaceholders.add(createProjectPlaceholder("my.name", project));
	    projectPlaceholders.add(createProjectPlaceholder("my.job.title", project));
	    projectPlaceholders.add(createProjectPlaceholder("my.email.address", project));
	    projectPlaceholders.add(createProjectPlaceholder("my.website", project));
	    projectPlaceholders.add(createProjectPlaceholder("my.website.desc", project));
	    projectPlaceholders.add(createProjectPlaceholder("my.link.page", project));
	    projectPlaceholders.add(createProjectPlaceholder("my.link.to.page", project));
	    projectPlaceholders.add(createProjectPlaceholder("my.address", project));
	    projectPlaceholders.add(createProjectPlaceholder("my.phone", project));
	    projectPlaceholders.add(createProjectPlaceholder("my.fax", project));
	}
	
    /**
     * Builds the token by putting the key inside apostrophes with its dots turned into
     * underscores, so "my.job.title" becomes 'my_job_title'. The display text comes from the
     * messages under the same key. The value comes from application storage, falling back to
     * BaseContactDetails.GetDefault(key).
     */
    private static TemplateVariable createDefaultPlaceholder(String key) {
        return new TemplateVariable("'" + key.replace('.', '_') + "'", Message.Arg(com.evdevel.AbstractApplication.getMessages(), key),
        		Application.GetApplicationStorage().get(key, BaseContactDetails.GetDefault(key)));
    }
    
    /**
     * Same token and display text as the default variant, but the value is read from the project's
     * settings, with the same fallback.
     */
    private static TemplateVariable createProjectPlaceholder(String key, Project project) {
    	return new TemplateVariable("'" + key.replace('.', '_') + "'", Message.Arg(com.evdevel.AbstractApplication.getMessages(), key),
        		project.getSettings().getString(key, BaseContactDetails.GetDefault(key)));
    }

}
