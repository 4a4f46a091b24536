package com.evdevel.util;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.evdevel.AbstractApplication;

/**
 * Puts text on the system clipboard, and asks the user for a character encoding.
 */
public class ClipboardUtil
{
	public static void copy(String text)
	{
		StringSelection selection = new StringSelection(text == null ? "" : text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	public static void copyText(String text)
	{
		copy(text);
	}

	public static void copyToClipboard(String text)
	{
		copy(text);
	}

	/** Lets the user pick an encoding; null when the choice is dismissed. */
	public static String chooseEncoding(JDialog parent)
	{
		String[] names = Charsets.names();
		Object choice = JOptionPane.showInputDialog(parent, Message.Arg(AbstractApplication.getResourceBundle(), "choose.encoding"),
			Message.Arg(AbstractApplication.getResourceBundle(), "encoding"), JOptionPane.QUESTION_MESSAGE, null, names, "UTF-8");
		return choice == null ? null : choice.toString();
	}
}
