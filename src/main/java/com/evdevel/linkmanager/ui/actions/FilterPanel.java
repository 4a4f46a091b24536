package com.evdevel.linkmanager.ui.actions;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.ui.CategoryFilter;
import com.evdevel.linkmanager.ui.FilterCombo;
import com.evdevel.linkmanager.ui.LinkCategoryFilter;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.Message;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel that contains UI elements that enable you to refresh the elements based on basic filters
 *
 */
public class FilterPanel extends JPanel
{
	private static final String kRankFilterEnable = "FilterPanel.RankFilter.Enabled";
	private static final String kRankFilterPref = "FilterPanel.RankFilter.Value";
	
	private static final String kTextFilterEnable = "FilterPanel.TextFilter.Enabled";
	private static final String kTextFilterPref = "FilterPanel.TextFilter.Value";
	
	private static final String kCategFilterEnable = "FilterPanel.CategFilter.Enabled";
	private static final String kCategFilterPref = "FilterPanel.CategFilter.Value";
	
	private static final String kTagFilterEnable = "FilterPanel.TagFilter.Enabled";
	private static final String kTagFilterPref = "FilterPanel.TagFilter.Value";
	
	private static final String kDisplayFilterEnable = "FilterPanel.DisplayFilter.Enabled";
	private static final String kDisplayFilterPref = "FilterPanel.DisplayFilter.Value"; 
	
	private Project mProject; //project object
	
	private JPanel mContentPanel; // panel to add components to
	private GridBagConstraints mGrid; //grid constraints for this
	
	private JCheckBox mRankEnable; // rank filter
	private ReferrerRankFilter mRankFilter; // rank filter
	
	private JCheckBox mDynamicTextEnable;
	private SimpleFilterPane mDynamicTextPane;
	
	private JCheckBox mCategoryEnable;
	private CategoryFilter mCategoryFilter;
	
	private JCheckBox mTagEnable;
	private LinkCategoryFilter mTagFilter;

	private JCheckBox mTitleEnable;
	private SimpleFilterPane mTitleTextPane;

	private JCheckBox mDomainAgeEnable;
	private JSpinner mDomainAge;
	
	private JCheckBox mDisplayEnable;
	private FilterCombo mDisplayFilter;
		
	/** if false, the display filter is not added to the panel */
	private boolean mShowAllFilters;
	
	public FilterPanel(Project project, boolean showAllFilters)
	{
		super(new BorderLayout());
		mProject = project;
		mShowAllFilters = showAllFilters;
		BuildPanel();
	}

	/**
	 * Initializes the components and builds the panel 
	 */
	private void BuildPanel()
	{
		mRankEnable = new JCheckBox();
		// Both booleans are passed as false. Refreshing after a selection is overridden to do
		// nothing, so changing the rank here never triggers a refresh. Callers read the value
		// later through GetRankFilterIndex.
		mRankFilter = new ReferrerRankFilter(false, false)
		{
			@Override
			public void RefreshAfterFilterSelection()
			{
				//do nothing
			}
		};
		
		//link filter enable and filter
		LinkToComponent(mRankEnable, mRankFilter.GetNonButtonComponent(), null);

		mDynamicTextEnable = new JCheckBox();
		// FilterData is a no-op, so typing in this pane filters nothing right away. The text is
		// only read back through GetDynamicText or the save methods.
		mDynamicTextPane = new SimpleFilterPane(true, Application.getResourceBundle())
		{
			@Override
			public void FilterData()
			{
				// do nothing
			}
		};
		mDynamicTextPane.SetLabelBorder();
		
		LinkToComponent(mDynamicTextEnable, mDynamicTextPane, null);
		
		mCategoryEnable = new JCheckBox();
		mCategoryFilter = new CategoryFilter(false);
		mCategoryFilter.SetCategories(mProject.getStorage().getReferrerCategories());
		
		JLabel label = new JLabel(UserInterface.getMessage("categ.is")); 
		LinkToComponent(mCategoryEnable, mCategoryFilter, label);
		
		mTagEnable = new JCheckBox();
		mTagFilter = new LinkCategoryFilter(false);
		new LinkCategoryResultSet();
		
		// This local reader fetches the link categories (tags) through the project's reader
		// mechanism. It holds the result in mResultSet for the code that runs it.
		class LinkCategoryReader extends ProjectDbReaderTask
		{
			public LinkCategoryResultSet mResultSet;
			
			@Override
			public void runQuery() throws SQLite.Exception
			{
				mResultSet = mProject.getStorage().refreshLinkCategories(false, this);
			}

			@Override
			public String getReaderName()
			{
				return "FilterPanelLinkCategoryReader";
			}
			
			public LinkCategoryResultSet getResultSet()
			{
				return mResultSet;
			}
			
		}
		
		LinkCategoryReader tagsReader = new LinkCategoryReader();
		mProject.executeReader(tagsReader);
		
		// The result set is read as soon as runReader returns. This relies on the reader having
		// run its query by then.
		LinkCategoryResultSet tagsResultSet = tagsReader.getResultSet();
		
		label = new JLabel(UserInterface.getMessage("tag.is")); 
		
		mTagFilter.RefreshFromProject(tagsResultSet);
		LinkToComponent(mTagEnable, mTagFilter, label);
		
		mDisplayEnable = new JCheckBox();
		// This array and the pictures array are matched by position, so both must keep the same
		// length and order. The selected index is stored as a project preference, so reordering
		// entries changes what saved indices mean.
		String[] text = new String[]{
				Message.Arg(Application.getResourceBundle(), "items.allitems"),
				Message.Arg(Application.getResourceBundle(), "filter.prospect"),
				Message.Arg(Application.getResourceBundle(), "linking.back"),
				Message.Arg(Application.getResourceBundle(), "not.linking.back"),
				Message.Arg(Application.getResourceBundle(), "status.new"),
				Message.Arg(Application.getResourceBundle(), "status.updated"),
				Message.Arg(Application.getResourceBundle(), "not.found"),
				Message.Arg(Application.getResourceBundle(), "automatic"),
				Message.Arg(Application.getResourceBundle(), "manual"),
		};
		
		String[] pictures = new String[]{
				"com/evdevel/ui/images/all_urls.png",
				"com/evdevel/ui/images/prospect.png",
				"com/evdevel/ui/images/link-back.png",
				"com/evdevel/ui/images/url-notlinking.png",
				"com/evdevel/ui/images/not-updated.png",
				"com/evdevel/ui/images/updated.png",
				"com/evdevel/ui/images/not-found.png",
				"com/evdevel/ui/images/auto-added.png",
				"com/evdevel/ui/images/man-added.png"
		};
		
		// The combo is always created, even when it is not shown. This keeps the display getters
		// and the preference methods working when mShowAllFilters is false.
		mDisplayFilter = new FilterCombo(text, pictures);
		if (mShowAllFilters)
		{
			LinkToComponent(mDisplayEnable, mDisplayFilter, null);
		}
		
		mTitleEnable = new JCheckBox();
		mTitleTextPane = new SimpleFilterPane(true, Application.getResourceBundle())
		{
			@Override
			public void FilterData()
			{
				// do nothing
			}
		};
		label = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "title.is"));
		
		LinkToComponent(mTitleEnable, mTitleTextPane, label);
		
		mDomainAgeEnable = new JCheckBox();
		// The age spinner starts at 0, ranges from 0 to 100 and steps by 1.
		mDomainAge = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		label = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "domain.older"));
		
		LinkToComponent(mDomainAgeEnable, mDomainAge, label);
		
		FillPanel();
		add(mContentPanel, BorderLayout.CENTER);
		
	}
	
	/**
	 * Links the enable checkbox to the filter ones, such that disabling the first one will disable
	 * the 2nd ones
	 * @param enable the enabling checkbox
	 * @param filter the filter component
	 * @param label optional label of the filter, may be null
	 */
	private void LinkToComponent(final JCheckBox enable, final JComponent filter, final JComponent label)
	{
		// The listener copies the checkbox's selected state to the filter and its label. It runs
		// on every model change, including the setSelected calls in the load methods, so loading a
		// saved state also updates which controls are enabled.
		enable.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				JCheckBox check = (JCheckBox)e.getSource();
				AbstractUserInterface.setEnabledRecursive(filter, check.isSelected(), true);
				if (label != null)
				{
					AbstractUserInterface.setEnabledRecursive(label, check.isSelected(), true);
				}
			}
		});
		// A new checkbox starts unselected, so this disables the filter and label until the box is
		// ticked.
		AbstractUserInterface.setEnabledRecursive(filter, enable.isSelected(), true);
		if (label != null)
		{
			AbstractUserInterface.setEnabledRecursive(label, enable.isSelected(), true);
		}
		AddToPanel(enable, filter, label);
	}
	
	/**
	 * Puts glue at the bottom of the panel so the filters stay at the top
	 */
	private void FillPanel()
	{
		// The glue takes the row after the last filter, spans both columns and gets all the extra
		// vertical weight. This pushes the filter rows to the top.
		mGrid.fill = GridBagConstraints.BOTH;
		mGrid.gridx = 0;
		mGrid.weighty = 1;
		mGrid.weightx = 1;
		mGrid.gridwidth = 2;
		mContentPanel.add(Box.createGlue(), mGrid);
	}
	
	/**
	 * Adds a checkbox and the corresponding filter on a new row. Uses left alignment.
	 * @param enable the enabling checkbox
	 * @param filter the filter component
	 * @param label optional label of the filter, may be null
	 */
	private void AddToPanel(JCheckBox enable, JComponent filter, JComponent label)
	{
		// This is the lazy first-call setup of the grid panel and the shared constraints.
		if (mContentPanel == null)
		{
			mContentPanel = new JPanel(new GridBagLayout());
			mContentPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			mGrid = new GridBagConstraints();
			mGrid.gridx = 0;
			mGrid.gridy = 0;
		}
		// mGrid is shared and mutated on every call. Each field that an earlier call or FillPanel
		// may have changed is reset here before use.
		mGrid.gridx = 0;
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mGrid.anchor = GridBagConstraints.WEST;
		mGrid.fill = GridBagConstraints.NONE;
		mGrid.weightx = 0;
		// Column 0 holds the checkbox with no horizontal weight. Column 1 holds the optional
		// label, a 3-pixel strut and the filter, and it takes all extra width.
		mContentPanel.add(enable, mGrid);
		
		if (label != null)
		{
			left.add(label);
			left.add(Box.createHorizontalStrut(3));
		}
		left.add(filter);
		mGrid.fill = GridBagConstraints.HORIZONTAL;
		mGrid.gridx++;
		mGrid.weightx = 1.0;
		mContentPanel.add(left, mGrid);
		
		// The next call starts a new row.
		mGrid.gridy++;
		
		
	}

	/**
	 * Saves the filter preferences to the database
	 */
	public void SavePrefsToProject()
	{
		// The rank, category, tag and display filters are stored as list indices, and the text
		// filter as its text. Each filter is saved together with its enabled flag.
		ProjectStorage prefs = mProject.getStorage();
		
		prefs.setIntPreference(kRankFilterPref, mRankFilter.GetSelectedIndex());
		prefs.setBooleanPreference(kRankFilterEnable, mRankEnable.isSelected());
		
		prefs.setPreference(kTextFilterPref,mDynamicTextPane.GetFilterText());
		prefs.setBooleanPreference(kTextFilterEnable,mDynamicTextEnable.isSelected());
		
		prefs.setIntPreference(kCategFilterPref,mCategoryFilter.getSelectedIndex());
		prefs.setBooleanPreference(kCategFilterEnable,mCategoryEnable.isSelected());
		
		prefs.setIntPreference(kTagFilterPref,mTagFilter.getSelectedIndex());
		prefs.setBooleanPreference(kTagFilterEnable,mTagEnable.isSelected());
		
		prefs.setIntPreference(kDisplayFilterPref,mDisplayFilter.getSelectedIndex());
		prefs.setBooleanPreference(kDisplayFilterEnable,mDisplayEnable.isSelected());
	}
	
	/**
	 * Extracts the filter preferences from the database
	 */
	public void LoadPrefsFromProject()
	{
		ProjectStorage prefs = mProject.getStorage();
		
		// These are the defaults used when a preference is absent. Every checkbox defaults to
		// unticked.
		mRankFilter.SetSelectedIndex(prefs.getIntPreference(kRankFilterPref, -100));
		mRankEnable.setSelected(prefs.getBooleanPreference(kRankFilterEnable, false));
	
		mDynamicTextPane.SetFilterText(prefs.getPreference(kTextFilterPref, ""));
		mDynamicTextEnable.setSelected(prefs.getBooleanPreference(kTextFilterEnable, false));
		
		mCategoryFilter.setSelectedIndex(prefs.getIntPreference(kCategFilterPref, 0));
		mCategoryEnable.setSelected(prefs.getBooleanPreference(kCategFilterEnable, false));
	
		mTagFilter.setSelectedIndex(prefs.getIntPreference(kTagFilterPref, 0));
		mTagEnable.setSelected(prefs.getBooleanPreference(kTagFilterEnable, false));
		
		mDisplayFilter.setSelectedIndex(prefs.getIntPreference(kDisplayFilterPref, 0));
		// This can tick the display checkbox even when the display filter is not shown.
		// IsAnyFilterSelected then reports true.
		mDisplayEnable.setSelected(prefs.getBooleanPreference(kDisplayFilterEnable, false));
	
	}
	
	/**
	 * Extracts all the preferences from the template 
	 * @param template the template to read
	 */
	public void LoadFromTemplate(ActionTemplate template)
	{
		// Templates identify the category and tag by id, not by their list index as the project
		// preferences do.
		mRankEnable.setSelected(template.getRankEnabled());
		mRankFilter.SetSelectedIndex(template.getRankValue());
		
		mDynamicTextEnable.setSelected(template.getTextEnabled());
		mDynamicTextPane.SetFilterText(template.getTextFilter());

		mCategoryEnable.setSelected(template.getCategoryEnabled());
		mCategoryFilter.SelectCategory(template.getCategoryId());

		mTagEnable.setSelected(template.getTagEnabled());
		mTagFilter.SelectCategory(template.getTagId());

		mTitleEnable.setSelected(template.getTitleEnabled());
		mTitleTextPane.SetFilterText(template.getTitle());
		
		mDomainAgeEnable.setSelected(template.getDomainAgeEnabled());
		mDomainAge.setValue(template.getDomainAge());
	}
	
	/**
	 * Saves the panel data to a template
	 * @param template the template to save into 
	 */
	public void SaveToTemplate(ActionTemplate template)
	{
		template.setRankEnabled(mRankEnable.isSelected());
		template.setRankValue(mRankFilter.GetSelectedIndex());
		
		template.setTextEnabled(mDynamicTextEnable.isSelected());
		template.setTextFilter(mDynamicTextPane.GetFilterText());
		
		template.setCategoryEnabled(mCategoryEnable.isSelected());
		// This assumes a category and a tag are selected. The returned objects are dereferenced
		// directly.
		template.setCategoryId(mCategoryFilter.GetSelectedCategory().GetId());
		
		template.setTagEnabled(mTagEnable.isSelected());
		template.setTagId(mTagFilter.GetSelectedLinkCategory().GetID());
		
		template.setDomainAgeEnabled(mDomainAgeEnable.isSelected());
		// The spinner value is read as a Number and narrowed to int.
		template.setDomainAge(((Number)mDomainAge.getValue()).intValue());
		
		template.setTitleEnabled(mTitleEnable.isSelected());
		template.setTitle(mTitleTextPane.GetFilterText());
	}
	
	/**
	 * Tells you if the rank filter was selected
	 * @return true/false
	 */
	public boolean IsRankFilterSelected()
	{
		return mRankEnable.isSelected(); 
	}
	
	/**
	 * Gets the rank filter index
	 * @return An integer corresponding to the select rank index
	 */
	public int GetRankFilterIndex()
	{
		return mRankFilter.GetSelectedIndex();
	}
	
	/**
	 * Tells you if the dynamic text was selected
	 * @return true/false
	 */
	public boolean IsDynamicTextSelected()
	{
		return mDynamicTextEnable.isSelected(); 
	}
	
	/**
	 * Return the text filled in by the user
	 */
	public String GetDynamicText()
	{
		return mDynamicTextPane.GetFilterText();
	}
	
	/**
	 * Tells you if the category filter was selected
	 * @return true/false
	 */
	public boolean IsCategoryFilterSelected()
	{
		return mCategoryEnable.isSelected(); 
	}
	
	/**
	 * Gets the filtered by category 
	 * @return A ReferrerCategory object representing the category 
	 */
	public ReferrerCategory GetSelectedCategory()
	{
		return mCategoryFilter.GetSelectedCategory();
	}
	
	
	/**
	 * Tells you if the tag filter was selected
	 * @return true/false
	 */
	public boolean IsTagFilterSelected()
	{
		return mTagEnable.isSelected(); 
	}
	
	/**
	 * Gets the tag filter
	 * @return A LinkCategory object representing the tag
	 */
	public LinkCategory GetSelectedTagFilter()
	{
		return mTagFilter.GetSelectedLinkCategory();
	}
	
	/**
	 * Tells you if the display filter was selected
	 * @return true/false
	 */
	public boolean IsDisplayFilterSelected()
	{
		return mDisplayEnable.isSelected(); 
	}
	
	/**
	 * Gets the selected display index. The display 
	 * filter is a combo that looks like this:
	 * 	
	 * <li>All items</li>
	 * <li>Prospects</li>
	 * <li>...</li>
	 * @return An int corresponding to the selected position
	 */
	public int GetSelectedDisplayFilter()
	{
		return mDisplayFilter.getSelectedIndex();
	}
	public boolean IsTitleEnabled()
	{
		return mTitleEnable.isSelected();
	}
	
	public String GetTitle()
	{
		return mTitleTextPane.GetFilterText();
	}
	
	public boolean IsDomainAgeEnabled()
	{
		return mDomainAgeEnable.isSelected();
	}
	
	public int GetDomainAge()
	{
		return ((Number)mDomainAge.getValue()).intValue();
	}
	
	/**
	 * This counts the display checkbox as well, even if the display filter was never added to the
	 * panel.
	 */
	public boolean IsAnyFilterSelected()
	{
		return IsRankFilterSelected() || IsDynamicTextSelected() || IsCategoryFilterSelected() ||
				IsTagFilterSelected() || IsDisplayFilterSelected() || IsTitleEnabled() || IsDomainAgeEnabled();
	}
	
	
}
