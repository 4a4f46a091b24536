/*
 * Draws dated notes as vertical line annotations on a date-axis chart, and adds popup menu actions
 * to create a note and to show or hide notes. The notes list is supplied from outside. Each range
 * change goes through updateRange to updateNotesVisibility, which either removes all note lines or
 * removes them and draws one line per note whose Julian day lies within the domain axis range.
 * Drawn lines are kept in a map keyed by tooltip text so that they can be removed later. The
 * show/hide action stores its choice under the "UseChartsNotes" preference key and then calls
 * NotesDialog.NotifyCharts.
 */
package com.evdevel.linkmanager.charts;

import com.evdevel.charts.Chart;
import com.evdevel.charts.MyXYLineAnnotation;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LinkManagerApplication;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.NotesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.Day;

public abstract class ALMChart extends Chart
{

	private static final BasicStroke ANNOTATION_STROKE = new BasicStroke(2.5f);

	/**
	 * Maps each tooltip HTML string to the annotation and note it was built from. It is created on
	 * first registration, so it stays null until a note is drawn.
	 */
	private HashMap<String, AnnotationEntry> tooltipAnnotations;

	/**
	 * Raw list that addNotesInRange casts element by element to DateNote, so any other element
	 * type throws ClassCastException; when it is null no notes are drawn.
	 */
	private ArrayList notes;

    protected static class AnnotationEntry
    {
        MyXYLineAnnotation annotation;
        DateNote note;


        public AnnotationEntry( MyXYLineAnnotation annotation, DateNote note )
		{
			this.annotation = annotation;
			this.note = note;
		}
	}


	public ALMChart( ToolPanelBase parentPanel, boolean group, String title )
	{
		super( parentPanel, group, title );
	}

	public ALMChart( ToolPanelBase parentPanel, boolean group, String title, boolean resetZoomToolbar )
	{
		super( parentPanel, group, title, resetZoomToolbar );
	}

	public ALMChart( ToolPanelBase parentPanel, boolean group, String title, boolean resetZoomToolbar, boolean separatePanel )
	{
		super( parentPanel, group, title, resetZoomToolbar, separatePanel );
	}

	public ALMChart( ToolPanelBase parentPanel, boolean group, int width, int height, String title )
	{
		super( parentPanel, group, width, height, title );
	}



	private double getRangeUpperBound()
	{
		return getChart().getXYPlot().getRangeAxis().getRange().getUpperBound();
	}


	/**
	 * The line sits at the first millisecond of the note's day and runs from the current range
	 * axis upper bound down to zero, so it keeps that height until the annotations are rebuilt.
	 */
	private void addNoteAnnotation( DateNote note )
	{
		final XYPlot plot = getChart().getXYPlot();
		long x0 = new Day( note.getDate() ).getFirstMillisecond();
		double y0 = getRangeUpperBound();
		MyXYLineAnnotation annotation = new MyXYLineAnnotation(x0, y0, x0, 0F,
				ANNOTATION_STROKE, fadeColor(note.getLevelColor()));
		

		String strDate = Application.GetDateFormatter().format( note.getDate() );
		String strCategory = null;
		// Level -1 is labelled important, 1 is labelled to-do, and every other level is labelled
		// normal.
		switch ( note.getLevel() )
		{
			case -1:
			strCategory = NotesDialog.kImportant;
			break;
			case 1:
			strCategory = NotesDialog.kTODO;
			break;
			default:
			strCategory = NotesDialog.kNormal;
		}
		String strWrappedMessage = buildTooltipHtml( strDate, strCategory, note.getMessage(), note.getLevelColor() );
		annotation.setToolTipText( strWrappedMessage );
		plot.addAnnotation( annotation );
		// Must follow setToolTipText, because registerAnnotation uses the tooltip text as the map
		// key.
		registerAnnotation( annotation, note );
	}
	/**
	 * Puts the date and category in bold on the first line, with the category in the note's level
	 * color, then the message wrapped at 30 characters with its newlines turned into <br> tags.
	 */
	private String buildTooltipHtml( String strDate, String strCategory, String noteMessage, Color color )
	{
		int maxWidth = 30;
		StringBuffer tooltipHtml = new StringBuffer("<html><body><b>");
		
		tooltipHtml.append(strDate)
			   .append("&nbsp;-&nbsp;")
			   .append("<font color=\"")
			   .append(WebUtils.GetHexStringFromColor( color))
			   .append("\">");
		
		tooltipHtml.append( strCategory )
			   .append("</font></b><br>")
			   .append("<font color=\"")
			   .append( WebUtils.GetHexStringFromColor( color))
			   .append("\">");
		
		tooltipHtml.append( AbstractUserInterface.wrapLongText( noteMessage, maxWidth ).replaceAll( "\n", "<br>" ) )
			   .append("</font></body></html>");
		
		return tooltipHtml.toString();
	}

    private void registerAnnotation( MyXYLineAnnotation annotation, DateNote note )
	{
		if ( tooltipAnnotations == null )
			tooltipAnnotations = new HashMap<String, AnnotationEntry> ();
		AnnotationEntry entry = new AnnotationEntry( annotation, note );
		// Two notes with the same date, category, message and color yield the same key, so the
		// earlier line is taken off the plot and only one is drawn; the identity check keeps the
		// line that was just added.
		AnnotationEntry previous = tooltipAnnotations.put( annotation.getToolTipText(), entry );
		if ( previous != null && previous.annotation != annotation )
			getChart().getXYPlot().removeAnnotation( previous.annotation );
	}

	/**
	 * Only clears the series, and returns early when the chart has not been built yet.
	 */
	public void refreshChart()
	{
		if ( getChart() == null )
			return;
		clearSeries();
	}

	public void setNotes( ArrayList notes )
	{
		this.notes = notes;
	}

	public ArrayList getNotes(  )
	{
		return this.notes;
	}

	/**
	 * Does nothing when the chart or plot does not exist yet; otherwise it removes every
	 * registered line from the plot and empties the map, leaving the map ready for reuse.
	 */
	public void removeNoteAnnotations()
	{
		if ( getChart() == null )
			return;
		XYPlot plot = getChart().getXYPlot();
		if ( plot == null )
			return;

		if ( tooltipAnnotations != null )
		{
        	for( AnnotationEntry entry : tooltipAnnotations.values() )
        	{
        		if ( entry != null )
        			plot.removeAnnotation( entry.annotation );
        	}
        	tooltipAnnotations.clear();
		}
	}

	public void rebuildNoteAnnotations()
	{
		// Removing first keeps a rebuild from drawing a second copy of each line.
		removeNoteAnnotations();
		addNotesInRange();
	}

	private void addNotesInRange()
	{
		if ( !Application.DisplayChartNotes() )
			return;

		if ( notes == null )
			return;
		// The casts assume the domain axis is a DateAxis; any other axis type throws
		// ClassCastException.
		DateAxis domainAxis = (DateAxis) getChart().getXYPlot().getDomainAxis();
		DateRange range = (org.jfree.data.time.DateRange) domainAxis.getRange();
        Iterator itr = notes.iterator();
		while( itr.hasNext() )
		{
		    DateNote note = (DateNote) itr.next();
			if ( isNoteInRange( range, note.getJulianDay() ) )
				addNoteAnnotation( note );
		}
	}
	/**
	 * Each range change redraws the notes so that only notes within the new dates are shown.
	 */
	@Override
	public void updateRange( long start, long end )
	{
		super.updateRange( start, end );
		updateNotesVisibility();
	}

    public void updateNotesVisibility()
	{
		if ( Application.DisplayChartNotes() )
			rebuildNoteAnnotations();
		else
			removeNoteAnnotations();
	}

	/**
	 * Both bounds become whole Julian day numbers and are inclusive; with a range covering days
	 * 2460000 to 2460006, notes on day 2460000 and on day 2460006 both count.
	 */
	private boolean isNoteInRange(DateRange range, int note)
	{
		int rangeMax = new JulianDay( range.getUpperDate() ).GetJulianDay();
		int rangeMin = new JulianDay( range.getLowerDate() ).GetJulianDay();

		return rangeMax >= note && rangeMin <= note;
	}
	@Override
	protected void addMenuItems(  )
	{
		super.addMenuItems();
        popupMenu.addSeparator();
        // A new pair of actions is built on each call, bound to the project at that moment.
        popupMenu.add( new JMenuItem( ALMChart.createAddUserNotesAction( getProject() )) );
        popupMenu.add( new JMenuItem( ALMChart.createDisplayUserNotesAction( getProject() )) );
	}
    public Project getProject()
	{
		return  (Project) getToolPanel().getProject();
	}
	
	private static AddUserNotesAction createAddUserNotesAction(Project project)
	{
		return new AddUserNotesAction( project );
	}
	
	private static DisplayUserNotes createDisplayUserNotesAction(Project project)
	{
		return new DisplayUserNotes( project );
	}

	/**
	 * The action's label also holds its state: a label of kHide means notes are currently shown.
	 */
	static class DisplayUserNotes extends AbstractAction
	{
		private Project mCurrentProject;
		private static final String kDisplay = Message.Arg( Application.GetResources(),
				"chart.show.notes" );

		private static final String kHide = Message.Arg( Application.GetResources(),
				"chart.hide.notes" );

		public DisplayUserNotes( Project project )
		{
			LoadPrefs();
			mCurrentProject = project;
		}

		public void actionPerformed( ActionEvent e )
		{
			// Compares the label with kDisplay to decide which way to toggle.
			boolean displayNotes = getValue( "Name" ).equals( kDisplay );

			if ( displayNotes )
			{
				// SavePrefs runs before the label flips, so it stores the state being switched to;
				// a label of kDisplay saves true. Calling it after putValue would store the
				// opposite value.
				SavePrefs();
				putValue( "Name", kHide );

			}
			else
			{
				SavePrefs();
				putValue( "Name", kDisplay );
			}

			// Lets the project's charts react to the changed setting.
			NotesDialog.NotifyCharts( mCurrentProject );
		}

		private void SavePrefs(  )
		{
			LinkManagerApplication storage = Application.GetStorage();
			if ( getValue( "Name" ).equals( kHide ) )
				storage.putBoolean( "UseChartsNotes", false );
			else
				storage.putBoolean( "UseChartsNotes", true );
		}

		/**
		 * The default is true, so when no preference has been stored the notes count as shown and
		 * the label starts as kHide.
		 */
		private void LoadPrefs(  )
		{
			if ( Application.GetStorage().getBoolean(
					"UseChartsNotes", true ) )
				putValue( "Name", kHide );
			else
				putValue( "Name", kDisplay );
		}
	}

	/**
	 * Menu action that opens the dialog for adding a note to its project.
	 */
	public static class AddUserNotesAction extends AbstractAction
	{
		private Project mProject;

		public AddUserNotesAction( Project currentProject )
		{
			putValue( "Name", Message.Arg(
					Application.GetResources(), "add.user.chart.note" ) );
			mProject = currentProject;
		}

		public void actionPerformed( ActionEvent e )
		{
			NotesDialog.AddUserNote( mProject );
		}
	}
	
}
