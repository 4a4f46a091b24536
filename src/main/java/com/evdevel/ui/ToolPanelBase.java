package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.event.ApplicationEvent;
import com.evdevel.event.DataListener;
import com.evdevel.event.ProjectChangeEvent;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.util.DateFormatter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base class of the tool panels. The top, center, bottom, left and right parts are created lazily
 * by the subclasses, and actions can be added to the panel from here.
 */

public abstract class ToolPanelBase extends ParentWindow implements ReportView, DataViewHost, ViewOwner
{
	/**
	 * Value read through DateFormatter from the application storage when the panel is built;
	 * isStorageChanged compares the current value against it. The empty string is only an initial
	 * value, because the constructor always replaces it.
	 */
	protected String storedValue = "";
	
	/**
	 * The view mode of the panel.
	 */
	protected int mode;
	
	/**
	 * The Top Panel(custom) of the ToolPanel
	 */
	private JPanel topPanel ; 
	
	/**
	 * The Center Component of the ToolPanel
	 */
	private JComponent centerComponent ;
	
	/**
	 * The Bottom Panel(custom) of the ToolPanel
	 */
	private JPanel bottomPanel ;
	
	/**
	 * The Left Panel(custom) of the ToolPanel
	 */
	private JPanel leftPanel ;
	
	/**
	 * The Right Panel(custom) of the ToolPanel
	 */
	private JPanel rightPanel ;	
	/**
	 * The quick actions panel.
	 */
	protected QuickActionsPanel quickActionsPanel;
	public ToolPanelBase (AbstractProject project,int mode)
	{
		super(project);
		// Captured once here. isStorageChanged never updates it, so each check compares against
		// the value from construction.
		storedValue = new DateFormatter(AbstractApplication.GetApplicationStorage()).getValue();
		
		this.mode = mode;
	}
	/**
	 * The panel is created on first request and cached. If createTopPanel returns null, it is
	 * called again on every later request. The other getters below follow the same rule.
	 */
	public JPanel getTopPanel ()
	{
		if (topPanel == null)
		{
			topPanel = createTopPanel();
		}
		
		return topPanel;
	}
	
	
	public JComponent getCenterComponent ()
	{
		if (centerComponent == null)
		{
			centerComponent = createCenterComponent();
		}
		
		return centerComponent;
	}
	
	public JPanel getBottomPanel ()
	{
		if (bottomPanel == null)
		{
			bottomPanel = createBottomPanel();
		}
		
		return bottomPanel;
	}	
	
	public JPanel getLeftPanel()
	{
		if(leftPanel == null)
		{
			leftPanel = createLeftPanel();
		}
		
		return leftPanel;
	}

	public JPanel getRightPanel()
	{
		if(rightPanel == null)
		{
			rightPanel = createRightPanel();
		}
		
		return rightPanel;
	}
	
	/**
	 * Adds nothing when the vector is null or empty. Every element must be a DelegatingDatabase,
	 * or toArray throws ArrayStoreException.
	 */
	/** Loads the data of the view reader through the project, with the panel's other actions. */
	public void requestData(DelegatingDatabase reader)
	{
		Vector actions = new com.evdevel.util.RefreshVector();
		actions.add(reader);
		addActions(actions);
	}

	public void addActions(Vector actionsVector)
	{
		if(actionsVector == null)
			return;
		if(actionsVector.size() > 0)
		{
			DelegatingDatabase[] actions = (DelegatingDatabase[])actionsVector.toArray(new DelegatingDatabase[actionsVector.size()]);
			getProject().refreshReport(getActionGroup(), actions);
		}
	}
	
	/**
	 * A null action is ignored. Otherwise the action is registered as a one-element array in the
	 * same group as addActions.
	 */
	public void addAction(DelegatingDatabase action)
	{
		if(action == null)
			return;
		
		DelegatingDatabase[] actions = {action};
		getProject().refreshReport(getActionGroup(), actions);
	}
	
	/** Loads a panel of this tool panel again (its data, then its view). */
	public void refreshPanel(DelegatingDatabase panel)
	{
		addAction(panel);
	}

	/** Loads the panels of the vector again, as one group. */
	public void refreshPanels(Vector panels)
	{
		addActions(panels);
	}

	/**
	 * Two panels are equal only when they have the same runtime class and their identifiers are
	 * both null or compare to 0.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		else
		{
			if(obj == null || obj.getClass() != getClass())
			{
				return false;
			}
			else
			{
				ToolPanelBase tool = (ToolPanelBase)obj;
				return getIdentifier() == null && tool.getIdentifier() == null || getIdentifier() != null && tool.getIdentifier() != null && getIdentifier().compareTo(tool.getIdentifier()) == 0;
			}
		}
	}
	
	/**
	 * Only the identifier feeds the hash, matching equals. A null identifier gives 31 * 7 = 217.
	 */
	@Override
	public int hashCode()
	{
		int hashcode = 7;
		hashcode = 31 * hashcode + (getIdentifier() != null ? getIdentifier().hashCode() : 0);
		
		return hashcode;
	}
	
	/**
	 * Checks whether the value read from the application storage differs from the one read when the panel was created.
	 */
	
	public boolean isStorageChanged()
	{
		DateFormatter storageFormatter = new DateFormatter(AbstractApplication.GetApplicationStorage());
		boolean changed = !storedValue.equals(storageFormatter.getValue());
		return changed;
	}
	
	/**
	 * Does nothing by default.
	 */
	public void clearState ()
	{
		
	}
	
    @Override
    public Icon getIcon() 
    { 
    	return null; 
    	}

    @Override
    public String getTitle() 
    { 
    	
    	return null; 
    	}
    
    
    /**
 	* Get all the configuration for the Tool Panel.
     * @return Hashtable in which could be configured the settings of each tool panel
     */

    

	public Hashtable getSettings()
	{
		return getPanelState();
	}

	/**
 	* The configuration apply to all components of the tool panel
     * @param result the map with the settings to apply
     */
	
	public void applySettings(Hashtable result)
	{
		restorePanelState(result);
	}
	
	/**
	 * Gets additional parameters.
	 * @return the map of parameters
	 */
	protected HashMap getExtraParams()
	{
		// Returns null by default (through getExportData), so callers must accept a null map.
		return getExportData();
	}
	
	/**
 	* @param sc the scale factor to be used for resizing the chart.
     */
	public void setScale (double sc)
	{
	}
	
	
	 /**
	  * Must contain the implementation for updating the content of this panel
	  */
	@Override
	public void updateContent ()
	{
		refreshReport();
	}
	
	
	/**
	 * Implemented in subclasses to create the Left Panel
	 * @return The Component to be used as left panel
	 */
	
	protected JPanel createLeftPanel()
	{
		return createToolbar();
	}
	/**
     * Implemented in subclasses to create the Right Panel
     * @return The Component to be used as right panel
     */
	
	protected JPanel createRightPanel()
	{
		return createOptionsPanel();
	}
	/**
	 * Implemented in subclasses to create the top panel
	 * @return the JPanel to be used as top panel
	 */
	
	protected JPanel createTopPanel()
	{
		return createInputPanel();
	}
	
	/**
 	* Implemented in subclasses to create the center component
 	* @return the component to be used as center component
     */
	
	protected JComponent createCenterComponent()
	{
		return createContent();
	}
	/**
 	* Implemented in subclasses to create the bottom panel
 	* @return the JPanel to be used for Bottom Panel
     */
	
	protected JPanel createBottomPanel()
	{
		return createViewSelector();
	}
	
	
	/** The context help of the panel; null for none. */
	public ContextHelpSet createContextHelp()
	{
		return null;
	}
	
	
	/**
     * @return the mode
     */
    public int getMode() 
    {
    	return mode;
   
    }

	/** The title the panel's charts carry. */
	public String getChartTitle()
	{
		return getTitle();
	}

	/** What the panel's charts keep their ranges in: the project. */
	public AbstractProject getChartContext()
	{
		return getProject();
	}

	// The parts of the panel under the other names some panels give them: the left panel is the
	// tool bar (chart controls), the right one the options (filters), the top one the input, the
	// center the content (main component, chart) and the bottom one the view selector (output).

	protected JPanel createToolbar()
	{
		return createChartControlsPanel();
	}

	protected JPanel createChartControlsPanel()
	{
		return null;
	}

	protected JPanel createOptionsPanel()
	{
		return createFiltersPanel();
	}

	protected JPanel createFiltersPanel()
	{
		return null;
	}

	protected JPanel createInputPanel()
	{
		return null;
	}

	protected JComponent createContent()
	{
		return createMainComponent();
	}

	protected JComponent createMainComponent()
	{
		return createChartComponent();
	}

	protected JComponent createChartComponent()
	{
		return null;
	}

	protected JPanel createViewSelector()
	{
		return createOutputPanel();
	}

	protected JPanel createOutputPanel()
	{
		return null;
	}

	public ContextHelpSet getContextHelp()
	{
		return createContextHelp();
	}

	public AbstractProject getProjectContext()
	{
		return getProject();
	}

	/** Asks the project to refresh an output of this panel. */
	public void runUpdate(DelegatingDatabase output)
	{
		addAction(output);
	}

	public void requestRefresh(DelegatingDatabase output)
	{
		addAction(output);
	}

	public void scheduleRefresh(DelegatingDatabase output)
	{
		addAction(output);
	}

	/** Whether the panel is on the screen (its tab is the one shown). */
	public boolean isShown()
	{
		return bottomPanel != null && bottomPanel.isShowing();
	}

	public boolean isPanelVisible()
	{
		return isShown();
	}

	public void startLoading(DelegatingDatabase output)
	{
		addAction(output);
	}

	/** Whether the panel is shown and can draw its data. */
	public boolean isReady()
	{
		return isActive();
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isLoaded()
	{
		return getProject() != null && getProject().isOpen();
	}

	private boolean active = true;

	// The panel's settings and state, stored with the project; a panel overrides what it keeps.

	public void saveSettings()
	{
	}

	public void loadSettings()
	{
	}

	public void restoreSettings()
	{
		loadSettings();
	}

	public void saveState()
	{
	}

	public void restoreState()
	{
	}

	public Hashtable getViewState()
	{
		return getFilterState();
	}

	public void setViewState(Hashtable state)
	{
		setFilterState(state);
	}

	/** The state of the panel's filters; null when the panel keeps none. */
	public Hashtable getFilterState()
	{
		return null;
	}

	public void setFilterState(Hashtable state)
	{
	}

	public Hashtable getPanelState()
	{
		return getViewState();
	}

	public void restorePanelState(Hashtable state)
	{
		setViewState(state);
	}

	public void loadLayout()
	{
	}

	protected HashMap getExportData()
	{
		return null;
	}

	public String getReportName()
	{
		return getTitle();
	}

	public String getReportDescription()
	{
		return getDescription();
	}

	public String getChartName()
	{
		return getTitle();
	}

	public String getTitle3()
	{
		return getTitle();
	}

	public String getTitle4()
	{
		return getTitle();
	}

	// A change of the project's data: handled at once (onDatabaseChanged and its names) or kept
	// to be applied when the panel is shown (queueEvent and its names).

	public void onDatabaseChanged(DataListener event)
	{
		onDataChanged(event);
	}

	public void onDataChanged(DataListener event)
	{
		onEvent(event);
	}

	public void onEvent(DataListener event)
	{
		handleEvent(event);
	}

	public void handleEvent(DataListener event)
	{
		onEventChanged(event);
	}

	public void onEventChanged(DataListener event)
	{
		handleDataEvent(event);
	}

	public void handleDataEvent(DataListener event)
	{
		dataChanged(event);
	}

	public void dataChanged(DataListener event)
	{
		handleChange(event);
	}

	public void handleChange(DataListener event)
	{
	}

	public void dataChanging(DataListener event)
	{
	}

	public void dataReloaded(DataListener event)
	{
		onDataChanged(event);
	}

	public void queueEvent(DataListener event)
	{
		addPendingEvent(event);
	}

	public void addPendingEvent(DataListener event)
	{
		setPendingEvent(event);
	}

	public void setPendingEvent(DataListener event)
	{
		rememberEvent(event);
	}

	public void rememberEvent(DataListener event)
	{
		collectChange(event);
	}

	public void collectChange(DataListener event)
	{
		queueChange(event);
	}

	public void queueChange(DataListener event)
	{
		mergePendingEvent(event);
	}

	public void mergePendingEvent(DataListener event)
	{
		onEventReceived(event);
	}

	public void onEventReceived(DataListener event)
	{
	}

	/** A change of the project kept until the panel is shown (panels of project change events). */
	public void queueEvent(ProjectChangeEvent event)
	{
	}

	public void applyPendingChanges()
	{
		processPendingEvent();
	}

	public void processPendingEvent()
	{
		refreshPending();
	}

	public void refreshPending()
	{
		processQueuedEvents();
	}

	/** The panel applies the changes kept while it was hidden (and shows its current view). */
	public void processQueuedEvents()
	{
		refreshReport();
	}

	public void refreshReport()
	{
		refreshAll();
	}

	public void refreshAll()
	{
		reload();
	}

	/** Shows the project's current data; the panels that do not override updateContent do it here. */
	public void reload()
	{
	}

	public void resetPanel()
	{
		clearState();
	}

	// The life of the panel in the main window.

	public void onSelected()
	{
		onActivate();
	}

	public void onActivate()
	{
		onActivated();
	}

	public void onActivated()
	{
		activate();
	}

	public void activate()
	{
		active = true;
	}

	public void onDeactivated()
	{
		deactivate();
	}

	public void deactivate()
	{
		active = false;
	}

	/**
	 * Shown: the panel is activated and, with a project open, applies the changes kept while it
	 * was hidden.
	 */
	public void onVisibilityChanged(boolean visible)
	{
		if (visible)
		{
			onSelected();
			if (isLoaded())
				applyPendingChanges();
		}
		else
			onDeactivated();
	}

	/** The main window's selection of the panel's tab; a change tells onVisibilityChanged. */
	@Override
	public void setSelected(boolean selected)
	{
		boolean changed = selected != isSelected();
		super.setSelected(selected);
		if (changed)
			onVisibilityChanged(selected);
	}

	public void onRemove()
	{
		onClose();
	}

	public void onClose()
	{
		onClosed();
	}

	public void onClosed()
	{
	}

	/**
	 * Told by the project: type 0 when it is saved or left (the panel stores its settings and
	 * state and is removed), 1 when its loading starts and 2 when it is loaded (the panel reads
	 * its settings and state again).
	 */
	public void projectLoaded(ProjectLoadEvent event)
	{
		if (event.getType() == 0)
		{
			saveSettings();
			saveState();
			onRemove();
		}
		else if (event.getType() == 2)
		{
			restoreSettings();
			restoreState();
		}
	}

	public void onProjectChanged(ProjectChangeEvent event)
	{
	}

	public void eventStarted(ApplicationEvent event)
	{
	}

	public void eventEnded(ApplicationEvent event)
	{
	}

	/** Shows the progress (0-100) of the panel's work. */
	public void setProgress(double percents)
	{
	}

	/** What the main window shows on the left for this panel: its top panel (the input). */
	public JComponent getLeftComponent()
	{
		return getTopPanel();
	}

	/** Whether the panel is loading its data; a panel that loads in the background says so. */
	public boolean isLoading()
	{
		return false;
	}
}
