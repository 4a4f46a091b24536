package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectList;
import com.evdevel.keywordanalyzer.AnalysisDisplayStructure;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.EmailContact;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.ReportSettings;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.reports.ChartRenderer;
import com.evdevel.reports.PrintableReport;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.email.EmailRecipient;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.jfree.chart.JFreeChart;

/**
 * Static helpers for building HTML, PDF and plain text report content.
 */
public class ReportHtmlBuilder
{
    /*
     * Token used to append the URL link to a report in either
     * an FTP upload, or an email message.
     * 
     */
	public static final String REPORT_URL_LINK_TOKEN = "$reportURLLink";
	public static final String REPORT_NAME_TOKEN = "$reportName";
	private static Pattern tokenPattern;
    private static final String DECIMAL_PATTERN = "0.00"; //$NON-NLS-1$
    /**
     * The pattern always gives two decimals, for example 3.456 becomes "3.46" and 2 becomes
     * "2.00". This instance is public and shared by every caller.
     */
    public static NumberFormat decimalFormat = new DecimalFormat(DECIMAL_PATTERN);

    protected static final String PLUS_SIGN = "+"; //$NON-NLS-1$
    protected static final String CROSS_MARK = "x"; //$NON-NLS-1$
    protected static final String INCREASED_MARK = "+"; //$NON-NLS-1$
    /**
     * SAME_MARK and DECREASED_MARK are both "-". A bare "-" means no change, while "-" followed by
     * a number means the page moved by that many positions.
     */
    protected static final String SAME_MARK = "-"; //$NON-NLS-1$
    protected static final String UNKNOWN_MARK = "?"; //$NON-NLS-1$
    protected static final String DECREASED_MARK = "-"; //$NON-NLS-1$

    public static final String ENCODING_UTF8 = "utf-8"; //$NON-NLS-1$
    public static final String META_CHARSET_TAG = "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">"; //$NON-NLS-1$

    /**
     * "\n" is used when the line.separator property is missing.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n"); //$NON-NLS-1$ //$NON-NLS-2$

    public static final int LINE_WRAP_WIDTH = 80;
    
    // These CSS constants are used in multiple HTML reports
    public static final String CSS_HEADER_STYLE = ".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ";
    public static final String CSS_FOOTER_STYLE = ".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ";    
    public static final String CSS_BOTTOM_BORDER = ".style-bottomborder {border-bottom: 1px solid #666666;} ";
    public static final String CSS_TOP_BORDER = ".style-topborder {border-top: 1px solid #666666;} ";
    public static final String CSS_HEADER_FOOTER_LINK = ".style-headerfooterlink {text-decoration:none;}";
    public static final String CSS_LEGEND = ".style-legend {border-top: 1px solid #666666;; border-bottom: 1px solid #666666; border-left: 1px solid #666666; border-right: 1px solid #666666} ";
    
    public static final String IMAGE_NOT_FOUND = "com/evdevel/ui/images/notfound.png"; //$NON-NLS-1$
    public static final String IMAGE_ADDED = "com/evdevel/ui/images/added.png"; //$NON-NLS-1$
    public static final String IMAGE_DROPPED = "com/evdevel/ui/images/dropped.png"; //$NON-NLS-1$
    public static final String IMAGE_MOVED_UP = "com/evdevel/ui/images/moved-up.png"; //$NON-NLS-1$
    public static final String IMAGE_MOVED_DOWN = "com/evdevel/ui/images/moved-down.png"; //$NON-NLS-1$
    public static final String IMAGE_NOT_CHANGED = "com/evdevel/ui/images/notchanged.png"; //$NON-NLS-1$
    public static final String IMAGE_TO_TOP = "com/evdevel/ui/images/to-top.png"; //$NON-NLS-1$
    

    protected static final ResourceBundle messages = AbstractApplication.GetResourceBundle();

    // Color descriptors
    public static final String STYLE_BLUE = "style=\"color: #254EA0\""; //$NON-NLS-1$
    public static final String STYLE_ORANGE = "style=\"color: #FD4A03\""; //$NON-NLS-1$

    /**
     * The position of each path in this vector is its content id. buildHeaderHtml and
     * appendLogoCell reference an entry as "AWRGENID" plus its index, so entries must only be
     * appended, never reordered or removed one at a time.
     */
    protected static final Vector attachments = new Vector();
    protected static final HashMap embeddedImages = new HashMap();
    protected static final HashMap inlineUrls = new HashMap();
    
    /**
     * This maps a resource name to a relative image path. It is created on first use by
     * imagePathFor.
     */
    private static HashMap imageFileNames;
    
    // Color used to shade alternating rows in the rules table, and the keyword analysis table, etc.  
    private static Color alternateRowColor = new Color(240, 240, 240);
    
    /**
     * Cache of common iText fonts, to avoid allocating
     * a bunch of Fonts just to change the size or color.
     * 
     */
    private static HashMap plainFonts;
    /**
     * Cache of common iText fonts, to avoid allocating
     * a bunch of Fonts just to change the size or color.
     * 
     */
    private static HashMap boldItalicFonts;
    /**
     * Cache of common iText fonts, to avoid allocating
     * a bunch of Fonts just to change the size or color.
     * 
     */
    private static HashMap boldFonts;
    
    public static final String REPORT_TITLE = Message.Arg(AbstractApplication.GetResourceBundle(), "report.title"); //$NON-NLS-1$
    public static final String PDF_DEFAULT_FONT_KEY = "pdfdefaultfont"; //$NON-NLS-1$
    public static final String PDF_ASIAN_FONT_KEY = "pdfasianfont"; //$NON-NLS-1$
    public static final String PDF_FONT_KEY = "pdffont"; //$NON-NLS-1$
    public static final String PDF_FONT_ENCODING_KEY = "pdffontencoding"; //$NON-NLS-1$
    public static final String NBSP = "&nbsp;"; //$NON-NLS-1$
    
    //color square id in the html
    public static final String COLOR_SQUARE_ID = "ColorSquare"; //$NON-NLS-1$
    //color square id in the printable
    public static final String COLOR_SQUARE_PRINTABLE_ID = "ColorSquarePrintable"; //$NON-NLS-1$ 
    
    public static final String CHANGE_MULTI_DATE_VIEW_ID = "ChangeInMultipleDateView"; //$NON-NLS-1$ 
    public static final String CHANGE_MULTI_DATE_PRINTABLE_ID = "ChangeInMultipleDatePrintable"; //$NON-NLS-1$ 
    
    /**
     * Number format used when emitting megabyte sizes.
     * 
     */
    private static NumberFormat megabyteFormat;

    
    /**
     * Page size, in kilobytes, above which the keyword analysis
     * warns that the page is too large.
     */
    private static final int LARGE_PAGE_KB = 200; 
    
    private static final int MAX_TITLE_CHARS = 80;
    private static final int MAX_KEYWORDS_CHARS = 500;
    
    /**
     *  Flag to trim spaces from report names. 
     * For example: turns [Project Name] [Date] into [ProjectName][Date] 
     */
    public static final String TRIM_SPACES_KEY = "TrimSpacesFromReportName"; //$NON-NLS-1$
    public static final boolean DEFAULT_FALSE = false;
    
    public static final String SMTP_SERVER_KEY = "SMTPServer"; //$NON-NLS-1$
    public static final String SMTP_SENDER_KEY = "SMTPSender"; //$NON-NLS-1$
    public static final String SMTP_PORT_KEY = "SMTPPort"; //$NON-NLS-1$
    
    public static final int DEFAULT_SMTP_PORT = 25;

    public static final String CSV_QUOTE_KEY = "Insert.CSV.Values.Into.Quotes"; //$NON-NLS-1$
    private static final boolean DEFAULT_FLAG = false;
        
    /**
     * All members are static. The constructor is protected so subclasses can extend the class but
     * nothing else creates instances.
     */
    protected ReportHtmlBuilder()
    {
    	
    }

    
    /**
     * Update the UI for the specified printable report. 
     * 
     * @param report
     */
    public static void refreshUi(PrintableReport report)
    {
    	if (report == null)
    		return;
    	
    	// The UI is refreshed only when a template exists, the UI is shown, refresh is enabled and
    	// the report says an update is needed.
    	AbstractReportTemplate template = report.getTemplate();
    	
    	// Update the UI if necessary
    	if ((template != null) && (AbstractApplication.ShowUI()) && 
    		(template.isUiRefreshEnabled()) && (report.isUiUpdateNeeded()))
    		PrintableReport.updateUi(template);
    	
    }
    
    /**
     * Reset all lists of attachments, embedded images, and URLs to
     * to embed in the HTML documents emitted for email messages of
     * reports with HTML text in the body. <br><br>
     * 
     * Before building an HTML table which may produce an HTML message, 
     * call this method to clear lists for the new table to populate.
     * 
     * <br><br>Email builder methods get the current HTML attachments using
     * getEmbeddedImages(), getAttachments(), and getInlineUrls(). 
     * 
     */
    public static void clearEmbeddedResources()
    {
    	// These three collections are static and shared by every message built in this JVM.
    	// Clearing them starts a new numbering for the "cid:AWRGENID" image ids. Without the
    	// clear, ids and attachments from the previous message would carry over.
    	attachments.removeAllElements();
    	embeddedImages.clear();
    	inlineUrls.clear();
    }

    /**
     * Get the specified text with any HTML-specific characters
     * converted to their HTML escape entities: for example, "&gt;"
     * for a "greater-than" symbol.
     * 
     * @param rawText
     * @return the specified text with HTML special characters converted.
     */
    public static String escapeHtml(String rawText)
    {
    	// rawText must not be null. Spaces become "&nbsp;", so escaped text does not wrap at its
    	// spaces. For example, "a <b>" becomes "a&nbsp;&lt;b&gt;".
    	String text = rawText.replaceAll("&", "&amp;");
    	text = text.replaceAll("<", "&lt;");
    	text = text.replaceAll(">", "&gt;");
    	text = text.replaceAll("\"", "&quot;");
    	text = text.replaceAll(" ", "&nbsp;");
    	
    	return text;
    }

    /**
     * @param text         Text element to add, as a string.
     * @param cssClassName CSS class to use, if any. May be null.
     * @return the text wrapped between div tags to emulate a paragraph.
     */
    protected static StringBuffer divWithClass(String text, String cssClassName)
    {
        StringBuffer buf = new StringBuffer("<div"); //$NON-NLS-1$
        if (cssClassName != null)
        {
            // cssClassName is written after "<div " as it is, so it must be a complete attribute.
            // For example, passing "class=\"note\"" with "a b" gives <div
            // class="note">a&nbsp;b</div>.
            buf.append(" "); //$NON-NLS-1$
            buf.append(cssClassName);
        }
        buf.append(">"); //$NON-NLS-1$
        buf.append(escapeHtml(text));
        buf.append("</div>"); //$NON-NLS-1$
        return buf;
    }
    
    /**
     * @param text
     * @return the text wrapped between div tags to emulate a paragraph.
     */
    protected static StringBuffer divText(String text)
    {
        return divWithClass(text, null);
    }
    
    public static StringBuffer headingBlock(String text)
    {
        return headingWithClass(text, null);
    }

    protected static StringBuffer headingWithClass(String text, String cssClass)
    {
        StringBuffer heading = new StringBuffer();
        heading.append("<h2 size=\"+1\""); //$NON-NLS-1$
        if (cssClass != null)
        {
            heading.append(" " + cssClass); //$NON-NLS-1$
        }
        heading.append(">"); //$NON-NLS-1$
        // Unlike divWithClass, the heading text is inserted as HTML without escaping. cssClass is
        // a raw attribute, as in divWithClass.
        heading.append(text);
        heading.append("</h2>"); //$NON-NLS-1$
        return heading;
    }

    
    /**
     * Called by destinationHtml().
     * 
     * @param template
     * @param cols
     * @return HTML for the FTP section of the report summary.
     */
    protected static String ftpSettingsHtml(AbstractReportTemplate template, String cols)
    {
		StringBuffer destBuf = new StringBuffer();        		
		destBuf.append("<div>");
    	destBuf.append(cols);
    	destBuf.append("<b>");    	
    	destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftp.send") + ": ");   	     		
    	destBuf.append("</b>");

    	destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), 
    			(!template.isUseFtp() && !template.isUseProjectClientFtps()) ? "no" : "yes"));
    	
    	// The section is "yes" when either the template's own FTP profiles or the project's client
    	// FTPs are used. Each block below is added only for its own flag.
    	if (template.isUseFtp() || template.isUseProjectClientFtps())
    	{
    		if (template.isUseFtp())
    		{
    			destBuf.append("<br>");
    			destBuf.append(cols);
    			destBuf.append(cols);
    			destBuf.append("<b>");
    			destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftpbook.dialog.title"));
    			destBuf.append("</b>");
    			
    			// Profile ids no longer found in storage are skipped without output.
    			int [] ftpIds = template.getFtpIds();
    			if (ftpIds != null)
    			{
    				for (int i = 0; i < ftpIds.length; i++)
    				{
    					FtpProfile ftpProfile = AbstractApplication.GetApplicationStorage().getFtpProfile(ftpIds[i]);
    					if (ftpProfile != null)
    					{
    						destBuf.append("<br>");
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    						destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftp.p") + " ");
    						destBuf.append(escapeHtml(ftpProfile.getProfileName()));
    						
    						destBuf.append("<br>");
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    						destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftpbook.server") + ": ");
    						destBuf.append(escapeHtml(ftpProfile.getServer()));
    						destBuf.append(" " + Message.Arg(AbstractApplication.GetResourceBundle(), "ftpbook.port") + ": ");
    						destBuf.append(ftpProfile.getPort());
    						
    						destBuf.append("<br>");
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    						destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftpbook.user") + ": ");
    						destBuf.append(escapeHtml(ftpProfile.getUser()));
    						
    						destBuf.append("<br>");
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    						destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftpbook.folder") + ": ");
    						destBuf.append(escapeHtml(ftpProfile.getFolder()));
    						
    						destBuf.append("<br>");
    					}    					
    				}
    			}     	
    		}
    		
    		if (template.isUseProjectClientFtps())
    		{
    			destBuf.append("<br>");
    			destBuf.append(cols);
    			destBuf.append(cols);
    			destBuf.append("<b>");
    			destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "client.ftp.tab"));
    			destBuf.append("</b>");
    			
    			// This needs a current project. The stored client FTP ids are Integers, which the
    			// cast below relies on.
    			ArrayList ftpIds = AbstractApplication.GetApplicationStorage().getClientFtpIds(
						AbstractApplication.GetCurrentProject().getId());

    			if ((ftpIds != null) && (ftpIds.size() > 0))
    			{
    				// Add project clients
    				for (int i = 0; i < ftpIds.size(); i++)
    				{  					
    					FtpProfile ftpProfile = AbstractApplication.GetApplicationStorage().getFtpProfile((Integer) ftpIds.get(i));
    					if (ftpProfile != null)
    					{
    						destBuf.append("<br>");
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    						destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftp.p") + " ");
       						destBuf.append(escapeHtml(ftpProfile.getProfileName()));
    						
    						destBuf.append("<br>");
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    						destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftpbook.server") + ": ");
    						destBuf.append(escapeHtml(ftpProfile.getServer()));
    						destBuf.append(" " + Message.Arg(AbstractApplication.GetResourceBundle(), "ftpbook.port") + ": ");
    						destBuf.append(ftpProfile.getPort());
    						
    						destBuf.append("<br>");
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    						destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftpbook.user") + ": ");
    						destBuf.append(escapeHtml(ftpProfile.getUser()));
    						
    						destBuf.append("<br>");
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    		    			destBuf.append(cols);
    						destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftpbook.folder") + ": ");
    						destBuf.append(escapeHtml(ftpProfile.getFolder()));
    						
    						destBuf.append("<br>");
    					}
    				}
    			}
    		}
    		
    		// The zip flag is shown only when at least one FTP kind is active.
    		destBuf.append(cols);
    		destBuf.append(cols);
    		destBuf.append("<b>");
    		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "ftp.zip") + ": ");
    		destBuf.append("</b>");
    		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), template.isUploadAsZip() ? "yes" : "no"));
    				
    	}
    	destBuf.append("</div>");
    	
		return destBuf.toString();
    }
    
    
    /**
     * Called by destinationHtml().
     * 
     * @param projectInfo
     * @param template
     * @param cols
     * @return HTML for the "Save to" section of the report summary.
     */
    protected static String saveToHtml(ProjectInformation projectInfo, AbstractReportTemplate template, String cols)
    {
		StringBuffer destBuf = new StringBuffer();        		
		destBuf.append("<div>");
		destBuf.append(cols);
		destBuf.append("<b>"); //$NON-NLS-1$
		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "pref.tab.saveto")); //$NON-NLS-1$
		destBuf.append("</b>"); //$NON-NLS-1$
		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), template.isSave() ? "yes" : "no"));

		if (template.isSave())
		{
			destBuf.append("<br>");
			destBuf.append(cols);
			destBuf.append(cols);
			destBuf.append(escapeHtml(Message.Arg(AbstractApplication.GetResourceBundle(), "dest.folder") + " ")); //$NON-NLS-1$ //$NON-NLS-2$
			// Special characters in the 'saved to' path are encoded
			destBuf.append(escapeHtml(template.getFullPath(projectInfo)));
		}
		
		destBuf.append("</div>");
		
		return destBuf.toString();
    }

    /**
     * @param information
     * @param template
     * @return HTML for the destination section of the report summary.
     */
    protected static String destinationHtml(ProjectInformation information,
            AbstractReportTemplate template)
    {
    	StringBuffer destBuf = new StringBuffer();
        String cols = "&nbsp;&nbsp;&nbsp;&nbsp;"; //$NON-NLS-1$
        
        // "Destination" block
        destBuf.append(headingBlock(Message.Arg(AbstractApplication.GetResourceBundle(), "sumarry.dest")));
        
		// Template used
        destBuf.append(templatedHtml(template, cols));
    	        	    	
    	// Save to
        destBuf.append(saveToHtml(information, template, cols));

        // "Send by email"
        destBuf.append(emailSectionHtml(template, cols));

        // FTP sending section
        destBuf.append(ftpSettingsHtml(template, cols));
        
		return destBuf.toString();
    }

    
    /**
     * @param template
     * @param cols
     * @return HTML for the Report Format section of the report summary.
     */
    protected static String reportFormatHtml(AbstractReportTemplate template, String cols)
    {
    	StringBuffer destBuf = new StringBuffer();
		destBuf.append("<div>");        		
		
		// Report format
		destBuf.append(cols);
		destBuf.append("<b>"); //$NON-NLS-1$
		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "report.format")); //$NON-NLS-1$
		destBuf.append("</b>"); //$NON-NLS-1$
		destBuf.append(" ");
		destBuf.append(template.getFormatName(template.getExtension()));
        destBuf.append("</div>");
        
        return destBuf.toString();
    }
    
    
    /**
     * @param range - The time range
     * @return description of given range
     */
    protected static String timeRangeLabel(int range)
    {
    	String label = null;
    	switch (range)
        {
        case 0:
        	label = Message.Arg(AbstractApplication.GetResourceBundle(), "timerange.all");
            break;
        case 1:    
        	label = Message.Arg(AbstractApplication.GetResourceBundle(), "timerange.week");
           break;
        case 2:
        	label = Message.Arg(AbstractApplication.GetResourceBundle(), "timerange.month");
            break;
        case 3:
    		label = Message.Arg(AbstractApplication.GetResourceBundle(), "timerange.3month");
            break;
        case 4:
    		label = Message.Arg(AbstractApplication.GetResourceBundle(), "timerange.6month");
            break;
        case 5:
    		label = Message.Arg(AbstractApplication.GetResourceBundle(), "timerange.year");
            break;
        // Range values outside 0..5 return null.
        default:
            break;
        }
    	return label;
    }
    
    
    /**
     * @param template
     * @param cols
     * @return HTML markup describing whether we've choosen to save files "templetized" or not.
     */
    protected static String templatedHtml(AbstractReportTemplate template, String cols)
    {
    	StringBuffer destBuf = new StringBuffer();
    	destBuf.append("<div>");
    	
    	// Save as: Save templetized / Save date-time stamped copy
		destBuf.append(cols);
		destBuf.append("<b>");
		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "customreport.savetempletized"));
		destBuf.append(": </b>");
		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), template.isSaveTempletized() ? "yes" : "no"));    
        
		destBuf.append("</div>");
    	return destBuf.toString();
    }
    
    /**
     * 
     * @param template
     * @param cols
     * @return HTML describing the header/footer associated with the report.
     */
    protected static String headerFooterHtml(AbstractReportTemplate template, String cols)
    {
    	StringBuffer destBuf = new StringBuffer();
    	destBuf.append("<div>");
    	
		destBuf.append(cols);
		destBuf.append("<b>"); //$NON-NLS-1$
		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "headfoot.title") + ": ");
		destBuf.append("</b>"); //$NON-NLS-1$

		// The section reads "no" unless header/footer use is on and an id other than -1 is set.
		if (!(template.isUseHeaderFooter() && (template.getHeaderFooterId() != -1)) )
		{
			destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "no"));
			destBuf.append("</div>");
			return destBuf.toString();
		}

        destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "yes"));
        
		destBuf.append("<br>");
		destBuf.append(cols);
		destBuf.append(cols);
		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "manager.templates") + ": ");
	
		// Name of template
		String templateName = (String) AbstractApplication.GetApplicationStorage().getHeaderFooterNames().GetValue(Integer.toString(template.getHeaderFooterId()));
		if (templateName == null)
			templateName = "<none>";
		
		destBuf.append(escapeHtml(templateName));
		
		destBuf.append("</div>");

    	return destBuf.toString();
    }
    
    
    
    
    /**
     * Called by destinationHtml().
     * 
     * @param template
     * @param cols
     * @return HTML for the "Send by email" section of the report summary.
     */
    protected static String emailSectionHtml(AbstractReportTemplate template, String cols)
    {
    	// Email section
    	StringBuffer destBuf = new StringBuffer();
		destBuf.append("<div>");
		destBuf.append("<b>");
		destBuf.append(cols);
		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "send.by.email") + ": "); //$NON-NLS-1$ //$NON-NLS-2$
		destBuf.append("</b>");

		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), 
				(!template.isEmail() && !template.isUseProjectClientEmails()) ? "no" : "yes"));
		
		// As with FTP, recipients come from the template list, from the current project's clients,
		// or from both.
		if (template.isEmail() || template.isUseProjectClientEmails())
		{
			if (template.isEmail())
			{
				destBuf.append("<br>");
				destBuf.append(cols);
				destBuf.append(cols);
				
				destBuf.append("<b>");
				destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "email.list") + ": "); //$NON-NLS-1$ //$NON-NLS-2$
				destBuf.append("</b>");
				
				ArrayList myEmailList = template.getClientAddresses();
				if (myEmailList != null)
				{
					Iterator it = myEmailList.iterator();
					while (it.hasNext())
					{
						EmailRecipient recipient = (EmailRecipient) it.next();
						// NO_RECIPIENT is a sentinel compared by identity, so placeholder entries
						// are not listed.
						if (recipient != EmailRecipient.NO_RECIPIENT)
						{
							// Display recipients in the form "first last <email>".
							destBuf.append("<br>");
							destBuf.append(cols);
							destBuf.append(cols);
							destBuf.append(cols);
							destBuf.append(escapeHtml(recipient.getContact().getFirstName()));
							destBuf.append("&nbsp;");
							destBuf.append(escapeHtml(recipient.getContact().getLastName()));
							destBuf.append("&nbsp;");
							destBuf.append("&lt;");
							destBuf.append(escapeHtml(recipient.getContact().getEmail()));
							destBuf.append("&gt;");
						}
					}
				}
			}

			if (template.isUseProjectClientEmails())
			{
     			// This reads the current project's clients, so it needs a current project. A null
     			// filter is passed to getEmailContacts.
     			ArrayList clientEmailList = 
    				AbstractApplication.GetCurrentProject().getClients().getEmailContacts(null);
    					
    			destBuf.append("<br>");
    			destBuf.append(cols);
    			destBuf.append(cols);
    			destBuf.append("<b>");
				destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "client.email.tab") 
						+ ": "); //$NON-NLS-1$ //$NON-NLS-2$
				destBuf.append("</b>");

    			if ((clientEmailList != null) && (clientEmailList.size() > 0))
    			{
    				// Add project clients
    				for (int i = 0; i < clientEmailList.size(); i++)
    				{
    					destBuf.append("<br>");
    					destBuf.append(cols);
    					destBuf.append(cols);
    					destBuf.append(cols);
    					// Display recipients in the form "name <email>".
    					destBuf.append(escapeHtml(((EmailContact) clientEmailList.get(i)).getName()));
    					destBuf.append("&nbsp;");
    					destBuf.append("&lt;");
    					destBuf.append(escapeHtml(((EmailContact)clientEmailList.get(i)).getEmail()));
    					destBuf.append("&gt;");
     				}
         		}
    		}
			
			destBuf.append("<br><b>");
			destBuf.append(cols);
			destBuf.append(cols);
			destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "emails.zip") + ": "); //$NON-NLS-1$ //$NON-NLS-2$
			destBuf.append("</b>");
			destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), template.isZip() ? "yes" : "no"));

			destBuf.append("<br><b>");
			destBuf.append(cols);
			destBuf.append(cols);
			destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "emails.sendonce") + ": "); //$NON-NLS-1$ //$NON-NLS-2$
			destBuf.append("</b>");
			destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), 
					template.isSendEmailConfirmation() ? "yes" : "no"));

			destBuf.append("<br><b>");
			destBuf.append(cols);
			destBuf.append(cols);
			destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "emails.notifyemail") + ": "); //$NON-NLS-1$ //$NON-NLS-2$
			destBuf.append("</b>");
    		destBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), template.isNotifyEmail() ? "yes" : "no"));

		}
		
		destBuf.append("</div>");
		
		return destBuf.toString();
    }
    
    /**
     * Add another element to the list of attachments to a particular
     * message.
     *
     * @param attachmentPath -- the full path to the attachment file
     */
    public static void addAttachment(String attachmentPath)
    {
    	attachments.add(attachmentPath);
    }
    
    /**
     * Add another HTML element to the list of embedded images to a particular
     * message. The HTML message will include a CID reference to the
     * embedded image, allowing it to be displayed in the HTML element. 
     * @param contentId -- A unique identifier for the CID image.
     * @param filePath -- Path of file to load (attach) as an image file.
     * 
     */
    public static void addEmbeddedImage(String contentId, String filePath)
    {
    	embeddedImages.put(contentId, filePath);
    }
    
    /**
     * Add another HTML element to the list of inline URLs to a particular
     * message. The HTML document will have the URL portion replaced with a 
     * CID reference, allowing the URL to be embedded in the HTML element. 
     * @param url -- The URL which will be replaced
     * @param cid -- The content ID for the URL that will be embedded
     * 
     */
    public static void addInlineUrl(String url, String cid)
    {
    	inlineUrls.put(url, cid);
    }
    
    /**
     * Replace any inline URLs with cids from the urls list.
     * @param htmlString is the body containing the urls that
     * will be replaced.
     * @return the body with the inline URLs replaced.
     */
    public static String replaceUrlsWithCid(String htmlString)
    {
		// Find the URLs that we should replace with cid strings 
		// and do the replacements.
		String intermediateString = htmlString;
		Iterator iter;
		// getInlineUrls returns a copy, so this loop iterates a snapshot of the keys. Each key
		// rewrites the output of the previous one, so the replacements are applied one after
		// another.
		Set urls = getInlineUrls().keySet();
		if (urls == null)
			return htmlString;
		//iterate over the Set
		if (intermediateString != null)
		{
			iter = urls.iterator();
			StringBuffer modifiedString;
			while (iter.hasNext())
			{
				modifiedString = new StringBuffer();
				String urlString = (String)iter.next();
				
				// "(?:url\s*\(\s*)(?:"|')*(URL_STRING)(?:\s*\))"
				String searchString = "(?:url\\s*\\(\\s*)(?:\"|')*(" + Pattern.quote(urlString) + ")(?:\"|')*(?:\\s*\\))";
				
				// This matches a CSS url(...) reference to exactly this URL. Spaces inside the
				// parentheses and any quotes around the URL are allowed, and the match ignores
				// case. Pattern.quote makes dots and other symbols in the URL literal. For
				// example, "url( 'img/a.png' )" matches for the key "img/a.png", and the whole
				// reference is rewritten, quotes included.
				Pattern patternSearch = Pattern.compile(
						searchString, 	
						Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				
				Matcher matcher = patternSearch.matcher(intermediateString);      
				int lastIndex = 0;
				while ( matcher.find() )
				{
					modifiedString.append(intermediateString.substring(lastIndex, matcher.start()));
					
					String modifiedUrl = "url" + "(" +  "cid:" + 
					inlineUrls.get(urlString) + ")";
					
					modifiedString.append(modifiedUrl);
					lastIndex = matcher.end();		
				}
				// This copies the text after the last match. When nothing matched, it copies the
				// whole string unchanged.
				modifiedString.append(intermediateString.substring(lastIndex));
				
				intermediateString = modifiedString.toString();
			}
		}

		return intermediateString;
    }
    
    /**
     * @return A copy of the list of all report file attachments. 
     * Not optimized for repeated calls...
     */
    public static List getAttachments()
    {
    	return new Vector(attachments);
    }

    /**
     * @return A copy of the list of all images embedded in a report. 
     * Not optimized for repeated calls...
     */
    public static Map getEmbeddedImages()
    {
    	return new HashMap(embeddedImages);
    }
    
    /**
     * @return A copy of the list of all URLs inlined in a report. 
     * Not optimized for repeated calls...
     */
    public static Map getInlineUrls()
    {
    	return new HashMap(inlineUrls);
    }
    
    /**
     * True iff the two specified lists of items have the same effective elements,
     * which are compared using equals() calls.
     * 
     * @param listOne -- List of elements to compare against second list, for comparison.
     * @param listTwo
     * @return true if both lists hold equal elements in the same order.
     */
    public static boolean listsEqual(ArrayList listOne, ArrayList listTwo)
    {
    	boolean equal = false;
    	
    	// Lists must be the same length for elementwise comparison
    	if (listOne.size() != listTwo.size())
    		return equal;	
    	
    	// Now we know equal length;
    	for (int i = 0; i < listOne.size(); i++)
    	{
    		// listOne must not hold null elements, because equals is called on them. listTwo may
    		// hold nulls, and neither list may be null.
    		if (!(listOne.get(i).equals(listTwo.get(i))))
    		{
    			equal = false;
    			return equal;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * @param selectedPosition -- Position in first report completed
     * @param comparePosition -- Position of page in comparison report 
     * @return Label describing the relationship between the two numbers
     * specified.
     * 
     */
    public static String compareMarker(int selectedPosition, int comparePosition)
    {
    	// A negative selected position means the page has no rank in the selected report. -1 marks
    	// it as added ("+") when the comparison report has it. Any other negative value gives the
    	// decreased mark.
    	String marker = null;
		if (selectedPosition < 0 )
		{
			if (comparePosition < 0)
			{
				// Question: -1, -1
				marker = UNKNOWN_MARK;
			}
			else
			{
				if (selectedPosition == -1)
				{
					// Plus: -1, >= 0
					marker = PLUS_SIGN; 
				}
				else
				{
					// Dash: -2, >= 0
					marker = DECREASED_MARK;
				}
			}
		}
		else
		{
			if (comparePosition < 0)
			{
				// Cross: >= 0, -1
				marker = CROSS_MARK;
			}
			else
			{
				StringBuffer buf = new StringBuffer();
				// The mark shows how far the page moved. Selected 3 and compare 5 gives "+2", and
				// selected 5 and compare 3 gives "-2". Equal positions give SAME_MARK alone, which
				// is "-".
				int changeCount = selectedPosition - comparePosition;
				
				if (changeCount < 0) // Improved ranking / increased pages
				{
					buf.append(INCREASED_MARK);
					buf.append(Math.abs(changeCount));
				}	
				else if (changeCount > 0) // Decreased ranking
				{
					buf.append(DECREASED_MARK);
					buf.append(Math.abs(changeCount));				
				}
				else // No change at all in rank
				{
					buf.append(SAME_MARK);
				}
				
				marker = buf.toString();
			}
		}
		
		return marker;
    }

    
    /**
     * The name is built from localized pieces: the template part first, then the optional project
     * part and date part, each preceded by "_". The time part is bracketed and used only when the
     * date is also included.
     */
    public static String buildReportFileName(AbstractReportTemplate selectedReport)
    {
    	StringBuffer fileNameBuf = new StringBuffer();
    	
    	// Template name always included.
		fileNameBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "t.n"));
		
		// Project name
    	if (selectedReport.isCustomHasProjectInName())
    	{
			fileNameBuf.append("_"); //$NON-NLS-1$
			fileNameBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "p.n"));
		}
    	
    	if (selectedReport.isCustomHasDateInName())
    	{
    		fileNameBuf.append("_"); //$NON-NLS-1$
   			fileNameBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "d.n"));
    		
   			if (selectedReport.isCustomHasTimeInName())
    		{
    			fileNameBuf.append("_"); //$NON-NLS-1$
    			fileNameBuf.append("["); //$NON-NLS-1$
    			fileNameBuf.append(Message.Arg(AbstractApplication.GetResourceBundle(), "time"));
    			fileNameBuf.append("]"); //$NON-NLS-1$
    		}
    	}
    	
    	
		return fileNameBuf.toString();
    }
    
    
    /**
     * @return the folder name to use for report folders.
     */
    public static String getReportsFolder()
    {
        String s = AbstractApplication.GetApplicationFolder() + File.separatorChar + "reports"; //$NON-NLS-1$
        File file = new File(s);
        if (file.exists() && file.isDirectory())
        {
            return file.getPath();
        }
        // If the reports folder cannot be created, for example because a plain file already has
        // that name, the application folder is returned instead.
        if (file.mkdirs())
        {
            return file.getPath();
        }
        else {
            return AbstractApplication.GetApplicationFolder();
        }
    }
    
    /**
     * The pattern is compiled lazily on first use and cached in tokenPattern, since both tokens
     * are constants.
     */
    public static Pattern getTokenPattern()
    {
    	// This pattern can be cached, because it won't change for the 
    	// duration of the run of the application.
    	if (tokenPattern == null)
    	{
    		// Create a regex pattern on "$TOKEN|$OTHERTOKEN", 
    		// replacing REPORT_URL_LINK_TOKEN  with value of URL link,
    		// and REPORT_NAME_TOKEN with name of report.
    		String urlTokenBase = REPORT_URL_LINK_TOKEN.substring(1, REPORT_URL_LINK_TOKEN.length());
    		String nameTokenBase = REPORT_NAME_TOKEN.substring(1, REPORT_NAME_TOKEN.length());
    		// The '$' is stripped from each token and matched through the class "[$]", because a
    		// bare '$' is an end-of-input anchor in a regular expression. The result is
    		// "([$]reportURLLink|[$]reportName)".
    		tokenPattern = Pattern.compile("([$]" + urlTokenBase + "|[$]" + nameTokenBase +")");
    	}
    	
    	return tokenPattern;   	 
    	
    }
    
    
    /**
     * Replace any tokens in the specified subject line with the
     * report URL link and the report name for the generated report. <br><br>
     * 
     * @param subjectString - The subject line for the current outgoing email.
     * @param reportName - Name of the created report.
     * @param linkUrl - HTTP URL for the created report.
     * @return the trimmed subject line with the tokens replaced.
     */
    public static String replaceReportTokens(String subjectString, String reportName, String linkUrl)
    {
    	if (subjectString == null)
    		return subjectString;
    	
    	String updatedSubject = subjectString.trim();
    	if (updatedSubject.length() == 0)
    		return updatedSubject;
    	
    	// The subject is trimmed before matching. A null subject comes back as null, and a blank
    	// one comes back as "".
    	Matcher m = getTokenPattern().matcher(updatedSubject);
    	   	 
    	StringBuffer sb = new StringBuffer();
    	String replacement = null;
    	while (m.find())
    	{
    		// Don't append any string to sb, because m is also retaining
    		// state information, which is meaningless if we don't start by appending group 0
    		if (m.group().equals(REPORT_URL_LINK_TOKEN))
    		{		
    			replacement = linkUrl;
    		}
    		else
    		{
    			replacement = reportName;
    		}
		
    		// quoteReplacement keeps any '$' or '\' in the URL or report name literal. Without it,
    		// appendReplacement would read "$1" in a name as a group reference and could throw.
    		if (replacement != null)
    			m.appendReplacement(sb, Matcher.quoteReplacement(replacement)); 			

    	}
    	// Everything after the last match is copied here. A token whose replacement is null was
    	// skipped above, so it stays in the text as written. For example, "$reportName" with
    	// reportName null is left as "$reportName".
    	m.appendTail(sb); 
    	
    	return sb.toString();
    }
    
    /**
     * @param abstractReportTemplate -- The current report template being emailed. 
     * @return the selected date, followed by a "with Y" comparison clause
     * if the report depends on another date.
     */
    public static String comparisonDateText(AbstractReportTemplate abstractReportTemplate)
    {    	
    	int selectedJulianDate = abstractReportTemplate.getSelectedDate(); 
    	JulianDay selectedDate = new JulianDay(selectedJulianDate);
    	
    	// No depends date, no depends clause.
    	if (!(abstractReportTemplate.hasDependsDate()))
    		return AbstractApplication.GetDateFormatter().formatDate(
    				selectedDate.GetGregorianDate());
    	
    	// Same deal if the date is -1 (N/A)
    	int dependsJulianDate = abstractReportTemplate.getDependsDate();
    	// -1 means no comparison date, so only the selected date is shown.
    	if (dependsJulianDate == -1)
    		return AbstractApplication.GetDateFormatter().formatDate(
    				selectedDate.GetGregorianDate());
    	JulianDay dependsDate = new JulianDay(dependsJulianDate);
    	
    	// Now build the comparative date string
		if (AbstractApplication.ShowOnlyYearMonthPrintable() &&
			(selectedDate.GetJulianMonth() != dependsDate.GetJulianMonth()))
		{
			// Dates are shown as year and month only when that setting is on and the two dates
			// fall in different months. Otherwise both dates are shown in full.
			String comparison = 
				Message.Arg(messages, "overview.comparison.with",
						AbstractApplication.GetDateFormatter().formatYearMonth(
								dependsDate.GetGregorianDate()));
			return AbstractApplication.GetDateFormatter().formatYearMonth(
					selectedDate.GetGregorianDate()) + " " + comparison;
		}
		else
		{
			String comparison = 
				Message.Arg(messages, "overview.comparison.with",
						AbstractApplication.GetDateFormatter().formatDate(
								dependsDate.GetGregorianDate()));
			return AbstractApplication.GetDateFormatter().formatDate(
				selectedDate.GetGregorianDate()) + " " + comparison;
		}

    }
    
    /**
     * The date header suffix includes a comparison with clause. 
     * Returns "with X", where X is the "depends on date" of the
     * specified report.
     * 
     * @param abstractReportTemplate -- The current report template being emailed. 
     * @return a " with X" comparison clause, or an empty string.
     */
    public static String comparisonDateSuffix(AbstractReportTemplate abstractReportTemplate)
    {    	
    	// No depends date, no depends clause.
    	if (!(abstractReportTemplate.hasDependsDate()))
    		return "";
    	
    	// Same deal if the date is -1 (N/A)
    	int dependsJulianDate = abstractReportTemplate.getDependsDate();
    	if (dependsJulianDate == -1)
    		return "";
    	JulianDay dependsDate = new JulianDay(dependsJulianDate);

        String comparison = 
			Message.Arg(messages, "overview.comparison.with",
					AbstractApplication.GetDateFormatter().formatDate(
							dependsDate.GetGregorianDate()));
		// The leading space lets callers append this suffix directly to a date.
		return " " + comparison;

    }

    /**
     * Build a combined header/footer element as a string formatted
     * as HTML.
     * 
     * @param report -- The report template which will be sending
     *                  the newly created header/footer. 
     * @param includeReportName -- If true, the date line is included and
     *                  logo images are referenced by content id.
     * @return the header/footer built up from the header/footer 
     * details specified by the report settings of the template.
     * 
     * @see AbstractReportTemplate#getReportSettings() 
     */
    public static String buildHeaderFooter(AbstractReportTemplate report, boolean includeReportName)
    {
    	String dateString = null;
    	String nameString = null;
    	StringBuffer footerBuffer = new StringBuffer();
    	
    	// Build the name string
    	if (includeReportName)
    	{
    		// The date clause separator is replaced with <br> so the comparison clause starts a
    		// new line. replaceAll treats DATE_CLAUSE_SEPARATOR as a regular expression.
    		dateString = report.getDateString();
    		// format the date string so the 'depends up on' clause is on a separate line
    		if (dateString != null && dateString.indexOf(AbstractApplication.DATE_CLAUSE_SEPARATOR) != -1)
				dateString = dateString.replaceAll(AbstractApplication.DATE_CLAUSE_SEPARATOR, "<br>");
    		
    		// The trailing <br> leaves an empty line between the date and the header HTML.
    		if (dateString != null) dateString = dateString + "<br>";// add an empty line between the date row and header html
    	}
    	   	
    	String projectName = report.getReportFolder();
    	ReportSettings settings = report.getReportSettings();
        if (settings != null)
        	nameString = buildHeaderHtml(settings, projectName, includeReportName);
        
    	if (dateString != null)
    		footerBuffer.append(dateString);
    	if (nameString != null)
    		footerBuffer.append(nameString);
    	
    	return footerBuffer.toString();

    }
    
    
    /**
     * Build a report header using HTML. 
     * @return The HTML report header String instance corresponding to
     * the current settings, and the specified printable report.
     */
    public static String buildHeaderHtml(ReportSettings settings, String projectName, boolean cidPrefix)
    {
    	String logoImagePath;
    	String imagePath = null;
        StringBuffer headerBuffer = new StringBuffer();
    	
    	// Custom HTML replaces the whole header. No logos are copied, no attachments are added and
    	// no contact table is built.
    	if (settings.getUseHtmlHeader())
    	{
    		return settings.getHtmlHeader();
    	}
    	
        boolean imgIn = false;

        if (settings.getSelectCompanyLogo())
		{
			if (settings.getSelectCompanyWebLogo())
				logoImagePath = settings.getCompanyWebLogo();
			else if (settings.getSelectCompanyLogo())
				logoImagePath = settings.getCompanyLogo();
			else
				logoImagePath = null;
			
			if (isNotEmpty(logoImagePath))
			{
			    String logoPath = logoImagePath;
				File logoFile = new File(logoImagePath);
				if (logoFile.exists())
				{
					String copyPath = projectName;
					File copyFile = new File(copyPath);
					if (!copyFile.exists())
					{
						copyFile.mkdir();
					}
					
					// The logo is copied into the folder named by projectName, keeping its file
					// name. The img src is then made relative to that folder's parent. For
					// example, projectName "/reports/Proj" and logo "/img/logo.png" give the copy
					// "/reports/Proj/logo.png" and the src "Proj/logo.png".
					boolean success = copyFile(logoPath, copyPath + logoImagePath.substring(
						logoImagePath.lastIndexOf(File.separator)));
					
					// If the copy fails, imagePath stays null and the logo is left out instead of
					// pointing at a missing file.
					if (success)
					{
						int index = copyPath.lastIndexOf(File.separator);
						String folder = copyPath.substring(index + 1, copyPath.length());
						imagePath = folder + "/" + logoImagePath.substring(logoImagePath.lastIndexOf(File.separator) + 1);
					}
					if (isNotEmpty(imagePath))
					{
						headerBuffer.append("<table width=\"100%\"><tr>");
						imgIn = true;
				        headerBuffer.append("<a name=\"top\"></a><td colspan=2 width=\"100%\" align=\"left\"><img src=\"");
				        if (cidPrefix)
				        {
				        	// In email mode the image source is "cid:AWRGENID" plus the attachment
				        	// count taken before this image is added. So the id always equals the
				        	// attachment's 0-based index. With an empty list, the left logo gets
				        	// "cid:AWRGENID0" and the right logo "cid:AWRGENID1". Appending to
				        	// attachments anywhere else between the two calls shifts the
				        	// numbering.
				        	headerBuffer.append("cid:").append("AWRGENID" + attachments.size());
				        	attachments.addElement(imagePath);
				        }
				        else
				        {
					        headerBuffer.append(imagePath);
				        }
				       	headerBuffer.append("\"></td >");   				
					}
				}
				else if (isValidUrl(logoImagePath))
				{					
					if (isNotEmpty(logoPath))
					{
						headerBuffer.append("<table width=\"100%\"><tr>");
						imgIn = true;
						headerBuffer.append("<a name=\"top\"></a><td colspan=2 width=\"100%\" align=\"left\"><img src=\"");
						headerBuffer.append(logoPath);
				       	headerBuffer.append("\"></td >");   				
					}
				}
			}
		}
        // imgIn tells appendLogoCell whether the table row is already open. If it is not,
        // appendLogoCell opens it and adds an empty left cell first, so the right logo stays
        // right-aligned.
        appendLogoCell(headerBuffer, settings, projectName, cidPrefix, imgIn);
        headerBuffer.append("</tr></table>");

        //Header Codes name address etc.
        String address = settings.getCompanyAddress();
        String name = settings.getCompanyName();
        String web = settings.getCompanyWebAddress();
        String clientName = settings.getClientName();
        String clientWeb = settings.getClientWebAddress();
        
        if (isNotEmpty(web) && !web.toLowerCase().matches("\\w+://.*"))
    	{
        	web = "http://" + web;
    	}

        if (isNotEmpty(clientWeb) && !clientWeb.toLowerCase().matches("\\w+://.*"))
    	{
	    	clientWeb = "http://" + clientWeb;
    	}
		headerBuffer.append("<table class=\"style-header\" width=\"100%\">");
		StringBuffer addressLine = null;
		StringBuffer clientLine = null;
		if (isNotEmpty(name))
		{
			addressLine = new StringBuffer();
			addressLine.append(name + "<br>");
		}
		if (isNotEmpty(address))
		{
			if (addressLine == null)
				addressLine = new StringBuffer();
			addressLine.append(address + "<br>");
		}

		if (isNotEmpty(web))
		{
			if (addressLine == null)
				addressLine = new StringBuffer();
			addressLine.append("<a class =\"style-headerfooterlink\" href=\"" + web + "\" target=\"_blank\">" + web + "</a>");
		}

		if (isNotEmpty(clientName))
		{
			clientLine = new StringBuffer();
			clientLine.append(clientName + "<br>");
		}
		
		if (isNotEmpty(clientWeb))
		{
			if (clientLine == null)
				clientLine = new StringBuffer();
			clientLine.append("<a class =\"style-headerfooterlink\" href=\"" + clientWeb + "\" target=\"_blank\">" + clientWeb + "</a>");
		}

		// With no contact details at all, only an empty styled table is emitted.
		if (addressLine == null && clientLine == null)
		{
			headerBuffer.append("</table>");
			return headerBuffer.toString();
		}
		// An empty buffer still produces its cell, so the two 50% columns keep the address on the
		// left and the client on the right.
		if (addressLine == null)
			addressLine = new StringBuffer();

		if (clientLine == null)
			clientLine = new StringBuffer();

        	headerBuffer.append(LINE_SEPARATOR + "<tr>");
		headerBuffer.append(LINE_SEPARATOR + "<td width=\"50%\" valign =\"bottom\" align=\"left\" nowrap>" + addressLine + "</td>");
		headerBuffer.append(LINE_SEPARATOR + "<td width=\"50%\" valign =\"bottom\" align=\"right\" nowrap>" + clientLine + "</td>");
        	headerBuffer.append(LINE_SEPARATOR + "</tr></table>");

		return headerBuffer.toString();
    }
 
    /**
     * This is the right-hand counterpart of the left-logo block in buildHeaderHtml. It uses the
     * same copy, src and cid rules and must be called after that block.
     */
    private static void appendLogoCell(StringBuffer headerBuffer, ReportSettings settings, String projectName, boolean cidPrefix, boolean imgIn)
    {
     	String logoImagePath;
    	if (settings.getSelectClientLogo())
		{
			String imagePath = null;
			if (settings.getSelectClientWebLogo())
				logoImagePath = settings.getClientWebLogo();
			else if (settings.getSelectClientLogo())
				logoImagePath = settings.getClientLogo();
			else
				logoImagePath = null;
			
			if (isNotEmpty(logoImagePath))
			{
				  String logoPath = logoImagePath;
				  File logoFile = new File(logoImagePath);
				if (logoFile.exists())
				{
					String copyPath = projectName;
					File copyFile = new File(copyPath);
					if (!copyFile.exists())
					{
						copyFile.mkdir();
					}
					boolean success = copyFile(logoPath, copyPath + logoImagePath.substring(
						logoImagePath.lastIndexOf(File.separator)));
					
					if (success)
					{
						int index = copyPath.lastIndexOf(File.separator);
						String folder = copyPath.substring(index + 1, copyPath.length());
						imagePath = folder + "/" + logoImagePath.substring(logoImagePath.lastIndexOf(File.separator) + 1);
					}
					
					if (isNotEmpty(imagePath))
					{
					    if (!imgIn)
					    {
						    headerBuffer.append("<table width=\"100%\"><tr>");
						    headerBuffer.append("<td colspan=2 width=\"100%\" align=\"left\"></td>");
					    }
				        headerBuffer.append("<a name=\"top\"></a><td colspan=2 width=\"100%\" align=\"right\"><img src=\"");
				        if (cidPrefix)
				        {
				        	// This uses the same numbering as the left logo: the id is the
				        	// attachment count before the add. That only holds if the id is read
				        	// before addElement runs.
				        	headerBuffer.append("cid:").append("AWRGENID" + attachments.size());
				        	attachments.addElement(imagePath);
				        }
				        else
				        {
					        headerBuffer.append(imagePath);
				        }
				       	headerBuffer.append("\"></td >");   				
					}
				}
				else if (isValidUrl(logoImagePath))
				{
				    if (isNotEmpty(logoPath))
					{
						if (!imgIn)
						{
							headerBuffer.append("<table width=\"100%\"><tr>");
							headerBuffer.append("<td colspan=2 width=\"100%\" align=\"left\"></td>");
						}
				        headerBuffer.append("<a name=\"top\"></a><td colspan=2 width=\"100%\" align=\"right\"><img src=\"");
				        headerBuffer.append(logoPath);
				       	headerBuffer.append("\"></td >");   				
					}
				}
			}
		}
    }
    
    /**
     * This builds the same two-column contact table as buildHeaderHtml, without logos or custom
     * HTML.
     */
    public static String buildKeywordAnalysisHtml(ReportSettings settings)
    {
        String address = settings.getCompanyAddress();
        String name = settings.getCompanyName();
        String web = settings.getCompanyWebAddress();  
        String clientName = settings.getClientName();
        String clientWeb = settings.getClientWebAddress();       
        
        if (isNotEmpty(web) && !web.toLowerCase().matches("\\w+://.*"))
    	{
	    	web = "http://" + web;
    	}

        if (isNotEmpty(clientWeb) && !clientWeb.toLowerCase().matches("\\w+://.*"))
    	{
	    	clientWeb = "http://" + clientWeb;
    	}

		StringBuffer headerBuffer = new StringBuffer();
		headerBuffer.append("<table class=\"style-header\" width=\"100%\">");

		StringBuffer addressLine = null;
		StringBuffer clientLine = null;
		if (isNotEmpty(name))
		{
			addressLine = new StringBuffer();
			addressLine.append(name + "<br>");
		}
		if (isNotEmpty(address))
		{
			if (addressLine == null)
				addressLine = new StringBuffer();
			addressLine.append(address + "<br>");
		}

		if (isNotEmpty(web))
		{
			if (addressLine == null)
				addressLine = new StringBuffer();
			addressLine.append("<a class =\"style-headerfooterlink\" href=\"" + web + "\" target=\"_blank\">" + web + "</a>");
		}
		
		if (isNotEmpty(clientName))
		{
			clientLine = new StringBuffer();
			clientLine.append(clientName + "<br>");
		}
		
		if (isNotEmpty(clientWeb))
		{
			if (clientLine == null)
				clientLine = new StringBuffer();
			clientLine.append("<a class =\"style-headerfooterlink\" href=\"" + clientWeb + "\" target=\"_blank\">" + clientWeb + "</a>");
		}

		if (addressLine == null && clientLine == null)
		{
			headerBuffer.append("</table>");
			return headerBuffer.toString();
		}

        // An empty buffer keeps both 50% cells present, as in buildHeaderHtml.
        if (addressLine == null)
			addressLine = new StringBuffer();

        if (clientLine == null)
			clientLine = new StringBuffer();

		headerBuffer.append(LINE_SEPARATOR + "<tr>");
		headerBuffer.append(LINE_SEPARATOR + "<td width=\"50%\" valign =\"bottom\" align=\"left\" nowrap>" + addressLine + "</td>");
		headerBuffer.append(LINE_SEPARATOR + "<td width=\"50%\" valign =\"bottom\" align=\"right\" nowrap>" + clientLine + "</td>");
		headerBuffer.append(LINE_SEPARATOR + "</tr></table>");

		return headerBuffer.toString();
    }
    
    public static boolean isValidUrl(String path)
    {
    	path = path.trim();
    	String s = path;
    	boolean isValid = false;
    	if (s.length() != 0)
    	{
    		// "\S+://\S+" treats any text around "://" without whitespace as having a scheme.
    		if (!s.matches("\\S+://\\S+"))
    			s = "http://" + path;
    		try
    		{
    			new URL(s);
    			isValid = true;
    		}
    		catch (MalformedURLException ex)
    		{
    			isValid = false;    			
    		}
    	}
    	return isValid;
    }
    
	public static boolean copyFile(String in, String out)
	{
		FileInputStream fis  = null;
		FileOutputStream fos = null;
		try {
		    fis = new FileInputStream(in);
		    // The target is created or overwritten. A missing source or an unwritable target makes
		    // the method return false.
		    fos = new FileOutputStream(out);
		    byte[] buf = new byte[1024];
		    int i = 0;
		    // read returns -1 at end of file, which ends the loop.
		    while ((i=fis.read(buf))>0) {
		        fos.write(buf, 0, i);
		    }
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		catch (IOException ex)
		{
			return false;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
				    fis.close();
				}
				catch (IOException e)
				{
					
				}
			}
			if (fos != null)
			{
			    try
			    {
			    	fos.close();
			    }
				catch (IOException e)
				{
					
				}
			}	
		}
		return true;
	}
    
    public static String buildFooterHtml(ReportSettings settings)
    {
    	
    	if (settings == null)
    		{
    		return "";
    		}
    	
        StringBuffer footerBuffer = new StringBuffer();
		footerBuffer.append("<table class=\"style-footer\" width=\"100%\">");

		// (C) Company Name Full Contact Address
		String address = settings.getFooterText();
        if (isNotEmpty(address))
		{
			String adr = address.replaceAll(getCopyrightSymbol(), "&copy;");    			
			footerBuffer.append(LINE_SEPARATOR + "<tr><td " + 
				"width=\"100%\" align=\"center\" nowrap>" +
				adr + "</td></tr>");
		}

		// Web address
		String web = settings.getCompanyWebAddress();
        if (settings.getAddCompanyWebAddress() && isNotEmpty(web))
		{
			footerBuffer.append(LINE_SEPARATOR + "<tr><td " + 
				"width=\"100%\" align=\"center\" nowrap><a class =\"style-headerfooterlink\" href=\"" + web + "\" target=\"_blank\">" + web + "</a>" +
				"</td></tr>");
		}

		footerBuffer.append("</table>");

		return footerBuffer.toString();
    }
    
    /**
     * Based on the settings specified by the specified report,
     * create an HTML footer.
     * @param report
     * @return a "plain" (for external email messages) footer as an HTML string.
     */
    public static String footerHtmlFor(AbstractReportTemplate report)
    {
        ReportSettings settings = report.getReportSettings();
        if (settings != null)
        {
        	return buildFooterHtml(settings);
        }
        else
        	return "";	
    }

    /**
     * 
     * @param bytes -- The number of bytes of the file to convert, expressed as a Long instance.
     * @return The file size, expressed in megabytes. 
     */
	public static String formatSizeMb(Long bytes)
	{
		if (bytes == null)
			return null;
		
		Long lfileSize = bytes;
			
		if (megabyteFormat == null)
		{
			megabyteFormat = new DecimalFormat("0.0");
		}
			
		// The size is divided by 1024 * 1024 and given one decimal. 1572864 bytes gives "1.5", and
		// a null size gives null.
		double megabytes = ((double) lfileSize.longValue()) / (1024 * 1024);
		return megabyteFormat.format(megabytes);
	}

	public static String projectInfoHtml(ProjectInformation information)
	{
		// Return blank if there's no info.
		if (information == null)
			return "";
		
		// The info map is read by fixed keys: "5" name, "4" description, "0" creation date, "2"
		// last backup, "1" last update, and "3" size. Missing dates show the "unknown" message.
		HashMap projectInfo = information.GetGeneralInformation();
		
		StringBuffer bodyBuf = new StringBuffer();
		bodyBuf.append("<html>");
		bodyBuf.append("<head><STYLE type=\"text/css\">");
	    bodyBuf.append("h2 {font-size:14px; border-width: 0; text-align: left; text-width:bold; font-family: Verdana; margin-top:10px; margin-bottom: 2px} ");
	    bodyBuf.append("div {font-family:Verdana} ");
	    bodyBuf.append("h1 {text-align: left; text-width:bold;font-family:Verdana; font-size:16px; margin-top:0px;} ");
	    bodyBuf.append("body {font-family:Verdana} ");
	    bodyBuf.append("</STYLE></head>");
		
		bodyBuf.append("<h1>");
		bodyBuf.append(Message.Arg(messages, "project.general.info")); //$NON-NLS-1$
		bodyBuf.append("</h1>");
		
		bodyBuf.append("<body>");
        //project name
        bodyBuf.append("<table>");
        bodyBuf.append("<tr><td>");
        bodyBuf.append(divText(Message.Arg(messages, "project.name") + " : " + projectInfo.get("5")));
        //project description
        bodyBuf.append("</td></tr><tr><td>");
        bodyBuf.append(divText(Message.Arg(messages, "event.description") + " : " + projectInfo.get("4")));
        //creation date
        bodyBuf.append("</td></tr><tr><td>");
        bodyBuf.append(divText(Message.Arg(messages, "creation.date") + " : " + ((projectInfo.get("0") == null) ? Message.Arg(messages, "unknown") : projectInfo.get("0"))));
        //last backup
        bodyBuf.append("</td></tr><tr><td>");
        bodyBuf.append(divText(Message.Arg(messages, "lastbackup") + " : " + ((projectInfo.get("2") == null) ? Message.Arg(messages, "unknown") : projectInfo.get("2"))));
        //last update
        bodyBuf.append("</td></tr><tr><td>");
        bodyBuf.append(divText(Message.Arg(messages, "lastupdate") + " : " + ((projectInfo.get("1") == null) ? Message.Arg(messages, "unknown") : projectInfo.get("1"))));
        //project size
        bodyBuf.append("</td></tr><tr><td>");
        Integer size = (Integer)projectInfo.get("3");
        // The size under "3" must be an Integer byte count, or the cast and unboxing fail. 1572864
        // is shown as "1.5" and 0 as "0".
        String projectSize = new DecimalFormat("#.#").format((double)size.intValue()/1048576);
        bodyBuf.append(divText(Message.Arg(messages, "project.size") + " : " + projectSize));
        bodyBuf.append("</td></tr>");
        bodyBuf.append("</table>");
		
		bodyBuf.append("</body>");
		bodyBuf.append("</html>");
		
		return bodyBuf.toString();
	}

	/**
	 * @return true if the string is not null and not empty, false otherwise
	 */
	public static boolean isNotEmpty(String s)
	{
		if(null != s && s.length() != 0)
            return true;
        return false;
		
	}
	
    /**
     * @return the copyright symbol, or "(c)" if it cannot be decoded.
     */
    public static String getCopyrightSymbol()
    {
    	String result = null;
		try
		{
			result = URLDecoder.decode("%C2%A9", "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so the "(c)" fallback is only a
			// guard.
			result = null;
		}

    	if (result != null)
    		return result;
    	else
    		return "(c)";
    }
	
    /**
     * @return table cell with no value.
     */
    public static String emptyCell()
    {
    	return buildEmptyCell(false, false);
    }

    /**
     * @param isAlternate
     * @return cell which can hold data.
     */
    public static String emptyCellFor(boolean isAlternate)
    {
    	return buildEmptyCell(isAlternate, false);
    }
    
    /**
     * @param color - Color object to convert to an HTML string.
     * @return an HTML-formatted color string. 
     */
    public static String toHtmlColor(Color color)
    {
        return "#" + toHexRgb(color); //$NON-NLS-1$
    }
    
    /**
     * @param color -- Color object to convert to hex string.
     * @return the hex triple representing the specified color value.
     */
    public static String toHexRgb(Color color)
    {
    	StringBuffer rgbBuilder = new StringBuffer();
        int rVal = color.getRed();
        int gVal = color.getGreen();
        int bVal = color.getBlue();

    	// Each channel is padded to two lowercase hex digits. Color(5, 10, 255) gives "050aff",
    	// and Color(240, 240, 240) gives "f0f0f0".
    	String rHex = Integer.toHexString(rVal);
    	if (rHex.length() == 1)
    		rgbBuilder.append("0" + rHex); //$NON-NLS-1$
    	else
    		rgbBuilder.append(rHex);
    	
    	String gHex = Integer.toHexString(gVal);
    	if (gHex.length() == 1)
    		rgbBuilder.append("0" + gHex); //$NON-NLS-1$
    	else
    		rgbBuilder.append(gHex);
    	
    	String bHex = Integer.toHexString(bVal);
    	if (bHex.length() == 1)
    		rgbBuilder.append("0" + bHex); //$NON-NLS-1$
    	else
    		rgbBuilder.append(bHex);
    	
    	return rgbBuilder.toString();
    }

    /**
     * @param intVal -- The integer value to be evaluated. 
     * If zero, return dash and not plus one. Otherwise, use increment.
     * 
     * @param plusOne -- If true, add one to the value before returning.
     * @return the formatted integer, or "-" if value is less than zero.
     */
    public static String formatIntOrDash(int intVal, boolean plusOne)
    {
    	// If we want plus one and number is < 0, return dash
    	if ((plusOne) && (intVal < 0))
    				return "-"; //$NON-NLS-1$
    	else if ((!plusOne) && (intVal == 0))
    			return "-"; //$NON-NLS-1$
    	else
    	{
    		// Examples: (-1, true) gives "-", (0, true) gives "1", (0, false) gives "-", and (-3,
    		// false) gives "-3". Without plusOne, only zero becomes a dash.
    		int wrapped = intVal;
    		if (plusOne)
    			wrapped += 1;
    		return Integer.toString(wrapped);
    	}
    }
    
    /**
     * @param floatVal - The float value to be evaluated. 
     * If zero, return dash and not plus one. Otherwise, use increment.
     * @param plusOne -- If true, add one to the returned value for presentation.
     * @return the formatted float, or "-" if value is less than zero.
     */
    public static String formatFloatOrDash(float floatVal, boolean plusOne)
    {
    	// If we want plus one and number is < 0, return dash
    	if ((plusOne) && (floatVal < 0))
    				return "-"; //$NON-NLS-1$
    	else if ((!plusOne) && (floatVal == 0))
    			return "-"; //$NON-NLS-1$
    	else
    	{
    		float wrapped = floatVal;
    		if (plusOne)
    			wrapped += 1;
    		// Examples: (2.5f, true) gives "3.50", and (0f, false) gives "-". Output always has
    		// two decimals through the shared decimalFormat.
    		return decimalFormat.format(wrapped);
    	}
    }
    
    /**
     * @param originalText
     * @return the specified text, HTML-encoded and broken into lines.
     */
    public static String encodeAndBreakLines(String originalText)
    {
    	// Text is split every 80 raw characters before encoding, so an entity is never cut in
    	// half. For example, 170 characters become 80 + "<BR>" + 80 + "<BR>" + 10. originalText
    	// must not be null.
    	if (originalText.length() > LINE_WRAP_WIDTH)
    	{
    		String first = WebUtils.HtmlEncodeSpecialCharacters(originalText.substring(0, LINE_WRAP_WIDTH));
    		String second = originalText.substring(LINE_WRAP_WIDTH, originalText.length());
    		return first + "<BR>" + encodeAndBreakLines(second);
    	}
    	else
    		return WebUtils.HtmlEncodeSpecialCharacters(originalText);
    }

    /**
     * @param isAlternate -- If true, make the row color a alternate color. 
     * If false, use default color.
     * @param hasBottomBorder -- If true, add the bottom border style class to the cell.
     * 
     * @return cell which can hold data.
     */
    public static String buildEmptyCell(boolean isAlternate, boolean hasBottomBorder)
    {
        String cellString;
        // This is the same RGB as alternateRowColor, so HTML cells match the shading of rendered
        // table rows. Change both together.
        String colorHex = (toHexRgb(new Color(240, 240, 240)));
        
        if (isAlternate)
        {
        	// Produce light grey background.
        	cellString = "<td " + //$NON-NLS-1$
        	((hasBottomBorder) ? "class=\"style-bottomborder\" " : "") + 
        	"bgcolor=\"#" + colorHex + "\"" + //$NON-NLS-1$ //$NON-NLS-2$
        	">&nbsp;</td>"; //$NON-NLS-1$
        }
        else
        {
        	// Don't shade background.
        	cellString = "<td " +
        	((hasBottomBorder) ? "class=\"style-bottomborder\" " : "") + 
        	">&nbsp;</td>"; //$NON-NLS-1$
        }

        return cellString;
    }
    
    /**
     * @param iconResourceName -- Name of resource file for image requested.
     * @return the relative path "images/" plus the file name of the specified resource.
     */
    protected static String imagePathFor(String iconResourceName)
    {
        // Return cached name, if found
    	if (imageFileNames == null)
    		imageFileNames = new HashMap();
    	
    	// Cache hits return
        String cachedImageName = (String) imageFileNames.get(iconResourceName);
        if (cachedImageName != null)
        	return cachedImageName;
        
        // Cache miss. Build image path
        String hyperRef = iconResourceName.substring(iconResourceName.lastIndexOf("/") + 1);
        StringBuffer imageHtml = new StringBuffer();
        imageHtml.append("images"); //$NON-NLS-1$
        // The separator is File.separator, so "com/evdevel/ui/images/added.png" becomes
        // "images/added.png" on Unix-like systems and "images\added.png" on Windows.
        imageHtml.append(File.separator);
        imageHtml.append(hyperRef);
        
        // Cache image path
        String imagePath = imageHtml.toString();
        imageFileNames.put(iconResourceName, imagePath); // cache value
        
        return imagePath;

    }
    
	private static PdfPTable createTwoColumnTable() throws DocumentException
	{
		// This creates two equal columns spanning the full page width, used for the logo row.
		PdfPTable table = new PdfPTable(2);
		table.setWidths(new int[]{50,50});
		table.setWidthPercentage(100);
		return table;
	}


	/**
	 * Build a report header for adding to an PDF document.
	 */
	protected static void addHeaderToDocument(Document document, 
			AbstractReportTemplate report, boolean includeName) throws Exception
	{
		PdfPTable headerTable = null;
		PdfPTable logoTable = null;
		
		ReportSettings settings = report.getReportSettings();
		// Header is disabled
		if (settings == null)
		{
			return;
		}
		
		// ---- Add logos ----
		if (settings.getSelectCompanyLogo())
		{
	        // Add first page company logo image.
			String imagePath = settings.getCompanyLogo();
			
			if (isNotEmpty(imagePath))
			{
			    Image image;
				try
				{
				    // Only the primary left logo path is read for PDF output. A missing file or
				    // bad URL skips the logo, and other exceptions propagate.
				    image = Image.getInstance(FileUtils.toUrl(new File(imagePath)));
					image.scalePercent(70);
					
					logoTable = createTwoColumnTable();
					logoTable.addCell(createImageCell(image, PdfPCell.ALIGN_LEFT));
				} 
			    catch (MalformedURLException e)
				{	        
				}
				catch (FileNotFoundException e)
				{
				}
			}		
		}
		
		if (settings.getSelectClientLogo())
		{
			String imagePath = settings.getClientLogo();
			
			if (isNotEmpty(imagePath))
			{
			    Image image;
			    try
			    {
				    image = Image.getInstance(FileUtils.toUrl(new File(imagePath)));
				    image.scalePercent(70);

				    // If there is no left logo, an empty left cell is added first so the right
				    // logo lands in the second column.
				    if (logoTable == null)
				    {
				    	logoTable = createTwoColumnTable();
				    	logoTable.addCell(createEmptyCell(PdfPCell.ALIGN_LEFT));
				    }
				
				    logoTable.addCell(createImageCell(image, PdfPCell.ALIGN_RIGHT));
				} 
			    catch (MalformedURLException e)
				{	        
				}
				catch (FileNotFoundException e)
				{
				}
			}		
		}
		else
		{
			// Empty cell in the top-right.
			if (logoTable != null)
			{
				// This fills the second column when there is no right logo. iText does not render
				// a row that still has missing cells.
				logoTable.addCell(createEmptyCell(PdfPCell.ALIGN_RIGHT));
			}
		}

		if (logoTable != null)
		{
			document.add(logoTable);
		}

		// ---- Add data contact cells ----
		Phrase leftCell = null;
		Phrase rightCell = null;
		
		String value = settings.getCompanyName();
		if (isNotEmpty(value))
		{
			// The leading is 20 points. Later parts are separated by "\n", so each value is on its
			// own line.
			leftCell = new Phrase(20, "");
			leftCell.add(createChunk(value, Color.BLACK, false));
		}
		
		value = settings.getCompanyAddress();
		if (isNotEmpty(value))
		{
			if (leftCell == null)
			{
				leftCell = new Phrase(20, "");
			}
			else
			{
				leftCell.add("\n");
			}
			leftCell.add(createChunk(value, Color.BLACK, false));
		}

		value = settings.getCompanyWebAddress();
		if (isNotEmpty(value))
		{
			if (leftCell == null)
			{
				leftCell = new Phrase(20, "");
			}
			else
			{
				leftCell.add("\n");
			}
			// The scheme is added before createChunk builds a URL anchor from the text, because a
			// bare host name would throw MalformedURLException there.
			if (!value.toLowerCase().matches("\\w+://.*"))
			{
				value = "http://" + value;
			}
			leftCell.add(createChunk(value, Color.BLUE, true));
		}

		value = settings.getClientName();
		if (isNotEmpty(value))
		{
			rightCell = new Phrase(20, "");
			rightCell.add(createChunk(value, Color.BLACK, false));
		}

		value = settings.getClientWebAddress();
		if (isNotEmpty(value))
		{
			if (rightCell == null)
			{
				rightCell = new Phrase(20, "");
			}
			else
			{	
				rightCell.add("\n");
			}
			if (!value.toLowerCase().matches("\\w+://.*"))
			{
				value = "http://" + value;
			}
			rightCell.add(createChunk(value, Color.BLUE, true));
		}
		
		if (leftCell == null && rightCell == null)
		{
			return;
		}

		if (leftCell == null)
		{
			leftCell = new Phrase(20, "");
		}
		if (rightCell == null)
		{
			rightCell = new Phrase(20, "");
		}

		// ---- Add contact table ----
		headerTable = new PdfPTable(2);
		// With includeName, both cells are set right-to-left and their alignments are swapped. The
		// left phrase is aligned right and the right phrase left, so the visual result depends on
		// the run direction.
		headerTable.addCell(createTextCell(leftCell, (includeName) ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT, includeName));
		headerTable.addCell(createTextCell(rightCell, (includeName) ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT, includeName));
		headerTable.setWidths(new int[]{50,50});
		headerTable.setWidthPercentage(100);
		document.add(headerTable);
	}

	private static PdfPCell createEmptyCell(int alignment) throws Exception
	{
		PdfPCell cell = new PdfPCell(new Phrase(""));
		cell.setLeading(12, 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		cell.setHorizontalAlignment(alignment);
		cell.setNoWrap(false);
		return cell;
	}
	
	private static PdfPCell createImageCell(Image image, int alignment) throws Exception
	{
		PdfPCell cell = new PdfPCell(image);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		cell.setHorizontalAlignment(alignment);
		cell.setNoWrap(false);
		return cell;
	}

	private static PdfPCell createTextCell(Phrase phrase, int alignment, boolean rtl) throws Exception
	{
		PdfPCell cell = new PdfPCell(phrase);
		cell.setLeading(12, 0);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		cell.setHorizontalAlignment(alignment);
		cell.setNoWrap(false);
		if (rtl)
		{
			// Run direction affects only how iText lays out the cell's text. The cell still keeps
			// its place in the row.
			cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
		}
		else
		{
			cell.setRunDirection(PdfWriter.RUN_DIRECTION_DEFAULT);
		}
		return cell;
	}
	
	protected static Chunk createChunk(String text, Color color, boolean hasLink) throws Exception
	{
		Font font = getFont(10, Font.NORMAL, color);
		Chunk chunk = new Chunk(text, font);
		if (hasLink)
		{
			// text must be a well-formed URL when hasLink is true, or new URL throws
			// MalformedURLException.
			chunk.setAnchor(new URL(text));
		}
		return chunk;
	}

	
	/**
	 * @param originalFontSize -- size of the main font
	 * @return the font size reduced by two points
	 */
	public static float fontSizeMinusPadding(int originalFontSize)
	{
		// 12 gives 10.0.
		return subtractFloat(originalFontSize, 2f);
	}
	
	/**
	 * @param intSum
	 * @param floatDifference
	 * @return the difference of two numbers.
	 */
	public static float subtractFloat(int intSum, float floatDifference)
	{
		return (intSum - floatDifference);
	}
	
	public static Font getFont(int size, int style, Color color) throws Exception
	{
		Font f = null;
		// Only BOLD and BOLDITALIC have their own caches. Every other style value, ITALIC
		// included, shares plainFonts, and all three caches are keyed by color alone.
		boolean boldOrItalic = false;
		boolean bold = false;
		
		// Find flags based on style
		if (style == Font.BOLDITALIC)
		{
			boldOrItalic = true;
		}
		else if (style == Font.BOLD)
		{
			bold = true;
		}		
		
		if (boldOrItalic)
		{
			// Check for cache miss
			if (boldItalicFonts != null)
			{
				f = (Font) boldItalicFonts.get(color); // Can be null if not found
			}
			else
			{
				// Initialize a new HashMap. We know we have a
				// cache miss if we get in here.
				boldItalicFonts = new HashMap();
			}
			

			if (f == null)
			{
				f = createFont(size, style, color);
				boldItalicFonts.put(color, f);
			}		
		}
		else if (bold)
		{
			// Check for cache miss
			if (boldFonts != null)
			{
				f = (Font) boldFonts.get(color); // Can be null if not found
			}
			else
			{
				// Initialize a new HashMap. We know we have a
				// cache miss if we get in here.
				boldFonts = new HashMap();
			}
			
			if (f == null)
			{
				f = createFont(size, style, color);
				boldFonts.put(color, f);
			}		
		}
		else
		{
			// Check for cache miss
			if (plainFonts != null)
			{
				f = (Font) plainFonts.get(color); // Can be null if not found
			}
			else
			{
				// Initialize a new HashMap. We know we have a
				// cache miss if we get in here.
				plainFonts = new HashMap();
			}

			
			if (f == null)
			{
				f = createFont(size, style, color);
				plainFonts.put(color, f);
			}			
		}

		// Set the appropriate size
		if (f.getSize() != size)
			f.setSize(size);

		// f is the cached instance shared with every earlier caller that used the same style group
		// and color. The setSize above also changes the size of Fonts handed out earlier. Callers
		// therefore have to use a Font before asking for another size.
		return f;
	}
	
	/**
	 * Clear all font caches, so fonts are created again from the
	 * current application settings.
	 * 
	 */
	public static void clearFontCaches()
	{
		// Call this after the PDF font settings change. Cached fonts keep the BaseFont they were
		// created with.
		if (plainFonts != null)
			plainFonts.clear();

		if (boldItalicFonts != null)
			boldItalicFonts.clear();

		if (boldFonts != null)
			boldFonts.clear();
	}
	
	
	private static Font createFont(int size, int style, Color color) throws Exception
	{
		BaseFont base = null;
		ApplicationStorage appStorage = AbstractApplication.GetApplicationStorage();
		
		// PDF_DEFAULT_FONT_KEY defaults to true, so a locale font is used unless a font has been
		// chosen explicitly.
		boolean useDefault = appStorage.getBoolean(PDF_DEFAULT_FONT_KEY, true);
		
		// If using default, pick a locale-appropriate font
        if (useDefault)
        {
        	// The third argument is iText's embed flag. It is true only for Japanese, Korean and
        	// Chinese default locales.
        	base = BaseFont.createFont(getDefaultFontName(), getDefaultEncoding(),
        		isCjkLanguage()); 
        }
        // Otherwise, use external font
        else 
        {
            boolean asianFont = appStorage.getBoolean(PDF_ASIAN_FONT_KEY, false);
            String fontName = appStorage.getString(PDF_FONT_KEY, getDefaultFontName());
            String fontEncoding = appStorage.getString(PDF_FONT_ENCODING_KEY, getDefaultEncoding());
            // Use the string as given font name
    		if (!asianFont){
    			// Map UnicodeH to Identity-H
    			if (fontEncoding.equals("UnicodeH")){
    				// The stored value "UnicodeH" is not an iText encoding name, so it is mapped
    				// to BaseFont.IDENTITY_H before the font is created.
    				fontEncoding = BaseFont.IDENTITY_H;
    			}
                base = BaseFont.createFont(fontName, fontEncoding, BaseFont.NOT_EMBEDDED); 
    		}
    		else{
    			// Asian external fonts are embedded in the PDF, and other external fonts are not.
    			// A font or encoding iText cannot load throws, and the exception propagates to
    			// getFont's caller.
    			base = BaseFont.createFont(fontName, fontEncoding, BaseFont.EMBEDDED);
    		}
        }
        
        return new Font(base, size, style, new BaseColor(color.getRGB()));
	}
	
	public static boolean isCjkLanguage(){
		// This checks only the language of the JVM default locale, not the report's language.
		String lang = Locale.getDefault().getLanguage();
		return (lang.equals("ja") || lang.equals("ko") || lang.equals("zh"));
	}
	
	
	/**
	 * @return the default PDF font name for the default locale's language.
	 */
	public static String getDefaultFontName()
	{
		String lang = Locale.getDefault().getLanguage();
		
		// Japanese
		if (lang.equals("ja"))
		{
			return "HeiseiMin-W3";
		}
		// Korean
		else if (lang.equals("ko"))
		{
			return "HYSMyeongJo-Medium";
		}
		
		else if (lang.equals("zh"))
		{
			// Chinese locales other than TW and CN fall back to Helvetica here. getDefaultEncoding
			// likewise falls back to file.encoding for them.
			String country = Locale.getDefault().getCountry();
			// Traditional
			if (country.equals("TW"))
				return "MSung-Light";
			// Simplified
			else if (country.equals("CN"))
					return "STSong-Light";
			
			// Use fallback for other Chinese locales
			else
				return "Helvetica";
		}
		
		else // use default
		{
			return "Helvetica";
		}
		
	}
	
	
	
	/**
	 * @return the default PDF font encoding for the default locale's language.
	 */
	public static String getDefaultEncoding()
	{
		String lang = Locale.getDefault().getLanguage();
		
		if (lang.equals("ja"))
		{
			return "UniJIS-UCS2-HW-H";
		}
		// Korean
		else if (lang.equals("ko"))
		{
			return "UniKS-UCS2-H";
		}
		
		else if (lang.equals("zh"))
		{
			String country = Locale.getDefault().getCountry();
			// Traditional
			if (country.equals("TW"))
				return "UniCNS-UCS2-H";
			// Simplified
			else if (country.equals("CN"))
					return "UniGB-UCS2-H";
			
			// Use fallback for other Chinese locales
			else
				return System.getProperty("file.encoding");
		}
		
		else // use default
		{
			// For non-CJK languages the JVM's file.encoding charset name is handed to iText as the
			// font encoding.
			return System.getProperty("file.encoding");
		}
		
	}
	
	
	
	/**
	 * Handle the drawing of the specified chart on the 
	 * currently specified and open page. <br><br>
	 * 
	 * @param document
	 * @param writer -- Writer of the PDF document.
	 * @param chart -- JFreeChart representation of the chart concerned.
	 * @param showCaption -- True iff the caption should be drawn
	 * @throws Exception
	 * 
	 * @see PdfWriter
	 * @see ChartRenderer
	 */
	public static void drawChartOnPage(Document document, PdfWriter writer, 
			JFreeChart chart, boolean showCaption) throws Exception
	{
		float leftMargin = document.leftMargin();
		float rightMargin = document.rightMargin();
		float topMargin = document.topMargin();
		float bottomMargin = document.bottomMargin();
		
        // The margins and current height set up the dimension of our chart
        Rectangle rect = document.getPageSize();
        float height = rect.getHeight();
        float width = rect.getWidth();                
        
        float returnWidth = width - leftMargin - rightMargin;
        // The chart gets the page size minus the margins and a 40-point band, plus 20 more points
        // when there is a caption. For example, on a 595x842 page with 36-point margins the chart
        // is 523 by 730 points, or 523 by 710 with a caption.
        float returnHeight = height - topMargin - bottomMargin - 40;
        if (showCaption)
            returnHeight = returnHeight - 20; // If we have a caption, avoid it 
     
        // The bounds span the whole page, and only their width is used to size the graphics area.
        // The chart's draw size comes from the renderer.
        Rectangle2D bounds = new Rectangle2D.Float(0, 0, width, height);
        ChartRenderer renderer = new ChartRenderer(chart,
        		new Dimension((int) returnWidth, (int) returnHeight), bounds);
        
        float x = leftMargin;
        float paddingTop = 20; 
        if (showCaption)
            paddingTop += 20;
        // y is measured from the top of the page: the top margin plus 20 points, plus 20 more with
        // a caption. With a 36-point top margin and a caption, y is 76.
        float y = topMargin + paddingTop;
        
        // Put the chart on the page.
        Graphics2D g2 = writer.getDirectContent().createGraphics((float) bounds.getWidth() + x, 
        		document.getPageSize().getHeight() - y);
        // The graphics area is pageHeight - y tall, so its origin sits y points below the top of
        // the page. Shifting by x puts the chart at the left margin.
        g2.translate(x, 0);

        Dimension2D dimension = renderer.getDrawSize();
        Rectangle2D r2D = new Rectangle2D.Float(0, 0, (float) dimension.getWidth(), (float) dimension.getHeight());
        renderer.getChart().draw(g2, r2D);
        // dispose writes the drawing into the PDF content. Anything drawn on g2 after this point
        // is lost.
        g2.dispose();                
	}
	
	
	
    /**
     * Write the plain text header as a newly opened file.
     * 
     * @param fileWriter - PrintWriter instance for current, open file
     * @param template - Instance of current report template being emitted
     * @param lineBreak - Platform-specific character sequence
     */
    public static void writePlainHeader(PrintWriter fileWriter, AbstractReportTemplate template, String lineBreak)
	{
	    ReportSettings settings = template.getReportSettings();
	    if (settings == null)
            return;
    	
        if (isNotEmpty(settings.getCompanyName()))
            fileWriter.print(settings.getCompanyName() + lineBreak);
        if (isNotEmpty(settings.getCompanyAddress()))
            fileWriter.print(settings.getCompanyAddress() + lineBreak);
        // Website lines end with println, which uses line.separator, not lineBreak.
        if (isNotEmpty(settings.getCompanyWebAddress()))
            fileWriter.println(settings.getCompanyWebAddress());
        if (isNotEmpty(settings.getClientName()))
            fileWriter.print(settings.getClientName() + lineBreak);
        if (isNotEmpty(settings.getClientWebAddress()))
            fileWriter.println(settings.getClientWebAddress());
	}
    
    /**
     * Write the plain text footer to an open file.
     * 
     * @param fileWriter - PrintWriter instance for current, open file
     * @param template - Instance of current report template being emitted
     * @param lineBreak - Platform-specific character sequence
     */
    public static void writePlainFooter(PrintWriter fileWriter, AbstractReportTemplate template, String lineBreak)
	{
	    ReportSettings settings = template.getReportSettings();
	    if (settings == null)
            return;
    	    	
        String footer = settings.getFooterText();
        if (isNotEmpty(footer))
        {
            fileWriter.print(footer + lineBreak);
        }
        String website = settings.getCompanyWebAddress();
        if (settings.getAddCompanyWebAddress() && isNotEmpty(website))
        {
            fileWriter.print(website + lineBreak);
        }
	}
    
    
    public static String buildScheduleHtml(SchedulerTemplate schedule, ReportTemplatesResultSet templates, ProjectResultSet projects)
    {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("<html><body>");
	    // A null schedule still gives an empty html/body document.
	    if (schedule != null)
		{
            buffer.append(buildScheduleTypeHtml(schedule));

            buffer.append(buildProjectListHtml(schedule, projects));
            
            buffer.append(buildStartTimeHtml(schedule));
            
            buffer.append(buildFrequencyHtml(schedule));

            // Type 1 is a backup, which has no report targets
            if (schedule.getType() != 1)
                buffer.append(buildTargetsHtml(schedule, templates, projects));
		}
        buffer.append("</body></html>");
        return buffer.toString();
    }
    
    
    /**
     * Build the html part that displays the targets for the schedule
     * @param template
     * @param reportTemplates
     * @param projectResultSet
     * @return HTML listing the reports generated by the schedule.
     */
    private static String buildTargetsHtml(SchedulerTemplate template, ReportTemplatesResultSet reportTemplates, ProjectResultSet projectResultSet)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<b>"); //$NON-NLS-1$
        buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "rep.menu")); //$NON-NLS-1$
        buffer.append(':'); //$NON-NLS-1$
        buffer.append("&nbsp;"); //$NON-NLS-1$
        buffer.append("</b>"); //$NON-NLS-1$
        buffer.append("<br>"); //$NON-NLS-1$
        
        // Report mode 0 lists nothing. Mode 2 reads report ids from storage, and other modes read
        // them from the template's own project-to-reports table.
        if (template.getReportMode() == 0)
        {
        	buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "afterupdate.noaction"));
        }
    	else if (template.getReportMode() == 2)
        {
            if (template.getIndex() != -1)
            {
                Collection collection = AbstractApplication.GetApplicationStorage().getProjectReportIds(template.getIndex());
                Vector v = collection == null ? new Vector() : new Vector(collection);
                if(v.size() == 0)
                {
                    buffer.append(indent(4));
        	        buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "afterupdate.noaction"));
                }
                else 
                {
                    for (int m = 0; m < v.size(); m++)
                    {
                        // Report ids from storage are numeric Strings, so a non-numeric id throws
                        // NumberFormatException. Ids that match no template are skipped.
                        ReportUITemplate rt = reportTemplates.GetReportTemplate(Integer.parseInt((String)v.get(m)));
                        if (rt != null)
                        {
                            buffer.append(indent(4));
                            buffer.append(rt.GetName());
                            buffer.append("<br>");
                        }
                    }
                }
            }
            else
            {
                // A project id of -1 means the schedule targets a project list. Each project in
                // the list is listed with its reports, even when it has none.
                ProjectList list = AbstractApplication.GetApplicationStorage().getProjectList(template.getProjectListId());
                ArrayList projects = list.GetProjects();
                if (projects != null && projects.size() != 0)
                {
                    Iterator it = projects.iterator();
                    while (it.hasNext())
                    {
                        ProjectListElement element = (ProjectListElement)it.next();
                        ProjectInformation info = element.GetProjectInformation();
                        Collection collection = AbstractApplication.GetApplicationStorage().getProjectReportIds(info.GetProjectId());
                        Vector v = collection == null ? new Vector() : new Vector(collection);
                        
                        buffer.append(indent(4));
                        buffer.append("<u>");
                        buffer.append(info.GetProjectName());
                        buffer.append("</u><br>");
                        for (int m = 0; m < v.size(); m++)
                        {
                            ReportUITemplate rt = reportTemplates.GetReportTemplate(Integer.parseInt((String)v.get(m)));
                            if (rt != null)
                            {
                                buffer.append(indent(8));
                                buffer.append(rt.GetName());
                                buffer.append("<br>");
                            }
                        }
                    }
                }
                else
                {
                    buffer.append(indent(4));
                    buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "afterupdate.noaction")); //$NON-NLS-1$
                    buffer.append("<br>");
                }
            }
            
        }
        else
        {
            if (template.getIndex() != -1)
            {
                Integer integer = template.getIndex();
                // The table is keyed by Integer project id and holds Vectors of Integer template
                // ids.
                Vector v = (Vector)template.getProjectReports().get(integer);
                if (v == null || v.size() == 0)
                {
                    buffer.append(indent(4));
                    buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "afterupdate.noaction")); //$NON-NLS-1$
                }
                else
                {
                    for (int m = 0; m < v.size(); m++)
                    {
                        ReportUITemplate rt = reportTemplates.GetReportTemplate((Integer)v.get(m));
                        if (rt != null)
                        {
                            buffer.append(indent(4));
                            buffer.append(rt.GetName());
                            buffer.append("<br>");
                        }
                    }
                    
                }
            }
            else
            {
                ProjectList list = AbstractApplication.GetApplicationStorage().getProjectList(template.getProjectListId());
                ArrayList projects = list.GetProjects();
                Hashtable hashtable = template.getProjectReports();
                if (projects == null || projects.size() == 0)
                {
                    buffer.append(indent(4));
                    buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "afterupdate.noaction")); //$NON-NLS-1$
                    buffer.append("<br>");
                }
                else
                {
                    Iterator it = projects.iterator();
                    while (it.hasNext())
                    {
                        ProjectListElement element = (ProjectListElement)it.next();
                        ProjectInformation info = element.GetProjectInformation();
                        // Projects with no entry in the table are left out entirely, including
                        // their name.
                        Vector v = (Vector)hashtable.get(info.GetProjectId());
                        if (v == null)
                            continue;
    
                        buffer.append(indent(4));
                        buffer.append("<u>");
                        buffer.append(info.GetProjectName());
                        buffer.append("</u><br>");
                        for (int m = 0; m < v.size(); m++)
                        {
                            ReportUITemplate rt = reportTemplates.GetReportTemplate((Integer)v.get(m));
                            if (rt != null)
                            {
                                buffer.append(indent(8));
                                buffer.append(rt.GetName());
                                buffer.append("<br>");
                            }
                        }
                    }
                }
            }
        }
        
        return buffer.toString();
    }
    
    
    /**
     * @param template
     * @return HTML describing how often the schedule runs.
     */
    private static String buildFrequencyHtml(SchedulerTemplate template)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<b>");
        buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "freq")); //$NON-NLS-1$
        buffer.append("&nbsp;"); //$NON-NLS-1$
        buffer.append("</b>");
        // Frequency 0 is daily, 1 weekly, 2 monthly and 3 one time. Any other value prints only
        // the label.
        switch (template.getFrequency())
        {
            case 0: // daily
            {
                buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.daily")); //$NON-NLS-1$
                buffer.append("&nbsp;"); //$NON-NLS-1$
                buffer.append('-');
                buffer.append("&nbsp;"); //$NON-NLS-1$
                switch (template.getDailyMode())
                {
                    case 0:
                        buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.everyday")); //$NON-NLS-1$
                        buffer.append("<br>");
                        break;
                    case 1:
                        buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.weekdays")); //$NON-NLS-1$
                        buffer.append("<br>");
                        break;
                    case 2:
                        buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.every")); //$NON-NLS-1$
                        buffer.append("&nbsp;"); //$NON-NLS-1$
                        buffer.append(template.getDayInterval());
                        buffer.append("&nbsp;"); //$NON-NLS-1$
                        buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.days")); //$NON-NLS-1$
                        buffer.append("<br>");
                        break;
                }
            }
            break;
            
            case 1: // weekly
            {
                buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.weekly")); //$NON-NLS-1$
                buffer.append("<br>");
            	// The flags are indexed from Sunday, matching the days array. A result longer than
            	// 7 entries would index past it.
            	boolean weekdays[] = SchedulerTemplate.parseWeekdays(template.getWeekdays());
				String days[] = new String[] { 
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.weekly.sunday"), //$NON-NLS-1$ 
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.weekly.monday"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.weekly.tuesday"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.weekly.wednesday"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.weekly.thursday"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.weekly.friday"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.weekly.saturday") //$NON-NLS-1$
				};
				
				boolean first = true;
				for (int i = 0; i < weekdays.length; i++)
				{
					if (weekdays[i])
					{
					    if(first == true)
					    {
					        first = false;
					        buffer.append(indent(4));
					    }
					    else
					        buffer.append(", ");
					    buffer.append(days[i]);
					}
				}
				buffer.append("<br>");
            }
            break;
            
            case 2: // monthly
            {
                buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly")); //$NON-NLS-1$
                buffer.append("&nbsp;"); //$NON-NLS-1$
                buffer.append('-');
                buffer.append("&nbsp;"); //$NON-NLS-1$
                buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.day")); //$NON-NLS-1$
                buffer.append("&nbsp;"); //$NON-NLS-1$
                buffer.append(template.getDayOfMonth());
                buffer.append("&nbsp;"); //$NON-NLS-1$
                buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.ofmonth")); //$NON-NLS-1$
                buffer.append("<br>");
            	// The flags are indexed from January, matching the months array. A result longer
            	// than 12 entries would index past it.
            	boolean monthsFlag[] = SchedulerTemplate.parseMonths(template.getMonths());            	
            	String months[] = new String[] {
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.jan"), //$NON-NLS-1$ 
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.feb"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.mar"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.apr"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.may"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.jun"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.jul"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.aug"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.sep"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.oct"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.nov"), //$NON-NLS-1$
				Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.monthly.dec")}; //$NON-NLS-1$
				boolean first = true;

				for (int i = 0; i < monthsFlag.length; i++)
				{
					if (monthsFlag[i])
					{
					    if(first == true)
					    {
					        buffer.append(indent(4));
					        first = false;
					    }
					    else
					        buffer.append(", ");
					    buffer.append(months[i]);
					}
				}
				buffer.append("<br>");
            }
            break;
            
            case 3: // one time
                buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.update.onetime")); //$NON-NLS-1$
                buffer.append("<br>");
                break;
            
            default:
            break;
        }
        
        return buffer.toString();
    }
    
    /**
     * @param template
     * @return HTML with the start date and time of the schedule.
     */
    private static String buildStartTimeHtml(SchedulerTemplate template)
    {
        StringBuffer buffer = new StringBuffer();
        int date = template.getStartDate();
        JulianDay day = new JulianDay(date);
        buffer.append("<b>");
        String strDate = AbstractApplication.GetDateFormatter().formatDate(day.GetGregorianDate());
        buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.startdate")); //$NON-NLS-1$
        buffer.append(":"); //$NON-NLS-1$
        buffer.append("&nbsp;"); //$NON-NLS-1$
        buffer.append("</b>");
        buffer.append(strDate);
        buffer.append("<br>");
        buffer.append("<b>");
        buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "scheduler.time")); //$NON-NLS-1$
        buffer.append("&nbsp;"); //$NON-NLS-1$
        buffer.append("</b>");
        // Values below 10 get a leading zero, so 9 and 5 print as "09 : 05".
        buffer.append(twoDigits(template.getHour()));
        buffer.append(" : "); //$NON-NLS-1$
        buffer.append(twoDigits(template.getMinute()));
        buffer.append("<br>");
        
        return buffer.toString();
    }
    
    private static String twoDigits(int i)
    {
        return i < 10 ? "0" + i : Integer.toString(i);
    }
    
    /**
     * @param template
     * @return HTML with the kind of the schedule.
     */
    private static String buildScheduleTypeHtml(SchedulerTemplate template)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<b>");

        switch (template.getType())
        {
            case 0: // update
                buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "sch.update")); //$NON-NLS-1$
                break;
            
            case 1: // backup
                buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "sch.backup")); //$NON-NLS-1$
                break;
            
            case 3: // report generation
                buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "sch.rep.gen")); //$NON-NLS-1$
                break;
            
            // Any other type value, including 2, emits an empty bold label.
            default:
            break;
        }
        buffer.append("</b><br>");
        return buffer.toString();
    }
    
    /**
     * @param template
     * @param projects
     * @return HTML naming the project or the project list of the schedule.
     */
    private static String buildProjectListHtml(SchedulerTemplate template, ProjectResultSet projects)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<b>");
        boolean rc = false;
        // A project id of -1 means the schedule runs on a project list, not a single project.
        if (template.getIndex() == -1)
            rc = true;
        if (rc)
        {
            ProjectList list = AbstractApplication.GetApplicationStorage().getProjectList(template.getProjectListId());
            buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "prj.list") + ":");
            buffer.append("&nbsp;");
            buffer.append("</b>");
            buffer.append(list.GetName());
            buffer.append("<br>");

            ArrayList projectArray = list.GetProjects();
            Iterator it = projectArray.iterator();
            // hasPrj stays true only when no project with information was listed. In that case a
            // blank line is added.
            boolean hasPrj = true;
            while (it.hasNext())
            {
                ProjectListElement element = (ProjectListElement) it.next();                        
                ProjectInformation info = element.GetProjectInformation();
                if (info == null)
                    continue;
                hasPrj = false;
                buffer.append(indent(4));
                buffer.append(info.GetProjectName());
                buffer.append("<br>");
            }
            if(hasPrj)
                buffer.append("<br>");
        }
        else
        {
            buffer.append(Message.Arg(AbstractApplication.GetResourceBundle(), "prj.menu")); //$NON-NLS-1$
            buffer.append(":"); //$NON-NLS-1$
            buffer.append("&nbsp;"); //$NON-NLS-1$
            buffer.append("</b>");
            buffer.append(projects == null ? null : projects.GetProjectName(template.getIndex()));
            buffer.append("<br>");
        }
        
        return buffer.toString();
    }

    /**
     * @param count
     * @return count occurrences of &nbsp; characters. 
     */
    private static String indent(int count)
    {
        // indent(4) gives four "&nbsp;", and indent(0) gives "".
        if (count == 1)
            return "&nbsp;"; //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer();
        
        for (int i = 0; i < count; i++)
        {
            buffer.append("&nbsp;"); //$NON-NLS-1$
        }
        return buffer.toString();
    }
	   
    /**
     * @param pane - extended filter pane containing current filter of list
     * @param url - the url to check
     * @return true if url matches filter
     * 
     * If filter is null or empty, this url is always considered to match filter
     */
    public static boolean matchesFilter(ExtendedFilterPane pane, String url)
    {
    	if (pane == null)
    		return true;
    	
    	if (url == null)
    		return true;
    	
    	String txt = pane.GetFilterText();
    	if (txt == null || txt.length() == 0)
    		return true;
    		
    	// Selections outside 0..3 keep this value, so unknown criteria match everything.
    	boolean ret = true;
    	String cmpURL = WebUtils.GetURLWithoutProtocol(url);
    	int index = pane.GetSelectedSubCriteria();
    	switch (index)
    	{
    		//filter contains text
    		case 0:
				ret = cmpURL.toLowerCase().indexOf(txt.toLowerCase()) != -1;
				break;
				
    		//equals
    		case 1:
				ret = cmpURL.toLowerCase().equals(txt.toLowerCase());	
				break;
				
    		//begins with
    		case 2:
				ret = cmpURL.toLowerCase().startsWith(txt.toLowerCase());	
				break;
			
    		//expression
    		case 3:
    			
      			try
      			{
  					// Unlike the other criteria, this is case-sensitive and must match the whole
  					// URL without its protocol.
  					ret = cmpURL.matches(txt);
      			}
    			
    			catch (Exception ignored)
    			{
    				// An invalid expression, such as an unclosed group, counts as a match, so the
    				// list does not empty while the user is typing.
    				ret = true;    				
    			}	
				break;
    	}
    	return ret;
    }
    
    /**
     * @param pane - simple filter pane containing current filter of list
     * @param url - the url to check
     * @return true if url matches filter
     * 
     * If filter is null or empty, this url is always considered to match filter
     */
    public static boolean matchesSimpleFilter(FilterPane pane, String url)
    {
    	if (pane == null)
    		return true;
    	
    	if (url == null)
    		return true;
    	
    	String txt = pane.GetFilterText();
    	if (txt == null || txt.length() == 0)
    		return true;
    	    		
    	int index = pane.GetSelectedIndex();
    	String cmpURL = WebUtils.GetURLWithoutProtocol(url);
    	
    	switch (index)
    	{
    		// No selected criterion rejects every URL. Unknown indexes also fall through to false
    		// below, unlike matchesFilter.
    		case -1://------------------------
    			return false;
				
    			//filter contains text
    		case 0://------------------------
				return cmpURL.toLowerCase().indexOf(txt.toLowerCase()) != -1;
				//equals    			
    		case 1://------------------------ 
				return cmpURL.toLowerCase().equals(txt.toLowerCase());	

				//begins with    			
    		case 2://------------------------
				return cmpURL.toLowerCase().startsWith(txt.toLowerCase());					
			
    			
    			//expression		    		
    		case 3://------------------------
    			try
    			{
					return cmpURL.matches(txt);
    			}
    			catch (Exception ignored)
    			{
    			}
    			
				// An invalid expression counts as a match here too.
				return true;			
    	}    	
    	
    	return false;
    }

    /**
     * @return the color used to shade alternate rows
     */
	public static Color getAlternateRowColor() 
	{
		return alternateRowColor;
	}

	public static String buildKeywordAnalysisPage(AnalysisDisplayStructure analysisDisplay)
	{
		StringBuffer printResultBuffer = new StringBuffer();
		printResultBuffer.append("<html><body style=\"font-family:Verdana;\">");
		
		// Target URL
		printResultBuffer.append(buildAnalysisRow("kw.analysis.url", analysisDisplay.getUrl()));
		
		// Return code
		printResultBuffer.append(buildAnalysisRow("kw.analysis.returncode", analysisDisplay.getReturnCode() + ""));			

		// The details are shown only for a fetched page. A failure is reported in preference to a
		// timeout below.
		if (!(analysisDisplay.isFailed()) && !(analysisDisplay.isTimedOut()))
		{	
			// Parent domain
			printResultBuffer.append(buildAnalysisRow("kw.analysis.parentdomain", WebUtils.GetDomain(analysisDisplay.getUrl())));
			
			// Successful query
			
			// IP
			printResultBuffer.append(buildAnalysisRow("kw.analysis.ip", analysisDisplay.getIp()));

			// Page size
			printResultBuffer.append(buildAnalysisRow("kw.analysis.pagesize", (analysisDisplay.getPageSize() / 1024) + ""));
			// The size is in whole kilobytes by integer division. 204800 bytes shows 200 with no
			// warning, while 205824 shows 201 and warns.
			if ((analysisDisplay.getPageSize() / 1024) > LARGE_PAGE_KB)
			{
				String keyMessage =  Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.pagetoolarge");
				String detailMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.pagetoolarge1", (analysisDisplay.getPageSize() / 1024) + "");
				printResultBuffer.append(buildKeywordWarning(keyMessage, detailMessage));
			}

			// Title
			printResultBuffer.append(buildAnalysisRow("kw.analysis.title", analysisDisplay.getTitle()));
			// getTitle, getAuthor, getKeywords and getRobots must be non-null here, because their
			// lengths are read directly.
			if ((analysisDisplay.getTitle().length()) > MAX_TITLE_CHARS)
			{
				String keyMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.title.too.long");
				String detailMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.title.too.long1", 
						analysisDisplay.getTitle().length() + "", MAX_TITLE_CHARS + "");
				printResultBuffer.append(buildKeywordWarning(keyMessage, detailMessage));
			}

			// Description
			printResultBuffer.append(buildAnalysisRow("kw.analysis.mdesc", analysisDisplay.getDescription()));

			// Author
			printResultBuffer.append(buildAnalysisRow("kw.analysis.mauthor", analysisDisplay.getAuthor()));
			if (analysisDisplay.getAuthor().length() == 0)
			{
				String keyMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.meta.author.notfound");
				String detailMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.meta.author.notfound1");
				printResultBuffer.append(buildKeywordWarning(keyMessage, detailMessage));
			}

			// Keyword(s)
			printResultBuffer.append(buildAnalysisRow("kw.analysis.mkeywords", analysisDisplay.getKeywords()));
			if (analysisDisplay.getKeywords().length() == 0)
			{
				String keyMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.meta.kw.notfound");
				String detailMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.meta.notfound1");
				printResultBuffer.append(buildKeywordWarning(keyMessage, detailMessage));
			}
			else if (analysisDisplay.getKeywords().length() > MAX_KEYWORDS_CHARS)
			{
				String keyMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.meta.kw.too.long");
				String detailMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.meta.kw.too.long1", 
						analysisDisplay.getKeywords().length() + "", MAX_KEYWORDS_CHARS + "");
				printResultBuffer.append(buildKeywordWarning(keyMessage, detailMessage)); 
			}                  

			// Robots
			printResultBuffer.append(buildAnalysisRow("kw.analysis.mrobots", analysisDisplay.getRobots()));
			if (analysisDisplay.getRobots().length() == 0)
			{
				String keyMessage =  Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.meta.robots.notfound");
				String detailMessage = Message.Arg(AbstractApplication.GetResourceBundle(), "kw.analysis.meta.notfound1");
				printResultBuffer.append(buildKeywordWarning(keyMessage, detailMessage));
			}

			// Nofollow
			printResultBuffer.append(buildAnalysisRow("kw.analysis.nofollow", Message.Arg(
                ReportHtmlBuilder.messages, analysisDisplay.isNoFollow() ? "yes" : "no")));

			// Page rank
			printResultBuffer.append(buildAnalysisRow("kw.analysis.pagerank", analysisDisplay.getPageRank() >= 0
				? (analysisDisplay.getPageRank() + "")
				: Message.Arg(ReportHtmlBuilder.messages, "n.a")));

			// Alexa rank
			printResultBuffer.append(buildAnalysisRow("kw.analysis.alexarank", analysisDisplay.getAlexaRank() >= 0
				? (analysisDisplay.getAlexaRank() + "")
				: Message.Arg(messages, "n.a")));			
		}
		else
		{
			//failed:
			String timeoutMessage = null;
			if (analysisDisplay.isFailed())
	            timeoutMessage = Message.Arg(messages, "kw.analysis.failed"); //$NON-NLS-1$
	        else 
	            timeoutMessage = Message.Arg(messages, "kw.analysis.timedout"); //$NON-NLS-1$            

			printResultBuffer.append("<b>");
			printResultBuffer.append("<font color=RED>");
			printResultBuffer.append(timeoutMessage);
			printResultBuffer.append("</font>");
			printResultBuffer.append("</b>");
		}
		
		// End HTML
		printResultBuffer.append("</body></html>");
		
		return printResultBuffer.toString();		
	}
	
	
	/**
	 * Build a warning message that notes an issue.
	 * 
	 * @param rawWarningTitle
	 * @param rawWarningDetail
	 * @return the warning as HTML.
	 */
	private static String buildKeywordWarning(String rawWarningTitle, String rawWarningDetail)
	{
		StringBuffer keywordWarningBuf = new StringBuffer();
        keywordWarningBuf.append("<b>");
        keywordWarningBuf.append("<font color=RED>");
        keywordWarningBuf.append(rawWarningTitle);
        keywordWarningBuf.append("</font>");
        keywordWarningBuf.append("</b>");
        keywordWarningBuf.append("<br>");
        keywordWarningBuf.append(rawWarningDetail);
        keywordWarningBuf.append("<br><br>");     
                      
        return keywordWarningBuf.toString();
	}
	
	private static String buildAnalysisRow(String rawLabel, String rawValue)
	{	
		// A null or whitespace-only value drops the whole row, label included. The value is
		// XML-encoded, and the label comes from messages.
		if ((rawValue == null) || (rawValue.trim().length() == 0))
		{
			return "";
		}
		
		return ("<b>" + Message.Arg(messages, rawLabel) + "</b>" + NBSP + 
		WebUtils.XmlEncodeSpecialCharacters(rawValue) + "<br>");
	}

	/**
	 * @param row -- Row number of row for which designated background color is needed (0-counted).
	 * @param cellRenderer -- A cell renderer (usually a DefaultTableCellRenderer) with a background
	 * color for even lines.
	 * @return the color used for the row either in table rendering or printing.
	 * 
	 * @see alternateRowColor, DefaultTableCellRenderer, pickRowColor
	 */
	public static Color getRowColorFor(int row, JComponent cellRenderer)
	{
		return pickRowColor(row, cellRenderer.getBackground());
	}
	
	/**
	 * @param row -- Row number of row for which designated background color is needed (0-counted).
	 * @param evenRowColor -- The background color for this table's renderer (or the renderer
	 * of the JComponent passed to getRowColorFor).
	 * 
	 * @return the color used for the row either in table rendering or printing.
	 * 
	 * @see getRowColorFor, pickRowColor
	 */
	public static Color pickRowColor(int row, Color evenRowColor)
	{
		// It has the color of a (table) component's background, 
		// for the report in general.
		if (row%2 == 0)
		{
			// Rows 0, 2, 4 keep the renderer's background, and odd rows get alternateRowColor. A
			// negative odd row also gets the alternate color, since -1 % 2 is -1.
			return evenRowColor;
		}
		// It has the color of an alternate row
		else
		{
			return getAlternateRowColor();
		}
	}
	
	/**
	 * Build an HTML stylesheet for a particular HTML page.  
	 * 
	 * @return the head section of an HTML body containing a CSS stylesheet.
	 */
	public static String buildStyleHead()
	{
		StringBuffer buffer = new StringBuffer();		
		buffer.append("<head><STYLE type=\"text/css\">");

		buffer.append("h2 {font-size:14px; border-width: 0; text-align: left; text-width:bold; font-family: Verdana; margin-top:10px; margin-bottom: 2px} ");
		buffer.append("h1 {text-align: left; text-width:bold;font-family:Verdana; font-size:16px; margin-top:0px;} ");
		buffer.append("div {font-family:Verdana} ");
		buffer.append("body {font-family:Verdana} ");
		buffer.append(".style-0 { font-family:'Arial'; font-size:18pt; font-weight:bold; color:black; vertical-align:middle; text-align:left; }");    
		buffer.append(".style-1 { font-family:'Arial'; font-size:16pt; font-weight:bold; color:black; vertical-align:middle; text-align:left; }");    
		buffer.append(".style-2 { font-family:'Verdana'; font-size:14pt; font-weight:normal; color:black; vertical-align:middle; text-align:left;" +
				" }");    

		buffer.append("</STYLE></head>");    

		return buffer.toString();
	}

	
    /**
     * Output a table row element using the specified cssClassName as
     * the name of the CSS element used to by HTML engines to format text.
     * 
     * @param cssClassName
     * @param value
     * @return table row as string.
     */
    protected static String buildRow(String cssClassName, String value)
    {
		return buildStyledRow(cssClassName, value, null);
    }

	
    /**
     * Output a table row element using the specified value as the only
     * table entry. For complex rows, must build custom HTML, of course.
     * 
     * @param cssClassName (CSS class, or inline style if a color is given)
     * @param value (string value of the cell)
     * @param renderingColor
     */ 
    protected static String buildStyledRow(String cssClassName, String value, Color renderingColor)
    {
    	return buildIndentedRow(cssClassName, value, renderingColor, "&nbsp;&nbsp;&nbsp;");
    }
    
    /**
     * Output a table row element using the specified value as the only
     * table entry, and allowing the indent to be specified.
     * For complex rows, must build custom HTML, of course.
     * 
     * @param cssClassName (CSS class, or inline style if a color is given)
     * @param value (string value of the cell)
     * @param renderingColor
     * @param indentation
     */ 
    protected static String buildIndentedRow(String cssClassName, 
    		String value, 
    		Color renderingColor,
    		String indentation)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("<tr>"); // Open row
        // renderingColor itself is never written. Its presence only makes cssClassName go into an
        // inline style attribute instead of a class attribute.
        if (renderingColor != null)
        	buf.append("<td style=\"" + cssClassName + "\">" +        	
        	indentation);
        else
        	buf.append("<td class=\"" + cssClassName + "\">" +        	
        		indentation);
        buf.append(value);
        buf.append("</td></tr>"); // Close row
        return buf.toString();
    }
    
    /**
     * A simple convenience method to save typing the same
     * ternary choice every time we use yes/no language specific keys.
     * 
     * @param askCondition -- condition label to identify.
     * @return "no" or "yes" language specific strings. 
     */
    public static String yesNo(boolean askCondition)
    {
    	return (askCondition) ? 
        	Message.Arg(messages, "yes") : Message.Arg(messages,("no"));        		
    }
    
    /**
     * Set the static trim spaces from report name property.
     * 
     * @param trimSpacesFromReportName true if we trim spaces, false otherwise
     */
    public static void setTrimSpacesFromReportName(boolean trimSpacesFromReportName)
    {
        AbstractApplication.GetApplicationStorage().setBoolean(TRIM_SPACES_KEY, trimSpacesFromReportName);
    }
    
    /**
     * @return whether we trim spaces from the report name
     */
    public static boolean getTrimSpacesFromReportName()
    {
        return AbstractApplication.GetApplicationStorage().getBoolean(TRIM_SPACES_KEY, DEFAULT_FALSE);
    }

    /**
     * Open a text file for saving or publishing text. The file is a blank file, so any prior
     * content is discarded.
     * 
     * @param file
     * @param charsetName
     * @param writeBOM
     * @return a writer for the file.
     * @throws IOException
     */
    public static PrintWriter openWriter(File file, String charsetName, boolean writeBOM) throws IOException 
    {
        OutputStream out = new FileOutputStream(file);
        // UTF-8 byte order mark
        if(writeBOM)
        {
            // These are the UTF-8 byte order mark bytes, written before the writer exists so they
            // come first. They are written whatever charsetName is.
            out.write(new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF});
        }
          
  	  // Output is buffered, so the caller must close or flush the writer before the file is
  	  // complete.
  	  PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, charsetName)));		    	
  	  
        return writer;
    }
    
    /**
     * Ask users whether to actually send the email message associated with the specified report. <br><br>
     * 
     * The dialog is shown only when the UI is shown, no project update is running
     * and the report asks for a confirmation. <br><br>
     * 
     * @param report -- The AbstractReportTemplate being considered for emailing. 
     * @param emailMessage -- The final user feedback which will be displayed in a 
     * 						  Yes/No dialog box to encourage users to double-check their
     * 						  recipients, etc. 
     * 
     * @return true if no dialog is shown. Otherwise,
     * return true iff the "Yes" (true, send email) button is clicked on the dialog box. 
     * 
     * @see JOptionPane#showConfirmDialog
     */
    public static boolean confirmSendEmail(AbstractReportTemplate report, String emailMessage)
    {
        if (emailMessage == null || report == null)
            return true;
    	
       	if (AbstractApplication.ShowUI() && !AbstractProject.isUpdateRunning() && report.isSendEmailConfirmation())
    	{
			// Closing the dialog without choosing counts as "No" and returns false.
			if(JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(),
    	    		emailMessage,
					Message.Arg(messages, "addressbook.email"), //$NON-NLS-1$
	    	        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
    		{
    	    	return true;
    		}
    		else
    		{
    			return false;
    		}
	    }
        else
        	return true;
    }
    
    public static void setInsertCsvValuesIntoQuotes(boolean value) {
    	AbstractApplication.GetApplicationStorage().setBoolean(CSV_QUOTE_KEY, value);
    }
    
    public static boolean isInsertCsvValuesIntoQuotes() {
    	boolean value = AbstractApplication.GetApplicationStorage().getBoolean(CSV_QUOTE_KEY, DEFAULT_FLAG);
    	
    	return value;
    }
    
    public static String csvQuote(Object obj) {
    	String result;
    	if (obj == null) { 
    		result = ""; //$NON-NLS-1$
    	}
    	else { 
    		// The setting is read from storage on every call.
    		if (isInsertCsvValuesIntoQuotes()) {
    			String str = obj.toString();
        		// Embedded quotes are doubled inside the wrapping quotes. He said "hi" becomes "He
        		// said ""hi""".
        		str = str.replaceAll("\"", "\"\""); //$NON-NLS-1$ //$NON-NLS-2$
        		result = "\"" + str + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        	}
        	else {
        		result = obj.toString();
        	}
    		
    	}
		return result;
    }
}
