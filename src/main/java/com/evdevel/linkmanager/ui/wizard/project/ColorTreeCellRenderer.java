/*
 * Renders tree nodes so that entries belonging to a TargetDomain appear in that domain's colour. A
 * node whose user object is a TargetDomain uses its own colour, and any other node borrows the
 * colour of a TargetDomain parent, falling back to the tree's foreground. Root-like text, either
 * "/" or blank, is shown as a localized index page label, and every leaf is prefixed with "/".
 * Selection overrides the colour with the selection text colour and the shared selection
 * background.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.ui.ColorScheme;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class ColorTreeCellRenderer extends DefaultTreeCellRenderer
{
	@Override
	public Component getTreeCellRendererComponent( JTree inTree,
	                                               Object inValue,
	                                               boolean inSel,
	                                               boolean inExpanded,
	                                               boolean inLeaf,
	                                               int inRow,
	                                               boolean inHasFocus )
	{
		Color foreground;

		// The component must be opaque, or the backgrounds set below would not be painted.
		setOpaque( true );
		// The cast assumes the tree model is built from DefaultMutableTreeNode; any other node
		// type throws ClassCastException.
		DefaultMutableTreeNode node = ( DefaultMutableTreeNode ) inValue;
		Object userObject = node.getUserObject();
		if( userObject instanceof TargetDomain )
		{
			TargetDomain targetDomain = ( TargetDomain ) userObject;

			foreground = inTree.getForeground();
			String text = targetDomain.toString();
			if( text == null )
			{
				text = ""; //$NON-NLS-1$
			}
			// A domain whose text is "/" or only whitespace is shown as a leading space followed
			// by the "index.page" message.
			if( text.equals( "/" ) || text.trim().length() == 0 ) //$NON-NLS-1$
			{
				setText( " " + Message.Arg( Application.getMessages(), "index.page" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				setText( text );
			}
			if( targetDomain.GetColor() != null )
			{
				foreground = targetDomain.GetColor();
			}

			if( inSel )
			{
				setForeground( getTextSelectionColor() );
				// Domain rows use ColorScheme backgrounds, whereas non-domain rows take the tree's
				// own background when unselected.
				setBackground( ColorScheme.getSelectionBackground() );
			}
			else
			{
				setForeground( foreground );
				setBackground( ColorScheme.getNormalBackground() );
			}
		}
		else
		{
			if( inValue != null && inValue.toString() != null )
			{
				if( inValue.toString().equals( "/" ) || inValue.toString().trim().length() == 0 ) //$NON-NLS-1$
				{
					setText( " " + Message.Arg( Application.getMessages(), "index.page" ) ); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
				{
					setText( inValue.toString() );
				}
			}

			// Only the direct parent is checked, so a grandchild of a domain keeps the tree's
			// default foreground.
			DefaultMutableTreeNode par = ( DefaultMutableTreeNode ) node.getParent();
			TargetDomain targetDomain = null;
			if( par != null && par.getUserObject() instanceof TargetDomain )
			{
				targetDomain = ( TargetDomain ) par.getUserObject();
			}

			foreground = inTree.getForeground();
			if( targetDomain != null && targetDomain.GetColor() != null )
			{
				foreground = targetDomain.GetColor();
			}

			if( inSel )
			{
				setForeground( getTextSelectionColor() );
				setBackground( ColorScheme.getSelectionBackground() );
			}
			else
			{
				setForeground( foreground );
				setBackground( inTree.getBackground() );
			}
		}

		if( inLeaf )
		{
			// Applied after either branch, so the leaf text "about.html" becomes "/about.html",
			// and a leaf showing the index page label gains "/" in front of it.
			setText( "/" + getText() ); //$NON-NLS-1$
		}
		return this;
	}
}
