/*
 * Holds one e-mail contact: an address, a name, a role, a description and an optional database id.
 * The main constructor rejects a blank address, lowercases it and turns a null name, role or
 * description into "". The other constructors all go through it. Equality and hashing use only the
 * address, name and role. The same fields are also read as address-book first name, last name and
 * phone.
 */
package com.evdevel.linkmanager.db;

public class EmailContact {

	private String		email;
	
	private String		role;
	
	private String		name;
	
	private String		description;

	private Integer		contactId;

	public EmailContact(Integer contactId, String name, String role, String email, String description) {
		// Null and whitespace-only addresses both throw IllegalArgumentException before any field
		// is set.
		if( (email == null) || (email.trim().length() == 0) ) throw new IllegalArgumentException("Email address cannot be null");
		this.contactId = contactId;
		this.role = role == null ? "" : role;
		this.name = name == null ? "" : name;
		// Only the constructor lowercases; setEmail stores its argument unchanged.
		this.email = email.toLowerCase();
		this.description = description == null ? "" : description;
	}

	/** A client e-mail of a project: a name and an address. */
	public EmailContact(String name, String email) {
		// The role and description become "" and the contact id stays null.
		this(null, name, null, email, null);
	}

	public EmailContact(EmailContact contact) {
		// The copy goes through the main constructor, so its address is checked and lowercased
		// again. The argument must not be null.
		this(contact.getContactId(), contact.getName(), contact.getRole(), contact.getEmail(), contact.getDescription());
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return this.role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getContactId() {
		return contactId;
	}

	public void setContactId(Integer contactId) {
		this.contactId = contactId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj == this ) return true;
		if( obj == null ) return false;
		// Comparing exact classes means an instance of a subclass never equals a plain
		// EmailContact.
		if( obj.getClass() != this.getClass() ) return false;
		EmailContact c = (EmailContact)obj;
		// Equality compares email, name and role; contactId and description are
		// never compared.
		return( same(email, c.email) && same(name, c.name) && same(role, c.role) );
	}

	private static boolean same(String a, String b) {
		return( (a == null) ? (b == null) : a.equals(b) );
	}
	
	@Override
	public int hashCode() {
		int hc = 7;
		// Built from the same three fields that equals compares, so equal contacts hash alike. A
		// null field adds 0.
		hc = hc*31 + ( (email==null) ? 0 : email.hashCode() );
		hc = hc*31 + ( (name==null) ? 0 : name.hashCode() );
		hc = hc*31 + ( (role==null) ? 0 : role.hashCode() );
		return( hc );
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if( this.name != null ) buf.append(name).append(" ");
		if( this.role != null ) buf.append(role).append(" ");
		if( this.email != null ) buf.append("<").append(email).append(">");
		return( buf.toString() );
	}

	public static EmailContact[] createDefaultContacts(String domain) {
		domain = domain.toLowerCase();
		if( domain.startsWith("www.") ) domain = domain.substring(4);
		return( new EmailContact[]{new EmailContact(null, "Webmaster", "", "webmaster@"+domain, ""),
				   new EmailContact(null, "Support", "", "support@"+domain, ""),
				   new EmailContact(null, "Info", "", "info@"+domain, "")
				  }
		);
	}

	// The ContactAddressBook columns: the name is the first name, the role the last name and the
	// description the phone, as EmailContactResultSet reads them.
	public String getFirstName() {
		return name;
	}

	public String getLastName() {
		return role;
	}

	public String getPhone() {
		return description;
	}
}
