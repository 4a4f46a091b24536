/*
 * Builds a Swing panel with one radio button per action id and restores or stores which action is
 * chosen. Two of the actions carry a selector next to their radio, and that selector is enabled
 * only while its radio is selected. With allActions true every action is listed; otherwise the
 * update and gather-rank actions are left out and an options box is added with an enabled check
 * and run-before/run-after radios. The chosen action, its selector value and the options are
 * loaded from and saved to an ActionTemplate or the project database's int prefs.
 */
package com.evdevel.linkmanager.ui.actions;

import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.CategoryFilter;
import com.evdevel.linkmanager.ui.LinkCategoryFilter;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import SQLite.Exception;

public class ActionPanel extends JPanel
{
	/**
	 * True lists the complex actions and leaves out the options box, so mEnableCheck and the run
	 * radios stay null in that mode.
	 */
	private boolean mAllActions;
	private JPanel mContentPanel;
	private Project mProject;
	/**
	 * Null until GetAdditionalComponentForID first asks for the assign-to-category action; the
	 * same instance is then placed in the panel and reused for queries.
	 */
	private CategoryFilter mCategorySelector;
	private LinkCategoryFilter mTagSelector;
	/**
	 * Created only when allActions is false, and the template methods read and set it, so they
	 * need that mode.
	 */
	private JCheckBox mEnableCheck;
	private JRadioButton mRunBeforeGenerate;
	private JRadioButton mRunAfterGenerate;

	/**
	 * These ids are used as radio ids, as the template's display filter and as the saved
	 * preference value.
	 */
	public final static int kUpdateAction = 0;
	public final static int kGatherRankAction = 1;
	public final static int kRemoveAction = 2;
	public final static int kAssignToCategoryAction = 3;
	public final static int kTagAsAction = 4;
	public final static int kIgnoreLinksFromDomainAction = 5;

	/**
	 * Exclusive bound: the build loop covers ids 0 through 5.
	 */
	public final static int kMaxActionIndex = 6;

	/**
	 * Actions listed here get a radio only when allActions is true.
	 */
	public final static int[] kComplexActions = {kUpdateAction, kGatherRankAction};

	/**
	 * Filled by the IDRadioButton constructor in build order, so index 0 is the first listed
	 * action: kUpdateAction with allActions, kRemoveAction without.
	 */
	private Vector mActionButtons = new Vector();
	private ButtonGroup mButtonGroup = new ButtonGroup();

	public ActionPanel(Project project, boolean allActions)
	{
		super(new BorderLayout());

		this.mProject = project;
		this.mAllActions = allActions;
		// Must run before the add below because it is what assigns mContentPanel.
		BuildPanel();

		add( mContentPanel, BorderLayout.CENTER );
	}

	public void LoadFromTemplate( ActionTemplate template )
	{
		// SelectAction falls back to the first radio when the stored action has no radio in this
		// panel.
		SelectAction( template.getDisplayFilter(), template.getRuleCategoryId() );
		mEnableCheck.setSelected( template.getEnabled() );
		// An active template maps to running before generate, the reverse of SaveToTemplate.
		if( template.getActive() )
		{
			mRunBeforeGenerate.setSelected( true );
		}
		else
		{
			mRunAfterGenerate.setSelected( true );
		}
	}

	private void BuildPanel()
	{
		JPanel actionsPanel = new JPanel(new GridBagLayout());

		GridBagConstraints bc = new GridBagConstraints();
		bc.gridx = 0;
		bc.gridy = 0;
		bc.weightx = 1.0;
		bc.anchor = GridBagConstraints.WEST;
		bc.fill = GridBagConstraints.HORIZONTAL;

		for( int x = 0; x < kMaxActionIndex; x++ )
		{
			int actionId = x;
			// With allActions false, ids 0 and 1 are skipped, so ids 2 to 5 land on rows 0 to 3.
			if( mAllActions || !IsComplexAction( actionId ) )
			{
				IDRadioButton radio = new IDRadioButton( actionId );

				JPanel radioFrame = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
				radioFrame.add(radio);

				// This call builds the selector lazily, reading the project database; final lets
				// the listener below capture it.
				final JComponent additionalComponent = GetAdditionalComponentForID( actionId );

				if( additionalComponent != null )
				{
					radio.addChangeListener( new ChangeListener()
					{
						public void stateChanged(ChangeEvent e)
						{
							IDRadioButton srcButton = (IDRadioButton)e.getSource();
							AbstractUserInterface.setEnabledRecursive( additionalComponent, srcButton.isSelected(), true );
						}
					});

					// The listener only reacts to later changes, so the selector is synced once
					// now; radios start unselected, leaving it disabled.
					AbstractUserInterface.setEnabledRecursive( additionalComponent, radio.isSelected(), true );

					radioFrame.add( Box.createHorizontalStrut(3) );
					radioFrame.add( additionalComponent );
				}

				actionsPanel.add(radioFrame, bc);

				bc.gridy++;
			}
		}

		mContentPanel = new JPanel(new GridBagLayout());
		mContentPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		GridBagConstraints cc = new GridBagConstraints();
		cc.gridx = 0;
		cc.gridy = 0;
		cc.fill = GridBagConstraints.HORIZONTAL;
		cc.weightx = 1.0;
		cc.anchor = GridBagConstraints.WEST;

		if( mAllActions )
		{
			mContentPanel.add( actionsPanel, cc );
		}
		else
		{
			// An empty title gives just a framed box around the action list.
			actionsPanel.setBorder( BorderFactory.createTitledBorder( "" ) );
			mContentPanel.add( actionsPanel, cc );
			cc.gridy++;

			JPanel optionsPanel = new JPanel(new GridBagLayout());
			GridBagConstraints bc1 = new GridBagConstraints();
			bc1.gridx = 0;
			bc1.gridy = 0;
			bc1.fill = GridBagConstraints.HORIZONTAL;
			bc1.weightx = 1.0;
			bc1.anchor = GridBagConstraints.WEST;

			mEnableCheck = new JCheckBox(UserInterface.getMessage("item.enabled"));

			mRunAfterGenerate = new JRadioButton( UserInterface.getMessage("run.after") );
			mRunBeforeGenerate = new JRadioButton( UserInterface.getMessage("run.before") );
			ButtonGroup runGroup = new ButtonGroup();
			runGroup.add( mRunAfterGenerate );
			runGroup.add( mRunBeforeGenerate );

			optionsPanel.add( mEnableCheck, bc1 );
			bc1.gridy++;
			optionsPanel.add( mRunBeforeGenerate, bc1 );
			bc1.gridy++;
			optionsPanel.add( mRunAfterGenerate, bc1 );

			optionsPanel.setBorder( BorderFactory.createTitledBorder( "" ) );
			mContentPanel.add( optionsPanel, cc );
		}

		// A weighted glue row takes the spare vertical space so the rows above stay packed at the
		// top.
		cc.gridy++;
		cc.fill = GridBagConstraints.BOTH;
		cc.gridx = 0;
		cc.weighty = 1.0;
		cc.weightx = 1.0;
		cc.gridwidth = 2;
		mContentPanel.add( Box.createGlue(), cc );
	}

	/**
	 * Returns -1 while no radio is selected, which is the state right after construction.
	 */
	public int GetSelectedAction()
	{
		for( int x = 0; x < mActionButtons.size(); x++ )
		{
			IDRadioButton rb = (IDRadioButton)mActionButtons.get( x );
			if( rb.isSelected() )
				return rb.GetId();
		}

		return -1;
	}

	/**
	 * Yields a ReferrerCategory for the assign action, a LinkCategory for the tag action, and null
	 * for every other action.
	 */
	public Object GetAdditionalSelection(int selectedAction)
	{
		if( selectedAction == ActionPanel.kAssignToCategoryAction && mCategorySelector != null )
		{
			return mCategorySelector.GetSelectedCategory();
		}
		else if( selectedAction == ActionPanel.kTagAsAction && mTagSelector != null )
		{
			return mTagSelector.GetSelectedLinkCategory();
		}

		return null;
	}


	/**
	 * Takes a category id, unlike SetSelectedAction, and picks the first radio when the id has no
	 * radio.
	 */
	private void SelectAction(int selectedAction, int ruleId)
	{
		IDRadioButton rb = GetRadioForId( selectedAction );
		if( rb == null )
		{
			GetFirstRadio().setSelected( true );
			return;
		}
		rb.setSelected( true );
		JComponent cat = GetAdditionalComponentForID( selectedAction );
		SelectAdditional( ruleId, cat );
	}


	/**
	 * An action without a radio leaves the selection unchanged; id must be the ReferrerCategory or
	 * LinkCategory type matching the action or the cast fails.
	 */
	public void SetSelectedAction(int action, Object id)
	{
		IDRadioButton rb = GetRadioForId( action );
		if( rb == null )
			return;

		rb.setSelected( true );
		JComponent cat = GetAdditionalComponentForID( action );
		SelectAdditional( id, cat );
	}

	private void SelectAdditional(int ruleId, JComponent cat)
	{
		if( cat == null )
			return;
		
		// Identity checks against the lazily built fields decide which selector gets the id.
		if( cat == mCategorySelector )
		{
			mCategorySelector.SelectCategory( ruleId );
		}
		else if( cat == mTagSelector )
		{
			mTagSelector.SelectCategory( ruleId );
		}
	}

	private void SelectAdditional(Object additional, JComponent cat)
	{
		if( additional == null || cat == null )
			return;

		if( cat == mCategorySelector )
		{
			mCategorySelector.SelectCategory( (ReferrerCategory)additional );
		}
		else if( cat == mTagSelector )
		{
			mTagSelector.SelectCategory( (LinkCategory)additional );
		}
	}

	/**
	 * Only the assign label gets a trailing colon, since its selector follows on the same row.
	 */
	private String GetRadioTextForAction(int action)
	{
		switch( action )
		{
			case kAssignToCategoryAction:
			{
				return UserInterface.getMessage("assign.to.cat") + ":";
			}
			case kUpdateAction:
				return UserInterface.getMessage("update.matching");
			case kGatherRankAction:
				return UserInterface.getMessage("gather.rank.matching");
			case kRemoveAction:
				return UserInterface.getMessage("remove.matching");
			case kTagAsAction:
				return UserInterface.getMessage("tag.as");
			case kIgnoreLinksFromDomainAction:
				return UserInterface.getMessage("ignore.match");
			default:
			{
				return null;
			}
		}
	}

	/**
	 * Repeated calls return the same instance, so lookups after building reach the component
	 * already shown in the panel.
	 */
	private JComponent GetAdditionalComponentForID(int id)
	{
		switch( id )
		{
			case kAssignToCategoryAction:
			{
				if( mCategorySelector == null )
					BuildCategorySelector();

				return mCategorySelector;
			}
			case kTagAsAction:
			{
				if( mTagSelector == null )
					BuildTagSelector();

				return mTagSelector;
			}
		}

		return null;
	}

	private void BuildCategorySelector()
	{
		mCategorySelector = new CategoryFilter(false);
		mCategorySelector.SetCategories( mProject.getDatabase().getReferrerCategories());
	}

	private void BuildTagSelector()
	{
		mTagSelector = new LinkCategoryFilter(false);
		LinkCategoryResultSet linkCategorySet = new LinkCategoryResultSet();

		// read the link categories through a project reader task
		class _1Reader extends ProjectDbReaderTask
		{
			public LinkCategoryResultSet resultSet;

			@Override
			public void runQuery() throws Exception
			{
				resultSet = mProject.getDatabase().refreshLinkCategories( false, this);
			}

			@Override
			public String getReaderName()
			{
				return "ActionPanelLinkCategoryReader";
			}

			public LinkCategoryResultSet getResultSet()
			{
				return resultSet;
			}
		}

		_1Reader reader = new _1Reader();
		// The result set is read right after this call returns and passed to the selector.
		mProject.readDatabasesRetry( reader );
		linkCategorySet = reader.getResultSet();
		mTagSelector.RefreshFromProject( linkCategorySet );

	}

	/**
	 * Linear scan of kComplexActions; for example 1 returns true and 4 returns false.
	 */
	private static boolean IsComplexAction(int action)
	{
		for( int x = 0; x < kComplexActions.length; x++ )
			if( action == kComplexActions[x] )
				return true;

		return false;
	}

	private IDRadioButton GetRadioForId(int actionId)
	{
		for( Iterator i = mActionButtons.iterator(); i.hasNext(); )
		{
			IDRadioButton b = (IDRadioButton)i.next();
			if( b.GetId() == actionId )
				return b;
		}

		return null;
	}

	private IDRadioButton GetFirstRadio()
	{
		return (IDRadioButton)mActionButtons.get(0);
	}


	/**
	 * An inner class so its constructor can register each button with the outer panel's group and
	 * list.
	 */
	class IDRadioButton extends JRadioButton
	{
		private int mId;

		public IDRadioButton(int id)
		{
			super( GetRadioTextForAction(id) );
			mId = id;
			// The shared group keeps at most one action selected at a time.
			mButtonGroup.add( this );
			mActionButtons.add( this );
		}

		public int GetId()
		{
			return mId;
		}
	}

	/**
	 * Both selectors share the extra-selection key, so the stored id's meaning depends on which
	 * action was saved with it.
	 */
	private static final String kLastSelectedActionId = "ActionPanel.LastSelectedActionId";
	private static final String kLastExtraSelectionId = "ActionPanel.LastExtraSelectionId";

	public void LoadPrefsFromProject()
	{
		// Default 0 is kUpdateAction; without allActions there is no such radio, so the first
		// radio is selected instead.
		int actionId = mProject.getDatabase().getIntPref( kLastSelectedActionId, 0);
		IDRadioButton rb = GetRadioForId( actionId );
		if( rb == null)
			rb = GetFirstRadio();
		rb.setSelected( true );
		// Uses the stored id, not the fallback radio's id, so after a fallback from 0 this yields
		// null and no selector value is restored.
		JComponent extraComponent = GetAdditionalComponentForID( actionId );

		if( extraComponent != null )
		{
			if( extraComponent instanceof CategoryFilter)
			{
				// -2 marks that no extra selection has been saved.
				int catId = mProject.getDatabase().getIntPref( kLastExtraSelectionId, -2);
				if( catId == -2 )
					return;
				((CategoryFilter)extraComponent).SelectCategory(catId);
			}
			else if( extraComponent instanceof LinkCategoryFilter)
			{
				int catId = mProject.getDatabase().getIntPref( kLastExtraSelectionId, -2);
				if( catId == -2 )
					return;

				((LinkCategoryFilter)extraComponent).SelectCategory(catId);
			}
		}
	}

	public void SavePrefsToProject()
	{
		// With no radio selected this stores -1, and the lookup below then returns null.
		int actionId = GetSelectedAction();
		mProject.getDatabase().setIntPref( kLastSelectedActionId, actionId );
		JComponent extraComponent = GetAdditionalComponentForID( actionId );
		if( extraComponent != null )
		{
			if( extraComponent instanceof CategoryFilter)
			{
				ReferrerCategory refCat = ((CategoryFilter)extraComponent).GetSelectedCategory();
				if( refCat == null )
					return; // don't overwrite pref

				mProject.getDatabase().setIntPref(kLastExtraSelectionId, refCat.GetId());
			}
			else if( extraComponent instanceof LinkCategoryFilter)
			{
				LinkCategory linkCat = ((LinkCategoryFilter)extraComponent).GetSelectedLinkCategory();
				if( linkCat == null )
					return; // don't overwrite pref

				mProject.getDatabase().setIntPref(kLastExtraSelectionId, linkCat.GetID());
			}
		}
	}

	public void SaveToTemplate( ActionTemplate template )
	{
		// The rule category id is left as it was when the action has no selector or the selector
		// has no selection.
		int actionId = GetSelectedAction();
		template.setDisplayFilter( actionId );

		JComponent extraComponent = GetAdditionalComponentForID( actionId );
		if( extraComponent != null )
		{
			if( extraComponent instanceof CategoryFilter)
			{
				ReferrerCategory refCat = ((CategoryFilter)extraComponent).GetSelectedCategory();
				if( refCat != null )
					template.setRuleCategoryId( refCat.GetId() );
			}
			else if( extraComponent instanceof LinkCategoryFilter)
			{
				LinkCategory linkCat = ((LinkCategoryFilter)extraComponent).GetSelectedLinkCategory();
				if( linkCat != null )
					template.setRuleCategoryId( linkCat.GetID() );
			}
		}

		template.setEnabled( mEnableCheck.isSelected() );
		// Stores true for run-before, matching the way LoadFromTemplate reads it.
		template.setActive( mRunBeforeGenerate.isSelected() );
	}

}
