package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.data.InputData;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.db.BrokenLinkStatus;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.OutputComponent;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UpdateAction;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpItem;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

/**
 * Report panel listing the links recorded for the URLs selected in the website tree. It adds a
 * status filter, a text filter, CSV export and a background link check.
 */
public class BrokenLinksReport extends ToolPanelBase
{
	private ContextHelpItem helpReport = ContextHelpFactory.create("brokenlinks", null),
		helpUpdate = ContextHelpFactory.create("brokenlinks-update", null),
		helpFilter = ContextHelpFactory.create("brokenlinks-filter", null),
		helpTextFilter = ContextHelpFactory.create("brokenlinks-textfilter", null);
	private ContextHelpSet helpSet;
	private DataListener pendingEvent; //if panel was not selected, save event until 
									   //panel is selected
	private LinksInputPanel inputPanel; //input-websites
	private OutputPanel outputPanel; //output-component
	private SimpleFilterPane textFilter; //filter text component
	private HashtableResultSet linkStatuses; //keyed by WebsiteURL Id, value BrokenLinkStatus(s)
	private Website[] websites; //the websites shown in the input tree
	private FilterCombo filterCombo; //filter by normal/broken links
	private AbstractClearFiltersButton clearFiltersButton; //button to clear filters
	private JButton updateButton; //button to update links
	
	//table columns
	public final static String[] columnNames = 
	{
		Message.Arg(AbstractApplication.getResources(), "index"),
		Message.Arg(AbstractApplication.getResources(), "prj.url"),
		Message.Arg(AbstractApplication.getResources(), "link.external"),
		Message.Arg(AbstractApplication.getResources(), "status"),
	};
	
	private static final String COLUMN_WIDTH_KEY = "BrokenLinks.ColumnWidth"; //used to store & load user-defined column widths in db
	private static final String SORT_COL_KEY = "BrokenLinks.SortCol"; //column used to sort data, stored in DB
	private static final String SORT_ORDER_KEY = "BrokenLinks.SortOrder"; //sort order
	private AdditionalInfoGatherer gatherer; //the background gatherer started from the update menu
	private Progress progress; //used to notify user of the current download progress
	public static final String FILTER_INDEX_KEY = "display filter index", //setting holding value of combo filter
			FILTER_TEXT_KEY = "filter component text"; //setting holding value of text filter
	
	//// [START] - METHODS

	/**
	 * Builds the internal components of the BrokenLinksReport, i.e., the 
	 * InputPanel and the OutPutPanel and setups the event handling
	 *
	 */
	public BrokenLinksReport(AbstractProject project)
	{
		super(project, 8);
		//subscribe ourselves to be notified when the linkStatuses are
		//not valid and reloaded from DB
		getProject().addListener(this);
		
		inputPanel = new LinksInputPanel(this);
		outputPanel = new OutputPanel(this);	
		
		// The output panel follows changes of the tree selection.
		inputPanel.setOutputComponent(outputPanel);
		
		filterCombo = new FilterCombo(
				new String[] {
				Message.Arg(AbstractApplication.getResources(), "filter.allurls"),
				Message.Arg(AbstractApplication.getResources(), "normal"), 
				Message.Arg(AbstractApplication.getResources(), "broken")}, 
				new String[] {
					"com/evdevel/ui/images/all_urls.png",
					"com/evdevel/ui/images/normal_urls.png",
					"com/evdevel/ui/images/removed_urls.png"
					});
		//when a new selection of the link filter is chosen, refresh the table
		filterCombo.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent ev)
				{
					// Changing the item fires DESELECTED for the old item and SELECTED for the new
					// one. Reacting only to SELECTED refilters once.
					if(ev.getStateChange() == ItemEvent.SELECTED)
						outputPanel.reapplyFilter();
				}
			});
		
		//subscribe to contentchange events of the filter text component
		textFilter = new SimpleFilterPane( AbstractApplication.getResources() )
		{
			@Override
			public void FilterData ()
			{
				outputPanel.reapplyFilter();
			}
		};
	}

	@Override
	public void setScale ( double gs ) {
		//do nothing
	}
	
	@Override
	public void updateContent ( ) {
		dataReloaded( new DataListener(DataListener.CREATED) );
	}

	@Override
	protected JPanel createLeftPanel ( ) {
		return new JPanel();
	}

	@Override
	protected JPanel createRightPanel ( ) {
		return new JPanel();
	}
	
	@Override
	protected JPanel createTopPanel ( ) {
				
		//add inputPanel to center
		JPanel ps = new JPanel(new BorderLayout());
		ps.add(inputPanel.createPanel(IconSet.WEBSITES_ICON), BorderLayout.CENTER);
		
		JLabel infoLabel = new JLabel(Message.Arg(AbstractApplication.getResources(), "kw.analysis.domains1"));
		infoLabel.setIcon(DomainIcons.DETAILS_ICON);
		infoLabel.setBorder(
			BorderFactory.createCompoundBorder(
				SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(3, 5, 3, 3)
			)
		);
		
		//add infoLabel to center
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(infoLabel, BorderLayout.CENTER);
		
		//add buttons to the right of infoLabel
		JPanel ip = new JPanel(new GridLayout(1,2));
		ip.add(getProject().getPrimaryButton());
		ip.add(((Project)getProject()).getSelectAllButton(inputPanel));
		topPanel.add(ip, BorderLayout.EAST);
		
		ps.add(topPanel, BorderLayout.NORTH);
		
		infoLabel.setBorder(
			BorderFactory.createCompoundBorder(
					SingleBevelBorder.CreateRaised(),
					BorderFactory.createEmptyBorder(3, 5, 3, 3)
				)
		);
	
		JPanel p = new JPanel(new BorderLayout());
		p.add(ps, BorderLayout.CENTER);
		return p;
	}
	
	/**
	 * Starts checking the links of the current websites,
	 * unless a check is already running
	 */
	private void refreshLinks()
	{
		// A Progress panel that is still shown is taken to mean a check is running, and no
		// second gatherer is started.
		if((progress != null) && progress.isShowing()) //gatherer is already running
			return; 
		// websites is set only once the input tree has loaded its data.
		if(websites == null) //nothing loaded, forget it
			return;
		
		//else start a new gatherer
		startCheck(websites);
	}
	
	/**
	 * Return the panel built by the outputPanel 
	 */
	@Override
	protected JComponent createMainComponent ( )
	{
		return outputPanel.buildPanel();
	}
	
	/**
	 * Return the built bottomPanel as implemented by the outputPanel 
	 */
	@Override
	protected JPanel createBottomPanel ( )
	{
		return outputPanel.buildPanel();
	}
	
	/**
	 * Creates Help Elements
	 */
	@Override
	public ContextHelpSet createContextHelp ()
	{
		if (helpSet != null)
			return helpSet;
		helpSet = new ContextHelpSet();
		helpSet.add(helpReport);
		helpSet.add(ContextHelpFactory.create("brokenlinks-table-prjurl",null));
		helpSet.add(ContextHelpFactory.create("brokenlinks-table-externallink",null));
		helpSet.add(ContextHelpFactory.create("brokenlinks-table-status",null));
		helpSet.add(helpUpdate);
		helpSet.add(helpFilter);
		helpSet.add(helpTextFilter);
		
		return helpSet;
	}
	
	/**
	 * Handle data events by resetting internal cache
	 * AFTER DATABASE has been reloaded
	 *
	 */
	@Override
	public void dataReloaded(DataListener ev)
	{
		// Only reload, create, change and targets events clear the cache and reload the tree.
		// Other event types are ignored.
		if(ev.isType( DataListener.RELOADED ) ||
			ev.isType( DataListener.CREATED  ) ||
			ev.isType( DataListener.CHANGED ) ||
			ev.isType( DataListener.TARGETS_CHANGED )) {
			
				// Dropping the cache makes the next refreshData read the statuses again from the
				// database.
				linkStatuses = null;
				Vector need_reload = new Vector();
				need_reload.add(inputPanel);
				addActions(need_reload);
				
		}
	}
	
	/** A change while the panel is shown is handled at once (dataReloaded) */
	@Override
	public void handleChange(DataListener ev)
	{
		dataReloaded(ev);
	}

	/** A change while the panel is hidden is stored (dataChanging) until it is selected */
	@Override
	public void onEventReceived(DataListener ev)
	{
		dataChanging(ev);
	}

	/**
	 * Store data change events for processing when panel is selected
	 * BEFORE  DATABASE has been reloaded
	 *
	 */
	@Override
	public void dataChanging(DataListener ev)
	{
		if(ev.isType( DataListener.RELOADED ) ||
			ev.isType( DataListener.CREATED  ) ||
			ev.isType( DataListener.CHANGED ) ||
			ev.isType( DataListener.TARGETS_CHANGED )) {
			
			// Only the latest relevant event is kept; an earlier one is overwritten.
			pendingEvent = ev;
		}
	}
	
	/**
	 * When the panel is given focus and there is a event pending (i.e. 'ev' is not null)
	 * process that event
	 *
	 */
	@Override
	public void onSelected()
	{
		// With no project open there is nothing to load (the kept event waits for one)
		if(!isLoaded())
			return;
		// Without a pending event, the tree is reloaded only if it has never been loaded.
		if(pendingEvent == null)
		{
			Vector need_reload = new Vector();
			if(!inputPanel.isLoaded())
				need_reload.add(inputPanel); //will cause input panel to reload from db
			if(need_reload.size() > 0)
				addActions(need_reload);
			return;
		}
		
		//process only those who are of interest to us
		//i.e. the InputPanels
		if(pendingEvent.isType( DataListener.RELOADED ) ||
			pendingEvent.isType( DataListener.CREATED  ) ||
			pendingEvent.isType( DataListener.CHANGED ) ||
			pendingEvent.isType( DataListener.TARGETS_CHANGED )) {
			
			linkStatuses = null;
			
			Vector need_reload = new Vector();
			need_reload.add(inputPanel); //will cause input panel to reload from db
			addActions(need_reload);
		}
							 
		// The event is cleared even when its type was not acted upon.
		pendingEvent = null; //forget the previously stored event
	}
	
	/**
	 * Returns the human readable name of this component
	 */
	@Override
	public String getDisplayName()
	{
		return Message.Arg(AbstractApplication.getResources(), "broken.links");
	}
	
	/**
	 * Prepares the panel: loads the table settings, resets the filters
	 * and stops a running check
	 *
	 */
	@Override
	public void onActivate()
	{
		linkStatuses = null; //make sure we always load the data from db
		outputPanel.loadSettings();
		inputPanel.suppressSelection();
		// Setting the index fires an item event, which reapplies the filter.
		filterCombo.setSelectedIndex(0);
		textFilter.SetFilterText("");
		
		//stop running gatherer-threads so that we do not interfere with other panels
		if((gatherer != null) && (!gatherer.isFinished()))
		{
			gatherer.finish();
		}
		if(progress != null)
			outputPanel.removeBottomPanel(progress); //remove ProgressBar 
	}
	/**
	 * Saves the table settings and stops a running check
	 *
	 */
	@Override
	public void onRemove()
	{
		outputPanel.saveSettings();
		
		//stop running gatherer-threads so that we do not interfere with other panels
		if(gatherer != null)
			gatherer.finish();
		
		if(progress != null)
			outputPanel.removeBottomPanel(progress); //remove ProgressBar if any	
	}
	
	/**
	 * The icon of the component
	 */
	@Override
	public Icon getIcon()
	{
		return IconSet.BROKEN_LINKS_ICON;
	}
	
	/**
	 * Return a localized human-readable title to be
	 * presented to the user
	 *
	 * @return String 
	 */
	@Override
	public String getTitle()
	{
		return Message.Arg(AbstractApplication.getResources(), "broken.links.desc");
	}
	
	/**
	* puts a beveled border around the button
	*/
	private void styleButton(JButton b, boolean b_raise)
	{
		// True gives a flat border with padding and false a raised bevel. The hover listeners pass
		// false on mouse enter and true on mouse exit.
		if(b_raise)
		{
			b.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(),
				BorderFactory.createEmptyBorder(5, 4, 3, 4))
			);
		}
		else
		{
			b.setBorder(BorderFactory.createCompoundBorder(
				SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(4, 3, 2, 3))
			);
		}
		b.setMargin(AbstractUserInterface.getDefaultInsets());
	}
	
	/**
	 * Starts a gatherer checking every URL of the given websites
	 */
	private void startCheck(Website[] sites)
	{
		progress = new Progress();
		ArrayList prospects = new ArrayList();
		for(int i = 0; i < sites.length; i++)
		{
			ArrayList urls = sites[i].GetURLs();
			for(int j = 0; j < urls.size(); j++)
			{
				WebsiteURL url = (WebsiteURL)urls.get(j);
				String address = sites[i].GetDomain() + "/" + url.GetURL();
				try
				{
					//add a protocol when none is given
					if((address.indexOf("://") == -1) || (address.indexOf("://") > 6))
						address = "http://" + address;
					GatheredProspectURL prospect = new GatheredProspectURL(address);
					// The URL id travels with the item so the checked result can be stored against
					// the same WebsiteURL id that keys linkStatuses.
					prospect.SetWorkerData(new GatherItem(address, url.GetId()));
					prospects.add(prospect);
				}
				catch(Throwable t)
				{
					// A URL that fails to become a prospect is logged and skipped, and it is not
					// counted in the progress maximum below.
					Application.log(Level.INFO, "Error occured when updating broken links", t);
				}
			}
		}
		// The maximum counts only the prospects actually added, so the bar can still reach its end
		// when some URLs were skipped.
		progress.SetMaxItems(prospects.size());
		progress.SetProgress(0);
		// The progress panel is placed before the gatherer is created, because the gatherer
		// reports to it from the start.
		outputPanel.addBottomPanel(progress);
		gatherer = new AdditionalInfoGatherer(prospects, (Project)getProject(), progress, true, false);
	}
	
	/**
	 * Opens the target URL or the URL of the page containing the link in the browser
	 */
	private void openLink(BrokenLinkStatus status, boolean target)
	{
		AbstractApplication.GetBrowserOpener().openUrl(target ? status.GetTargetURL() : status.GetURL());
	}
	
	/**
	 * Returns the current filter settings
	 */
	@Override
	public Hashtable getSettings()
	{
		Hashtable settings = new Hashtable();
		// The index is stored as a string; applySettings parses it back.
		settings.put(FILTER_INDEX_KEY, Integer.toString(filterCombo.getSelectedIndex()));
		settings.put(FILTER_TEXT_KEY, textFilter.GetFilterText());
		return settings;
	}
	
	/**
	 * Restores the filter settings and reloads the table
	 */
	@Override
	public void applySettings(Hashtable settings)
	{
		// Both keys must be present as written by getSettings. A missing index makes parseInt
		// throw.
		filterCombo.setSelectedIndex(Integer.parseInt((String)settings.get(FILTER_INDEX_KEY)));
		textFilter.SetFilterText((String)settings.get(FILTER_TEXT_KEY));
		outputPanel.reloadData();
	}

	//// [END] - METHODS
	
	//// [START] - INNER CLASSES

	/**
	* Tree of the project websites and their URLs.
	* Its selection decides which links the outputPanel shows.
	*/
	class LinksInputPanel extends AbstractUITreeInputPanel implements InputChangeListener
	{
		private boolean selectionSuppressed = false; //do not do a selection, just continue selecting
										//what was selection last time in a different panel
								
		public LinksInputPanel(ToolPanelBase parent)
		{
			super(parent, 4);
			setEmptyMessage(Message.Arg(AbstractApplication.getResources(), "targets.not.available"));
		}
		/**
		 * Empty Implementation As a Selection can Retrieve a Single Website as well as A URL from a Website
		 */
		@Override
		public void synchronizeSelection(InputData id) {}
		/**
		 * Empty Implementation As a Selection can Retrieve a Single Website as well as A URL from a Website
		 */
		@Override
		public void updateSelection(InputData id) {}
		/**
		 * Not used by this panel
		 */
		@Override
		public String getRelatedUrl() { return null; }
		
		/**
		 * Tells us if we should respect the current selection of the tree (within this panel)
		 * or just continue selecting what was selected in a different panel
		 *
		 */
		public void suppressSelection()
		{
			selectionSuppressed = true;
		}
		
		@Override
		public String getComponentId()
		{
			return "BrokenLinksInputPanel";
		}
		
		/**
		 * Not used
		 */
		@Override
		public AbstractResultSet getResultSet()
		{
			return null;
		}
		
		/**
		 * Returns the website of the current tree selection. When a single
		 * URL is selected, a new Website holding only that URL is returned.
		 *
		 * @return - Website the Selected Website
		 */
		public Website getSelectedWebsite()
		{
			TreePath tp = getTree().getSelectionPath();
			if (tp == null)
				return null;
			ArrayList urls = null;
			InputTreeNode itn = (InputTreeNode)tp.getLastPathComponent();
			Website selectedWebsite = null;
			if (itn.GetContent() instanceof Website)
				selectedWebsite = (Website)itn.GetContent();
			else
			{
				urls = new ArrayList();
				urls.add(itn.GetContent());
				//it is a webpage, so we construct a new Website
				//object holding only that webpage
				Website temp = (Website)((InputTreeNode)tp.getParentPath().getLastPathComponent()).GetContent();
				// A single URL selection yields a new Website that keeps the parent's domain, id,
				// color and index but holds only that URL. The parent node must hold a Website.
				selectedWebsite = new Website(temp.GetDomain(),temp.GetId(), urls, temp.GetColor(), temp.GetIndex());
				urls = null;
			}
			return selectedWebsite;
		}
		/** The report's refresh of the panel reloads the websites (refreshData). */
		@Override
		public void refresh()
		{
			refreshData();
		}

		/**
		 * Reloads the websites from the project and restores the tree selection
		 */
		@Override
		public void refreshData()
		{
			// This is updated before the rebuild is queued. refreshLinks reads this array to
			// decide which URLs to check.
			websites = getProject().getWebsites(this);
			// Selection events are held back while the tree is rebuilt, then fired once at the end
			// through fireSelectionChanged.
			setSelectionEnabled(false); //prevent item selections while reloading
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// The selection is read before removeAllItems clears the tree, so it can be
					// restored afterwards by domain and URL name.
					TreePath tp = getTree().getSelectionPath();
					String selectedDomain = null,
						selectedUrl = null;
					if ((tp != null) && (!selectionSuppressed))
					{
						//Get the current selection of the tree
						InputTreeNode itn = (InputTreeNode)tp.getLastPathComponent();
						//If a whole domain is selected, store its domain name
						if (itn.GetContent() instanceof Website)
						{
							Website site = (Website)itn.GetContent();
							selectedDomain = site.GetDomain();
							// A whole website is remembered through its first URL, so the website
							// must hold at least one URL.
							selectedUrl =  ((WebsiteURL)site.GetURLs().get(0)).GetURL();
						}
						//else it must be a single URL under a domain, thus store the
						//URL name and the parent domain name
						else if (itn.GetContent() instanceof WebsiteURL) 
						{
							selectedUrl = ((WebsiteURL)itn.GetContent()).GetURL();
							selectedDomain = ((Website)((InputTreeNode)tp.getParentPath().getLastPathComponent())
									.GetContent()).GetDomain();
						}
					}
					
					removeAllItems();
					outputPanel.reloadData();
					for (int i = 0; i < websites.length; i++)
					{
						addWebsite(websites[i],
								websites[i].GetURLs(),
								websites[i].GetColor());
					}
					// the tree shows the nodes added
					loadTree();
					expandAll();
					// While selection is suppressed, the first row is selected instead of the
					// previous selection.
					if ((tp != null) && (!selectionSuppressed))
					{
						selectItem(selectedDomain, selectedUrl);
					}
					else //no selection
					{
						try
						{
							// getPathForRow returns null when row 0 does not exist, and the null
							// check below covers that case.
							tp = getTree().getPathForRow(0);
						}
						catch (Throwable t)
						{
							;//it may be that there is no first row
						}
						if (tp != null)
						{
						
							InputTreeNode itn = (InputTreeNode)tp.getLastPathComponent();
							//If a whole domain is selected, store its domain name
							if (itn.GetContent() instanceof Website)
							{
								Website site = (Website)itn.GetContent();
								selectedDomain = site.GetDomain();
								selectedUrl =  ((WebsiteURL)site.GetURLs().get(0)).GetURL();
							}
							//else it must be a single URL under a domain, thus store the
							//URL name and the parent domain name
							else if (itn.GetContent() instanceof WebsiteURL) 
							{
								selectedUrl = ((WebsiteURL)itn.GetContent()).GetURL();
								selectedDomain = ((Website)((InputTreeNode)tp.getParentPath().getLastPathComponent())
										.GetContent()).GetDomain();
							}
							
							selectItem(selectedDomain, selectedUrl);										
						}
					}
					selectionSuppressed = false;
					setSelectionEnabled(true);
					fireSelectionChanged();
				}
			});
		}
		
		@Override
		public int getSortMode()
		{
			return -1;
		}
		
		@Override
		public int getSelectionMode()
		{
			return 1;
		}
		
		/**
		 * Not used by this panel
		 */
		@Override
		public JulianDay getStartDate ( ) { return null; }
		/**
		 * Not used by this panel
		 */
		@Override
		public JulianDay getEndDate ( ) { return null; }
		
		/**
		 * Not needed by this panel
		 */
		@Override
		public void reset( ) {}
		
		/**
		 * Not needed by this panel
		 */
		public void reloadData( ) {}

		/**
		 * Refresh the output when the input has changed
		 */
		public void inputChanged(InputChangedEvent ev)
		{
			updateComponent(this);
		}
	}
	
	/**
	* Shows the standard base panel and a table with
	* the links of the currently selected websites 
	*/
	class OutputPanel extends OutputComponent implements InputChangeListener
	{
		private JPanel mainPanel; //panel used for embedding the panels
		private CustomScrollPane scrollPane; //panel which displays the table
		private JTable fileList; //the table
		private LinkComparator sorter; //used to sort table entries
		private static final String EXPORT_PATH_KEY = "BrokenLinks.Export.Path";
		
		public OutputPanel ( ToolPanelBase tpb )
		{
			super( tpb );

			sorter = new LinkComparator();
			sorter.sortBy( 1 ); //sorting will be done on the second column
					 //which holds link's target
			
			fileList = new JTable(new LinksTableModel(null, sorter));
			fileList.addMouseListener(//adds popup menu
				new ClickHandler() 
				{
					@Override
					protected void handleClick(MouseEvent e)
					{
						final int selectedRow = fileList.getSelectedRow();
						if(selectedRow == -1)
							return; //nothing to do
						final LinksTableModel tm = (LinksTableModel)fileList.getModel();
						// The clicked row's status is captured once and shared by all three menu
						// actions.
						final BrokenLinkStatus status = tm.GetLinkAt(selectedRow);
						
						JPopupMenu pop = new JPopupMenu();
						JMenuItem menuItem = new JMenuItem(Message.Arg(AbstractApplication.getResources(), "open.prj.url"));
						menuItem.addActionListener(
							new ActionListener()
							{
								public void actionPerformed(ActionEvent ev)
								{
									openLink(status, true); //open the target URL
								}
							});
						pop.add(menuItem);
						menuItem = new JMenuItem(Message.Arg(AbstractApplication.getResources(), "open.ext.url"));
						menuItem.addActionListener(
							new ActionListener()
							{
								public void actionPerformed(ActionEvent ev)
								{
									openLink(status, false); //open webpage containing link
								}
							});
						pop.add(menuItem);
						menuItem = new JMenuItem(Application.getResources().getString("create.rel"));
						menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/linking.png")));
						menuItem.addActionListener(
							new ActionListener()
							{
								public void actionPerformed(ActionEvent ev)
								{
									((Project)getProject()).showReciprocalLinksFor(status.GetTargetURL(), status.GetURL());
								}
							});
						pop.add(menuItem);
						
						pop.show(e.getComponent(), e.getX(), e.getY() );
					}
				});
			
			AbstractUserInterface.configureTable(fileList);
			fileList.setIntercellSpacing(new Dimension(0, 1));
			fileList.setShowGrid(false);
			
			//assign a CellRenderer to handle the coloring of table cells
			fileList.setDefaultRenderer(Boolean.class, new BooleanRenderer());
			fileList.setDefaultRenderer(Integer.class, new IntegerRenderer());
			fileList.setDefaultRenderer(String.class, new StringRenderer());
			fileList.getTableHeader().setDefaultRenderer(new HeaderRenderer(sorter));
			fileList.getTableHeader().addMouseListener(new HeaderClickListener(sorter));
			
			scrollPane = new CustomScrollPane(fileList, Color.WHITE);
			helpReport.attachTo(scrollPane);
			
			scrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}
		
		/**
		 * Called when user desires to save data to disk.
		 */
		private void exportReport()
		{
			// get selected file path from storage
			String startFolder = AbstractApplication.GetApplicationStorage().getString(
					EXPORT_PATH_KEY, AbstractApplication.GetApplicationFolder());
			
			JFileChooser fc  = new JFileChooser(startFolder);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			
			if(fc.showSaveDialog(AbstractUserInterface.GetFrame()) != JFileChooser.APPROVE_OPTION)
				return;
			
			File f = fc.getSelectedFile();
			if(f == null)
				return;
			
			// The folder is taken here but stored only after the overwrite question has been
			// passed.
			String folderPath = f.getParent();
			
			//append the csv extension when the name has no extension
			if(!f.getName().toLowerCase().endsWith("." + ReportRenderer.csvExtension()))
			{
				// Only a name without any dot gets the extension. "report" becomes "report." plus
				// the csv extension, while "report.txt" is kept unchanged.
				if(f.getName().indexOf(".") == -1)
					//no extension specified, use current extension
					f = new File(f.getParent(), f.getName() + "." + ReportRenderer.csvExtension());
			}
			//check for existing
			if(f.exists())
			{
				boolean ret = FileUtils.confirmOverwrite(
					UserInterface.GetFrame(), Application.getResources());
				if(!ret)
					return;
			}
			
			// save selected file path to storage
			AbstractApplication.GetApplicationStorage().setString (EXPORT_PATH_KEY, folderPath);
			
			writeCsv(f);
		}

		/**
		 * Writes report data in csv format
		 * @param f the file to write
		 */
		public void writeCsv(File f) 
		{
			PrintWriter writer = null;
			try
			{				
				// PrintWriter on a File truncates an existing file and uses the platform default
				// charset. The header leaves out the index column, matching the three values
				// written per row.
				writer = new PrintWriter(f);
				//write header
				writer.print(columnNames[1]);//prj.url
				writer.print(ReportRenderer.csvSeparator());
				writer.print(columnNames[2]);//ext.link
				writer.print(ReportRenderer.csvSeparator());
				writer.println(columnNames[3]);//status
				//write data
				LinksTableModel tableModel = (LinksTableModel)fileList.getModel();
				BrokenLinkStatus status = null;
				// Only the rows on display are exported, in displayed order, so the current
				// filters and sort apply to the file.
				for(int i=0;i<tableModel.getRowCount();i++)
				{					
					status = tableModel.GetLinkAt(i);
					//write project url
					writer.print(status.GetTargetURL());//prj.url
					writer.print(ReportRenderer.csvSeparator());
					//write external link
					writer.print(status.GetURL());//e.link
					writer.print(ReportRenderer.csvSeparator());
					//write status
					String statusStr;
					if (status.GetStatus())
						statusStr = Message.Arg(AbstractApplication.getResources(), "normal");
					else
						statusStr = Message.Arg(AbstractApplication.getResources(), "broken"); 
					//write status
					writer.println(statusStr);
				}
				if(writer.checkError())
					throw new IOException("Could not write " + f.getPath());
			}
			catch(Exception ex)
			{
				// Errors are logged and shown to the user, and a partly written file may
				// remain.
				Application.log(Level.INFO, "Could not export the broken links report to csv", ex);				
				JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), ex.toString(),
					Message.Arg(AbstractApplication.getResources(), "kw.export"), JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				if(writer != null)
				{
					try
					{
						writer.close();
					}
					catch(Exception ex){}
				}
			}
		}
		
		public void reapplyFilter()
		{
			LinksTableModel tm = (LinksTableModel)fileList.getModel();
			// SetLinks clears mLinks before copying from its argument, so the links must be passed
			// as a copy. Passing mLinks itself would empty the table.
			tm.SetLinks(new ArrayList(tm.mLinks), sorter);
			tm.fireTableDataChanged();
		}
		
		public void repaintTable()
		{
			fileList.repaint();
		}
		
		/**
		 * This method loads table Settings from the DataBase
		 */
		public void loadSettings()
		{
			if(sorter != null)
			{
				// The default sort is by the project URL column, ascending.
				sorter.sortBy( getProject().getDatabase().getInt(
					SORT_COL_KEY, 1));
				sorter.setAscending(getProject().getDatabase().getBoolean(
					SORT_ORDER_KEY, true));
			}
			
			TableColumnModel tcm = fileList.getColumnModel();
			for(int i = 0; i < tcm.getColumnCount(); i++)
			{
				TableColumn c = tcm.getColumn(i);
				// Default widths are 50 for the index, 100 for the status and 500 for each URL
				// column. Each width is stored under the key plus the column number, for example
				// "BrokenLinks.ColumnWidth3".
				int width = 500;
				if ( i == 0 )//index column
					width = 50;
				else if ( i == 3)//status column
					width = 100;
				width = getProject().getDatabase().getInt(
						COLUMN_WIDTH_KEY + i, width);
				c.setWidth(width);
				c.setPreferredWidth(width);
				
			}
		}
		
		public void saveSettings() 
		{
			if(sorter != null)
			{
				getProject().getDatabase().setInt(
					SORT_COL_KEY, sorter.getSortColumn());
				getProject().getDatabase().setBoolean(
					SORT_ORDER_KEY, sorter.isAscending());
			}
			
			TableColumnModel tcm = fileList.getColumnModel();
			for(int i = 0; i < tcm.getColumnCount(); i++)
			{
				TableColumn c = tcm.getColumn(i);
				getProject().getDatabase().setInt(
					COLUMN_WIDTH_KEY + i,
					c.getWidth());
			}
		}
		
		/**
		* Builds the panel with the tool bar, the filters
		* and the table; the panel is built only once.
		*/
		public JPanel buildPanel()
		{
			// Every call returns the same panel instance; createMainComponent and
			// createBottomPanel both receive it.
			if(mainPanel != null)
				return mainPanel; //cach the panel
			mainPanel = new JPanel(new BorderLayout());
			
			//build top tool-bar
			updateButton = new JButton();
			helpUpdate.attachTo(updateButton);
			updateButton.setIcon(IconSet.UPDATE_ICON);
			updateButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					JPopupMenu popup = new JPopupMenu();
					JMenuItem updateBrokenLinks = popup.add(Message.Arg(AbstractApplication.getResources(), "check.broken"));
					updateBrokenLinks.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							refreshLinks(); //start a new gatherer for first time or refresh stored links
						}
					});
					JMenuItem exportBrokenLinks = popup.add(Message.Arg(AbstractApplication.getResources(), "kw.export"));
					exportBrokenLinks.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							if (getProject().isProxyEnabled(true))
							{
								exportReport();
							}
						}
					});
					
					JButton b = (JButton)event.getSource();
					popup.show(b, b.getX(), b.getY() + b.getHeight());
				}
			});
			
			JToolBar toolBar = new JToolBar();
			toolBar.setFloatable(false);
			toolBar.add(updateButton);
			
			JPanel topPanel = new JPanel(new BorderLayout());
			topPanel.add(getProject().getDefaultButton(), BorderLayout.NORTH);
			
			JPanel bottomPanel = new JPanel(new BorderLayout());
			JPanel tp = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
			tp.add(toolBar);
			tp.add(Box.createHorizontalStrut(3));
			helpFilter.attachTo(filterCombo);
			tp.add(filterCombo);
			tp.add(Box.createHorizontalStrut(3));
			helpTextFilter.attachTo(textFilter);
			tp.add(textFilter);
			
			//add clearFiltersButton
			clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.getResources())
			{
				@Override
				public void ClearFilters()
				{
					filterCombo.setSelectedIndex(0);
					textFilter.SetFilterText("");
					outputPanel.reloadData();
				}	
			};
			tp.add(Box.createHorizontalStrut(3));
			tp.add(clearFiltersButton);
			
			bottomPanel.add(tp, BorderLayout.WEST);
			bottomPanel.add(topPanel, BorderLayout.EAST);
			
			
			mainPanel.add(bottomPanel,BorderLayout.NORTH);
			mainPanel.add(scrollPane,BorderLayout.CENTER);
			
			return mainPanel;
		}
		
		/**
		 * Adds a component to the south of the mainPanel, used
		 * here for adding the progress bar
		 * 
		 * @param comp the JPanel to be embedded in the bottom part of the mainPanel
		 */
		public void addBottomPanel(JPanel comp)
		{
			// BorderLayout keeps one component per region, so a newer south component replaces an
			// older one in the layout.
			mainPanel.add(comp, BorderLayout.SOUTH);
			mainPanel.revalidate();
		}
		
		/**
		 * Removes the component added by addBottomPanel
		 * @param comp the component to remove
		 */
		public void removeBottomPanel(JPanel comp)
		{
			mainPanel.remove(comp);
			mainPanel.revalidate();
		}
		
		/**
		 * Not used by this panel
		 */
		@Override
		public String getRelatedUrl ( ) { return null; };
		/**
		 * Not used by this panel
		 */
		@Override
		public String getComponentId ( ) { return null; };
		/**
		 * Not used by this panel
		 */
		@Override
		public AbstractResultSet getResultSet ( ) { return null; };
		/**
		 * Displays the links to each page under domains selected in the
		 * inputPanel (the tree of website URLs).
		 *
		 */
		@Override
		public void refreshData ( ) 
		{ 
			TreePath[] ip_websites = inputPanel.getTree().getSelectionPaths();
			// A WebsiteURL object reached through both its website node and its own node is added
			// only once.
			HashSet selection = new HashSet();
			//process the selection
			WebsiteURL urlItem;
			Website currentWebsite;
			if(ip_websites != null)
			{
				for(int i = 0; i < ip_websites.length; i++)
				{
					TreePath tp = ip_websites[i];
					InputTreeNode itn = (InputTreeNode)tp.getLastPathComponent();
					if (itn.GetContent() instanceof Website)
					{
						currentWebsite = (Website)itn.GetContent();
						ArrayList ar = currentWebsite.GetURLs();
						for (Iterator it = ar.iterator(); it.hasNext();)
						{
							urlItem = (WebsiteURL)it.next();
							// The domain is stored on each URL because the target URL built
							// further below reads it from the URL, not from the tree.
							urlItem.SetDomain(currentWebsite.GetDomain());
						}
						selection.addAll(ar);
					}
					else if (itn.GetContent() instanceof WebsiteURL)
					{
						WebsiteURL url = (WebsiteURL)itn.GetContent();
						InputTreeNode parentItn;
						Website parentWebsite;
						parentItn = (InputTreeNode)tp.getParentPath().getLastPathComponent();
						parentWebsite = (Website)parentItn.GetContent();
						url.SetDomain(parentWebsite.GetDomain());
						selection.add(url);
					}
				}
			}
			ArrayList statusesToShow = new ArrayList();
			Project proj = (Project)getProject();
			// linkStatuses is a cache read from the database once. Every path that needs fresh
			// data sets it to null first: activation, data events and the end of a check.
			if(linkStatuses == null)//load only once for each omponent
				linkStatuses = proj.loadHashResults( this ); //load broken links
			if((linkStatuses != null) && (selection.size() > 0))
			{
				Collection list;
				for (Iterator it = selection.iterator(); it.hasNext();)
				{
					urlItem = (WebsiteURL)it.next();
					// linkStatuses is keyed by the URL id boxed as an Integer. A URL with no entry
					// adds no rows.
					list = linkStatuses.GetValues(Integer.valueOf(urlItem.GetId()));
					if (list != null)
					{
						BrokenLinkStatus bl = null;
						for (Iterator it2 = list.iterator(); it2.hasNext();)
						{
							bl = (BrokenLinkStatus)it2.next();
							// This writes into the cached status objects. Domain "a.com" and URL
							// "page.html" give the target "a.com/page.html", which column 1,
							// sorting, the text filter and the export all use.
							bl.SetTargetURL(urlItem.GetDomain() + "/" + urlItem.GetURL());
						}
						statusesToShow.addAll(list);
					}
				}
			}
						
			// An empty result shows a background message whose action starts a link check. This
			// happens both when nothing is selected and when nothing has been checked yet.
			boolean statusesIsEmpty = statusesToShow.size() == 0;
			if (statusesIsEmpty)
			{
				scrollPane.SetBackgroundMessage(UserInterface.getMessage("broken.links.check.none"));
				scrollPane.SetUpdateAction(new UpdateAction()
				{
					public void performUpdate() {refreshLinks();}
					public String getLabel() { return UserInterface.getMessage("check.broken");}
				});
			}
			else
			{
				scrollPane.SetBackgroundMessage(null);
				scrollPane.SetUpdateAction(null);
			}
			showLinks(statusesToShow);
		}

		/**
		 * Display the broken links for the current selection
		 *
		 */
		private void showLinks(ArrayList allLinks)
		{
			LinksTableModel tm = (LinksTableModel)fileList.getModel();
			tm.SetLinks(allLinks, sorter);
			tm.fireTableDataChanged();
			fileList.repaint();
			
		}
		
		@Override
		public int getSortMode ( ) { return -1; }
		/** 
		 * Not used by this panel
		 */
		@Override
		public JulianDay getStartDate ( ) { return null; }
		/** 
		 * Not used by this panel
		 */
		@Override
		public JulianDay getEndDate ( ) { return null; }
		
		@Override
		public int getSelectionMode ( ) { return 1; }
		/**
		 * Not needed by this panel
		 */
		@Override
		public void reset( ) {}
		
		/**
		 * Asks the report to refresh this panel
		 */
		public void reloadData()
		{
			updateComponent(this);
		}

		/**
		 * The links are reloaded when the input has changed
		 */
		public void inputChanged(InputChangedEvent ev)
		{
			updateComponent(this);
		}
	}
	
	/**
	* The model for the LinksTable in the outputComponent
	*
	* Keeps all links and the filtered, sorted links on display.
	*/
	class LinksTableModel extends AbstractTableModel
	{		
		// the list of links before sorting or depending on what the user wants to display.
		private ArrayList mLinks; 
		// the list of links currently on display. this is mLinks ordered and filtered
		private ArrayList mDisplayLinks; 
		
		/**
		 * @param links
		 * @param comp
		 */
		public LinksTableModel(ArrayList links, Comparator comp)
		{
			// OutputPanel passes null here, so FilterLinks is skipped. matchesFilter reads
			// textFilter and filterCombo, and the report constructor creates those only after the
			// output panel.
			SetLinks(links, comp);
		}
		
		/**
		 * sets the links to be displayed and sort them according to the comparator
		 * use a null value for the links to clear the display table 
		 */
		public void SetLinks(ArrayList links, Comparator comp)
		{
			// mLinks is emptied in place before the new links are added, which is why callers must
			// not pass mLinks itself.
			if(mLinks == null)
				mLinks = new ArrayList();
			else mLinks.clear();
			
			if(links != null)
			{
				mLinks.addAll(links);
				
				FilterLinks(comp); //now mLinks contains the links for current website
					  //instance
			}
		}
		
		/**
		 * return all the data available
		 * for the broken links (as it is stored in the internal list)
		 */
		public ArrayList GetAllData()
		{
			return mLinks;
		}
		
		/**
		 * return the list of the displayed data.
		 */
		public ArrayList GetDisplayData()
		{
			return mDisplayLinks;
		}
		
		/**
		 * Filters and sorts the links for display.
		 *
		 * @param sorter
		 */
		public void FilterLinks(Comparator sorter)
		{
			//choose which links should be shown
			ArrayList vs = new ArrayList();
			
			// The filters are read at call time, so any change to the combo or the text requires
			// this method to run again.
			for(int i = 0; i < mLinks.size(); i++)
			{
				BrokenLinkStatus ls = (BrokenLinkStatus)mLinks.get(i);
				
				if(matchesFilter(ls))
				{
					vs.add(ls);
				}
			}
			
			//sort visible items
			Collections.sort(vs, sorter);
			// Collections.sort is stable, so links that are equal in the sort column keep their
			// order from mLinks.
			mDisplayLinks = vs;
		}
		
		public BrokenLinkStatus GetLinkAt(int selectedRow)
		{
			if(mDisplayLinks == null)
				return null;
			return (BrokenLinkStatus)mDisplayLinks.get(selectedRow);
		}
		
		public int getRowCount()
		{
			if(mDisplayLinks == null)
				return 0;
			return mDisplayLinks.size();
		}
		
		public int getColumnCount()
		{
			return columnNames.length;
		}
		
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			if(mDisplayLinks == null)
				return null;
			
			BrokenLinkStatus ls = (BrokenLinkStatus)mDisplayLinks.get(rowIndex);
			if(ls == null)
				return null;
			switch(columnIndex)
			{
				// The index is the 1-based display position, so rows are renumbered after every
				// sort or filter change.
				case 0: return rowIndex+1; // index
				case 1: return ls.GetTargetURL(); // project path
				case 2: return ls.GetURL();
				case 3: return ls.GetStatus();
				default: return null;
			}
		}
		
		@Override
		public Class getColumnClass(int columnIndex)
		{
			switch(columnIndex)
			{
				case 0: return Integer.class;
				case 1: return String.class;
				case 2: return String.class;
				case 3: return Boolean.class;
				default: return Object.class;
			}
		}
		
		@Override
		public String getColumnName(int columnIndex)
		{
			return columnNames[columnIndex];
		}
	}
	
	/**
	 * Renders broken state of a link
	 */
	class BooleanRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, 
				Object value, boolean isSelected, boolean hasFocus, int row, 
				int column)
		{
			// Column 3 always holds the Boolean from GetStatus, shown as the normal or broken
			// label.
			boolean secured = ((Boolean)value).booleanValue();
			
			Component comp = super.getTableCellRendererComponent(table, 
					(secured)?(Message.Arg(AbstractApplication.getResources(), "normal")):(Message.Arg(AbstractApplication.getResources(), "broken")), 
					isSelected, hasFocus, row, column);
			
			setHorizontalAlignment( CENTER );
			if(!isSelected)
			{
				// Selected rows keep the table's selection colors. Only unselected rows get the
				// row striping and the status color.
				setBackground(ReportRenderer.getRowBackground(row, table.getBackground()));
				if(secured)
					setForeground(ColorScheme.NORMAL_COLOR);
				else 
					setForeground(ColorScheme.BROKEN_COLOR);
			}
			
			return comp;
		}
	}
	
	class IntegerRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, 
				Object value, boolean isSelected, boolean hasFocus, int row, 
				int column)
		{			
			Component comp = super.getTableCellRendererComponent(table, 
					value, isSelected, hasFocus, row, column);
			
			setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3)); //extra space at right
			setHorizontalAlignment( RIGHT );
			
			if(!isSelected)
				setBackground(ReportRenderer.getRowBackground(row, table.getBackground()));
			
			return comp;
		}
	}
	
	class StringRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, 
				Object value, boolean isSelected, boolean hasFocus, int row, 
				int column)
		{
			Component comp = super.getTableCellRendererComponent(table, 
					value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(LEFT);
			
			if(!isSelected)
				setBackground(ReportRenderer.getRowBackground(row, table.getBackground()));
			
			return comp;
		}
	}
	
	private abstract class ClickHandler extends PopupMouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// A double click and the platform popup trigger both open the same menu.
			if(e.getClickCount() == 2)
				handleClick(e);
		}
		
		@Override
		public void popupTriggered( MouseEvent e )
		{
			handleClick( e );
		}
		
		protected abstract void handleClick(MouseEvent e);
	}
	
	/**
	 * compares links based on the clicked column (typically header row)
	 */
	class LinkComparator extends ColumnDescriptor
	{
		@Override
		protected int compareColumn(Object o1, Object o2, int col,
				boolean increasing)
		{
			BrokenLinkStatus l1 = (BrokenLinkStatus)o1;
			BrokenLinkStatus l2 = (BrokenLinkStatus)o2;
			
			// Column 0 and any unknown column compare as equal. The header listener never sorts by
			// column 0.
			int res = 0;
			switch(col)
			{
				case 1: //project URL
							res = l1.GetTargetURL().compareToIgnoreCase(
									l2.GetTargetURL());
							break;
				case 2: //external URL
							res = l1.GetURL().compareToIgnoreCase(
									l2.GetURL());
							break;
				case 3: //status
							// Normal maps to 1 and broken to 0, and s2 - s1 puts normal first when
							// ascending. Normal compared with broken gives 0 - 1 = -1.
							int s1 = l1.GetStatus().booleanValue() ? 1 : 0;
							int s2 = l2.GetStatus().booleanValue() ? 1 : 0;
							res = s2 - s1;
							break;
			}
			
			// Descending order is the exact negation of the ascending result.
			return increasing ? res : -res;
		}
	}
	
	/**
	 * The header cell renderer. Add sort arrows in the cells. 
	 *
	 */
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		private ColumnDescriptor mComparator;
		
		public HeaderRenderer(ColumnDescriptor sorter)
		{
			mComparator = sorter;
			setHorizontalAlignment( CENTER );
			setHorizontalTextPosition(LEFT);
		}
		
		@Override
		public Component getTableCellRendererComponent( 
			JTable table, Object value, boolean isSelected, 
			boolean hasFocus, int row, int column)
		{
			if (table != null)
			{
				JTableHeader header = table.getTableHeader();
				if (header != null)
				{
					header.setMinimumSize(new Dimension(1,20));
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					Font font = header.getFont();
					//show the sort arrow only on the sorted column
					if(column != mComparator.getSortColumn())
						setIcon(null);
					else
					{
						// Ascending shows the close icon and descending the delete icon, and these
						// serve as the sort arrows.
						if(mComparator.isAscending())
							setIcon(AbstractUserInterface.getCloseIcon());
						else setIcon(AbstractUserInterface.getDeleteIcon());
					}
					setFont(font);
				}
			}

			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}
	
	/**
	* Called when a header    cell is clicked
	*
	*/
	class HeaderClickListener extends MouseAdapter
	{
		private ColumnDescriptor sortState;
		public HeaderClickListener(ColumnDescriptor ds)
		{
			super();
			sortState = ds;
		}
		
		@Override
		public void mouseClicked(MouseEvent e)
		{
			JTableHeader header = (JTableHeader)e.getSource();
			JTable targetTable = header.getTable();
			
			int columnIndex = targetTable.columnAtPoint(e.getPoint());
			//the index column is not sortable
			if(columnIndex == 0) return;
			
			sortState.sortBy(columnIndex);
			
			// The header is repainted so HeaderRenderer moves the sort icon, then the rows are
			// sorted again through reapplyFilter.
			targetTable.getTableHeader().repaint();
			
			outputPanel.reapplyFilter();
		}
	}
	
	/**
	 * @param relation the link to be matched
	 * @return true if the link passes the text filter and the status filter,
	 * false otherwise
	 */
	private boolean matchesFilter(BrokenLinkStatus relation)
	{
		//check filters
		String s = textFilter.GetFilterText();
		// This is a case-insensitive substring match against either the external or the project
		// URL. The filter text is expected to be non-null.
		if( s.length() > 0 )
		{
			if( (relation.GetURL().toLowerCase().indexOf( s.toLowerCase() ) == -1) &&
			    (relation.GetTargetURL().toLowerCase().indexOf( s.toLowerCase() ) == -1) )
			{
				return false;
			}
		}
		// The indexes follow the order of the labels given to filterCombo in the constructor: 0
		// all, 1 normal, 2 broken. A GetStatus of true means normal.
		if(filterCombo.getSelectedIndex() == 0/*display all URLs*/ ||
			(filterCombo.getSelectedIndex() == 1/*display only normal urls*/ &&
							 relation.GetStatus())||
			(filterCombo.getSelectedIndex() == 2 /*display only broken urls*/&&
								  !relation.GetStatus()))
		{
			return true;
		}
		return false;
	}
	//// [END] - INNER CLASSES
	
	//// [START] - THE COMPONENT THAT NOTIFIES USER ABOUT DOWNLOAD PROGRESS
	
	/**
	 * Displays the progress bar (of the only currently running download thread)
	 * and allows cancel operations during the download process.
	 *
	 */
	class Progress extends JPanel implements GatherProgressListener
	{
		private JProgressBar mProgressBar;
		private JButton mCancel;
		private JLabel mProgressLabel;
		private int mMaxItems; //maximum count of items to download
		private int mCurrentValue = 0; //current items downloaded
		private HashSet mFinishedWorkers; //items gathered so far
		
		public Progress()
		{
			super(new BorderLayout(3, 5));
			
			mProgressBar = new JProgressBar();
			
			mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
			mCancel.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						if(gatherer != null)
							gatherer.finish(); //cancel the progress thread
					}
				});
			
			mProgressLabel = new JLabel();
			
			add(mProgressBar, BorderLayout.CENTER);
			add(mProgressLabel, BorderLayout.NORTH);
			JPanel ap = new JPanel(new FlowLayout());
			
			ap.add(mCancel);
			add(ap, BorderLayout.SOUTH);
			
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(3, 3, 3, 3),
					BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.getResources(), "error_report.title"))));
		}
		
		public void SetMaxItems(int max)
		{
			mMaxItems = max;
			mProgressBar.setMaximum(mMaxItems);
		}
		
		public void SetProgress(int count)
		{
			mProgressBar.setValue(count);
			mProgressLabel.setText(Message.Arg(AbstractApplication.getResources(), "brokenlink.progress", 
					Integer.toString(count) , Integer.toString(mMaxItems)));
			mProgressBar.revalidate();
		}
		
		public void FinishAdditional()
		{
			// Only the panel removal is queued on the Swing event thread. removeLinks below runs
			// on the calling thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					outputPanel.removeBottomPanel(Progress.this); //remove Progress panel 
				}
				
			});
			//now all URLs were checked, hand over the results
			removeLinks(mFinishedWorkers); //removal will also reload table data
		}
		
		public void RefreshTable() {}
		
		public void IncrementProgress(GatherItem item)
		{
			// The set is created on the first finished item. If no item is ever reported, null is
			// handed to removeLinks.
			if(mFinishedWorkers == null)
				mFinishedWorkers = new HashSet();
			mFinishedWorkers.add(item);
			// Every call is counted, while the set keeps each item once, so the label can run
			// ahead of the set size.
			mCurrentValue++;
			SetProgress(mCurrentValue);
		}
	}
	
	/**
	  * Called when the gatherer has finished: hands the checked items to the project,
	  * clears the internal cache and reloads the table
	  * @param mFinishedWorkers HashSet containing the GatherItem objects of the checked URLs
	  */
	private void removeLinks(HashSet mFinishedWorkers)
	{
		((Project)getProject()).setRankedReferrers( mFinishedWorkers );
		// The cache is cleared after the results are handed over, so the reload below reads them
		// back from the database.
		linkStatuses = null;
				
		outputPanel.reloadData();
	}
	
	//// [END] - PROGRESS COMPONENT
	
	//// [START] - BUTTON HOVER LISTENER

	/**
	* Highlights or lowlights the buttons on mouseIn/Out of button
	*
	*/
	class ButtonHoverListener extends MouseAdapter
	{
		@Override
		public void mouseEntered(MouseEvent ev)
		{
			JButton but = (JButton)ev.getComponent();
			if(but.isEnabled())
				styleButton(but, false);
		}
			
		@Override
		public void mouseExited(MouseEvent ev)
		{
			JButton but = (JButton)ev.getComponent();
			styleButton(but,true);
		}
	}

	/**
	* Highlights or lowlights the buttons on mouseIn/Out
	*
	*/
	class ButtonPairHoverListener extends MouseAdapter
	{
		JButton hoverButton;
		JButton menuButton;
		JPopupMenu popupMenu;
		
		ButtonPairHoverListener(JButton b1, JButton b2, JPopupMenu p)
		{
			hoverButton = b1;
			menuButton = b2;
			popupMenu = p;
		}
			
		@Override
		public void mouseEntered(MouseEvent ev)
		{
			JButton but = (JButton)ev.getComponent();
			if(but.isEnabled())
			{
				styleButton(hoverButton, false);
				styleButton(menuButton, false);
			}
		}
			
		@Override
		public void mouseExited(MouseEvent ev)
		{
			// While the popup is open, the buttons keep their hover style.
			if(popupMenu.isShowing())
				return; //menu is covering button
			
			styleButton(hoverButton,true);
			styleButton(menuButton, true);
		}
	}
	//// [END] - BUTTON-HOVER LISTENER

}
