/*
 * A tool panel that hosts a JavaHelp viewer loaded from a help set chosen by locale. It splits the
 * viewer into a navigation panel and a content panel. The constructor loads the help set first;
 * buildPanels then takes JHelp's split pane and toolbar apart and moves their pieces into those
 * two panels. The base-class layout hooks hand the panels out: navigation as the top panel,
 * content as the center. Most lifecycle callbacks do nothing.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.event.ApplicationEvent;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.help.BadIDException;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.help.JHelpTOCNavigator;
import javax.help.TOCItem;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class HelpReport extends ToolPanelBase 
{
	/**
	 * Stays null when the help set cannot be loaded; buildPanels then adds nothing from it.
	 */
	private JHelp helpViewer;
	private ResourceBundle messages;
    private JPanel navigationPanel;
    private JPanel contentPanel;
    /**
     * Built on first request and reused afterwards.
     */
    private ContextHelpSet contextHelp;
	
    public HelpReport(Project in_project)
    {
        super(in_project, 12);
        // Must run before buildPanels, which reads helpViewer's children.
        loadHelpSet();
        buildPanels();
        messages = UserInterface.resourceBundle;
    }
    
    /**
     * Expects a tabbed pane whose first three tabs are contents, index and search, in that order;
     * any other component fails the cast. It also gives the contents tree its own renderer,
     * reaching the JTree through the navigator's first child, a scroll pane.
     */
    private void configureTabs(JComponent comp)
    {
        JTabbedPane tabs = (JTabbedPane)comp;
        tabs.setTitleAt( 0, Message.Arg(AbstractApplication.GetResourceBundle(), "help.contents") );
        tabs.setIconAt(0, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png")));
        
        tabs.setTitleAt( 1, Message.Arg(AbstractApplication.GetResourceBundle(), "help.index") );
        tabs.setIconAt(1, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/index.gif")));
        
        tabs.setTitleAt( 2, Message.Arg(AbstractApplication.GetResourceBundle(), "help.search") );
        tabs.setIconAt(2, SimpleFilterPane.kSearchNormal);
        
        for(int i = 0; i < comp.getComponentCount(); i++)
        {
            Component c = comp.getComponent(i);
            if(!(c instanceof JHelpTOCNavigator))
                continue;
            JHelpTOCNavigator toc = (JHelpTOCNavigator)c;
            JTree tree = (JTree)((JScrollPane)toc.getComponent(0)).getViewport().getView();
            tree.setCellRenderer(new TreeRenderer());
        }
    }
    
    public JHelp getHelpViewer()
    {
        return helpViewer;
    }

    /** The help navigation (contents, index, search and quick actions) for the left side. */
    public JPanel getHelpPanel()
    {
        return navigationPanel;
    }
    
	/**
	 * Only a JSplitPane and a JToolBar among the viewer's children are used. The split pane's left
	 * side becomes the navigation panel and its right side the content panel. The toolbar's first
	 * two buttons are taken as back and forward.
	 */
	private void buildPanels()
	{
		navigationPanel = new JPanel(new BorderLayout());
		contentPanel = new JPanel(new BorderLayout());
        

		// The null check stops the loop at once when the help set failed to load.
		for (int i = 0; helpViewer != null && i < helpViewer.getComponentCount(); i++)
	    {
	         Component comp = helpViewer.getComponent(i);
	         if (comp instanceof JSplitPane)
	         {
	             JSplitPane pane = (JSplitPane)comp;
	             JComponent navComponent = (JComponent)pane.getLeftComponent();
	             navigationPanel.add(navComponent, BorderLayout.CENTER);
	             configureTabs(navComponent);
	             
	             JComponent viewComponent = (JComponent)pane.getRightComponent();
	             contentPanel.add(viewComponent, BorderLayout.CENTER);
	         }
	         else if (comp instanceof JToolBar)
	         {
	             JToolBar jhToolbar = (JToolBar)comp;
	             JToolBar myToolbar = new JToolBar();
	             myToolbar.setFloatable(false);
	             
	             JButton forwardButton = (JButton)jhToolbar.getComponent(1);
	             forwardButton.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/nav_forward.gif")));
	             
	             JButton backButton = (JButton)jhToolbar.getComponent(0);
	             backButton.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/nav_backward.gif")));

	             // A Swing component has only one parent, so adding these buttons moves them out
	             // of JHelp's toolbar; back is added first.
	             myToolbar.add(backButton);
	             myToolbar.add(forwardButton);

	             contentPanel.add(myToolbar, BorderLayout.NORTH);
	         }
	    }
		
		// Quick actions are grouped under two headings, each group closed by a separator.
		Project inProject = (Project)getProject();
		quickActionsPanel = new QuickActionsPanel();
		quickActionsPanel.AddStringDelimiter(UserInterface.getMessage("link.popularity"));
		quickActionsPanel.AddQuickAction(inProject.getViewMyLinksAction());
		quickActionsPanel.AddQuickAction(inProject.getAnalyzeLinksEvolutionAction());
		quickActionsPanel.AddQuickAction(inProject.getAnalyzeLinkTextsAction());
		quickActionsPanel.AddQuickAction(inProject.getCompareLinkPopularityAction());
		quickActionsPanel.AddQuickAction(inProject.getViewSearchEngineStatsAction());
		quickActionsPanel.AddSeparator();
		quickActionsPanel.AddStringDelimiter(UserInterface.getMessage("link.campaign"));
		quickActionsPanel.AddQuickAction(inProject.getFindLinkPartnersAction());
		quickActionsPanel.AddQuickAction(inProject.getAddReferrersAction());
		quickActionsPanel.AddQuickAction(inProject.getSendLinkExchangeAction());
		quickActionsPanel.AddSeparator();

		navigationPanel.add(quickActionsPanel, BorderLayout.SOUTH);
	}

	@Override
	public void setScale(double scale)
	{
	}

	@Override
	public void updateContent()
	{
	}

	@Override
	protected JPanel createLeftPanel()
	{
		// No side panels; navigation is supplied as the top panel instead.
		return null;
	}

	@Override
	protected JPanel createRightPanel()
	{
		return null;
	}

	@Override
	protected JPanel createTopPanel()
	{
		return navigationPanel;
	}

	@Override
	protected JComponent createCenterComponent()
	{
		return contentPanel;
	}
	
	/**
	 * createCenterComponent returns the same contentPanel instance, so adding it here moves it out
	 * of any container that already holds it.
	 */
	@Override
	protected JPanel createBottomPanel()
	{
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(createCenterComponent(), BorderLayout.CENTER);
		return bottomPanel;
	}
	
	@Override
	public void eventStarted(ApplicationEvent event)
	{
	}

	@Override
	public void eventEnded(ApplicationEvent event)
	{
	}

	@Override
	public void onActivated()
	{
	}

	@Override
	public String getReportName()
	{
		return Message.Arg(AbstractApplication.GetResourceBundle(), "help.item");
	}

	/** The help tab is titled with the report's name. */
	@Override
	public String getTitle()
	{
		return getReportName();
	}

	@Override
	public void onDeactivated()
	{
	}

	@Override
	public void onClosed()
	{
	}
	
	/**
	 * Returns the existing viewer if one is present. Otherwise it looks up "<language>/jhelpset"
	 * through this class's loader; a French locale, for example, gives "fr/jhelpset". A bad
	 * default ID is logged and the viewer is kept. A HelpSetException is logged, null is returned,
	 * and helpViewer stays null.
	 */
	private Container loadHelpSet()
    {
        if(helpViewer != null)
            return helpViewer;
        ClassLoader cl = this.getClass().getClassLoader();

        String helpsetLocation = Application.GetLocale().getLanguage() + "/" + "jhelpset"; 

        URL hsURL = HelpSet.findHelpSet(cl, helpsetLocation);
        try
        {
            HelpSet helpSet = new HelpSet(cl, hsURL);
            helpViewer = new JHelp(helpSet);
            try
            {
                helpViewer.setCurrentID(HelpDialog.getDefaultID(helpSet));
            } catch (BadIDException e)
            {
                AbstractApplication.Log(Level.SEVERE, 
                		Message.Arg(messages, "help.itemnotfound"), e); //$NON-NLS-1$
            }
        }
        catch (HelpSetException ee)
        {
            AbstractApplication.Log(Level.SEVERE, 
            		Message.Arg(messages, "help.filenotpresent"), ee); //$NON-NLS-1$
            return null;
        }

        return helpViewer;
    }

    @Override
    public ContextHelpSet createContextHelp()
    {
        // Returns the cached set, so all four help entries are created only once.
        if( contextHelp != null )
            return contextHelp;
        contextHelp = new ContextHelpSet();
        contextHelp.add(ContextHelpFactory.create("helpreport", null)); //$NON-NLS-1$
        contextHelp.add(ContextHelpFactory.create("helpreport-contents", null)); //$NON-NLS-1$
        contextHelp.add(ContextHelpFactory.create("helpreport-index", null)); //$NON-NLS-1$
        contextHelp.add(ContextHelpFactory.create("helpreport-search", null)); //$NON-NLS-1$

        return contextHelp;
    }
    
    /**
     * Nothing is saved: each call returns an empty table, and applySettings ignores what it is
     * given.
     */
    @Override
    public Hashtable getSettings()
    {
    	return new Hashtable();
    }
    
    @Override
    public void applySettings(Hashtable settings)
    {
    	
    }
    
    /**
     * Uses topic and open/closed book icons in the contents tree, and labels each node with its
     * TOC item's name.
     */
    class TreeRenderer extends DefaultTreeCellRenderer
    {
        public TreeRenderer( )
        {
            setLeafIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/topic.png")));
            setOpenIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/toc_open.gif")));
            setClosedIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/toc_closed.gif")));
        }
        
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // The superclass sets selection colors and icons; the label text is overwritten
            // afterwards.
            Component comp = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
                    hasFocus);
            DefaultMutableTreeNode dNode = (DefaultMutableTreeNode)value;
            if(dNode.getUserObject() != null)
            {
            	// Assumes each node with a user object carries a TOCItem; any other type fails the
            	// cast.
            	TOCItem page = (TOCItem)dNode.getUserObject();
            	setText(page.getName());
            }
                
            return comp;
        }
    }
}
