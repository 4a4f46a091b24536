package com.evdevel.util.prefs;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;

/**
 * A page of the preferences dialog: its name, icons (plain, plain, mouse over, selected) and
 * content panel, and the settings it loads, validates and saves. The dialog calls buildPanel
 * once when the page is added; pages that build their content themselves do so under the
 * other hook names (createPanel, createUi, createControls, initComponents) from their own
 * constructors, and keep their own built flag (built, controlsCreated or initialized).
 */
public abstract class PreferencesPanel
{
	protected static final ResourceBundle resources = AbstractApplication.getResourceBundle();
	protected static final ResourceBundle label = resources;
	protected static final ResourceBundle IUI_TEXT_RES = resources;
	protected static final ResourceBundle messages = resources;
	protected AbstractProject project;
	protected boolean built;
	protected boolean controlsCreated;
	protected boolean initialized;

	private JPanel contentPanel = new JPanel(new BorderLayout());
	private ImageIcon[] icons = new ImageIcon[4];
	private PreferencesDialog dialog;
	private boolean panelBuilt;

	public PreferencesPanel()
	{
	}

	public PreferencesPanel(AbstractProject project)
	{
		this.project = project;
	}

	public abstract void LoadSets();

	public abstract void SaveSets();

	/** False when a value cannot be saved; the page tells the user why. */
	public abstract boolean Validate();

	public abstract String GetOptionName();

	/** The help topic of the page. */
	public String GetHelpID()
	{
		return null;
	}

	/** The context help of the page's fields, null when it has none. */
	public Object GetContextHelp()
	{
		return null;
	}

	/** Builds the content when the dialog takes the page. */
	protected void buildPanel() throws Exception
	{
	}

	protected void createPanel() throws Exception
	{
	}

	protected void createUi() throws Exception
	{
	}

	protected void createControls() throws Exception
	{
	}

	protected void initComponents() throws Exception
	{
	}

	final void attach(PreferencesDialog owner) throws Exception
	{
		dialog = owner;
		if (!panelBuilt)
		{
			panelBuilt = true;
			buildPanel();
		}
	}

	public JPanel getContentPanel()
	{
		return contentPanel;
	}

	public JPanel getPanel()
	{
		return contentPanel;
	}

	/** Shows the panel as the page's content, also once the dialog has placed the page. */
	public void setMainPanel(JPanel panel)
	{
		contentPanel.removeAll();
		contentPanel.add(panel, BorderLayout.CENTER);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	public void setContentPanel(JPanel panel)
	{
		setMainPanel(panel);
	}

	public void setContent(JPanel panel)
	{
		setMainPanel(panel);
	}

	public ImageIcon[] getIcons()
	{
		return icons;
	}

	public void setIcons(ImageIcon[] icons)
	{
		this.icons = icons;
	}

	public void setIcons(ImageIcon normal, ImageIcon normal2, ImageIcon mouseOver, ImageIcon selected)
	{
		setIcons(new ImageIcon[] { normal, normal2, mouseOver, selected });
	}

	public void setTabIcons(ImageIcon normal, ImageIcon normal2, ImageIcon mouseOver, ImageIcon selected)
	{
		setIcons(normal, normal2, mouseOver, selected);
	}

	/** The window to open the page's own dialogs over. */
	public Window getDialogParent()
	{
		return dialog != null ? dialog : SwingUtilities.getWindowAncestor(contentPanel);
	}

	public Window getParentWindow()
	{
		return getDialogParent();
	}
}
