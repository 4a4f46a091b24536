package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The class which defines the gui elements from the CSS dialog: local panel and web panel
 */
public abstract class CssSourceChooser
{
	/**
	 * The parent dialog.
	 */
	protected JDialog dialog;
	/**
	 * The component which contains the "radio" panels for selecting the type of css.
	 */
	protected JPanel mainPanel;
	/**
	 * Created on first use by getSelectionListener and shared by both radio buttons.
	 */
	private ActionListener selectionListener;
	/**
	 * The radio button which is selected if we want to select a local css.
	 */
	protected JRadioButton localRadio;
	/**
	 * The radio button which is selected if we want to select a web css.
	 */
	protected JRadioButton webRadio;
	private JLabel urlLabel;
	protected JTextField localPathField;
	/**
	 * The text field which contains the url to the css file for web css option.
	 */
	protected JTextField urlField;
	/**
	 * The combo box which contains the installed css styles.
	 */
	protected JComboBox styleCombo;
	/**
	 * The model of the combo box which contains the installed css styles.
	 */
	protected DefaultComboBoxModel styleModel;
	/**
	 * Checkbox which is checked if we want to embed the local css.
	 */
	protected JCheckBox embeddedCheck;
	
	/**
	 * The resource bundle which contains the messages.
	 */
	protected static final ResourceBundle messages = AbstractApplication.getResourceBundle();
	
	/**
	 * Saves the reference to the parent component and creates the panel.
	 * @param parent The parent dialog.
	 */
	public CssSourceChooser(JDialog parent)
	{
		// The dialog must be assigned before buildSourcePanel runs, because installCssFile uses it
		// as the parent of its confirm dialog.
		dialog = parent;
		// buildSourcePanel can be overridden and runs inside this constructor. An override
		// therefore runs before subclass field initializers.
		mainPanel = (JPanel)buildSourcePanel();
	}
	/**
	 * Returns the main component.
	 * @return The main component which contains the panels.
	 */
	public Component getComponent()
	{
		return mainPanel;
	}
	/**
	 * Applies the style selected in the local panel.
	 */
	public abstract void applyLocalCss();
	/**
	 * Takes the css from the specified url.
	 */
	public abstract void applyWebCss();
	/**
	 * Creates the 2 panels the local panel and the web panel.
	 * @return The final component which contains the local panel and the url panel.
	 */
	protected Component buildSourcePanel()
	{
		// Two equal rows: the local panel on top, the web panel below.
		JPanel main = new JPanel(new GridLayout(2,1));
		
		main.add(createLocalPanel());
		main.add(createWebPanel());
		
		// The radios exist only after both create calls above. Grouping them makes the two choices
		// exclusive. Neither is selected at first, and no field is disabled until the listener
		// first fires.
		ButtonGroup bg = new ButtonGroup();
		bg.add(localRadio);
		bg.add(webRadio);
		
		return main;
	}
	/**
	 * Enables or disables the fields which belong to the web panel.
	 * @param enable 
	 */
	protected void setUrlFieldsEnabled(boolean enable)
	{
		urlField.setEnabled(enable);
		urlLabel.setEnabled(enable);
	}
	/**
	 * Enables or disables the fields which belong to the local panel.
	 * @param enable
	 */
	protected void setLocalFieldsEnabled(boolean enable)
	{
		styleCombo.setEnabled(enable);
		embeddedCheck.setEnabled(enable);	
	}
	/**
	 * Returns the style item from the styleModel with the specified name or null if there is no one.
	 * @param name The name of the style to search for.
	 * @return The style to search for, or null.
	 */
	protected CssStyleItem findStyle(String name)
	{
		// Linear scan that returns the first item whose name equals the argument. The model must
		// hold only CssStyleItem elements.
		int n = styleModel.getSize();
		CssStyleItem aux;
		
		for(int i=0;i<n;i++)
		{
			aux = (CssStyleItem)styleModel.getElementAt(i);
			if(aux.getName().equals(name))
			{
				return aux;
			}
		}
		
		return null;
	}
	/**
	 * Reads the styles from the application storage and populates the style model.
	 */
	protected void loadStyleModel()
	{
		// Replaces styleModel rather than filling it. It must run before the combo is built, as
		// createLocalPanel does. The list elements must be Strings.
		ArrayList styles = AbstractApplication.GetApplicationStorage().getStyleNames();
		
		if(styles != null)
		{
			CssStyleItem[] listitems = new CssStyleItem[styles.size()]; 
			for(int i=0;i<listitems.length;i++)
			{
				listitems[i] = new CssStyleItem((String)styles.get(i));
			}
			styleModel = new DefaultComboBoxModel(listitems);
		}
		else 
		{
			// A null list from the storage gives an empty combo.
			styleModel = new DefaultComboBoxModel();
		}
		
	}
	/**
	 * Creates the panel for local css styles.
	 * @return the local panel
	 */
	protected Component createLocalPanel()
	{
		GridBagConstraints c;
		JPanel optionsPanel;
		JPanel localPanel = new JPanel(new GridBagLayout());
		JPanel subpanel;
		c = new GridBagConstraints();
		c.gridy = 0;c.gridx = 0;c.insets = new Insets(0,4,0,4);c.anchor = GridBagConstraints.WEST;
		localRadio = new JRadioButton(Message.Arg(messages, "local.css"));
		localRadio.addActionListener(getSelectionListener());
		loadStyleModel();
		styleCombo = new JCombo(styleModel);
		styleCombo.setRenderer(new CSSStyleComboRender());
		embeddedCheck = new JCheckBox(Message.Arg(messages, "embedded.css"));		
			
		localPanel.add(localRadio,c);
		
		optionsPanel = new JPanel(new GridBagLayout());
		
		// Second row: the options panel stretches horizontally under the radio.
		c.gridy++;c.fill = GridBagConstraints.HORIZONTAL;c.weightx = 1;
		localPanel.add(optionsPanel,c);
		
		subpanel = new JPanel(new GridBagLayout());
		c = new GridBagConstraints();
		c.gridy = 0;c.gridx = 0;c.insets = new Insets(2,4,2,4);c.anchor = GridBagConstraints.WEST;
		subpanel.add(new JLabel(Message.Arg(messages, "button.select")+":"),c);c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;c.weightx =1;
		subpanel.add(styleCombo,c);
		
		c = new GridBagConstraints();
		// A left inset of 16 against the radio's 4 indents the options 12 pixels under the radio.
		c.gridy = 0;c.gridx = 0;c.insets = new Insets(2,16,2,4);c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;c.weightx =1;
		optionsPanel.add(subpanel,c);
		
		// NONE keeps the checkbox at its natural width below the combo.
		c.gridy++;c.fill = GridBagConstraints.NONE;
		optionsPanel.add(embeddedCheck,c);
		
		return localPanel;
	}
	/**
	 * Returns the listener which is attached to the selection event of the radio buttons.
	 * In this listener the enable fields will be modified.
	 * @return The listener attached to the css source selection radio buttons.
	 */
	protected ActionListener getSelectionListener()
	{
		if(selectionListener == null)
		{
			selectionListener = new SelectionListener();
		}
		
		return selectionListener;
	}
	/**
	 * Tries to copy the selected file or folder into the styles folder from the application.
	 * @param file The file from the local panel which needs to copy.
	 * @return false if the file is missing, the styles folder is missing, the user declines overwriting
	 * or the target folder cannot be created or filled with the copy; true otherwise.
	 */
	boolean installCssFile(File file)
	{
		// A missing file fails immediately, before the styles folder is checked.
		if(file == null || !file.exists())
		{
			return false;
		}
		
		// The styles folder is not created here and must already exist.
		File stylesFolder = new File(AbstractApplication.GetStylesFolder());
		if(!stylesFolder.exists())
		{
			return false;
		}
		
		try
		{
			String folderName = file.getName();
			// The target folder is named after the file up to the first ".css". For example,
			// "blue.css" gives "blue" and "a.css.bak" gives "a". A name without ".css" is used
			// whole.
			int dot = folderName.indexOf(".css");
			if(dot != -1)
			{
				folderName = folderName.substring(0, dot);
			}
			File targetFolder = new File(stylesFolder.getAbsoluteFile()+File.separator+folderName);
			
			if(targetFolder.exists())
			{
				String title =Message.Arg(messages, "warning"); 
				String message = Message.Arg(messages, "save.css.exists");
				
				// The existing folder is deleted only after an explicit Yes. No or closing the
				// dialog returns false and leaves it untouched.
				if(JOptionPane.showConfirmDialog(dialog, message, title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				{
					return false;
				}
				FileUtils.deleteDirectory(targetFolder);
				// Recreated empty after deletion, so no old files stay mixed with the new copy.
				if (!targetFolder.mkdirs())
	        	{
	        		AbstractApplication.log(Level.INFO,"Failed to create folder : "+targetFolder.getAbsolutePath());
	        		return false;
	        	}
			}
			else
			{
				if (!targetFolder.mkdirs())
	        	{
	        		AbstractApplication.log(Level.INFO,"Failed to create folder : "+targetFolder.getAbsolutePath());
	        		return false;
	        	}
			}
			
			// A single file is copied into the target folder under its own name. For a directory,
			// its contents are copied into the target folder.
			if(file.isFile())
			{
				FileUtils.copyFile(file, new File(targetFolder,file.getName()));
			}
			else
			{
				FileUtils.copyDirectory(file, targetFolder);
			}
		}
		catch (IOException e)
		{
			// A copy failure is logged, and the method returns false.
			AbstractApplication.log(Level.INFO, "Failed to copy the css file: "+file.getAbsolutePath() + " to application css folder." + e, e);
			return false;
		}
        
        return true;
	}
	/**
	 * Creates the panel for web css styles which include the url text field.
	 * @return the web panel
	 */
	private Component createWebPanel()
	{
		JPanel webPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c;
		JPanel subPanel;
		
		c = new GridBagConstraints();
		c.gridy =0; c.gridx =0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4,4,4,4);
		webRadio = new JRadioButton(Message.Arg(messages, "web.css"));
		webRadio.addActionListener(getSelectionListener());
		
		urlField = new JTextField();
		urlLabel = new JLabel(Message.Arg(messages, "cr.url")+":"); 
		subPanel = new JPanel(new GridBagLayout());
		
		webPanel.add(webRadio,c);c.gridy++;
		c.weightx = 2;c.fill = GridBagConstraints.HORIZONTAL;
		webPanel.add(subPanel,c);
		
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;c.weightx = 0;
		c.gridy =0;c.gridx =0;c.weightx=  0;
		c.insets = new Insets(4,4,4,4);
		// The label keeps its natural width, and weightx 1 gives the field all remaining space.
		subPanel.add(urlLabel,c);c.gridx++;c.weightx = 1;c.fill = GridBagConstraints.HORIZONTAL;
		subPanel.add(urlField,c);
		
		return webPanel;
	}
	/**
	 * Listens for the css source to be selected.
	 */
	private class SelectionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Any state other than local selected is treated as web. This relies on both radios
			// sharing one ButtonGroup.
			if(localRadio.isSelected())
			{
				setLocalFieldsEnabled(true);
				setUrlFieldsEnabled(false);
			}
			else // web was selected
			{
				setLocalFieldsEnabled(false);
				setUrlFieldsEnabled(true);
			}
		}
	}
}
