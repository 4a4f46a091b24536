package com.evdevel.ui;

import com.evdevel.AbstractApplication;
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

public abstract class ToolPanelBase extends ParentWindow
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

    

	public abstract Hashtable getSettings() ;

	/**
 	* The configuration apply to all components of the tool panel
     * @param result the map with the settings to apply
     */
	
		public abstract void applySettings(Hashtable result) ;
	
	/**
	 * Gets additional parameters.
	 * @return the map of parameters
	 */
	protected HashMap getExtraParams()
	{
		// Returns null by default, so callers must accept a null map.
		return null;
	}
	
	/**
 	* @param sc the scale factor to be used for resizing the chart.
     */
	public abstract void setScale (double sc);
	
	
	 /**
	  * Must contain the implementation for updating the content of this panel
	  */
	@Override
	public abstract void updateContent ();
	
	
	/**
	 * Implemented in subclasses to create the Left Panel
	 * @return The Component to be used as left panel
	 */
	
	protected abstract JPanel createLeftPanel();
	/**
     * Implemented in subclasses to create the Right Panel
     * @return The Component to be used as right panel
     */
	
	protected abstract JPanel createRightPanel();
	/**
	 * Implemented in subclasses to create the top panel
	 * @return the JPanel to be used as top panel
	 */
	
	protected abstract JPanel createTopPanel();
	
	/**
 	* Implemented in subclasses to create the center component
 	* @return the component to be used as center component
     */
	
	protected abstract JComponent createCenterComponent();
	/**
 	* Implemented in subclasses to create the bottom panel
 	* @return the JPanel to be used for Bottom Panel
     */
	
	protected abstract JPanel createBottomPanel();
	
	
	public abstract ContextHelpSet createContextHelp(); 
	
	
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
}
