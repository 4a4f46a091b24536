/*
 * Writes a referrers report as HTML to as many as two files at once: the report's own output file
 * and a temporary HTML file for e-mail. The constructor picks the outputs from the template flags
 * and opens a UTF-8 writer for each. Each public write method then sends the same markup to every
 * open output, passing true for the e-mail copy where the helper takes a flag. The calls are meant
 * to run in order: AddHeader, then either AddNoDataMessage or writeReferrer with endRow per entry,
 * then AddFooter and Close. writeHeader opens nested tables that only writeFooter closes, so
 * skipping or reordering calls yields unbalanced HTML.
 */
package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Report writer whose state is two independent writer and flag pairs plus a date stamp fixed at
 * construction.
 */
public class HtmlReferrersReport implements ReferrerReportWriter {
   
    
    /**
     * Supplies the template that drives every choice below and the primary output path.
     */
    private ReferrersInfoReport source;
    
    /**
     * This report has two independent outputs: <br>
     * 
     * -primary, written to the report output file (save, zip, upload as zip, FTP or open)
     * -secondary, a temporary HTML file used for e-mail when not zipped
     * 
     * Write will happen in both Streams, depending on the respective booleans
     * 
     */
    private boolean hasPrimaryOutput;
    /**
     * Stays null when hasPrimaryOutput is false, which is why every use is guarded by that flag
     * rather than a null check.
     */
    private PrintWriter primaryWriter;
    private boolean hasSecondaryOutput;
    private PrintWriter secondaryWriter;
    
    /**
     * Formatted once in the constructor, so both outputs and all header rows show the same moment.
     */
    private String dateStamp;
    /**
     * Printed in order inside the STYLE block by writeStyles. Some entries hold several rules; for
     * instance style-2a, style-2a-right and style-2-right, used by the entry table, are defined
     * inside the style-change entry. A class renamed in writeEntryTable must be renamed here as
     * well.
     */
    private final String[] styleRules = {
        ".style-0 { font-family:'Arial'; font-size:18pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; }",
        ".style-1 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:center; }",
        ".style-2 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:left;} .style-2:visited{}.style-2:active{}.style-2:hover{}",
        ".style-3 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
        ".style-4 { font-family:'Arial'; font-size:10pt; color:#009900; vertical-align:middle;text-decoration:none;} ",
        ".style-5 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:right; } ",
        ".style-6 { font-style: italic; font-weight: bold;}",
        ".style-7 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; border-bottom:1px solid #666666;} .style-8 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right; border-bottom:1px solid #666666;} .style-se { font-family:'Arial'; font-size:10pt; vertical-align:middle; font-weight:bold; color:black; line-height=12pt;} ",
        ".style-query { font-family:'Arial'; font-size:10pt; vertical-align:middle;color:black; line-height=12pt; text-decoration:none;} ",
        ".style-table {border-spacing:0pt; padding-left:0pt; padding-right:0pt } ",
        ".style-hl { font-family:'Arial'; font-size:10pt;font-style: italic; font-weight: bold;}",
        ".style-normal { font-family:'Arial'; font-size:10pt; vertical-align:middle;text-align:left;}",
        ".style-change { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; border-bottom:1px solid #666666;} .style-3:visited{}.style-3:active{}.style-3:hover{}.style-2a { font-family:'Arial'; font-size:10pt; font-weight:regular; color:black; vertical-align:middle; text-align:left;} .style-2a-right { font-family:'Arial'; font-size:10pt; font-weight:regular; color:black; vertical-align:middle; text-align:right;} .style-2-right { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right;} ",
        ".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ",
        ".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ",
        ".style-bottomborder {border-bottom: 1px solid #666666;} ",
        ".style-topborder {border-top: 1px solid #666666;} ",
        ".style-headerfooterlink {text-decoration:none;}",
        ".style-general { font-family:'Arial'; color:black;font-size:10pt; border-bottom:0px; border-top:0px; vertical-align:middle; text-decoration:none; padding-top:0px; padding-bottom:0px; margin-top:0px; margin-bottom:0px} .style-general:visited{}.style-general:active{}.style-general:hover{}"
        
    };
  
    

    public HtmlReferrersReport(ReferrersInfoReport source)  throws IOException {
        this.source = source;

        // E-mail alone turns on the temporary copy; e-mail together with zip leaves it off.
        hasSecondaryOutput = this.source.getTemplate().isEmail() && ! this.source.getTemplate().isZip();
        // Any one of the five flags is enough. If neither output is enabled, no file is opened and
        // every later call writes nothing.
        hasPrimaryOutput = this.source.getTemplate().isSave() || this.source.getTemplate().isZip() || this.source.getTemplate().isUploadAsZip() || this.source.getTemplate().isUseFtp() || this.source.getTemplate().isOpen();
        
        if(hasPrimaryOutput){
            // Opening the stream creates the file or truncates an existing one. UTF-8 here matches
            // the charset declared in the header's meta tag.
            primaryWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
			    new FileOutputStream(this.source.getOutputPath()), "utf-8")));
        }
        if(hasSecondaryOutput){
            String tempPath = this.source.getTemplate().getTempHtmlPath();
            File temp = new File(tempPath);
            File parent = temp.getParentFile();
            
            // Creates missing directories so the FileOutputStream below can open the file. The
            // mkdirs result is not checked; a failure shows up as the IOException caught below.
            if( ! parent.exists()){
                parent.mkdirs();
            }
            
            try {
                secondaryWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(this.source.getTemplate().getTempHtmlPath()), "utf-8")));
            } catch (IOException e) {
                // The caller gets no object back when the constructor throws, so it can never call
                // Close; the primary file is closed here before rethrowing.
                if(primaryWriter != null)
                    primaryWriter.close();
                throw e;
            }
            
        }
        dateStamp = Application.GetDateFormatter().format(new Date());
    }  
    
    

    @Override
    public void AddHeader() {
        // Must be the first write, because it opens the html document and the table structure that
        // later rows go into.
        if(hasPrimaryOutput)
            writeHeader(primaryWriter, false);
        
        if(hasSecondaryOutput)
            writeHeader(secondaryWriter, true);
    }
    
    
    /**
     * Emits the head with inline styles, then the body with a go-to-top link and a "top" anchor,
     * then a centered 800-wide title table. internalLinksOnly is passed only to gotoTopLink. The
     * method ends with an open table, row, cell and inner table that entries fill and writeFooter
     * closes.
     */
    private void writeHeader(PrintWriter writer, boolean internalLinksOnly){
        String gotoTop = ReportRenderer.gotoTopLink(this.source.getTemplate(), internalLinksOnly);  
        
        writer.println("<html>"
		+ "<head>"
		+ "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">"
		+ "<title>" + this.source.getTemplate().getTitle() + "</title>");

        //css styles (document-wide)
        writer.println("<STYLE TYPE=\"text/css\">" + ReportRenderer.LINE_BREAK + "<!--");
        writeStyles(writer); //css styles (document-wide)
        
        String templateName = this.source.getTemplate().getName();
        // A template without a name shows the "new.template" message in the subtitle row.
        if(templateName == null)
            templateName = Message.Arg(AbstractApplication.getMessages(), "new.template");
        
        writer.print( "-->"
                + ReportRenderer.LINE_BREAK
                + "</STYLE>" + ReportRenderer.LINE_BREAK
                + "</head>" 
                + "<body>"
                + gotoTop
                + "<p>" + ReportRenderer.LINE_BREAK
                + "<a name=\"top\"></a>"
                + "<center><table width=\"800\">");
        
        // Three full-width rows (colspan 11) hold the title, template name and date. The date cell
        // is left open so the next print can append header details before closing it.
        writer.print("<tr class=\"style-normal\">" + ReportRenderer.LINE_BREAK
		+ "<td width=\"100%\" "
		+ " colspan=\"11\" class=\"style-0\">"
		+ this.source.getTemplate().getTitle() + "</td></tr>" + ReportRenderer.LINE_BREAK
		+ "<td width=\"100%\" " + " colspan=\"11\" class=\"style-1\">"
		+ templateName + "</td></tr>" + ReportRenderer.LINE_BREAK
		+ "<td width=\"100%\" " + " colspan=\"11\" class=\"style-1\">"
		+ dateStamp);

        // Closes the title table and opens the three nested levels whose closing tags are printed
        // by writeFooter.
        writer.print( ReportRenderer.headerDetails(this.source.getTemplate())
                + "</td></tr></table>"
                + "<table width=\"800\">" + ReportRenderer.LINE_BREAK
                + "<tr class=\"style-normal\" width=\"100%\">"
                + "<td width=\"100%\" valign=\"top\">"
                + "<table width=\"800\" cellspacing=\"0\" cellpadding=\"0\">" + ReportRenderer.LINE_BREAK );
       
        // Spacer row that separates the header from the first entry.
        writeSeparator(writer);
    }
    
    /**
     * Writes an empty row 10 pixels high into the innermost table; it is used after the header and
     * after every entry.
     */
    private void writeSeparator(PrintWriter writer){
        writer.print("<tr class=\"style-normal\" height=10>" + ReportRenderer.LINE_BREAK  );
        writer.print( "<td></td></tr>" + ReportRenderer.LINE_BREAK);
    }
    
           

    
    @Override
    public void AddNoDataMessage() {
       // Looked up once and written to both outputs; only the primary row carries the style-normal
       // class.
       String noData = Message.Arg(Application.getMessages(), "nodata.refinfo");
        if(hasPrimaryOutput){
            primaryWriter.print("<tr class=\"style-normal\">");
            primaryWriter.print("<td colspan=\"11\" align=\"left\">");
            primaryWriter.print(noData);
            primaryWriter.print("</td>");
            primaryWriter.println("</tr>");
        }

        if(hasSecondaryOutput){
            secondaryWriter.print("<tr>");
            secondaryWriter.print("<td colspan=\"11\" align=\"left\">");
            secondaryWriter.print(noData);
            secondaryWriter.print("</td>");
            secondaryWriter.println("</tr>");
        }
    }

    /**
     * Writes one entry to each open output; index is expected to be zero-based, as
     * writeReferrerEntry assumes.
     */
    public void writeReferrer(ReferrerRecord referrer, int index, boolean addInExcel){
        if(hasPrimaryOutput)
            writeReferrerEntry(primaryWriter, index, referrer, false, addInExcel);
        if(hasSecondaryOutput)           
            writeReferrerEntry(secondaryWriter, index, referrer, true, addInExcel);
    }


    public void writeReferrerEntry(PrintWriter writer,  int index, ReferrerRecord referrer, boolean reverseOrder, boolean addInExcel) {
         // flag from the zero-based index; the entry itself is numbered from one
         boolean flagger = (index++) % 2 == 0;
         // For index 3, flagger is false and the entry is printed as "4."; index 0 gives true and
         // "1.".
         writeEntryTable(index, writer, referrer, flagger, "style-general", false, reverseOrder, addInExcel);
    }

    
    
    /**
     * Each referrer becomes one row of the innermost table holding its own full-width table. That
     * table has a shaded label row with five cells (5%, 50%, 10%, 15% and 20%, totalling 100%), a
     * row of values, and a detail row spanning four columns for title, tags, description and
     * keywords.
     */
    private void writeEntryTable(int index, PrintWriter writer, ReferrerRecord referrer, boolean htmlFlagger, String htmlStyle, boolean hasQueryList, boolean flipIt, boolean multipleRows){
    	
    	 
    		writer.print("<tr><td colspan=\"11\">"); 
    		
    		writer.print("<table width=\"100%\" cellspacing=0>");
    	    	
    		writer.print("<tr>");
    		// The header colour is converted to hex for every cell, so all five label cells share
    		// one background.
    		writer.print("<td width=\"5%\" class=\"style-2-right\" bgcolor=\"#" + ReportRenderer.colorToHex(ReportRenderer.headerBackgroundColor()) + "\">"); 
    		writer.print(index + ".");
    		writer.print("</td>");   
    		
    		writer.print("<td width=\"50%\" class=\"style-2\" bgcolor=\"#" + ReportRenderer.colorToHex(ReportRenderer.headerBackgroundColor()) + "\">"); 
            writer.print(Message.Arg(Application.getMessages(), "referrer"));
            writer.print("</td>");
            
            writer.print("<td width=\"10%\" class=\"style-2\" bgcolor=\"#" + ReportRenderer.colorToHex(ReportRenderer.headerBackgroundColor()) + "\">"); 
            writer.print("<center>" + Message.Arg(Application.getMessages(), "filter.rank") + "</center>");
            writer.print("</td>");
            
            writer.print("<td width=\"15%\" class=\"style-2\" bgcolor=\"#" + ReportRenderer.colorToHex(ReportRenderer.headerBackgroundColor()) + "\">"); 
            writer.print(Message.Arg(Application.getMessages(), "categ"));
            writer.print("</td>");
            
            writer.print("<td width=\"20%\" class=\"style-2-right\" bgcolor=\"#" + ReportRenderer.colorToHex(ReportRenderer.headerBackgroundColor()) + "\">"); 
            writer.print(Message.Arg(Application.getMessages(), "ip"));
            writer.print("</td>");
            writer.print("</tr>");
            
            writer.print("<tr>");
            writer.print("<td width=\"5%\">&nbsp;");
            writer.print("</td>");
            
            writer.print("<td width=\"50%\" class=\"style-2a\">"); 
            // The link text is truncated to 80 characters before escaping, so an entity like
            // "&amp;" is never cut in half; the href keeps the full URL with an http prefix
            // ensured.
            writer.print("<a href=\"" + escapeHtml(ReportRenderer.ensureHttpPrefix(referrer.getUrl())) + "\">" + escapeHtml(ReportRenderer.truncateText(referrer.getUrl(), 80)) + "</a>");
            writer.print("</td>");
                
            
            writer.print("<td width=\"10%\" class=\"style-2a\">"); 
            // The rank colour comes from GetColorForPR. A negative rank shows the "n.a" message,
            // while zero or more is printed as a number; for example -1 gives "n.a" and 3 gives
            // "3".
            writer.print("<center><font color=\"#" + WebUtils.GetHexStringFromColor(Application.GetColorForPR(referrer.getRank())) + "\">" 
                    + (referrer.getRank() < 0 ? Message.Arg(AbstractApplication.getMessages(),"n.a"):"" + referrer.getRank()) + "</font></center>");
            writer.print("</td>");
                
            
            writer.print("<td width=\"15%\" class=\"style-2a\">"); 
            // Both the colour and the name come from the category, so getCategory must return a
            // non-null value here.
            writer.print("<font color=\"#" + WebUtils.GetHexStringFromColor(referrer.getCategory().GetColor()) + "\">" + referrer.getCategory().GetName()+ "</font>");
            writer.print("</td>");
                
            
            writer.print("<td width=\"20%\" class=\"style-2a-right\">"); 
            writer.print((referrer.getIp() == null || referrer.getIp().length() < 7) ? Message.Arg(Application.getMessages(), "n.a") : referrer.getIp());
            writer.print("</td>");
            writer.print("</tr>");
            
        writer.print("<tr>");
        writer.print("<td width=\"5%\">&nbsp;");
        writer.print("</td>");
            
        writer.print("<td width=\"95%\" colspan=\"4\">"); 
        writer.print("<div class=\"style-normal\">\n");
        writer.print("<br>");
            
            // The title is broken every 40 characters with a plain space before escaping. A space
            // passes through escapeHtml unchanged, so this order is harmless here, unlike for
            // description. A null or empty title shows "n.a".
            writer.print("<span class=\"style-2\">" + Message.Arg(Application.getMessages(), "url.title") + ":</span>&nbsp;" + ((referrer.getTitle() != null && referrer.getTitle().length() > 0) ? escapeHtml(ReportRenderer.insertBreaks(referrer.getTitle(), 40, " ")) : Message.Arg(Application.getMessages(), "n.a")) + "<br><br>");
                
            
            writer.print("<span class=\"style-2\">" + Message.Arg(Application.getMessages(), "tags") + ":</span><span class=\"style-2a\">");
            // With no tags a single " n.a" is printed. Otherwise names are joined with a comma and
            // space, so tags A and B print " A, B".
            if(referrer.getTags().size() == 0)
            {
            	writer.print(" " + Message.Arg(Application.getMessages(), "n.a"));
            }
            else
            {
            	
            	for(int i = 0;i < referrer.getTags().size(); i++)
            	{
            		// The tag list elements are cast, so every element must be a LinkCategoryTag
            		// or a ClassCastException is thrown.
            		LinkCategoryTag lct = (LinkCategoryTag) referrer.getTags().get(i);
            		if(i != 0)
            		{
            			writer.print(",");
            		}
            		writer.print(" ");
            		writer.print(lct.getCategoryName());
            	}
            }
            writer.print("</span><br><br>");
                
            
            writer.print("<span class=\"style-2\">" + Message.Arg(Application.getMessages(), "meta.desc") + ":</span>&nbsp;");
            writer.print("<span class=\"style-2a\">");
            // Escaping runs before insertBreaks here so the inserted "<br>" tags stay markup;
            // reversing the order would print them as literal text. Breaks are placed every 100
            // characters of the escaped text, so an entity such as "&amp;" counts as five.
            writer.print(referrer.getDescription() == null || referrer.getDescription().length() == 0 ? Message.Arg(Application.getMessages(), "n.a") : ReportRenderer.insertBreaks(escapeHtml(normalizeSpacing(referrer.getDescription())), 100, "<br>"));
            writer.print("</span><br><br>");
                
            
            writer.print("<span class=\"style-2\">" + Message.Arg(Application.getMessages(), "meta.key") + ":</span>&nbsp;");
            writer.print("<span class=\"style-2a\">");
            // Handled like the description: spacing is normalized, then the text is escaped, then
            // breaks are added every 100 characters.
            writer.print(referrer.getKeywords() == null || referrer.getKeywords().length() == 0 ? Message.Arg(Application.getMessages(), "n.a") : ReportRenderer.insertBreaks(escapeHtml(normalizeSpacing(referrer.getKeywords())), 100, "<br>"));
            writer.print("</span><br>");
             writer.print("</div>");
            writer.print("</td>");
            writer.print("</tr>");
             
        
            writer.print("</table>");
            writer.print("</td></tr>");
    }
    
    /**
     * Adds a space after every comma, then collapses each run of whitespace into one space; "a,b,
     * c" becomes "a, b,   c" and then "a, b, c". Callers check for null and empty input first,
     * since null would throw here.
     */
    private static String normalizeSpacing(String string){
        return string.replace(",", ", ").replaceAll("\\s+", " ");
    }
    
    /**
     * Returns null for null; otherwise replaces the five HTML-special characters, so "a<b & 'c'"
     * becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text){
        if(text == null)
            return null;
        // Sized to the input length; the builder grows when entities make the output longer.
        StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
   
    @Override
    public void endRow() {
        // Every entry ends with a go-to-top link and a spacer row; the e-mail copy asks
        // gotoTopLink for internal links only, matching its header.
        if(hasPrimaryOutput){
            primaryWriter.print(ReportRenderer.gotoTopLink((ReportTemplate) this.source.getTemplate(), false));
            writeSeparator(primaryWriter);
        }
        if(hasSecondaryOutput){
            // append on a PrintWriter writes the same characters as print.
            secondaryWriter.append(ReportRenderer.gotoTopLink((ReportTemplate) this.source.getTemplate(), true));
            writeSeparator(secondaryWriter);
        }
    }
           
    /**
     * Collects every rule, each followed by LINE_BREAK, into one buffer and prints it with a
     * single call.
     */
    private void writeStyles(PrintWriter writer){
        StringBuffer styles = new StringBuffer();
        for(int i = 0; i < styleRules.length; i++)
            styles.append(styleRules[i] + ReportRenderer.LINE_BREAK);       
        writer.print(styles);
    }

    @Override
    public void AddFooter() {
        
        // Must follow the last entry or the no-data row, since it closes the tables still open
        // from writeHeader.
        if(hasPrimaryOutput)
            writeFooter(primaryWriter, false);
        if(hasSecondaryOutput)
            writeFooter(secondaryWriter, true);
                
    }

    private void writeFooter( PrintWriter writer, boolean showTags){
        // Closes, in reverse order, the inner table, cell, row, outer table and center element
        // that writeHeader left open.
        writer.print("</table></td></tr></table></center>");

        //footer       
        String footerHtml = ReportRenderer.footer(this.source.getTemplate());
       
        // The template's footer HTML goes after the report tables and just before the document is
        // closed.
        writer.print( footerHtml  
                + ReportRenderer.LINE_BREAK + "</body>"
                + ReportRenderer.LINE_BREAK  + "</html>"+ ReportRenderer.LINE_BREAK);
    }

    @Override
    public void Close() {
        // Closing flushes the buffered writers, so output written before this call may not reach
        // disk until Close runs. PrintWriter does not throw on write errors, so failures during
        // writing are not reported as exceptions.
        if(hasPrimaryOutput)
            primaryWriter.close();
        if(hasSecondaryOutput)
            secondaryWriter.close();
    }

   

   
   
}
