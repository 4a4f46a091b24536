/*
 * Lists the schedulers loaded for each stored project name, plus those loaded with project id -1,
 * in a sortable and filterable table, with buttons and a popup menu to create, modify, remove,
 * enable or disable them. loadTemplates or setTemplates fill the templates vector with
 * TemplateWrappers that carry a running flag. applyFilter copies the matching wrappers into
 * visibleTemplates, sorts them with the RowComparator and notifies TableData, which reads its rows
 * straight from visibleTemplates. Sorting is done on that vector rather than by a row sorter, so a
 * table row index is always a position in visibleTemplates. A RefreshTask repeatedly copies each
 * template's lock state into its wrapper and repaints, and the OK button stores sort state, column
 * widths and dialog size.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectList;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.scheduler.TaskScheduler;
import com.evdevel.ui.util.PeriodicTask;
import com.evdevel.util.CyclicComparator;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.util.SystemInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Owns the dialog, the table and both template vectors; every row-index action here assumes
 * visibleTemplates is in table row order.
 */
public class SchedulerDialog
{
	private JDialog							dialog;
	private ResourceBundle					bundle	= AbstractApplication.GetResourceBundle();
	private final AbstractProject			project;
	private AbstractUserInterface			ui;
	/**
	 * When false the constructor builds nothing, and the mouse, popup and button-state handlers
	 * return at once.
	 */
	private boolean                         editable;
    /**
     * Every loaded template wrapped with its running flag, unfiltered; it is cleared and refilled
     * in place on each load rather than replaced.
     */
    private Vector templates;
    /**
     * Filtered and sorted subset of templates, in the same order as the table rows; TableData and
     * all row lookups read from it.
     */
    private Vector visibleTemplates;
    /**
     * Holds the packed sort state; createTable builds it, and saveSettings stores its offset.
     */
    private RowComparator                   rowComparator;
    private JTable                          table;
    private JButton                         modifyButton;
    private JButton                         newButton;
    private JButton                         removeButton;
    private JButton                         schedulerButton;
    private JButton                         enableButton;
    private TableData                       tableModel;
    /**
     * Null until createButtonPanel builds it; applyFilter reads null as "show everything".
     */
    private FilterComponent                 filter;
    private ProjectResultSet                projectResultSet;
    /**
     * Created and started near the end of createDialog and stopped both by OK and by closing the
     * window.
     */
    private RefreshTask                     refreshTask;


    /**
     * Model column indices; kColumnKeys and kColumnClass list the columns in this numeric order, 0
     * to 7, not in the declaration order used here.
     */
    private static final int kColumnProjectType = 2;
    private static final int kColumnKind = 3;
    private static final int kColumnRepeat = 6;
    private static final int kColumnStartDate = 4;
    private static final int kColumnTime = 5;
    private static final int kColumnNextRun = 7;
    private static final int kColumnProject = 0;

    private static final int kColumnStatus = 1;

    /**
     * Prefix for stored column widths; the model column index is appended, e.g.
     * Scheduler.ColumnWidth3 for the kind column.
     */
    public static final String kColumnWidthKey = "Scheduler.ColumnWidth";
    
    /**
     * Header resource keys indexed by model column; TableData.getColumnName looks each one up in
     * the bundle.
     */
    public static final String[] kColumnKeys = new String[]{ 
        getColumnKey( kColumnProject ),
        getColumnKey( kColumnStatus ),
        getColumnKey( kColumnProjectType ),
        getColumnKey( kColumnKind ),
        getColumnKey( kColumnStartDate ),
        getColumnKey( kColumnTime ),
        getColumnKey( kColumnRepeat ),
        getColumnKey( kColumnNextRun ),        
    };

    /**
     * Column classes choose the renderer: the Integer columns (start date, next run) use
     * DateRenderer, and the status column, typed as TemplateWrapper, uses StatusRenderer.
     */
    private static final Class [] kColumnClass = new Class []{
		getColumnClass2( kColumnProject ),
		getColumnClass2( kColumnStatus ),
		getColumnClass2( kColumnProjectType ),
		getColumnClass2( kColumnKind ),
		getColumnClass2( kColumnStartDate ),
		getColumnClass2( kColumnTime ),
		getColumnClass2( kColumnRepeat ),
		getColumnClass2( kColumnNextRun ),
    };
    private static final int kColumnCount = kColumnKeys.length;    
    /**
     * Evaluates to 16 with eight columns; passed to RowComparator as its digit limit.
     */
    private static final int kColumnKeyLimit = (kColumnKeys.length * 2);    
    /**
     * Passed to RowComparator as its normMax argument.
     */
    private static final int kSortDirectionDefault = 3;
    private static final String kSortByColumnKey = "Scheduler.SortByColumn";    
    /**
     * Sort state used when none is stored, written as three base-16 digits; kColumnProject is 0,
     * so every term is zero and the value is 0.
     */
    private int lastSortedColumn = kColumnProject*kColumnKeyLimit*kColumnKeyLimit +
                                   0*kColumnKeyLimit +
                                   0;
    /**
     * Storage keys for the dialog size; saveSettings writes them and createDialog reads them.
     */
    public static final String kDialogWidthKey = "SchedulerDialogWidth";
	public static final String kDialogHeightKey = "SchedulerDialogHeight";	
    
	/**
	 * Editable dialog over the project result set that application storage returns for a null
	 * CachedDatabaseBase.
	 */
	public SchedulerDialog(AbstractProject project, AbstractUserInterface ui)
	{
		this(project,ui, true,AbstractApplication.GetApplicationStorage().getProjectResultSet((CachedDatabaseBase)null));
	}
	
    
	/**
	 * Only an editable dialog is built and shown here. A non-editable instance builds no table,
	 * and its path through applyFilter needs rowComparator and tableModel, so createTable must
	 * have run before setTemplates is called.
	 */
	public SchedulerDialog(AbstractProject project, AbstractUserInterface ui, boolean editable, ProjectResultSet prs)
    {
        this.project = project;
        this.editable = editable;
        this.ui = ui;
        projectResultSet = prs;
        if (editable)
        {
            // Must come before createDialog: createTable sorts the visibleTemplates filled here,
            // while filter and tableModel are still null, which applyFilter allows for.
            loadTemplates();
            createDialog();
        }
    }
    
	
    /**
     * Out-of-range indices are ignored; otherwise the row's first cell is scrolled into view and
     * it becomes the only selected row. The index is a view row, which is also the position in
     * visibleTemplates.
     */
    public void selectRow( int index) {
		if( index < 0 || index >= table.getModel().getRowCount()) return;
		Rectangle rect = table.getCellRect(index,0,true);
		if( rect != null ) {
			table.scrollRectToVisible(rect);
			table.setRowSelectionInterval( index, index );
		}
	}

	
    /**
     * Only the OK button calls this, so closing the window any other way keeps the values stored
     * before.
     */
    private void saveSettings() {
        ApplicationStorage as = AbstractApplication.GetApplicationStorage();
        as.putInt(kSortByColumnKey,rowComparator.getOffset() );

        JTableHeader header = table.getTableHeader();
        int count = header.getColumnModel().getColumnCount();
        // Widths are keyed by model index: each model column is mapped to its current view
        // position to fetch its TableColumn, so a moved column keeps its width under its own key,
        // which is how createTable reads them back.
        for(int i=0; i<count; ++i) {
            int viewIndex = table.convertColumnIndexToView(i);
            TableColumn column = header.getColumnModel().getColumn(viewIndex);
            as.putInt(kColumnWidthKey+i,column.getWidth());
        }
		
		AbstractApplication.GetApplicationStorage().putInt( kDialogWidthKey, dialog.getSize().width );
		AbstractApplication.GetApplicationStorage().putInt( kDialogHeightKey, dialog.getSize().height );
    }
	
	

    /**
     * Builds the content, sizes and places the dialog, starts refreshTask and shows it last, after
     * everything the handlers use exists.
     */
    private JDialog createDialog()
	{
		String titleString = Message.Arg( bundle, "all.schedulers.dialog.title" );
        dialog = new EscapeDialog( AbstractUserInterface.GetFrame(), titleString, true )
		{
			protected void processWindowEvent( WindowEvent e )
			{
                // Stops the periodic refresh when the dialog is closed from its window control,
                // just as the OK button does.
                if( e.getID() == WindowEvent.WINDOW_CLOSING )
				{
                	refreshTask.stopTask();
				}
                super.processWindowEvent( e );
			}
		};
		
		JPanel contentPanel = new JPanel( new GridBagLayout() );
		Insets padding = AbstractUserInterface.GetDialogPadding();
		contentPanel.setBorder( BorderFactory.createEmptyBorder( padding.top, padding.left, padding.bottom, padding.right ) );
		dialog.setContentPane( contentPanel );
		
		GridBagConstraints gbc = new GridBagConstraints();

        // Also creates the filter and the table, which the focus calls further down rely on.
        JPanel panel = createButtonPanel();
		
		// Row 0 holds the panel with filter, table and buttons, spanning both columns and taking
		// all extra space; row 1 holds Help at the left and OK at the right.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets( 4, 4, 4, 4 );
		gbc.fill = GridBagConstraints.BOTH;
        contentPanel.add( panel, gbc );

		JButton helpButton = new JButton( AbstractUserInterface.HELP_TEXT );
        // A failure while setting up help is only logged, so the dialog still opens.
        try
        {
            AbstractUserInterface.getHelpDialog().enableHelpOnButton("scheduledtasks", helpButton);			
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Help problem " +e.getMessage());			
        }

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		contentPanel.add( helpButton, gbc );
		
		JPanel okPanel = new JPanel( new GridLayout( 1, 2, 8, 8 ) );
		JButton button1 = new JButton( bundle.getString( "button.ok" ) );
		button1.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e ) {
                // Refreshing stops first, then settings are saved while the table and dialog still
                // report their sizes, then the dialog is hidden.
                refreshTask.stopTask();				
				saveSettings();
				dialog.setVisible( false );				
			}
		} );
		okPanel.add( button1 );
		
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 0.0;
		contentPanel.add( okPanel, gbc );
		
		dialog.pack();		
        // Width falls back to the packed width and height to 300 when no size is stored.
        int w = AbstractApplication.GetApplicationStorage().getInt(kDialogWidthKey,dialog.getSize().width);
        int h = AbstractApplication.GetApplicationStorage().getInt(kDialogHeightKey, 300);
        dialog.setSize(w,h);
		dialog.setLocationRelativeTo( AbstractUserInterface.GetFrame() );

		filter.LooseFocus();
		newButton.requestFocus();
        // The task is created only here, so both stop calls depend on createDialog having run this
        // far.
        refreshTask = new RefreshTask();
        refreshTask.start();
		dialog.setVisible( true );
		
		return dialog;
	}	
	
	/**
	 * The order of these AddCriteria calls gives the criterion numbers that applyFilter switches
	 * on: 0 for the type label, 1 for the project name.
	 */
	private JPanel createFilterPanel()
	{
		filter = new SchedulerDialog.FilterComponent( bundle );
		filter.AddCriteria( Message.Arg( bundle, "scheduler.type" ), null );
		filter.AddCriteria( Message.Arg( bundle, "project.name" ), null );
		filter.SetSelectedIndex( 0, 0 );
		
		return filter;
	}
    
	
	/**
	 * Buttons go in grid column 2, one per row from the top, while the filter takes row 0 of
	 * columns 0 to 1 and the table rows 1 to 5 beneath it. Modify, remove and enable start
	 * disabled until updateButtonStates sees a selection.
	 */
	private JPanel createButtonPanel()
	{
        JPanel panel = new JPanel(new GridBagLayout());

        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2, 4, 2, 4);

        newButton = new JButton( Message.Arg( bundle, "manager.button.new" ) );
		newButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
				// A running update blocks every schedule change; each edit action checks
				// checkUpdateRunning before doing anything.
				if( project.checkUpdateRunning() )
					return;
            	
                // The wizard gets no template and today's day; the reload afterwards brings any
                // scheduler it created into the table.
                ui.showSchedulerWizard( null, SchedulerDialog.this, new JulianDay() );
				loadTemplates();
            }
        });
        gbc.gridx = 2;
        gbc.gridy = 0;
        panel.add(newButton, gbc );

        
        modifyButton = new JButton(Message.Arg( bundle, "modify.button"));
        modifyButton.setEnabled( false );
        modifyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
               // A template over a project list may only be changed when all of its projects are
               // editable; checkCanModify shows the error itself.
               if (!checkCanModify())
                	return;

                modifySchedule();
            }
        });

        gbc.gridx = 2;
        gbc.gridy++;
        panel.add(modifyButton, gbc);
        
		removeButton = new JButton( Message.Arg( bundle, "button.remove" ) );
		removeButton.setToolTipText( Message.Arg( bundle, "removescheduler.tooltip" ) );
		removeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt) {
                if (!checkCanModify())
                	return;

                removeSchedulers();
			}
		});
        removeButton.setEnabled( false );

        gbc.gridx = 2;
        gbc.gridy++;
		panel.add( removeButton, gbc );

        gbc.gridx = 2;
        gbc.gridy++;
        
        // The label starts as enable; updateButtonStates switches it to disable when the single
        // selected template is enabled.
        enableButton = new JButton( Message.Arg( AbstractApplication.GetResourceBundle(), "item.enable" ) );
        enableButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e) {
				if( project.checkUpdateRunning() )
					return;
                if (!checkCanModify())
                	return;

                toggleEnabled();
			}
		});
        enableButton.setEnabled( false );
        panel.add( enableButton, gbc );

        gbc.gridx = 2;
        gbc.gridy++;
        JButton calendarViewButton = new JButton( Message.Arg( bundle, "calendar.view" ) );
        calendarViewButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e) {
				
				// The calendar gets the full unfiltered list and a day built from the current
				// GetJulianMonth value. After it closes it may report an edited template, a day to
				// create on, or both, each handled in turn with its own update check; only
				// creation reloads the list.
				CalendarView cv = new CalendarView( dialog, getAllTemplates(), new JulianDay( new JulianDay().GetJulianMonth() ), projectResultSet );
				cv.Show();
				if( cv.GetEditedTemplate() != null ) {
					if( project.checkUpdateRunning() )
						return;
					ui.showSchedulerWizard( cv.GetEditedTemplate(), SchedulerDialog.this, new JulianDay() );
				}
				if( cv.GetCreateJulianDay() != null ) {					
					if( project.checkUpdateRunning() )
						return;
					ui.showSchedulerWizard( null, SchedulerDialog.this, cv.GetCreateJulianDay() );
					loadTemplates();
				}
			}
		});
        panel.add( calendarViewButton, gbc );

        // The Windows scheduler button is only added when IsWindowsNT returns 1; elsewhere
        // schedulerButton stays null.
        if( SystemInfo.isWindows() ) {
            if( AbstractApplication.IsWindowsNT() == 1) {
                schedulerButton = new JButton(Message.Arg( bundle, "button.scheduler"));
                schedulerButton.setToolTipText(Message.Arg( bundle, "sch.tooltip" ));
                gbc.gridx = 2;
                gbc.gridy++;
                // The larger top inset sets this button apart from the ones above it.
                gbc.insets = new Insets(12, 4, 2, 4);

                panel.add(schedulerButton, gbc);
                schedulerButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed( ActionEvent e ) {                        
                        editSchedulers();
                    }
                });
            }
        }


        // Constraints are reset here, since the button rows changed gridy, insets and fill.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
		panel.add( createFilterPanel(), gbc );

		CustomScrollPane scroll = createTable();

		gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        // Five rows high so the table runs beside the button rows 1 to 5.
        gbc.gridheight = 5;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
		panel.add( scroll, gbc );
        
        return panel;
    }
	
	
	/**
	 * Unwraps every loaded template, ignoring the filter, so the calendar sees schedulers that the
	 * filter hides.
	 */
	private ArrayList getAllTemplates()
	{
		ArrayList list = new ArrayList();
		
		for( int i = 0; i < templates.size(); i++ )
			list.add( ((TemplateWrapper) templates.get( i ) ).getTemplate() );
		
		return list;
	}
	
	/**
	 * Maps a scheduler choice to its repeat label: 0 daily, 1 weekly, 2 monthly, 3 one-time; any
	 * other value gives null.
	 */
	public String getUpdateTypeName(int updateType)
	{
	    switch (updateType)
	    {
	        case 0:
	            return Message.Arg( bundle, "scheduler.update.daily" );
	            
	        case 1:
                return Message.Arg( bundle, "scheduler.update.weekly" );
                
	        case 2:
                return Message.Arg( bundle, "scheduler.update.monthly" );
                
	        case 3:
                return Message.Arg( bundle, "scheduler.update.onetime" );
                
	        default:
	        	return null;
	    }
	}
	
    /**
     * Removes every selected scheduler after a yes/no confirmation. Each template is disabled and
     * written with executeOn and updateOn before removeScheduler takes it out of storage.
     */
    private void removeSchedulers()
    { 
		if( project.checkUpdateRunning() )
			return;
    	
        int [] x = table.getSelectedRows();
        if (x == null || x.length == 0) return;
        if (JOptionPane.showConfirmDialog(dialog, Message.Arg( AbstractApplication.GetResourceBundle(), "sch.remove.ask" ), Message.Arg( AbstractApplication.GetResourceBundle(), "warning" ),
                                          JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) return;


        // visibleTemplates is not changed inside this loop, so the selected view indices stay
        // valid until loadTemplates rebuilds it at the end.
        for (int i:x)
        {
            SchedulerTemplate template = ((TemplateWrapper)visibleTemplates.get(i)).getTemplate();
            
            template.setEnabled(false);
            template.executeOn(AbstractApplication.GetApplicationStorage());
            template.updateOn(AbstractApplication.GetApplicationStorage());
            AbstractApplication.GetApplicationStorage().removeScheduler(template);
        }

        loadTemplates();
        return;
    }
    

    /**
     * Calls scheduleTaskForUser on every loaded template with the credentials from a LoginDialog,
     * so each template must be a TaskScheduler or the cast fails. With no templates a warning is
     * shown and nothing is asked.
     */
    private synchronized void editSchedulers()
    {
        if (templates == null || templates.size()  == 0)
        {
            JOptionPane.showMessageDialog(dialog, Message.Arg( bundle, "no.schedulers" ), Message.Arg( bundle, "warning" ), JOptionPane.ERROR_MESSAGE);
            return;
        }

		if( project.checkUpdateRunning() )
			return;
		
        LoginDialog login = new LoginDialog();
        login.showDialog(dialog);
        if (!login.isConfirmed()) return;
        
        for (TemplateWrapper templateWrapper : (Vector<TemplateWrapper>)templates)
        {
            TaskScheduler scheduler = (TaskScheduler) templateWrapper.getTemplate();
            // On failure the same template is retried with fresh credentials; cancelling any
            // prompt returns and leaves the remaining templates untouched.
            while (!scheduler.scheduleTaskForUser(AbstractApplication.GetApplicationStorage(), login.getUserName(), login.getPassword()))
            {
                // scheduling failed, ask for the credentials again
                login = new LoginDialog();
                login.showDialog(dialog);		
                if (!login.isConfirmed()) return;			
            }
        }
    }
	
	
	public JTable getTable()
	{
		return table;
	}

	
	/**
	 * The stored sort offset replaces lastSortedColumn when present. Rows are ordered by sorting
	 * visibleTemplates itself, which is why table row indices map one to one onto it.
	 */
	public CustomScrollPane createTable()
    {
        ApplicationStorage as = AbstractApplication.GetApplicationStorage();
        int storedSortedColumn = as.getInt(kSortByColumnKey, lastSortedColumn);

        rowComparator = new RowComparator( storedSortedColumn, kSortDirectionDefault, kColumnCount, kColumnKeyLimit );

        if( visibleTemplates == null )
            visibleTemplates = new Vector();
        
        Collections.sort( visibleTemplates, rowComparator );
        
        tableModel = new TableData();
        
		table = new JTable( tableModel )
		{
			// Project-name cells get their text as tooltip so long names can be read; the project
			// model column is converted to its view position because columns may be moved.
			public Component prepareRenderer(
					TableCellRenderer renderer, int rowIndex, int vColIndex)
			{
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
				if (c instanceof JComponent)
				{
					JComponent jc = (JComponent)c;
					int column = vColIndex;
					
					if( column == table.convertColumnIndexToView( kColumnProject ) )
					{
						Object cellValue = getValueAt(rowIndex, vColIndex);
						if (cellValue instanceof String)
							jc.setToolTipText((String)cellValue);
					}
				}
				return c;
			}
		};

        table.setShowVerticalLines( false );
        table.setIntercellSpacing( new Dimension( 0, 1 ) );
        
        table.setDefaultRenderer( Integer.class, new DateRenderer() );
        table.setDefaultRenderer( TemplateWrapper.getTemplateClass(), new StatusRenderer() );
        // Several rows may be selected for removal; modify and enable act only when exactly one is
        // selected.
        table.getSelectionModel().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );

        table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                updateButtonStates();
            }
        });

		AddressBookDialog.configureTable( table );
		// Buttons are re-evaluated on every release; a left double-click opens the wizard for the
		// selected row.
		table.addMouseListener( new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                if (!editable) return;

                updateButtonStates();
                if (e.getClickCount() > 1 && e.getButton() == MouseEvent.BUTTON1)
                    modifySchedule();
            }                        
        });

        table.addMouseListener(new PopupMouseAdapter() );

        // Keyboard selection changes need the buttons re-evaluated too.
        table.addKeyListener( new KeyListener() 
        {
            public void keyTyped( KeyEvent arg0 ) {
                }
            public void keyPressed( KeyEvent arg0 ) {
                }

            public void keyReleased( KeyEvent arg0 ) {
                updateButtonStates();
                }
        });            

        JTableHeader header = table.getTableHeader();
        header.setDefaultRenderer(new HeaderRenderer());
        header.addMouseListener(new HeaderSortListener());

        // Widths are restored by position; at creation view and model order are the same, so index
        // i is the model column saveSettings wrote. The current width is the fallback.
        int count = header.getColumnModel().getColumnCount();
        for(int i=0; i<count; ++i) {
            String prefKey = kColumnWidthKey+i;
            TableColumn tc = header.getColumnModel().getColumn(i);
            tc.setPreferredWidth( as.getInt(prefKey, tc.getWidth()));            
        }
        CustomScrollPane tableScroll = new CustomScrollPane( table );        
        tableScroll.setFocusable( true );
        return tableScroll;
    }


    /**
     * Opens the wizard for the selected template. With no selection getSelectedRow is -1 and
     * Vector.get throws ArrayIndexOutOfBoundsException, which is caught so the method returns
     * without doing anything.
     */
    private void modifySchedule()
    {
		if( project.checkUpdateRunning() )
			return;
    	
        SchedulerTemplate template = null;

        try
        {
            int row = table.getSelectedRow();
            template = ((TemplateWrapper)visibleTemplates.get(row)).getTemplate();
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return;
        }
        
		ui.showSchedulerWizard( template, this, new JulianDay() );
    }
    
    
    /**
     * Reloads everything from storage and redraws; tableModel must already exist, so this needs
     * createTable to have run.
     */
    public void refresh()
    {
        loadTemplates();
        tableModel.fireTableDataChanged();
    }
    
    
    /**
     * Modify and enable need exactly one selected row, remove needs at least one.
     */
    public void updateButtonStates()
    {
        if (!editable) return;

        int rows = table.getSelectedRowCount();
        
        modifyButton.setEnabled( rows == 1 );
        removeButton.setEnabled( rows > 0 );
        enableButton.setEnabled( rows == 1 );
        if (rows == 1)
        {
            // The label names what the button will do: disable for an enabled template, enable
            // otherwise.
            if (((TemplateWrapper)visibleTemplates.get(table.getSelectedRow())).getTemplate().isEnabled())
                enableButton.setText(Message.Arg( AbstractApplication.GetResourceBundle(), "item.disable" ));
            else
                enableButton.setText(Message.Arg( AbstractApplication.GetResourceBundle(), "item.enable" ));
        }
    }
	
	
	/**
	 * Replaces the loaded templates with the given list, wrapping each with its current lock
	 * state, then reapplies filter and sort; a null list leaves the table empty.
	 */
	public synchronized void setTemplates(ArrayList templatesList)
	{
        if( templates == null )
            templates = new Vector();
        else
            templates.clear();

        if (templatesList != null)
		    for (SchedulerTemplate template : (ArrayList<SchedulerTemplate>)templatesList)
		    {
                TemplateWrapper tw = new TemplateWrapper(template);
                templates.add(tw);
		    }
		
        applyFilter();
		
	}


    /**
     * Probably only called on edt
     */
    private synchronized void refreshRunningFlags()
    {
        // Copies each template's isLocked into its wrapper so StatusRenderer and the status sort
        // see the running state; does nothing before any templates exist.
        if (templates == null) return;
        
        for (TemplateWrapper tw : (Vector<TemplateWrapper>)templates)
        {
            tw.setRunning(tw.getTemplate().isLocked());
        }
    }
	
	
    /**
     * Rebuilds templates from storage: first the schedulers of each project name, looked up by id
     * in projectResultSet, then those loaded with id -1 and the true flag. The main frame shows a
     * wait cursor during the load, and applyFilter at the end brings visibleTemplates and the
     * table up to date.
     */
    private synchronized void loadTemplates()
	{
		AbstractUserInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if( templates == null )
            templates = new Vector();
        else
            templates.clear();

		ArrayList projs = AbstractApplication.GetApplicationStorage().getProjectNames();

		ArrayList templatesList = new ArrayList();
		HashtableResultSet htrs = AbstractApplication.GetApplicationStorage().getHashtableResultSet();

		for( Iterator carou = projs.iterator(); carou.hasNext(); ) {
			String pName = (String)carou.next();
			AbstractApplication.LoadProjectSchedulers( templatesList, projectResultSet.GetIdForProjectName(pName), false, AbstractApplication.GetApplicationStorage(), htrs );
		}
		// complete with the server side schedulers
		AbstractApplication.LoadProjectSchedulers( templatesList, -1, true, AbstractApplication.GetApplicationStorage(), htrs );
        
		for (SchedulerTemplate template : (ArrayList<SchedulerTemplate>)templatesList)
		{
    		TemplateWrapper tw = new TemplateWrapper(template);
    		templates.add(tw);
		}
        applyFilter();
		
		AbstractUserInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	
    /**
     * With no filter component yet everything is copied, and only a non-editable dialog sorts and
     * notifies there, because the editable constructor's first load runs before rowComparator and
     * tableModel exist and createTable sorts afterwards. An empty filter text also shows
     * everything; otherwise criterion 0 matches the lowercased type label and criterion 1 the
     * project name, and any other criterion shows nothing.
     */
    private synchronized void applyFilter()
    {
        if (visibleTemplates == null)
            visibleTemplates = new Vector();
        else
            visibleTemplates.clear();

		if( filter == null ) {
            visibleTemplates.addAll(templates);
			
			if( !editable ) {
		        Collections.sort( visibleTemplates, rowComparator );
		        tableModel.fireTableDataChanged();			
			}
			return;
		}

		if( filter.GetFilterText().length() == 0 ) {
            visibleTemplates.addAll(templates);
		} else {
			for (TemplateWrapper tw : (Vector<TemplateWrapper>)templates) 
			{
				SchedulerTemplate st = tw.getTemplate();
				switch( filter.GetSelectedCriteria() ) {
					case 0: // scheduler type
						if( ReportHtmlBuilder.matchesFilter( filter, getTemplateTypeLabel(st).toLowerCase() ) )
                            visibleTemplates.add(tw);
						break;
					case 1: // project name
						if (matchesProjectFilter(st))
							visibleTemplates.add(tw);
						break;
				}
			}
		}
        Collections.sort( visibleTemplates, rowComparator );
        tableModel.fireTableDataChanged();
    }
	
	
    /**
     * Index -1 marks a template over a project list: its list's name is matched, and a list
     * missing from storage never matches. Other templates match on their project's name from
     * projectResultSet.
     */
    private boolean matchesProjectFilter(SchedulerTemplate st)
	{
		if( st.getIndex() == -1 ) {
			ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
			ProjectList plist = storage.getProjectList(st.getProjectListId());
			if (plist == null)
				return false;
			else
				return ReportHtmlBuilder.matchesFilter(filter, plist.GetName().toLowerCase());
		} else {
			return ReportHtmlBuilder.matchesFilter(filter, projectResultSet.GetProjectName(st.getIndex()).toLowerCase());
		}
	}
	

	/**
	 * Type label by mapped type: 0 and 1 have their own labels, any other value gets the generate
	 * label; a null template gives null.
	 */
	private String getTemplateTypeLabel(SchedulerTemplate st)
	{
		if( st == null )
			return null;

		if( st.getMappedType() == 0 )
			return Message.Arg( bundle, "dg.title" );
		else
		if( st.getMappedType() == 1 )
			return Message.Arg( bundle, "backup.title" );		

		return Message.Arg( bundle, "button.generate" );		
    }
	
	
	/**
	 * Resource key for a model column's header; runs during static initialisation for kColumnKeys,
	 * and unknown indices give null.
	 */
	private static String getColumnKey(int index) {
        switch(index) {
            case kColumnProject:
                return "projects";
            case kColumnStatus:
                return "status";
            case kColumnProjectType:
                return "type";
            case kColumnKind:
                return "kind";
            case kColumnStartDate:
                return "scheduler.startdate";
            case kColumnTime:
                return "time";
            case kColumnRepeat:
                return "repeat";
            case kColumnNextRun:
                return "next.run.date";
        }
        return null;
    }

    /**
     * Class reported for each model column, which drives the renderer choice; unknown indices give
     * null.
     */
    private static Class getColumnClass2(int index) 
	{
        switch( index ) {
            case kColumnProject:
                return String.class;
                
			case kColumnStatus:
                return TemplateWrapper.getTemplateClass();
                
			case kColumnProjectType:
                return String.class;
                
			case kColumnKind:
                return String.class;
                
			case kColumnStartDate:
                return Integer.class;
                
			case kColumnTime:
                return String.class;
                
			case kColumnRepeat:
                return String.class;
                
			case kColumnNextRun:
                return Integer.class;
        }
		
        return null;
    }
    
    
	/**
	 * Text for the project column: null with no template or no execute action, the project name
	 * for a single-project template, and for index -1 the project list's name, or the template's
	 * own name when the list is not found.
	 */
	private String getProjectNameOf( SchedulerTemplate st )
	{
		if( st == null )
			return null;
		
		if( st.getExecuteAction() == null )
			return null;
		
		if( st.getIndex() != -1 ) {
			return projectResultSet.GetProjectName( st.getIndex() );
		} else {
			ProjectList p = AbstractApplication.GetApplicationStorage().getProjectList( st.getProjectListId() );
			if( p == null )
				return st.getName();
			return p.GetName();
		}
	}
	
	
    /**
     * Orders times of day by hour, then minute; e.g. 9:30 against 10:05 gives -1 from the hours,
     * 10:05 against 10:30 gives -25 from the minutes.
     */
    private int compareDates(int leftHour, int leftMinutes, int rightHour, int rightMinutes)
	{
		int ret = leftHour - rightHour;
		if( ret != 0 ) return ret;
		
		return leftMinutes - rightMinutes;
	}
	

    /**
     * Flips the enabled state of the first selected template and saves it. When disabling,
     * updateOn runs before executeOn; when enabling only executeOn runs. The button label and
     * status cell are refreshed afterwards.
     */
    private void toggleEnabled()
    {
        int row = table.getSelectedRow();
        if( row == -1 ) return ;
        SchedulerTemplate template = ((TemplateWrapper)visibleTemplates.get( row )).getTemplate();

        template.setEnabled(!template.isEnabled());

        // when disabling, also turn an old scheduler into a new one
        if (!template.isEnabled())
        {
            template.updateOn(AbstractApplication.GetApplicationStorage());
            if (template.isOldTemplate())
            	template.setOldTemplate(false);
        }
        template.executeOn(AbstractApplication.GetApplicationStorage());
        updateButtonStates();
        table.repaint();
    }
    
    
    /**
     * An existing selection is kept as is; otherwise the row under the point is selected. Returns
     * false only when nothing was selected and the point lies on no row.
     */
    private boolean ensureRowSelected(Point point)
    {
        int rowIndex = table.getSelectedRow();
        if (rowIndex >= 0) return true;
        
        rowIndex = table.rowAtPoint(point);
        if (rowIndex >= 0)
        {
            table.getSelectionModel().addSelectionInterval(rowIndex, rowIndex);
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Shows an error dialog when the selected template may not be changed and returns the result,
     * so callers only need to return on false.
     */
    private boolean checkCanModify()
    {
        boolean result = canModifyTemplate();
        if (!result)
        {
            JOptionPane.showMessageDialog(dialog, Message.Arg( AbstractApplication.GetResourceBundle(), "sch.cannot.change" ), Message.Arg( AbstractApplication.GetResourceBundle(), "error" ), JOptionPane.ERROR_MESSAGE);
        }
        return result;
    }


    /**
     * No selection and single-project templates are allowed. A project-list template is refused as
     * soon as one of its projects is not editable in storage; a list missing from storage is
     * allowed.
     */
    private boolean canModifyTemplate()
    {
        int rowIndex = table.getSelectedRow();
        if (rowIndex == -1) return true;
        
        SchedulerTemplate template = ((TemplateWrapper)visibleTemplates.get( rowIndex )).getTemplate();

        if (template.getIndex() != -1)
            return true;

        int projectListId = template.getProjectListId();
        ProjectList pl = AbstractApplication.GetApplicationStorage().getProjectList(projectListId);
        
        if (pl != null)
        {
            for ( ProjectListElement element : (ArrayList<ProjectListElement>)pl.GetProjects())
            {
                if (!AbstractApplication.GetApplicationStorage().isProjectEditable(element.GetProjectInformation().GetProjectName()))
                    return false;
            }
        }
        return true;
    }
    

    /**
     * Renders the Integer day columns through SchedulerTemplate.formatDateOrNever, using the
     * table's selection or normal colours. For null or non-Integer values it returns itself
     * without setting text or colours.
     */
    private class DateRenderer extends DefaultTableCellRenderer
	{
		public DateRenderer()
		{
		}


		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			if( value == null || ( ( value instanceof Integer ) == false ) )
				return this;
			
			if( isSelected ) {
				setForeground( SchedulerDialog.this.table.getSelectionForeground() );
				setBackground( SchedulerDialog.this.table.getSelectionBackground() );
			} else {
				setForeground( SchedulerDialog.this.table.getForeground() );
				setBackground( SchedulerDialog.this.table.getBackground() );
			}
			
			setText( SchedulerTemplate.formatDateOrNever( ((Integer)value).intValue() ) );
			
			return this;
		}
	}


    /**
     * Status text: disabled in dark red, enabled in dark green, with the running suffix while the
     * wrapper's running flag is set; selected rows use the table's selection colours instead. A
     * null wrapper or template counts as disabled.
     */
    private class StatusRenderer extends DefaultTableCellRenderer
	{
		private final String kEnableStr = Message.Arg( AbstractApplication.GetResourceBundle(), "item.enabled" );
		private final String kDisableStr = Message.Arg( AbstractApplication.GetResourceBundle(), "item.disabled" );
        /**
         * Built once per renderer and appended to the enabled label, as " (" + text + ")".
         */
        private final String kIsRunningStr = " (" + Message.Arg(AbstractApplication.GetResourceBundle(), "is.running") + ")";
		
		public StatusRenderer()
		{
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column)
        {
            TemplateWrapper tw = (TemplateWrapper)value;
            if (tw == null || tw.getTemplate() == null || !tw.getTemplate().isEnabled()) {
                setText(kDisableStr);
                if( isSelected ) {
					setForeground( SchedulerDialog.this.table.getSelectionForeground() );
					setBackground( SchedulerDialog.this.table.getSelectionBackground() );
				} else {
					setBackground( SchedulerDialog.this.table.getBackground() );
					setForeground( Color.RED.darker() );
				}
            } else {
                if (tw.isRunning())
                    setText(kEnableStr + kIsRunningStr);
                else
                    setText(kEnableStr);

                if( isSelected ) {
					setForeground( SchedulerDialog.this.table.getSelectionForeground() );
					setBackground( SchedulerDialog.this.table.getSelectionBackground() );
				} else {
					setBackground( SchedulerDialog.this.table.getBackground() );
					setForeground( Color.GREEN.darker() );
				}
            }
            return this;
        }
	}

	
    /**
     * Popup action whose target state is fixed when the menu is built: the opposite of the
     * template's state at that moment, and its label names that target. Running it sets that state
     * instead of toggling, then saves it in the same order as toggleEnabled.
     */
    class EnableDisableAction extends AbstractAction 
	{
        SchedulerTemplate mTemplate;
        boolean enable;
        
        
		public EnableDisableAction( SchedulerTemplate template )
		{
            this.enable = !template.isEnabled();
            mTemplate = template;
            putValue(Action.NAME, Message.Arg( AbstractApplication.GetResourceBundle(), !enable ? "item.disable" : "item.enable" ));
		}

		
		public void actionPerformed( ActionEvent e )
        {
            mTemplate.setEnabled(enable);

            // when disabling, also turn an old scheduler into a new one
            if (!enable)
            {
                mTemplate.updateOn(AbstractApplication.GetApplicationStorage());
                if (mTemplate.isOldTemplate())
                	mTemplate.setOldTemplate(false);
            }
            mTemplate.executeOn(AbstractApplication.GetApplicationStorage());
            table.repaint();
        }
	}    
	

    /**
     * Filter field whose FilterData callback reruns applyFilter; its submenus are hidden on Mac.
     */
    class FilterComponent extends ExtendedFilterPane
	{
		
		public FilterComponent( ResourceBundle bundle )
		{
			super( bundle );
			SetSubMenusVisible( !SystemInfo.isMac() );
		}

		
		public void FilterData()
		{
			applyFilter();
		}


		public void LooseFocus()
		{
			super.LooseFocus();
		}
	}
	
	
	/**
	 * Wraps up a template for local display.
	 * Includes running flag.
	 */
    static class TemplateWrapper
    {
        private SchedulerTemplate template;
        
        /**
         * Snapshot of the template's lock state, set at construction and renewed by
         * refreshRunningFlags rather than read live.
         */
        private boolean running;
        
        public TemplateWrapper( SchedulerTemplate template )
        {
            this.template = template;
            running = this.template != null ? this.template.isLocked() : false;
        }

        
        /**
         * Class of TemplateWrapper, taken once from a throwaway instance with a null template and
         * cached; the null template is fine because running then stays false. Used as the status
         * column class and as its renderer key.
         */
        public static Class getTemplateClass(){
            if (cachedClass == null)
                cachedClass = new TemplateWrapper(null).getClass();
                
            return cachedClass;
        }


        public void setRunning( boolean running )
        {
            this.running = running;
        }

        public boolean isRunning()
        {
            return running;
        }


        public SchedulerTemplate getTemplate()
        {
            return template;
        }


        private static Class cachedClass;

    }

    /**
     * Draws header cells in the header's colours, font and border with the column title.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {
        public HeaderRenderer()
        {
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT);
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus,
                int row, int column)
        {

            if (table != null)
            {
                JTableHeader header = table.getTableHeader();
                if (header != null)
                {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    Font curFont = header.getFont();
                    int modelColumnIndex = table.convertColumnIndexToModel(column);
                    // Only the model column the comparator sorts on gets an icon, one of two
                    // chosen by whether lowDigit of the offset is below kColumnCount (8).
                    if( modelColumnIndex != rowComparator.normalizedDigit(rowComparator.getOffset()) )
                        setIcon(null);
                    else
                    {
                        setIcon(rowComparator.lowDigit(rowComparator.getOffset()) < kColumnCount ? AbstractUserInterface.getCloseIcon() : AbstractUserInterface.getDeleteIcon() );
                    }
                    setFont(curFont);
                }
            }

            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return this;
        }
    }

    /**
     * Clicking the column already sorted on calls normalizeOffset; any other column calls advance
     * with its model index. Then visibleTemplates is resorted and the whole table reloaded.
     */
    class HeaderSortListener extends MouseAdapter
    {


        public void mouseClicked(MouseEvent e)
        {
            TableColumnModel columnModel = table.getColumnModel();

            int vColIndex = columnModel.getColumnIndexAtX(e.getX());
            int colIndex = table.convertColumnIndexToModel(vColIndex);

            // A click right of the last column gives model index -1 and is ignored.
            if (e.getClickCount() < 1 || colIndex == -1) return;        

            // Nothing is sorted before the table model exists.
            if (tableModel == null) return;
            
            if (colIndex == rowComparator.normalizedDigit(rowComparator.getOffset()))
                rowComparator.normalizeOffset();
            else
                rowComparator.advance(colIndex);

            table.getTableHeader().repaint();
            Collections.sort(visibleTemplates, rowComparator);            
            tableModel.fireTableChanged(new TableModelEvent(tableModel));            
            // Row indices now follow the new order, so the buttons are re-evaluated for the
            // current selection.
            updateButtonStates();

            JTableHeader h = (JTableHeader) e.getSource();
            h.repaint();
        }

    }
    
    
    /**
     * Read-only model over visibleTemplates; columns follow the kColumn indices and their classes
     * pick the renderers.
     */
    class TableData extends AbstractTableModel
    {

        public int getColumnCount()
        {
            return kColumnKeys.length;
        }

        public int getRowCount()
        {
            return visibleTemplates.size();
        }
        
        public String getColumnName(int i)
        {
            return Message.Arg( bundle, kColumnKeys[i] );
        }

        public Class getColumnClass(int i)
        {
            return kColumnClass[i];
        }    
        
        /**
         * Maps a row of visibleTemplates and a model column to the cell value; null when there are
         * no rows.
         */
        public Object getValueAt(int i, int j)
        {
            if (visibleTemplates == null) return null;

            if (visibleTemplates.size() == 0) return null;

            TemplateWrapper tw = (TemplateWrapper) visibleTemplates.get( i );
            SchedulerTemplate template = tw.getTemplate();
            
            switch (j)
            {
            case kColumnProject: // project name	
                return getProjectNameOf( template );

            case kColumnStatus: // status
                // The wrapper itself, so StatusRenderer sees both the template and its running
                // flag.
                return tw;

            case kColumnProjectType: // type
            	return getTemplateTypeLabel( template );

            case kColumnKind: // kind
                // Index -1 (a project list) shows the multiple label, any other index the simple
                // label.
                return Message.Arg( AbstractApplication.GetResourceBundle(), template.getIndex() == -1 ? "multiple" : "simple");

            case kColumnStartDate: // start date
                // Boxed as Integer, which makes DateRenderer format it as a day.
                return template.getStartDate();

            case 5: // time
            {
				// Only hour and minute matter here, the date part is zeroed. E.g. hour 14, minute
				// 5 formats as 02:05 PM in an English locale.
				GregorianCalendar time = new GregorianCalendar();
				time.set( 0, 0, 0, template.getHour(), template.getMinute() );
				
				Date t = time.getTime();
				
				return new SimpleDateFormat( "hh:mm a" ).format( t );
            }
            case 6: //repeat
                // Null for a choice outside 0 to 3, as getUpdateTypeName defines.
                return getUpdateTypeName(template.getSchedulerChoice());

            case 7: // next run
                // Boxed as Integer and rendered by DateRenderer like the start date.
                return template.computeNextRunDay();
            }

            return null;
        }
    }

    /**
     * Row Comparator class
     * Saved order comparator digits
     * 0 - Project
     * 1 - Status
     * 2 - Type
     * 3 - Kind
     * 4 - Start Date
     * 5 - Time
     * 6 - Repeat
     * 7 - Next Run
     */

    class RowComparator extends CyclicComparator
    {
        /**
         * Status keys compared as strings: d sorts before e and e before er, so ascending order is
         * disabled, enabled, then running.
         */
        private static final String STATUS_ENABLED_KEY = "e";
        private static final String STATUS_RUNNING_KEY = "er";
        private static final String STATUS_DISABLED_KEY = "d";

        /**
         * Arguments go straight to CyclicComparator: stored offset, kSortDirectionDefault, column
         * count and kColumnKeyLimit.
         */
        RowComparator(int value, int normMax, int maxDigit, int digitLimit) {
            super(value, normMax, maxDigit, digitLimit);
        }

        /**
         * Compares two rows on one column, given as normalizedDigit, which is the model column
         * index. Accepts wrappers or bare templates; a null template on either side, or an unknown
         * digit, makes the rows equal.
         */
        @Override
        public int compareDigit(Object left, Object right, int normalizedDigit) 
        {
        	SchedulerTemplate ls, rs;
        	
        	if (left instanceof TemplateWrapper && right instanceof TemplateWrapper)
        	{
        	    ls = ((TemplateWrapper)left).getTemplate();
        	    rs = ((TemplateWrapper)right).getTemplate();
        	}
        	else
        	{
        		ls = (SchedulerTemplate) left;
        		rs = (SchedulerTemplate) right;
        	}

        	if (ls == null || rs == null) return 0;
        	

	        switch (normalizedDigit)
	        {
		        // project name
		        case 0:
					// Case-insensitive comparison of the text that getProjectNameOf gives each
					// row.
					return getProjectNameOf( ls ).compareToIgnoreCase( getProjectNameOf( rs ) );
		
		        // status
		        case 1:
                {
                    // Gets the original objects rather than the templates, so wrappers can also be
                    // ordered by running state.
                    return compareStatus(left, right);
                }
		
		        // type
				case kColumnProjectType:
					// Orders by mapped type number, e.g. type 0 before type 1.
					return ls.getMappedType() - rs.getMappedType();

		        // kind
		        case kColumnKind:
                {
                    // Project-list templates (index below 0) become -1 and single ones 1, so
                    // list-based rows come first when ascending.
                    int indexLeft = ls.getIndex() >= 0 ? 1 : -1;
                    int indexRight = rs.getIndex() >= 0 ? 1 : -1;
                    return indexLeft - indexRight;
                }
		
		        case kColumnStartDate:
					return ls.getStartDate() - rs.getStartDate();
		
		        case kColumnTime: // time
					return compareDates( ls.getHour(), ls.getMinute(), rs.getHour(), rs.getMinute() );
		
		        case kColumnRepeat:
                    // Compares the repeat labels as text, so the order follows the localised names
                    // rather than the choice numbers.
                    return getUpdateTypeName( ls.getSchedulerChoice() ).compareTo( getUpdateTypeName( rs.getSchedulerChoice() ) );
		
		        case kColumnNextRun:
		            // Compares next run days numerically, so the earlier next run comes first when
		            // ascending.
		            return ls.computeNextRunDay() - rs.computeNextRunDay();
	            }
	
	            return 0;
        }


        /**
         * Bare templates only compare enabled (1) against disabled (0); wrappers also separate
         * running ones through the string keys.
         */
        private int compareStatus(Object l, Object r)
        {
            if (!(l instanceof TemplateWrapper && r instanceof TemplateWrapper))
            {
                SchedulerTemplate ls = (SchedulerTemplate)l;
                SchedulerTemplate rs = (SchedulerTemplate)r;
                if (ls == null || rs == null) return 0;
                return (ls.isEnabled() ? 1 : 0) - (rs.isEnabled() ? 1 : 0);
            }
            TemplateWrapper tl = (TemplateWrapper)l;
            TemplateWrapper tr = (TemplateWrapper)r;
            
            String left = null;

            if (tl.getTemplate().isEnabled())
            {
                if (tl.isRunning())
                    left = STATUS_RUNNING_KEY;
                else
                    left = STATUS_ENABLED_KEY;
            }
            else
            {
                left = STATUS_DISABLED_KEY;
            }

            String right = null;

            if (tr.getTemplate().isEnabled())
            {
                if (tr.isRunning())
                    right = STATUS_RUNNING_KEY;
                else
                    right = STATUS_ENABLED_KEY;
            }
            else
            {
                right = STATUS_DISABLED_KEY;
            }
            
            return left.compareTo(right);
        }

    }    

    /**
     * Checks on both press and release because Swing reports the popup trigger on press on some
     * platforms and on release on others.
     */
    private class PopupMouseAdapter extends MouseAdapter {
        public void mousePressed(MouseEvent e)
        {
            showPopupMenu(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            showPopupMenu(e);
        }

        private void showPopupMenu(MouseEvent e)
        {
            if (!editable) return;

            if (!e.isPopupTrigger()) return;

            // With no selection the row under the pointer is selected; a click on empty space
            // shows no menu. With an existing selection the menu acts on the first selected row,
            // not on the clicked one.
            if (!ensureRowSelected(e.getPoint())) return;

            int rowIndex = table.getSelectedRow();

            SchedulerTemplate template = ((TemplateWrapper)visibleTemplates.get( rowIndex )).getTemplate();

            JPopupMenu menu = new JPopupMenu();

            // Built per popup, so its label and target reflect the template's state now.
            Action toggleEnableAction = new EnableDisableAction(template);
            menu.add(toggleEnableAction);

            JMenuItem modify = new JMenuItem(Message.Arg( bundle, "modify.button" ));
            modify.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    modifySchedule();
                }
            });
            menu.add(modify);

            JMenuItem remove = new JMenuItem(Message.Arg( bundle, "button.remove" ));
            remove.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    removeSchedulers();
                }
            });
            menu.add(remove);

            menu.show(e.getComponent(), e.getX(), e.getY());

        }
    }

    /**
     * Periodic job of the dialog that refreshes running flags and repaints, always on the event
     * dispatch thread: directly when already on it, otherwise queued with invokeLater.
     */
    private class RefreshTask extends PeriodicTask
    {
        public RefreshTask() {}

        @Override
        protected void performTask()
        {
            if (EventQueue.isDispatchThread())
                refreshTable();
            else
            {
                SwingUtilities.invokeLater(
                   new Runnable()
                   {
                       public void run()
                            {
                                refreshTable();
                            }
                    }
                );
            }
        }

        /**
         * Only repaints: row set and order stay unchanged, so a template whose lock state changes
         * keeps its place even while sorted by status.
         */
        private void refreshTable()
        {
            refreshRunningFlags();
            table.repaint();
        }

    }
}
