/*
 * A scheduler wizard step that lets the user choose which report templates a schedule generates:
 * none, a hand-checked set, or the templates flagged for update. When the schedule's index is not
 * -1 it shows a flat checkbox list of that one project's templates. When the index is -1 it shows
 * a tree of the projects in the schedule's project list, each with its templates. Each row's
 * checked state lives in a ReportItem that the mouse handlers and buttons change and the renderers
 * read. GetPanel must run before IsReadyToFinish, which reads the combo and list or tree built
 * there and writes the mode and a project-id-to-template-ids map back into the schedule.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectList;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The schedule is always read through the inherited settings field; every GetPanel call rebuilds
 * the widgets from it.
 */
public class SelectReports
    extends SchedulerStep
{
  private AbstractProject project;

  /**
   * Only stored and returned through SetActive and IsActive.
   */
  private boolean active;
  private JPanel mainPanel;
  private JPanel listPanel;
  /**
   * Holds the localized mode labels as plain strings; every mode check compares the selected item
   * with the three text fields below using equals.
   */
  private JComboBox modeCombo;
  private JScrollPane listScroll;
  private JList reportList;
  private JButton selectAllButton;
  private JButton selectNoneButton;
  /**
   * Copied from the list or tree after it is created and painted behind every cell by the
   * renderers.
   */
  private Color backgroundColor;
  /**
   * Both the tree and its root are replaced on each buildReportTree call; IsReadyToFinish and
   * setAllSelected walk rootNode, so it must be the root of the tree currently shown.
   */
  private JTree reportTree;
  private DefaultMutableTreeNode rootNode;

  /**
   * These values are what setReportGenerationType stores and getReportGenerationType returns;
   * getModeLabel and the switch in buildModePanel map them to the label strings.
   */
  private final static int MODE_NONE = 0;
  private final static int MODE_SELECTED = 1;
  private final static int MODE_UPDATED = 2;

  private ContextHelpSet contextHelp;

  /**
   * The mode is recovered by comparing against these strings, so the three bundle texts have to
   * differ from one another.
   */
  private String noReportsText = Message.Arg(AbstractApplication.getBundle(), "sel.noreps");
  private String reportsText = Message.Arg(AbstractApplication.getBundle(), "sel.reps");
  private String generateUpdateText = Message.Arg(AbstractApplication.getBundle(), "sel.gen.upd");


  public SelectReports(SchedulerWizard aWizard, AbstractProject aProject)
  {
    super(aWizard);
    this.project = aProject;
  }

  public void setProject(AbstractProject aProject)
  {
    this.project = aProject;
  }

  public AbstractProject getProject()
  {
    return project;
  }

  public Icon GetIcon()
  {
    return null;
  }

  /**
   * Always returns true; its real work is the side effect on the schedule. modeCombo must already
   * exist, so GetPanel has to have been called first.
   */
  public boolean IsReadyToFinish()
  {
    SchedulerTemplate schedule = settings.getSchedule();
    Hashtable selected = new Hashtable();
    int selState;
    Object mode = modeCombo.getSelectedItem();
    // Any item that matches neither of the first two labels counts as update mode.
    if( mode.equals( noReportsText ) )
      selState = MODE_NONE;
    else if( mode.equals( reportsText ) )
      selState = MODE_SELECTED;
    else
      selState = MODE_UPDATED;

    schedule.setReportGenerationType( selState );
    // In the none and update modes the schedule's properties are left as they were.
    if( selState != MODE_SELECTED )
      return true;

    // Only template nodes are read; the project nodes' own flags do not matter here. Example:
    // project 7 with templates 3 and 5 checked and project 9 with none gives {7: [3, 5]}, and
    // project 9 gets no key at all.
    if( schedule.getIndex() == -1 ) // get selected reports from tree
    {
      // selected templates are recorded as properties of the schedule:
      // the keys are Integers representing projectIds, and the values are vectors of the
      // selected templateIds (as Integers);
      //
      for( int i = 0; i < rootNode.getChildCount(); i++ )
      {
        ProjectNode project = (ProjectNode)rootNode.getChildAt( i );
        for( int j = 0; j < project.getChildCount(); j++ )
        {
          TemplateNode t = (TemplateNode)project.getChildAt( j );
          if( t.GetListData().selected )
          {
            Integer projectId = project.GetListData().id;
            Vector templates = (Vector)selected.get( projectId );
            if( templates == null )
            {
              templates = new Vector();
              selected.put( projectId, templates );
            }
            templates.add( Integer.valueOf( t.GetListData().id ) );
          }
        }
      }
    }
    else
    {
      // In list mode every checked entry is filed under the schedule index, so the map has at most
      // one key.
      for( int i = 0; i < reportList.getModel().getSize(); i++ )
      {
        Integer projId = schedule.getIndex();
        ReportItem ri = (ReportItem)reportList.getModel().getElementAt( i );
        if( ri.selected )
        {
          Vector templates = (Vector)selected.get( projId );
          if( templates == null )
          {
            templates = new Vector();
            selected.put( projId, templates );
          }
          templates.add( Integer.valueOf( ri.id ) );
        }
      }
    }

    // When nothing is checked this hands over an empty table.
    schedule.setProperties( selected );
    return true;
  }

  public Object GetNotReadyMssage()
  {
    return null;
  }

  public int GetNotReadyDialogType()
  {
    return 0;
  }

  public String GetNotReadyMessageTitle()
  {
    return null;
  }

  public boolean Finish()
  {
    return true;
  }

  public void Initiate()
  {
  }

  /**
   * Each call discards the previous widgets, so checks not yet saved by IsReadyToFinish are
   * rebuilt from the schedule's stored properties.
   */
  public JPanel GetPanel()
  {
    buildLayout();
    
    return mainPanel;
  }

  public String GetTabTitle()
  {
    return null;
  }

  public String GetDescription()
  {
    return Message.Arg(AbstractApplication.getBundle(),"sch.reports.desc");
  }

  public String GetHelpID()
  {
    return "schedulerwizard";
  }

  public boolean IsActive()
  {
    return this.active;
  }

  public void SetActive(boolean active)
  {
    this.active = active;
  }

  /**
   * Uses a grid bag layout: a bold heading in row 0, the mode panel in rows 1 to 2 with all the
   * vertical weight, and two glue cells that take up spare space.
   */
  private void buildLayout(){
	  
	    mainPanel = new JPanel( new GridBagLayout() );
	    listScroll = new JScrollPane();

	    GridBagConstraints gc = new GridBagConstraints();
	    gc.gridx = 0;
	    gc.gridy = 0;
	    gc.fill = GridBagConstraints.NONE;
	    gc.anchor = GridBagConstraints.WEST;

	    JLabel lab = new JLabel( Message.Arg(AbstractApplication.getBundle(),  "sel.reps.gen" ) );
	    lab.setFont( new Font( lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() ) );
	    mainPanel.setBorder( BorderFactory.createEmptyBorder( 10, 4, 4, 4 ) );
	    mainPanel.add( lab, gc );
	    gc.gridy ++;

	    gc.insets = new Insets( 3, 3, 3, 3 );
	    listPanel = new JPanel( new BorderLayout( 0, 5 ) );
	    gc.fill = GridBagConstraints.BOTH;
	    gc.gridheight = 2;
	    gc.weighty = 1;
	    mainPanel.add( listPanel, gc );

	    listPanel.add( buildModePanel(), BorderLayout.CENTER );

	    gc.gridwidth = 2;
	    gc.weightx = 1;
	    gc.gridx = 0;
	    gc.gridy ++;
	    mainPanel.add( Box.createGlue(), gc );

	    gc.weighty = 1;
	    gc.gridwidth = 1;
	    // gc.gridy is 2 at this point, so this glue spans three rows.
	    gc.gridheight = gc.gridy + 1;
	    gc.fill = GridBagConstraints.VERTICAL;
	    mainPanel.add( Box.createGlue(), gc );

  }
  /**
   * The order matters here. The combo is filled and its selection set before the list or tree is
   * built, because buildReportTree reads that selection to decide the initial checks. The listener
   * is attached only afterwards, so this first selection does not trigger a rebuild.
   */
  private JPanel buildModePanel()
  {
    JPanel panel = new JPanel( new BorderLayout(0, 10 ) );
    modeCombo = new JCombo();
    // the 'no reports' option is not offered for mapped type 3
    if( settings.getSchedule().getMappedType() != 3 )
      modeCombo.addItem( noReportsText );
    modeCombo.addItem( reportsText );
    modeCombo.addItem( generateUpdateText );
    // Built before updateButtonsEnabled runs below, because the list branch there uses both
    // buttons without a null check.
    JPanel buttonsPanel = buildButtonPanel();
    String key = null;
    switch( settings.getSchedule().getReportGenerationType() )
    {
      case MODE_NONE:
        key = noReportsText;
        break;

      case MODE_SELECTED:
        key = reportsText;
        break;

      case MODE_UPDATED:
        key = generateUpdateText;
        break;
    }
    // The key stays null if the stored generation type is outside 0 to 2.
    modeCombo.setSelectedItem( key );

    // -1 selects the multi-project tree; any other index is a single project whose templates go in
    // the flat list.
    if( settings.getSchedule().getIndex() != -1 )
    {
      initReportList( getModeLabel( settings.getSchedule().getReportGenerationType() ) );
      listScroll.setViewportView( reportList );
    }
    else
    {
      buildReportTree();
      listScroll.setViewportView( reportTree );
    }
    updateButtonsEnabled( modeCombo.getSelectedItem() );
    // Each change builds a brand-new list or tree from storage and the schedule's saved
    // properties, so checks made under the previous mode are dropped. DESELECTED events are
    // ignored, so one switch causes one rebuild, not two.
    modeCombo.addItemListener( new ItemListener(){
      public void itemStateChanged(ItemEvent theEvent)
      {
        if( theEvent.getStateChange() == ItemEvent.DESELECTED )
          return;
        Object mode = modeCombo.getSelectedItem();
        if( settings.getSchedule().getIndex() != -1 )
        {
          initReportList( mode );
          listScroll.setViewportView( reportList );
        }
        else
        {
          buildReportTree();
          listScroll.setViewportView( reportTree );
        }
        updateButtonsEnabled( mode );
      }
    } );

    // Selecting the item that is already selected fires no item event, so this call and the one
    // below only rebuild when the earlier selection differed.
    modeCombo.setSelectedItem(getModeLabel(settings.getSchedule().getReportGenerationType() ));
    JPanel comboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
    comboPanel.add(modeCombo);
    panel.add( comboPanel, BorderLayout.NORTH );
    panel.add( listScroll, BorderLayout.CENTER );
    buttonsPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );
    panel.add( buttonsPanel, BorderLayout.EAST );
    panel.add( Box.createVerticalStrut( 5 ), BorderLayout.SOUTH);
    modeCombo.setSelectedItem(getModeLabel(settings.getSchedule().getReportGenerationType()));

    return panel;
  }

  /**
   * A fresh JList is made each time. backgroundColor is read before the renderer is created
   * because the renderer's constructor uses it.
   */
  private void initReportList( Object mode )
  {
    // initialize list
    reportList = new JList();
    reportList.addMouseListener( new ListItemToggleHandler() );

    // set list renderer
    backgroundColor = reportList.getBackground();
    reportList.setCellRenderer( new ListItemRenderer() );

    refreshReportList( mode );
  }

  /**
   * Two equal-size buttons stacked in a 2x1 grid; wrapping it at NORTH of a border layout keeps
   * them at the top at their preferred height instead of stretched.
   */
  private JPanel buildButtonPanel()
  {
    JPanel bPanel = new JPanel( new GridLayout( 2, 1, 5, 3 ) );
    selectAllButton = new JButton( Message.Arg(AbstractApplication.getBundle(), "se.select.all" ) );
    selectNoneButton = new JButton( Message.Arg(AbstractApplication.getBundle(), "sel.none" ) );

    selectAllButton.addActionListener( new SelectAllAction( true ) );
    selectNoneButton.addActionListener( new SelectAllAction( false ) );

    bPanel.add( selectAllButton );
    bPanel.add( selectNoneButton );

    JPanel aligned = new JPanel( new BorderLayout() );
    aligned.add( bPanel, BorderLayout.NORTH );

    return aligned;
  }

  /**
   * Editing is possible only in the selected-reports mode; in the other modes the checks just show
   * what will be generated.
   */
  private void updateButtonsEnabled( Object mode )
  {
      
      if( settings.getSchedule().getIndex() != -1 )
      {
        boolean enabled = mode.equals( reportsText );
        reportList.setEnabled( enabled );
        selectAllButton.setEnabled( enabled );
        selectNoneButton.setEnabled( enabled );

      }
      else 
      {
        boolean enabled = mode.equals( reportsText );
        reportTree.setEnabled( enabled );
        if( selectAllButton!= null)
        {
          selectAllButton.setEnabled( enabled );
        }
        if( selectNoneButton!= null)
        {
          selectNoneButton.setEnabled( enabled );
        }

        
      }
  }

  /**
   * Loads the templates of the project named by the schedule index and lets buildReportItems
   * decide each check from the mode, without override.
   */
  private void refreshReportList( Object mode )
  {
    ArrayList templates = 
      AbstractApplication.GetApplicationStorage().getProjectTemplates( settings.getSchedule().getIndex() );
    if( reportList != null )
    {
      reportList.setListData( buildReportItems( templates, false, false, mode ) );
      reportList.repaint();
    }
  }

  /**
   * Turns templates into ReportItems and decides each initial check from the mode; when _override
   * is true every item takes the value of checked instead. Example: setAllSelected(false) passes
   * override true and checked false, so every item comes out unchecked whatever the mode. A null
   * template list gives an empty vector, and an unknown mode falls back to none.
   */
  private Vector buildReportItems( ArrayList selectedTemplates, boolean _override,
                                   boolean checked, Object mode )
  {
    Vector result = new Vector();

    if( selectedTemplates == null )
      return result;

    int selState = MODE_NONE;
    if( mode.equals( noReportsText ) )
      selState = MODE_NONE;
    else if( mode.equals( reportsText ) )
      selState = MODE_SELECTED;
    else if( mode.equals( generateUpdateText ) )
      selState = MODE_UPDATED;

    HashSet updatedTemplates = new HashSet();
    Collection idList = null;
    if( selState == MODE_SELECTED )
    {
      // Reads the same map that IsReadyToFinish writes, keyed by the schedule index; a missing key
      // leaves idList null and nothing checked.
      idList = (Vector)settings.getSchedule().getProperties().get(
                                     settings.getSchedule().getIndex() );
    }
    else if( selState == MODE_UPDATED )
    {
      // collect the update templates of this schedule's project
      idList = AbstractApplication.GetApplicationStorage().getUpdatedTemplateIds(
                                              settings.getSchedule().getIndex() );
      if( idList != null )
        updatedTemplates.addAll( idList );

      // add all project update templates to the list of updated templates
      idList = AbstractApplication.GetApplicationStorage().getUpdatedTemplateIds( -1 );
      if( idList != null )
        updatedTemplates.addAll( idList );
    }


    for( int i = 0; i < selectedTemplates.size(); i++ )
    {
      ReportUITemplate template = (ReportUITemplate)selectedTemplates.get( i );
      boolean selected = false;
      switch( selState )
      {
        case MODE_NONE:
          selected = false;
          break;

        case MODE_SELECTED:
          if( idList == null )
            selected = false;
          else
            selected = idList.contains( template.GetId() );
          break;

        case MODE_UPDATED:
          selected = updatedTemplates.contains( Integer.toString( template.GetId() ) );
          break;
      }
      if( _override )
        selected = checked;
      result.add( new ReportItem( selected, template.GetDisplayName() , template.GetId(),
                                  template.GetType() ) );
    }
    return result;
  }

  /**
   * The list is rebuilt with override so every item takes the new value. The tree, by contrast, is
   * changed in place, setting both project and template flags so the nodes and the expansion stay
   * as they are.
   */
  private void setAllSelected( boolean selected )
  {

      if( settings.getSchedule().getIndex() != -1 )
      {

        ArrayList templates = AbstractApplication.GetApplicationStorage().getProjectTemplates( settings.getSchedule().getIndex() );
        // reportsText is passed only to satisfy the mode lookup; with override on, the mode cannot
        // change the result.
        reportList.setListData( buildReportItems( templates, true, selected,reportsText ) );
        reportList.repaint();
      }
      else 
      {
        for( int i = 0; i < rootNode.getChildCount(); i++ )
        {
          ProjectNode project = (ProjectNode)rootNode.getChildAt( i );
          project.GetListData().selected = selected;
          for( int j = 0; j < project.getChildCount(); j++ )
          {
            TemplateNode tn = (TemplateNode)project.getChildAt( j );
            tn.GetListData().selected = selected;
          }
          reportTree.repaint();
        }        
      }
  }

  /**
   * Populates the tree with the projects of the schedule's project list
   * and their templates.
   * A template is initially checked according to the selected mode: in update mode
   * the update templates are checked, in selected mode the templates stored in the
   * schedule's properties, otherwise none.
   */
  private void buildReportTree()
  {
    rootNode = new DefaultMutableTreeNode( "Root" );

    // templates that are flagged 'update'
    HashSet updatedTemplates = new HashSet();

    // used to hold the 'empty' selection of templates
    Vector emptyVector = new Vector();

    ApplicationStorage appStorage = AbstractApplication.GetApplicationStorage();
    // The tree is keyed by the schedule's project id, not its index, which is -1 on this path; a
    // missing list or a list without projects gives an empty tree.
    ProjectList projectList = appStorage.getProjectList( settings.getSchedule().getProjectId() );
    Vector projects; // projects of the project list
    if( projectList == null || projectList.GetProjects() == null )
      projects = new Vector();
    else
      projects = new Vector(projectList.GetProjects());

    // All templates are loaded into one result set once, and each project's templates are then
    // picked out of it below.
    ReportTemplatesResultSet rs = new ReportTemplatesResultSet();
    ApplicationStorage.loadTemplates( appStorage.getProjectsResultSet(), rs );

    for( int j=0; j<projects.size(); j++ )
    {
      ProjectListElement element = (ProjectListElement)projects.get(j);
      ProjectInformation projectInfo = element.GetProjectInformation();
      // Elements without project information get no node.
      if( projectInfo == null )
        continue;

      ArrayList templates = appStorage.loadProjectTemplates(projectInfo.GetProjectId(),rs);
      ProjectNode project = new ProjectNode( projectInfo.GetProjectName(), projectInfo.GetProjectId());

      // updatedTemplates is declared outside the loop and never cleared. Each project is therefore
      // checked against its own update ids, those of every project before it, and the -1 entry.
      Collection tids = appStorage.getUpdatedTemplateIds( projectInfo.GetProjectId());
      Collection tids2 = appStorage.getUpdatedTemplateIds( -1 );
      if( tids != null )
        updatedTemplates.addAll( tids );
      if( tids2 != null )
        updatedTemplates.addAll( tids2 );

      // retrieve the list of selected templates for this project
      Vector selected = (Vector)settings.getSchedule().getProperties().get( projectInfo.GetProjectId() );
      // The shared empty vector is only read, never added to.
      if( selected == null )
        selected = emptyVector;

      boolean expand = false;
      for( int i=0; i<templates.size(); i++ )
      {
        ReportUITemplate templ = (ReportUITemplate)templates.get(i);
        boolean isSelected = false;
        // in update mode the update templates are checked,
        // in selected mode the templates stored in the schedule
        if( modeCombo.getSelectedItem().equals( generateUpdateText ) )
          isSelected = updatedTemplates.contains( Integer.toString( templ.GetId() ) );
        else if( modeCombo.getSelectedItem().equals( reportsText ) )
          isSelected = selected.contains( templ.GetId() );

        project.add( new TemplateNode( templ, isSelected ) );
        if( isSelected && !expand )
          expand = true;
      }
      // select the project node only if any of the templates is selected
      project.SetSelected( expand );
      rootNode.add( project );
    }

    // The tree is first built on the root and then given a new DefaultTreeModel over the same
    // root. The root is hidden and all rows are expanded before the tree is shown.
    reportTree = new JTree( rootNode );
    reportTree.setCellRenderer( new TreeNodeRenderer() );
    reportTree.addMouseListener( new TreeMouseHandler() );

    DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    reportTree.setShowsRootHandles(true);
    reportTree.setModel( treeModel );
    reportTree.setRootVisible( false );
    expandAll( reportTree );
    backgroundColor = reportTree.getBackground();
  }

  /**
   * getRowCount grows as rows open, so a single pass also reaches the rows revealed by earlier
   * expansions. An index error is only logged at FINE level, and the earlier selection path is
   * restored afterwards.
   */
  public void expandAll(JTree tree) {

    TreePath currPath = tree.getSelectionPath();
    try
    {

      for (int i = 0; i < tree.getRowCount(); i++)
        tree.expandRow(i);

    }catch(ArrayIndexOutOfBoundsException ae){
       AbstractApplication.log( Level.FINE, "Cannot expand tree!", ae );
    }
    tree.setSelectionPath(currPath);
  }

  /**
   * Copies the project's flag onto every template under it, so clicking a project checks or clears
   * the whole group.
   */
  private void propagateSelection( ProjectNode pValue )
  {
    for( int i = 0; i < pValue.getChildCount(); i++ )
    {
      ((TemplateNode)pValue.getChildAt( i ) ).GetListData().selected = pValue.GetListData().selected;
    }
    reportTree.repaint();
  }

  /**
   *
   * @param pProject the project node whose templates are checked
   * @return
   *   returns 0 if some templates are selected and some not
   *   returns 1 if all templates are selected
   *   returns 2 if no template is selected
   */
  private int getSelectionState( ProjectNode pProject )
  {
    // A project without children leaves both flags true and so reports 1, all selected. Example:
    // children checked [true, false] clear both flags and return 0.
    boolean allSelected = true;
    boolean allNotSelected = true;

    for( int i = 0; i < pProject.getChildCount(); i++ )
    {
      if( !((TemplateNode)pProject.getChildAt( i ) ).GetListData().selected )
        allSelected = false;
      else
        allNotSelected = false;
    }
    if( allSelected )
      return 1;
    if( allNotSelected )
      return 2;
    return 0;
  }

  /**
   * Built on the first call and cached for later ones.
   */
  public ContextHelpSet GetContextHelp()
  {
    if( contextHelp != null )
      return contextHelp;

    contextHelp = new ContextHelpSet();
    contextHelp.add( ContextHelpFactory.create( "scheduler-select-reports", null ) );
    return contextHelp;
  }

  /**
   * Values outside 0 to 2 give null.
   */
  private Object getModeLabel( int pMode )
  {
    String result = null;
    switch( pMode )
    {
      case MODE_NONE:
        result = noReportsText;
        break;

      case MODE_SELECTED:
        result = reportsText;
        break;

      case MODE_UPDATED:
        result = generateUpdateText;
        break;
    }
    return result;
  }

  /**
   * Handles clicks on the tree. A click on a project flips its flag and pushes it to its children;
   * a click on a template flips only that template. Clicks outside any row, or while the tree is
   * disabled, change nothing.
   */
  class TreeMouseHandler extends MouseAdapter
  {
    public void mousePressed( MouseEvent theEvent )
    {
      if( !reportTree.isEnabled() )
        return;

      TreePath path = reportTree.getPathForLocation( theEvent.getX(), theEvent.getY() );
      if( path != null )
      {
        Object value = path.getLastPathComponent();
        ReportItem node = null;
        if( value instanceof ProjectNode )
        {
          node = ((ProjectNode)value).GetListData();
          node.selected = !node.selected;
          propagateSelection( (ProjectNode)value );
        }
        else if( value instanceof TemplateNode )
        {
          node = ((TemplateNode)value).GetListData();
          node.selected = !node.selected;
        }
        reportTree.repaint();
      }
    }
  }
  
      /**
       * The tree node's user object and its ReportItem both use the template's GetName, whereas
       * the flat list uses GetDisplayName.
       */
      static class TemplateNode
      extends DefaultMutableTreeNode
      {
        private ReportItem mListData;

        public TemplateNode( ReportUITemplate theTemplate,  boolean selected )
        {
          super( theTemplate.GetName()  );
          mListData = new ReportItem(selected,theTemplate.GetName(),
                      theTemplate.GetId(), theTemplate.GetType() );
        }

        public ReportItem GetListData()
        {
          return mListData;
        }

        public String toString()
        {
          return mListData.name;
        }

      }

      /**
       * The flag starts true and the type is -1, so toString shows only the name; buildReportTree
       * then overwrites the flag through SetSelected.
       */
      static class ProjectNode extends DefaultMutableTreeNode
      {
        private ReportItem mListData;

        public ProjectNode( String theName, int projectId )
        {
          super( theName );

          mListData = new ReportItem(true, theName, projectId, -1 );
        }

        public ReportItem GetListData()
        {
          return mListData;
        }

        public String toString()
        {
          return mListData.name;
        }

        public void SetSelected( boolean sel )
        {
          mListData.selected = sel;
        }
      }


  /**
   * One panel, check box and label are reused to paint every cell. A project's box is derived from
   * its children, not from its own flag. If only some are checked, the box is shown checked but
   * disabled; if all are checked it is checked; if none, unchecked. The result is written back
   * into the project's flag, so the next click toggles from what is displayed. Example: a mixed
   * project becomes true, a click makes it false, and propagateSelection clears all its templates.
   */
  class TreeNodeRenderer implements TreeCellRenderer
  {
    private JPanel panel;
    private JCheckBox checkBox;
    private JLabel label;

    public TreeNodeRenderer()
    {
      panel = new JPanel( new BorderLayout() );
      checkBox = new JCheckBox();
      checkBox.setOpaque( false );
      label = new JLabel();
      label.setOpaque( false );
      panel.setBackground( backgroundColor );
      panel.add( checkBox, BorderLayout.WEST );
      panel.add( label, BorderLayout.CENTER );
    }

    public Component getTreeCellRendererComponent( JTree theTree, Object value,
               boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus )
    {
      ReportItem node = null;
      if( value instanceof ProjectNode )
      {
        node = ((ProjectNode)value).GetListData();
        switch( getSelectionState( (ProjectNode)value ) )
        {
          case 0:
            checkBox.setEnabled( false );
            checkBox.setSelected( true );
            break;
          case 1:
            checkBox.setEnabled( theTree.isEnabled() );
            checkBox.setSelected( true );
            break;

          case 2:
            checkBox.setEnabled( theTree.isEnabled() );
            checkBox.setSelected( false );
            break;
        }
        node.selected = checkBox.isSelected();
      }
      else if( value instanceof TemplateNode )
      {
        node = ((TemplateNode)value).GetListData();
        checkBox.setEnabled( theTree.isEnabled() );
        checkBox.setSelected( node.selected );
      }
      else
        return new JLabel( value.toString() );

      checkBox.setBackground( backgroundColor );

      label.setEnabled( theTree.isEnabled() );
      label.setBackground( backgroundColor );
      // Uses ReportItem.toString, so the tree shows the trigger or export suffix.
      label.setText( node.toString() );
      return panel;
    }
  }

   /**
    * Both buttons share this listener and differ only in the flag passed to setAllSelected.
    */
   class SelectAllAction
         implements ActionListener
   {
     private boolean selectAll;

     public SelectAllAction( boolean selectAll )
     {
       this.selectAll = selectAll;
     }

     public void actionPerformed( ActionEvent e )
     {
       setAllSelected( selectAll );
     }
   }

   /**
    * Works on the event source, so it needs no reference to the outer step. locationToIndex
    * returns the nearest row even below the last one, so the bounds check stops clicks in empty
    * space from toggling that row.
    */
   static class ListItemToggleHandler extends MouseAdapter
   {
     public void mousePressed( MouseEvent aEvent)
     {
       JList lst = (JList)aEvent.getSource();

       if( !lst.isEnabled() )
         return;

       int index = lst.locationToIndex(aEvent.getPoint());
       if( index == -1 || !lst.getCellBounds( index, index ).contains( aEvent.getPoint() ) )
         return;

       ReportItem item = (ReportItem)lst.getModel().getElementAt(index);
       item.selected = !item.selected;
       lst.repaint();
     }
   }

   /**
    * The JList's own selection highlight is ignored; only the check box shows state, and the label
    * uses the bare name without the type suffix.
    */
   class ListItemRenderer
     implements ListCellRenderer
   {
     private JPanel panel;
     private JCheckBox checkBox;
     private JLabel label;

     public ListItemRenderer()
     {
       panel = new JPanel( new FlowLayout( FlowLayout.LEFT, 3, 0 ) );
       checkBox = new JCheckBox();
       checkBox.setOpaque( false );

       label = new JLabel();
       label.setOpaque( false );

       panel.setBackground( backgroundColor );
       panel.add( checkBox );
       panel.add( label );
     }

     public Component getListCellRendererComponent(JList theList, Object value,
               int index, boolean isSelected, boolean cellHasFocus)
     {
        ReportItem ld = (ReportItem)value;
        checkBox.setSelected( ld.selected );
        checkBox.setBackground( backgroundColor );

        label.setText( ld.name );
        label.setBackground( backgroundColor );
        checkBox.setEnabled( theList.isEnabled() );
        label.setEnabled( theList.isEnabled() );
        return panel;
     }
   }

  /**
   * A mutable holder shared by the nodes, the list model, the mouse handlers and the renderers;
   * toggling selected here is what IsReadyToFinish later reads.
   */
  static class ReportItem
  {
    boolean selected;
    String name;
    String alias;
    int id;
    int type;

    public ReportItem( boolean pSelected, String pName, int pId, int pType )
    {
      this.selected = pSelected;
      this.name = pName;
      this.id = pId;
      this.type = pType;
    }
    public String toString()
    {
      // Types -1 and 0, and any type other than 1 or 2, show only the name. Types 1 and 2 append a
      // localized label in parentheses.
      if( type == -1 || type == 0 )
        return name;
      switch( type )
      {
        case 1:
           return name + " (" + Message.Arg(AbstractApplication.getBundle(), "trigger.template") + ")";
        case 2:
           return name + " (" + Message.Arg(AbstractApplication.getBundle(), "export.template") + ")";
      }
      return name;
    }
    /**
     * Returns an empty string in place of null, and stores it on first call.
     */
    public String getAlias()
    {
      if( alias == null )
        alias = "";
      return alias;
    }
  }
}
