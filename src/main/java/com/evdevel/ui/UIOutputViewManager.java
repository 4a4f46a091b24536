/*
 * Keeps an ordered list of section views that share one place on screen and lets the user switch
 * between them with one toggle button per view, all in a single ButtonGroup. Views are registered
 * first through addView or setOutputViews. getViewSelectorPanel then builds the buttons once, into
 * a toggleButtons list whose indices match the views list. buildMainPanel and rebuildLayout place
 * that selector, the current view's tool and footer panels, and an optional extra button.
 * selectedIndex is the shared state: showView sets it, hides the other views and selects the
 * matching button, and the layout calls read it through getCurrentView. On macOS the button
 * borders are drawn by hand, raised on hover and lowered when selected.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/******************************************************************************
 * Manages a collection of views placed in a common location.
 * Switching between views is done with a toolbar.
 * All views are held in the views vector.
 */
public class UIOutputViewManager
{
	// attributes
	protected JToolBar toolBar;

	/**
	 * Holds AbstractSectionPanel objects in display order; once the selector is built, an index
	 * here is the same index into toggleButtons.
	 */
	protected Vector views = new Vector();
	/**
	 * Filled only by getViewSelectorPanel; until then getToggleButton returns null for every
	 * index.
	 */
	private Vector toggleButtons = new Vector();

	/**
	 * -1 means no view is selected; clearSelection sets it back to -1.
	 */
	protected int selectedIndex = -1;
	protected ButtonGroup buttonGroup = new ButtonGroup();

	protected JButton extraButton = null;
	private boolean initialized = false;

	protected JPanel viewSelectorPanel;

	JPanel headerPanel;
	JPanel rootPanel;

	/**
	 * Shared by every manager: maps an icon resource path to the ImageIcon loaded for it, so each
	 * path is loaded once.
	 */
	protected static HashMap iconCache = new HashMap();  // store standard icons here once we load them

	/**
	 * Every toggle button made by any manager is added here and never removed, so
	 * setButtonTextsVisible changes all of them at once.
	 */
	protected static final HashSet allButtons = new HashSet();


	//===========================================================================================
	public UIOutputViewManager()	
	//===========================================================================================
	{
	}


	//===========================================================================================
	public void setExtraButton(JButton newValue)	
	//===========================================================================================
	{
		extraButton = newValue;
	}

	//===========================================================================================
	public boolean isInitialized()	
	//===========================================================================================
	{
		return initialized;
	}

	//===========================================================================================
	public void markInitialized()	
	//===========================================================================================
	{
		initialized = true;
	}

	//===========================================================================================
	public boolean addView(AbstractSectionPanel newView)	
	//===========================================================================================
	{
		// Duplicates are detected with equals(); a duplicate or null leaves the list unchanged and
		// returns false.
		if (newView == null || views.contains(newView))
		{
			return false;
		}
		else
		{
			views.add(newView);
			return true;
		}
	}

	//===========================================================================================
	public int indexOfView(AbstractSectionPanel aView)	
	//===========================================================================================
	{
		return views.indexOf(aView);
	}

	//===========================================================================================
	private JToggleButton getToggleButton(int index)	
	//===========================================================================================
	{
		// Out-of-range indices, and any index before the selector is built, give null instead of
		// throwing.
		if (index < 0 || index >= toggleButtons.size())
		{
			return null;
		}
		else
		{
			return (JToggleButton)toggleButtons.get(index);
		}
	}

	//===========================================================================================
	public AbstractSectionPanel getView(int index)	
	//===========================================================================================
	{
		if (index < 0 || index >= views.size())
		{
			return null;
		}
		else
		{
			return (AbstractSectionPanel)views.get(index);
		}
	}

	//===========================================================================================
	public int getViewCount()	
	//===========================================================================================
	{
		return views.size();
	}

	//===========================================================================================
	public void selectView(int index)	
	//===========================================================================================
	{
		showView(index, true);
	}

	//===========================================================================================
	public void showView(int index, boolean requestFocus)	
	//===========================================================================================
	{
		int newIndex;
		// An index outside the list falls back to view 0: with three views, showView(5) and
		// showView(-1) both show the first one. At least one view must be held, because the chosen
		// view is used below without a null check.
		if (index < 0 || index >= views.size())
		{
			newIndex = 0;
		}
		else
		{
			newIndex = index;
		}

		// hide all other views
		for (int i = 0; i < views.size(); i++)
		{
			AbstractSectionPanel view = getView(i);
			if (i != newIndex)
			{
				if (view != null)
				{
					view.setShown(false);
				}
				else
				{
					AbstractApplication.Log(Level.INFO, "Unable to get output view at index: " + i);
				}
			}
		}

		// The old index is kept so that on macOS the previously selected button's border can be
		// redrawn once the group has moved the selection away from it.
		int oldIndex = selectedIndex;
		selectedIndex = newIndex;
		JToggleButton newButton = getToggleButton(selectedIndex);
		if (newButton != null)
		{
			buttonGroup.setSelected(newButton.getModel(), true);
		}

		if (SystemInfo.isMac())
		{
			if (newButton != null)
			{
				updateToggleBorder(newButton);
			}

			// oldIndex is -1 before the first selection and may lie past the end after the list
			// changes, hence the range check.
			if (oldIndex >= 0 && oldIndex < views.size() && getToggleButton(oldIndex) != null)
			{
				updateToggleBorder(getToggleButton(oldIndex));
			}
		}


		AbstractSectionPanel view = getView(newIndex);
		// requestFocus is passed on to setEnabled2; then the view is shown and its pending mark
		// cleared, after every other view has already been hidden.
		view.setEnabled2(requestFocus);
		view.show();
		view.setPending(false);
	}

	//===========================================================================================
	public AbstractSectionPanel getCurrentView()	
	//===========================================================================================
	{
		return getView(selectedIndex);
	}

	//===========================================================================================
	public int getSelectedIndex()	
	//===========================================================================================
	{
		return selectedIndex;
	}

	//===========================================================================================
	public void clearSelection()	
	//===========================================================================================
	{
		// After this, getCurrentView returns null and showSelectedView falls back to view 0.
		AbstractSectionPanel aView = getCurrentView();
		if (aView != null)
		{
			aView.setLoaded(false);
			aView.setShown(false);
		}

		selectedIndex = -1;
	}

	//===========================================================================================
	public void hideInactiveViews()	
	//===========================================================================================
	{
		// Every view except the selected one is marked pending; with no selection (-1) all of them
		// are.
		for (int i = 0; i < views.size(); i++)
		{
			if (i != selectedIndex)
			{
				getView(i).markPending();
			}
		}
	}

	//===========================================================================================
	public void enableAllViews()	
	//===========================================================================================
	{
		for (int i = 0; i < views.size(); i++)
		{
			getView(i).setLocked(true);
		}
	}

	//===========================================================================================
	public void resetAllViews()	
	//===========================================================================================
	{
		for (int i = 0; i < views.size(); i++)
		{
			AbstractSectionPanel view = getView(i);
			view.reset();
		}
	}

	//===========================================================================================
	public void updateAllViews()	
	//===========================================================================================
	{
		for (int i = 0; i < views.size(); i++)
		{
			AbstractSectionPanel view = getView(i);
			view.update();
		}
	}


	//===========================================================================================
	public JPanel getViewSelectorPanel()	
	//===========================================================================================
	{
		// Built on the first call only and cached: later calls return the same panel, and views
		// added afterwards get no button.
		if (viewSelectorPanel == null)
		{
			toolBar = new JToolBar();
			toolBar.setFloatable(false);

			viewSelectorPanel = new JPanel(new BorderLayout());

			for (int i = 0; i < views.size(); i++)
			{
				// Final copies, so the action made for this button keeps its own index and view.
				final int index = i;
				final AbstractSectionPanel view = (AbstractSectionPanel)views.get(index);

				final JToggleButton tb = new JToggleButton(new ButtonAction(index, view));

				// The button's tooltip comes from the action's short description, the view's
				// label; when the application is set to display view text, that label is also the
				// button text.
				tb.setText(AbstractApplication.GetDisplayViewText() ? tb.getToolTipText() : ""); 

				allButtons.add(tb);
				tb.setFocusable(false);
				if (SystemInfo.isMac())
				{
					tb.addMouseListener(new ToggleHoverListener());
				}

				tb.setMargin(AbstractUserInterface.getDefaultInsets());
				// One ButtonGroup for all toggle buttons keeps at most one of them selected.
				buttonGroup.add(tb);
				if (SystemInfo.isMac())
				{
					updateToggleBorder(tb);
				}

				toolBar.add(tb);
				toggleButtons.add(tb);

				// Views that report canClose get an arrow button right after their toggle button,
				// which opens a popup of that view's menu items.
				if (view.canClose())
				{
					URL location = getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");

					final ImageIcon icon = new ImageIcon(location);
					final JButton arrowButton = new JButton(icon);

					arrowButton.setText(null);
					arrowButton.setFocusable(false);
					arrowButton.setContentAreaFilled(false);
					arrowButton.setToolTipText(view.getHelpTopic());


					if (SystemInfo.isWindows() && SystemInfo.isJava15())
					{
						// Make the preferred size slightly wider than the icon.
						Dimension d = new Dimension(icon.getIconWidth() + 6, icon.getIconHeight());
						// An icon 10 pixels wide gives a preferred width of 16.
						arrowButton.setPreferredSize(d);
					}

					styleButton(arrowButton, true);
					toolBar.add(arrowButton);

					final JPopupMenu insideMenu = new JPopupMenu();

					ButtonGroup menuGroup = new ButtonGroup(); // the radio buttons inside menu
					for (int j = 0; j < view.getMenuItems().length; j++)
					{
						JCheckBoxMenuItem menuItem = view.getMenuItems()[j];
						insideMenu.add(menuItem);
						menuGroup.add(menuItem);
					}

					// The arrow button is flat at rest: the hover listener raises it, the action
					// listener keeps it raised while the popup is open, and this listener flattens
					// it again when the popup closes or is cancelled.
					insideMenu.addPopupMenuListener(new PopupMenuHideListener(arrowButton));

					arrowButton.addActionListener(new ArrowButtonActionListener(tb, arrowButton, insideMenu));
					arrowButton.addMouseListener(new ArrowButtonHoverListener(arrowButton, insideMenu));
				}
			}

			// With one view or none, the toolbar is not added and the returned panel stays empty,
			// although the single button is still created.
			if (views.size() > 1)
			{
				viewSelectorPanel.add(toolBar, BorderLayout.WEST);
			}
		}

		return viewSelectorPanel;
	}

	//===========================================================================================
	protected void styleButton(JButton arrowButton, boolean unfocus)	
	//===========================================================================================
	{
		// unfocus true gives a flat border with 4 pixels of side padding; false gives a raised
		// bevel with 3 pixels.
		if (unfocus)
		{
			arrowButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), BorderFactory.createEmptyBorder(0, 4, 0, 4)));
		}
		else
		{
			arrowButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		}

		arrowButton.setMargin(AbstractUserInterface.getDefaultInsets());
	}

	//===========================================================================================
	public JPanel buildMainPanel()	
	//===========================================================================================
	{
		rootPanel = new JPanel(new BorderLayout());

		// header panel sits at the north of the root panel
		headerPanel = new JPanel(new BorderLayout());
		rootPanel.add(headerPanel, BorderLayout.NORTH);

		// Each call makes a new root and header panel; the cached selector panel moves into the
		// new header, since a Swing component can sit in only one container.
		headerPanel.add(getViewSelectorPanel(), BorderLayout.WEST);

		for (int i = 0; i < views.size(); i++)
		{
			AbstractSectionPanel view = (AbstractSectionPanel)views.elementAt(i);
			// Each view builds its header and side panels here, in list order, before the root
			// panel is returned.
			view.createHeaderPanel();
			view.createSidePanel();
			view.getFirstComponent();

		}

		if (extraButton != null)
		{
			headerPanel.add(extraButton, BorderLayout.EAST);
		}

		return rootPanel;
	}

	//===========================================================================================
	public JPanel rebuildLayout()
	//===========================================================================================
	{
		// Before any build this delegates to buildMainPanel; after that it clears and refills the
		// existing root and header panels, so callers keep the same rootPanel object.
		if (rootPanel == null)
		{  // check if built
			return buildMainPanel();
		}

		headerPanel.removeAll();
		rootPanel.removeAll();

		// The header becomes a two-column grid: the left column holds the selector, the current
		// view's tool panel and glue; the right column holds the footer panel and the extra
		// button.
		headerPanel.setLayout(new GridBagLayout());
		rootPanel.add(headerPanel, BorderLayout.NORTH);

		JPanel leftPanel = new JPanel();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		headerPanel.add(leftPanel, gbc);

		JPanel rightPanel = new JPanel();
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		headerPanel.add(rightPanel, gbc);

		leftPanel.setLayout(new GridBagLayout());

		gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		leftPanel.add(getViewSelectorPanel(), gbc);

		gbc.gridy = 1;
		// A view must be selected here, since getCurrentView returns null when selectedIndex is
		// -1.
		leftPanel.add(getCurrentView().createToolPanel(), gbc);

		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.weighty = 1.0;
		// The glue carries weighty 1, so spare height in the left column goes below the selector
		// and the tool panel.
		leftPanel.add(Box.createVerticalGlue(), gbc);

		if (extraButton == null)
		{
			rightPanel.add(getCurrentView().createFooterPanel(), BorderLayout.EAST);
		}
		else
		{
			rightPanel.setLayout(new GridBagLayout());

			GridBagConstraints gbcx = new GridBagConstraints();
			gbcx.gridx = 0;
			gbcx.gridy = 0;
			gbcx.weightx = 1.0;
			gbcx.fill = GridBagConstraints.HORIZONTAL;
			gbcx.anchor = GridBagConstraints.EAST;
			gbcx.insets = new Insets(0, 3, 0, 0);

			rightPanel.add(getCurrentView().createFooterPanel(), gbcx);

			gbcx.gridx++;
			// weightx 0 keeps the extra button at its preferred width while the footer panel takes
			// the spare width.
			gbcx.weightx = 0.0;
			rightPanel.add(extraButton, gbcx);
		}

		rootPanel.add(getCurrentView().getMainComponent(), BorderLayout.CENTER);

		return rootPanel;
	}


	//===========================================================================================
	public static void updateToggleBorder(JToggleButton aButton)	
	//===========================================================================================
	{
		// Selected buttons get a lowered bevel and the rest the flat style; on macOS this runs
		// after every change of selection.
		if (aButton.isSelected())
		{
			aButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateLowered(), BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		}
		else
		{
			styleToggleButton(aButton, true);
		}
	}

	//===========================================================================================
	public static void styleToggleButton(JToggleButton aButton, boolean lowered)	
	//===========================================================================================
	{
		// lowered true gives the flat border used at rest, false the raised hover border, whose
		// padding (4,3,2,3) is one pixel smaller on each side than the flat and selected padding
		// (5,4,3,4).
		if (lowered)
		{
			aButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		}
		else
		{
			aButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(4, 3, 2, 3)));
		}
	}

	public static void setButtonTextsVisible(boolean visible)
	{
		// The text shown is the tooltip, which holds the view's label; hiding sets empty text, so
		// only the icon remains.
		for (JToggleButton jToggleButton : (HashSet<JToggleButton>)allButtons)
		{
			jToggleButton.setText(visible ? jToggleButton.getToolTipText() : "");
		}
	}

	/****************************************************************************
	 **                                 Inner Classes
	 ****************************************************************************/

	//===========================================================================================
	protected class ButtonAction extends AbstractAction	
	//===========================================================================================
	{
		int mIndex;
		AbstractSectionPanel view;

		//=================
		public ButtonAction(int index, AbstractSectionPanel view)
		//=================
		{
			this.mIndex = index;
			this.view = view;

			// The view's title serves as the resource path of the button icon and as its cache
			// key; a path not yet cached is loaded through the system class loader.
			String path = this.view.getTitle();
			ImageIcon icon = (ImageIcon)iconCache.get(path);
			if (icon == null)
			{
				URL location = ClassLoader.getSystemResource(path);
				icon = new ImageIcon(location);
				iconCache.put(path, icon);
			}
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.SHORT_DESCRIPTION, this.view.getLabel());
		}

		//=================
		public void actionPerformed(ActionEvent e)
		//=================
		{
			// selectView requests focus; on macOS every border is then redrawn, because the
			// ButtonGroup changes the selection without touching the hand-drawn borders.
			selectView(mIndex);
			if (SystemInfo.isMac())
			{
				for (int i = 0; i < toggleButtons.size(); i++)
				{
					JToggleButton toggleButton = (JToggleButton)toggleButtons.elementAt(i);
					updateToggleBorder(toggleButton);
				}
			}
		}
	}


	//===========================================================================================
	protected class ArrowButtonHoverListener extends MouseAdapter	
	//===========================================================================================
	{
		JButton button;
		JPopupMenu popupMenu;

		//=================
		public ArrowButtonHoverListener(JButton button, JPopupMenu popupMenu)
		//=================
		{
			this.button = button;
			this.popupMenu = popupMenu;
		}

		public void mouseEntered(MouseEvent e)
		{
			// The button is raised only when the component that fired the event is enabled.
			AbstractButton b = (AbstractButton)e.getComponent();
			if (b.isEnabled())
			{
				styleButton(button, false);
			}
		}

		public void mouseExited(MouseEvent e)
		{
			// While the popup is open the button stays raised after the pointer leaves;
			// PopupMenuHideListener flattens it when the popup closes.
			if (!popupMenu.isShowing())
			{
				styleButton(button, true);
			}
		}
	}


	//===========================================================================================
	protected class ArrowButtonActionListener implements ActionListener	
	//===========================================================================================
	{
		JToggleButton toggleButton;
		JButton arrowButton;
		JPopupMenu popupMenu;

		//=================
		public ArrowButtonActionListener(JToggleButton toggleButton, JButton arrowButton, JPopupMenu popupMenu)
		//=================
		{
			this.toggleButton = toggleButton;
			this.arrowButton = arrowButton;
			this.popupMenu = popupMenu;
		}

		public void actionPerformed(ActionEvent e)
		{
			JButton b = (JButton)e.getSource();
			// Events from any source other than this listener's own arrow button are ignored.
			if (b != arrowButton)
			{
				return;
			}

			styleButton(arrowButton, false);
			// Opens the popup just below the toggle button, e.g. height = 24 gives y = 24.
			popupMenu.show(toggleButton, 0, (int)toggleButton.getSize().getHeight());
		}
	}


	//===========================================================================================
	protected class PopupMenuHideListener implements PopupMenuListener	
	//===========================================================================================
	{
		JButton arrowButton;

		//=================
		public PopupMenuHideListener(JButton arrowButton)
		//=================
		{
			this.arrowButton = arrowButton;
		}

		public void popupMenuCanceled(PopupMenuEvent e)
		{
			styleButton(arrowButton, true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			styleButton(arrowButton, true);
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}
	}


	//===========================================================================================
	public static class ToggleHoverListener extends MouseAdapter	
	//===========================================================================================
	{
		public void mouseEntered(MouseEvent e)
		{
			JToggleButton toggleButton = (JToggleButton)e.getSource();
			// A selected button keeps its lowered border; hovering restyles only enabled,
			// unselected buttons.
			if (toggleButton.isSelected())
			{
				return;
			}

			if (toggleButton.isEnabled())
			{
				styleToggleButton(toggleButton, false);
			}
		}

		public void mouseExited(MouseEvent e)
		{
			JToggleButton toggleButton = (JToggleButton)e.getSource();
			if (toggleButton.isSelected())
			{
				return;
			}

			if (toggleButton.isEnabled())
			{
				styleToggleButton(toggleButton, true);
			}
		}
	}

	// The operations above under the names the report panels call them by.

	/** Stores the state of every view. */
	public void update()
	{
		updateAllViews();
	}

	public void updateViews()
	{
		// updateViews and saveState do exactly what update does: each view's update is called.
		updateAllViews();
	}

	public void saveState()
	{
		updateAllViews();
	}

	/** Restores the stored state of the views shown so far (the others have built nothing yet). */
	public void restoreState()
	{
		for (int i = 0; i < views.size(); i++)
			if (getView(i).isLoaded())
				getView(i).reset();
	}

	/** Shows the selected view again, or the first one when none is selected. */
	public void showSelectedView()
	{
		// A cleared selection (-1) shows view 0; otherwise the current view is shown again with
		// focus requested.
		selectView(selectedIndex < 0 ? 0 : selectedIndex);
	}

	/** Drops the views' data: each loads it again when next shown; the shown one stays loaded as its data loads again. */
	public void clear()
	{
		for (int i = 0; i < views.size(); i++)
		{
			// The selected view keeps its loaded flag; with no selection (-1) every view is marked
			// unloaded.
			if (i != selectedIndex)
				getView(i).setLoaded(false);
		}
	}

	public boolean isBuilt()
	{
		// Reports the flag set by markInitialized; neither build method sets it.
		return isInitialized();
	}

	/**
	 * The panel a report shows under its tab (its bottom panel), as buildMainPanel: it holds the
	 * view selector, and rebuildLayout puts the current view in it.
	 */
	public JPanel getSelectorPanel()
	{
		// Each call builds a fresh root panel through buildMainPanel, so a second call leaves the
		// first panel without the shared selector panel.
		return buildMainPanel();
	}

	public void setDefaultButton(JButton button)
	{
		// Same as setExtraButton; the button only appears in panels built or rebuilt after this
		// call.
		setExtraButton(button);
	}

	/** The button shown beside the view selector, as setExtraButton. */
	public void setOutputPanel(JButton button)
	{
		setExtraButton(button);
	}

	/** Adds the given views not yet held, after the present ones. */
	public void setOutputViews(Vector newViews)
	{
		for (int i = 0; i < newViews.size(); i++)
		{
			// addView skips nulls and views already held; each element must be an
			// AbstractSectionPanel or the cast fails. Views added after the selector is built get
			// no toggle button.
			addView((AbstractSectionPanel)newViews.get(i));
		}
	}

	public void setToolBar(JToolBar newValue)
	{
		// getViewSelectorPanel replaces this toolbar with a new one on its first call; once the
		// selector is built, a toolbar set here is not shown by it.
		toolBar = newValue;
	}

	public static void setViewsVisible(boolean visible)
	{
		// Static, so it changes the button text of every manager's buttons, not only this one's.
		setButtonTextsVisible(visible);
	}
}
