/*
 * Typed access to report header, footer, company and client values, each kept under a fixed string
 * key in the inherited settings table. Text values default to the empty string and flags default
 * to false when absent. The header and footer transform file paths are filled in on first read: an
 * unset path gets a default under the application's transforms folder, which is stored and
 * returned. Copies are made by reading each value through the getters and replaying it through the
 * long constructor.
 */
package com.evdevel.reporttemplate;

import com.evdevel.AbstractApplication;

import java.io.File;
import java.util.ResourceBundle;

public class ReportSettings extends PersistentSettings
{
	/**
	 * These strings are the stored key names, so renaming one leaves values saved under the old
	 * name unread.
	 */
	public static final String COMPANY_LOGO_KEY = "CompanyLogo";
	public static final String COMPANY_WEB_LOGO_KEY = "CompanyWebLogo";
	public static final String COMPANY_NAME_KEY = "CompanyName";
	public static final String COMPANY_ADDRESS_KEY = "CompanyAddress";
	public static final String COMPANY_WEB_ADDRESS_KEY = "CompanyWebAddress";
	public static final String CLIENT_NAME_KEY = "ClientName";
	public static final String CLIENT_WEB_ADDRESS_KEY = "ClientWebAddress";
	public static final String CLIENT_LOGO_KEY = "ClientLogo";
	public static final String CLIENT_WEB_LOGO_KEY = "ClientWebLogo";
	public static final String FOOTER_TEXT_KEY = "FooterText";
	public static final String ADD_COMPANY_WEB_ADDRESS_KEY = "AddCompanyWebAddress";
	public static final String SELECT_COMPANY_LOGO_KEY = "SelectCompanyLogo";
	public static final String SELECT_COMPANY_WEB_LOGO_KEY = "SelectCompanyWebLogo";
	public static final String SELECT_CLIENT_LOGO_KEY = "SelectClientLogo";
	public static final String SELECT_CLIENT_WEB_LOGO_KEY = "SelectClientWebLogo";
	public static final String HTML_HEADER_KEY = "HTMLHeader";
	public static final String USE_HTML_HEADER_KEY = "UseHTMLHeader";
	public static final String HTML_FOOTER_FILE_KEY = "HtmlFooterFile";
	public static final String HTML_HEADER_FILE_KEY = "HtmlHeaderFile";

	/**
	 * Default returned by the text getters when a key is absent.
	 */
	public static final String EMPTY = "";

	protected static final ResourceBundle BUNDLE = AbstractApplication.getResourceBundle();

	public ReportSettings(int id) {
		super(id);
	}

	/**
	 * Starts with no storage name and no values.
	 */
	public ReportSettings() 
    {
		
    }

	/**
	 * Only the storage name and the thirteen values the long constructor takes are carried over;
	 * the web-logo select flags, the HTML header text and flag, and the header and footer file
	 * paths start unset, and no id is passed on.
	 */
	public ReportSettings(ReportSettings settings)
	{
		this(	settings.getStorageName(),
				settings.getCompanyName(),
		settings.getCompanyAddress(),
		settings.getCompanyWebAddress(),
		settings.getCompanyLogo(),
		settings.getClientName(),
		settings.getClientWebAddress(),
		settings.getFooterText(),
		settings.getAddCompanyWebAddress(),
		settings.getSelectCompanyLogo(),
		settings.getCompanyWebLogo(),
		settings.getClientLogo(),
		settings.getSelectClientLogo(),
		settings.getClientWebLogo());
	}

	/**
	 * Runs the no-argument superclass constructor, then stores each value; null texts become empty
	 * strings through putString and flags become 1 or 0.
	 */
	public ReportSettings(String friendlyName,
			String companyName,
			String companyAddress,
			String companyWebAddress,
			String companyLogoPath,
			String clientName,
			String clientWebAddress,
			String footerText,
			boolean addCompanyWebAddress,
			boolean useCompanyLogo,
			String companyWebLogo,
			String clientLogoPath,
			boolean useClientLogo,
			String clientWebLogo)

	{
		setStorageName(friendlyName);
		putString(COMPANY_NAME_KEY, companyName);
		putString(COMPANY_LOGO_KEY, companyLogoPath);
		putString(COMPANY_ADDRESS_KEY, companyAddress);
		putString(COMPANY_WEB_ADDRESS_KEY, companyWebAddress);
		putString(CLIENT_NAME_KEY, clientName);
		putString(CLIENT_WEB_ADDRESS_KEY, clientWebAddress);
		putBoolean(ADD_COMPANY_WEB_ADDRESS_KEY, addCompanyWebAddress);
		putString(FOOTER_TEXT_KEY, footerText);
		putBoolean(SELECT_COMPANY_LOGO_KEY, useCompanyLogo);
		putString(COMPANY_WEB_LOGO_KEY, companyWebLogo);
		putString(CLIENT_LOGO_KEY, clientLogoPath);
		putBoolean(SELECT_CLIENT_LOGO_KEY, useClientLogo);
		putString(CLIENT_WEB_LOGO_KEY, clientWebLogo);
	}

	public String getCompanyLogo() {
		return getString(COMPANY_LOGO_KEY, EMPTY);
	}

	public String getClientLogo() {
		return getString(CLIENT_LOGO_KEY, EMPTY);
	}
	
	public void setCompanyWebLogo(String logo)
	{
		putString(COMPANY_WEB_LOGO_KEY, logo);
	}
	
	public void setClientWebLogo(String logo)
	{
		putString(CLIENT_WEB_LOGO_KEY, logo);
	}
	
	public void setSelectCompanyWebLogo(boolean sel)
	{
		putBoolean(SELECT_COMPANY_WEB_LOGO_KEY, sel);
	}

	public void setSelectClientWebLogo(boolean sel)
	{
		putBoolean(SELECT_CLIENT_WEB_LOGO_KEY, sel);
	}

	public String getCompanyWebLogo()
	{
		return getString(COMPANY_WEB_LOGO_KEY, EMPTY);
	}

	public String getClientWebLogo()
	{
		return getString(CLIENT_WEB_LOGO_KEY, EMPTY);
	}

	public String getCompanyName() {
		return getString(COMPANY_NAME_KEY, EMPTY);
	}

	public String getCompanyAddress() {
		return getString(COMPANY_ADDRESS_KEY, EMPTY);
	}

	public String getCompanyWebAddress() {
		return getString(COMPANY_WEB_ADDRESS_KEY, EMPTY);
	}

	public String getClientName() {
		return getString(CLIENT_NAME_KEY, EMPTY);
	}

	public String getClientWebAddress() {
		return getString(CLIENT_WEB_ADDRESS_KEY, EMPTY);
	}

	public String getFooterText() {
		return getString(FOOTER_TEXT_KEY, EMPTY);
	}

	public boolean getAddCompanyWebAddress() {
		return getBoolean(ADD_COMPANY_WEB_ADDRESS_KEY, false);
	}

	public boolean getSelectCompanyLogo() {
		return getBoolean(SELECT_COMPANY_LOGO_KEY, false);
	}

	public boolean getSelectClientLogo() {
		return getBoolean(SELECT_CLIENT_LOGO_KEY, false);
	}
	
	public boolean getSelectCompanyWebLogo()
	{
		return getBoolean(SELECT_COMPANY_WEB_LOGO_KEY, false);
	}

	public boolean getSelectClientWebLogo()
	{
		return getBoolean(SELECT_CLIENT_WEB_LOGO_KEY, false);
	}

	public boolean getUseHtmlHeader() {
		return getBoolean(USE_HTML_HEADER_KEY, false);
	}

	public void setUseHtmlHeader(boolean use) { 
		putBoolean(USE_HTML_HEADER_KEY, use);
	}

	public String getHtmlHeader() {
		return getString(HTML_HEADER_KEY, "");
	}

	public void setHtmlHeader(String header) { 
		putString(HTML_HEADER_KEY, header);
	}

	public void setFooterText(String text) {
		putString(FOOTER_TEXT_KEY, text);
	}

	public void setSelectCompanyLogo(boolean sel) {
		putBoolean(SELECT_COMPANY_LOGO_KEY, sel);
	}

	public void setSelectClientLogo(boolean sel) {
		putBoolean(SELECT_CLIENT_LOGO_KEY, sel);
	}

	/**
	 * An unset key makes this store the default header path and call itself once more; that second
	 * read finds the stored text and returns it. With application path /opt/app and a slash
	 * separator the result is /opt/app/transforms/headerhtml.xslt. A key holding the empty string,
	 * as setHtmlHeaderFile(null) leaves it, is returned as is and not replaced.
	 */
	public String getHtmlHeaderFile() {
		String configProperty = getString(HTML_HEADER_FILE_KEY, null);
		if (configProperty == null) {
			String defaultXslPath = getDefaultXsltPath(true);
			putString(HTML_HEADER_FILE_KEY, defaultXslPath);
			return getHtmlHeaderFile();
		}

		return configProperty;
	}

	public void setHtmlHeaderFile(String file) {
		putString(HTML_HEADER_FILE_KEY, file);
	}

	/**
	 * Same first-read default as getHtmlHeaderFile, but pointing at footerhtml.xslt.
	 */
	public String getHtmlFooterFile() {
		String configProperty = getString(HTML_FOOTER_FILE_KEY, null);
		if (configProperty == null) {
			String defaultXslPath = getDefaultXsltPath(false);
			putString(HTML_FOOTER_FILE_KEY, defaultXslPath);
			return getHtmlFooterFile();
		}

		return configProperty;
	}

	public void setHtmlFooterFile(String file) {
		putString(HTML_FOOTER_FILE_KEY, file);
	}

	public void setCompanyName(String companyName) {
		putString(COMPANY_NAME_KEY, companyName);
	}

	public void setCompanyAddress(String companyAddress) {
		putString(COMPANY_ADDRESS_KEY, companyAddress);
	}

	public void setCompanyWebAddress(String companyWebAddress) {
		putString(COMPANY_WEB_ADDRESS_KEY, companyWebAddress);
	}

	public void setClientWebAddress(String clientWebAddress) {
		putString(CLIENT_WEB_ADDRESS_KEY, clientWebAddress);
	}
	public void setCompanyLogo(String logoPath) {
		putString(COMPANY_LOGO_KEY, logoPath);
	}

	public void setClientLogo(String logo) {
		putString(CLIENT_LOGO_KEY, logo);
	}
	
	public void setAddCompanyWebAddress(boolean addCompanyWebAddress) {
		putBoolean(ADD_COMPANY_WEB_ADDRESS_KEY, addCompanyWebAddress);
	}

	public void setClientName(String clientName) {
		putString(CLIENT_NAME_KEY, clientName);
	}
	
	/**
	 * @param forHeader - if false, get the footer path
	 * @return path to the xsl
	 */
	public static String getDefaultXsltPath(boolean forHeader)
	{
		// Without an application path the working directory's absolute path is used instead.
		String path = AbstractApplication.getApplicationPath();
		if (path == null)
			path = new File("").getAbsolutePath();

		StringBuffer strBuf = new StringBuffer(path);
		
		// The separator is added only when missing, so /opt/app/ and /opt/app both lead to
		// /opt/app/transforms/.
		if (!strBuf.toString().endsWith(File.separator))
			strBuf.append(File.separator);

		strBuf.append("transforms");
		strBuf.append(File.separator);
		
		if (forHeader)
			strBuf.append("headerhtml.xslt");
		else
			strBuf.append("footerhtml.xslt");		
		
		return strBuf.toString();
	}
}
