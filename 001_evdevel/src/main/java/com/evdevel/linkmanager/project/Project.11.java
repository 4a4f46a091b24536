package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.event.EventHandler;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.ui.HelpReport;
import com.evdevel.linkmanager.ui.ReferrersReport;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.projectimportexport.DomainInput;
import com.evdevel.projectimportexport.TextInput;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.SuppressibleConfirmation;
import com.evdevel.util.DomainParser;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class Project extends AbstractProject
    implements EventHandler, GatherListener
{
	private static final String lastSelectedTargetUrlKey = "LastSelectedTargetURL";
	
	private DomainParser[] groupColumns;
    private UserInterface userInterface;
    
    public static boolean autoLoadAssistant = false;
    private boolean assistantShown = false;
    private String pendingSelection = null;
    private Step2Updater currentJob;
    private Step3OutboundLinksUpdater dataSource;
    private Vector cachedBacklinks;
    private ReferrersReport reportPanel;
    
    private ViewFlags viewFlags = new ViewFlags();

    public static final String SHOW_ASSISTANT_ON_LOAD = "ShowAssistantOnProjectLoad";

	public static final int MODE_FIVE = 5;
	public static final int REFERRER_CATEGORIES_TYPE = 11;
	
	/**
	 * Loads a list of global notes from the given date.
	 * Replaces the currently loaded global notes.
	 * @param julianDay the julian day date of the notes
	 * @return ArrayList
	 */
	public ArrayList getGlobalNotes(int julianDay) {
		if (reader == null) {
			reader = new GlobalNotesReader();
		}
		reader.setQuery(SqlStatements.selectNotesOnDate(julianDay));
        //load global notes from the storage DB
        readDatabase(Application.GetStorage().getDatabase(), reader);
		return reader.getNotes();
	}
	
	private GlobalNotesReader reader;
	
	private static class GlobalNotesReader extends ProjectDbReaderTask {
		private ArrayList notes;
		private String query;
	
		GlobalNotesReader() {}
	
		/**
		 * Each query gets a fresh list, so a list returned by an earlier getNotes call is not
		 * cleared by the next load.
		 */
		public void setQuery(String query) {
			this.query = query;
			this.notes = null;
            this.notes = new ArrayList();
		}
	
		@Override
		public void runQuery() throws SQLite.Exception {
			ResultSet rs = new ResultSet();
			readInto(query, rs);
			fillNotes(rs);
		}
	
		private void fillNotes(ResultSet rset) {
			if (rset == null) {
				return;
			}
            notes.clear();
			String[] values = null;
			for (int i = 0; i < rset.GetRowCount(); i++ ) {
				values = (String[])rset.GetRows().get(i);
				// Columns are expected in the order id, date, text, type. A non-numeric id, date
				// or type throws NumberFormatException.
				int id = Integer.parseInt(values[0], 10);
				int date = Integer.parseInt(values[1], 10);
				String text = values[2];
				int type = Integer.parseInt(values[3], 10);
				// Global notes are built with the final flag true, project notes with false.
				DateNote note = new DateNote(id, date, text, type, 2, true);
				notes.add(note);
			}
		}

		@Override
		public String getReaderName() {
			return "GlobalNoteRecordsReader";
		}
	
		public ArrayList getNotes() {
			return notes;
		}
	}
	
	public ArrayList getProjectNotes() {
	    if (dataTask == null) {
	        dataTask = new ProjectNotesReader();
	    }
	    dataTask.setQuery(SqlStatements.selectNotes());
	    readDatabasesRetry(dataTask);
	    ArrayList notes = new ArrayList();
	    // Copies into a new list so the caller never holds the reader's own list, then appends the
	    // global notes.
	    notes.addAll(dataTask.getNotes());
	    //add the global notes
	    notes.addAll(Application.GetStorage().getNotes());
	    return notes;
	}

	public ArrayList readProjectNotes(CachedDatabaseBase database) {
	    ArrayList result = new ArrayList();
	    try {
	        ResultSet rs = new ResultSet();
	        database.executeQuery(SqlStatements.selectNotes(), rs);
	        String[] values = null;
	        for (int i = 0; i < rs.GetRowCount(); i++) {
	        	values = (String[]) rs.GetRows().get(i);
				int id = Integer.parseInt(values[0], 10);
				int date = Integer.parseInt(values[1], 10);
				String text = values[2];
				int type = Integer.parseInt(values[3], 10);
				result.add(new DateNote(id, date, text, type, 2, true));
	        }
	        //add the global notes
		    result.addAll(Application.GetStorage().getNotes());
	    } catch (SQLite.Exception e1) {
	        Application.log(Level.INFO, "Could not read notes", e1);
	    }
	    return result;
	}
	
	private class ProjectNotesReader extends ProjectDbReaderTask {
		private ArrayList notes;
		private String query;
	
		ProjectNotesReader() {}
	
		/**
		 * Drops the previous results; fillNotes creates the list again on the next run.
		 */
		public void setQuery(String query) {
			this.query = query;
			this.notes = null;
		}
	
		@Override
		public void runQuery() throws SQLite.Exception {
			ResultSet rs = new ResultSet();
			executeQuery(query, rs);
			fillNotes(rs);
		}
	
		private void fillNotes(ResultSet rset) {
			if (rset == null) {
				return;
			}
			if (notes == null) {
				notes = new ArrayList();
			}
			String[] values = null;
			for (int i = 0; i < rset.GetRowCount(); i++ ) {
				values = (String[])rset.GetRows().get(i);
				int id = Integer.parseInt(values[0], 10);
				int date = Integer.parseInt(values[1], 10);
				String text = values[2];
				int type = Integer.parseInt(values[3], 10);
				DateNote note = new DateNote(id, date, text, type, 2, false);
				notes.add(note);
			}
		}

		@Override
		public String getReaderName() {
			return "ProjectNoteRecordsReader";
		}
	
		public ArrayList getNotes() {
			return notes;
		}
	}
	
	private class NoteRecordReader extends ProjectDbReaderTask {
		private int noteId;
		private DateNote note;
	
		NoteRecordReader() {}
	
		void setNoteId(int noteId) {
			this.noteId = noteId;
			note = null;
		}
	
		@Override
		public void runQuery() throws SQLite.Exception {
			ResultSet rs = new ResultSet();
			executeQuery(SqlStatements.selectNoteById(noteId), rs);
	        if (rs.GetRows().size() <= 0) {
	            return;
	        }
	        String[] values = (String[]) rs.GetRows().get(0);
			// The id is known, so columns here are date, text, type. With no matching row, note
			// stays null and loadNote returns null.
			int date = Integer.parseInt(values[0], 10);
			String text = values[1];
			int type = Integer.parseInt(values[2], 10);
			note = new DateNote(noteId, date, text, type, 2, false);
		}
	
		@Override
		public String getReaderName() {
			return "ProjectNoteRecordReader";
		}
	
		public DateNote getNote() {
			return note;
		}
	}
	
	public void applyNoteUpdates(AbstractList updates) {
	    //create a project updater task with the notes
		DatabaseTask updateTask = getStorage().createUpdateNotesAdapter(updates);
		// Project notes go to the project database. Global notes go to the application storage,
		// which is flushed afterwards. A null adapter means that side has nothing to update.
		if (updateTask != null) {
			updateDatabaseRetrying(updateTask);
		}
		//create a global notes updater with the notes
		updateTask = getStorage().createUpdateGlobalNotesAdapter(updates);
	    //execute the update task
		if (updateTask != null) {
    		updateDatabaseForSettings(Application.GetStorage().getDatabase(), updateTask);
    		Application.GetStorage().flushChanges();
		}
	}
	
	class Step2DatesReader extends ProjectDbReaderTask {
		private Vector dates;
		
		public Vector getStep2Dates() {
			return dates;
		}
	
		@Override
		public void runQuery() throws SQLite.Exception {
			dates = null;
			dates = getStep2UpdateDates(false, this);
			// Falls back to the query with true only when the one with false finds no dates.
			if (dates == null || dates.size() == 0) {
				dates = getStep2UpdateDates(true, this);
			}
		}
	
		@Override
		public String getReaderName() {
			return "Step2DatesReader";
		}
	}
	
	private class Step1DatesReader extends ProjectDbReaderTask {
		private Vector step1Dates;
		
	    public Vector getStep1Dates()
	    {
	        return step1Dates;
	    }

	    @Override
	    public void runQuery() throws SQLite.Exception
	    {
	    	step1Dates = null;
	        step1Dates = getStep1UpdateDates(false, this);
	        // Same fallback as for Step 2: the true query runs only when the false one yields
	        // nothing.
	        if (step1Dates == null || step1Dates.size() == 0) {
	            step1Dates = getStep1UpdateDates(true, this);
	        }
	    }
	
	    @Override
	    public String getReaderName()
	    {
	        return "Step1DatesReader";
	    }
	}

	private ProjectNotesReader dataTask;
	
	public void notifyChanged() {
		fireEvent(new DatabaseChangeInfo(DatabaseChangeInfo.kLinkDatesCleared));
	}
	
	public static class LabeledUrl {
		private String label;
	    private Vector items;
	    private DomainParser url;
	    
	    public LabeledUrl(String url, Vector paths) throws MalformedURLException {
	    	this.url = new DomainParser(url);
	    	this.items = paths;
	    	// Builds "<domain> - (<p1>, <p2>)"; with no paths the label is only the domain name.
	    	// Items must be DomainParser instances and are kept by reference.
	    	StringBuffer buf = new StringBuffer(this.url.getDomainName());
	    	if (items.size() > 0) {
	    		buf.append(" - (");
	    	}
	    	for (int i = 0; i < items.size(); i++) {
	    		DomainParser parser = (DomainParser)items.get(i);
	    		if (i == items.size() - 1) {
	    			buf.append(parser + ")");
	    		} else {
	    			buf.append(parser + ", ");
	    		}
	    	}
	    	label = buf.toString();
	    }
	    	
	    public DomainParser getUrl() {
	    	return url;
	    }
	    	
	    public Vector getItems() {
	    	return items;
	    }
	    
	    @Override
	    public String toString() {
	    	return label;
	    }
	}
	
	public DateNote loadNote(int noteId) {
		if (noteReader == null) {
			noteReader = new NoteRecordReader();
		}
		noteReader.setNoteId(noteId);
		readDatabasesRetry(noteReader);
		return	noteReader.getNote();
	}
	
	private NoteRecordReader noteReader;
	private ByteComparator byteComparator;
	public ByteComparator getNoteComparator() {
		if (byteComparator == null) {
			byteComparator = new ByteComparator();
		}
		return byteComparator;
	}

	public class ByteComparator implements Comparator {
		public int compareBytes(DateNote o1, DateNote o2) {
			int thisVal = o1.getLevel();
			int anotherVal = o2.getLevel();
			// Orders notes by ascending level, comparing rather than subtracting so extreme values
			// cannot overflow. Arguments other than DateNote throw ClassCastException.
			return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
		}
	
	    public int compare(Object arg0, Object arg1) {
	        return compareBytes((DateNote)arg0, (DateNote)arg1);
	    }

	}

	class Step3Check extends SuppressibleConfirmation {
	    public boolean blocked = false;
	    
        public Step3Check() {
            super(true,
            "CanStartStep3Message",
            Project.this.getProjectName(),
            new String[] {
                    Message.Arg(Application.getResources(),
                    "step3.nolinkpage"),
                    Message.Arg(Application.getResources(),
                    "step3.nolinkpage1"),
                    Message.Arg(Application.getResources(),
                    "step3.nolinkpage2")
                    });
        }

        public void onCancel() {
        }

        @Override
        protected void onConfirmed() {
            //set the flag to indicate we cannot start the job
            blocked = true;
        }
        
        /**
         * Suppression is read before show(), so a suppressed confirmation always allows Step 3.
         * Otherwise confirming the message sets blocked, and blocked is never reset for this
         * instance.
         */
        public boolean canStartStep3() {
            boolean suppressed = isSuppressed();
            show();
            if (!suppressed) {
                return !blocked;                
            } else {
                return true;
            }
        }
	}

	private class PopupMouseListener extends MouseAdapter {
		private JPopupMenu popupMenu = new JPopupMenu();
		private boolean popupTriggerOnly;
	
		public PopupMouseListener(boolean popupTriggerOnlyFlag) {
		    popupTriggerOnly = popupTriggerOnlyFlag;
			AbstractAction[] popupActions = createPopupActions();
			for (int i = 0; i < popupActions.length; i++) {
				popupMenu.add(popupActions[i]);
			}
		}
	
		@Override
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		    showPopup(e);
		}
		
		private void showPopup(MouseEvent e){
		    if(popupTriggerOnly && !e.isPopupTrigger())
		        return;
			popupMenu.show((Component)e.getSource(), e.getPoint().x, e.getPoint().y);
		}
	}

    @Override
    public int[] getTemplateIds() {
        // Each id must have a matching case in getReportsByProject.
        int[] reports = {0, 
                         1, 
                         2,
                         };
        return reports;
    }

    @Override
    public Collection getReportsByProject(int reportId) {
        Collection result = new ArrayList();
        switch (reportId) {
        case 0:
            Hashtable sesIds = getSearchEngineIdsByName();
            Set sesSet = sesIds.keySet();
            Iterator sesIterator = sesSet.iterator();
            while(sesIterator.hasNext()) {
                String sesName = (String)sesIterator.next();
                TextInput ti = new TextInput(0, sesName, Color.BLACK);
                result.add(ti);
            }
            break;
        case 1:
            TargetDomainResultSet domains = getStorage().getTargetDomainResults();
            TargetURLResultSet targetURLs = getStorage().getTargetUrlResults();
            Set domainNames = domains.GetDomainNames();
            Iterator domNameIterator = domainNames.iterator();
            while (domNameIterator.hasNext()) {
                String domainName = (String)domNameIterator.next();
                TargetDomain targetDomain = domains.GetValueByDomainName(domainName);
                DomainInput di = new DomainInput(domainName, targetDomain.GetColor());
                URLAliasManager aliasMgr = getAliasManager();
                result.add(di);
                Collection targetPaths = targetURLs.GetSecondaryKeys(targetDomain.GetID());
                Iterator iterator = targetPaths.iterator();
                while (iterator.hasNext()) {
                    TargetURLPath tup = (TargetURLPath)iterator.next();
                    // Paths are exported with a leading "/"; saveProjectData strips one leading
                    // "/" on import, so the two stay in step.
                    di.addPath("/" + tup.GetPath());
                }
                Set aliases = aliasMgr.getDomainAliases(domainName);
                Iterator aliasIter = aliases.iterator();
                while (aliasIter.hasNext()) {
                	di.addAlias(aliasIter.next().toString());
                }
            }
            break;
        case 2:
            Vector keywords = getStorage().getKeywords();
            Iterator kwIter = keywords.iterator();
            while(kwIter.hasNext()) {
                Keyword kword = (Keyword)kwIter.next();
                TextInput ti = new TextInput(2, kword.GetKeyword(), kword.GetColor());
                result.add(ti);
            }
            break;
        // An unknown report id yields an empty collection.
        default:
            break;
        }
        return result;
    }
    
    /**
     * Returns a Hashtable with all email report settings
     */
    @Override
    public Hashtable getWebsiteMap() {
        // A missing preference is stored as "". Each key is read back exactly as written here,
        // including the lowercase first letter of the password key.
        Hashtable result = new Hashtable();
        result.put("ProjectEmail.EmailSMTP", 
                getStorage().getPreference("ProjectEmail.EmailSMTP", ""));
        result.put("ProjectEmail.SMTPPort", 
                getStorage().getPreference("ProjectEmail.SMTPPort", ""));
        result.put("ProjectEmail.SMTPSender", 
                getStorage().getPreference("ProjectEmail.SMTPSender", ""));
        result.put("ProjectEmail.UseEmailAuth", 
                getStorage().getPreference("ProjectEmail.UseEmailAuth", ""));
        result.put("ProjectEmail.EmailUser", 
                getStorage().getPreference("ProjectEmail.EmailUser", ""));
        result.put("projectEmail.EmailPassword", 
                getStorage().getPreference("projectEmail.EmailPassword", ""));
        result.put("ProjectEmail.SecurityType", 
                getStorage().getPreference("ProjectEmail.SecurityType", ""));
        result.put("ProjectEmail.UseGlobalEmailForReports", 
                getStorage().getPreference("ProjectEmail.UseGlobalEmailForReports", ""));
        return result;
    }
    
    @Override
    public Collection getProjects() {
        return getStorage().loadProjects(null);
    }
    
    public void resetProject() {
        //check to see if we have rights to reset project
        if(!AbstractApplication.HasRight(5) ||
           !AbstractApplication.HasRight(6)) {
            UserInterface.showNoRightsWarning();
            return;
        }
        // Returns silently when there are unsaved changes.
        if(hasUnsavedChanges())
            return;
		ProjectOperationFailed error = getProjectError();
        // A project with connected clients is never reset. The error dialog appears only when a
        // user interface is attached, but the method returns either way.
        if(error != null && error.GetConnectedClientCount() > 0){
				if(userInterface != null) {
				    String text = 
				        Message.Arg(AbstractApplication.getResources(),
				                    "reset.failed.prj.in.use", 
				                    error.GetConnectedClientsInfo());
					JOptionPane.showMessageDialog(
							UserInterface.GetFrame(),
							text,
		                    Message.Arg(AbstractApplication.getResources(), "error"),
							JOptionPane.ERROR_MESSAGE);
				}
				return;
        }
        PleaseWait waitDialog = new PleaseWait(null, UserInterface.GetFrame(),Message.Arg(Application.getResources(),"reg.send.wait"), false);
        new BackgroundTask() {
        	@Override
        	public void run() {
        		try {
        			// Pauses half a second before any work; an interrupt just ends the pause
        			// early.
        			Thread.sleep(500L);
        		} catch (InterruptedException e) {}
                updateCurrentDate();
                clearGenerating();
                refreshUI();
                DatabaseTask updater = new DatabaseTask() {
                    @Override
                    public void update() throws SQLite.Exception, 
														ConfigurationException {
                        // All gathered, indexer and broken link rows are deleted in one
                        // transaction. Referrer-to-target links go before the referrer domains and
                        // URLs they join.
                        execute("begin; ");
                        execute(SqlStatements.deleteGatheredReferrerToTargetAll());
                        execute(SqlStatements.deleteGatheredReferrerDomainAll());
                        execute(SqlStatements.deleteGatheredReferrerURLAll());
                        //delete indexer reports
                        execute(SqlStatements.deleteReferrerURLAll());
						execute(SqlStatements.deleteIndexedPagesAll());
						execute(SqlStatements.deleteIndexedPagesDetailsAll());
                        //delete broken links
                        execute(SqlStatements.deleteBrokenLinksAll());
                        execute("commit; ");
                    }
                };
                updateDatabaseRetrying(updater);
                // Afterwards the schedule status and project status are set to 1 with today's
                // Julian day.
                updateScheduleStatus(1, new JulianDay(new Date()).GetJulianDay());
				// The dialog is hidden on the event dispatch thread because this code runs on a
				// background thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
                        waitDialog.hideDialog(); 
					} });
				setStatus(1, new JulianDay(new Date()).GetJulianDay());
            }
        }.start();
        waitDialog.showDialog(); 
	}

	public void showHelp(final HelpReport pd) {
        uiController.showHelpReport(pd);
	}
	
	public static void runSearch(Project project, boolean singleDate, boolean followLinks, boolean keywordCount,
            boolean perPage, boolean caseSensitive, boolean countLinksOnce, Vector dates) 
    {
        ViewFlags flags = new ViewFlags(singleDate, followLinks, caseSensitive, 
                keywordCount, perPage, countLinksOnce);
        SearchOptions opts = new SearchOptions(false, false, followLinks);
        // Duplicates are skipped whenever links are followed, pages are counted or keywords are
        // counted.
        opts.setSkipDuplicates(followLinks || perPage || keywordCount);
        // Precedence is single date, then per page, then follow links or keyword count. If none is
        // set, no update starts, and dates are used only for a single date.
        if (singleDate) {
            project.startUpdateFor(dates, flags, opts, false);
        }

        else if (perPage) {
            project.startUpdate(true, flags, opts, false);
        }
        
        else if (followLinks || keywordCount) {
            project.startUpdateWithOptions(flags, opts);
        }
    }	

	class KeywordWizardListener implements GatherProgressListener {
		private boolean finished = false;
		
		/**
		 * The only callback with an effect: it ends the wait loop in updateBrokenLinks.
		 */
		public void FinishAdditional() {
			finished = true;			
		}
		public void IncrementProgress(GatherItem item) {			
		}
	
		public boolean isFinished() {
			return finished;
		}
	
		public void RefreshTable() {			
		}
		
	}
	
	class WebsitesReader extends ProjectDbReaderTask {
	    Website[] websites;
	    
	    public Website[] getWebsites() {
	        return websites;
	    }
	    
		@Override
		public void runQuery() throws SQLite.Exception, ConfigurationException {
	        websites = Project.this.getWebsites((CachedDatabaseBase) this);
		}

	    @Override
	    public String getReaderName() {
	        return "Websites Reader";
	    }
	    
	}
	
	public void updateBrokenLinks()
	{
		WebsitesReader wr = new WebsitesReader();
		AbstractProject.readDatabase(getStorage().getWebsiteRecords(), wr);
		Website[] websites = wr.getWebsites();
		ArrayList urls = new ArrayList();
		for (int i = 0; i < websites.length; i++) {
			ArrayList wurls = websites[i].GetURLs();
			for (int j = 0; j < wurls.size(); j++) {
				WebsiteURL wurl = (WebsiteURL)wurls.get(j);
				// The domain and stored path are joined with "/", and the record id travels with
				// the URL in its GatherItem.
				String url = websites[i].GetDomain() + "/" + wurl.GetURL();
				try {
					if (url.indexOf("://") == -1 || url.indexOf("://") > 6) {
						url = "http://" + url;
					}
					GatheredProspectURL prospectURL = new GatheredProspectURL(url);
					prospectURL.SetWorkerData(new GatherItem(url, wurl.GetId()));
					urls.add(prospectURL);
				} catch (Throwable t) {
					Application.log(Level.INFO, "Error occured when updating broken links on scheduler", t);
				}
			}
		}
		KeywordWizardListener kwWizardListener = new KeywordWizardListener();
		new AdditionalInfoGatherer(urls, this, kwWizardListener, true, false);
		// Blocks the calling thread, polling every two seconds until the listener reports
		// FinishAdditional; an interrupt only shortens one wait.
		while (!kwWizardListener.isFinished()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {}
		}
	}	

	@Override
	public boolean saveProjectData(String projectName, Collection constraints,
			Collection targetDomains, Collection keywords, Hashtable websites, 
			Collection notes, boolean overwrite) {
        //try to validate the name
		projectName = validateName(projectName);
        // Returns false only when name validation is rejected or cancelled. Otherwise the import
        // is started and true is returned.
        if (projectName == null) {
		    return false;
		}
        Vector vKwHashes = new Vector();
        Iterator legitIter = constraints.iterator();
        TextInput legit = null;
        while (legitIter.hasNext()) {
            legit = (TextInput)legitIter.next();
            // Constraints are stored as the decimal string of their text's hashCode, not as the
            // text itself.
            vKwHashes.add(Integer.toString(legit.getText().hashCode()));
        }
        Vector vKws = new Vector();

        Iterator keywordIter = keywords.iterator();
        TextInput keyword = null;
        while (keywordIter.hasNext()) {
            keyword = (TextInput)keywordIter.next();
            Keyword kwObj = new Keyword(keyword.getText(),
                                           keyword.getColor(),
                                           (byte)0);
            vKws.add(kwObj);
        }
        Hashtable targetURLs = new Hashtable();
        Hashtable targetAliases = new Hashtable();
        // Domains get ids 0, 1, 2 and so on in the iteration order of targetDomains.
        int id = 0;
        Iterator domainIter = targetDomains.iterator();
        DomainInput domain = null;
        while (domainIter.hasNext()) {
            domain = (DomainInput)domainIter.next();
            TargetDomain td = new TargetDomain(domain.getName(), domain.getColor(), Integer.valueOf(-1),
				                            	Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(domain.getName())), 
												Integer.valueOf(id++), false, 0,
												null);
            //paths represent ArrayList of string paths
            //create a list of TargetURLs from the path list
            ArrayList paths = domain.getPaths();
            Iterator pathIter = paths.iterator();
            HashSet targetPaths = new HashSet();
            TargetURLPath tup = null;
            String temp = null;
            while (pathIter.hasNext()) {
                temp = (String)pathIter.next();
                // Removes only one leading "/". Paths are held in a set, so repeats collapse by
                // TargetURLPath equality.
                if (temp.startsWith("/")) {
                    temp = temp.substring(1);
                }
                tup = new TargetURLPath(temp);
                targetPaths.add(tup);
            }
            HashSet aliases = new HashSet();
            if (domain.getAliases() != null) {
            	aliases.addAll(domain.getAliases());
            }
            targetURLs.put(td, targetPaths);
            //put the aliases
            targetAliases.put(td, aliases);
        }
        importProjectData(projectName, targetURLs, targetAliases, vKwHashes, vKws, websites, new ArrayList(notes));
        return true;
	}
	
    private String validateName(String name) {
		String validated = validateProjectNameInteractive(name);
		if (validated == null) {
			return null;
		}
        //now check the name against the currently available projects list
		ArrayList projects = Application.GetApplicationStorage().getProjectNames();
		// Without a project list no name is accepted.
		if (projects == null) {
		    return null;
		}
		Iterator projectIter = projects.iterator();
		String tempName = null;
		while (projectIter.hasNext()) {
			tempName = (String)projectIter.next();
			// The name must differ from every existing project name, ignoring case. On a clash the
			// user is warned and asked again, and the new answer is validated recursively.
			if (validated.compareToIgnoreCase(tempName) == 0) {
				JOptionPane.showMessageDialog(
						UserInterface.GetFrame(),
						UserInterface.getMessage("prj.name.exists.choose"),
	                    UserInterface.getMessage("warning"),
						JOptionPane.WARNING_MESSAGE);
				String newName = JOptionPane.showInputDialog(UserInterface.GetFrame(), 
				        UserInterface.getMessage("project.name"));
				return validateName(newName);
			}
		}
		return validated;
	}
	
	private class ProjectLoadReader extends ProjectDbReaderTask {
		ConfigurationException loadError;
		
		@Override
		public void runQuery() throws SQLite.Exception {
			// Cleared on every run. The ConfigurationException is kept for the caller to read
			// through getLoadError, because runQuery may only throw SQLite.Exception.
			this.loadError = null;
			try {
				storage.refreshDomainAliases(this);
			} catch (ConfigurationException e) {
				loadError = e;
			}
		}

		@Override
		public String getReaderName() {
			return "ProjectLoadReader";
		}

		public ConfigurationException getLoadError() {
			return loadError;
		}
		
	}

}
