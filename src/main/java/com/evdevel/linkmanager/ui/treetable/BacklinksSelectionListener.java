package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.TargetLinkArray;
import com.evdevel.linkmanager.ui.view.backlinks.BacklinksView;

import java.util.ArrayList;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

/**
 * This is a TreeSelectionListener for the backlinks tree table. When a new
 * selection is made in the tree table, the info panel is updated with the
 * selected link arrays and the domain of the selection.
 * 
 */
public class BacklinksSelectionListener extends AbstractInfoSelectionListener
{
	private BacklinksView view;

	/**
	 * With no view, the refresh check and the sort reset are skipped.
	 */
	public BacklinksSelectionListener()
	{
		this( null );
	}

	/**
	 * Constructs a BacklinksSelectionListener for the given BacklinksView.
	 * The view variable is used when notifying the UI about selection changes.
	 * 
	 * @param view
	 *            the BacklinksView
	 */
	public BacklinksSelectionListener( BacklinksView view )
	{
		super();
		this.view = view;
	}

	/**
	 * Updates the LinkDisplay panel & text when a new selection is done in the
	 * backlinks tree table.
	 */
	public void valueChanged( TreeSelectionEvent e )
	{
		// ignore the events while refreshing is disabled in the view
		if ( view != null && !view.isRefreshEnabled() )
		{
			return;
		}

		TreePath tp = e.getPath();
		if ( tp == null )
		{
			return;
		}

		Object o = tp.getLastPathComponent();
		if ( o == null )
		{
			return;
		}

		// Any other selected node leaves domain null and the selection empty, and both are still
		// passed to the panel.
		String domain = null;

		ArrayList selection = new ArrayList();

		// a TargetLinkArray object has been selected
		if ( o instanceof TargetLinkArray )
		{
			TargetLinkArray nd = (TargetLinkArray) o;
			domain = nd.GetDomain();
			selection.addAll( nd.GetLinkArrays() );
		}

		// a LinkArray object has been selected
		if ( o instanceof LinkArray )
		{
			selection.add( o );
			// The parent of a selected LinkArray must be a TargetLinkArray, or this cast throws
			// ClassCastException.
			domain = ( (TargetLinkArray) tp.getParentPath()
					.getLastPathComponent() ).GetDomain();
		}

		if ( view != null )
		{
			view.resetOutputSort();
		}

		// update details panel
		infoPanel.SetAditionalInfo( domain );
		// infoPanel must have been set through setInfoPanel before the first selection event.
		infoPanel.SetLinks( selection );
	}
}
