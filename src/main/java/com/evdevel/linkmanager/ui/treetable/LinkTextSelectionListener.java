package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;

import java.util.ArrayList;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

/**
 * This is a TreeSelectionListener for the LinkTextTreeTable. When a new
 * selection is made in the tree table, the info panel is updated with the
 * selected link text URLs and the link text of the selection.
 * 
 */
public class LinkTextSelectionListener extends AbstractInfoSelectionListener
{
	public LinkTextSelectionListener()
	{
		super();
	}

	/**
	 * Updates the LinkDisplay panel & text when a new selection is done in the
	 * TrextTreeTable.
	 */
	public void valueChanged( TreeSelectionEvent e )
	{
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

		// It stays null when the node is neither type.
		String linkText = null;

		ArrayList selection = new ArrayList();

		if ( o instanceof LinkTextArray )
		{
			LinkTextArray nd = (LinkTextArray) o;
			linkText = nd.GetText();
			selection.addAll( nd.GetLinkTextURLs() );
		}

		if ( o instanceof LinkTextURL )
		{
			selection.add( o );
			// The parent of a LinkTextURL must be a LinkTextArray, or this cast throws
			// ClassCastException.
			linkText = ( (LinkTextArray) tp.getParentPath()
					.getLastPathComponent() ).GetText();
		}

		// update details panel
		infoPanel.SetAditionalInfo( linkText );
		// infoPanel must have been set through setInfoPanel before the first selection event.
		infoPanel.SetLinks( selection );
	}
}
