/*
 * Turns a project's link categories and their referrer links into static HTML pages from a stored
 * template, writes them to an output folder, opens the result in a browser and can upload the
 * files over FTP. The constructor reads categories and items from the project database, resolves
 * each item to its URL info and domain, adds a placeholder when nothing is found and sorts the
 * result. generate() then builds the page strings, writes them and collects the file names for
 * opening and uploading. The all-in-one and create-section options choose between a flat list on
 * index pages, one combined page, and one page per category.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItem;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.LinkPageTemplate;
import com.evdevel.linkmanager.db.LinkPageTemplateSettings;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.ui.PostGenerateLinkPagesDialog;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.FtpUploader;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UrlOpener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class LinkPageGenerator {

    private Project                     project;
    private LinkPageTemplateSettings    options;
    private LinkPageTemplate            template;
    private String                      indexPageName;
    private String                      outputDir;

    private LinkCategoryResultSet       categoryResults;
    private LinkCategoryItemResultSet   itemResults;
	private CategoryItemReader 			itemReader;

    /**
     * True when the template's all-in-one option is set; output then goes to index pages named
     * after indexPageName instead of to one file per category.
     */
    private boolean                     paged;
    /**
     * Can only be true when paged is also true; it selects the grouped reader mode and puts the
     * category list and every category body on one index page.
     */
    private boolean                     singleFile;
    private boolean                     includeIndex;
    /**
     * Counts every category ID returned from the database, including categories the reader later
     * skips for having no items, so the number shown for the categories placeholder can exceed the
     * categories listed.
     */
    private int                         categoryCount;

    private int                         linksPerPage;
    private boolean                     sortAscending;
    private int                         sortField;
    private boolean                     linkSortAscending;
	
	/**
	 * Names of written files, relative to outputDir, in write order; generate opens the first one
	 * and uploadPages sends them all.
	 */
	private ArrayList 					generatedFiles;
	private HashSet                 	uploadSites;

    /**
     * Exactly one of linkEntries and categories is non-null after the reader has run: linkEntries
     * holds ReferrerEntry objects in flat mode, and categories holds LinkCategoryGroup objects
     * otherwise.
     */
    private ArrayList                   linkEntries;
    private ArrayList                   categories;
    
    /**
     * Placeholder category and link built once from localized messages; addDefaultEntries inserts
     * them when the database yields nothing, so the pages still show sample content.
     */
    private static LinkCategoryGroup    emptyCategory;
    private static ReferrerEntry        emptyLink;
    
    static {
        LinkCategory cat = new LinkCategory(-1,Message.Arg(Application.ds(),"linkcat.empty.cat.name"),Message.Arg(Application.ds(),"linkcat.empty.cat.name"),Message.Arg(Application.ds(),"linkcat.empty.cat.desc"),"sample.html",0);
        emptyCategory = new LinkCategoryGroup(cat);
        
        LinkCategoryItem item = new LinkCategoryItem(-1,-1,1,Message.Arg(Application.ds(),"linkcat.empty.link.linktext"),Message.Arg(Application.ds(),"linkcat.empty.link.desc"));
        emptyLink = new ReferrerEntry(new ReferrerDomain(-1.0,Message.Arg(Application.ds(),"linkcat.empty.link.url"),-1,(byte)2,(byte)0,0,0,0,""),
        							   new ReferrerURLInfo(""),item);
        // The placeholder link becomes an entry of the placeholder category here, so in grouped
        // mode the placeholder category renders with one row.
        emptyCategory.addEntry(emptyLink);
    }
    
    /**
     * Construction does all database work in a fixed order. loadSettings must run first because it
     * sets paged and singleFile, which the item reader uses to choose its mode, and it fills the
     * result sets that reader reads. addDefaultEntries then builds the entry lists and sortEntries
     * orders them, after which generate() can be called.
     */
    public LinkPageGenerator(Project project,LinkPageTemplateSettings options,String indexPageName,String outputDir,
                              int linksPerPage,boolean sortAscending,int sortField,boolean linkSortAscending,
                              boolean includeIndex,HashSet uploadSites) {
        this.project = project;
        this.options = options;
        this.indexPageName = indexPageName;
        this.outputDir = outputDir;
        this.linksPerPage = linksPerPage;
        this.sortAscending = sortAscending;
        this.sortField = sortField;
        this.linkSortAscending = linkSortAscending;
        this.includeIndex = includeIndex;
		this.generatedFiles = new ArrayList();
		this.uploadSites = uploadSites;
        
        loadSettings();
        addDefaultEntries();
        sortEntries();
    }
    
    /**
     * Loads the data every later step needs: the category and item result sets from the project
     * database through a retrying reader task, the template, and the two layout flags.
     */
    private void loadSettings() {
    	ProjectDbReaderTask readerTask = new ProjectDbReaderTask() {
    		@Override
    		public void runQuery() throws SQLite.Exception {
    			// Both result sets are loaded inside the same reader task run by
    			// readDatabasesRetry, and the category count is taken before any category is
    			// filtered out.
    			categoryResults = project.getStorage().refreshLinkCategories(true, this);
    			categoryCount = categoryResults.GetCategoryIDs().size();
    			itemResults = project.getStorage().refreshLinkCategoryItems(true, this);
    		}
    		
    		@Override
    		public String getReaderName() {
    			return "LinkPageGeneratorReader";
    		}
    	};
    	project.readDatabasesRetry(readerTask);
        // The template is looked up by the ID stored in the settings, from the application-wide
        // template cache rather than the project database.
        template = (LinkPageTemplate)Application.GetStorage().getTemplateCache(true).GetValue(Integer.valueOf(options.getTemplateId()));
        // singleFile depends on paged, so the create-section setting has no effect unless
        // all-in-one is also set.
        paged = options.isAllInOne();
        singleFile = paged && options.isCreateSection();
    }
    
    private void addDefaultEntries() {
    	// The reader is created on first use and reused; each run rebuilds linkEntries or
    	// categories from the result sets loaded by loadSettings.
    	if (itemReader == null) {
    		itemReader  = new CategoryItemReader();
    	}
    	project.readDatabasesRetry(itemReader);
       
        // Only the list the reader chose is non-null, so each check applies to one list; an empty
        // result receives the placeholder, so the pages show the sample link instead of no rows.
        if (linkEntries != null && linkEntries.size() == 0) {
            linkEntries.add(emptyLink);
        }
        
        if (categories != null && categories.size() == 0) {
            categories.add(emptyCategory);
        }
    }
    
    /**
     * Links are ordered by one comparator built from sortField and linkSortAscending. In grouped
     * mode the categories are ordered first, using sortAscending, and then each group's items are
     * sorted in place, so links stay within their category.
     */
    private void sortEntries() {
        ReferrerEntryComparator comparator = new ReferrerEntryComparator();
        comparator.setSortField(sortField);
        comparator.setAscending(linkSortAscending);
        
        // categories is null exactly when the reader built the flat linkEntries list, so this
        // branch picks the list in use.
        if (categories != null) {
            LinkCategoryComparator categComparator = new LinkCategoryComparator();
            categComparator.setSortField(linksPerPage);
            categComparator.setAscending(sortAscending);
            Collections.sort(categories,categComparator);
            
            for (int i=0;i<categories.size();i++) {
                ((LinkCategoryGroup)categories.get(i)).sortItems(comparator);
            }
        } else {
            Collections.sort(linkEntries,comparator);
        }
    }
    
    /**
     * Writes all pages, opens one in the browser, uploads, and shows the follow-up dialog, in that
     * order; the upload reads generatedFiles, so it must come after every writePage call. Missing
     * folders of outputDir, parents included, are created first. Errors while writing or opening
     * are logged, not thrown.
     */
    public void generate() {
        // create output dir if it does not exist
        File f = new File(outputDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        
        // generate index page(s)
        if (paged) {
            // In paged mode every index page is written under indexPageName, with page i taking i
            // as its suffix, so the names match those built by navigationLinks.
            String pages[] = buildIndexPages(template);
            for (int i=0;i<pages.length;i++) {
                writePage(outputDir,indexPageName,pages[i],i,generatedFiles);
            }
        } else {
            String pages[] = null;
            // generate the index page
            if (includeIndex) {
                // paged is false here, so category rows on the index link to the category files
                // written below rather than to in-page anchors.
                String index = buildSinglePage(template,categories,categoryCount,paged,project.getProjectName());
                writePage(outputDir,indexPageName,index,0,generatedFiles);
            }
            
            // generate the category pages
            for (int i=0;i<categories.size();i++) {
                LinkCategoryGroup group = (LinkCategoryGroup)categories.get(i);
                
                // Passing i+1 makes category numbering and anchors 1-based, following the order
                // set by sortEntries.
                pages = buildCategoryPages(template,group,i+1);
                
                for (int j=0;j<pages.length;j++) {
                    // Extra pages of a category take their names from its page file with the page
                    // offset inserted before the extension, e.g. offset 1 of links.html is written
                    // as links1.html.
                    writePage(outputDir,group.getCategory().GetPageFile(),pages[j],j,generatedFiles);
                }
            }
        }
        
        // open the page(s) in a browser
        if (!paged && !includeIndex) {
        	// Without an index page the first recorded file, the first page of the first sorted
        	// category, is opened; nothing is opened when the list is empty.
        	if (generatedFiles.size() > 0) {
        		String toOpen = (String)generatedFiles.get(0);
         
        		try {
	        		// Windows and Linux get a file URL; other systems get the absolute path,
	        		// passed to openUrlMaybeShortcut with false.
	        		if (SystemInfo.isWindows() || SystemInfo.isLinux()) {
	        			File file = new File(outputDir,toOpen);
	        			new UrlOpener (AbstractApplication.ds()).openUrl(FileUtils.toUrl(file).toString());
	        		} else {
	        			new UrlOpener (AbstractApplication.ds()).openUrlMaybeShortcut(new File(outputDir,toOpen).getAbsolutePath(), false);
	        		}
        		} catch (Exception e) {
        			AbstractApplication.log(Level.INFO,"Failed to open the generated link pages",e);
        		}
        	}
        } else {
    		// Here an index page exists, either because paged output always writes one or because
    		// includeIndex asked for it, and its first file, named exactly indexPageName, is
    		// opened.
    		try {
	    		if (SystemInfo.isWindows() || SystemInfo.isLinux()) {
	    			File file = new File(outputDir,indexPageName);
	    			new UrlOpener (AbstractApplication.ds()).openUrl(FileUtils.toUrl(file).toString());
	    		} else {
	    			new UrlOpener (AbstractApplication.ds()).openUrlMaybeShortcut(new File(outputDir,indexPageName).getAbsolutePath(), false);
	    		}
    		} catch (Exception e) {
    			AbstractApplication.log(Level.INFO,"Failed to open the generated link page",e);
    		}
        }
        
        // Uploading is skipped when no FTP profiles were given; a null set and an empty set are
        // treated the same.
        if (uploadSites != null && uploadSites.size() > 0) {
        	uploadPages(uploadSites, generatedFiles);
        }
		
        // The follow-up dialog appears only with a user interface and when the project preference,
        // true by default, has not been switched off.
        if (Application.ShowUI() && project.getStorage().getBooleanPreference("PostGenerateDialog.Show",true)) {
        	new PostGenerateLinkPagesDialog(project);
        }
    }
    
    // write a link page to a file under the output directory
    private static void writePage(String outputDir,String pageName,String content,int pageOffset,ArrayList generatedFiles) {
        PrintWriter pw = null;
        // A positive offset inserts the number before the last dot of the name: the name is
        // reversed, its first dot is replaced by a dot plus the number, and the result is reversed
        // back. For example, "links.html" with offset 2 becomes "links2.html"; offset 0 keeps the
        // name as it is.
        if (pageOffset > 0) {
            StringBuffer buffer = new StringBuffer(pageName).reverse();
            pageName = new StringBuffer(buffer.toString().replaceFirst("[.]","." + pageOffset)).reverse().toString();
        }
        try {
            File f = new File(outputDir,pageName);
            // Content is always written as UTF-8, whatever the platform's default encoding.
            pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"utf-8")));
            pw.print(content);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO,"Could not save link page " + pageName + " to folder " + outputDir,e);
        } finally {
            // The writer is closed in finally so the file handle is released even if printing
            // failed; errors while closing are ignored.
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) { }
            }
        }
        // The possibly suffixed name is the one recorded, so later opening and uploading use the
        // name as written on disk; writePreview passes null and records nothing.
        if (generatedFiles != null) {
        	generatedFiles.add(pageName);
        }
    }
    
    // build a one page HTML page for views of all link categories in a single page 
    private String buildSinglePage(LinkPageTemplate template,ArrayList categories,int categoryCount,boolean addAnchorTag,String projectName) {
        StringBuffer buffer = new StringBuffer();
        
        // A null base file name makes every navigation placeholder empty, since there is only this
        // one page; addAnchorTag decides whether category rows link to in-page anchors or to
        // category files.
        buffer.append(navigationHeader(template,null,0,0,categoryCount,projectName,indexPageName));
        buffer.append(indexHeader(template,null,0,0,categoryCount,projectName,indexPageName));
        
        buffer.append(categoryListHtml(template,categories,addAnchorTag));
        
        buffer.append(indexFooter(template,null,0,0,categoryCount,projectName,indexPageName));
        
        buffer.append(pageFooter(template,null,0,0,categoryCount,projectName,indexPageName));
        
        return buffer.toString();
    }
    
    // build pages for link categories that have more links than the limit specified for the page, if any
    private String[] buildCategoryPages(LinkPageTemplate template,LinkCategoryGroup categoryGroup,int categoryGroupIndex) {
        String pages[] = null;
        LinkCategory category = categoryGroup.getCategory();
        String baseFileName = category.GetPageFile();
        ArrayList items = categoryGroup.getItems();
        
        if (options.isLimitLinksPerPage()) {
            StringBuffer buffer = new StringBuffer();
            
            // The page count is the ceiling of items over the limit, e.g. 25 items with a limit of
            // 10 give 2 full pages plus 1 for the remaining 5, so 3.
            int pageCount = items.size() / options.getLinksPerPageLimit();
            if (items.size() % options.getLinksPerPageLimit() != 0) {
                pageCount++;
            }
            pages = new String[pageCount];

            // create page
            int pageOffset = 0;
            int linkCount = 0;
            buffer.append(navigationHeader(template,baseFileName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
            buffer.append(categoryPageHtml(template,categoryGroup,categoryGroupIndex,project.getProjectName(),indexPageName,baseFileName,pageCount,paged));
                
            // Row numbers run on across pages, so the second page of a category with a limit of 10
            // starts at row 11.
            for (int i=0;i<items.size();i++) {
                ReferrerEntry item = (ReferrerEntry)items.get(i);
                buffer.append(linkRowHtml(item,template,i+1));
                linkCount++;
                
                // A page is closed when the limit is reached, but not after the last item, which
                // is closed below, so no empty trailing page is made; with 20 items and a limit of
                // 10 the break happens only after item 10.
                if (linkCount >= options.getLinksPerPageLimit() && i != items.size() - 1) {
                    // finalize page
                    buffer.append(categoryPageHtmlWithGoto(template,categoryGroup,categoryGroupIndex,project.getProjectName(),indexPageName,baseFileName,pageCount,paged));
                    buffer.append(pageFooter(template,baseFileName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
                    // pageOffset moves on before the new page's header is built, so that header
                    // and the final pages[pageOffset] store both use the new page's offset.
                    pages[pageOffset++] = buffer.toString();
                    linkCount = 0;
                        
                    // create new page
                    buffer = new StringBuffer();
                    buffer.append(navigationHeader(template,baseFileName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
                    buffer.append(categoryPageHtml(template,categoryGroup,categoryGroupIndex,project.getProjectName(),indexPageName,baseFileName,pageCount,paged));
                }
            }
            
            // finalize page
            buffer.append(categoryPageHtmlWithGoto(template,categoryGroup,categoryGroupIndex,project.getProjectName(),indexPageName,baseFileName,pageCount,paged));
            buffer.append(pageFooter(template,baseFileName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
            pages[pageOffset] = buffer.toString();
        } else {
            // Without a limit the category fits on one page. pageCount 0 turns the category
            // header's navigation into one link to the category file, while the outer head and
            // footer get a null name and so no navigation.
            StringBuffer buffer = new StringBuffer();
            
            // create the page
            buffer.append(navigationHeader(template,null,0,0,categoryCount,project.getProjectName(),indexPageName));
            buffer.append(categoryPageHtml(template,categoryGroup,categoryGroupIndex,project.getProjectName(),indexPageName,baseFileName,0,paged));

            // add the links/items from the category
            for (int x=0;x<items.size();x++) {
                ReferrerEntry item = (ReferrerEntry)items.get(x);
                buffer.append(linkRowHtml(item,template,x+1));
            }

            // finalize and add it to the array of pages for future saving
            buffer.append(categoryPageHtmlWithGoto(template,categoryGroup,categoryGroupIndex,project.getProjectName(),indexPageName,baseFileName,0,paged));
            buffer.append(pageFooter(template,null,0,0,categoryCount,project.getProjectName(),indexPageName));
            pages = new String[1];
            pages[0] = buffer.toString();
        }
        
        return pages;
    }

    // build the index page(s); the links are split over several pages if a links-per-page limit is set
    private String[] buildIndexPages(LinkPageTemplate template) {
        String pages[] = null;

        if (options.isLimitLinksPerPage()) {
            // In flat mode the page count comes from the flat list. In single-file mode it is the
            // sum of all category sizes, which only feeds the navigation placeholders, because all
            // content still goes on one page.
            int linkTotal = -1;
            
            // compute and set page count
            if (!singleFile) {
	            linkTotal = linkEntries.size();
            } else {
            	linkTotal = 0;
            	for (int i=0;i<categories.size();i++) {
            		linkTotal += ((LinkCategoryGroup)categories.get(i)).getItems().size();
            	}
            }
            
            // Same ceiling as for category pages, e.g. 7 links with a limit of 3 give 2 plus 1, so
            // 3 pages.
            int pageCount = linkTotal / options.getLinksPerPageLimit();
            if (linkTotal % options.getLinksPerPageLimit() != 0) {
                pageCount++;
            }

            // create first page
            int pageOffset = 0;
            int linkCount = 0;
            StringBuffer buffer = new StringBuffer();
            buffer.append(navigationHeader(template,indexPageName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
            buffer.append(indexHeader(template,indexPageName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));

            // Only the flat list is split across pages; single-file output stays one string
            // whatever the limit.
            if (!singleFile) {
	            pages = new String[pageCount];            
	            
	            for (int i=0;i<linkEntries.size();i++) {
	                ReferrerEntry item = (ReferrerEntry)linkEntries.get(i);
	                buffer.append(linkRowHtml(item,template,i+1));
	                linkCount++;
	                
	                if (linkCount >= options.getLinksPerPageLimit() && i != linkEntries.size() - 1) {
	                    // finalize page
	                    buffer.append(indexFooter(template,indexPageName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
	                    buffer.append(pageFooter(template,indexPageName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
	                    // Each closed page gets the index footer and page footer with its own
	                    // offset before the offset moves on.
	                    pages[pageOffset++] = buffer.toString();
	                    
	                    // create new page
	                    buffer = new StringBuffer();
	                    buffer.append(navigationHeader(template,indexPageName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
	                    buffer.append(indexHeader(template,indexPageName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
	                    linkCount = 0;
	                }
	            }
            } else {
	            // The category list, when includeIndex is set, comes first with its own index
	            // footer, followed by every category body using in-page anchors, since paged is
	            // true on this path.
	            pages = new String[1];

            	if (includeIndex) {
            		buffer.append(categoryListHtml(template,categories,paged));
            		buffer.append(indexFooter(template,indexPageName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
            	}
            	
            	for (int i=0;i<categories.size();i++) {        		
            		buffer.append(categoryPageBody(template,(LinkCategoryGroup)categories.get(i),i+1,paged,project.getProjectName(),indexPageName));	
            	}
            }

            // finalize last page
            if (!singleFile || !includeIndex) {
                // In single-file mode with an index, the index footer was already added after the
                // category list, so it is not added a second time.
                buffer.append(indexFooter(template,indexPageName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
            }
            buffer.append(pageFooter(template,indexPageName,pageCount,pageOffset,categoryCount,project.getProjectName(),indexPageName));
            // pageOffset holds the last page's offset here, e.g. 2 for three pages, so this store
            // fills the last slot of the array.
            pages[pageOffset++] = buffer.toString();
        } else {
        	// The unlimited path mirrors the limited one with pageCount 0 and offset 0, so the
        	// navigation placeholders render one link to the index page.
        	StringBuffer buffer = new StringBuffer();
        	buffer.append(navigationHeader(template,indexPageName,0,0,categoryCount, project.getProjectName(),indexPageName));
        	buffer.append(indexHeader(template,indexPageName,0,0,categoryCount, project.getProjectName(),indexPageName));
        	
            if (!singleFile) {
	            // insert link entries
	            for (int i=0;i<linkEntries.size();i++) {
	                buffer.append(linkRowHtml((ReferrerEntry)linkEntries.get(i),template,i+1));
	            }
            } else {
            	if (includeIndex) {
            		buffer.append(categoryListHtml(template,categories,paged));
            		buffer.append(indexFooter(template,indexPageName,0,0,categoryCount,project.getProjectName(),indexPageName));
            	}
            	
            	for (int i=0;i<categories.size();i++) {        		
            		buffer.append(categoryPageBody(template,(LinkCategoryGroup)categories.get(i),i+1,paged,project.getProjectName(),indexPageName));	
            	}
            }
            
            // When includeIndex is set, the single-file branch above has already closed the index
            // part with its own footer.
            if (!includeIndex) {
            	buffer.append(indexFooter(template,indexPageName,0,0,categoryCount,project.getProjectName(),indexPageName));
            }
            
            buffer.append(pageFooter(template,indexPageName,0,0,categoryCount,project.getProjectName(),indexPageName));
        	pages = new String[1];
            pages[0] = buffer.toString(); 
        }

        return pages;
    }
    
    /**
     * Rows are numbered from 1 in list order; useAnchor makes each row link to "#" plus its
     * number, otherwise to the category's page file.
     */
    private static String categoryListHtml(LinkPageTemplate template,ArrayList categories,boolean useAnchor) {
        StringBuffer buffer = new StringBuffer();
        for (int i=0;i<categories.size();i++) {
            LinkCategoryGroup categoryGroup = (LinkCategoryGroup)categories.get(i);
            buffer.append(categoryRowHtml(categoryGroup,template,i+1,useAnchor));
        }
        
        return buffer.toString();
    }
    
    /**
     * Renders one category inline for a combined page: its header, one row per item and its
     * footer, always with in-page anchors. pageCount 0 makes the navigation placeholder one link
     * to the category's page file.
     */
    private static String categoryPageBody(LinkPageTemplate template,LinkCategoryGroup categoryGroup,int categoryGroupIndex,boolean useAnchor, String projectName, String indexPageName) {
        StringBuffer buffer = new StringBuffer();
        String baseFileName = categoryGroup.getCategory().GetPageFile();
        
        // create page
        buffer.append(categoryPageHtml(template,categoryGroup,categoryGroupIndex,projectName,indexPageName,baseFileName,0,true));
            
        ArrayList items = categoryGroup.getItems();
        for (int i=0;i<items.size();i++) {
	        ReferrerEntry item = (ReferrerEntry)items.get(i);
            buffer.append(linkRowHtml(item,template,i+1));
        }

        buffer.append(categoryPageHtmlWithGoto(template,categoryGroup,categoryGroupIndex,projectName,indexPageName,baseFileName,0,true));
        
        return buffer.toString();
    }
    

    /**
     * Fills the category header template. Anchor and link depend on usePageAnchor: index 3 gives
     * anchor "3" and link "#3", otherwise both are the category's page file.
     */
    private static String categoryPageHtml(LinkPageTemplate template,LinkCategoryGroup categoryGroup,int categoryGroupIndex, String projectName, String indexPageName, String baseFileName,int pageCount,boolean usePageAnchor) {
        String linkToThisCategory = null;
        String anchor = null;

        if (usePageAnchor) {
            anchor = Integer.toString(categoryGroupIndex);
        } else {
            anchor = categoryGroup.getCategory().GetPageFile();
        }

        String catName = categoryGroup.getCategory().GetName();
        String catDescription = categoryGroup.getCategory().GetDescription();
        String catIndex = Integer.toString(categoryGroupIndex);
        String numberOfLinks = Integer.toString(categoryGroup.getItems().size());
        String linksString = navigationLinks(baseFileName,pageCount,categoryGroupIndex);
        String documentTitle = categoryGroup.getCategory().GetTitle();
        
        // The placeholders are replaced in a copy of the template text, so the stored template
        // keeps its placeholders for the next category.
        String template_ = new String(template.getCategPageHeaderTemplate());

        if (usePageAnchor) {
            linkToThisCategory = "#" + anchor;
        } else {
            linkToThisCategory = anchor;
        }

        template_ = replacePlaceholder("${link_to_category}",linkToThisCategory,template_);
        
        template_ = replacePlaceholder("${project_name}",projectName,template_);
        
        template_ = replacePlaceholder("${link_category_anchor}",anchor,template_);
        
        template_ = replacePlaceholder("${link_category_description}",catDescription,template_);
        
        template_ = replacePlaceholder("${link_category_index}",catIndex,template_);
        
        template_ = replacePlaceholder("${link_category_name}",catName,template_);
        
        template_ = replacePlaceholder("${link_category_number_of_links}",numberOfLinks,template_);
        
        template_ = replacePlaceholder("${index_page}",indexPageName,template_);
        
        template_ = replacePlaceholder("${navigation}",linksString,template_);
        
        template_ = replacePlaceholder("${link_category_page_title}",documentTitle,template_);
        
        return template_;
    }
    
    /**
     * Applies the same replacements as categoryPageHtml to the category footer template, so both
     * ends of a category block accept the same placeholders.
     */
    private static String categoryPageHtmlWithGoto(LinkPageTemplate template,LinkCategoryGroup categoryGroup,int categoryGroupIndex, String projectName, String indexPageName, String baseFileName,int pageCount,boolean usePageAnchor) {
        String linkToThisCategory = null;
        String anchor = null;
        
        if (usePageAnchor) {
            anchor = Integer.toString(categoryGroupIndex);
        } else {
            anchor = categoryGroup.getCategory().GetPageFile();
        }

        String catName = categoryGroup.getCategory().GetName();
        String catDescription = categoryGroup.getCategory().GetDescription();
        String catIndex = Integer.toString(categoryGroupIndex);
        String numberOfLinks = Integer.toString(categoryGroup.getItems().size());
        String linksString = navigationLinks(baseFileName,pageCount,categoryGroupIndex);
        String documentTitle = categoryGroup.getCategory().GetTitle();
        
        String template_ = new String(template.getCategPageFooterTemplate());
        
        if (usePageAnchor) {
            linkToThisCategory = "#" + anchor;
        } else {
            linkToThisCategory = anchor;
        }
        
        template_ = replacePlaceholder("${link_to_category}",linkToThisCategory,template_);
        
        template_ = replacePlaceholder("${project_name}",projectName,template_);
        
        template_ = replacePlaceholder("${link_category_anchor}",anchor,template_);
        
        template_ = replacePlaceholder("${link_category_description}",catDescription,template_);
        
        template_ = replacePlaceholder("${link_category_index}",catIndex,template_);
        
        template_ = replacePlaceholder("${link_category_name}",catName,template_);
        
        template_ = replacePlaceholder("${link_category_number_of_links}",numberOfLinks,template_);
        
        template_ = replacePlaceholder("${index_page}",indexPageName,template_);
        
        template_ = replacePlaceholder("${navigation}",linksString,template_);
        
        template_ = replacePlaceholder("${link_category_page_title}",documentTitle,template_);
        
        return template_;
    }

    /**
     * Fills the page head template; a null baseFileName leaves the navigation placeholder empty,
     * which is how single-page output gets no page links.
     */
    private static String navigationHeader(LinkPageTemplate template,String baseFileName,int pageCount,int pageOffset,int categoryCount, String projectName, String indexPageName) {
        String template_ = new String(template.getHeadTemplate());
        String numberOfCategories = Integer.toString(categoryCount);
        
        template_ = replacePlaceholder("${project_name}",projectName,template_);
        
        // replace number of categories placeholder
        template_ = replacePlaceholder("${number_of_categories}",numberOfCategories,template_);

        // replace navigation placeholder
        template_ = replacePlaceholder("${navigation}",navigationLinks(baseFileName,pageCount,pageOffset),template_);
        
        // replace index page name placeholder
        template_ = replacePlaceholder("${index_page}",indexPageName,template_);
        return template_;
    }

    /**
     * Same four replacements as navigationHeader, applied to the index page header template.
     */
    private static String indexHeader(LinkPageTemplate template,String baseFileName,int pageCount,int pageOffset,int categoryCount, String projectName, String indexPageName) {
        String template_ = new String(template.getIndexPageHeaderTemplate());
        String numberOfCategories = Integer.toString(categoryCount);
        
        template_ = replacePlaceholder("${project_name}",projectName,template_);
        
        // replace number of categories placeholder
        template_ = replacePlaceholder("${number_of_categories}",numberOfCategories,template_);

        // replace navigation placeholder
        template_ = replacePlaceholder("${navigation}",navigationLinks(baseFileName,pageCount,pageOffset),template_);
        
        // replace index page name placeholder
        template_ = replacePlaceholder("${index_page}",indexPageName,template_);

        return template_;
        
    }

    /**
     * Same four replacements, applied to the index page footer template.
     */
    private static String indexFooter(LinkPageTemplate template,String baseFileName,int pageCount,int pageOffset, int categoryCount, String projectName, String indexPageName) {
        String template_ = new String(template.getIndexPageFooterTemplate());
        String numberOfCategories = Integer.toString(categoryCount);

        template_ = replacePlaceholder("${project_name}",projectName,template_);
        
        // replace number of categories placeholder
        template_ = replacePlaceholder("${number_of_categories}",numberOfCategories,template_);
        
        // replace navigation placeholder
        template_ = replacePlaceholder("${navigation}",navigationLinks(baseFileName,pageCount,pageOffset),template_);
        
        // replace index page name placeholder
        template_ = replacePlaceholder("${index_page}",indexPageName,template_);

        return template_;
    }
    
    /**
     * Same four replacements, applied to the page footer template; every page built in this class
     * ends with it.
     */
    private static String pageFooter(LinkPageTemplate template,String baseFileName,int pageCount,int pageOffset, int categoryCount, String projectName, String indexPageName) {
        String template_ = new String(template.getFooterTemplate());
        String numberOfCategories = Integer.toString(categoryCount);

        template_ = replacePlaceholder("${project_name}",projectName,template_);
        
        // replace number of categories placeholder
        template_ = replacePlaceholder("${number_of_categories}",numberOfCategories,template_);
        
        // replace navigation placeholder
        template_ = replacePlaceholder("${navigation}",navigationLinks(baseFileName,pageCount,pageOffset),template_);
        
        // replace index page name placeholder
        template_ = replacePlaceholder("${index_page}",indexPageName,template_);

        return template_;
    }

    /**
     * Fills one row of the category list. Unlike the category page templates, it does not replace
     * the project name, index page or navigation placeholders, so a row template keeps those as
     * written.
     */
    private static String categoryRowHtml(LinkCategoryGroup categoryGroup,LinkPageTemplate template,int index,boolean useAnchor) {
        String catName = categoryGroup.getCategory().GetName();
        String catDescription = categoryGroup.getCategory().GetDescription();
        String catIndex = Integer.toString(index);
        String numberOfLinks = Integer.toString(categoryGroup.getItems().size());
        String documentTitle = categoryGroup.getCategory().GetTitle();
        String anchor = null;
        
        if (useAnchor) {
            anchor = Integer.toString(index);
        } else {
            anchor = categoryGroup.getCategory().GetPageFile();
        }
        
        String template_ = new String(template.getCategoryHeadTemplate());
        
        String linkToCategory = null;
        if (useAnchor) {
            linkToCategory = "#" + anchor;
        } else {
            linkToCategory = anchor;
        }
        
        template_ = replacePlaceholder("${link_to_category}",linkToCategory,template_);
        
        template_ = replacePlaceholder("${link_category_anchor}",anchor,template_);
        
        template_ = replacePlaceholder("${link_category_description}",catDescription,template_);
        
        template_ = replacePlaceholder("${link_category_index}",catIndex,template_);
        
        template_ = replacePlaceholder("${link_category_name}",catName,template_);
        
        template_ = replacePlaceholder("${link_category_number_of_links}",numberOfLinks,template_);
        
        template_ = replacePlaceholder("${link_category_page_title}",documentTitle,template_);
        
        return template_;
    }
    
    private static String linkRowHtml(ReferrerEntry entry,LinkPageTemplate template,int index) {
        String linkAnchor = escapeHtml(entry.getUrlInfo().GetProtocol() + "://" + entry.getDomain().GetDomain() + "/" + 
                            (entry.getUrlInfo().GetURLPath().equals("/") ? "" : entry.getUrlInfo().GetURLPath()));

        // Non-blank text set on the category item wins and is inserted as given. Otherwise a
        // non-blank page title is escaped and used, and the URL is the last fallback. The
        // description follows the same order, using the meta description.
        String linkText = entry.getCategoryItem().GetLinkText() != null && entry.getCategoryItem().GetLinkText().trim().length() > 0 ? entry.getCategoryItem().GetLinkText() : 
            (entry.getUrlInfo().GetTitle() != null && entry.getUrlInfo().GetTitle().trim().length() > 0 ?
            escapeHtml(entry.getUrlInfo().GetTitle()) : linkAnchor);
        String description = entry.getCategoryItem().GetDescription() != null && entry.getCategoryItem().GetDescription().trim().length() > 0 ? entry.getCategoryItem().GetDescription() : 
            (entry.getUrlInfo().GetMetaDescr() != null && entry.getUrlInfo().GetMetaDescr().trim().length() > 0 ?
            escapeHtml(entry.getUrlInfo().GetMetaDescr()) : linkAnchor);
        
        String template_ = new String(template.getLinkTemplate());
        
        template_ = replacePlaceholder("${link_text}",linkText,template_);
        template_ = replacePlaceholder("${link_description}",description,template_);
        template_ = replacePlaceholder("${link_index}",Integer.toString(index),template_);
        template_ = replacePlaceholder("${link_anchor}",linkAnchor,template_);
        
        return template_;
    }
    
    // encodes plain text for use in HTML content or attribute values
    private static String escapeHtml(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i=0;i<text.length();i++) {
            char c = text.charAt(i);
            // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Callers pass only text
            // they have checked for null or built by concatenation.
            switch (c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\'': buffer.append("&#39;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }
    
    // helper method for supporting template placeholder replacements
    private static String replacePlaceholder(String placeHolder, String replaceString, String template) {
        String template_ = template;
        
        int pos = -1;
        int from = 0;
        // Every occurrence is replaced. The search resumes after each inserted text, so inserted
        // text is not scanned again.
        while ((pos = template_.indexOf(placeHolder, from)) != -1) {
            template_ = template_.substring(0,pos) + replaceString + template_.substring(pos + placeHolder.length());
            // The search restarts at the end of the inserted text, e.g. "${x}-${x}" with "ab"
            // gives "ab-ab" after two passes. String.valueOf gives the right length for a null
            // replacement, which concatenation inserts as "null".
            from = pos + String.valueOf(replaceString).length();
        }
        
        return template_;
    }
    
    /**
     * Builds the page links used by headers and footers; a null base name yields no links, and a
     * page count of one or less yields one link, labelled 1, to the base name.
     */
    private static String navigationLinks(String baseFileName,int pageCount,int offset) {
        if (baseFileName == null) {
            return "";
        }
        
        if (pageCount <= 1) {
            return "<a href=\"" + baseFileName + "\">1</a>";    
        } else {        
            // Pages are named the same way writePage names them, so the links match the files on
            // disk. For example, base links.html with 3 pages gives links.html, links1.html and
            // links2.html, labelled 1, 2 and 3, each followed by two non-breaking spaces, then one
            // line break.
            StringBuffer buffer = new StringBuffer();
            for (int i=0;i<pageCount;i++) {
                String pageName = suffixedPageName(baseFileName,i);
                
                buffer.append("<a href=\"" + pageName + "\">" + (i + 1) + "</a>&nbsp;&nbsp;");
            }
            buffer.append("<br>");

            return buffer.toString();
        }
    }
    
    private static String suffixedPageName(String basePage,int offset) {
        String toReturn = new String(basePage);
        
        // Offset 0 keeps the base name, matching writePage, which adds no suffix to a first page.
        if (offset > 0) {
            StringBuffer buffer = new StringBuffer(basePage).reverse();
            toReturn = new StringBuffer(buffer.toString().replaceFirst("[.]","." + offset)).reverse().toString();
        }
        
        return toReturn;
    }
    
	/**
	 * Uploads every written file to each FTP profile in turn; a failure with one profile is logged
	 * and recorded but does not stop the others. One message follows: a success dialog if no
	 * profile failed and the preference allows it, or an error listing each failed profile's
	 * display name on its own line.
	 */
	private void uploadPages(HashSet uploadSites,ArrayList files) {
		ArrayList failedUploads = new ArrayList();
	
		// read from hashset
		for (Iterator it=uploadSites.iterator();it.hasNext();) {
			FtpUploader uploader = null;
			FtpProfile profile = (FtpProfile)it.next();
			
			String password = null;
			// A password that cannot be read is logged and passed on as null, so the upload is
			// still attempted for that profile.
			try {
				password = profile.getPassword();
			} catch (Exception e) {
				AbstractApplication.log(Level.WARNING, Message.Arg(AbstractApplication.ds(),"decryption.error"),e);
			}
			String proxyPass = null;
			try {
				proxyPass = profile.getProxyPassword();
			} catch (Exception e) {
				AbstractApplication.log(Level.WARNING, Message.Arg(AbstractApplication.ds(),"decryption.error"),e);
			}
			
			// The uploader is built before the try block, so it is never null in the finally
			// clause.
			uploader = new FtpUploader(outputDir, profile.getHost(), profile.getUsername(), profile.isPassiveMode(), 
					                              profile.getRemoteDirectory(), password, profile.getPort(), 
					                              profile.isSecure(), profile.isCreateDirectories(), 
					                              profile.getProxyHost(), proxyPass, profile.getProxyPort(), profile.getProxyUsername(), 
					                              profile.getProxyType(), profile.isUseProxy(),Application.ds(),profile.getTimeout(), profile.getRemoteSubfolder());
			// Files are sent by full local path in the order they were written. Any error,
			// including throwables that are not Exceptions, marks the whole profile as failed.
			try {
				uploader.connect();
				for (int i = 0; i < files.size(); i ++) {
					String fileName = (String)files.get(i);
					uploader.setUploadPath(this.outputDir + File.separator + fileName);
					uploader.upload();
				}
			} catch (Throwable e) {
				AbstractApplication.log(Level.INFO, "Failed to upload link pages", e);
				failedUploads.add(profile);
			} finally {
				// Disconnect runs for every profile, successful or not; its own errors are ignored
				// so the loop goes on.
				try {
					uploader.disconnect();
				} catch (Throwable e) {}
			}
		}
		
		// show message about success/errors
		if (failedUploads.size() == 0) {
		    // The success dialog needs both the application-wide success preference and a user
		    // interface.
		    if (AbstractApplication.GetApplicationStorage().isShowFtpSuccess() && AbstractApplication.ShowUI()) {
				JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.ds(),"ftp.success"), Message.Arg(Application.ds(),"message"), JOptionPane.INFORMATION_MESSAGE);
			}
		} else {
			// Without a user interface, failures are only logged.
			if (AbstractApplication.ShowUI()) {
				StringBuffer buffer = new StringBuffer();
				for(int i = 0; i < failedUploads.size(); i ++) {
					FtpProfile profile = (FtpProfile)failedUploads.get(i);
					if (i != 0) {
						buffer.append("\n");
					}
					buffer.append(profile.getDisplayName());
				}
				JOptionPane.showMessageDialog(UserInterface.GetFrame(),
						Message.Arg(Application.ds(),"ftp.upload.error.linkpage",buffer.toString()), 
						Message.Arg(Application.ds(),"error"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	// writes a temp preview page under the user's home dir in the preview.html file and opens it in the browser
	public static void writePreview(LinkPageTemplate template) {
		String stuff = LinkPageGenerator.buildPreviewHtml(template);
		// Uses the same writer with offset 0, so the name stays preview.html, and with null, so no
		// file list is kept; a malformed URL when opening is ignored silently.
		LinkPageGenerator.writePage(System.getProperty("user.home"), "preview.html", stuff, 0, null);
	    try {
	    	Application.GetBrowserOpener().openUrl(FileUtils.toUrl(new File(System.getProperty("user.home"),"preview.html")).toString());
	    } catch(MalformedURLException m){}
	}
	
	// builds static html code for writePreview(). 
	public static String buildPreviewHtml(LinkPageTemplate template) {
		StringBuffer buffer = new StringBuffer();
		
		// pageCount 1 makes every navigation placeholder one link to preview.html, and the
		// category count of 2 matches the two sample categories.
		buffer.append(navigationHeader(template,"preview.html",1,1,2,"Project Name", "preview.html"));
		
		buffer.append(indexHeader(template, "preview.html", 1, 1, 2, "Project Name", "preview.html"));
		
		// create array of domains for category 1
		ArrayList linkEntries1 = new ArrayList();
		// The shared item has null link text and description, so linkRowHtml falls back to the URL
		// info's title and meta description and then to the built URL.
		LinkCategoryItem item = new LinkCategoryItem(-1,-1,0,null,null); // empty item

		ReferrerEntry re11 = new ReferrerEntry(new ReferrerDomain(-1.0,"www.domain11.com",-1,(byte)2,(byte)0,0,0,0,""),new ReferrerURLInfo(""), item);
		ReferrerEntry re12 = new ReferrerEntry(new ReferrerDomain(-1.0,"www.domain12.com",-1,(byte)2,(byte)0,0,0,0,""),new ReferrerURLInfo(""), item);
		ReferrerEntry re13 = new ReferrerEntry(new ReferrerDomain(-1.0,"www.domain13.com",-1,(byte)2,(byte)0,0,0,0,""),new ReferrerURLInfo(""), item);
		linkEntries1.add(re11);
		linkEntries1.add(re12);
		linkEntries1.add(re13);

		// create second array of domains for category 2
		ArrayList linkEntries2 = new ArrayList();
		ReferrerEntry re21 = new ReferrerEntry(new ReferrerDomain(-1.0,"www.domain21.com",-1,(byte)2,(byte)0,0,0,0,""),new ReferrerURLInfo(""), item);
		ReferrerEntry re22 = new ReferrerEntry(new ReferrerDomain(-1.0,"www.domain22.com",-1,(byte)2,(byte)0,0,0,0,""),new ReferrerURLInfo(""), item);
		ReferrerEntry re23 = new ReferrerEntry(new ReferrerDomain(-1.0,"www.domain23.com",-1,(byte)2,(byte)0,0,0,0,""),new ReferrerURLInfo(""), item);
		linkEntries2.add(re21);
		linkEntries2.add(re22);
		linkEntries2.add(re23);

		// create categories
		LinkCategoryGroup cat1 = new LinkCategoryGroup(new LinkCategory (null,"Link Category 1","Link category 1 title","Link category 1 description","linkcat1.html",1), linkEntries1);
		LinkCategoryGroup cat2 = new LinkCategoryGroup(new LinkCategory (null,"Link Category 2","Link category 2 title","Link category 2 description","linkcat2.html",1), linkEntries2);
		
		// place categories in an array
		ArrayList categories = new ArrayList();
		categories.add(cat1);
		categories.add(cat2);
		
		
		// Both sample categories are listed and then rendered inline below, numbered 1 and 2, with
		// in-page anchors because useAnchor is true.
		buffer.append(categoryListHtml(template,categories,true));
		
		for (int i = 0; i < categories.size(); i++) {
			buffer.append(categoryPageBody(template,(LinkCategoryGroup)categories.get(i),i+1,true, "Project Name", "preview.html"));	
		}
		
    	buffer.append(indexFooter(template,"preview.html",1,1,2, "Project Name", "preview.html"));
    	buffer.append(pageFooter(template,"preview.html",1,1,2, "Project Name", "preview.html"));
		
	    return buffer.toString();
	}
	
	/**
	 * Database task, run by readDatabasesRetry, that turns the loaded category and item result
	 * sets into renderable entries. It reads the outer fields paged, singleFile, categoryResults
	 * and itemResults, so loadSettings must have run first, and each run replaces both linkEntries
	 * and categories.
	 */
	class CategoryItemReader extends ProjectDbReaderTask {

		@Override
		public void runQuery() throws SQLite.Exception {
			ProjectStorage storage = project.getStorage();
			// Flat mode: the items of all categories are appended to one list in the order the
			// category IDs are iterated, and the category grouping is dropped.
			if (paged && !singleFile) {
			    linkEntries = new ArrayList();
			    categories = null;
			    
			    for (Iterator it=categoryResults.GetCategoryIDs().iterator();it.hasNext();) {
		    	    
		    	    Integer id = (Integer)it.next();
	                ArrayList items = itemResults.LinkCategoryItemsByLinkCategID(id);
	               	// Categories without items add nothing to the flat list.
	               	if (items == null || items.size() == 0) {
            	   		continue; // ignore categories which have no links assigned
	               	}
		    	    for (int i=0;i<items.size();i++) {
		    	    	LinkCategoryItem lci = (LinkCategoryItem)items.get(i);
		    	    	if (lci == null) {
		    	    		continue;
		    	    	}
		    	    	
		    	    	// get the ReferrerURLInfo for an item
		    	    	ReferrerURLInfo urlInfo = storage.getReferrerUrlByGatheredId(lci.GetURLID(), false, this);
		    	    	// Items whose URL info or domain cannot be found are skipped rather than
		    	    	// rendered half filled.
		    	    	if (urlInfo == null) {
		    	    		continue;
		    	    	}
		    	    	
		    	    	// get the ReferrerDomain for a ReferrerURLInfo
		    	    	ReferrerDomain domain = storage.getReferrerDomainById(urlInfo.GetDomainID(), false, this);

		    	        if (domain == null) {
		    	            continue;
		    	        }
		    	        
		    	        ReferrerEntry re = new ReferrerEntry(domain, urlInfo, lci);
		    	        linkEntries.add(re);
		    	    }
		    	}
			} else {
			    // Grouped mode: one group for each category that has items, in category ID
			    // iteration order.
			    categories = new ArrayList();
			    linkEntries = null;
			    
			    for (Iterator it=categoryResults.GetCategoryIDs().iterator();it.hasNext();) {
		    	    Integer id = (Integer)it.next();
	        	    LinkCategory lc = categoryResults.GetLinkCategoryByID(id);
	        	    LinkCategoryGroup catGroup = new LinkCategoryGroup(lc);
	        	    
	                ArrayList items = itemResults.LinkCategoryItemsByLinkCategID(id);
	               	// Categories without items are left out of the list and never get a page,
	               	// though categoryCount still counts them.
	               	if (items == null || items.size() == 0) {
            	   		continue; // ignore categories which have no links assigned
	               	}
			        
			        for (int i=0;i<items.size();i++) {
			        	LinkCategoryItem lci = (LinkCategoryItem)items.get(i);
			        	ReferrerURLInfo urlInfo = storage.getReferrerUrlByGatheredId(lci.GetURLID(), false, this);
			        	// Unresolved items are skipped as in flat mode; the group is still added
			        	// below even if every one of its items was skipped.
			        	if (urlInfo == null) {
			        		continue;
			        	}
			        	ReferrerDomain domain = storage.getReferrerDomainById(urlInfo.GetDomainID(), false, this);

			        	if (domain == null) {
			        		continue;
			        	}
			        	
			        	catGroup.addEntry(new ReferrerEntry(domain, urlInfo, lci));
			        }
			        
			        categories.add(catGroup);
			    }
			}
		}

		@Override
		public String getReaderName() {
			return "CategoryItemReader";
		}
	}
}
