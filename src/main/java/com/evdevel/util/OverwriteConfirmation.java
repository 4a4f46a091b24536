package com.evdevel.util;

import java.util.ResourceBundle;

import javax.swing.JFrame;

/**
 * Asks whether an existing file may be overwritten, as FileUtils.confirmOverwrite does.
 */
public class OverwriteConfirmation
{
	public static boolean confirm(JFrame parent, ResourceBundle bundle)
	{
		return FileUtils.confirmOverwrite(parent, bundle);
	}
}
