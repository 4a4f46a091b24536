/*
 * Lets the user export items to a CSV file in three steps: a dialog of check boxes, one per column
 * in kDefaultItemsOrder, then a save dialog, then the writing. The column choice is read from the
 * application storage as a comma list of 1 and 0 per item index, and written back there with the
 * export folder, only after a file is confirmed. The header is written here and the rows by the
 * subclass's AddItems, which gets the same order and selection arrays. InitInputElems runs once,
 * on the first export, before the arrays are read.
 */
package com.evdevel.util;

import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;

/**
 * Exports items to a CSV file: the user ticks the columns to write (the choice is remembered
 * under kItemsSelected), picks the file (the folder is remembered under kLastExportPath), and
 * the subclass writes the rows. The first line holds the names of the chosen columns.
 * Subclasses set the names, the default order and selection in InitInputElems.
 */
public abstract class ExportSelectedItemsToCSVAction extends AbstractAction
{
	protected String[] kItemsNames = new String[0];
	protected int[] kDefaultItemsOrder = new int[0];
	protected boolean[] kDefaultItemsSelection = new boolean[0];
	protected String kItems = "ExportCSV.Items";
	protected String kItemsSelected = "ExportCSV.ItemsSelected";
	protected String kLastExportPath = "ExportCSV.Path";
	/** The item that always stays selected, -1 for none. */
	protected int mDefaultItemCannotDeselect = -1;

	private final Window owner;
	private boolean initialized;

	public ExportSelectedItemsToCSVAction(Window owner)
	{
		super(Message.Arg(AbstractApplication.getResourceBundle(), "export.csv") + "...");
		this.owner = owner;
	}

	public abstract void InitInputElems();

	public abstract void AddItems(PrintWriter writer, int[] itemsOrder, boolean[] itemsToExport);

	public abstract String GetItemName(int itemIndex);

	private boolean[] loadSelection(ApplicationStorage storage)
	{
		// Starts from the defaults and overwrites as many as the saved list covers: "1,0" over
		// three defaults sets items 0 and 1 and keeps item 2's default. Any text other than "1"
		// reads as unselected.
		boolean[] selection = kDefaultItemsSelection.clone();
		String saved = storage == null ? null : storage.getString(kItemsSelected, null);
		if (saved != null)
		{
			String[] parts = saved.split(",");
			for (int i = 0; i < parts.length && i < selection.length; i++)
				selection[i] = "1".equals(parts[i].trim());
		}
		return selection;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (!initialized)
		{
			InitInputElems();
			initialized = true;
		}
		ResourceBundle bundle = AbstractApplication.getResourceBundle();
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		boolean[] selection = loadSelection(storage);

		JPanel panel = new JPanel(new GridLayout(0, 1));
		// Boxes are indexed by display position and selection by item number, so box i shows the
		// state of item kDefaultItemsOrder[i].
		JCheckBox[] boxes = new JCheckBox[kDefaultItemsOrder.length];
		for (int i = 0; i < kDefaultItemsOrder.length; i++)
		{
			int item = kDefaultItemsOrder[i];
			boxes[i] = new JCheckBox(GetItemName(item), selection[item]);
			boxes[i].setEnabled(item != mDefaultItemCannotDeselect);
			panel.add(boxes[i]);
		}
		if (JOptionPane.showConfirmDialog(owner, panel, Message.Arg(bundle, "export.csv"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		StringBuffer saved = new StringBuffer();
		for (int i = 0; i < kDefaultItemsOrder.length; i++)
			selection[kDefaultItemsOrder[i]] = boxes[i].isSelected() || kDefaultItemsOrder[i] == mDefaultItemCannotDeselect;
		// Every item goes into the saved list, shown or not: {true,false,true} becomes "1,0,1".
		for (int i = 0; i < selection.length; i++)
			saved.append(i == 0 ? "" : ",").append(selection[i] ? "1" : "0");

		JFileChooser chooser = new JFileChooser(storage == null ? null : storage.getString(kLastExportPath, null));
		if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		// The test ignores case, so "Data.CSV" keeps its name while "data" becomes "data.csv".
		if (!file.getName().toLowerCase().endsWith(".csv"))
			file = new File(file.getPath() + ".csv");
		if (file.exists() && !FileUtils.confirmOverwrite(null, bundle))
			return;
		if (storage != null)
		{
			storage.putString(kItemsSelected, saved.toString());
			storage.putString(kLastExportPath, file.getParent());
		}
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")))
		{
			// Each chosen name is followed by a comma, so the header ends with one.
			for (int i = 0; i < kDefaultItemsOrder.length; i++)
				if (selection[kDefaultItemsOrder[i]])
					writer.print(GetItemName(kDefaultItemsOrder[i]) + ",");
			writer.println();
			AddItems(writer, kDefaultItemsOrder, selection);
			// PrintWriter keeps write errors to itself, so they are checked here and shown like a
			// failure to open the file.
			if (writer.checkError())
				throw new IOException(file.getPath());
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(owner, ex.getMessage(), Message.Arg(bundle, "error"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
