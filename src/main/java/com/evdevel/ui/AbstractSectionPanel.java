package com.evdevel.ui;

import java.util.Hashtable;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * One view of a tool panel's output (table, tree, chart, overview ...), switched by the
 * UIOutputViewManager's buttons. A view builds its header, side, tool and footer panels and its
 * main component; the manager shows one view at a time, and showing a view hands it to the
 * project's output area (refresh3).
 */
public abstract class AbstractSectionPanel
{
    private final ToolPanelBase toolPanel;
    private boolean shown;
    private boolean loaded;
    private boolean pending;
    private boolean enabled2 = true;
    private boolean viewEnabled = true;
    private boolean initialized;
    private boolean locked;

    public AbstractSectionPanel(ToolPanelBase toolPanel)
    {
        this.toolPanel = toolPanel;
    }

    /** The owner must be a ToolPanelBase. */
    public AbstractSectionPanel(ViewOwner owner)
    {
        this((ToolPanelBase) owner);
    }

    public ToolPanelBase getToolPanel()
    {
        return toolPanel;
    }

    /** The tool panel that owns the view. */
    public ToolPanelBase getOwner()
    {
        return toolPanel;
    }

    /** The resource path of the icon of this view's button. */
    public abstract String getTitle();

    /** The text of this view's button tooltip. */
    public abstract String getLabel();

    public abstract JComponent getMainComponent();

    public JComponent getFirstComponent()
    {
        return getMainComponent();
    }

    public JPanel createHeaderPanel()
    {
        return null;
    }

    public JPanel createFooterPanel()
    {
        return null;
    }

    /** The view's side (tool) panel: by default its filter panel, the name some views give it. */
    public JPanel createSidePanel()
    {
        return getFilterPanel();
    }

    public JPanel createToolPanel()
    {
        return createSidePanel();
    }

    public JPanel createFilterPanel()
    {
        return null;
    }

    public JPanel getFilterPanel()
    {
        return null;
    }

    public String getIconPath()
    {
        return getTitle();
    }

    public PanelModel getModel()
    {
        return null;
    }

    public ChartBase getController()
    {
        return null;
    }

    public ChartBase getOutputPanel()
    {
        return getController();
    }

    public UIOutputViewManager getOutputViewManager()
    {
        return null;
    }

    /** Hands this view to the project's output area. */
    public void refresh3()
    {
    }

    public void refreshView()
    {
        refresh3();
    }

    /** Restores the view's stored state. */
    public void reset()
    {
    }

    /** Stores the view's state. */
    public void update()
    {
    }

    public boolean isDone()
    {
        ChartBase c = getController();
        return c == null || c.isDone();
    }

    /**
     * Shows this view: on its first show, and when its data changed while it was hidden (pending),
     * it is applied (put in the output area and its data loaded); else only put in the output area.
     */
    public void show()
    {
        boolean load = !loaded || pending;
        loaded = true;
        setShown(true);
        if (load)
            apply();
        else
            refresh3();
    }

    public void setShown(boolean shown)
    {
        this.shown = shown;
    }

    public boolean isShown()
    {
        return shown;
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void setPending(boolean pending)
    {
        this.pending = pending;
    }

    public boolean isPending()
    {
        return pending;
    }

    /** Whether the view takes the focus when shown. */
    public void setEnabled2(boolean enabled)
    {
        enabled2 = enabled;
        JComponent c = enabled && loaded ? getMainComponent() : null;
        if (c != null)
            c.requestFocusInWindow();
    }

    public boolean isEnabled2()
    {
        return enabled2;
    }

    /** Whether the view's button offers a close arrow. */
    public boolean canClose()
    {
        return getMenuItems() != null && getMenuItems().length > 0;
    }

    public String getHelpTopic()
    {
        return getLabel();
    }

    /** The options of the view's button menu. */
    public JCheckBoxMenuItem[] getMenuItems()
    {
        return new JCheckBoxMenuItem[0];
    }

    // The parts of the view, as the tool panels ask for them.

    public JPanel getLeftPanel()
    {
        return getToolbar();
    }

    public JPanel getHeaderPanel()
    {
        return createHeaderPanel();
    }

    public JPanel getRightPanel()
    {
        return getOptionsPanel();
    }

    public JPanel getSidePanel()
    {
        return createSidePanel();
    }

    public JComponent getCenterComponent()
    {
        return getMainComponent();
    }

    public JComponent getContent()
    {
        return getCenterComponent();
    }

    public JPanel getToolbar()
    {
        return createToolPanel();
    }

    public JPanel getOptionsPanel()
    {
        return createFilterPanel();
    }

    public ChartBase getOutput()
    {
        return getOutputPanel();
    }

    public ChartBase getDetailOutput()
    {
        return getController();
    }

    public boolean isViewEnabled()
    {
        return viewEnabled;
    }

    public void setViewEnabled(boolean enabled)
    {
        viewEnabled = enabled;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public void markPending()
    {
        setPending(true);
    }

    /** A locked view keeps its data while other views are switched to. */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean hasData()
    {
        ChartBase c = getController();
        return c != null && c.getCount() > 0;
    }

    /** Has the project load the view's data again. */
    public void reload()
    {
        ChartBase c = getController();
        if (c != null)
            toolPanel.addAction(c);
    }

    /** Puts the view in the output area and has the project load its data. */
    public void apply()
    {
        refresh3();
        reload();
    }

    public void refreshLinkStatus()
    {
        reload();
    }

    // The view's state, stored with the project and the bookmarks; a view overrides one name.

    public Hashtable getState()
    {
        return getViewSettings();
    }

    public Hashtable getViewSettings()
    {
        return getSettings();
    }

    public Hashtable getSettings()
    {
        return new Hashtable();
    }

    public void restoreStateWhenReady(Hashtable state)
    {
        restoreState(state);
    }

    public void restoreState(Hashtable state)
    {
        applyViewSettings(state);
    }

    public void applyViewSettings(Hashtable state)
    {
        applySettings(state);
    }

    public void applySettings(Hashtable state)
    {
    }
}
