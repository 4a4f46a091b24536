/*
 * Draws each tree node with its text, colors and a leading "/" on leaves. Nodes that implement
 * IRenderTreeNode supply their own display string and an optional foreground color, while other
 * values fall back to toString(). A name of "/" or blank text is replaced by a space plus the
 * localized "index.page" message. A leaf in an enabled tree gets a "/" prefix, and that text is
 * made bold through WebUtils when the node is unselected and has no color override.
 */
package com.evdevel.ui.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.IRenderTreeNode;
import com.evdevel.ui.ColorScheme;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CleanTreeCellRenderer extends DefaultTreeCellRenderer
{
	// Construct
	public CleanTreeCellRenderer()
	{
		// Opaque, so the background color set for each cell is filled by the component itself.
		setOpaque(true);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean isLeaf, int row, boolean hasFocus)
	{
		// Only becomes true for an unselected IRenderTreeNode with no color override; it decides
		// below whether the leaf text is wrapped as bold.
		boolean isBold = false;
		if (value instanceof IRenderTreeNode)
		{
			IRenderTreeNode treeNode = (IRenderTreeNode) value;

			// Get the default colors
			Color fgColor = getTextNonSelectionColor();

			// Set the text
			String name = treeNode.GetDisplayString();
			if (name == null)
				name = "";
			
			// For example, a name of "/" or "   " is shown as " " followed by the localized index
			// page message.
			if(name.equals("/") || name.trim().length() == 0)
			{
				name = " " + Message.Arg(AbstractApplication.getResourceBundle(), "index.page");
			}
			
			setText(name);

			// Check if override for foreground color exist
			Color color = treeNode.GetForegroundColor();
			if (color != null)
			{
				fgColor = treeNode.GetForegroundColor();
			}

			if (sel)
			{
				// Selected tree item
				setForeground(getTextSelectionColor());
				setBackground(ColorScheme.getTreeSelectionBackground());
			}
			else
			{// Not selected tree item
				setForeground(fgColor);
				setBackground(getBackgroundNonSelectionColor());
				// Bold marks nodes with no color of their own; a selected node never gets bold
				// text.
				if (color == null)
				{
					isBold = true;
				}
			}
		}
		else
		{
			if(value != null && value.toString() != null)
			{
				if(value.toString().equals("/") || value.toString().trim().length() == 0)
				{
					setText(" " + Message.Arg(AbstractApplication.getResourceBundle(), "index.page"));
				}
				else
				{
					setText(value.toString());
				}
			}
			if (sel)
			{
				// Selected tree item
				setForeground(getTextSelectionColor());
				setBackground(ColorScheme.getTreeSelectionBackground());
			}
			else
			{// Not selected tree item
				setForeground(getTextNonSelectionColor());
				setBackground(getBackgroundNonSelectionColor());
			}
		}

		// Runs after the text is set, so a leaf named "a" becomes "/a", or that text in bold;
		// non-leaf nodes and disabled trees keep their plain name.
		if (isLeaf && tree.isEnabled())
		{
			if (isBold == false)
				setText("/" + getText());
			else
				setText(WebUtils.GetBoldText("/" + getText()));
		}
		return this;
	}
}
