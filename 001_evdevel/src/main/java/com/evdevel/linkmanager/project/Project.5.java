package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseReader;
import com.evdevel.event.DataListener;
import com.evdevel.event.ProjectEvent;
import com.evdevel.filter.DataFilter;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.datagatherer.MergedResultList;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.ui.ProgressPanel;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.CacheManager;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.DomainParser;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxyValidator;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class Project extends AbstractProject implements DataListener, GatherListener
{
	private DataGatherer dataGatherer;
	// UserInterface is not always available
	private UserInterface userInterface;
	private Step1Updater activeTask;
	private Step2Updater currentJob;
	private Step3OutboundLinksUpdater dataSource;
	private Step3Updater helper;
	private boolean updateRunning2 = false;

	private HashtableResultSet resultSet = new HashtableResultSet( new int[] { 1, -1, 0 } );
	private URLAliasManager filterTask;
	private ViewFlags updateOptions = new ViewFlags();
	private SearchOptions updateSettings = new SearchOptions();
	private boolean featuresShown = false;
	Step1DatesReader step1DatesReader;
	public static final int UPDATE_RIGHT = 6;

	// Records whether the keyword wizard has finished its additional work
	class KeywordWizardListener implements GatherProgressListener
	{
		private boolean finished = false;

		public void FinishAdditional()
		{
			finished = true;
		}

		/**
		 * Progress and refresh notifications are ignored; only completion is recorded.
		 */
		public void IncrementProgress( GatherItem gi )
		{
		}

		public void RefreshTable()
		{
		}

		public boolean isFinished()
		{
			return finished;
		}
	}

	class WebsitesReader extends ProjectDbReaderTask
	{
		Website[] websites;

		/**
		 * Null until read() has run.
		 */
		public Website[] getWebsites()
		{
			return websites;
		}

		@Override
		public void read() throws SQLite.Exception, ConfigurationException
		{
			websites = Project.this.loadWebsites( (DatabaseReader)this );
		}

		@Override
		public String getReaderName()
		{
			return "Websites Reader";
		}
	}

	private static final String lastSelectedTargetUrlKey = "LastSelectedTargetURL";
	private static final String LAST_SEARCH_ENGINE_KEY = "LastSelectedSearchEngine";

	public void startUpdate( final HashSet selection, final ViewFlags flags, final SearchOptions options, boolean validateUserInput,
			boolean localUpdate )
	{
		if ( !AbstractApplication.HasRight( 6 ) )
		{
			AbstractUserInterface.showNoRightsWarning();
			return;
		}
		// Options are stored before the unsaved-changes check, so they are kept even when the
		// update is refused.
		updateSettings = options;
		updateOptions = flags;
		DataGatherer.setRanking( localUpdate );
		if ( validateUserInput && hasUnsavedChanges() )
		{
			return;
		}
		// Proxy checking runs only while settingsList is null, so it happens once and the result
		// is reused. A null result lets the update go on, but an empty list means no usable proxy:
		// the cache is refreshed, a warning is logged and nothing starts.
		if ( settingsList == null && hasProxyConfigured() )
		{
			if ( AbstractApplication.ShowUI() )
			{
				final PleaseWait proxyWaitDialog = new PleaseWait( null, UserInterface.GetFrame(), Message
						.Arg( AbstractApplication.getBundle(), "reg.send.wait" ), false, true, Message.Arg( AbstractApplication.getBundle(),
						"msg.check.proxy" ), 200, 100, true, true );
				BackgroundTask bgt = new BackgroundTask()
				{
					@Override
					public void run()
					{
						try
						{
							sleep( 500L );
						} catch ( InterruptedException ex )
						{
						}
						settingsList = ProxyValidator.validateSettings( getActiveProxySettings() );
						proxyWaitDialog.close();
					}
				};
				bgt.start();
				proxyWaitDialog.show();
				// Cancelling returns before ProxySettings is updated, although the background task
				// still goes on to store its result in settingsList.
				if ( proxyWaitDialog.isCancelled() )
				{
					return;
				}
			} else
			{
				settingsList = ProxyValidator.validateSettings( getActiveProxySettings() );
			}
			ProxySettings.setSettings( settingsList );
			if ( settingsList != null && settingsList.size() == 0 )
			{
				CacheManager.refreshCache();
				AbstractApplication.log( Level.WARNING, Message.Arg( messages, "proxy.error" ) );
				return;
			}
		}
		final PleaseWait waitDialog;
		if ( userInterface == null || !validateUserInput )
		{
			waitDialog = null;
		} else
		{
			waitDialog = new PleaseWait( null, UserInterface.GetFrame(), Message.Arg( AbstractApplication.getBundle(),
					"reg.send.wait" ), false, true, Message.Arg( AbstractApplication.getBundle(), "upd.starting" ), 200, 100 );
		}
		BackgroundTask startUpdateJob = new BackgroundTask()
		{
			@Override
			public void run()
			{
				boolean noStart = false;
				boolean startImmediately = false;
				ArrayList referrersWithSourceUrl = null;
				// referrersWithSourceUrl stays null unless flag five is set. The check below tests
				// flag five first, so the null list is never read.
				if ( flags.isFlagFive() )
				{
					referrersWithSourceUrl = getStorage().loadReciprocalRelations( null );
				}
				try
				{
					HashMap domainMap = getStorage().loadTargetUrlMap();
					if ( domainMap == null || domainMap.keySet().size() == 0 )
					{
						// With a UI and an update already running, neither the warning nor
						// clearBusy runs here.
						if ( userInterface != null )
						{
							if ( !updateRunning )
							{
								showWarning( "update.step2.nodomains" );
							}
						}else{
							clearBusy( );
						}
						AbstractApplication.log( Level.INFO, "Cannot start Step2 Update: no target domains found." );
						noStart = true;
						if ( waitDialog != null )
						{
							waitDialog.close();
						}
						return;
					}
					Set existingRefs = getStorage().loadDomainNames();
					// The start is refused only when there are no reciprocal relations and also no
					// stored domain names.
					if ( (!updateOptions.isFlagFive() || referrersWithSourceUrl.size() <= 0)
							&& (existingRefs == null || existingRefs.size() == 0) )
					{
						// Unlike the check above, clearBusy also runs here when a UI exists but an
						// update is already running.
						if ( userInterface != null && !updateRunning )
						{
							showWarning( "update.step2.noreferrers" );
						}else{
							clearBusy( );
						}
						AbstractApplication.log( Level.INFO, "Cannot start Step2 Update: no referrers found." );
						noStart = true;
						if ( waitDialog != null )
						{
							waitDialog.close();
						}
						return;
					}
					HashSet refTable;
					if ( updateSettings.isFollowLinks() )
					{
						refTable = getStorage().loadUrlMap( selection, true );
					} else if ( isKeywordUpdate() )
					{
						if ( userInterface != null && !updateOptions.isFlagOne() )
						{
							confirmForceUpdate();
						}
						if ( updateSettings.isFollowLinks() )
						{
							if ( !updateSettings.isSkipDuplicates() && selection != null )
							{
								refTable = new HashSet();
								refTable.addAll( selection );
							} else
							{
								refTable = getStorage().loadUrlMap( selection, updateSettings.isFollowLinks() );
							}
						} else
						{
							noStart = true;
							clearBusy( );
							AbstractApplication.log( Level.INFO, "Cannot start Step2 Update: already up to date." );
							if ( updateRunning && Application.ShowUI() )
							{
								if ( !userInterface.IsReportAddedToUI( ProgressPanel.errorReportTitle, true ) )
								{
									userInterface.AddReportToUI( ProgressPanel.forProject( Project.this ) );
								}
								userInterface.SetSelectedIndex( userInterface.GetIndexForTitle( ProgressPanel.errorReportTitle, true ) );
							}
							if ( waitDialog != null )
							{
								waitDialog.close();
							}
							return;
						}
					} else if ( !updateSettings.isSkipDuplicates() && selection != null )
					{
						refTable = new HashSet();
						refTable.addAll( selection );
					} else
					{
						refTable = getStorage().loadUrlMap( selection, updateSettings.isFollowLinks() );
					}
					// startStep2 is only called for a non-empty table, so startImmediately stays
					// false when there is nothing to update.
					startImmediately = !refTable.isEmpty()
							&& startStep2( refTable, domainMap, updateOptions, updateSettings, referrersWithSourceUrl );
					if ( waitDialog != null )
					{
						waitDialog.close();
					}
					if ( refTable.isEmpty() )
					{
						noStart = true;
						if ( Application.ShowUI() )
						{
							if ( !AbstractProject.isUpdatesSuspended() )
							{
								if ( waitDialog != null )
								{
									waitDialog.close();
								}
								JOptionPane.showMessageDialog( UserInterface.GetFrame(), UserInterface.getMessage("step2.no.refs.update"),
										UserInterface.getMessage( "event.log.type.Info" ), JOptionPane.INFORMATION_MESSAGE );
							}
						}
					}
				} catch ( SQLite.Exception ex2 )
				{
					AbstractApplication.log( Level.INFO, "Cannot start Step2 Update", ex2 );
					noStart = true;
				} finally
				{
					// Undo the update state when Step2 could not be started
					if ( noStart )
					{
						updateRunning2 = false;
						// The update lock is kept only when flag two is set and startStep2 did not
						// return true.
						if (  !updateOptions.isFlagTwo() || startImmediately  )
						{
							try
							{
								AbstractApplication.GetApplicationStorage().releaseUpdateLock( getName() );
							} catch ( IOException ex )
							{
								AbstractApplication.log( Level.INFO,
										"Failed to release update lock after attempting to start Step2 for project " + getProjectName(),
										ex );
							}
						}
						ProjectEvent removeAllEvents = collectLinkPageEvents( false );
						if ( removeAllEvents != null )
						{
							fireEvent( removeAllEvents );
						}
					
						updateRunning2 = false;
						if ( Application.ShowUI() )
						{
							setAutoSave( true );
						}
						if ( AbstractApplication.ShowUI() && userInterface != null )
						{
							Application.GenerateAfterUpdate( (Project)currentProject );
							userInterface.FinishedUpdatingCurrent( featuresShown );
						}
					}
				}
			}
		};
		// start() comes before show() in both branches, so the job is already running when the
		// dialog appears and its close() calls can end it.
		if ( userInterface != null && waitDialog != null )
		{
			startUpdateJob.start();
			waitDialog.show();
		} else
		{
			startUpdateJob.start();
		}
	}

	private void showWarning( final String textKey )
	{
		showWarningDialog( textKey, false );
	}

	/**
	 * With wait set, the caller blocks until the dialog is dismissed. Swing's invokeAndWait throws
	 * an Error if it is called on the event thread, so wait must only be used from background
	 * threads. Interruption and exceptions from the dialog are ignored.
	 */
	private void showWarningDialog( final String textKey, boolean wait )
	{
		if ( userInterface != null )
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog( getFrame(), Message.Arg( Application.getBundle(), textKey ), Message.Arg(
							Application.getBundle(), "warning" ), JOptionPane.WARNING_MESSAGE );
				}
			};
			if ( wait )
			{
				try
				{
					SwingUtilities.invokeAndWait( runnable );
				} catch ( InterruptedException ex )
				{
					
				} catch ( InvocationTargetException ex )
				{
				}
			} else
			{
				SwingUtilities.invokeLater( runnable );
			}
		}
	}

	/**
	 * Returns false when the right is missing or the merged list has no entries. In all other
	 * cases it returns true, even when the update lock cannot be acquired, because that failure is
	 * only logged. currentJob is created once and reused by later calls.
	 */
	private boolean startStep2( HashSet refTable, HashMap domains, ViewFlags flags, SearchOptions criteria,
			ArrayList reciprocalList ) throws SQLite.Exception
	{
		if ( !AbstractApplication.HasRight( 6 ) )
		{
			AbstractUserInterface.showNoRightsWarning();
			return false;
		}
		this.updateOptions = flags;
		updateSettings = criteria;
		resetDatabase();
		if ( currentJob == null )
		{
			currentJob = new Step2Updater( this );
		}
		if ( criteria.isMatchCase() )
		{
			currentJob.setFullReload( !criteria.isSkipDuplicates() );
			refreshIfReady();
			currentJob.startUpdate();
		} else
		{
			currentJob.refreshReportId();
		}
		startTask( currentJob, (DataFilter)null );
		// Images are gathered only with flag one plus at least one of flags two, five or four.
		boolean getImages = updateOptions.isFlagOne() && (updateOptions.isFlagTwo() || updateOptions.isFlagFive() || updateOptions.isFlagFour());
		// criteria and updateSettings are the same object here, so the caller's options also have
		// follow-links cleared afterwards.
		updateSettings.setFollowLinks( false );
		MergedResultList data = new MergedResultList( refTable, updateOptions.isFlagFour(), criteria.isMatchCase(),
				reciprocalList );
		// startTask has already run at this point, so an empty list ends any update in progress
		// before returning.
		if ( data.size2() == 0 )
		{
			if ( currentJob.isUpdating() )
			{
				currentJob.finishUpdate();
			}
			return false;
		}
		HashMap domainsMap = updateOptions.isFlagFour() ? getStorage().loadUrlDomainMap( refTable ) : null;
		if ( Application.ShowUI() )
		{
			userInterface.AddReportToUI( ProgressPanel.forProject( this ) );
			userInterface.SetSelectedIndex( userInterface.GetIndexForTitle( ProgressPanel.errorReportTitle, true ) );
		}
		initUpdate( false, updateOptions.isFlagTwo() || updateOptions.isFlagFour(), getImages );
		try
		{
			AbstractApplication.GetApplicationStorage().acquireUpdateLock( getProjectName() );
			// The preference defaults to true, so onsite links are excluded unless it is stored as
			// false.
			boolean ignoreOnsiteLinks = this.getDatabase().getBooleanPreference( "ProjectPreferences.ExcludeOnsiteLinks", true );
			dataGatherer.startSpiderGathering( data, domains, domainsMap, updateOptions.isFlagFour(), ignoreOnsiteLinks, filterTask, 
					getActiveProxySettings() );
		} catch ( FileNotFoundException ex )
		{
			AbstractApplication.log( Level.INFO, "Failed to acquire update lock for Step2 start ", ex );
		} catch ( IOException ioe )
		{
			AbstractApplication.log( Level.INFO, "Failed to acquire update lock for Step2 start ", ioe );
		}
		return true;
	}

	
	/**
	 * Display wrapper: for a domain example.com and two labels printing as a and b, toString gives
	 * "example.com - (a, b)". With no labels it gives just "example.com".
	 */
	public static class LabeledUrl
	{
		private String label;
		private DomainParser url;
		private Vector items;

		/**
		 * The labels vector is kept by reference, and every element must be a DomainParser or the
		 * cast fails.
		 */
		public LabeledUrl( String refURL, Vector labels ) throws MalformedURLException
		{
			url = new DomainParser( refURL );
			items = labels;
			StringBuffer sb = new StringBuffer( url.getDomain() );
			if ( items.size() > 0 )
			{
				sb.append( " - (" );
			}
			for ( int i = 0 ; i < items.size() ; i++ )
			{
				DomainParser ti = (DomainParser)items.get( i );
				if ( i == items.size() - 1 )
				{
					sb.append( ti + ")" );
				} else
				{
					sb.append( ti + ", " );
				}
			}
			label = sb.toString();
		}

		public DomainParser getUrl()
		{
			return url;
		}

		public Vector getItems()
		{
			return items;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	class Step2DatesReader extends ProjectDbReaderTask
	{
		private Vector dates;

		public Vector getDates()
		{
			return dates;
		}

		@Override
		public void read() throws SQLite.Exception
		{
			dates = null;
			// Falls back to the other date query when the first one returns null or empty. The
			// result can still be null.
			dates = getStep2UpdateDates( false, this );
			if ( dates == null || dates.size() == 0 )
			{
				dates = getStep2UpdateDates( true, this );
			}
		}

		@Override
		public String getReaderName()
		{
			return "Step2DatesReader";
		}
	}

	private class Step1DatesReader extends ProjectDbReaderTask
	{
		private Vector step1Dates;

		public Vector getDates()
		{
			return step1Dates;
		}

		@Override
		public void read() throws SQLite.Exception
		{
			step1Dates = null;
			// Same fallback as Step2DatesReader: a null or empty result triggers the second query,
			// which may also return null.
			step1Dates = getStep1UpdateDates( false, this );
			if ( step1Dates == null || step1Dates.size() == 0 )
			{
				step1Dates = getStep1UpdateDates( true, this );
			}
		}

		@Override
		public String getReaderName()
		{
			return "Step1DatesReader";
		}
	}

	private class PopupMouseListener extends MouseAdapter
	{
		private JPopupMenu popupMenu = new JPopupMenu();
		private boolean popupTriggerOnly;

		public PopupMouseListener( boolean popupTriggerOnly )
		{
			this.popupTriggerOnly = popupTriggerOnly;
			AbstractAction[] popupActions = createPopupActions();
			for ( int i = 0 ; i < popupActions.length ; i++ )
			{
				popupMenu.add( popupActions[i] );
			}
		}

		@Override
		public void mousePressed( MouseEvent e )
		{
			showPopup( e );
		}

		@Override
		public void mouseReleased( MouseEvent e )
		{
			showPopup( e );
		}

		private void showPopup( MouseEvent e )
		{
			// With popupTriggerOnly false, the menu opens on every press and release. With it
			// true, only the platform's popup trigger opens it, whether that comes on press or
			// release.
			if ( !popupTriggerOnly || e.isPopupTrigger() )
			{
				popupMenu.show( (Component)e.getSource(), e.getPoint().x, e.getPoint().y );
			}
		}
	}

	public class ByteComparator implements Comparator
	{
		/**
		 * Orders DateNote objects by ascending level, and equal levels compare as 0. Comparing
		 * explicitly instead of subtracting avoids int overflow on extreme levels.
		 */
		public int compareBytes( DateNote w1, DateNote w2 )
		{
			int level1 = w1.getLevel();
			int level2 = w2.getLevel();
			if ( level1 < level2 )
			{
				return -1;
			} else if ( level1 == level2 )
			{
				return 0;
			}
			return 1; // level1>level2
		}

		/**
		 * Arguments that are not DateNote throw ClassCastException.
		 */
		public int compare( Object o1, Object o2 )
		{
			return compareBytes( (DateNote)o1, (DateNote)o2 );
		}
	}
}
