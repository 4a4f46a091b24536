/*
 * Turns a selection in the backlinks tree into the domain name and link arrays handed to the
 * inherited info panel. Picking a domain node passes all of that domain's link arrays. Picking a
 * single link array passes just that one, with the domain taken from its parent node. Nothing is
 * updated while the attached view has refresh turned off.
 */
package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.ui.view.backlinks.BacklinksView;

import java.util.ArrayList;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

public class BacklinksTreeSelectionListener extends AbstractInfoSelectionListener {

	private BacklinksView backlinksView;
	
	public BacklinksTreeSelectionListener() {
		this(null);
	}
	
	public BacklinksTreeSelectionListener(BacklinksView bacblinksView) {
		this.backlinksView = bacblinksView;
	}
	
	public void valueChanged(TreeSelectionEvent e) {
		
		// A listener built without a view skips this check.
		if (backlinksView != null && backlinksView.isRefreshEnabled() == false)
			return;
				
		TreePath treePath = e.getPath();
		if (treePath == null)
			return;
				
		Object lastSelectedPathComponent = treePath.getLastPathComponent();
		if (lastSelectedPathComponent == null)
			return;
		
		ArrayList selectedLinkArrays = new ArrayList();
		
		String aDomain = null;

		if (lastSelectedPathComponent instanceof DomainLinkArray) {
		
			DomainLinkArray aDomainLinkArray = (DomainLinkArray) lastSelectedPathComponent;
			aDomain = aDomainLinkArray.GetDomain();
			selectedLinkArrays.addAll(aDomainLinkArray.GetLinkArrays());
		}
		
		if (lastSelectedPathComponent instanceof LinkArray) {
			
			selectedLinkArrays.add(lastSelectedPathComponent);
			
			treePath = treePath.getParentPath();
			
			// A LinkArray node must sit directly under a DomainLinkArray node, because the parent
			// is cast without a check.
			DomainLinkArray mDomainLinkArray = (DomainLinkArray) treePath.getLastPathComponent();
			aDomain = mDomainLinkArray.GetDomain();
		}
		
		if (backlinksView != null)
			backlinksView.resetOutputSort();
		
		infoPanel.SetAditionalInfo(aDomain);
		infoPanel.SetLinks(selectedLinkArrays);
	}
	
}
