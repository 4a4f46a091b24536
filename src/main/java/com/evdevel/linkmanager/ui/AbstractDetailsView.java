/*
 * Abstract base for a chart-backed details view: subclasses supply the content component, the
 * details panel, column setup, row geometry and the popup menu, and the base class assembles them.
 * getMainPanel builds its panel on first use, wrapping the content in a CustomScrollPane unless
 * the content is a SpecialJPanel or already a CustomScrollPane. The popup listener calls showPopup
 * before showing its menu, so the subclass can prepare the menu first. getDetailTable and
 * clearLinks use detailsPanel directly, so getDetailsPanel or getMainPanel must have run before
 * them.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.ui.ChartBase;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JViewport;

public abstract class AbstractDetailsView extends ChartBase {

	/**
	 * Set either by getDetailsPanel (a LinkTextDetailsPanel) or by buildMainPanel
	 * (createDetailsPanel), whichever runs first; the other then keeps the existing panel.
	 */
	protected AbstractDetailsPanel detailsPanel;
	protected JPopupMenu popupMenu;
	protected JPanel mainPanel;
	/**
	 * Stays null when the content is a SpecialJPanel, because such content is added without a
	 * scroll pane.
	 */
	protected CustomScrollPane scrollPane;

	protected abstract JComponent createContent();

	protected abstract AbstractDetailsPanel createDetailsPanel();

	protected abstract void configureColumns();

	protected abstract void updateRows();

	protected abstract Rectangle getRowRect(int row);

	public abstract JPopupMenu createPopupMenu();

	public abstract void showPopup(MouseEvent event);

	public AbstractDetailsView(ToolPanelBase toolPanel) {
		super(toolPanel);
	}

	public JPanel getMainPanel() {
		if (mainPanel == null) {
			buildMainPanel();
		}
		return mainPanel;
	}

	/**
	 * If this runs before getMainPanel, the LinkTextDetailsPanel created here is kept and
	 * createDetailsPanel is never called.
	 */
	public JPanel getDetailsPanel() {
		if (detailsPanel == null) {
			detailsPanel = new LinkTextDetailsPanel(null, getToolPanel().getProject());
		}
		return detailsPanel;
	}

    /**
     * @return true if vertical scroll bar is showing, false otherwise
     */
    public boolean hasVerticalScrollBar() {
		if (scrollPane == null) {
			return false;
		}

		return scrollPane.getVerticalScrollBar().isVisible();
    }
    
    /**
     * Requires scrollPane to be set; it is null before buildMainPanel runs and when the content is
     * a SpecialJPanel.
     */
    public int getVerticalScrollBarWidth() {

    	if (scrollPane.getVerticalScrollBar().isVisible()) {
			return scrollPane.getVerticalScrollBar().getWidth();
		}
    	return 0;
    }

	protected void buildMainPanel() {
		mainPanel = new JPanel(new BorderLayout());

		// The details panel is created before configureColumns and createContent, so both subclass
		// hooks can rely on detailsPanel being set.
		if (detailsPanel == null) {
			detailsPanel = createDetailsPanel();
		}

		configureColumns();

		JComponent c = createContent();

		SpecialJPanel cAux = null;

		// A SpecialJPanel goes straight into the center, and scrollPane stays null, so
		// hasVerticalScrollBar then returns false.
		if (c instanceof SpecialJPanel) {
			cAux = (SpecialJPanel) c;
		} else {
			if (!(c instanceof CustomScrollPane)) {
				scrollPane = new CustomScrollPane(c);
			} else {
				scrollPane = (CustomScrollPane) c;
			}
		}

		// Off the Mac, the scroll pane gets a 1-pixel border on all sides in the default separator
		// colour.
		if (!SystemInfo.isMac()) {
			if (scrollPane != null)
				scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new JSeparator().getForeground()));
		}

		if (cAux != null) {
			mainPanel.add(cAux, BorderLayout.CENTER);
		} else {
			mainPanel.add(scrollPane, BorderLayout.CENTER);
		}
	}

	/**
	 * Calls createContent again and requires it to return the component already placed in the
	 * viewport; a new component has no viewport parent, so the method then returns without
	 * scrolling.
	 */
	public void scrollRowToVisible(int row) {

		if (!(createContent().getParent() instanceof JViewport)) {
			return;
		}

		JViewport cAux = (JViewport) createContent().getParent();
		Rectangle cellRect = getRowRect(row);

		Point defaultCellPos = cAux.getViewPosition();

		// Converts the row rectangle from view coordinates to coordinates relative to the
		// viewport, which is what the viewport's scrollRectToVisible takes; for example, a row at
		// y=300 with the view scrolled to y=200 becomes y=100.
		cellRect.setLocation(cellRect.x - defaultCellPos.x, cellRect.y - defaultCellPos.y);
		cAux.scrollRectToVisible(cellRect);
	}

	public JTable getDetailTable() {
		return detailsPanel.GetDetailTable();
	}

    public void clearLinks() {
    	detailsPanel.SetLinks(new ArrayList());
    }

    /**
     * Mouse listener that shows its popup menu at the click point on a popup trigger; setPopup
     * lets the menu be swapped after construction.
     */
    public class PopupMouseListener extends PopupMouseAdapter {

		JPopupMenu popup;

		public PopupMouseListener(JPopupMenu popup) {
			this.popup = popup;
		}

		public void setPopup(JPopupMenu popup) {
			this.popup = popup;
		}

		@Override
		public void handleMouse(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// showPopup runs before the menu is shown, so the subclass can update the menu for
				// the clicked location.
				showPopup(e);
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
}
