/*
 * Builds a reciprocal-link report: an upper table of link groups (relations) with their check
 * state and linking counts, a lower table with the elements of the selected group, filter
 * controls, and dialogs to add, edit, rename, delete and recheck groups. Loading runs through
 * actions queued with addActions/addAction. The input panel fetches target domains, and the output
 * panel loads groups from project storage into the shared relations field, which resetFilters and
 * the name check also read. Filtering happens in RelationTableModel.FilterLinks via matchesFilter,
 * which reads the status and date combos that only OutputPanel.buildPanel creates, so buildPanel
 * must run before any non-null data reaches the table. Saves and deletes run on BackgroundTask
 * threads and then queue the output panel to reload.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.ReciprocalCheckURL;
import com.evdevel.linkmanager.db.CategoryInfo;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.LinkGroup;
import com.evdevel.linkmanager.db.LinkTableComparator;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.DatabaseTask;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UpdateAction;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.DomainParser;
import com.evdevel.util.EscapeDialog;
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ReciprocalLinkManagerReport extends ToolPanelBase
{
	/**
	 * Icons for the relation state column: IntegerRenderer shows iconNotFound for state 0,
	 * iconDropped for 1 and iconUpToDate for 2.
	 */
	private static final ImageIcon iconDropped = UserInterface.loadIcon("com/evdevel/ui/images/dropped.png");

	private static final ImageIcon iconUpToDate = UserInterface.loadIcon("com/evdevel/ui/images/up-to-date.png");

	private static final ImageIcon iconNotFound = UserInterface.loadIcon("com/evdevel/ui/images/notfound.png");

	/**
	 * Preference key for the last export directory; getExportPath falls back to the user's home
	 * directory when nothing has been stored.
	 */
	private static final String exportPathKey = "relation.export.lastPath";

	private static final String userHome = System.getProperty("user.home");

	/**
	 * Keys of the Hashtable built by getFilterState and read back by setFilterState; the two combo
	 * indices are stored as decimal strings.
	 */
	private static final String statusKey = "status";

	private static final String dateKey = "date";

	private static final String textKey = "text";

	private ContextHelpSet contextHelp;

	/**
	 * All relations from the last OutputPanel.refresh, or null after refreshPanels or
	 * updateOnEvent clears it until the next load; isNameTaken treats null as no names in use.
	 */
	private ArrayList relations;

	/**
	 * Both combos are created in OutputPanel.buildPanel, not in the constructor, so they are null
	 * until that panel is built.
	 */
	private LinkingStatusComboBox statusCombo;

	private LinkingDateComboBox dateCombo;

	private SimpleFilterPane filterPane;

	/**
	 * Change kept by setInputEvent and consumed by updateOnEvent; null means nothing is pending,
	 * and a newer event replaces an older one.
	 */
	private DataListener pendingEvent;

	private ReciprocalInputPanel inputPanel;

	private OutputPanel outputPanel;

	private AbstractClearFiltersButton clearFiltersButton;

	/**
	 * Header labels of the upper table; their order matches RelationTableModel.getValueAt (name,
	 * state, multi count, single count), and LongRenderer picks colours by the indices 2 and 3.
	 */
	public final static String[] relationColumns = new String[] {
		Message.Arg(AbstractApplication.getMessages(), "relation.name"),
		Message.Arg(AbstractApplication.getMessages(), "contact.history.status"),
		Message.Arg(AbstractApplication.getMessages(), "relation.linkingstatus.linking"),
		Message.Arg(AbstractApplication.getMessages(), "relation.linkingstatus.notlinking")
	};

	/**
	 * Header labels of the lower table, in the order of RelationElementTableModel.getValueAt:
	 * title, path, count, total.
	 */
	public final static String[] elementColumns = new String[] {
		Message.Arg(AbstractApplication.getMessages(), " "),
		Message.Arg(AbstractApplication.getMessages(), "links.to"),
		Message.Arg(AbstractApplication.getMessages(), "contact.history.status"),
		Message.Arg(AbstractApplication.getMessages(), "lastupdate")
	};
	
	/**
	 * Column width keys get the column index appended, so the third relation column is stored
	 * under "ReciprocalLinkManager.ColumnWidth2".
	 */
	private static final String columnWidthKey = "ReciprocalLinkManager.ColumnWidth";
	
	private static final String detailsColumnWidthKey = "ReciprocalLinkManager.Details.ColumnWidth";
	
	private static final String sortColKey = "ReciprocalLinkManager.SortCol";
	
	private static final String sortOrderKey = "ReciprocalLinkManager.SortOrder";
	
	private static final String splitKey = "ReciprocalLinkManager.Split";
	
	/**
	 * Registers for project-load notifications and creates both panels eagerly; outputPanel is
	 * assigned before the filter pane, whose FilterData callback re-filters the relations already
	 * held in memory instead of reloading them from storage.
	 */
	public ReciprocalLinkManagerReport(AbstractProject project)
	{
		super(project, 10);

		getProject().addProjectLoadListener(this);

		inputPanel = new ReciprocalInputPanel();
		outputPanel = new OutputPanel(this);

		filterPane = new SimpleFilterPane(AbstractApplication.getMessages())
		{
			public void FilterData()
			{
				outputPanel.refreshRelations();
			}
		};
	}

	public void setScale(double d)
	{
		// do nothing
	}

	/**
	 * Refreshes all panels.
	 */
	public void updateContent()
	{
		// refreshPanels does not read the event it is given; it clears relations and queues both
		// panels in every case.
		refreshPanels(new DataListener(DataListener.kNew));
	}

	/**
	 * The left and right areas stay empty; all content lives in the top and center components.
	 */
	protected JPanel createLeftPanel()
	{
		return new JPanel();
	}

	protected JPanel createRightPanel()
	{
		return new JPanel();
	}

	/**
	 * Stacks a raised, icon-labelled title row, with the project's primary button on its east
	 * side, above the input panel's domain list.
	 */
	protected JPanel createTopPanel()
	{
		JPanel refreshPanel = inputPanel.getPanel();

		JLabel label = new JLabel(Message.Arg(AbstractApplication.getMessages(), "kw.analysis.domains1"));
		label.setIcon(EmailContact.kDomainIcon);
		label.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(3, 5, 3, 3)));

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(label, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		buttonPanel.add(getProject().getPrimaryButton());
		contentPanel.add(buttonPanel, BorderLayout.EAST);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(contentPanel, BorderLayout.NORTH);
		panel.add(refreshPanel, BorderLayout.CENTER);

		return panel;
	}

	protected JComponent createCenterComponent()
	{
		// buildPanel builds the root panel once and returns the cached instance afterwards; its
		// first call also creates the filter combos that filtering depends on.
		return outputPanel.buildPanel();
	}

	protected JPanel createBottomPanel()
	{
		return outputPanel.buildPanel();
	}

	/**
	 * Create context help.
	 * 
	 * @return help
	 */
	public ContextHelpSet createContextHelp()
	{
		// Help is built on the first call and the same set is returned afterwards.
		if(contextHelp != null)
			return contextHelp;

		contextHelp = new ContextHelpSet();
		contextHelp.add(ContextHelpFactory.create("reciprocal-link-manager", null));
		return contextHelp;
	}

	/**
	 * Refresh panels.
	 */
	public void refreshPanels(DataListener event)
	{
		// Clearing relations means isNameTaken reports no clash until the output panel has
		// reloaded; the input panel is queued ahead of the output panel.
		relations = null;
		Vector actions = new Vector();
		actions.add(inputPanel);
		actions.add(outputPanel);
		addActions(actions);
	}

	public void setInputEvent(DataListener event)
	{
		// Only the latest event is kept; an unconsumed earlier one is overwritten.
		pendingEvent = event;
	}

	/** A change while the report is hidden is kept until it is shown. */
	public void onEventReceived(DataListener event)
	{
		setInputEvent(event);
	}

	/** A change while the report is shown is applied at once. */
	public void handleChange(DataListener event)
	{
		setInputEvent(event);
		updateOnEvent();
	}

	/** Shown: the panels load the first time or apply the kept change. */
	public void applyPendingChanges()
	{
		updateOnEvent();
	}

	/**
	 * With nothing pending, both panels are queued only while the input panel has never loaded, so
	 * a first display loads everything and later displays do nothing. With a pending event, the
	 * domain list is reloaded only for new, changed, loaded or links-changed events, while the
	 * relation table is reloaded for every event.
	 */
	public void updateOnEvent()
	{
		if(pendingEvent == null)
		{
			Vector actions = new Vector();
			// loaded becomes true only inside the input panel's invokeLater runnable, so a second
			// display before that runnable runs queues both panels again.
			if(!inputPanel.isLoaded())
			{
				actions.add(inputPanel);
				actions.add(outputPanel);
			}
			
			if(actions.size() > 0)
				addActions(actions);
			
			return;
		}
		else
			relations = null;

		Vector actions = new Vector();
		if(pendingEvent.hasEvent(DataListener.kNew) || pendingEvent.hasEvent(DataListener.kChanged) || pendingEvent.hasEvent(DataListener.kLoaded) || pendingEvent.hasEvent(DatabaseChangeInfo.kLinksChanged))
		{
			actions.add(inputPanel);
		}
		
		actions.add(outputPanel);
		addActions(actions);

		// Clearing after queuing makes the next call without a new event fall into the first-load
		// branch, which then does nothing once loaded.
		pendingEvent = null;
	}

	public String getReportName()
	{
		return Message.Arg(AbstractApplication.getMessages(), "reciprocal.linking");
	}

	public void resetFilters()
	{
		// Takes the model's full unfiltered list, not the displayed subset, as the set of known
		// relations.
		relations = ((RelationTableModel)outputPanel.relationTable.getModel()).GetAllData();
		// Reapplies the stored sort column, sort order, column widths and divider position before
		// the filters are reset.
		outputPanel.restoreLayout();
		// A setSelectedIndex that changes the selection fires the combo's item listener, which
		// re-filters the table from memory.
		statusCombo.setSelectedIndex(0);
		dateCombo.setSelectedIndex(0);
		filterPane.SetFilterText("");
	}

	/**
	 * Store layout.
	 */
	public void saveLayout()
	{
		outputPanel.storeLayout();
	}

	public Icon getIcon()
	{
		return UserInterface.loadIcon("com/evdevel/ui/images/linking.png");
	}

	public String getTitle()
	{
		return Message.Arg(AbstractApplication.getMessages(), "reciprocal.pages.desc");
	}

	/**
	 * Flat mode uses an empty outer border with 5,4,3,4 padding; raised mode uses a bevel with
	 * 4,3,2,3 padding, and both reset the margin to the default insets.
	 */
	private void updateButtonBorder(JButton button, boolean flat)
	{
		if(flat)
			button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		else
			button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(4, 3, 2, 3)));
		button.setMargin(AbstractUserInterface.getDefaultInsets());
	}
	
	/**
	 * Checks, in order, a case-insensitive substring match of the filter text on the name, then
	 * the status combo, then the date combo; empty text skips the text check. For example, the
	 * text "Blog" matches a relation named "my blog links".
	 */
	private boolean matchesFilter(LinkGroup relation, int julianDay)
	{
		String text = filterPane.GetFilterText();
		if(text.length() > 0)
			if(relation.getName().toLowerCase().indexOf(text.toLowerCase()) == -1)
				if(relation.getName().toLowerCase().indexOf(text.toLowerCase()) == -1)
					return false;

		if(!statusCombo.MatchFilter(relation))
			return false;

		if(!dateCombo.MatchFilter(relation, julianDay))
			return false;

		return true;
	}

	public void setExportPath(String path)
	{
		AbstractApplication.getPreferences().put(exportPathKey, path);
	}

	public String getExportPath()
	{
		return AbstractApplication.getPreferences().get(exportPathKey, userHome);
	}

	/**
	 * With both strings given, the add dialog opens with two prefilled rows, source to target and
	 * target to source (see PopulateElements).
	 */
	public void showAddRelationDialog(String source, String target)
	{
		EditRelationDialog dialog = new EditRelationDialog(null, source, target);
		dialog.setVisible(true);
	}

	/**
	 * For example, "Not linking" status, "Any time" date and text "news" give status "2", date "0"
	 * and text "news".
	 */
	public Hashtable getFilterState()
	{
		Hashtable state = new Hashtable();
		int statusIndex = statusCombo.getSelectedIndex();
		int dateIndex = dateCombo.getSelectedIndex();
		String text = filterPane.GetFilterText();
		state.put(statusKey, Integer.toString(statusIndex));
		state.put(dateKey, Integer.toString(dateIndex));
		state.put(textKey, text);
		return state;
	}

	/**
	 * state needs all three keys in the form getFilterState writes; Integer.parseInt throws
	 * NumberFormatException on a missing index. The final requestRefresh reloads relations from
	 * storage instead of only re-filtering.
	 */
	public void setFilterState(Hashtable state)
	{
		int statusIndex = Integer.parseInt((String) state.get(statusKey));
		int dateIndex = Integer.parseInt((String) state.get(dateKey));
		String text = (String) state.get(textKey);
		statusCombo.setSelectedIndex(statusIndex);
		dateCombo.setSelectedIndex(dateIndex);
		filterPane.SetFilterText(text);
		outputPanel.requestRefresh();
	}

	/**
	 * Shows the popup menu on a double click or on the platform popup trigger.
	 */
	private abstract class TablePopupAdapter extends com.evdevel.ui.util.PopupMouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			if(e.getClickCount() == 2)
				showPopupMenu(e);
		}

		public void handlePopupTrigger(MouseEvent e)
		{
			if(e.isPopupTrigger())
				showPopupMenu(e);
		}

		protected abstract void showPopupMenu(MouseEvent e);
	}

	/**
	 * Keeps a button and its companion menu button raised together; on exit both go flat only when
	 * the popup is not showing, so the pair stays raised while its menu is open.
	 */
	class MenuButtonHoverListener extends MouseAdapter 
	{
		JButton button;

		JButton menuButton;

		JPopupMenu popupMenu;

		MenuButtonHoverListener(JButton button, JButton menuButton, JPopupMenu popupMenu) 
		{
			this.button = button;
			this.menuButton = menuButton;
			this.popupMenu = popupMenu;
		}

		/**
		 * Only an enabled button under the pointer raises the pair.
		 */
		public void mouseEntered(MouseEvent e) 
		{
			if(((JButton) e.getComponent()).isEnabled())
			{
				updateButtonBorder(button, false);
				updateButtonBorder(menuButton, false);
			}
		}

		public void mouseExited(MouseEvent e) 
		{
			if(!popupMenu.isShowing())
			{
				updateButtonBorder(button, true);
				updateButtonBorder(menuButton, true);
			}
		}
	}

	/**
	 * Implementation of MouseListener that updates button's border when mouse pointer 
	 * hovers above it.
	 */
	class ButtonHoverListener extends MouseAdapter 
	{
		public ButtonHoverListener() 
		{
		}

		public void mouseEntered(MouseEvent e) 
		{
			JButton button = (JButton)e.getComponent();
			if (button.isEnabled())
			{
				updateButtonBorder(button, false);
			}
		}

		/**
		 * Exit flattens the border whether the button is enabled or not, so a button disabled
		 * while hovered does not stay raised.
		 */
		public void mouseExited(MouseEvent e) 
		{
			JButton button = (JButton)e.getComponent();

			updateButtonBorder(button, true);
		}
	}

	/**
	 * Writes one checked element back through a DatabaseTask run by updateDatabaseRetrying,
	 * passing the item's order, weight and limit value and stamping today's Julian day.
	 * IncrementProgress calls it once for each gathered item.
	 */
	private void storeCheckResult(final GatherItem item)
	{
		DatabaseTask task = new DatabaseTask()
		{
			public void execute() throws SQLite.Exception, ConfigurationException
			{
				executeStatement(SqlStatements.updateReciprocalRelationElement(item.getOrder(), item.getWeight(), new JulianDay().GetJulianDay(), item.getLimitValue()));
			}
		};
		getProject().updateDatabaseRetrying(task);
	}

	/**
	 * Modal progress dialog for rechecking the selected relations. It turns every element of every
	 * relation into a ReciprocalCheckURL, runs an AdditionalInfoGatherer over them, stores each
	 * result as it arrives and reloads the table when the gatherer finishes.
	 */
	class ReciprocalCheck extends JDialog implements AdditionalInfoListener
	{
		private JButton mCancel;
		private JLabel mURL;
		private JLabel mOverall;
		private JProgressBar mProgress;
		private AdditionalInfoGatherer mGatherer;
		/**
		 * mFinished counts callbacks received so far and mAll is the number of URLs handed to the
		 * gatherer; both feed the overall progress label.
		 */
		private int mFinished = 0;
		private int mAll = 0;

		public ReciprocalCheck(ArrayList relations)
		{
			super(UserInterface.GetFrame(), UserInterface.getMessage("rec.update.title"), true);
			ArrayList urls = new ArrayList();

			URLAliasManager aliasManager = ((Project) getProject()).getAliasManager();
			for(Iterator relationIterator = relations.iterator(); relationIterator.hasNext();)
			{
				LinkGroup relation = (LinkGroup) relationIterator.next();
				ArrayList elements = relation.getItems();
				for(int i = 0; i < elements.size(); i++)
				{
					CategoryInfo element = (CategoryInfo) elements.get(i);

					try
					{
						// The element title is the page checked and its path the URL it should
						// link to; the relation id and element index let a result be matched back
						// to its row.
						ReciprocalCheckURL url = new ReciprocalCheckURL(element.getTitle());
						url.SetReciprocalRelationID(relation.getId());
						url.SetReciprocalRelationIndex(i);
						url.SetURLTo(element.getPath());
						url.SetURLAliasManager(aliasManager);
						urls.add(url);
					}
					catch(MalformedURLException ex)
					{
						Application.log(Level.INFO, "Unable to form ReciprocalCheckURL from " + element.getTitle(), ex);
					}
				}
			}

			mCancel = new JButton(UserInterface.CANCEL_TEXT);
			mCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Cancel disables itself before asking the gatherer to finish, so the button
					// cannot request it again.
					mCancel.setEnabled(false);
					mGatherer.finish();
				}
			});

			addWindowListener(new WindowAdapter()
			{
				// Closing the window also asks the gatherer to finish, the same as Cancel.
				public void windowClosing(WindowEvent e)
				{
					mGatherer.finish();
				}
			});

			mProgress = new JProgressBar();
			mURL = new JLabel();
			mOverall = new JLabel();

			mProgress.setMaximum(urls.size());
			mProgress.setValue(0);

			JPanel contentPanel = (JPanel) getContentPane();
			contentPanel.setLayout(new BorderLayout(3, 3));
			contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			JPanel uiPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(3, 0, 3, 0);
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			uiPanel.add(mURL, c);
			c.gridy++;
			uiPanel.add(mProgress, c);
			c.gridy++;
			uiPanel.add(mOverall, c);

			getContentPane().add(uiPanel, BorderLayout.CENTER);

			// bottom panel
			JPanel bottomPanel = new JPanel(new FlowLayout());
			bottomPanel.add(mCancel);
			contentPanel.add(bottomPanel, BorderLayout.SOUTH);

			setSize(400, 150);
			setLocationRelativeTo(UserInterface.GetFrame());

			mAll = urls.size();

			mURL.setText(UserInterface.getMessage("starting"));
			// Starts the overall label at zero out of the URL count, e.g. 0 of 6 for two relations
			// with three valid elements each.
			mOverall.setText(Message.Arg(Application.getMessages(), "retr.progress2", "0", Integer.toString(urls.size())));

			// The gatherer is created before setVisible(true), which blocks on a modal dialog
			// until FinishAdditional hides it.
			mGatherer = new AdditionalInfoGatherer(urls, (Project) getProject(), this, false, true);

			setVisible(true);
		}

		/**
		 * Hiding the dialog releases the blocked constructor; queuing the output panel then shows
		 * the stored results.
		 */
		public void FinishAdditional()
		{
			setVisible(false);
			addAction(outputPanel);
		}

		public void RefreshTable()
		{

		}

		/**
		 * synchronized on the dialog, so overlapping calls update the counter one at a time. With
		 * 4 URLs, the third call sets the bar to 3 and the label to 3 of 4.
		 */
		public synchronized void IncrementProgress(GatherItem item)
		{
			mFinished++;

			mProgress.setValue(mFinished);

			mURL.setText(Message.Arg(Application.getMessages(), "rec.update.progress", item.getKey()));

			mOverall.setText(Message.Arg(Application.getMessages(), "retr.progress2", Integer.toString(mFinished), Integer.toString(mAll)));

			storeCheckResult(item);
		}
	}
	
	/**
	 * Toolbar and menu action that opens an empty add dialog with two blank rows.
	 */
	class AddRelation extends AbstractAction
	{
		public AddRelation()
		{
			putValue(AbstractAction.SMALL_ICON, UserInterface.loadIcon("com/evdevel/ui/images/add-api.png"));
			putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getMessages(), "add.relation"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			EditRelationDialog dialog = new EditRelationDialog(null);
			dialog.setVisible(true);
		}
	}

	class OpenPrefsAction extends AbstractAction
	{
		public OpenPrefsAction()
		{
			putValue(AbstractAction.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png")));
			putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getMessages(), "configure"));
		}

		/**
		 * Opens the project settings through showProjectSettings.
		 */
		public void actionPerformed(ActionEvent e)
		{
			((Project)getProject()).showProjectSettings(1);
		}
	}

	/**
	 * Edits only the lead selected row, since getSelectedRow returns the first selected index when
	 * several rows are selected.
	 */
	class EditRelation extends AbstractAction
	{
		public EditRelation()
		{
		}
		
		public void actionPerformed(ActionEvent e)
		{
			if(outputPanel.relationTable.getSelectedRow() == -1) 
				return;
			
			LinkGroup relation = ((RelationTableModel)outputPanel.relationTable.getModel()).GetRelationAt(outputPanel.relationTable.getSelectedRow());

			EditRelationDialog dialog = new EditRelationDialog(relation);
			dialog.setVisible(true);
		}
	}
	
	class RenameRelation extends AbstractAction
	{
		public RenameRelation()
		{
		}
		
		/**
		 * The new name comes from askRelationName, which trims it and asks again while it is
		 * taken; Cancel leaves the relation unchanged.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if(outputPanel.relationTable.getSelectedRow() == -1) 
				return;

			final LinkGroup relation = ((RelationTableModel)outputPanel.relationTable.getModel()).GetRelationAt(outputPanel.relationTable.getSelectedRow());
			String name = askRelationName(UserInterface.GetFrame(), UserInterface.getMessage("rename.relation"));

			if(name == null) 
				return;

			// The name changes in memory at once; saving and the table reload follow on a
			// background thread.
			relation.setName(name);

			BackgroundTask updater = new BackgroundTask()
			{
				public void run()
				{
					((Project)getProject()).getStorage().saveLinkGroup(relation);
					addAction(outputPanel);
				}
			};
			updater.start();
		}
	}

	/**
	 * Modal dialog editing a relation as rows of source and target fields. mRelations copies the
	 * group's items, so nothing changes on the group until OK. OK validates the rows, then either
	 * builds a new LinkGroup or replaces the items of the edited one, and saves it in the
	 * background.
	 */
	class EditRelationDialog extends EscapeDialog
	{
		/**
		 * One editable row; gaining focus turns a field's text back to black, clearing the red
		 * mark CheckURLs leaves on an invalid entry.
		 */
		class RelationElement
		{
			JTextField sourceField = new JTextField(30);
			JTextField targetField;

			public RelationElement(String source, String target)
			{
				sourceField.addFocusListener(new FocusListener()
				{
					public void focusGained(FocusEvent e)
					{
						sourceField.setForeground(Color.black);
					}

					public void focusLost(FocusEvent e)
					{
					}
				});

				targetField = new JTextField(30);
				targetField.addFocusListener(new FocusListener()
				{
					public void focusGained(FocusEvent e)
					{
						targetField.setForeground(Color.black);
					}

					public void focusLost(FocusEvent e)
					{
					}
				});

				if(source != null)
					sourceField.setText(source);
				if(target != null)
					targetField.setText(target);
			}
		}
		
		private JButton mOk;
		private JButton mCancel;
		private JButton mHelp;

		private JPanel mPanel;

		private ArrayList mElements;

		ArrayList mRelations;

		private LinkGroup mRelation;

		public EditRelationDialog(LinkGroup relation)
		{
			this(relation, null, null);
		}

		/**
		 * keyword and marginal only prefill rows when the relation is null or has no items.
		 */
		public EditRelationDialog(LinkGroup relation, String keyword, String marginal)
		{
			super(UserInterface.GetFrame(), relation == null ?	
							Message.Arg(AbstractApplication.getMessages(), "add.relation") : 
								Message.Arg(AbstractApplication.getMessages(), "edit.relation", relation.getName()), true);
			mRelation = relation;
			if(relation != null)
				mRelations = new ArrayList(relation.getItems());
			else
				mRelations = new ArrayList();

			// PopulateElements must run before BuildUI, which lays out whatever mElements holds.
			PopulateElements(keyword, marginal);

			mPanel = new JPanel(new GridBagLayout());
			mPanel.setBorder(BorderFactory.createTitledBorder(""));

			BuildUI();

			getContentPane().setLayout(new BorderLayout());

			JScrollPane scroll = new JScrollPane(mPanel);
			scroll.setBorder(BorderFactory.createEmptyBorder());
			getContentPane().add(scroll, BorderLayout.CENTER);

			mHelp = new JButton(UserInterface.HELP_TEXT);
			mCancel = new JButton(UserInterface.CANCEL_TEXT);
			mOk = new JButton(UserInterface.OK_TEXT);

			// A failure to register the help button is ignored and the dialog still opens.
			try
			{
				UserInterface.getHelpDialog().registerHelpButton("reciprocal-link-manager", mHelp);
			}
			catch(Exception e)
			{

			}

			mOk.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					DoOk();
				}
			});

			mCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					DoCancel();
				}
			});

			JPanel bottomPanel = new JPanel(new BorderLayout());
			bottomPanel.add(mHelp, BorderLayout.WEST);

			JPanel okPanel = new JPanel(new GridLayout(1, 2, 5, 0));
			okPanel.setBorder(BorderFactory.createEmptyBorder());
			okPanel.add(mOk);
			okPanel.add(mCancel);
			bottomPanel.add(okPanel, BorderLayout.EAST);

			getContentPane().add(bottomPanel, BorderLayout.SOUTH);

			((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			// pack fixes the width for the widest row, then the height is set to 250 and extra
			// rows scroll inside the scroll pane.
			pack();
			setSize(getWidth(), 250);
			setLocationRelativeTo(UserInterface.GetFrame());
		}

		/**
		 * Builds a fresh CategoryInfo for each row, with both URLs normalised by GetURL and 0 for
		 * both numeric fields.
		 */
		private ArrayList GetElements()
		{
			ArrayList list = new ArrayList();
			for(int i = 0; i < mElements.size(); i++)
			{
				RelationElement elem = (RelationElement) mElements.get(i);
				CategoryInfo info = new CategoryInfo(GetURL(elem.sourceField.getText().trim()), GetURL(elem.targetField.getText().trim()), 0, 0);
				list.add(info);
			}

			return list;
		}

		private String GetURL(String url)
		{
			if(url.indexOf("://") == -1)
				url = "http://" + url;

			return url;
		}

		/**
		 * false as soon as any row has a blank source or target after trimming.
		 */
		private boolean CheckElements()
		{
			for(int i = 0; i < mElements.size(); i++)
			{
				if(((RelationElement)mElements.get(i)).sourceField.getText().trim().length() == 0 || ((RelationElement)mElements.get(i)).targetField.getText().trim().length() == 0)
				{
					return false;
				}
			}

			return true;
		}

		private boolean CheckURLs()
		{
			boolean validateOk = true;

			for(int i = 0; i < mElements.size(); i++)
			{
				String source = ((RelationElement)mElements.get(i)).sourceField.getText().trim();
				String target = ((RelationElement)mElements.get(i)).targetField.getText().trim();
				
				if(source.indexOf("://") == -1)
					source = "http://" + source;

				if(target.indexOf("://") == -1)
					target = "http://" + target;

				boolean sourceValid = true;
				boolean targetValid = true;
				
				try
				{
					new DomainParser(source);
					new java.net.URL(source);
				}
				catch(Exception ex)
				{
					sourceValid = false;
				}

				try
				{
					new DomainParser(target);
					new java.net.URL(target);
				}
				catch(Exception ex)
				{
					targetValid = false;
				}

				if(!sourceValid)
					((RelationElement)mElements.get(i)).sourceField.setForeground(Color.red);

				if(!targetValid)
					((RelationElement)mElements.get(i)).targetField.setForeground(Color.red);

				if(!sourceValid || !targetValid)
					validateOk = false;
			}
			
			return validateOk;
		}

		/**
		 * Order matters: blank rows, then invalid URLs, then building the elements, then for a new
		 * relation the name prompt, whose Cancel leaves the dialog open with its rows intact. The
		 * dialog is hidden only after all of these pass.
		 */
		private void DoOk()
		{
			if(!CheckElements())
			{
				JOptionPane.showMessageDialog(this, Message.Arg(AbstractApplication.getMessages(), "relation.warning.emptyelem"), Message.Arg(AbstractApplication.getMessages(), "warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			if(!CheckURLs())
			{
				JOptionPane.showMessageDialog(this, Message.Arg(AbstractApplication.getMessages(), "relation.warning.invalid"), Message.Arg(AbstractApplication.getMessages(), "warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			ArrayList newElements = GetElements();

			if(mRelation == null)
			{
				String name = askRelationName(this, Message.Arg(AbstractApplication.getMessages(), "relation.name.dialog"));
				if(name == null)
					return;
				
				mRelation = new LinkGroup(1, name, newElements);
			}
			else
			{
				// An existing group's item list is replaced in place, so the LinkGroup object
				// already held by the table model changes before it is saved.
				mRelation.getItems().clear();
				mRelation.getItems().addAll(newElements);
			}

			setVisible(false);

			// Saving runs on a background thread; the output panel is queued to reload only after
			// saveLinkGroup returns.
			BackgroundTask updater = new BackgroundTask()
			{
				public void run()
				{
					((Project)getProject()).getStorage().saveLinkGroup(mRelation);
					addAction(outputPanel);
				}
			};

			updater.start();
		}

		private void DoCancel()
		{
			setVisible(false);
		}

		/**
		 * A relation without items gets two rows, the second reversing the first: keyword "a.com"
		 * and marginal "b.com" give a.com to b.com and b.com to a.com. Otherwise each item becomes
		 * a row from its title and path.
		 */
		private void PopulateElements(String keyword, String marginal)
		{
			mElements = new ArrayList();

			if(mRelations.size() == 0)
			{
				mElements.add(new RelationElement(keyword != null ? keyword : "", marginal != null ? marginal : ""));
				mElements.add(new RelationElement(marginal != null ? marginal : "", keyword != null ? keyword : ""));
			}
			else
			{
				Iterator it = mRelations.iterator();
				while(it.hasNext())
				{
					CategoryInfo info = (CategoryInfo) it.next();
					mElements.add(new RelationElement(info.getTitle(), info.getPath()));
				}
			}
		}

		/**
		 * Rebuilds every row from mElements after each add or remove, renumbering them; a glue
		 * cell with weighty 1.0 takes the leftover height so the rows stay at the top.
		 */
		private void BuildUI()
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;

			mPanel.removeAll();

			int count = 0;
			Iterator it = mElements.iterator();
			while(it.hasNext())
			{
				RelationElement elem = (RelationElement) it.next();
				mPanel.add(BuildPanelForElement(elem, count), c);
				c.gridy++;
				count++;
			}

			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;

			mPanel.add(Box.createGlue(), c);

			mPanel.updateUI();
			mPanel.revalidate();
		}

		private JPanel BuildPanelForElement(final RelationElement element, int count)
		{
			JPanel panel = new JPanel(new FlowLayout());

			JTextField countField = new JTextField(4);
			countField.setEditable(false);
			countField.setFocusable(false);
			countField.setHorizontalAlignment(JTextField.RIGHT);
			countField.setFont(countField.getFont().deriveFont(Font.BOLD));
			// Row numbers shown are 1-based: the first row displays 1.
			countField.setText(Integer.toString(count + 1));
			panel.add(countField);

			panel.add(new JLabel(Message.Arg(AbstractApplication.getMessages(), "kw.analysis.url") + ":"));
			panel.add(element.sourceField);
			panel.add(new JLabel(Message.Arg(AbstractApplication.getMessages(), "links.to")));
			panel.add(element.targetField);

			JToolBar buttonsToolBar = new JToolBar();
			buttonsToolBar.setFloatable(false);

			JButton mAdd = new JButton(UserInterface.loadIcon("com/evdevel/ui/images/add-api.png"));
			mAdd.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					// The listeners capture their row's element, so add and remove still act on
					// the right row after earlier rows were inserted or removed.
					AddElement(element);
				}
			});

			JButton mRemove = new JButton(UserInterface.loadIcon("com/evdevel/ui/images/remove-api.png"));
			mRemove.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					RemoveElement(element);
				}
			});

			mAdd.setFocusable(false);
			mRemove.setFocusable(false);
			buttonsToolBar.add(mAdd);
			buttonsToolBar.add(mRemove);

			panel.add(buttonsToolBar);

			return panel;
		}

		/**
		 * Refuses to remove the last remaining row and warns instead, so a relation always keeps
		 * at least one element.
		 */
		private void RemoveElement(RelationElement elem)
		{
			if(mElements.size() == 1)
			{
				JOptionPane.showMessageDialog(this, Message.Arg(AbstractApplication.getMessages(), "relation.warning"), Message.Arg(AbstractApplication.getMessages(), "warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			mElements.remove(elem);
			BuildUI();
		}

		private void AddElement(RelationElement existingElement)
		{
			if(existingElement == null)
			{
				mElements.remove(new RelationElement("", ""));
			}
			else
			{
				// Inserts a blank row directly below the row whose add button was pressed.
				int index = mElements.indexOf(existingElement);
				RelationElement elem = new RelationElement("", "");
				mElements.add(index + 1, elem);
			}

			BuildUI();
		}
	}
		
	/**
	 * Deletes the lead selected relation after a Yes answer, on a background thread, then queues
	 * the output panel to reload.
	 */
	class DeleteRelationAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if(outputPanel.relationTable.getSelectedRow() == -1) 
				return;
			
			final LinkGroup relation = ((RelationTableModel)outputPanel.relationTable.getModel()).GetRelationAt(outputPanel.relationTable.getSelectedRow());
			if(JOptionPane.showConfirmDialog(UserInterface.GetFrame(), Message.Arg(AbstractApplication.getMessages(), "relation.delete.message", relation.getName()), Message.Arg(AbstractApplication.getMessages(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) 
				return;

			BackgroundTask updater = new BackgroundTask()
			{
				public void run()
				{
					((Project)getProject()).getStorage().deleteLinkGroup(relation);
					addAction(outputPanel);
				}
			};
			updater.start();
		}
	}

	/**
	 * Returns null on Cancel, otherwise the trimmed name; a taken name shows a warning and prompts
	 * again through recursion until a free name or Cancel is given.
	 */
	private String askRelationName(Component parent, String title)
	{
		String newName = JOptionPane.showInputDialog(parent, title);

		if(newName == null)
			return null;

		newName = newName.trim();
		if(isNameTaken(newName))
		{
			JOptionPane.showMessageDialog(parent, Message.Arg(AbstractApplication.getMessages(), "relation.name.exists"), Message.Arg(AbstractApplication.getMessages(), "warning"), JOptionPane.WARNING_MESSAGE);
			return askRelationName(parent, title);
		}
		
		return newName;
	}

	/**
	 * Compares without regard to case against the last loaded relations, so "Blogs" counts as
	 * taken when "blogs" exists.
	 */
	private boolean isNameTaken(String name)
	{
		if(relations == null)
			return false;
		
		Iterator it = relations.iterator();
		while(it.hasNext())
			if(((LinkGroup)it.next()).getName().equalsIgnoreCase(name))
				return true;
		
		return false;
	}

	/**
	 * mRelations holds every relation given to SetData; mDisplayRelations holds the filtered,
	 * sorted subset, and every row index refers to that subset.
	 */
	class RelationTableModel extends AbstractTableModel 
	{
		private ArrayList mRelations;
		
		private ArrayList mDisplayRelations;

		public RelationTableModel(ArrayList relations, Comparator comparator)
		{
			SetData(relations, comparator);
		}

		/**
		 * Copies into the model's own lists; a null argument leaves both empty and skips
		 * filtering, which lets the table be created before the filter combos exist.
		 */
		public void SetData(ArrayList relations, Comparator comparator)
		{
			if(mRelations == null)
				mRelations = new ArrayList();
			else
				mRelations.clear();

			if(mDisplayRelations == null)
				mDisplayRelations = new ArrayList();
			else
				mDisplayRelations.clear();

			if(relations != null)
			{
				mRelations.addAll(relations);
				FilterLinks(comparator);
			}
		}
		
		public ArrayList GetAllData()
		{
			return mRelations;
		}
		
		public ArrayList GetDisplayData()
		{
			return mDisplayRelations;
		}
		
		/**
		 * Computes today's Julian day once per pass and sorts only after filtering, so the
		 * comparator sees just the rows that will be shown.
		 */
		public void FilterLinks(Comparator comparator)
		{
			mDisplayRelations.clear();
			JulianDay today = new JulianDay();

			for(int i = 0; i < mRelations.size(); i++)
			{
				LinkGroup relation = (LinkGroup)mRelations.get(i);
				if(matchesFilter(relation, today.GetJulianDay()))
				{
					mDisplayRelations.add(relation);
				}
			}

			Collections.sort(mDisplayRelations, comparator);
		}

		public LinkGroup GetRelationAt(int index)
		{
			// index is a display row, not a position in the full list.
			return (LinkGroup) mDisplayRelations.get(index);
		}
		
		public int getRowCount()
		{
			return mDisplayRelations.size();
		}

		public int getColumnCount()
		{
			return relationColumns.length;
		}

		/**
		 * An out-of-range row returns null. The state goes out as Integer for IntegerRenderer; the
		 * two counts go out as Long for LongRenderer.
		 */
		public Object getValueAt(int row, int column)
		{
			LinkGroup relation = null;
			try
			{
				relation = (LinkGroup)mDisplayRelations.get(row);
			}
			catch(Exception e)
			{
				return null;
			}

			if(relation == null) return null;

			switch(column)
			{
				case 0:
					return relation.getName();

				case 1:
					return new Integer(relation.getState());

				case 2:
					return new Long(relation.getMultiCount());

				case 3:
					return new Long(relation.getSingleCount());
			}

			return null;
		}

		public Class getColumnClass(int columnIndex) 
		{
			switch(columnIndex)
			{
				case 0:
					return String.class;
				case 1:
					return Integer.class;
				case 2:
					return Long.class;
				case 3:
					return Long.class;
			}

			return Object.class;
		}

		public String getColumnName(int columnIndex) 
		{
			return relationColumns[columnIndex];
		}
	}

	/**
	 * Holds a copy of one relation's elements for the lower table, with no filtering or sorting.
	 */
	class RelationElementTableModel extends AbstractTableModel 
	{
		private ArrayList mRelationElements;

		public RelationElementTableModel(ArrayList relationElements)
		{
			SetData(relationElements);
		}

		public void SetData(ArrayList relationElements)
		{
			if(mRelationElements == null)
				mRelationElements = new ArrayList();
			else
				mRelationElements.clear();

			if(relationElements != null)
				mRelationElements.addAll(relationElements);
		}

		public ArrayList GetAllData()
		{
			return mRelationElements;
		}

		public CategoryInfo GetRelationAt(int index)
		{
			return (CategoryInfo) mRelationElements.get(index);
		}

		public int getRowCount()
		{
			return mRelationElements.size();
		}

		public int getColumnCount()
		{
			return elementColumns.length;
		}

		/**
		 * Columns 2 and 3 are returned as Integer, so the element table renders them with
		 * IntegerRenderer.
		 */
		public Object getValueAt(int row, int column)
		{
			CategoryInfo ci = null;
			try
			{
				ci = (CategoryInfo)mRelationElements.get(row);
			}
			catch(Exception e)
			{
				return null;
			}

			if(ci == null) return null;

			switch(column)
			{
				case 0:
					return ci.getTitle();
	
				case 1:
					return ci.getPath();
	
				case 2:
					return new Integer(ci.getCount());
	
				case 3:
					return new Integer(ci.getTotal());
			}

			return null;
		}

		public Class getColumnClass(int columnIndex) 
		{
			switch(columnIndex)
			{
				case 0:
				case 1:
					return String.class;

				case 2:
				case 3:
					return Integer.class;
			}

			return Object.class;
		}

		public String getColumnName(int columnIndex) 
		{
			return elementColumns[columnIndex];
		}
	}
	
	/**
	 * Values 0, 1 and 2 show an icon; any other value is treated as a Julian day number and shown
	 * as date text. The text is cleared first because one renderer component is reused for every
	 * cell.
	 */
	class IntegerRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
			label.setHorizontalAlignment(CENTER);

			if(!isSelected) 
				label.setBackground(ReportRenderer.getRowColor(row, table.getBackground()));

			label.setText("");
			Integer status = (Integer) value;
			if(status == null)
				label.setIcon(null);
			else if(status.intValue() == 0)
				label.setIcon(iconNotFound);
			else if(status.intValue() == 1)
				label.setIcon(iconDropped);
			else if(status.intValue() == 2)
				label.setIcon(iconUpToDate);
			else
			{
				label.setIcon(null);

				JulianDay checkDate = new JulianDay(status.intValue());
				label.setText(checkDate.toString());
			}

			return label;
		}
	}

	/**
	 * -1 and 0 both show "-"; other counts show as numbers in dark green for column 2 and dark red
	 * for column 3. Colours change only for unselected rows, so a selected row keeps the selection
	 * colours.
	 */
	class LongRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
			label.setHorizontalAlignment(CENTER);

			if(!isSelected) 
				label.setBackground(ReportRenderer.getRowColor(row, table.getBackground()));

			label.setText("");
			Long count = (Long) value;
			if(count == null)
				label.setIcon(null);
			else if(count.intValue() == -1 || count.intValue() == 0)
			{
				if(!isSelected)
					label.setForeground(Color.BLACK);
				
				label.setText("-");
				label.setIcon(null);
			}
			else if(column == 2)
			{
				if(!isSelected)
					label.setForeground(Color.GREEN.darker());
				
				label.setText(count.toString());
				label.setIcon(null);
			}
			else if(column == 3)
			{
				if(!isSelected)
					label.setForeground(Color.RED.darker());
				
				label.setText(count.toString());
				label.setIcon(null);
			}

			return label;
		}
	}

	/**
	 * Left-aligns text and gives unselected rows the background ReportRenderer.getRowColor returns
	 * for their index.
	 */
	class StringRenderer extends DefaultTableCellRenderer
	{

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			label.setHorizontalAlignment(LEFT);

			if(!isSelected) 
				label.setBackground(ReportRenderer.getRowColor(row, table.getBackground()));

			return label;
		}
	}

	/**
	 * Marks the sorted column with an icon chosen by the sort direction; a null comparator, as on
	 * the element table, never shows one.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer 
	{
		private ColumnDescriptor mComparator;

		public HeaderRenderer(ColumnDescriptor comparator) 
		{
			mComparator = comparator;
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
		{
			if (null != table) 
			{
				JTableHeader header = table.getTableHeader();
				if(null != header)
				{
					// Each paint also sets the header's minimum height to 20.
					header.setMinimumSize(new Dimension(1, 20));
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					Font font = header.getFont();

					if (null != mComparator && column == mComparator.getSortColumn()) 
					{
						setIcon(mComparator.isSortAscending() ? AbstractUserInterface.getCloseIcon() : AbstractUserInterface.getDeleteIcon());
					} 
					else 
					{
						setIcon(null);
					}
					setFont(font);
				}
			}
			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));

			return this;
		}
	}

	class HeaderSortListener extends MouseAdapter 
	{
		private ColumnDescriptor comparator;

		public HeaderSortListener(ColumnDescriptor comparator) 
		{
			this.comparator = comparator;
		}

		/**
		 * Passes the clicked view column to the comparator, repaints the header so the sort icon
		 * moves, then re-filters and re-sorts the in-memory relations.
		 */
		public void mouseClicked(MouseEvent e) 
		{
			JTable table = ((JTableHeader) e.getSource()).getTable();

			int col = table.columnAtPoint(e.getPoint());

			comparator.setSortColumn(col);

			table.getTableHeader().repaint();
			outputPanel.refreshRelations();
		}
	}	

	/**
	 * Panel showing the project's target domains. refresh reads them from storage, sorts them by
	 * the "TargetsSortType" preference (default 0), and posts the list update to the event thread.
	 */
	class ReciprocalInputPanel extends DelegatingDatabase
	{
		private static final String TITLE = "Reciprocal Link Manager Input Panel";

		private JPanel panel;

		private boolean loaded;
		
		private TargetDomainResultSet domains;

		private Vector domainItems;

		private JList domainList;

		public ReciprocalInputPanel()
		{
			panel = new JPanel(new BorderLayout());

			domainItems = new Vector();
			domainList = new JList(domainItems);
			panel.add(new CustomScrollPane(domainList), BorderLayout.CENTER);
		}

		public JPanel getPanel()
		{
			return panel;
		}

		public String getName()
		{
			return null;
		}

		/**
		 * Gets the description of the panel.
		 *
		 * @return String - a description of the panel
		 */
		public String getDescription()
		{
			return TITLE;
		}

		public AbstractResultSet getResultSet()
		{
			return null;
		}

		public void refresh()
		{
			domains = ((Project) getProject()).getStorage().refreshTargetDomains(this);
			// A new Vector on every refresh lets the posted runnable hand its own list to
			// setListData.
			domainItems = new Vector();
			domainItems.addAll(domains.GetValues());

			Collections.sort(domainItems, new DomainComparator(getProject().getDatabase().getIntPreference("TargetsSortType", 0)));

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// The flag is set on the first published list; updateOnEvent uses it to decide
					// whether a first load is still needed.
					if(!loaded)
						loaded = true;
					
					domainList.setListData(domainItems);
					domainList.repaint();
				}
			});
		}

		public boolean isLoaded()
		{
			return loaded;
		}

		/**
		 * Gets the ending day of the panel.
		 *
		 * @return JulianDay - the ending day (not applicable here)
		 */
		public JulianDay getEndDay()
		{
			// N/A
			return null;
		}

		/**
		 * Gets the starting day of the panel.
		 *
		 * @return JulianDay - the starting day (not applicable here)
		 */
		public JulianDay getStartDay()
		{
			// N/A
			return null;
		}

		/**
		 * Gets the total count of days in the panel.
		 *
		 * @return int - the total count of days (not applicable here)
		 */
		public int getCount()
		{
			// N/A
			return -1;
		}

		/**
		 * Gets the status of the panel
		 *
		 * @return int - the panel status
		 */
		public int getStatus()
		{
			return 1;
		}

		public void reset()
		{
		}
	}

	/**
	 * Filter indices follow the item order of the model. MatchFilter depends on state 0 meaning
	 * not checked and 2 counting as linking, plus the multi and single counts compared to the item
	 * count.
	 */
	class LinkingStatusComboBox extends JCombo implements ItemListener
	{
		public final static int kAllRelations = 0;
		
		public final static int kLinking = 1;
		
		public final static int kNotLinking = 2;
		
		public final static int kPartialLinking = 3;
		
		public final static int kNotChecked = 4;

		public LinkingStatusComboBox()
		{
			super(new DefaultComboBoxModel(new String[] {
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingstatus.allrelations"),
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingstatus.linking"),
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingstatus.notlinking"),
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingstatus.partiallinking"),
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingstatus.notchecked")}));
		}

		public boolean MatchFilter(LinkGroup relation)
		{
			int value = getSelectedIndex();
			int state = relation.getState();
			
			if(value == kAllRelations)
				return true;
			
			// "Linking" keeps only state 2.
			if(value == kLinking && state != 2)
				return false;
			
			// "Partial" keeps checked relations where neither count covers all items: three items
			// with two linking and one not pass, while 3 of 3 either way fail.
			if(value == kPartialLinking) 
			{
				if(relation.getState() == 0)
					return false;
				
				if(relation.getMultiCount() == relation.getItems().size() || relation.getSingleCount() == relation.getItems().size())
					return false;
			}
			
			// "Not linking" keeps checked relations whose single count equals the item count, e.g.
			// 3 of 3 elements not linking.
			if(value == kNotLinking) 
			{
				if(relation.getState() == 0)
					return false;
				
				if(relation.getSingleCount() != relation.getItems().size())
					return false;
			}
			
			if(value == kNotChecked && state != 0)
				return false;
			
			return true;
		}

		/**
		 * A selection change fires both a deselect and a select event, so the table may be
		 * re-filtered twice per change.
		 */
		public void itemStateChanged(ItemEvent ev)
		{
			outputPanel.refreshRelations();
		}
	}

	/**
	 * Date filter applied to the Julian day stored as the first element's total, the value the
	 * element table renders as a date. Windows are 30, 90, 180 and 365 days back from the given
	 * day.
	 */
	class LinkingDateComboBox extends JCombo implements ItemListener
	{
		public final static int kAnyTime = 0;

		public final static int kLastMonth = 1;

		public final static int kLastThreeMonths = 2;

		public final static int kLastSixMonths = 3;

		public final static int kLastYear = 4;

		public final static int kMoreThanOneYearAgo = 5;

		public LinkingDateComboBox()
		{
			super(new DefaultComboBoxModel(new String[] {
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingdate.anytime"),
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingdate.lastmonth"),
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingdate.lastthreemonths"),
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingdate.lastsixmonths"),
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingdate.lastyear"),
					Message.Arg(AbstractApplication.getMessages(), "relation.linkingdate.morethanoneyearago")}));
		}

		public boolean MatchFilter(LinkGroup relation, int julianDay)
		{
			int value = getSelectedIndex();
			if(value == kAnyTime)
				return true;

			// Every relation is expected to have at least one element; only the first one is
			// consulted.
			int total = ((CategoryInfo)relation.getItems().get(0)).getTotal();

			// last month
			if(value == kLastMonth)
				if(total < (julianDay - 30))
					return false;

			// last 3 months
			if(value == kLastThreeMonths)
				if(total < (julianDay - 90))
					return false;

			// last 6 months
			if(value == kLastSixMonths)
				if(total < (julianDay - 180))
					return false;

			// last year
			if(value == kLastYear)
				if(total < (julianDay - 365))
					return false;

			// more than 1 yr ago
			if(value == kMoreThanOneYearAgo)
				if(total >= (julianDay - 365))
					return false;

			return true;
		}

		public void itemStateChanged(ItemEvent ev)
		{
			outputPanel.refreshRelations();
		}
	}

	/**
	 * Owns the relation table, the element table, the split pane holding them and the shared sort
	 * comparator; it loads relations from storage and serves the filter callbacks.
	 */
	class OutputPanel extends ChartBase implements InputChangeListener
	{
		private JPanel rootPanel;
		private CustomScrollPane upperScrollPane;
		private JTable relationTable;

		private CustomScrollPane lowerScrollPane;
		private JTable elementTable;

		private LinkTableComparator tableComparator = new LinkTableComparator();

		private JSplitPane splitPane;

		public OutputPanel(ToolPanelBase parent)
		{
			super(parent);

			// Sorting starts on the name column until restoreLayout applies a stored column.
			tableComparator.setSortColumn(0);
			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

			relationTable = new JTable(new RelationTableModel(null, tableComparator));
			relationTable.getSelectionModel().addListSelectionListener(new RelationSelectionListener());
			relationTable.addMouseListener(new TablePopupAdapter()
			{
				// When at most one row is selected, the click moves the selection to the clicked
				// row; with several selected, the selection is kept so Update checks them all. No
				// menu appears without a selection.
				protected void showPopupMenu(MouseEvent evt)
				{
					Point p = new Point(evt.getX(), evt.getY());
					int row = relationTable.rowAtPoint(p);					
					if(row != -1)
					{
						if(relationTable.getSelectedRowCount() <= 1)
						{
							relationTable.getSelectionModel().clearSelection();
							relationTable.getSelectionModel().addSelectionInterval(row, row);
						}
					}

					if(relationTable.getSelectedRow() == -1)
						return;
					
					JPopupMenu popup = new JPopupMenu();

					JMenuItem update = new JMenuItem(UserInterface.getMessage("rec.update"));
					update.addActionListener(new ActionListener() 
					{
						public void actionPerformed(ActionEvent evt) 
						{
							if(relationTable.getSelectedRow() == -1) 
								return;
							
							ArrayList relations = new ArrayList();
							
							// Row indices are display rows, mapped through the model's filtered
							// list.
							int[] rows = relationTable.getSelectedRows();
							RelationTableModel model = (RelationTableModel)relationTable.getModel();
							for(int i = 0; i < rows.length; i++)
							{
								relations.add(model.GetRelationAt(rows[i]));
							}

							// The modal dialog runs the whole check from its constructor and
							// returns once the gatherer has finished.
							new ReciprocalCheck(relations);
						}
					});
					popup.add(update);

					popup.addSeparator();
					
					JMenuItem add = new JMenuItem(Message.Arg(AbstractApplication.getMessages(), "button.add") + "...");
					add.addActionListener(new AddRelation());
					popup.add(add);

					JMenuItem edit = new JMenuItem(Message.Arg(AbstractApplication.getMessages(), "button.edit"));
					edit.addActionListener(new EditRelation());
					popup.add(edit);

					JMenuItem rename = new JMenuItem(Message.Arg(AbstractApplication.getMessages(), "button.rename"));
					rename.addActionListener(new RenameRelation());
					popup.add(rename);
					
					popup.addSeparator();

					JMenuItem delete = new JMenuItem(Message.Arg(AbstractApplication.getMessages(), "button.remove"));
					delete.addActionListener(new DeleteRelationAction());
					popup.add(delete);
					
					popup.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			});
			AbstractUserInterface.configureTable(relationTable);
			relationTable.setIntercellSpacing(new Dimension(0, 1));
			relationTable.setShowGrid(false);
			// Renderers are chosen by column class: the Integer state column gets icons, the Long
			// count columns get coloured numbers.
			relationTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
			relationTable.setDefaultRenderer(String.class, new StringRenderer());
			relationTable.setDefaultRenderer(Long.class, new LongRenderer());
			relationTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(tableComparator));
			relationTable.getTableHeader().addMouseListener(new HeaderSortListener(tableComparator));

			upperScrollPane = new CustomScrollPane(relationTable, Color.WHITE);
			upperScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			upperScrollPane.SetPlayImage("com/evdevel/ui/images/add-big.png");

			elementTable = new JTable();
			lowerScrollPane = new CustomScrollPane(elementTable);
			AbstractUserInterface.configureTable(elementTable);
			elementTable.setDefaultRenderer(String.class, new StringRenderer());
			elementTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
			elementTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(null));
			elementTable.setIntercellSpacing(new Dimension(0, 1));
			elementTable.setShowGrid(false);
			elementTable.setModel(new RelationElementTableModel(null));

			splitPane.setTopComponent(upperScrollPane);
			splitPane.setBottomComponent(lowerScrollPane);
			splitPane.setDividerLocation(0.5);
		}

		/**
		 * Re-filters and re-sorts the relations already loaded without reading storage; the list
		 * is copied because SetData clears mRelations before adding the argument's contents.
		 */
		public void refreshRelations()
		{
			RelationTableModel model = (RelationTableModel)relationTable.getModel();
			model.SetData(new ArrayList(model.mRelations), tableComparator);
			model.fireTableDataChanged();
		}

		public void repaintTable()
		{
			relationTable.repaint();
		}
		
		/**
		 * Restore layout.
		 */
		public void restoreLayout()
		{
			if(null != tableComparator)
			{
				tableComparator.setSortColumn(getProject().getDatabase().getIntPreference(sortColKey, 0));
				tableComparator.setAscending(getProject().getDatabase().getBooleanPreference(sortOrderKey, true));			
			}
			
			TableColumnModel model = relationTable.getColumnModel();		
			for(int i = 0; i < model.getColumnCount(); i++)
			{
				TableColumn col = model.getColumn(i);
				int def = 500;
				if(i == 0)
					def = 50;
				else if(i == 3)
					def = 100;
				
				int value = getProject().getDatabase().getIntPreference(columnWidthKey + i, def);
				col.setWidth(value);
				col.setPreferredWidth(value);						
			}			

			model = elementTable.getColumnModel();		
			for(int i = 0; i < model.getColumnCount(); i++)
			{
				TableColumn col = model.getColumn(i);
				int value;
				if(i == 0 || i == 1)
					value = 200;
				else
					value = 50;
				
				value = getProject().getDatabase().getIntPreference(detailsColumnWidthKey + i, value);
				col.setWidth(value);
				col.setPreferredWidth(value);						
			}			
						
			if(null != splitPane)
			{
				int value = getProject().getDatabase().getIntPreference(splitKey, -1);
				if(value == -1)
					splitPane.setDividerLocation(0.5);
				else
					splitPane.setDividerLocation(value);			
			}						
		}
		
		/**
		 * Store layout.
		 */
		public void storeLayout()
		{
			if(null != tableComparator)
			{
				getProject().getDatabase().setIntPreference(sortColKey, tableComparator.getSortColumn());
				getProject().getDatabase().setBooleanPreference(sortOrderKey, tableComparator.isSortAscending());
			}
			
			TableColumnModel model = relationTable.getColumnModel();		
			for(int i = 0; i < model.getColumnCount(); i++)
			{
				TableColumn col = model.getColumn(i);
				getProject().getDatabase().setIntPreference(columnWidthKey + i, col.getWidth());
			}		
				
			model = elementTable.getColumnModel();		
			for(int i = 0; i < model.getColumnCount(); i++)
			{
				TableColumn col = model.getColumn(i);
				getProject().getDatabase().setIntPreference(detailsColumnWidthKey + i, col.getWidth());
			}		
			
			if(null != splitPane)
			{
				getProject().getDatabase().setIntPreference(splitKey, splitPane.getDividerLocation());
			}						
		}
		
		/**
		 * Builds the toolbar row (add button, status and date combos, filter pane, clear button,
		 * project default button) above the split pane. Each combo is registered as its own item
		 * listener.
		 */
		public JPanel buildPanel()
		{
			if (rootPanel != null)
			{
				return rootPanel;
			}

			rootPanel = new JPanel(new BorderLayout());

			// upper panel
			JPanel panel1 = new JPanel(new BorderLayout());
			
			JPanel mQueryPanel = new JPanel(new BorderLayout());
			mQueryPanel.add(getProject().getDefaultButton(), BorderLayout.NORTH);
			
			
			JPanel updatePanel = new JPanel(new BorderLayout());

			JPanel toolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

			JToolBar buttonsToolBar = new JToolBar();
			buttonsToolBar.setFloatable(false);
			AddRelation addButton = new AddRelation();
			buttonsToolBar.add(addButton).setFocusable(false);
			
			toolPanel.add(buttonsToolBar);
			
			statusCombo = new LinkingStatusComboBox();
			dateCombo = new LinkingDateComboBox();
			statusCombo.addItemListener(statusCombo);
			dateCombo.addItemListener(dateCombo);
			
			JPanel combotPanel = new JPanel(new BorderLayout());
			combotPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

			JPanel patternPanel = new JPanel(new BorderLayout());
			JLabel lab = new JLabel(Message.Arg(AbstractApplication.getMessages(), "status"));
			lab.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
			patternPanel.add(lab, BorderLayout.WEST);
			patternPanel.add(statusCombo, BorderLayout.EAST);
			
			JPanel datePanel = new JPanel(new BorderLayout());
			lab = new JLabel(Message.Arg(AbstractApplication.getMessages(), "last.upd"));
			lab.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
			datePanel.add(lab, BorderLayout.WEST);
			datePanel.add(dateCombo, BorderLayout.EAST);
				
			patternPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
			datePanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			
			combotPanel.add(patternPanel, BorderLayout.WEST);
			combotPanel.add(datePanel, BorderLayout.EAST);
			
			toolPanel.add(combotPanel);

			toolPanel.add(filterPane);
			
			clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.getMessages())
			{
				// Resets all three filters, then requestRefresh reloads from storage; each changed
				// combo also re-filters through its own listener.
				public void ClearFilters()
				{
					statusCombo.setSelectedIndex(0);
					dateCombo.setSelectedIndex(0);
					filterPane.SetFilterText("");
					
					outputPanel.requestRefresh();
				}				
			};
			
			toolPanel.add(clearFiltersButton);				
			
			
			
			panel1.add(toolPanel, BorderLayout.WEST);
			panel1.add(mQueryPanel, BorderLayout.EAST);

			rootPanel.add(panel1, BorderLayout.NORTH);
			rootPanel.add(splitPane, BorderLayout.CENTER);

			return rootPanel;
		}

		public String getName()
		{
			return null;
		}

		/**
		 * Gets the description of the panel.
		 *
		 * @return String - a description of the panel
		 */
		public String getDescription()
		{
			return null;
		}

		public AbstractResultSet getResultSet()
		{
			return null;
		}

		/**
		 * Loads all groups from storage into the shared relations field before showing them, so
		 * isNameTaken and resetFilters see the same list.
		 */
		public void refresh()
		{
			Project project = (Project)getProject();
			relations = project.getStorage().loadLinkGroups(this);
			
			updateTable(relations);
		}

		private void updateTable(final ArrayList relations)
		{
			RelationTableModel model = (RelationTableModel)relationTable.getModel();
			model.SetData(relations, tableComparator);
			model.fireTableDataChanged();

			// An empty result shows a background message plus an action that opens the add dialog;
			// any data removes the message.
			if(relations.size() == 0)
			{
				upperScrollPane.SetUpdateAction(new UpdateAction()
				{
					public void performAction()
					{
						new AddRelation().actionPerformed(null);
					}

					public String getDescription()
					{
						return UserInterface.getMessage("reciprocal.add.desc");
					}
				});

				upperScrollPane.SetBackgroundMessage(UserInterface.getMessage("reciprocal.rel.none"));
			}
			else
			{
				upperScrollPane.SetBackgroundMessage(null);
			}
			
			relationTable.repaint();
		}
		
		/**
		 * Gets the total count of days in the panel.
		 *
		 * @return int - the total count of days (not applicable here)
		 */
		public int getCount()
		{
			// N/A here
			return -1;
		}

		/**
		 * Gets the ending day of the panel.
		 *
		 * @return JulianDay - the ending day (not applicable here)
		 */
		public JulianDay getEndDay()
		{
			// N/A here
			return null;
		}

		/**
		 * Gets the starting day of the panel.
		 *
		 * @return JulianDay - the starting day (not applicable here)
		 */
		public JulianDay getStartDay()
		{
			// N/A here
			return null;
		}

		/**
		 * Gets the status of the panel.
		 *
		 * @return int - the panel status
		 */
		public int getStatus()
		{
			return 1;
		}

		public void reset()
		{
		}

		/**
		 * Unlike refreshRelations, queuing this panel reloads the relations from storage.
		 */
		public void requestRefresh()
		{
			addAction(this);
		}
		
		public void onInputChanged(InputChangedEvent ev)
		{
			addAction(this);
		}

		/**
		 * Method used to retrieve the relations that are displayed after the filtering operation is applied.
		 * 
		 * @return A list containing all the filtered relations.
		 */
		public ArrayList getDisplayRelations() 
		{
			RelationTableModel relationModel = (RelationTableModel)relationTable.getModel();
			return relationModel.GetDisplayData();
		}
	}

	/*
	 * Shows the elements of the selected relation in the lower table.
	 */
	class RelationSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			RelationTableModel relationModel = (RelationTableModel)outputPanel.relationTable.getModel();
			RelationElementTableModel elementModel = (RelationElementTableModel)outputPanel.elementTable.getModel();

			int selectedIndex = outputPanel.relationTable.getSelectedRow();
			if(selectedIndex == -1)
			{
				elementModel.SetData(new ArrayList());
			}
			else
			{
				LinkGroup relation = relationModel.GetRelationAt(selectedIndex);
				// The element model copies the group's items, so later changes to that list show
				// only after the row is selected again.
				elementModel.SetData(relation.getItems());
			}

			elementModel.fireTableDataChanged();
		}
	}
}
